/*
 * Base for screens. It holds the command list and listener, reports itself shown while it is
 * Display's current screen, and takes its size from Platform's logical dimensions.
 */
package javax.microedition.lcdui;

import java.util.ArrayList;
import java.util.List;

import mitatra.desktop.Platform;

public abstract class Displayable {
    final List<Command> commands = new ArrayList<Command>();
    CommandListener listener;

    public void addCommand(Command cmd) { commands.add(cmd); }

    public void removeCommand(Command cmd) { commands.remove(cmd); }

    public void setCommandListener(CommandListener l) { listener = l; }

    public boolean isShown() { return Display.current == this; }

    public int getWidth() { return Platform.logicalWidth(); }

    public int getHeight() { return Platform.logicalHeight(); }
}
