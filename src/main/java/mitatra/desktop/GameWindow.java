/*
 * Shows the game's rendered frames in a desktop window and turns keyboard, mouse, wheel and
 * controller input into calls on the current game Canvas. Frames arrive through present(). While
 * OpenGL works, they are copied into a buffer shared under frameLock and handed to the GPU surface
 * on the Swing event thread, and all GL calls run on one dedicated thread. After failGpu, a
 * CardLayout switches to a software panel that paints a scaled BufferedImage. Pointer positions
 * are mapped from the letterboxed component back to logical game coordinates, and the log overlay
 * gets first claim on presses. A text-entry card can temporarily replace the game surface, and
 * applyModeNow rebuilds the fullscreen or windowed layout.
 */
package mitatra.desktop;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.GraphicsBridge;
import javax.microedition.lcdui.UiRecorder;
import javax.microedition.m3g.Graphics3D;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import mitatra.core.Fxaa;
import mitatra.core.LogView;
import mitatra.core.RLog;

/**
 * The frame buffers below (front, frontPixels, gpuFramePixels, gpuDisplayedPixels and the gpuFrame
 * size and sequence fields) are read and written only inside synchronized blocks on frameLock.
 */
final class GameWindow extends JFrame {
    /**
     * Shared between the thread that calls present and the Swing event thread, which paints the
     * software panel and hands frames to the GPU surface.
     */
    private final Object frameLock = new Object();
    /**
     * Volatile, and each user copies it into a local first, so a concurrent setCanvas cannot turn
     * it null between the check and the call.
     */
    private volatile Canvas canvas;

    /**
     * Cards: "gpu" and "software" are added in the constructor, and "input" is added only while a
     * text-entry overlay is shown.
     */
    private final CardLayout surfaceCards = new CardLayout();
    private final JPanel panel = new JPanel(surfaceCards);
    private final GpuSurface gpuSurface = new GpuSurface();
    private final SoftwarePanel softwarePanel = new SoftwarePanel();
    /**
     * Set while a render runnable is queued on the event thread, so any number of present calls
     * between renders share one runnable.
     */
    private final AtomicBoolean gpuRenderQueued = new AtomicBoolean();
    /**
     * One-way switch: only failGpu sets it and nothing here clears it, so once true every frame
     * takes the software path.
     */
    private volatile boolean gpuFailed;
    /**
     * Software-path image; frontPixels is its backing int array, so the filter in present writes
     * straight into the image without another copy.
     */
    private BufferedImage front;
    private int[] frontPixels;
    /**
     * Written by present; swapped with gpuDisplayedPixels in requestGpuRender so present never
     * writes into the array last given to gpuSurface.setFrame.
     */
    private int[] gpuFramePixels;
    private int[] gpuDisplayedPixels;
    private int gpuFrameWidth;
    private int gpuFrameHeight;
    /**
     * Incremented by every GPU-path present; the render runnable compares it after rendering to
     * detect a frame that arrived meanwhile.
     */
    private long gpuFrameSequence;

    // Releases are held briefly and cancelled when the same key is pressed again, so key
    // autorepeat yields one press/release pair per held key.
    private final Map<Integer, Timer> pendingRelease = new HashMap<>();
    /**
     * Maps an AWT key code to the emulated game key it pressed. The value 1 marks a held
     * fullscreen toggle key, which is never sent to the game.
     */
    private final Map<Integer, Integer> held = new HashMap<>();
    private volatile boolean mouseLookRequested;
    /**
     * When set, the wheel drives camera zoom instead of reaching the canvas.
     */
    private volatile boolean gameplayActive;
    // True while GameWindow draws a native text entry over the game.
    // While set, controller back/action must reach the entry box, not the game canvas.
    private volatile boolean inputOverlayActive;
    // The active overlay's Cancel button, so controller back can trigger it.
    private volatile JButton inputCancelButton;
    /**
     * True while the cursor is hidden and being warped to the surface centre; mouseLookRequested
     * is only the wish, and this records whether capture succeeded.
     */
    private boolean mouseLookActive;
    private Robot mouseRobot;
    private Cursor normalCursor;
    private Cursor hiddenCursor;

    GameWindow() {
        super("Rally 3D");
        // Closing is handled by the listener below, which saves and then calls Platform.exit,
        // instead of letting Swing dispose the frame.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                // The game data is saved as well as the settings.
                com.nokia.mid.appl.mitatra.TheMidlet.saveNow();
                Platform.exit();
            }
        });
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent event) {
                // Focus coming back restarts mouse capture if it is still requested and re-pins a
                // fullscreen window.
                updateMouseLookCapture();
                raiseOverTaskbar();
            }

            public void windowLostFocus(WindowEvent event) {
                // Capture and held keys are dropped on focus loss; otherwise the game would see
                // keys still down that it will never get a release for.
                releaseMouseLookCapture();
                releaseAllKeys();
                // Losing focus must not leave the window pinned above other windows.
                dropTopmost();
            }
        });
        panel.setFocusable(true);
        // Turns off focus traversal keys so Tab reaches the key listener instead of moving focus
        // out of the panel.
        panel.setFocusTraversalKeysEnabled(false);
        panel.setIgnoreRepaint(false);
        // Both surfaces live in the card panel from the start; "gpu" shows first and failGpu later
        // switches to "software".
        panel.add(gpuSurface, "gpu");
        panel.add(softwarePanel, "software");
        gpuSurface.setBackground(Color.BLACK);
        softwarePanel.setBackground(Color.BLACK);
        surfaceCards.show(panel, "gpu");
        add(panel);

        // One listener object is shared by both surfaces, so key handling stays the same after a
        // switch to the software card.
        KeyAdapter keyListener = new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                onKey(event, true);
            }

            public void keyReleased(KeyEvent event) {
                onKey(event, false);
            }

            public void keyTyped(KeyEvent event) {
                Canvas canvas = GameWindow.this.canvas;
                // Only printable characters go to text input here; control characters such as
                // backspace are filtered out, and onKey sends backspace as a separate command.
                if (canvas != null && !Character.isISOControl(event.getKeyChar())) {
                    canvas.dispatchTextCharacter(event.getKeyChar());
                }
            }
        };
        gpuSurface.addKeyListener(keyListener);
        softwarePanel.addKeyListener(keyListener);
        // Raw pointer event types: 0 press, 1 move, 2 release.
        MouseAdapter mouseListener = new MouseAdapter() {
            // Raw pointer mode takes every motion first. Otherwise mouse look consumes the motion
            // when active, and only then does it become a plain pointer move.
            public void mouseMoved(MouseEvent event) {
                if (dispatchRawPointer(event, 1)) {
                    return;
                }
                if (!handleMouseLookEvent(event)) {
                    dispatchPointer(event, false);
                }
            }

            public void mouseDragged(MouseEvent event) {
                if (dispatchRawPointer(event, 1)) {
                    return;
                }
                if (!handleMouseLookEvent(event)) {
                    dispatchPointer(event, false);
                }
            }

            public void mousePressed(MouseEvent event) {
                if (dispatchRawPointer(event, 0)) {
                    return;
                }
                // Only the left button produces a press on the plain path; other buttons reach the
                // game only in raw mode.
                if (event.getButton() == MouseEvent.BUTTON1) {
                    dispatchPointer(event, true);
                }
            }

            public void mouseReleased(MouseEvent event) {
                // Releases reach the game only in raw pointer mode; the plain pointer path has no
                // release dispatch.
                dispatchRawPointer(event, 2);
            }
        };
        gpuSurface.addMouseListener(mouseListener);
        gpuSurface.addMouseMotionListener(mouseListener);
        // A separate wheel listener is needed because the shared MouseAdapter is registered only
        // for button and motion events.
        gpuSurface.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent event) {
                dispatchWheel(event);
            }
        });
        softwarePanel.addMouseListener(mouseListener);
        softwarePanel.addMouseMotionListener(mouseListener);
        softwarePanel.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent event) {
                dispatchWheel(event);
            }
        });
        // Sizes, decorates and shows the window according to Platform.fullscreen before the
        // constructor returns.
        applyModeNow();
    }

    void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    Canvas gameCanvas() {
        return canvas;
    }

    void dispatchControllerKey(int code, boolean pressed) {
        // Controller action (-5) and back (-7) route to the native text-entry overlay, not the game.
        if (inputOverlayActive && (code == -5 || code == -7)) {
            if (pressed) {
                SwingUtilities.invokeLater(() -> {
                    // Checked again on the event thread, because the overlay may have closed
                    // between posting the runnable and running it.
                    if (!inputOverlayActive) {
                        return;
                    }
                    if (code == -5) {
                        // While the overlay is shown, the root pane's default button is its Save
                        // button, as set in showInputOverlay.
                        JButton save = getRootPane().getDefaultButton();
                        if (save != null) {
                            save.doClick();
                        }
                    } else {
                        JButton cancel = inputCancelButton;
                        if (cancel != null) {
                            cancel.doClick();
                        }
                    }
                });
            }
            return;
        }
        Canvas canvas = this.canvas;
        if (canvas != null) {
            canvas.dispatchControllerKey(code, pressed);
        }
    }

    /**
     * Can be called from any thread; the flag is stored at once and the capture work itself always
     * runs on the event thread.
     */
    void setMouseLookActive(boolean mouseLookRequested) {
        this.mouseLookRequested = mouseLookRequested;
        if (SwingUtilities.isEventDispatchThread()) {
            updateMouseLookCapture();
        } else {
            SwingUtilities.invokeLater(this::updateMouseLookCapture);
        }
    }

    void setGameplayActive(boolean gameplayActive) {
        this.gameplayActive = gameplayActive;
    }

    private void updateMouseLookCapture() {
        // Capture needs the request, a hidden diagnostics panel and a focused, visible window; if
        // any of these is missing, an active capture is undone.
        if (!mouseLookRequested || LogView.visible || !isFocused() || !isVisible()) {
            releaseMouseLookCapture();
            return;
        }
        if (mouseLookActive) {
            return;
        }
        try {
            if (mouseRobot == null) {
                // The Robot is created once and reused. Its constructor can throw, for example
                // without a display, and the catch below then leaves mouse look off with a
                // warning.
                mouseRobot = new Robot();
            }
            // Remembers the current cursor so releaseMouseLookCapture can put it back.
            normalCursor = getCursor();
            if (hiddenCursor == null) {
                // A blank 16x16 ARGB image is fully transparent, which gives an invisible cursor.
                hiddenCursor = Toolkit.getDefaultToolkit().createCustomCursor(
                        new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
                        new Point(0, 0),
                        "hidden");
            }
            // Set before centerMouse, which returns early unless capture is already marked active.
            mouseLookActive = true;
            setCursor(hiddenCursor);
            centerMouse();
        } catch (Exception e) {
            mouseLookActive = false;
            LogConsole.warning("mouse", "Could not capture the mouse for camera control", e);
        }
    }

    private void releaseMouseLookCapture() {
        if (!mouseLookActive) {
            return;
        }
        mouseLookActive = false;
        if (normalCursor != null) {
            setCursor(normalCursor);
        }
    }

    private Point mouseCenterOnScreen() {
        // Centre of whichever surface card is in use. Example: a surface at screen (100, 50) sized
        // 800x600 gives (500, 350). getLocationOnScreen throws IllegalStateException when the
        // component is not showing, and both callers catch it.
        Component component = gpuFailed ? softwarePanel : gpuSurface;
        Point screen = component.getLocationOnScreen();
        return new Point(screen.x + component.getWidth() / 2, screen.y + component.getHeight() / 2);
    }

    private void centerMouse() {
        if (!mouseLookActive || mouseRobot == null || !isShowing()) {
            return;
        }
        try {
            Point center = mouseCenterOnScreen();
            mouseRobot.mouseMove(center.x, center.y);
        } catch (IllegalStateException e) {
            RLog.caught("GameWindow.recenter", e);
        }
    }

    /**
     * Measures the cursor's offset from the centre and warps it back. Example: centre (500, 350)
     * and the cursor at (507, 347) give dx 7 and dy -3. The warp's own move event lands on the
     * centre and adds nothing. It returns true even when the step fails, so captured motion never
     * becomes a pointer move.
     */
    private boolean handleMouseLookEvent(MouseEvent event) {
        if (!mouseLookActive || !mouseLookRequested || !isFocused()) {
            return false;
        }
        try {
            Point center = mouseCenterOnScreen();
            Point screen = event.getLocationOnScreen();
            int dx = screen.x - center.x;
            int dy = screen.y - center.y;
            if (dx != 0 || dy != 0) {
                Platform.addMouseLookDelta(dx, dy);
            }
            if (screen.x != center.x || screen.y != center.y) {
                mouseRobot.mouseMove(center.x, center.y);
            }
        } catch (IllegalStateException e) {
            // The component may no longer be showing when a queued event arrives; losing one
            // mouse-look event is preferable to failing the event handler.
            RLog.caught("GameWindow.mouseLook", e);
        }
        return true;
    }

    void showInputOverlay(String title, String initial, int maxLen, Consumer<String> callback) {
        // Swing components may only be built on the event thread, so calls from other threads
        // re-post themselves there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> showInputOverlay(title, initial, maxLen, callback));
            return;
        }
        // The current surface and default button are captured now so close can restore exactly
        // this state.
        String surface = gpuFailed ? "software" : "gpu";
        JButton priorDefault = getRootPane().getDefaultButton();

        JPanel backdrop = new JPanel(new GridBagLayout());
        backdrop.setOpaque(true);
        backdrop.setBackground(new Color(16, 18, 22));

        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.setBackground(new Color(35, 38, 43));
        box.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(235, 205, 80), 2),
                BorderFactory.createEmptyBorder(18, 22, 18, 22)));

        JLabel label = new JLabel(title == null ? "Player name" : title);
        label.setForeground(Color.WHITE);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Only the visible width is clamped here: maxLen 3 gives 8 columns and maxLen 40 gives 24.
        // The document filter below enforces the real length limit.
        JTextField field = new JTextField(initial == null ? "" : initial, Math.max(8, Math.min(24, maxLen)));
        field.setMaximumSize(new Dimension(360, field.getPreferredSize().height + 8));
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        ((AbstractDocument) field.getDocument()).setDocumentFilter(new DocumentFilter() {
            // Truncates new text so the document never exceeds maxLen. Example: maxLen 10, 7
            // characters present, paste "abcdef": allowed is 3, so "abc" is inserted. A negative
            // remainder is treated as 0.
            private String fit(String text, int extra) {
                int allowed = Math.max(0, maxLen - extra);
                return text.length() <= allowed ? text : text.substring(0, allowed);
            }

            @Override
            public void insertString(DocumentFilter.FilterBypass bypass, int offset, String text,
                                     AttributeSet attrs) throws BadLocationException {
                if (text != null) {
                    super.insertString(bypass, offset, fit(text, bypass.getDocument().getLength()), attrs);
                }
            }

            @Override
            public void replace(DocumentFilter.FilterBypass bypass, int offset, int length,
                                String text, AttributeSet attrs) throws BadLocationException {
                // The replaced span is subtracted because it is about to be removed. Example:
                // maxLen 10, 10 characters present, 4 of them selected and "xyzuvw" typed over
                // them: allowed is 4, so "xyzu" goes in.
                super.replace(bypass, offset, length,
                        text == null ? "" : fit(text, bypass.getDocument().getLength() - length), attrs);
            }
        });

        JButton save = new JButton("Save");
        JButton cancel = new JButton("Cancel");
        // Published so dispatchControllerKey can press Cancel from a controller.
        inputCancelButton = cancel;
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.add(save);
        buttons.add(cancel);

        box.add(label);
        box.add(Box.createVerticalStrut(12));
        box.add(field);
        box.add(Box.createVerticalStrut(12));
        box.add(buttons);
        backdrop.add(box);

        // Makes close and the callback run once, even if Save, Enter, Escape and controller
        // buttons fire in any combination.
        java.util.concurrent.atomic.AtomicBoolean finished = new java.util.concurrent.atomic.AtomicBoolean();
        // Removes the card, returns to the surface that was showing, restores the prior default
        // button and gives keyboard focus back to the active game surface.
        Runnable close = () -> {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            inputOverlayActive = false;
            inputCancelButton = null;
            panel.remove(backdrop);
            surfaceCards.show(panel, surface);
            panel.revalidate();
            panel.repaint();
            getRootPane().setDefaultButton(priorDefault);
            (gpuFailed ? softwarePanel : gpuSurface).requestFocusInWindow();
        };
        save.addActionListener(e -> {
            if (finished.get()) {
                return;
            }
            // The text is read first, and close runs before the callback. A callback that opens
            // another overlay therefore is not undone by this close clearing the overlay flag and
            // the Cancel button.
            String value = field.getText();
            close.run();
            try {
                callback.accept(value);
            } catch (RuntimeException error) {
                LogConsole.error("input", "Failed to apply the entered value", error);
            }
        });
        // Enter in the field goes through the Save button, so it shares the once-only guard.
        field.addActionListener(e -> save.doClick());
        cancel.addActionListener(e -> {
            if (finished.get()) {
                return;
            }
            close.run();
            try {
                callback.accept(null);
            } catch (RuntimeException error) {
                LogConsole.error("input", "Failed to cancel text input", error);
            }
        });
        // Escape is bound both for the whole focused window and on the field itself; each route
        // only clicks Cancel, which the finished guard makes idempotent.
        backdrop.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        backdrop.getActionMap().put("cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                cancel.doClick();
            }
        });
        field.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        field.getActionMap().put("cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                cancel.doClick();
            }
        });

        panel.add(backdrop, "input");
        // The flag is set before the card switch, so controller action and back route to the
        // overlay as soon as it is visible.
        inputOverlayActive = true;
        surfaceCards.show(panel, "input");
        panel.revalidate();
        panel.repaint();
        getRootPane().setDefaultButton(save);
        // Focus is requested after the card switch has been processed. If the in-window request is
        // refused, requestFocus is tried, and selectAll makes typing replace the initial text.
        SwingUtilities.invokeLater(() -> {
            if (!field.requestFocusInWindow()) {
                field.requestFocus();
            }
            field.selectAll();
        });
    }

    /**
     * Returns true whenever raw mode owns the event, even if it drops it, so callers skip the
     * plain pointer and mouse-look handling. It returns false only when there is no canvas or raw
     * mode is off.
     */
    private boolean dispatchRawPointer(MouseEvent event, int type) {
        Canvas canvas = this.canvas;
        if (canvas == null || !Canvas.rawPointer) {
            return false;
        }
        int width = Platform.logicalWidth();
        int height = Platform.logicalHeight();
        // A zero-sized logical frame or component swallows the event instead of dividing by zero
        // in the scale below.
        if (width <= 0 || height <= 0 || event.getComponent().getWidth() <= 0
                || event.getComponent().getHeight() <= 0) {
            return true;
        }
        // Undoes the letterboxing. Example: logical 240x320 in an 800x600 component gives scale
        // min(3.333, 1.875) = 1.875, a drawn area of 450x600 and offsets (175, 0). A click at
        // (400, 300) maps to x floor(225 / 1.875) = 120 and y floor(300 / 1.875) = 160.
        double scale = Math.min(event.getComponent().getWidth() / (double) width,
                event.getComponent().getHeight() / (double) height);
        int dw = (int) Math.round(width * scale);
        int dh = (int) Math.round(height * scale);
        int ox = (event.getComponent().getWidth() - dw) / 2;
        int oy = (event.getComponent().getHeight() - dh) / 2;
        // Floor rather than truncation, so points just left of or above the image map to -1 and
        // count as outside.
        int x = (int) Math.floor((event.getX() - ox) / scale);
        int y = (int) Math.floor((event.getY() - oy) / scale);
        boolean inside = x >= 0 && y >= 0 && x < width && y < height;
        if (!inside) {
            // A release outside the frame must still reach the game, or the button stays stuck.
            if (type != 2) {
                return true;
            }
            // Clamping keeps an outside release on the frame edge: x -5 becomes 0, and x 260 in a
            // 240-wide frame becomes 239.
            x = Math.max(0, Math.min(width - 1, x));
            y = Math.max(0, Math.min(height - 1, y));
        }
        int button = event.getButton();
        // Motion events carry no button, so it is inferred from the held-button mask in the order
        // right, middle, left. It falls back to left when nothing is held.
        if (button == MouseEvent.NOBUTTON) {
            int mask = event.getModifiersEx();
            button = (mask & MouseEvent.BUTTON3_DOWN_MASK) != 0 ? MouseEvent.BUTTON3
                    : (mask & MouseEvent.BUTTON2_DOWN_MASK) != 0 ? MouseEvent.BUTTON2
                    : MouseEvent.BUTTON1;
        }
        // A press on the log overlay is handled there first.
        if (type == 0 && handleLogPointer(canvas, x, y, width, height)) {
            return true;
        }
        // While the diagnostics panel covers the screen, swallow direct pointer input.
        if (LogView.visible) {
            return true;
        }
        canvas.dispatchRaw(type, x, y, 0, button);
        return true;
    }

    /**
     * The plain path uses the same letterbox mapping as dispatchRawPointer but simply drops
     * anything outside the frame, releases included.
     */
    private void dispatchPointer(MouseEvent event, boolean pressed) {
        Canvas canvas = this.canvas;
        int width = Platform.logicalWidth();
        int height = Platform.logicalHeight();
        if (canvas == null || width <= 0 || height <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        double scale = Math.min(event.getComponent().getWidth() / (double) width, event.getComponent().getHeight() / (double) height);
        int drawWidth = (int) Math.round(width * scale);
        int drawHeight = (int) Math.round(height * scale);
        int left = (event.getComponent().getWidth() - drawWidth) / 2;
        int top = (event.getComponent().getHeight() - drawHeight) / 2;
        int x = (int) Math.floor((event.getX() - left) / scale);
        int y = (int) Math.floor((event.getY() - top) / scale);
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        // Hits on the log overlay (even while it is hidden) toggle it or run an export action instead
        // of reaching the menu behind it.
        if (pressed && handleLogPointer(canvas, x, y, width, height)) {
            return;
        }
        // While the diagnostics panel covers the screen, presses and moves over it are swallowed so
        // they do not leak into the menu behind.
        if (LogView.visible) {
            return;
        }
        if (pressed) {
            canvas.dispatchPointerPressed(x, y);
        } else {
            canvas.dispatchPointerMoved(x, y);
        }
    }

    /** Routes a logical press at (x, y) to the overlay; true when the overlay consumed it. */
    private boolean handleLogPointer(Canvas canvas, int x, int y, int width, int height) {
        // Zones 0, 1 and 2 are the overlay's own controls; any other value falls through to the
        // panel check at the end.
        int zone = LogView.hit(x, y, width, height);
        if (zone == 0) {
            LogConsole.toggle();
            return true;
        }
        if (zone == 2) {
            Platform.exportLog();
            return true;
        }
        if (zone == 1) {
            // TAB emulation (key -13): each tap toggles a held TAB so it is reachable without a keyboard.
            LogView.tabHeld = !LogView.tabHeld;
            canvas.dispatchKey(-13, LogView.tabHeld);
            return true;
        }
        // Otherwise the open panel decides whether it consumes the tap.
        return LogView.visible && LogView.panelTap(x, y, width, height);
    }

    private void dispatchWheel(MouseWheelEvent event) {
        if (LogView.visible) {
            // The wheel scrolls the diagnostics panel instead of reaching the game behind it.
            LogView.scroll = Math.max(0, LogView.scroll - event.getWheelRotation() * 3);
            return;
        }
        if (gameplayActive) {
            // The precise rotation keeps fractional trackpad steps for zoom, while the canvas
            // receives whole notches.
            Platform.addCameraZoomDelta(event.getPreciseWheelRotation());
            return;
        }
        Canvas canvas = this.canvas;
        if (canvas != null) {
            canvas.dispatchPointerWheel(event.getWheelRotation());
        }
    }

    boolean gpuUsable() {
        return !gpuFailed;
    }

    /**
     * Chooses between three paths: layered GPU compositing, a plain GPU upload of the pixel
     * buffer, or the software image once the GPU has failed.
     */
    void present(Graphics graphics) {
        // Frames with alpha are composited over the 3D world on the GPU when layering is enabled.
        if (!gpuFailed && graphics.hasAlpha() && Platform.gpuLayered()) {
            presentLayered(graphics);
            return;
        }
        present(graphics.pixelBuffer(), graphics.physicalWidth(), graphics.physicalHeight());
    }

    /** Blend the UI frame over the 3D world texture on the GPU. Falls back to presenting the
     *  UI pixels in software only if the GPU path has failed for good. */
    private void presentLayered(Graphics graphics) {
        // The world texture, the recorded UI operations and the scale are collected on the calling
        // thread. The GL work then runs through runGpu on the GL thread, and the caller waits
        // until it finishes.
        final long t0 = System.nanoTime();
        final int[] ui = graphics.pixelBuffer();
        final int w = graphics.physicalWidth();
        final int h = graphics.physicalHeight();
        // The world texture is requested at the physical frame size, the same size as the UI pixel
        // buffer.
        final int worldTexture = Graphics3D.getInstance().takeGpuWorldTexture(w, h);
        final UiRecorder recorder = GraphicsBridge.recorder(graphics);
        final double scale = graphics.scale();
        final boolean dispatched = runGpu(new Runnable() {
            public void run() {
                gpuSurface.presentLayers(ui, w, h, worldTexture, recorder, scale);
            }
        });
        if (!dispatched && !gpuFailed) {
            // A transient GL context miss drops one frame instead of re-rendering the present on
            // the CPU every time: the next frame lands on the GL path again.
            gpuLayerDropped++;
            // Logs the first drop and then every 300th, so a lasting context problem does not
            // flood the log.
            if (gpuLayerDropped == 1 || gpuLayerDropped % 300 == 0) {
                RLog.w("gpu", "layered frame dropped (GL context unavailable), total " + gpuLayerDropped);
            }
        }
        // Slot 4 is also used by the other present overload, so all present paths report into the
        // same measure.
        Platform.recordPerformance(4, System.nanoTime() - t0);
        // runGpu may have just called failGpu during this frame, so the frame is still shown
        // through software instead of being lost.
        if (gpuFailed) {
            // The GPU path is gone; present this frame through the software path.
            present(ui, w, h);
        }
    }

    // After this many consecutive context failures the GPU path is abandoned for software.
    private static final int GPU_MAX_RUN_FAILURES = 30;
    /**
     * Consecutive failures only: any successful runGpu resets it to 0.
     */
    private int gpuRunFailures;
    /**
     * Total layered frames dropped for a context miss; never reset, and used only for the log
     * lines.
     */
    private int gpuLayerDropped;

    /**
     * On the GPU path this only copies the frame and queues a render on the event thread, then
     * returns without waiting. On the software path it filters into the front image and asks the
     * panel to repaint.
     */
    private void present(int[] pixels, int width, int height) {
        long t0 = System.nanoTime();
        if (!gpuFailed) {
            synchronized (frameLock) {
                // The pending buffer is reallocated only when the frame size changes; the copy
                // length is the smaller of the two arrays, so a source of a different length does
                // not throw.
                if (gpuFramePixels == null || gpuFrameWidth != width || gpuFrameHeight != height) {
                    gpuFramePixels = new int[width * height];
                }
                gpuFrameWidth = width;
                gpuFrameHeight = height;
                System.arraycopy(pixels, 0, gpuFramePixels, 0, Math.min(pixels.length, gpuFramePixels.length));
                // The sequence bump lets an already running render notice this newer frame and
                // queue another render.
                gpuFrameSequence++;
            }
            requestGpuRender();
            Platform.recordPerformance(4, System.nanoTime() - t0);
            return;
        }
        synchronized (frameLock) {
            if (front == null || front.getWidth() != width || front.getHeight() != height) {
                // TYPE_INT_RGB has no alpha channel, so any alpha in the source pixels does not
                // show on this path.
                front = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                frontPixels = ((DataBufferInt) front.getRaster().getDataBuffer()).getData();
            }
            // Anti-aliasing on this path too; level 0 is a plain copy.
            Fxaa.apply(pixels, frontPixels, width, height, Platform.antiAliasing());
        }
        // Repaint is requested outside the lock; paintComponent takes the same lock when it draws.
        softwarePanel.repaint();
        Platform.recordPerformance(4, System.nanoTime() - t0);
    }

    private void requestGpuRender() {
        // Coalesces requests: only the caller that flips the flag from false to true posts a
        // runnable, and that runnable shows whatever frame is newest when it runs.
        if (!gpuRenderQueued.compareAndSet(false, true)) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                long renderedSequence = -1L;
                try {
                    int[] pixels;
                    int width;
                    int height;
                    synchronized (frameLock) {
                        renderedSequence = gpuFrameSequence;
                        pixels = gpuFramePixels;
                        width = gpuFrameWidth;
                        height = gpuFrameHeight;
                        if (gpuFailed || pixels == null) {
                            pixels = null;
                        } else {
                            // Swaps buffers. The filled array goes to the surface, the previously
                            // displayed array becomes the next write target, and present does not
                            // write into the displayed array until it is swapped back.
                            gpuSurface.setFrame(pixels, width, height);
                            gpuFramePixels = gpuDisplayedPixels;
                            // Reallocated when there was no previous buffer, as on the first
                            // frame, or when the size changed.
                            if (gpuFramePixels == null || gpuFramePixels.length != width * height) {
                                gpuFramePixels = new int[width * height];
                            }
                            gpuDisplayedPixels = pixels;
                        }
                    }
                    if (pixels != null) {
                        // Rendering runs outside frameLock, so present can keep storing frames
                        // while the GL thread works. The event thread blocks until the GL task
                        // finishes.
                        onGlThread(gpuSurface::render);
                    }
                } catch (RuntimeException | LinkageError e) {
                    // Errors from render, rethrown by onGlThread, switch the window to software
                    // for good.
                    failGpu(e);
                } finally {
                    // The flag is cleared before the check, so the nested call can queue again.
                    // Example: sequence 41 was rendered and present raised it to 42 meanwhile, so
                    // another render is queued for frame 42.
                    gpuRenderQueued.set(false);
                    synchronized (frameLock) {
                        if (!gpuFailed && gpuFrameSequence != renderedSequence) {
                            requestGpuRender();
                        }
                    }
                }
            }
        });
    }

    // On Linux a JAWT drawing surface may only be locked by the thread that created it, so
    // every use of the GL canvas runs on this one thread.
    private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gl");
        t.setDaemon(true);
        return t;
    });

    /**
     * Blocks the caller until the task finishes. A RuntimeException or Error from the task is
     * rethrown unchanged and any other cause is wrapped. Interruption restores the interrupt flag
     * and surfaces as IllegalStateException, which the callers' catch blocks treat as a failure.
     */
    private void onGlThread(Runnable task) {
        try {
            glThread.submit(task).get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns true only when the task actually ran. The first successful context runs initGL;
     * later ones refresh capabilities once the program is ready.
     */
    boolean runGpu(final Runnable task) {
        if (gpuFailed) {
            return false;
        }
        try {
            // [0] GL setup inside the context, [1] task time, [2] wait for the context.
            final long[] times = new long[3];
            long totalStarted = System.nanoTime();
            onGlThread(() -> gpuSurface.runInContext(new Runnable() {
                public void run() {
                    long syncStarted = System.nanoTime();
                    times[2] = syncStarted - totalStarted;
                    if (gpuSurface.programReady()) {
                        gpuSurface.refreshCapabilities();
                    } else {
                        gpuSurface.initGL();
                    }
                    long taskStarted = System.nanoTime();
                    task.run();
                    times[0] = taskStarted - syncStarted;
                    times[1] = System.nanoTime() - taskStarted;
                }
            }));
            long total = System.nanoTime() - totalStarted;
            Platform.recordPerformance(11, times[2]);
            Platform.recordPerformance(12, times[0]);
            // Slot 13 is the remaining overhead outside the context. Example: total 5.0 ms with
            // 1.0 ms wait, 0.5 ms setup and 3.0 ms task gives 0.5 ms. The value is clamped at 0
            // against timer jitter.
            Platform.recordPerformance(13,
                    Math.max(0L, total - times[0] - times[1] - times[2]));
            gpuRunFailures = 0;
            return true;
        } catch (RuntimeException | LinkageError e) {
            // A LinkageError means the GL binding itself cannot work; give up at once.
            // Anything else may be a transient context miss: render this frame on the CPU and
            // retry on the next one instead of abandoning OpenGL for the rest of the session.
            // The first failure is logged once; further retries stay quiet.
            if (e instanceof LinkageError || ++gpuRunFailures >= GPU_MAX_RUN_FAILURES) {
                failGpu(e);
                return false;
            }
            if (gpuRunFailures == 1) {
                LogConsole.warning("gpu", "OpenGL context unavailable for this frame; using software for it and retrying (gives up after " + GPU_MAX_RUN_FAILURES + " in a row)", e);
            }
            return false;
        }
    }

    /**
     * Idempotent. After it, present takes the software path, runGpu returns false at once and
     * queued GPU renders do nothing. The card switch runs on the event thread whichever thread
     * fails.
     */
    private void failGpu(Throwable e) {
        if (gpuFailed) {
            return;
        }
        gpuFailed = true;
        LogConsole.warning("gpu", "OpenGL renderer unavailable; switching to software fallback", e);
        Runnable show = new Runnable() {
            public void run() {
                surfaceCards.show(panel, "software");
                softwarePanel.requestFocusInWindow();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    /**
     * Can be called from any thread. invokeAndWait makes the caller wait until the new mode is
     * applied, and any exception from that, interruption included, is logged instead of thrown.
     */
    void applyMode() {
        if (SwingUtilities.isEventDispatchThread()) {
            applyModeNow();
        } else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        applyModeNow();
                    }
                });
            } catch (Exception e) {
                LogConsole.error("window", "Could not update the window mode", e);
            }
        }
    }

    /**
     * In fullscreen, pins the window on top and brings it to the front so it covers the taskbar.
     */
    private void raiseOverTaskbar() {
        try {
            // Does nothing in windowed mode, so gaining focus there never pins the window.
            if (!Platform.fullscreen || !isDisplayable() || !isVisible()) {
                return;
            }
            if (!isAlwaysOnTop()) {
                setAlwaysOnTop(true);
            }
            toFront();
        } catch (Exception e) {
            LogConsole.warning("window", "raiseOverTaskbar failed", e);
        }
    }

    /**
     * Stops keeping the game window above all other windows.
     */
    private void dropTopmost() {
        try {
            if (isAlwaysOnTop()) {
                setAlwaysOnTop(false);
            }
        } catch (Exception e) {
            LogConsole.warning("window", "dropTopmost failed", e);
        }
    }

    /**
     * Two strategies. When the GPU has failed or the frame is already undecorated, the frame is
     * disposed, its decoration is switched, and then it is shown again, since decoration can only
     * change on a non-displayable frame. Otherwise the frame keeps its decorations and is
     * stretched past the screen edges, which avoids dispose releasing the native window that the
     * GPU surface lives in.
     */
    private void applyModeNow() {
        boolean wantFull = Platform.fullscreen;
        if (!wantFull) {
            dropTopmost();
        }
        GraphicsConfiguration defaultConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle screenBounds = defaultConfiguration.getBounds();
        boolean wasVisible = isVisible();
        // Precedence groups this as gpuFailed || (isDisplayable() && isUndecorated()).
        if (gpuFailed || isDisplayable() && isUndecorated()) {
            if (wasVisible && isUndecorated() != wantFull) {
                setVisible(false);
                dispose();
            }
            if (isUndecorated() != wantFull) {
                setUndecorated(wantFull);
            }
            if (wantFull) {
                setResizable(false);
                setBounds(screenBounds);
            } else {
                setResizable(true);
                int w = Platform.displayWidth(), h = Platform.displayHeight();
                Rectangle workArea = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
                // Fits the display into the work area minus 16 by 48 pixels, never upscaling.
                // Example: a 1600x1200 display in a 1366x728 work area gives min(1350/1600,
                // 680/1200) = 0.567, so the panel is 906x680.
                double scale = Math.min(1.0, Math.min((workArea.width - 16) / (double) w, (workArea.height - 48) / (double) h));
                Dimension displaySize = new Dimension((int) (w * scale), (int) (h * scale));
                panel.setPreferredSize(displaySize);
                pack();
                // Centres the packed frame in the work area; a frame larger than the work area is
                // pinned to its top-left corner.
                setLocation(workArea.x + Math.max(0, (workArea.width - getWidth()) / 2),
                        workArea.y + Math.max(0, (workArea.height - getHeight()) / 2));
            }
            setVisible(true);
            if (wantFull) {
                raiseOverTaskbar();
            }
            (gpuFailed ? softwarePanel : gpuSurface).requestFocusInWindow();
            panel.repaint();
            return;
        }
        // A frame never shown yet can still change decoration, so the decorated strategy below
        // starts from a decorated frame.
        if (!isDisplayable()) {
            setUndecorated(false);
        }
        if (wantFull) {
            // Packing and showing first gives the frame a native peer, so getInsets reports the
            // real decoration sizes instead of zeros.
            if (!wasVisible) {
                setResizable(true);
                pack();
                setVisible(true);
            }
            Insets insets = getInsets();
            // Expand by the frame insets so the decorations fall outside the screen.
            setBounds(screenBounds.x - insets.left, screenBounds.y - insets.top,
                    screenBounds.width + insets.left + insets.right,
                    screenBounds.height + insets.top + insets.bottom);
        } else {
            setResizable(true);
            int w = Platform.displayWidth(), h = Platform.displayHeight();
            Rectangle workArea = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            double scale = Math.min(1.0, Math.min((workArea.width - 16) / (double) w, (workArea.height - 48) / (double) h));
            Dimension displaySize = new Dimension((int) (w * scale), (int) (h * scale));
            panel.setPreferredSize(displaySize);
            pack();
            setLocation(workArea.x + Math.max(0, (workArea.width - getWidth()) / 2), workArea.y + Math.max(0, (workArea.height - getHeight()) / 2));
            setVisible(true);
        }
        if (!isVisible()) {
            setVisible(true);
        }
        if (wantFull) {
            raiseOverTaskbar();
        }
        // This strategy is reached only while the GPU path is working, so the GPU surface is the
        // one to focus.
        gpuSurface.requestFocusInWindow();
        panel.repaint();
    }

    /**
     * Keys waiting on a delayed release are still in held, so they are released here and their
     * timers are stopped so no second release fires. Toggle markers (value 1) are skipped because
     * the game never saw them.
     */
    private void releaseAllKeys() {
        Canvas canvas = this.canvas;
        if (canvas != null && Canvas.rawPointer) {
            canvas.dispatchRawKeyReset();
        }
        for (Map.Entry<Integer, Integer> item : held.entrySet()) {
            int emulated = item.getValue();
            if (emulated != 1 && canvas != null) {
                canvas.dispatchKey(emulated, false);
            }
        }
        held.clear();
        for (Timer timer : pendingRelease.values()) {
            timer.stop();
        }
        pendingRelease.clear();
    }

    private void onKey(KeyEvent event, boolean pressed) {
        final int java = event.getKeyCode();
        // F1 toggles the log console and never reaches the game.
        if (java == KeyEvent.VK_F1) {
            if (pressed && event.getID() == KeyEvent.KEY_PRESSED) {
                LogConsole.toggle();
            }
            event.consume();
            return;
        }
        // F11 always toggles fullscreen; Alt+Return does so only outside raw key mode.
        if (!Canvas.rawPointer || canvas == null || java == KeyEvent.VK_F11) {
            if (pressed && (java == KeyEvent.VK_F11 || (java == KeyEvent.VK_ENTER && event.isAltDown()))) {
                // The held marker debounces autorepeat: repeated presses while F11 stays down
                // toggle only once.
                if (event.getID() == KeyEvent.KEY_PRESSED && !held.containsKey(java)) {
                    held.put(java, 1);
                    Platform.fullscreen = !Platform.fullscreen;
                    Platform.save();
                    applyModeNow();
                }
                return;
            }
            // The release of a toggle key ends its held entry, so the next press toggles again.
            if (!pressed && held.remove(java, 1)) {
                return;
            }
        }
        if (Canvas.rawPointer && canvas != null && java != KeyEvent.VK_F11) {
            // Modifier bits: 1 Ctrl or Meta, 2 Shift, 4 Alt. Example: Ctrl+Shift gives 3.
            int mods = (event.isControlDown() || event.isMetaDown() ? 1 : 0)
                    | (event.isShiftDown() ? 2 : 0)
                    | (event.isAltDown() ? 4 : 0);
            if (pressed) {
                canvas.dispatchRawKey(java, mods, event.getKeyChar());
            } else {
                canvas.dispatchRawKeyRelease(java, mods);
                // A key pressed before the editor took the keys is released here: whatever the
                // window still holds for it ends too, so it does not stay down for the game.
                Timer pending = pendingRelease.remove(java);
                if (pending != null) {
                    pending.stop();
                }
                Integer emulated = held.remove(java);
                if (emulated != null && emulated != 1) {
                    canvas.dispatchKey(emulated, false);
                }
            }
            event.consume();
            return;
        }
        // A result of 0 means the key has no game mapping.
        final int emulated = KeyMap.map(event);
        // Backspace also reaches text input as a delete command (-1).
        Canvas canvas = this.canvas;
        // Sent before the mapping check, so backspace reaches text input even when it is not
        // mapped to a game key.
        if (pressed && java == KeyEvent.VK_BACK_SPACE && canvas != null) {
            canvas.dispatchTextCommand(-1);
        }
        if (emulated == 0) {
            return;
        }
        if (pressed) {
            // A press cancels a pending release of the same key, so an autorepeat release followed
            // quickly by a press leaves the key held without a release reaching the game.
            Timer pending = pendingRelease.remove(java);
            if (pending != null) {
                pending.stop();
            }
            // Stops repeated presses of a key that is already held from being dispatched again.
            if (held.containsKey(java)) {
                return;
            }
            held.put(java, emulated);
            if (canvas != null) {
                canvas.dispatchKey(emulated, true);
            }
            return;
        }
        // The release is delayed 8 ms on a one-shot Swing timer, which runs on the event thread
        // like the key events. A new press of the key within that time cancels it.
        Timer timer = new Timer(8, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Clears both maps before dispatching; emulated is the mapping taken when this
                // release arrived.
                pendingRelease.remove(java);
                held.remove(java);
                Canvas target = GameWindow.this.canvas;
                if (target != null) {
                    target.dispatchKey(emulated, false);
                }
            }
        });
        timer.setRepeats(false);
        pendingRelease.put(java, timer);
        timer.start();
    }

    /**
     * Paints the software front image scaled to fit the panel, keeping its aspect ratio with bars
     * on the free sides.
     */
    private final class SoftwarePanel extends JPanel {
        private static final long serialVersionUID = 1L;

        protected void paintComponent(java.awt.Graphics graphics) {
            super.paintComponent(graphics);
            // present() writes the front buffer under the same lock, so a half-written frame is
            // never drawn.
            synchronized (frameLock) {
                if (front == null) {
                    return;
                }
                int panelWidth = getWidth();
                int panelHeight = getHeight();
                int imageWidth = front.getWidth();
                int imageHeight = front.getHeight();
                // Example: a 240x320 image in an 800x600 panel gives scale 1.875, drawn at 450x600
                // with left 175 and top 0.
                double scale = Math.min(panelWidth / (double) imageWidth, panelHeight / (double) imageHeight);
                int drawWidth = (int) Math.round(imageWidth * scale);
                int drawHeight = (int) Math.round(imageHeight * scale);
                int left = (panelWidth - drawWidth) / 2;
                int top = (panelHeight - drawHeight) / 2;
                Graphics2D g2 = (Graphics2D) graphics;
                // Unscaled frames are drawn with nearest neighbour; scaled ones get bilinear
                // filtering so the stretch is smooth instead of blocky.
                boolean integerFit = drawWidth == imageWidth;
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        integerFit ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                                : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.drawImage(front, left, top, drawWidth, drawHeight, null);
            }
        }
    }
}
