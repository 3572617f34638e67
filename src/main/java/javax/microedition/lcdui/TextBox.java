package javax.microedition.lcdui;

import java.util.function.Consumer;

import mitatra.desktop.Platform;

/** Desktop TextBox: shown as an input dialog. On confirm the first command
 *  of type 4 fires; on cancel the first other command fires. */
public class TextBox extends Displayable {

    public static final int ANY = 0;

    private final String title;
    private final int maxSize;
    private String text;

    /**
     * constraints is not stored; maxSize is only passed on to the dialog.
     */
    public TextBox(String title, String text, int maxSize, int constraints) {
        this.title = title;
        this.text = (text != null) ? text : "";
        this.maxSize = maxSize;
    }

    public String getString() {
        return text;
    }

    public void setString(String s) {
        this.text = s;
    }

    void runDialog() {
        Platform.inputDialog(title, text, maxSize, new Consumer<String>() {
            @Override
            public void accept(String entered) {
                // entered is null when the dialog was cancelled
                Command save = null, other = null;
                // The first type-4 command becomes save and the first other command becomes other,
                // so a second type-4 command can become other.
                for (Command c : commands) {
                    if (c.type == 4 && save == null) {
                        save = c;
                    } else if (other == null) {
                        other = c;
                    }
                }
                // Only a confirmed entry replaces text; a cancel keeps the old string.
                if (entered != null) {
                    text = entered;
                }
                Command pick = (entered != null ? save : other);
                // Nothing fires when there is no matching command or no listener.
                if (pick != null && listener != null) {
                    listener.commandAction(pick, TextBox.this);
                }
            }
        });
    }
}
