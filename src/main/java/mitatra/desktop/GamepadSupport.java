/*
 * Polls GLFW about every 8 ms on the calling thread and binds the first joystick that has a
 * standard gamepad mapping. Its buttons, first D-pad hat and left stick become game key presses
 * sent to Platform.window, and its steering, triggers and right stick go to
 * Platform.updateGamepad. Every physical input has its own control id: 0–14 for mapped buttons,
 * 100–103 for stick directions, 220–223 for hat directions and 240–251 for raw PlayStation slots.
 * downButtons holds the ids that are down, and activeKeySources counts the held ids behind each
 * key, so a key is pressed once and released only after its last source lets go. On disconnect, a
 * switch of pad or a runtime failure, releaseAll lifts every held control.
 */
package mitatra.desktop;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

final class GamepadSupport implements Runnable {

    /**
     * Indexed by GLFW gamepad button index. The 15 entries cover indices 0 to 14, and poll reads
     * exactly this many buttons; GLFW numbers the D-pad up 11, right 12, down 13, left 14.
     */
    private static final int[] BUTTON_CODES = {
        -5, -7, -5, -7, -3, -4, -7, -5, 0, -11, -13, -1, -4, -2, -3
    };

    /**
     * Holds control ids, not game keys, so two inputs that share a key are tracked separately.
     */
    private final Set<Integer> downButtons = new HashSet<Integer>();
    /**
     * Maps a game key to the number of held control ids producing it. The entry is removed when
     * that number reaches zero.
     */
    private final Map<Integer, Integer> activeKeySources = new HashMap<Integer, Integer>();
    /**
     * Set.add returns false for repeats, so each unmapped joystick id is warned about once per
     * instance.
     */
    private final Set<Integer> warnedUnmapped = new HashSet<Integer>();
    /**
     * -1 means no controller is bound.
     */
    private int activeJoystick = -1;
    private String activeName = "";
    private boolean loggedFirstInput;

    /**
     * run loops until the thread is interrupted, so this call does not return while polling
     * continues.
     */
    static void runOnCurrentThread() {
        if (Platform.headless) return;
        new GamepadSupport().run();
    }

    public void run() {
        try {
            if (!GLFW.glfwInit()) {
                LogConsole.info("gamepad", "GLFW gamepad input could not initialize; keyboard and mouse remain available");
                return;
            }
            LogConsole.info("gamepad", "Automatic Xbox and PlayStation controller detection is active on the GLFW main thread");
            // One native state struct is reused by every poll. Try-with-resources frees it when
            // the loop exits.
            try (GLFWGamepadState state = GLFWGamepadState.malloc()) {
                while (!Thread.currentThread().isInterrupted()) {
                    GLFW.glfwPollEvents();
                    poll(state);
                    // An interrupt during the sleep sets the flag again, so the while condition
                    // ends the loop.
                    try { Thread.sleep(8L); }
                    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                }
            }
        } catch (LinkageError e) {
            // A LinkageError, such as native GLFW code failing to load, reports no pad and lifts
            // held keys before logging.
            Platform.updateGamepad(false, 0f, 0f, 0f, 0f, 0f, false, false);
            releaseAll();
            LogConsole.warning("gamepad", "Controller input unavailable; keyboard and mouse remain available", e);
        } catch (RuntimeException e) {
            Platform.updateGamepad(false, 0f, 0f, 0f, 0f, 0f, false, false);
            releaseAll();
            LogConsole.warning("gamepad", "Controller input unavailable; keyboard and mouse remain available", e);
        }
    }

    private void poll(GLFWGamepadState state) {
        int selected = -1;
        // The first present joystick with a gamepad mapping wins. Unmapped joysticks found before
        // it are warned about.
        for (int id = GLFW.GLFW_JOYSTICK_1; id <= GLFW.GLFW_JOYSTICK_LAST; id++) {
            if (!GLFW.glfwJoystickPresent(id)) continue;
            if (GLFW.glfwJoystickIsGamepad(id)) { selected = id; break; }
            if (warnedUnmapped.add(id)) {
                LogConsole.warning("gamepad", "Connected joystick has no standard GLFW mapping and cannot be auto-bound: " + GLFW.glfwGetJoystickName(id), null);
            }
        }

        // Finding no gamepad and failing to read the state are handled the same way, as a
        // disconnect.
        if (selected < 0 || !GLFW.glfwGetGamepadState(selected, state)) {
            if (activeJoystick >= 0) {
                LogConsole.info("gamepad", "Controller disconnected: " + activeName);
                activeJoystick = -1;
                activeName = "";
                releaseAll();
            }
            Platform.updateGamepad(false, 0f, 0f, 0f, 0f, 0f, false, false);
            return;
        }

        // Keys held by the previous pad are released before the new one is bound, so none stay
        // stuck down.
        if (activeJoystick != selected) {
            releaseAll();
            activeJoystick = selected;
            activeName = GLFW.glfwGetGamepadName(selected);
            LogConsole.info("gamepad", "Detected controller: " + activeName + " (standard Xbox-style layout)");
            ByteBuffer buttons = GLFW.glfwGetJoystickButtons(selected);
            ByteBuffer hats = GLFW.glfwGetJoystickHats(selected);
            LogConsole.info("gamepad", "Raw input available: " + (buttons == null ? 0 : buttons.remaining())
                    + " buttons, " + (hats == null ? 0 : hats.remaining()) + " hats");
        }

        for (int i = 0; i < BUTTON_CODES.length; i++) setButton(i, state.buttons(i) == 1);
        // The hat and raw PlayStation slots are read alongside the mapped buttons. A key pressed
        // by several of them is counted, not sent twice.
        pollRawHat(selected);
        if (isPlayStationPad(activeName)) pollPlayStationButtons(selected);

        float sx = state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_X);
        float sy = state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y);
        // Half deflection is the threshold. sx = -0.6 presses left (-3), and sx = -0.4 releases
        // it. GLFW reports up as negative y.
        setControl(100, -3, sx < -0.5f);
        setControl(101, -4, sx > 0.5f);
        setControl(102, -1, sy < -0.5f);
        setControl(103, -2, sy > 0.5f);

        // Dead zone of 0.14: sx = 0.1 gives 0, and sx = 0.3 passes through unchanged. The result
        // is clamped to [-1, 1].
        float steerX = Math.abs(sx) < 0.14f ? 0f : Math.max(-1f, Math.min(1f, sx));
        float throttle = trigger(state.axes(GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER));
        float brake = trigger(state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER));
        float rx = state.axes(GLFW.GLFW_GAMEPAD_AXIS_RIGHT_X);
        float ry = state.axes(GLFW.GLFW_GAMEPAD_AXIS_RIGHT_Y);
        // The right stick has a larger dead zone of 0.18, applied to each axis on its own.
        if (Math.abs(rx) < 0.18f) rx = 0f;
        if (Math.abs(ry) < 0.18f) ry = 0f;
        Platform.updateGamepad(true, steerX, throttle, brake, rx, ry, true, state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_A) == 1);
    }

    // Reads the first raw hat directly, in addition to the mapped D-pad buttons.
    private void pollRawHat(int joystick) {
        ByteBuffer hats = GLFW.glfwGetJoystickHats(joystick);
        // The byte is read at an absolute index, so the buffer position does not move. With no hat
        // the value is 0, which releases all four directions.
        int hat = hats != null && hats.hasRemaining() ? (hats.get(hats.position()) & 255) : 0;
        setControl(220, -1, (hat & GLFW.GLFW_HAT_UP) != 0);
        setControl(221, -2, (hat & GLFW.GLFW_HAT_DOWN) != 0);
        setControl(222, -3, (hat & GLFW.GLFW_HAT_LEFT) != 0);
        setControl(223, -4, (hat & GLFW.GLFW_HAT_RIGHT) != 0);
    }

    // Maps the first twelve raw button slots of PlayStation pads to game keys.
    private void pollPlayStationButtons(int joystick) {
        ByteBuffer buttons = GLFW.glfwGetJoystickButtons(joystick);
        if (buttons == null) return;
        // Slots are indexed from the buffer position. Slots past the limit count as released.
        int base = buttons.position(), limit = buttons.limit();
        for (int i = 0; i < 12; i++) {
            boolean down = base + i < limit && buttons.get(base + i) == 1;
            int key = 0;
            // Slots 6 and 7 keep key 0.
            switch (i) {
                case 0: case 1: key = -5; break;
                case 2: case 3: key = -7; break;
                case 4: key = -3; break;
                case 5: key = -4; break;
                case 8: key = -7; break;
                case 9: key = -5; break;
                case 10: key = -11; break;
                case 11: key = -13; break;
            }
            // Records the key chosen for each slot so releaseAll can release the same key later.
            returnButtonCode[i] = key;
            setControl(240 + i, key, down);
        }
    }
    private final int[] returnButtonCode = new int[12];

    private static boolean isPlayStationPad(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        // Case-insensitive substring match on the name GLFW reports.
        return n.contains("ps4") || n.contains("ps5") || n.contains("dualshock") || n.contains("dualsense") || n.contains("wireless controller");
    }

    private static float trigger(float raw) {
        // Maps the axis range -1..1 to 0..1. raw = -0.9 gives 0.05, which is under 0.06 and
        // becomes 0. raw = 0 gives 0.5.
        float v = (raw + 1f) * 0.5f;
        return v < 0.06f ? 0f : Math.min(1f, v);
    }

    private void setButton(int button, boolean down) { setControl(button, BUTTON_CODES[button], down); }

    private void setControl(int control, int key, boolean down) {
        boolean currentlyDown = downButtons.contains(control);
        // An unchanged state returns early, so repeated polls send nothing.
        if (down == currentlyDown) return;
        if (down) downButtons.add(control);
        else downButtons.remove(control);
        // Example: button 0 and slot 240 both use key -5. The first press goes 0→1 and is sent,
        // the second goes 1→2 and is not. One release goes 2→1 and is not sent, and the last one
        // removes the entry and sends the release.
        int count = activeKeySources.containsKey(key) ? activeKeySources.get(key) : 0;
        if (down) {
            activeKeySources.put(key, count + 1);
            if (count != 0) return;
        } else if (count > 1) {
            activeKeySources.put(key, count - 1);
            return;
        } else {
            activeKeySources.remove(key);
        }
        // The count is updated even when no window exists yet.
        GameWindow window = Platform.window; if (window != null) window.dispatchControllerKey(key, down);
        // Only the first non-zero key press of this instance is logged.
        if (down && key != 0 && !loggedFirstInput) {
            loggedFirstInput = true;
            LogConsole.info("gamepad", "Controller input event received by game: " + keyName(key));
        }
    }

    private static String keyName(int key) {
        switch (key) {
            case -5:  return "confirm";
            case -7:  return "back";
            case -1:  return "D-pad/stick up";
            case -2:  return "D-pad/stick down";
            case -3:  return "D-pad/stick left";
            case -4:  return "D-pad/stick right";
            case -11: return "menu button";
            case -13: return "scoreboard";
            default:  return "button " + key;
        }
    }

    private void releaseAll() {
        // Copies the set into an array because setControl removes entries from downButtons during
        // the loop.
        Integer[] buttons = downButtons.toArray(new Integer[downButtons.size()]);
        for (Integer b : buttons) {
            // Finds each control's key again, using the same mapping poll used for it.
            int key = b >= 0 && b < BUTTON_CODES.length ? BUTTON_CODES[b] :
                b == 100 ? -3 : b == 101 ? -4 : b == 102 ? -1 : b == 103 ? -2 :
                b == 220 ? -1 : b == 221 ? -2 : b == 222 ? -3 : b == 223 ? -4 :
                b >= 240 && b < 252 ? returnButtonCode[b - 240] : 0;
            setControl(b, key, false);
        }
    }
}
