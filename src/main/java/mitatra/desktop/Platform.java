/*
 * Keeps the desktop port's runtime state in static fields and exposes it through static getters
 * and setters: display and frame-cap presets, feature toggles, gamepad and mouse-look input, ghost
 * and add-on files, and a bounded worker pool. load reads the properties file under the user's
 * home into the fields, and runs a first-run display calibration when the file is missing or not
 * marked calibrated; the preference setters call save, which rebuilds the file content from the
 * current fields. Rendering draws into Graphics buffers sized from the chosen preset. present
 * pushes each frame to the window, keeps the buffer in step with the current GPU layer mode and
 * samples the frame rate. Canvases register weakly so settings changes can rebuild their back
 * buffers, and file dialogs run on the AWT event thread while blocking the caller until they
 * close.
 */
package mitatra.desktop;

import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.GraphicsBridge;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import mitatra.core.RLog;
import mitatra.core.SafeFile;

/**
 * Desktop port: settings, display sizing, file dialogs and the worker pool.
 * <p>
 * UI and dialog math stays on the 320-pixel logical layout.
 */
public final class Platform {
    /**
     * Only static members exist; the private constructor blocks instantiation.
     */
    private Platform() {}

    /** Logical height used for all PC UI/text/menu geometry. */
    public static final int LOGICAL_HEIGHT = 320;

    /* Display/target presets. */
    public static final int[][] RESOLUTIONS = {
            {640, 480}, {800, 600}, {960, 540}, {1024, 768}, {1280, 720},
            {1280, 768}, {1152, 864}, {1280, 800}, {1360, 768}, {1366, 768},
            {1280, 960}, {1506, 847}, {1440, 900}, {1280, 1024}, {1600, 900},
            {1440, 1080}, {1600, 1024}, {1707, 960}, {1680, 1050},
            {1600, 1200}, {1920, 1080}, {1969, 1108}, {1920, 1200},
            {2176, 1224}, {1920, 1440}, {2304, 1296}, {2560, 1440}
    };

    // Preserve older index semantics when settings files have no
    // resolutionWH record. Those files stored indices in this older list.
    private static final int[][] LEGACY_RESOLUTIONS = {
            {640, 480}, {800, 600}, {960, 540}, {1024, 768}, {1280, 720},
            {1366, 768}, {1600, 900}, {1920, 1080}, {2560, 1440}
    };

    /**
     * Returns the index of the preset whose width and height both match exactly, else fallback;
     * for example 1920x1080 gives 20, while 1919x1080 matches nothing and returns fallback.
     */
    private static int findResolution(int width, int height, int fallback) {
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            if (RESOLUTIONS[i][0] == width && RESOLUTIONS[i][1] == height) return i;
        }
        return fallback;
    }
    /**
     * Frame-cap presets selected by fpsIndex; the trailing 0 means no cap, so targetFrameNanos
     * returns 0 for it. A customFpsLimit of 0 or more overrides whichever preset is selected.
     */
    public static final int[] FPS_VALUES = {30, 60, 75, 90, 120, 144, 165, 180, 200, 240, 300, 360, 0}; // 0 = unlimited

    /* Defaults: 1920x1080, 75 FPS. */
    static volatile int resIndex = 20;
    /**
     * Frame-rate sampling window for adaptRenderResolution: start time and frames presented since
     * then, reset by configure and at the end of each 2.5 second window.
     */
    private static long adaptiveSampleStart = System.nanoTime();
    private static long adaptiveSampleFrames;
    private static int adaptiveSlowSamples;
    private static int adaptiveFastSamples;
    /**
     * Every writer keeps this within 0..12, either through clamp or by storing an index found
     * while scanning FPS_VALUES.
     */
    static volatile int fpsIndex = 2;    // 75 FPS
    /**
     * -1 means use the FPS_VALUES preset, 0 means unlimited, and any other value is a cap in
     * frames per second.
     */
    static volatile int customFpsLimit = -1;
    static volatile boolean fullscreen = false;
    static volatile boolean showFps = false;

    /**
     * Stored preferences; vanillaMode masks telemetry, mouse look, sprite LOD and spectate look in
     * their getters without changing the stored values, so turning vanilla mode off brings them
     * back.
     */
    private static volatile boolean telemetryEnabled = true;
    private static volatile boolean vanillaMode = false;
    /**
     * Set by calibrateFirstRun, even when display detection throws, and persisted, so a later load
     * skips calibration.
     */
    private static volatile boolean calibrated = false;
    static volatile boolean uiAnimationsEnabled = true;
    static volatile boolean mouseLookEnabled = true;
    static volatile boolean noSpriteLod = true;

    /**
     * Level 0 to 2; load and setAntiAliasing clamp into that range.
     */
    private static volatile int antiAliasing = 0;
    private static volatile boolean gpuRaster = true;
    /** Compose the whole UI layer as one GPU texture quad instead of CPU-blitting every glyph. */
    private static volatile boolean gpuUiPref = true;
    /** Set after a GPU UI failure; the current session then draws the CPU UI layer. */
    private static volatile boolean gpuUiBroken = false;
    /**
     * Mouse motion and wheel input accumulate here from addMouseLookDelta and addCameraZoomDelta
     * and are drained by the consume methods. getAndSet(0) reads and clears in one step, so motion
     * added between a read and a reset is not lost. Zoom is kept in thousandths of a notch.
     */
    private static final AtomicInteger mouseLookDeltaX = new AtomicInteger();
    private static final AtomicInteger mouseLookDeltaY = new AtomicInteger();
    private static final AtomicInteger cameraZoomDelta = new AtomicInteger();
    /**
     * Last mouse-look state sent to the window; lets setMouseLookActive skip repeated requests.
     */
    private static volatile boolean mouseLookActiveRequested;

    /**
     * Latest gamepad snapshot, written by updateGamepad and read through the controller getters.
     */
    private static volatile boolean controllerConnected;
    private static volatile boolean controllerReadyDown;
    private static volatile float controllerSteer;
    private static volatile float controllerThrottle;
    private static volatile float controllerBrake;
    private static volatile float controllerCameraX;
    private static volatile float controllerCameraY;
    private static volatile boolean controllerThrottleActive;

    /**
     * Either the mitatra.headless system property or an AWT headless environment disables the
     * display paths.
     */
    public static volatile boolean headless = Boolean.getBoolean("mitatra.headless")
            || GraphicsEnvironment.isHeadless();
    /**
     * Optional frame sink called from present with the frame's pixels; null disables it.
     */
    public static volatile FrameListener frameListener;

    /**
     * Open game window, or null when none exists; sizing, presenting and the dialogs test for null
     * and fall back.
     */
    static GameWindow window;
    /**
     * Registered canvases held weakly so registration does not keep a canvas alive; readers skip
     * cleared references.
     */
    private static final List<WeakReference<GameCanvas>> canvases = new ArrayList<>();
    /**
     * Settings file; its parent directory also holds the ghosts, the non-Windows add-ons folder,
     * and is what progressDir returns.
     */
    private static final File CONFIG = new File(System.getProperty("user.home"), ".mitatra/settings.properties");

    /**
     * Profiler stage names. recordPerformance takes an index into this array, and index 4, frame
     * snapshot, doubles as the frame counter.
     */
    private static final String[] PERF_STAGES = {"mesh preparation", "GPU world pass", "software raster",
            "billboard compose", "frame snapshot", "GPU compose+present", "race simulation",
            "frame pacing", "frame CPU rendering", "GPU time world", "GPU time compose",
            "GL lock+make-current", "GL caps refresh", "GL unlock+release", "GPU UI replay", "GPU time UI"};
    /**
     * Per-stage accumulated nanoseconds and call counts for the current 10 second window, parallel
     * to PERF_STAGES and guarded by recordPerformance's class lock.
     */
    private static final long[] perfNanos = new long[PERF_STAGES.length];
    private static final long[] perfCalls = new long[PERF_STAGES.length];
    private static long perfWindowNanos = System.nanoTime();

    /**
     * Reads the settings file into the static fields. A missing file triggers calibrateFirstRun,
     * which saves a new file; any other read failure is logged and leaves every field at its
     * in-code default. Absent or unparsable values fall back to the literal defaults given here,
     * or for fps to the current index.
     */
    public static void load() {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(CONFIG)) {
            p.load(in);
        } catch (FileNotFoundException first) {
            calibrateFirstRun();
            return;
        } catch (Exception ex) {
            LogConsole.warning("settings", "Could not read settings " + CONFIG, ex);
            return;
        }
        String resolution = p.getProperty("resolutionWH");
        // Expects "WIDTHxHEIGHT"; a size that is not one of the presets leaves resIndex unchanged
        // through the fallback.
        if (resolution != null && resolution.matches("\\d+x\\d+")) {
            String[] parts = resolution.split("x");
            resIndex = findResolution(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), resIndex);
        } else {
            // Files without resolutionWH stored an index into LEGACY_RESOLUTIONS. For version 1,
            // indices 3 to 7 shift up by one before lookup: a stored 3 becomes 4, which is
            // 1280x720 and maps to preset 4. With no resolution entry at all, the default 7
            // becomes 8, which is 2560x1440, preset 26.
            int old = parse(p.getProperty("resolution"), 7);
            int version = parse(p.getProperty("resolutionVersion"), 1);
            if (version < 2 && old >= 3 && old <= 7) old++;
            old = clamp(old, 0, LEGACY_RESOLUTIONS.length - 1);
            resIndex = findResolution(LEGACY_RESOLUTIONS[old][0], LEGACY_RESOLUTIONS[old][1], resIndex);
        }
        vsync        = Boolean.parseBoolean(p.getProperty("vsync", "true"));
        // Clamped into the preset range; an unparsable value keeps the current index.
        fpsIndex     = clamp(parse(p.getProperty("fps"), fpsIndex), 0, FPS_VALUES.length - 1);
        // Custom cap: values above 1000 become 1000, values below -1 become -1, and 1 to 29 become
        // 30. The values 0 (unlimited) and -1 (use the preset) pass through unchanged, and a
        // stored 15 loads as 30.
        customFpsLimit = parse(p.getProperty("fpsLimit"), -1);
        if (customFpsLimit > 1000) customFpsLimit = 1000;
        if (customFpsLimit < -1) customFpsLimit = -1;
        if (customFpsLimit > 0 && customFpsLimit < 30) customFpsLimit = 30;
        fullscreen   = Boolean.parseBoolean(p.getProperty("fullscreen", "false"));
        showFps      = Boolean.parseBoolean(p.getProperty("showFps", "false"));

        telemetryEnabled = Boolean.parseBoolean(p.getProperty("telemetry", "true"));
        language         = p.getProperty("language");
        vanillaMode      = Boolean.parseBoolean(p.getProperty("vanillaMode", "false"));
        uiAnimationsEnabled = Boolean.parseBoolean(p.getProperty("uiAnimations", "true"));
        mouseLookEnabled = Boolean.parseBoolean(p.getProperty("mouseLook", "true"));
        noSpriteLod      = Boolean.parseBoolean(p.getProperty("noSpriteLod", "true"));

        antiAliasing     = clamp(parse(p.getProperty("antiAliasing"), 0), 0, 2);
        gpuRaster        = Boolean.parseBoolean(p.getProperty("gpuRaster", "true"));
        gpuUiPref        = Boolean.parseBoolean(p.getProperty("gpuUi", "true"));
        // An absent or unparsable gpuDefaultsVersion parses as 0 and also counts as missing.
        boolean gpuDefaultsMissing = parse(p.getProperty("gpuDefaultsVersion"), 0) < 1;
        if (gpuDefaultsMissing) {
            // Settings without a defaults version get the GPU defaults once; the version is
            // written on save, so later explicit choices are kept.
            gpuRaster = true;
            gpuUiPref = true;
        }
        // 0 means every logical core; see cpuThreadsEffective.
        cpuThreads       = clamp(parse(p.getProperty("cpuThreads"), 0), 0, 64);

        calibrated       = Boolean.parseBoolean(p.getProperty("calibrated", "false"));
        // A file without calibrated=true gets the display calibration, which replaces the loaded
        // resolution and may replace the frame cap, and then saves.
        if (!calibrated) calibrateFirstRun();
        // Runs last so the written file holds both the forced GPU defaults and any calibration
        // results. In headless runs calibration writes nothing, so this is then the only write.
        if (gpuDefaultsMissing) save();
    }

    /** Pick defaults from the detected display: the largest preset that fits
     *  the screen and a frame cap matching its refresh rate. */
    private static void calibrateFirstRun() {
        // Returning here leaves calibrated false and writes nothing, so a later load with a
        // display still calibrates.
        if (headless) return; // no display to calibrate from
        try {
            DisplayMode dm = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDisplayMode();
            int w = dm.getWidth(), h = dm.getHeight();
            // Start with the largest preset no larger than the desktop resolution.
            int best = -1; long bestArea = -1;
            // A 1920x1200 screen fits both 1920x1080 (2,073,600 pixels) and 1920x1200 (2,304,000),
            // so preset 22 wins. A 2560x1080 screen rejects 1969x1108 for its height and ends on
            // 1920x1080, preset 20. Equal areas keep the earlier preset because the test is
            // strictly greater.
            for (int i = 0; i < RESOLUTIONS.length; i++) {
                if (RESOLUTIONS[i][0] <= w && RESOLUTIONS[i][1] <= h) {
                    long area = (long) RESOLUTIONS[i][0] * RESOLUTIONS[i][1];
                    if (area > bestArea) { bestArea = area; best = i; }
                }
            }
            // A screen smaller than 640x480 fits no preset and falls back to the first one.
            if (best < 0) best = 0;
            resIndex = best;
            int hz = dm.getRefreshRate();
            // Unknown or nonpositive rates leave fpsIndex and customFpsLimit as loaded.
            if (hz == DisplayMode.REFRESH_RATE_UNKNOWN || hz <= 0) {
                // unknown: keep the current cap
            } else {
                int bi = -1;
                // Accepts any preset within 1 Hz and keeps the last match, so 59 Hz selects 60
                // (index 1) and 144 Hz selects index 5. With no match, as at 100 Hz, the rate
                // becomes a custom cap of at most 1000.
                for (int i = 0; i < FPS_VALUES.length; i++) {
                    if (Math.abs(FPS_VALUES[i] - hz) <= 1) bi = i;
                }
                if (bi >= 0) {
                    fpsIndex = bi; customFpsLimit = -1;
                } else {
                    customFpsLimit = Math.min(1000, hz);
                }
            }
            LogConsole.info("settings", "First-run calibration: screen " + w + "x" + h
                    + " @" + hz + "Hz -> render " + RESOLUTIONS[resIndex][0] + "x" + RESOLUTIONS[resIndex][1]
                    + ", fps cap " + currentFpsLimit());
        } catch (Throwable t) {
            LogConsole.warning("settings", "First-run calibration failed, keeping defaults", t);
        }
        calibrated = true;
        save();
    }

    /**
     * Delegates to GamepadSupport on the calling thread.
     */
    static void runGamepadSupport() {
        GamepadSupport.runOnCurrentThread();
    }
    /**
     * Stores one gamepad snapshot into the volatile fields, writing connected last, and logs only
     * when the connected state flips.
     */
    static void updateGamepad(boolean connected, float steer, float throttle, float brake,
            float cameraX, float cameraY, boolean throttleActive, boolean readyDown) {
        boolean wasConnected = controllerConnected;
        controllerSteer = steer;
        controllerThrottle = throttle;
        controllerBrake = brake;
        controllerCameraX = cameraX;
        controllerCameraY = cameraY;
        controllerThrottleActive = throttleActive;
        controllerReadyDown = readyDown;
        controllerConnected = connected;
        if (connected && !wasConnected) {
            LogConsole.info("gamepad", "Controller connected; analog steering and trigger controls enabled");
        } else if (!connected && wasConnected) {
            LogConsole.info("gamepad", "Controller disconnected");
        }
    }

    public static float controllerSteer() { return controllerSteer; }
    public static float controllerThrottle() { return controllerThrottle; }
    public static float controllerBrake() { return controllerBrake; }
    public static float controllerCameraX() { return controllerCameraX; }
    public static float controllerCameraY() { return controllerCameraY; }
    public static boolean controllerThrottleActive() { return controllerThrottleActive; }
    public static boolean controllerReadyDown() { return controllerReadyDown; }
    public static boolean isControllerConnected() { return controllerConnected; }

    /**
     * Builds a fresh Properties set from the fields, so the written content holds only the keys
     * set here. fpsLimit is left out while it is -1, and language while it is null; load reads
     * both back as -1 and null.
     */
    public static void save() {
        Properties p = new Properties();
        p.setProperty("resolutionWH", RESOLUTIONS[resIndex][0] + "x" + RESOLUTIONS[resIndex][1]);
        p.setProperty("vsync", String.valueOf(vsync));
        p.setProperty("fps", String.valueOf(fpsIndex));
        if (customFpsLimit >= 0) p.setProperty("fpsLimit", String.valueOf(customFpsLimit));
        p.setProperty("fullscreen", String.valueOf(fullscreen));
        p.setProperty("showFps", String.valueOf(showFps));
        p.setProperty("telemetry", String.valueOf(telemetryEnabled));
        if (language != null) p.setProperty("language", language);
        p.setProperty("vanillaMode", String.valueOf(vanillaMode));
        p.setProperty("calibrated", String.valueOf(calibrated));
        p.setProperty("uiAnimations", String.valueOf(uiAnimationsEnabled));
        p.setProperty("mouseLook", String.valueOf(mouseLookEnabled));
        p.setProperty("noSpriteLod", String.valueOf(noSpriteLod));
        p.setProperty("antiAliasing", String.valueOf(antiAliasing));
        p.setProperty("gpuRaster", String.valueOf(gpuRaster));
        p.setProperty("gpuUi", String.valueOf(gpuUiPref));
        p.setProperty("gpuDefaultsVersion", "1");
        p.setProperty("cpuThreads", String.valueOf(cpuThreads));
        try {
            // The result of mkdirs is not checked; any resulting write failure is logged by the
            // catch below and otherwise dropped.
            CONFIG.getParentFile().mkdirs();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Serialised to memory first so SafeFile.write receives the complete bytes in one
            // call.
            p.store(bos, "Rally 3D desktop settings");
            SafeFile.write(CONFIG, bos.toByteArray());
        } catch (Exception ex) {
            LogConsole.warning("settings", "Could not save settings " + CONFIG, ex);
        }
    }
    /**
     * Parses a trimmed integer; null or any parse failure returns fb. For example " 60 " gives 60
     * and "abc" gives fb.
     */
    private static int parse(String v, int fb) {
        if (v == null) return fb;
        try { return Integer.parseInt(v.trim()); } catch (Exception e) { return fb; }
    }
    /**
     * Clamps v into lo..hi, assuming lo is not above hi; clamp(75, 0, 12) gives 12.
     */
    static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Apply parsed launch options (desktop port). */
    public static void configure(int resolution, int fps, boolean fs, boolean fpsOverlay) {
        // Out-of-range launch values are clamped rather than rejected.
        resIndex = clamp(resolution, 0, RESOLUTIONS.length - 1);
        // Restarting the sampling window keeps frames counted under the old settings out of the
        // next measurement.
        adaptiveSampleStart = System.nanoTime();
        adaptiveSampleFrames = 0;
        adaptiveFastSamples = 0;
        adaptiveSlowSamples = 0;
        int n = clamp(fps, 0, FPS_VALUES.length - 1);
        // A custom cap loaded from the settings file survives unless the launch option selects a
        // different preset index.
        if (n != fpsIndex) customFpsLimit = -1;
        fpsIndex = n;
        fullscreen = fs;
        showFps = fpsOverlay;
    }

    /* ── Sizing ───────────────────────────────────────────────────────── */
    public static int displayWidth() { return RESOLUTIONS[resIndex][0]; }
    public static int displayHeight() { return RESOLUTIONS[resIndex][1]; }
    /**
     * Rendering uses the display height directly, so there is no separate internal resolution.
     */
    public static int renderHeight() { return displayHeight(); }
    /**
     * With renderHeight equal to displayHeight this returns displayWidth, for example 1920 for
     * preset 20; the floor of 1 rules out a zero width.
     */
    public static int renderWidth() {
        return Math.max(1, (int) Math.round((double) (displayWidth() * renderHeight()) / displayHeight()));
    }
    /**
     * Output pixels per logical unit; 1080 / 320 gives 3.375.
     */
    public static double scale() { return renderHeight() / (double) LOGICAL_HEIGHT; }

    public static int logicalHeight() { return LOGICAL_HEIGHT; }
    /** UI coordinate width preserves the rendered aspect ratio in fixed 320-height units. */
    public static int logicalWidth() { return (int) Math.round((double) LOGICAL_HEIGHT * renderWidth() / renderHeight()); }

    /**
     * Nanoseconds per frame for the current cap; 75 FPS gives 13,333,333 and unlimited (0) gives
     * 0.
     */
    public static long targetFrameNanos() {
        int fps = currentFpsLimit();
        return fps <= 0 ? 0 : 1_000_000_000L / fps;
    }
    /**
     * The custom cap wins whenever it is 0 or more, so a custom 0 reads as unlimited even with a
     * preset selected.
     */
    public static int currentFpsLimit() { return customFpsLimit >= 0 ? customFpsLimit : FPS_VALUES[fpsIndex]; }
    /**
     * Nonzero requests are clamped to 30..1000, then stored as a preset when one matches exactly
     * and otherwise as a custom cap. So 10 becomes 30 and selects preset 0, 100 becomes a custom
     * cap, and 0 selects the unlimited preset; both paths save.
     */
    public static void setFpsLimit(int fps) {
        if (fps != 0) fps = clamp(fps, 30, 1000);
        for (int i = 0; i < FPS_VALUES.length; i++) {
            if (FPS_VALUES[i] == fps) { fpsIndex = i; customFpsLimit = -1; save(); return; }
        }
        customFpsLimit = fps;
        save();
    }

    /** Android-only UI surface. Desktop exposes the MIDP input contract only. */
    public static boolean isTouchDevice() { return false; }
    /** Spectator camera state. */
    public static volatile boolean spectating = false;
    public static volatile boolean mpRace = false;
    public static volatile boolean mpPauseRequest = false;
    /**
     * Spectator look needs spectating on and vanilla mode off.
     */
    public static boolean isSpectateLookEnabled() { return spectating && !vanillaMode; }
    public static boolean isShowFps() { return showFps; }

    /* ── Preferences not exposed by the abstraction ───────────────────── */

    private static volatile String language;
    /**
     * Null until a language is stored; save then leaves the key out.
     */
    public static String getLanguage() { return language; }
    public static void setLanguage(String l) { language = l; save(); }
    public static boolean isTelemetryEnabled() { return telemetryEnabled && !vanillaMode; }
    public static void setTelemetryEnabled(boolean enabled) { telemetryEnabled = enabled; save(); }

    public static boolean isVanillaMode() { return vanillaMode; }
    public static void setVanillaMode(boolean enabled) { vanillaMode = enabled; save(); }

    /* ── Persistent ghosts (desktop) ──────────────────────────────────── */

    public static byte[] loadGhost(int track) {
        // Only tracks 0 to 11 have classic single-car ghost files. Other tracks, a missing file or
        // a read error all return null.
        if (track < 0 || track >= 12) return null;
        File f = new File(CONFIG.getParentFile(), "ghosts/track-" + track + ".rpl");
        if (!f.isFile()) return null;
        try {
            return Files.readAllBytes(f.toPath());
        } catch (FileNotFoundException absent) {
            return null; // removed between the isFile() check and the read
        } catch (Exception ex) {
            LogConsole.warning("ghost", "Could not load ghost for track " + track, ex);
            return null;
        }
    }
    /**
     * Null or empty data and tracks outside 0..11 return false without touching the disk; any
     * later failure is logged and also returns false.
     */
    public static boolean saveGhost(int track, byte[] data) {
        if (track < 0 || track >= 12 || data == null || data.length == 0) return false;
        File dir = new File(CONFIG.getParentFile(), "ghosts");
        File dst = new File(dir, "track-" + track + ".rpl");
        // temp inside the ghosts dir so source and target share a filesystem for the atomic move
        File tmp = new File(dir, "track-" + track + ".rpl.tmp");
        try {
            // mkdirs returns false when the directory already exists, so only a failure that
            // leaves no directory aborts.
            if (!dir.mkdirs() && !dir.isDirectory()) return false;
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
            }
            try {
                // Replaces the target in one step where the filesystem supports an atomic move;
                // otherwise a plain replacing move is used.
                Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException fallback) {
                Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception ex) {
            LogConsole.warning("ghost", "Could not save ghost for track " + track, ex);
            return false;
        }
    }
    // one file per (track, car); for the first 12 tracks and 4 cars a missing file
    // falls back to the classic track-N.rpl ghost
    public static byte[] loadGhost(int track, int carId) {
        // Negative keys return null. A missing per-car file falls back to the classic ghost only
        // for tracks 0..11 and cars 0..3, so track 2 car 5 without a file returns null.
        if (track < 0 || carId < 0) return null;
        File f = new File(CONFIG.getParentFile(), "ghosts/track-" + track + "-car-" + carId + ".rpl");
        if (!f.isFile()) return (track < 12 && carId < 4) ? loadGhost(track) : null;
        try {
            return Files.readAllBytes(f.toPath());
        } catch (FileNotFoundException absent) {
            return null;
        } catch (Exception ex) {
            LogConsole.warning("ghost", "Could not load ghost for track " + track + " car " + carId, ex);
            return null;
        }
    }

    /**
     * Same temp-then-move write as the single-car overload, keyed by both track and car, with no
     * upper bound on either.
     */
    public static boolean saveGhost(int track, int carId, byte[] data) {
        if (track < 0 || carId < 0 || data == null || data.length == 0) return false;
        File dir = new File(CONFIG.getParentFile(), "ghosts");
        File dst = new File(dir, "track-" + track + "-car-" + carId + ".rpl");
        File tmp = new File(dir, "track-" + track + "-car-" + carId + ".rpl.tmp");
        try {
            if (!dir.mkdirs() && !dir.isDirectory()) return false;
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
            }
            try {
                Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException fallback) {
                Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception ex) {
            LogConsole.warning("ghost", "Could not save ghost for track " + track + " car " + carId, ex);
            return false;
        }
    }

    /** Cars with a stored ghost on a track. */
    public static int[] ghostKeys(int track) {
        // Lists the ghosts directory and parses the car number from names of the form
        // track-T-car-C.rpl. Temporary .rpl.tmp files fail the suffix test, and the prefix ends in
        // "-car-", so track 3 does not pick up track 30 files. Order follows listFiles and is
        // unspecified, and an unlistable directory gives an empty array.
        if (track < 0) return new int[0];
        File[] files = new File(CONFIG.getParentFile(), "ghosts").listFiles();
        if (files == null) return new int[0];
        String prefix = "track-" + track + "-car-";
        // Sized for the case where every file matches; copyOf trims the array to the count found.
        int[] cars = new int[files.length];
        int count = 0;
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith(prefix) && name.endsWith(".rpl")) {
                try {
                    // Cuts off the prefix and the four-character ".rpl", so "track-3-car-12.rpl"
                    // yields 12.
                    cars[count] = Integer.parseInt(name.substring(prefix.length(), name.length() - 4));
                    count++;
                } catch (NumberFormatException ex) { // malformed user file name, skip it
                    LogConsole.warning("ghost", "Ignoring ghost file " + name, ex);
                }
            }
        }
        return Arrays.copyOf(cars, count);
    }

    /* ── Add-ons and exports share a familiar user data root ──────────── */

    public static File addonsDir() {
        // On Windows, add-ons live under the roaming application-data folder, taken from APPDATA
        // or, when that is unset or blank, built from the home directory. Other systems use the
        // folder next to the settings file.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            String appData = System.getenv("APPDATA");
            File roaming = appData != null && appData.trim().length() > 0
                    ? new File(appData)
                    : new File(System.getProperty("user.home"), "AppData\\Roaming");
            return new File(new File(roaming, "MitaTra"), "addons");
        }
        return legacyAddonsDir();
    }

    /** Previous import/export directory, still used outside Windows. */
    public static File legacyAddonsDir() {
        return new File(CONFIG.getParentFile(), "addons");
    }

    /** Open a file picker (native on Windows) on the EDT and copy the chosen
     *  .zip files into the addons dir. Returns how many were imported. */
    public static int importAddons() {
        // Must not be called on the event dispatch thread, where invokeAndWait throws an Error.
        // Headless environments import nothing. The count lives in a one-element array because the
        // Runnable cannot assign a local variable.
        if (GraphicsEnvironment.isHeadless()) return 0;
        final int[] count = {0};
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    File[] files;
                    if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
                        // The native dialog starts in Downloads when that folder exists and stays
                        // on top so a fullscreen window cannot hide it.
                        FileDialog fd = new FileDialog((Frame) null,
                                "MitaTra - choose add-on zip file(s)", FileDialog.LOAD);
                        fd.setMultipleMode(true);
                        fd.setFile("*.zip");
                        File dl = new File(System.getProperty("user.home"), "Downloads");
                        if (dl.isDirectory()) fd.setDirectory(dl.getAbsolutePath());
                        fd.setAlwaysOnTop(true);
                        fd.setVisible(true);
                        files = fd.getFiles(); fd.dispose();
                    } else {
                        JFileChooser c = new JFileChooser();
                        c.setDialogTitle("MitaTra - choose add-on zip file(s)");
                        c.setMultiSelectionEnabled(true);
                        c.setFileFilter(new FileNameExtensionFilter("Add-on zip (*.zip)", "zip"));
                        // Cancelling leaves the count at 0.
                        if (c.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
                        files = c.getSelectedFiles();
                    }
                    if (files == null || files.length == 0) return;
                    File dir = addonsDir();
                    dir.mkdirs();
                    for (File f : files) {
                        try {
                            // Replaces every character other than letters, digits, dot,
                            // underscore, space and dash, then appends .zip if missing; "my(map)"
                            // becomes "my_map_.zip".
                            String name = f.getName().replaceAll("[^\\p{L}\\p{N}._ -]", "_");
                            if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) name += ".zip";
                            File dst = new File(dir, name);
                            // Taken names get a numeric suffix starting at 2: with a.zip and
                            // a-2.zip present, the copy goes to a-3.zip. Files.copy without
                            // REPLACE_EXISTING fails on an existing target, so this loop has to
                            // find a free name first.
                            int n = 2;
                            while (dst.exists()) {
                                dst = new File(dir, name.replaceAll("(?i)\\.zip$", "") + "-" + (n++) + ".zip");
                            }
                            Files.copy(f.toPath(), dst.toPath());
                            count[0]++;
                        } catch (Exception ex) {
                            LogConsole.warning("addon", "Could not import " + f, ex);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            LogConsole.warning("addon", "Add-on file picker failed", ex);
        }
        return count[0];
    }

    /* ── Desktop-native file save/open dialogs ────────────────────────── */

    /** Sanitize a suggested file name for an extension-typed save. */
    public static String safeFileName(String suggested, String ext) {
        // Applies the same character rule as the add-on import, then trims; an empty result
        // becomes "map". Names are cut to 60 characters before the extension is appended, unless
        // it is already there, so "My Track!" with ".zip" gives "My Track_.zip".
        String name = suggested == null ? "" : suggested.replaceAll("[^\\p{L}\\p{N}._ -]", "_").trim();
        if (name.length() == 0) name = "map";
        if (name.length() > 60) name = name.substring(0, 60);
        if (!name.toLowerCase(Locale.ROOT).endsWith(ext)) name += ext;
        return name;
    }

    /** Map-zip save dialog. */
    public static String exportFile(String suggestedName, byte[] zipBytes) {
        return exportFile(suggestedName, zipBytes, ".zip", "MitaTra - export map zip");
    }

    /** Native save dialog on the EDT; headless runs write into the add-ons export dir. */
    public static String exportFile(final String suggestedName, final byte[] bytes,
                                    final String extension, final String title) {
        // Returns only the saved file's name, or null when bytes are null, the user cancels, or
        // the write fails.
        final String fname = safeFileName(suggestedName, extension);
        final String[] result = {null};
        if (bytes == null) return null;
        // Without a display the file goes straight to the export folder inside addonsDir,
        // overwriting any file of the same name.
        if (GraphicsEnvironment.isHeadless()) {
            try {
                File dir = new File(addonsDir(), "export");
                dir.mkdirs();
                File dst = new File(dir, fname);
                Files.write(dst.toPath(), bytes);
                return dst.getName();
            } catch (Exception ex) {
                LogConsole.warning("addon", "Export failed", ex);
                return null;
            }
        }
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    File dst = null;
                    if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
                        FileDialog fd = new FileDialog((Frame) null,
                                title, FileDialog.SAVE);
                        fd.setFile(fname);
                        File dl = new File(System.getProperty("user.home"), "Downloads");
                        if (dl.isDirectory()) fd.setDirectory(dl.getAbsolutePath());
                        fd.setAlwaysOnTop(true);
                        fd.setVisible(true);
                        // A cancelled dialog reports a null file name, leaving dst null.
                        if (fd.getFile() != null) dst = new File(fd.getDirectory(), fd.getFile());
                        fd.dispose();
                    } else {
                        JFileChooser c = new JFileChooser();
                        c.setDialogTitle(title);
                        c.setSelectedFile(new File(fname));
                        if (c.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
                            dst = c.getSelectedFile();
                    }
                    if (dst == null) return;
                    // A name typed without the extension gets it appended, in the same directory.
                    if (!dst.getName().toLowerCase(Locale.ROOT).endsWith(extension))
                        dst = new File(dst.getParentFile(), dst.getName() + extension);
                    try {
                        Files.write(dst.toPath(), bytes);
                        result[0] = dst.getName();
                    } catch (Exception ex) {
                        LogConsole.warning("addon", "Could not write " + dst, ex);
                    }
                }
            });
        } catch (Exception ex) {
            LogConsole.warning("addon", "Export dialog failed", ex);
        }
        return result[0];
    }

    /**
     * Stops exportLog from starting a second export while one runs; the finally block clears it.
     */
    private static volatile boolean logExportBusy;

    /** Export the rolling log buffer through the native file dialog. */
    public static void exportLog() {
        // The work runs on its own thread because exportFile blocks on invokeAndWait until the
        // dialog closes.
        if (logExportBusy) return;
        logExportBusy = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] log = LogConsole.collectLog();
                    // never offer an empty file to save
                    if (log == null || log.length == 0) { LogConsole.info("log", "Log is empty, nothing to export"); return; }
                    // Local time down to the second gives each export its own default name;
                    // exportFile appends .txt.
                    String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                            .format(new Date());
                    String saved = exportFile("mitatra-log-" + name, log, ".txt", "MitaTra - save log");
                    // Integer division plus one: 3,000 bytes reports 3 KB, and exactly 2,048 bytes
                    // also reports 3 KB.
                    if (saved != null)
                        LogConsole.info("log", "log exported: " + saved + " (" + (log.length / 1024 + 1) + " KB)");
                } catch (Throwable t) {
                    LogConsole.warning("log", "Log export failed", t);
                } finally {
                    logExportBusy = false;
                }
            }
        }, "log-export").start();
    }

    /* ── Profile backup: OS-native open dialog ────────────────────────── */

    /** The directory holding settings, profile data and ghosts. */
    public static File progressDir() {
        return CONFIG.getParentFile();
    }

    /** OS-native single-file open dialog on the EDT; blocks the caller until the
     *  dialog closes. Files over 256 MB are rejected. */
    public static byte[] pickFile(final String title) {
        // Follows the same blocking and event-thread rule as importAddons, and returns null when
        // headless, cancelled, too large or unreadable.
        if (GraphicsEnvironment.isHeadless()) return null;
        final byte[][] result = {null};
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    File f = null;
                    FileDialog fd = new FileDialog((Frame) null,
                            title, FileDialog.LOAD);
                    // always on top so the dialog is not hidden behind a fullscreen game window
                    fd.setAlwaysOnTop(true);
                    fd.setVisible(true);
                    if (fd.getFile() != null) f = new File(fd.getDirectory(), fd.getFile());
                    fd.dispose();
                    if (f == null) return;
                    try {
                        // 256 MB is 268,435,456 bytes; larger files are refused before any bytes
                        // are read.
                        if (f.length() > 256L * 1024 * 1024) { LogConsole.warning("backup", "File too big: " + f, null); return; }
                        result[0] = Files.readAllBytes(f.toPath());
                    } catch (Exception ex) {
                        LogConsole.warning("backup", "Could not read " + f, ex);
                    }
                }
            });
        } catch (Exception ex) {
            LogConsole.warning("backup", "Open dialog failed", ex);
        }
        return result[0];
    }

    public static boolean areUiAnimationsEnabled() { return uiAnimationsEnabled; }
    public static void setUiAnimationsEnabled(boolean enabled) { uiAnimationsEnabled = enabled; save(); }
    /**
     * Masked by vanilla mode, like telemetry and sprite LOD.
     */
    public static boolean isMouseLookEnabled() { return mouseLookEnabled && !vanillaMode; }
    public static void setMouseLookEnabled(boolean enabled) { mouseLookEnabled = enabled; save(); }
    public static boolean isNoSpriteLod() { return noSpriteLod && !vanillaMode; }
    public static void setNoSpriteLod(boolean enabled) { noSpriteLod = enabled; save(); }
    /** Dynamic resolution is always off on desktop. */
    public static boolean dynamicResolution() { return false; }
    /**
     * Accepts and ignores the value, so dynamicResolution stays false.
     */
    public static void setDynamicResolution(boolean enabled) { }
    /**
     * When off, adaptRenderResolution runs the refresh-lock check.
     */
    private static volatile boolean vsync = true;
    public static boolean vsync() { return vsync; }
    public static void setVsync(boolean enabled) { vsync = enabled; save(); }
    /** Anti-aliasing level, 0 to 2. */
    public static int antiAliasing() { return antiAliasing; }
    /** The GPU raster setting. */
    public static boolean gpuRaster() { return gpuRaster; }
    /** True while widget/text UI uses the GPU texture-quad layer. */
    public static boolean gpuUi() { return gpuUiPref && !gpuUiBroken && gpuLayered(); }
    /**
     * Raw stored preference, without the failure flag or the layer availability that gpuUi also
     * checks.
     */
    public static boolean gpuUiSetting() { return gpuUiPref; }
    /** Persisted preference; also clears an earlier GPU UI failure. */
    public static void setGpuUi(boolean enabled) { gpuUiPref = enabled; gpuUiBroken = false; save(); }
    /** Stop further GPU-UI attempts after a backend failure, until the setting is changed. */
    static void failGpuUi(Throwable reason) {
        // Only the first failure is logged. The flag stays set until setGpuUi clears it, and until
        // then gpuUi returns false.
        if (gpuUiBroken) return;
        gpuUiBroken = true;
        RLog.e("gpu", "GPU UI failed, falling back to the CPU UI layer"
                + " (re-enable in Settings -> Display / FPS (PC))", reason);
    }
    /** Flip the setting and rebuild the graphics buffers. */
    public static void setGpuRaster(boolean enabled) {
        // An unchanged value returns before the save and the buffer rebuild.
        if (gpuRaster == enabled) return;
        gpuRaster = enabled;
        save();
        // The buffers depend on gpuLayered, which reads gpuRaster, so they are rebuilt after the
        // flag changes.
        rebuildGraphicsBuffers();
    }

    /** Rebuild every registered canvas's back buffer and drop the held GPU world. */
    static void rebuildGraphicsBuffers() {
        // Copies the live canvases under the list lock and rebuilds them after releasing it, so
        // rebuildBuffer never runs while holding the lock that register takes.
        List<GameCanvas> live = new ArrayList<>();
        synchronized (canvases) {
            for (WeakReference<GameCanvas> ref : canvases) {
                GameCanvas c = ref.get();
                if (c != null) live.add(c);
            }
        }
        for (GameCanvas c : live) c.rebuildBuffer();
        Graphics3D.getInstance().dropHeldWorld();
    }

    /** Worker pool size setting used by the CPU renderer; 0 uses all logical cores. */
    private static volatile int cpuThreads = 0;
    /**
     * Created lazily by pool and discarded by rebuildWorkerPool; volatile for the unlocked fast
     * path in pool.
     */
    private static volatile ForkJoinPool workerPool;
    /**
     * current is what currentCanvas() returns, and currentCanvas is a public copy; showCanvas
     * writes both.
     */
    private static volatile Canvas current;
    public static volatile Canvas currentCanvas;
    /**
     * Counts consecutive 2.5 second windows pinned to the refresh rate, and records whether the
     * warning has been logged. Both are touched only under adaptRenderResolution's class lock.
     */
    private static int refreshLockWindows;
    private static boolean refreshLockLogged;

    public static int cpuThreadsSetting() { return cpuThreads; }
    /**
     * Zero or less uses availableProcessors; a set value is capped at 64, the same bound
     * setCpuThreads clamps to.
     */
    public static int cpuThreadsEffective() {
        int cores = Runtime.getRuntime().availableProcessors();
        return cpuThreads <= 0 ? cores : Math.min(cpuThreads, 64);
    }
    /**
     * Clamped to 0..64 and saved. The pool is then shut down, so the next parallelFor creates one
     * of the new size.
     */
    public static void setCpuThreads(int value) {
        cpuThreads = clamp(value, 0, 64);
        save();
        rebuildWorkerPool(); // closes the current pool; the next use lazily creates the new size
    }

    /** Exponential thread picker: default -> 1, 2, 4, ... -> 0 (default) again. */
    public static int nextCpuThreads() {
        // With 8 cores, 0 gives 1, then 2, then 4; doubling 4 reaches 8, so it wraps to 0. With 12
        // cores, 8 doubles to 16 and wraps to 0.
        int cores = Runtime.getRuntime().availableProcessors();
        if (cpuThreads <= 0) return 1;
        int next = cpuThreads < 2 ? 2 : cpuThreads * 2;
        return next >= cores ? 0 : next;
    }

    /**
     * Shares the class monitor with the synchronized block in pool, so no new pool is built
     * between clearing the field and shutting down the old one. Tasks already running on the old
     * pool finish, since shutdown only refuses new submissions.
     */
    private static synchronized void rebuildWorkerPool() {
        ForkJoinPool old = workerPool;
        workerPool = null;
        if (old != null) old.shutdown();
    }

    /**
     * Double-checked creation: the volatile read returns an existing pool without locking, and the
     * null test is repeated under the class lock so only one pool is built.
     */
    private static ForkJoinPool pool() {
        ForkJoinPool existing = workerPool;
        if (existing != null) return existing;
        synchronized (Platform.class) {
            if (workerPool == null) {
                final AtomicInteger ids = new AtomicInteger();
                int size = cpuThreadsEffective();
                // Workers are named daemon threads so they never keep the JVM alive at exit. The
                // pool has no uncaught-exception handler and uses non-async (LIFO) local queues.
                workerPool = new ForkJoinPool(size, pool -> {
                    ForkJoinWorkerThread worker =
                            ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                    worker.setName("rally-worker-" + ids.incrementAndGet());
                    worker.setDaemon(true);
                    return worker;
                }, null, false);
                LogConsole.info("cpu", "Worker pool: " + size + " threads ("
                        + Runtime.getRuntime().availableProcessors() + " logical cores)");
            }
            return workerPool;
        }
    }

    /** Number of workers the shared pool provides — the upper bound callers
     *  should use to size partition scratch buffers. */
    public static int workers() { return cpuThreadsEffective(); }

    /** Run {@code body(0..count-1)} on the bounded worker pool. Runs inline for
     *  count==1 or a single worker; otherwise the work is invoked on the pool,
     *  or run as a nested parallel stream when already on a pool thread. */
    public static void parallelFor(int count, IntConsumer body) {
        // Nothing runs for zero or negative counts.
        if (count <= 0) return;
        // Sequential inline execution skips the pool when there is one index or only one worker is
        // configured.
        if (count == 1 || cpuThreadsEffective() <= 1) {
            for (int i = 0; i < count; i++) body.accept(i);
            return;
        }
        ForkJoinPool pool = pool();
        // A parallel stream started on a ForkJoin worker runs in that worker's own pool, so nested
        // calls stay there instead of submitting here and waiting. Otherwise invoke blocks the
        // caller until every index is done, with the stream's tasks running on this pool's threads
        // and bounded by its size.
        if (ForkJoinTask.inForkJoinPool()) {
            // already on a worker: run the parallel stream in the current pool
            IntStream.range(0, count).parallel().forEach(body);
        } else {
            pool.invoke(ForkJoinTask.adapt(() -> IntStream.range(0, count).parallel().forEach(body)));
        }
    }

    public static void setAntiAliasing(int level) { antiAliasing = clamp(level, 0, 2); save(); }
    /**
     * Gameplay state reaches the window on every call, but mouse-look state only when it changes.
     * Mouse look is wanted when active and either the preference or spectating allows it, and
     * never in vanilla mode. A change also clears the pending horizontal delta so motion from
     * before the switch is not applied.
     */
    public static void setMouseLookActive(boolean active) {
        boolean wanted = active && (mouseLookEnabled || spectating) && !vanillaMode;
        GameWindow playWindow = window;
        if (playWindow != null) playWindow.setGameplayActive(active);
        if (mouseLookActiveRequested == wanted) return;
        mouseLookActiveRequested = wanted;
        mouseLookDeltaX.set(0);
        if (playWindow != null) playWindow.setMouseLookActive(wanted);
    }
    public static void addMouseLookDelta(int dx, int dy) {
        if (dx != 0) mouseLookDeltaX.addAndGet(dx);
        if (dy != 0) mouseLookDeltaY.addAndGet(dy);
    }
    public static int consumeMouseLookDeltaX() { return mouseLookDeltaX.getAndSet(0); }
    public static int consumeMouseLookDeltaY() { return mouseLookDeltaY.getAndSet(0); }
    public static void addCameraZoomDelta(double wheelNotches) {
        // Stored in thousandths: 1.5 notches adds 1500, and consumeCameraZoomDelta returns 1.5.
        // Amounts under half a thousandth round to 0 and are dropped.
        int fixed = (int) Math.round(wheelNotches * 1000.0);
        if (fixed != 0) cameraZoomDelta.addAndGet(fixed);
    }
    public static boolean consumeCameraReset() { return false; }
    /* Touch-only features; unsupported on desktop. */
    public static boolean fullTraceSupported() { return false; }
    public static boolean supportsTouchLayout() { return false; }
    public static void showButtonScaleDialog() { }
    public static void showButtonLayoutEditor() { }
    public static boolean isFullTrace() { return false; }
    public static void setFullTrace(boolean value) { }
    public static float consumeCameraZoomDelta() { return cameraZoomDelta.getAndSet(0) / 1000f; }

    /** Current resolution preset index (settings snapshot/rollback). */
    public static int resolutionIndex() { return resIndex; }
    /** Current FPS-limit preset index (settings snapshot/rollback). */
    public static int fpsIndex() { return fpsIndex; }
    public static boolean isFullscreen() { return fullscreen; }

    public static boolean supportsVibration() { return true; }
    public static void vibrate(int millis, int amplitude) { }
    public static boolean isBackground() { return false; }

    /** Desktop profiler: accumulates time per stage and logs per-frame averages
     *  every 10 seconds. Stages 5, 9 and 10 are averaged over their own calls,
     *  the rest over the frame snapshot count. */
    public static synchronized void recordPerformance(int stage, long elapsedNanos) {
        // Out-of-range stages are ignored; negative durations add no time but still count as a
        // call.
        if (stage < 0 || stage >= PERF_STAGES.length) return;
        perfNanos[stage] += Math.max(0L, elapsedNanos);
        perfCalls[stage]++;
        long now = System.nanoTime();
        // Logging waits until the call that finds 10 seconds have passed since the window started.
        if (now - perfWindowNanos < 10_000_000_000L) return;
        long span = Math.max(1L, now - perfWindowNanos);
        // Example: 600 frame snapshots over 10 seconds print actual=60.0 FPS, and 1.2 seconds of
        // mesh preparation prints 2.00ms/frame. The floor of 1 avoids dividing by zero when no
        // snapshot was recorded.
        long frames = Math.max(1L, perfCalls[4]);
        StringBuilder out = new StringBuilder("10s frame profile @ ")
                .append(renderWidth()).append('x').append(renderHeight()).append(" internal / ")
                .append(displayWidth()).append('x').append(displayHeight()).append(" output")
                .append(" | cap=").append(currentFpsLimit()).append(" FPS")
                .append(" | actual=")
                .append(String.format(Locale.ROOT, "%.1f FPS", perfCalls[4] * 1_000_000_000d / span));
        for (int i = 0; i < PERF_STAGES.length; i++) {
            if (perfCalls[i] == 0) continue;
            // Nanoseconds are divided by the frame count as integers before converting to
            // milliseconds, so remainders below one nanosecond per frame are dropped.
            long activeFrames = i == 5 || i == 9 || i == 10 ? perfCalls[i] : frames;
            out.append(" | ").append(PERF_STAGES[i]).append('=')
                    .append(String.format(Locale.ROOT, "%.2fms/frame",
                            perfNanos[i] / activeFrames / 1_000_000d));
        }
        LogConsole.info("perf", out.toString());
        // Clearing both arrays and restarting the window makes each log line cover only its own 10
        // seconds.
        Arrays.fill(perfNanos, 0L);
        Arrays.fill(perfCalls, 0L);
        perfWindowNanos = now;
    }

    /**
     * A weak entry lets rebuildGraphicsBuffers and applyResolution reach the canvas without
     * keeping it alive.
     */
    public static void register(GameCanvas canvas) {
        synchronized (canvases) { canvases.add(new WeakReference<>(canvas)); }
    }

    /**
     * Sizes a new buffer to the render resolution with the current layered flag; UI command
     * recording is on only when gpuUi allows it.
     */
    public static Graphics newGraphics() {
        Graphics graphics = GraphicsFactory.create(renderWidth(), renderHeight(), scale(), gpuLayered());
        GraphicsBridge.setRecording(graphics, gpuUi());
        return graphics;
    }

    /**
     * Applies the same sizing and recording rule as newGraphics to an existing buffer.
     */
    public static void resizeGraphics(Graphics graphics) {
        GraphicsFactory.resize(graphics, renderWidth(), renderHeight(), scale(), gpuLayered());
        GraphicsBridge.setRecording(graphics, gpuUi());
    }

    /** Layered rendering: GPU raster on, not headless and the window's GPU surface usable. */
    public static boolean gpuLayered() {
        // Reads the window once so the null test and the gpuUsable call use the same reference.
        GameWindow playWindow = window;
        return gpuRaster && !headless && playWindow != null && playWindow.gpuUsable();
    }

    /** The canvas currently shown in the GameWindow. */
    public static Canvas currentCanvas() { return current; }

    /** Make a canvas current and show it in the GameWindow, if one is open. */
    public static void showCanvas(Canvas canvas) {
        current = canvas;
        currentCanvas = canvas;
        if (window != null) window.setCanvas(canvas);
    }

    /** Blit the back buffer to the GameWindow and feed the frame listener. */
    public static void present(Graphics g) {
        // When there is no window, the whole present call is timed as profiler stage 4; with a
        // window this method records nothing itself.
        long started = System.nanoTime();
        FrameListener listener = frameListener;
        // The listener gets the frame only while UI recording is off.
        if (listener != null && !GraphicsBridge.isRecording(g))
            listener.onFrame(g.pixelBuffer(), g.physicalWidth(), g.physicalHeight());
        if (window != null) {
            window.present(g);
        } else {
            recordPerformance(4, System.nanoTime() - started);
        }
        // Rebuild the buffer when the layer mode changed; otherwise only sync UI recording.
        if (g.hasAlpha() != gpuLayered()) resizeGraphics(g);
        else if (GraphicsBridge.isRecording(g) != gpuUi())
            GraphicsBridge.setRecording(g, gpuUi());
        // Counts this frame for frame-rate sampling after any buffer resize.
        adaptRenderResolution(g);
    }

    /**
     * -1 until first queried, 0 when the refresh rate is unknown or the query failed, otherwise
     * the rate in hertz; it is queried once per session.
     */
    private static int displayRefreshHz = -1;

    /** With an unlimited frame limit and vsync off, a frame rate pinned at the
     *  display refresh rate means vsync is forced by the GPU driver; log once
     *  where to turn it off. */
    private static void checkRefreshLock(double fps, int limit) {
        // A capped limit, a rate below 30 or an already logged warning resets the streak and skips
        // the check.
        if (refreshLockLogged || limit > 0 || fps < 30) { refreshLockWindows = 0; return; }
        if (displayRefreshHz < 0) {
            displayRefreshHz = 0;
            try {
                int hz = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice().getDisplayMode().getRefreshRate();
                if (hz > 0) displayRefreshHz = hz;
            } catch (Throwable ignored) { }
        }
        // An unknown refresh rate turns the check off for the session.
        if (displayRefreshHz <= 0) return;
        // At 144 Hz a window measuring 143.6 FPS counts. Four such windows in a row log the
        // warning once, and any window more than 1 FPS away restarts the count.
        if (Math.abs(fps - displayRefreshHz) <= 1.0) {
            if (++refreshLockWindows >= 4) { // ~10 s of samples — a real lock, not a transient
                refreshLockLogged = true;
                RLog.w("render", "FPS is pinned to the display refresh (" + displayRefreshHz
                        + " Hz) although Frame limit is Unlimited: V-sync is forced outside the game"
                        + " (NVIDIA Control Panel -> Manage 3D settings -> Vertical sync = Off for"
                        + " java.exe, or AMD Radeon 'Wait for vertical refresh' = Off)");
            }
        } else refreshLockWindows = 0;
    }

    /** Measures the frame rate over 2.5 s windows and, with vsync off, feeds
     *  the refresh-lock check. The render resolution itself is not changed. */
    private static synchronized void adaptRenderResolution(Graphics graphics) {
        // Called once per presented frame; 150 frames counted by the time 2.5 seconds have passed
        // give 60 FPS.
        adaptiveSampleFrames++;
        long now = System.nanoTime();
        long elapsed = now - adaptiveSampleStart;
        if (elapsed < 2_500_000_000L) return;
        double fps = adaptiveSampleFrames * 1_000_000_000d / Math.max(1L, elapsed);
        // Runs only with vsync off, because with it on a rate pinned to the refresh rate is
        // expected.
        if (!vsync) checkRefreshLock(fps, currentFpsLimit());
        adaptiveSampleFrames = 0;
        adaptiveSampleStart = now;
    }

    /** Runs a task through the GPU window; false when the GPU path is unavailable
     *  or the window did not run it. */
    public static boolean runGpu(Runnable task) {
        // Short-circuits, so the window's runGpu is never called when GPU raster is off, the
        // process is headless or no window exists.
        GameWindow playWindow = window;
        return gpuRaster && !headless && playWindow != null && playWindow.runGpu(task);
    }

    /** Rebuild back buffers after a settings change and apply the window mode. */
    public static void applyResolution() {
        // Uses the same copy-then-rebuild pattern as rebuildGraphicsBuffers, then the window
        // reapplies its mode; the GPU world is not dropped here.
        List<GameCanvas> live = new ArrayList<>();
        synchronized (canvases) {
            for (WeakReference<GameCanvas> ref : canvases) {
                GameCanvas c = ref.get();
                if (c != null) live.add(c);
            }
        }
        for (GameCanvas c : live) c.rebuildBuffer();
        if (window != null) window.applyMode();
    }

    /** Modal settings window on the EDT; saves and applies when something changed. */
    public static void showSettingsDialog() {
        // Does nothing without a window. Must not be called on the event dispatch thread, where
        // invokeAndWait throws an Error.
        if (window == null) return;
        final boolean[] changed = new boolean[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    changed[0] = SettingsDialog.show(window);
                }
            });
        } catch (Exception ex) {
            LogConsole.warning("settings", "Could not open settings window", ex);
            return;
        }
        // Saving and applying happen on the calling thread after the dialog has closed.
        if (changed[0]) { save(); applyResolution(); }
    }

    /** In-game text input overlay; without a window, or when the overlay fails,
     *  the callback receives the initial text. */
    public static void inputDialog(final String title, final String initial,
                                   final int constraints, final Consumer<String> callback) {
        // Without a window the callback runs at once on the calling thread with the initial text.
        // Otherwise this returns immediately, and the overlay, or the fallback after a
        // RuntimeException, runs later on the event thread.
        if (window == null) { callback.accept(initial); return; }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try { window.showInputOverlay(title, initial, constraints, callback); }
                catch (RuntimeException ex) {
                    LogConsole.error("input", "Could not open the in-game input field", ex);
                    callback.accept(initial);
                }
            }
        });
    }

    /** Android manifest reader; desktop has none. */
    public static String manifestProperty(String name) { return null; }

    /**
     * Saves first because System.exit does not return.
     */
    public static void exit() {
        save();
        System.exit(0);
    }

    /** Receives each presented frame. */
    public interface FrameListener {
        /**
         * Receives the buffer's pixel array together with its physical width and height.
         */
        void onFrame(int[] pixels, int width, int height);
    }
}
