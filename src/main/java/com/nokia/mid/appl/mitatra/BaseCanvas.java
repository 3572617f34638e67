/*
 * Shared base for the game's full-screen canvases: frame pacing and an FPS estimate, keyboard and
 * controller input folded into one action bitmask, vignetted checkerboard backdrops, outlined
 * text, image loading and a blocking text-input dialog. Keyboard presses land in keys through
 * setKey, and controller presses land in atomic bit masks through controllerKeyChanged. readKeys
 * merges both into GameCanvas-style action bits, and pollNewKeys derives fresh presses from those
 * bits. start() must run before anything that uses random, display or the screen size, and
 * initFonts() before the fonts are used. waitFrame paces each frame, and updateFps turns frame
 * counts into the rate that smooth() reads.
 */
package com.nokia.mid.appl.mitatra;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

abstract class BaseCanvas extends GameCanvas implements CommandListener {
    TheMidlet midlet;
    Display display;
    Font fontBold;
    int fontBoldHeight;
    Font fontSmall;
    int fontSmallHeight;
    int width;
    int height;
    static Random random;
    long now;
    long lastFrameTime;
    /**
     * Held state per key index: 0–9 digit keys, 10 '*', 11 '#', 12 key codes -6/6, 13 key codes
     * -7/7, 14–18 the LEFT, RIGHT, UP, DOWN and FIRE game actions, and 19 key code -11.
     */
    boolean[] keys = new boolean[20];
    /**
     * One bit per keys index for controller buttons, so readKeys can OR it with keys; updated only
     * by compare-and-set.
     */
    private final AtomicInteger controllerKeyMask = new AtomicInteger();
    /**
     * Latched action bits from controller presses, drained by pollNewKeys, so a press released
     * before the next poll still counts.
     */
    private final AtomicInteger controllerMenuEvents = new AtomicInteger();
    private volatile boolean spaceDown;
    volatile boolean tabDown;
    private volatile boolean controllerTabDown;
    /**
     * readKeys mask as of the last pollNewKeys or snapshotKeys call.
     */
    int prevKeyMask;
    long fpsWindowStart;
    /**
     * Starts as the target from setTargetFps and is then replaced by the measured rate in
     * updateFps, which never stores less than 1.
     */
    long fps;
    int fpsFrameCount;
    TextBox textBox;
    Command okCommand;
    Command cancelCommand;
    volatile int textBoxResult;
    boolean highFps;
    /**
     * nanoTime deadline of the last paced frame; waitFrame schedules the next frame one interval
     * after it.
     */
    private long frameTargetNanos;

    public BaseCanvas(TheMidlet midlet) {
        super(false);
        this.setFullScreenMode(true);
        this.midlet = midlet;
    }

    void start() {
        long _traceStart = Trace.in(3);
        try {
            this.width = this.getWidth();
            this.height = this.getHeight();
            random = new Random();
            // Seeds fps so smooth and updateFps have a nonzero value before the first measurement.
            this.setTargetFps(10);
            display = Display.getDisplay(midlet);
        } finally {
            Trace.out(3, _traceStart);
        }
    }

    void sleep(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
        }
    }

    long currentTime() {
        return System.nanoTime() / 1000000L;
    }

    void initFonts() {
        long _traceStart = Trace.in(4);
        try {
            // MIDP constants: face 0 is the system face, style 1 bold, size 0 medium; the second
            // font is plain at size 8, small.
            this.fontBold = Font.getFont(0, 1, 0);
            this.fontSmall = Font.getFont(0, 0, 8);
            this.fontBoldHeight = this.fontBold.getHeight();
            this.fontSmallHeight = this.fontSmall.getHeight();
        } finally {
            Trace.out(4, _traceStart);
        }
    }

    void resetTimer() {
        this.lastFrameTime = 0L + System.currentTimeMillis();
        this.now = 0L + System.currentTimeMillis();
    }

    private final IdentityHashMap<Image, Image> stretched = new IdentityHashMap();
    // Full-width versions of title backdrops built by wideBar, keyed by the source image.
    private final IdentityHashMap<Image, Image> mirrors = new IdentityHashMap();
    /** Checker cell size in pixels. */
    private static final int CK = 16;
    private Image checkerBg;

    void waitFrame() {
        long _traceStart = Trace.in(5);
        try {
            long t0 = System.nanoTime();
            // Interval in ns: the platform target when highFps is set, otherwise about 1/60 s; a
            // platform value of zero or less disables waiting.
            long itv = this.highFps ? Platform.targetFrameNanos() : 16666667L;
            long now = System.nanoTime();
            if (itv > 0L) {
                long next = this.frameTargetNanos + itv;
                // More than one interval behind schedule restarts from now rather than running
                // frames back-to-back; e.g. with a 16.7 ms interval and a 50 ms stall, the next
                // deadline becomes the current time.
                if (now - next > itv) {
                    next = now;
                }
                while ((now = System.nanoTime()) < next) {
                    // Sleeps in 1 ms steps while more than 2 ms remain, then yields for the last
                    // stretch so the coarse sleep does not run past the deadline.
                    if (next - now > 2000000L) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        Thread.yield();
                    }
                }

                // Advancing from the deadline rather than the wake-up time keeps the loop's own
                // overhead from lowering the frame rate.
                this.frameTargetNanos = next;
            } else {
                this.frameTargetNanos = now;
            }

            // now and lastFrameTime are wall-clock milliseconds, unlike the nanoTime schedule.
            this.now = System.currentTimeMillis();
            this.lastFrameTime = this.now;
            // Time spent in this call, including the wait, is recorded under performance slot 7.
            Platform.recordPerformance(7, System.nanoTime() - t0);
        } finally {
            Trace.out(5, _traceStart);
        }
    }

    int initialFps() {
        long itv = Platform.targetFrameNanos();
        // E.g. an interval of 16,666,667 ns gives 59 by integer division; no platform target gives
        // 240.
        return itv > 0L ? (int)(1000000000L / itv) : 240;
    }

    float smooth(float rate) {
        double fps = (double)(this.fps < 1L ? 1 : this.fps);
        // Converts a per-frame blend factor tuned for 15 fps into the factor for the measured
        // rate, so easing takes the same time at any frame rate. E.g. rate 0.5 returns 0.5 at 15
        // fps and about 0.29 at 30 fps.
        return (float)(1.0 - Math.pow((double)1.0F - (double)rate, 15.0 / fps));
    }

    /**
     * Multiply each channel of a packed 0xrrggbb pixel by level/256 and return it fully opaque.
     */
    private static int shade(int rgb, int level) {
        // Level 256 keeps a channel unchanged and 128 halves it, e.g. 0xC8 becomes 0x64; the input
        // alpha is dropped.
        int r = (rgb >> 16 & 255) * level >> 8;
        int g = (rgb >> 8 & 255) * level >> 8;
        int b = (rgb & 255) * level >> 8;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Smoothstep brightness for a 0..1 radius: full brightness up to 0.35, falling to 41/256
     * at the edge.
     */
    private static int vignette(float d) {
        // u is the position between radius 0.35 and 1, eased by u*u*(3-2u); e.g. d 0.675 gives u
        // 0.5 and level 148.
        float u = Math.max(0.0F, Math.min(1.0F, (d - 0.35F) / 0.65F));
        return (int)(256.0F - 215.0F * (u * u * (3.0F - 2.0F * u)));
    }

    /**
     * The vignetted checkerboard as a full-screen image, rebuilt only when the screen size
     * changes.
     */
    private Image checkerBackground() {
        long _traceStart = Trace.in(569);
        try {
            // Clamped to 1 so a zero size before layout still yields a valid image.
            int w = Math.max(1, this.width);
            int h = Math.max(1, this.height);
            // The cache only hits when the stored image matches the current size, so a resize
            // causes one rebuild.
            if (this.checkerBg != null && this.checkerBg.getWidth() == w && this.checkerBg.getHeight() == h) {
                return this.checkerBg;
            } else {
                int[] rgb = new int[w * h];
                float cx = (float)w * 0.5F;
                float cy = (float)h * 0.5F;
                // Distance from the canvas centre to a corner.
                float maxD = (float)Math.sqrt((double)(cx * cx + cy * cy));
                for(int y = 0; y < h; ++y) {
                    int[] run = rgb;
                    // Cells are anchored to the screen centre.
                    int gy = Math.floorDiv(y - h / 2, CK);
                    float dy = (float)y - cy;
                    for(int x = 0; x < w; ++x) {
                        int gx = Math.floorDiv(x - w / 2, CK);
                        float dx = (float)x - cx;
                        // Darken towards the corners.
                        int v = vignette((float)Math.sqrt((double)(dx * dx + dy * dy)) / maxD);
                        // (gx + gy) & 1 alternates the two colours like a chessboard; & binds more
                        // loosely than +.
                        run[y * w + x] = shade((gx + gy & 1) == 0 ? -14778120 : -16558918, v);
                    }
                }

                this.checkerBg = Image.createRGBImage(rgb, w, h, false);
                return this.checkerBg;
            }
        } finally {
            Trace.out(569, _traceStart);
        }
    }

    /**
     * Vignetted checkerboard over (x,y,w,h): one image draw clipped to the area.
     */
    void fillChecker(Graphics g, int x, int y, int w, int h) {
        long _traceStart = Trace.in(570);
        try {
            if (w > 0 && h > 0) {
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                g.setClip(x, y, w, h);
                // The checker is one fixed full-screen field; only the clip selects the area.
                g.drawImage(this.checkerBackground(), 0, 0, 0);
                // Restores the caller's clip.
                g.setClip(cx, cy, cw, ch);
            }
        } finally {
            Trace.out(570, _traceStart);
        }
    }

    /**
     * A title backdrop widened to the full screen width: two source columns (w/2 - 3 and
     * w/2 + 12) alternate in checker cells anchored to the screen centre, dimmed towards the
     * sides. Cached per source image.
     */
    private Image wideBar(Image img) {
        long _traceStart = Trace.in(571);
        try {
            int w = this.width;
            int bw = img.getWidth();
            int bh = img.getHeight();
            Image mirror = this.mirrors.get(img);
            // Entries are keyed by image identity; a width change rebuilds the bar and replaces
            // the entry.
            if (mirror != null && mirror.getWidth() == w) {
                return mirror;
            } else {
                int[] src = new int[bw * bh];
                img.getRGB(src, 0, bw, 0, 0, bw, bh);
                // The sampled columns sit either side of the centre. bw must be at least 25 for
                // midL to stay inside the image (bw 25 gives column 24), which drawWide checks.
                int midD = bw / 2 - 3;
                int midL = bw / 2 + 12;
                int[] rgb = new int[w * bh];
                for(int y = 0; y < bh; ++y) {
                    int even = src[y * bw + midD];
                    int odd = src[y * bw + midL];
                    for(int x = 0; x < w; ++x) {
                        // Uses the same centre-anchored 16 px columns as the checkerboard. The
                        // vignette is horizontal only, full brightness at the centre and 41/256 at
                        // the screen edges.
                        rgb[y * w + x] = shade((Math.floorDiv(x - w / 2, CK) & 1) == 0 ? even : odd,
                                vignette(Math.abs(x - w * 0.5F) / (w * 0.5F)));
                    }
                }

                mirror = Image.createRGBImage(rgb, w, bh, false);
                this.mirrors.put(img, mirror);
                return mirror;
            }
        } finally {
            Trace.out(571, _traceStart);
        }
    }

    /**
     * Draw a title backdrop centred. Narrow backdrops at least 25px wide and up to 100px high are replaced by their
     * full-width version; taller ones get the checkerboard on both sides.
     */
    void drawWide(Graphics g, Image img, int y) {
        long _traceStart = Trace.in(6);
        try {
            if (img != null) {
                int bw = img.getWidth();
                int x = (this.width - bw) / 2;
                // x > 0 means the art is narrower than the screen; e.g. on a 240 px screen a
                // 200×40 bar is replaced by its wide version, while a 200×120 image is drawn as is
                // with checker gaps.
                if (x > 0 && bw >= 25 && img.getHeight() <= 100) {
                    g.drawImage(this.wideBar(img), 0, y, 0);
                } else {
                    g.drawImage(img, x, y, 0);
                    // Fill the gaps left and right of the artwork.
                    if (x > 0) {
                        this.fillChecker(g, 0, y, x, img.getHeight());
                        // The right gap takes the remainder, so an odd difference leaves it one
                        // pixel wider; e.g. 240 − 175 gives gaps of 32 and 33.
                        this.fillChecker(g, x + bw, y, this.width - x - bw, img.getHeight());
                    }
                }
            }
        } finally {
            Trace.out(6, _traceStart);
        }
    }

    int readKeys() {
        long _traceStart = Trace.in(7);
        try {
            // Bits follow the GameCanvas key-state constants: 2 UP, 4 LEFT, 32 RIGHT, 64 DOWN, 256
            // FIRE, 512 GAME_A, 1024 GAME_B. Corner digits count for two directions, e.g. index 1
            // sets both 2 and 4.
            int mask = 0;
            int controller = this.controllerKeyMask.get();
            if (this.key(1, controller) || this.key(2, controller) || this.key(3, controller) || this.key(16, controller)) {
                mask |= 2;
            }
            if (this.key(1, controller) || this.key(4, controller) || this.key(7, controller) || this.key(14, controller)) {
                mask |= 4;
            }
            if (this.key(3, controller) || this.key(6, controller) || this.key(9, controller) || this.key(15, controller)) {
                mask |= 32;
            }
            if (this.key(7, controller) || this.key(8, controller) || this.key(9, controller) || this.key(17, controller)) {
                mask |= 64;
            }
            if (this.key(5, controller) || this.key(10, controller) || this.key(12, controller) || this.key(18, controller)) {
                mask |= 256;
            }
            if (this.key(0, controller)) {
                mask |= 1024;
            }
            if (this.key(11, controller) || this.key(13, controller) || this.key(19, controller)) {
                mask |= 512;
            }
            return mask;
        } finally {
            Trace.out(7, _traceStart);
        }
    }

    /** Keyboard state OR-ed with controller state. */
    private boolean key(int index, int controller) {
        // Controller bit n mirrors keys[n], so a key held on both sources still counts once.
        return this.keys[index] || (controller & 1 << index) != 0;
    }

    @Override
    protected void controllerKeyChanged(int keyCode, boolean pressed) {
        long _traceStart = Trace.in(8);
        try {
            // Controller Tab is kept apart from the keyboard flag, so releasing one does not clear
            // the other; it never enters the key masks.
            if (keyCode == -13) {
                this.controllerTabDown = pressed;
            } else {
                int mask;
                if (pressed) {
                    // Presses also latch an action bit that survives until pollNewKeys drains it;
                    // releases never clear it.
                    mask = this.controllerMenuEvent(keyCode);
                    if (mask != 0) {
                        int oldEvents;
                        // The compare-and-set retry keeps an OR that races with another update, or
                        // with the drain in pollNewKeys, from being lost.
                        do {
                            oldEvents = this.controllerMenuEvents.get();
                        } while(!this.controllerMenuEvents.compareAndSet(oldEvents, oldEvents | mask));
                    }
                }

                int index = this.controllerKeyIndex(keyCode);
                // Unmapped codes give -1 and are skipped; every mapped index fits the 20-entry
                // keys array and the int mask.
                if (index >= 0 && index < this.keys.length) {
                    int bit = 1 << index;

                    int oldMask;
                    int newMask;
                    do {
                        oldMask = this.controllerKeyMask.get();
                        newMask = pressed ? oldMask | bit : oldMask & ~bit;
                    } while(!this.controllerKeyMask.compareAndSet(oldMask, newMask));
                }
            }
        } finally {
            Trace.out(8, _traceStart);
        }
    }

    /** Maps game/menu controller input to the same bits returned by {@link #readKeys()}. */
    private int controllerMenuEvent(int keyCode) {
        long _traceStart = Trace.in(9);
        try {
            switch(keyCode) {
                case -7:
                    return 512;
                case -6:
                case -5:
                    return 256;
                case -4:
                    return 32;
                case -3:
                    return 4;
                case -2:
                    return 64;
                case -1:
                    return 2;
                default:
                    return 0;
            }
        } finally {
            Trace.out(9, _traceStart);
        }
    }

    private int controllerKeyIndex(int keyCode) {
        long _traceStart = Trace.in(10);
        try {
            // Indices agree with controllerMenuEvent through readKeys; e.g. -1 gives index 16,
            // which readKeys turns into bit 2, the same bit controllerMenuEvent returns for -1.
            switch(keyCode) {
                case -11:
                    return 19;
                case -7:
                    return 13;
                case -6:
                case -5:
                    return 12;
                case -4:
                    return 15;
                case -3:
                    return 14;
                case -2:
                    return 17;
                case -1:
                    return 16;
                default:
                    // Character codes '0'–'9' (48–57) map to indices 0–9, like keyboard digits.
                    if (keyCode >= 48 && keyCode <= 57) {
                        return keyCode - 48;
                    } else {
                        return -1;
                    }
            }
        } finally {
            Trace.out(10, _traceStart);
        }
    }

    void setKey(int keyCode, boolean pressed) {
        long _traceStart = Trace.in(11);
        try {
            // handled skips the getGameAction lookup below; codes that return early skip it as
            // well.
            boolean handled = false;
            switch(keyCode) {
                case -13:
                    // Tab only sets its flag and never touches keys.
                    this.tabDown = pressed;
                    return;
                case -12:
                    // Space uses index 17, the slot the DOWN game action uses, and is also
                    // reported by isSpaceDown.
                    this.keys[17] = pressed;
                    this.spaceDown = pressed;
                    handled = true;
                    break;
                case -11:
                    this.keys[19] = pressed;
                    break;
                case -7:
                case 7:
                    this.keys[13] = pressed;
                    return;
                case -6:
                case 6:
                    this.keys[12] = pressed;
                    handled = true;
                    break;
                case 35:
                    this.keys[11] = pressed;
                    break;
                case 42:
                    this.keys[10] = pressed;
                    handled = true;
                    break;
                case 53:
                    // '5' skips the game-action lookup, then falls through to store index 5 like
                    // the other digits.
                    handled = true;
                    // fall through
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 54:
                case 55:
                case 56:
                case 57:
                    this.keys[keyCode - 48] = pressed;
                    break;
                default:
                    break;
            }

            // Other digits, '#', -11 and unlisted codes also go through getGameAction, so one
            // press can mark both a digit index and a direction index.
            if (!handled) {
                // MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE; any other action
                // leaves keys unchanged.
                switch(this.getGameAction(keyCode)) {
                    case 1:
                        this.keys[16] = pressed;
                        return;
                    case 2:
                        this.keys[14] = pressed;
                        return;
                    case 5:
                        this.keys[15] = pressed;
                        return;
                    case 6:
                        this.keys[17] = pressed;
                        return;
                    case 8:
                        this.keys[18] = pressed;
                        return;
                }
            }
        } finally {
            Trace.out(11, _traceStart);
        }
    }

    /**
     * True while the Tab key is held on the keyboard or on a controller.
     */
    boolean isTabDown() {
        return this.tabDown || this.controllerTabDown;
    }

    boolean isSpaceDown() {
        return this.spaceDown;
    }

    void clearKeys() {
        long _traceStart = Trace.in(12);
        try {
            for(int i = 0; i < this.keys.length; ++i) {
                this.keys[i] = false;
            }

            // Latched controller events are dropped too; the tab flags and prevKeyMask are not
            // touched.
            this.controllerKeyMask.set(0);
            this.controllerMenuEvents.set(0);
            this.spaceDown = false;
        } finally {
            Trace.out(12, _traceStart);
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        this.setKey(keyCode, true);
    }

    @Override
    public void keyReleased(int keyCode) {
        this.setKey(keyCode, false);
    }

    void snapshotKeys() {
        // Keys already held at this point are not reported as new by the next pollNewKeys.
        this.prevKeyMask = this.readKeys();
    }

    int pollNewKeys() {
        long _traceStart = Trace.in(13);

        int result;
        try {
            int mask = this.readKeys();
            int just = 0;
            // A press counts as new only when nothing was held before; e.g. previous 0 and now 6
            // returns 6, and the next call with 6 still held returns 0 unless controller events
            // are pending.
            if (this.prevKeyMask == 0 && mask != 0) {
                just = mask;
            }

            this.prevKeyMask = mask;
            // getAndSet drains latched controller presses, so each is delivered once.
            result = just | this.controllerMenuEvents.getAndSet(0);
        } finally {
            Trace.out(13, _traceStart);
        }

        return result;
    }

    int pollPointerEvents(int[] out) {
        return consumePointerEvents(out);
    }

    void setTargetFps(int fps) {
        this.fps = (long)fps;
        this.fpsFrameCount = 0;
        this.fpsWindowStart = System.nanoTime();
    }

    void updateFps() {
        long _traceStart = Trace.in(14);

        try {
            ++this.fpsFrameCount;
            // The window is 10 frames, or fps/20 above 200 fps so it stays near 50 ms; e.g. 400
            // fps measures over 20 frames.
            int win = this.fps > 200L ? (int)(this.fps / 20L) : 10;
            if (this.fpsFrameCount >= win) {
                long now = System.nanoTime();
                long dt = now - this.fpsWindowStart;
                // Clamped so a zero interval cannot divide by zero.
                if (dt < 1L) {
                    dt = 1L;
                }

                // E.g. 10 frames in 0.2 s gives 50.
                long measured = (long)this.fpsFrameCount * 1000000000L / dt;
                this.fps = measured < 1L ? 1L : measured;
                this.fpsFrameCount = 0;
                this.fpsWindowStart = now;
            }

        } finally {
            Trace.out(14, _traceStart);
        }
    }

    static int randomPositive() {
        // random is created in start(), so start() must have run first.
        int n = random.nextInt();
        return n >= 0 ? n : -n;
    }

    static Image loadImage(String name) {
        long _traceStart = Trace.in(15);

        Image result;
        try {
            Image img;
            try {
                img = Image.createImage(name);
                return img;
            } catch (IOException e) {
                RLog.caught("BaseCanvas.loadImage", e);
                System.out.println("ErrorLoading: " + name + " reason: " + e);
                result = Image.createImage(1, 1);
            }
        } finally {
            Trace.out(15, _traceStart);
        }

        return result;
    }

    int drawText(Graphics g, int x, int y, String s, int color, int flags) {
        long _traceStart = Trace.in(16);

        int result;
        try {
            if ((flags & 4) != 0) {
                // Flag 4 centres on the screen width, with x as an offset from the centred
                // position.
                x += (this.width - g.getFont().stringWidth(s)) / 2;
            }

            if ((flags & 8) != 0) {
                // Flag 8 right-aligns with x as the margin from the right edge; e.g. width 240,
                // text 50 px and x 10 give 179.
                x = this.width - g.getFont().stringWidth(s) - x - 1;
            }

            // Flags 1 and 2 draw black copies first: 1 a drop shadow at (+1,+1), 2 a one-pixel
            // outline in all eight directions.
            if ((flags & 3) != 0) {
                g.setColor(0);
                if ((flags & 2) != 0) {
                    // Anchor 20 is TOP|LEFT.
                    g.drawString(s, x - 1, y - 1, 20);
                    g.drawString(s, x, y - 1, 20);
                    g.drawString(s, x + 1, y - 1, 20);
                    g.drawString(s, x - 1, y, 20);
                    g.drawString(s, x + 1, y, 20);
                    g.drawString(s, x - 1, y + 1, 20);
                    g.drawString(s, x, y + 1, 20);
                }
                g.drawString(s, x + 1, y + 1, 20);
            }

            g.setColor(color);
            g.drawString(s, x, y, 20);
            // The result is always 1.
            result = 1;
        } finally {
            Trace.out(16, _traceStart);
        }

        return result;
    }

    String showTextBox(String title, String initial, int constraints) {
        long _traceStart = Trace.in(17);

        try {
            // Block until the platform input dialog completes.
            final CountDownLatch completed = new CountDownLatch(1);
            // Holds the initial text until the callback delivers a value; a null result keeps it,
            // so cancelling returns initial.
            final AtomicReference<String> value = new AtomicReference<>(initial);
            Platform.inputDialog(title, initial, constraints, new Consumer<String>() {
                @Override
                public void accept(String text) {
                    if (text != null) {
                        value.set(text);
                    }
                    completed.countDown();
                }
            });

            try {
                // An interrupt ends the wait early and re-sets the interrupt flag; the method then
                // returns whatever value holds at that moment.
                completed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Clearing keys leaves nothing marked down from before the dialog.
            this.clearKeys();
            return (String) value.get();
        } finally {
            Trace.out(17, _traceStart);
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        long _traceStart = Trace.in(18);

        try {
            // Stores 1 for the ok command and -1 for cancel; any other command leaves the volatile
            // textBoxResult unchanged.
            if (command == this.okCommand) {
                this.textBoxResult = 1;
            }

            if (command == this.cancelCommand) {
                this.textBoxResult = -1;
            }
        } finally {
            Trace.out(18, _traceStart);
        }

    }

    void vibrate(int durationMs) {
        // Uses the Display set in start().
        this.display.vibrate(durationMs);
    }

    void vibrate(int durationMs, int amplitude) {
        Platform.vibrate(durationMs, amplitude);
    }
}
