/*
 * A single shared Display tracks the current Displayable and switches screens. setCurrent first
 * hides a Canvas that is being replaced, then shows a new Canvas through Platform or runs a
 * TextBox as a dialog.
 */
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

import mitatra.desktop.Platform;

public class Display {
    static final Display INSTANCE = new Display();
    static volatile Displayable current;

    public static Display getDisplay(MIDlet midlet) { return INSTANCE; }

    public Displayable getCurrent() { return current; }

    public void setCurrent(Displayable d) {
        Displayable old = current;
        // Setting the same screen again returns early, so hide and show notifications are not
        // repeated.
        if (old == d) return;
        if (old instanceof Canvas) ((Canvas) old).hideNotify();
        current = d;
        if (d instanceof Canvas) {
            Platform.showCanvas((Canvas) d);
            ((Canvas) d).showNotify();
        } else if (d instanceof TextBox) {
            // A TextBox is shown as a dialog.
            ((TextBox) d).runDialog();
        }
    }

    /** Vibration is not supported. */
    public boolean vibrate(int duration) { return false; }
}
