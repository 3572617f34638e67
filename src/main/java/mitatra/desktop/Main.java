package mitatra.desktop;

import com.nokia.mid.appl.mitatra.TheMidlet;

import javax.swing.SwingUtilities;

import mitatra.core.LogView;

/**
 * Desktop entry point for Rally 3D: installs logging, loads the settings,
 * creates the game window (unless headless), starts the game thread and then
 * runs gamepad support on the main thread.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        // Runs first so that every later startup message, and any crash during startup, reaches
        // the log.
        LogConsole.install();            // log redirection + crash capture
        LogConsole.info("startup", "Starting Rally 3D");
        LogView.showLogButton = false;
        LogView.exportButton = true;

        Platform.load();
        LogConsole.info("startup", "Settings loaded; output "
                + Platform.displayWidth() + "x" + Platform.displayHeight()
                + ", internal render buffer " + Platform.renderWidth()
                + "x" + Platform.renderHeight());
        // Parsed after Platform.load, so these flags override loaded settings; unknown arguments
        // are ignored.
        for (String a : args) {
            if ("--headless".equals(a)) Platform.headless = true;
            else if ("--fullscreen".equals(a)) Platform.fullscreen = true;
        }

        // Set before any window exists, because Java2D reads this property when it initializes.
        if (!Platform.headless) {
            // Software 2D rendering; the OpenGL pipeline is turned off.
            System.setProperty("sun.java2d.opengl", "false");
            // Create the GameWindow on the Swing Event Dispatch Thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    Platform.window = new GameWindow();
                }
            });
        }
        LogConsole.info("startup", Platform.headless
                ? "Graphics window disabled (headless)"
                : "Window created; press F1 for the in-game log");

        final TheMidlet app = new TheMidlet();
        new Thread(new Runnable() {
            public void run() { app.startApp(); }
        }, "midlet").start();
        LogConsole.info("startup", "Game thread started");

        Platform.runGamepadSupport();
    }
}
