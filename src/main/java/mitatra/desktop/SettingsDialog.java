/*
 * Builds a modal dialog that starts from Platform's current fpsIndex, resIndex, fullscreen and
 * showFps values. Both sliders hold indices into Platform.FPS_VALUES and Platform.RESOLUTIONS, and
 * change listeners keep the bold value labels in step as they move. Only the OK handler writes
 * back, through Platform.configure. It sets a flag that show returns once the modal setVisible
 * call unblocks.
 */
package mitatra.desktop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Swing "Display settings" popup: a discrete frame-rate slider, a discrete
 * render-resolution slider, and fullscreen / FPS-counter checkboxes. Pressing
 * OK passes the choices to {@code Platform.configure}.
 */
final class SettingsDialog {

    private SettingsDialog() {}

    /**
     * Takes an index into FPS_VALUES, and an entry of 0 reads as "Unlimited". An entry of 60, for
     * example, gives "60 FPS".
     */
    static String fpsLabel(int i) {
        int v = Platform.FPS_VALUES[i];
        return v == 0 ? "Unlimited" : v + " FPS";
    }

    /**
     * Takes an index into RESOLUTIONS, whose rows are width then height, so a row {1280, 720}
     * gives "1280 x 720".
     */
    static String resLabel(int i) {
        return Platform.RESOLUTIONS[i][0] + " x " + Platform.RESOLUTIONS[i][1];
    }

    /** Show the dialog modally. Returns true if the user pressed OK (and applied). */
    static boolean show(JFrame owner) {
        final JDialog d = new JDialog(owner, "Rally 3D - Display settings", true);
        // A one-element array, because the anonymous OK listener cannot assign a local variable.
        // It stays false unless OK is pressed.
        final boolean[] ok = new boolean[1];

        // The range 0..length-1 with tick spacing 1 and snap-to-ticks makes every position a valid
        // array index. Platform.fpsIndex must lie in that range or the JSlider constructor throws
        // IllegalArgumentException.
        final JSlider fpsSlider = new JSlider(0, Platform.FPS_VALUES.length - 1, Platform.fpsIndex);
        final JLabel fpsVal = new JLabel(fpsLabel(Platform.fpsIndex));
        fpsSlider.setMajorTickSpacing(1);
        fpsSlider.setPaintTicks(true);
        fpsSlider.setSnapToTicks(true);
        Hashtable<Integer, JLabel> fpsTicks = new Hashtable<Integer, JLabel>();
        for (int i = 0; i < Platform.FPS_VALUES.length; i++) {
            int v = Platform.FPS_VALUES[i];
            // The 0 (no limit) entry gets the infinity sign as its tick label, and other entries
            // show the bare number.
            fpsTicks.put(i, new JLabel(v == 0 ? "\u221E" : String.valueOf(v)));
        }
        fpsSlider.setLabelTable(fpsTicks);
        fpsSlider.setPaintLabels(true);
        fpsSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                fpsVal.setText(fpsLabel(fpsSlider.getValue()));
            }
        });

        final JSlider resSlider = new JSlider(0, Platform.RESOLUTIONS.length - 1, Platform.resIndex);
        final JLabel resVal = new JLabel(resLabel(Platform.resIndex));
        resSlider.setMajorTickSpacing(1);
        resSlider.setPaintTicks(true);
        resSlider.setSnapToTicks(true);
        Hashtable<Integer, JLabel> resTicks = new Hashtable<Integer, JLabel>();
        // Only the two ends of the resolution axis get tick labels. The exact selection is shown
        // in resVal.
        resTicks.put(0, new JLabel(resLabel(0)));
        resTicks.put(Platform.RESOLUTIONS.length - 1, new JLabel(resLabel(Platform.RESOLUTIONS.length - 1)));
        resSlider.setLabelTable(resTicks);
        resSlider.setPaintLabels(true);
        resSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                resVal.setText(resLabel(resSlider.getValue()));
            }
        });

        final JCheckBox fsBox = new JCheckBox("Fullscreen window (borderless; F11 / Alt+Enter)",
                Platform.fullscreen);
        final JCheckBox fpsBox = new JCheckBox("Show FPS counter in race", Platform.showFps);

        JPanel content = new JPanel(new GridLayout(0, 1, 0, 4));
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 6, 14));
        content.add(row("Frame rate limit:", fpsVal));
        content.add(fpsSlider);
        content.add(row("Render resolution:", resVal));
        content.add(resSlider);
        content.add(fsBox);
        content.add(fpsBox);

        JButton okBtn = new JButton("OK");
        JButton cancelBtn = new JButton("Cancel");
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Passes slider indices, not frame rates or pixel sizes, in the order resolution,
                // fps, fullscreen, FPS counter.
                Platform.configure(resSlider.getValue(), fpsSlider.getValue(),
                        fsBox.isSelected(), fpsBox.isSelected());
                ok[0] = true;
                d.dispose();
            }
        });
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { d.dispose(); }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okBtn);
        buttons.add(cancelBtn);

        d.setLayout(new BorderLayout());
        d.add(content, BorderLayout.CENTER);
        d.add(buttons, BorderLayout.SOUTH);
        // Pressing Enter anywhere in the dialog fires OK.
        d.getRootPane().setDefaultButton(okBtn);
        d.setPreferredSize(new Dimension(520, 330));
        d.pack();
        d.setLocationRelativeTo(owner);
        // This call blocks until either button or the window's close control disposes the dialog,
        // so ok[0] is final when it is read.
        d.setVisible(true); // modal: returns when the user closes it
        return ok[0];
    }

    private static JPanel row(String label, JLabel value) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel(label), BorderLayout.WEST);
        // This changes the font of the passed label itself, making fpsVal and resVal bold.
        value.setFont(value.getFont().deriveFont(Font.BOLD));
        p.add(value, BorderLayout.EAST);
        return p;
    }
}
