/*
 * Runs a free-flying camera over the track inside the game's own frame loop, so the road can be
 * viewed from any point. run() owns the loop. Each pass lays out the HUD, drains raw pointer,
 * wheel and key events into the shared held, pointer-slot and joystick state, and moves the pose
 * in update(). applyCamera() then copies the pose into the game camera, and the game renders the
 * frame. While the loop runs the game holds this object in flyView, and drawHud() paints the
 * controls using the rectangles that layout() also builds for hit testing in pointer().
 * gotoSegment() teleports the view, and nearestSegment() keeps seg following it.
 */
package com.nokia.mid.appl.mitatra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import mitatra.core.Lang;
import mitatra.desktop.Platform;

/**
 * Fly camera: the viewpoint can roam freely above and around the road so the
 * track can be inspected segment by segment -- WASD or touch joystick to move,
 * drag to look around, a bottom bar that jumps to any segment. Rendering goes
 * through the game's normal camera state.
 */
final class FlyView {

    /**
     * Button ids index rects. Id 0 is what buttonAt returns for no hit, so real ids start at 1.
     * B_BAR is the scrub bar: it is hit-tested like a button but handled by barJump instead of
     * buttonAction.
     */
    private static final int B_EXIT = 1, B_SLOW = 2, B_FASTER = 3, B_START = 4, B_END = 5,
        B_UP = 6, B_DOWN = 7, B_BOOST = 8, B_HELP = 9, B_BAR = 10;

    /**
     * Drag-look sensitivity. A 100 px horizontal drag turns yaw by 32 degrees.
     */
    private static final float LOOK_DEG_PER_PX = 0.32f;
    /**
     * Both drag-look and the arrow keys clamp pitch to plus or minus this value.
     */
    private static final float MAX_PITCH = 80f;

    /**
     * Game whose segments, checkpoints, input queues, camera state and renderer are used directly.
     */
    private final RallyGame g;
    /**
     * Segment asked for on entry. It is used again by the R key, and gotoSegment clamps it.
     */
    private final int startSeg;

    // free-fly camera state
    private float px, py, pz;
    /**
     * Both angles are in degrees. update wraps yaw into [0,360). A positive pitch looks down,
     * because the forward vector's height is -sin(pitch).
     */
    private float yaw = 180f, pitch = 12f;
    /**
     * Base flight speed in world units per second, kept within [4,1200] by clampSpeed.
     */
    private float speed = 70f;
    /**
     * exit ends the run loop. boost is toggled by F and multiplies movement by 4 while it is set.
     */
    private boolean exit, boost;
    /**
     * Help is shown on entry until helpUntil. Any key press or pointer down hides it.
     */
    private boolean showHelp = true;
    private long helpUntil;
    private int seg; // segment under the camera (kept in sync for the road window)

    /**
     * Indexed by raw key code. Codes of 256 and above, such as 521, still trigger their rawKey
     * action but are never recorded as held.
     */
    private final boolean[] held = new boolean[256];
    /**
     * Up to four pointers are tracked at once. Each slot stores its pointer id, and -1 marks a
     * free slot.
     */
    private final int[] ids = {-1, -1, -1, -1};
    private final int[] kind = new int[4]; // 0 idle, 1 look, 2 joystick, 3 button, 4 scrub-bar
    /**
     * lx/ly hold each slot's last position for drag deltas. bt holds the button a kind-3 slot
     * pressed.
     */
    private final int[] lx = new int[4], ly = new int[4], ox = new int[4], oy = new int[4], bt = new int[4];
    private final long[] downAt = new long[4];

    /**
     * joyX/joyY are the knob deflection scaled to [-1,1] with a dead zone. joyCx/joyCy is the
     * centre where the finger first touched, joyKx/joyKy is the drawn knob, and joyR is the radius
     * set by layout.
     */
    private float joyX, joyY;
    private boolean joyActive;
    private int joyCx, joyCy, joyR, joyKx, joyKy;

    /**
     * Each entry is {x, y, width, height}, indexed by button id. layout rebuilds them every frame,
     * and a null entry is neither hit-tested nor drawn.
     */
    private final int[][] rects = new int[12][];
    /**
     * Screen width and height, small-font height, and the standard button height (font height plus
     * 8).
     */
    private int W, H, sh, bh;
    private String toast;
    private long toastUntil;
    /**
     * Reused buffers. pollRaw fills (action, x, y, pointer id, button) and pollRawKey fills (code,
     * modifiers).
     */
    private final int[] ev = new int[5];
    private final int[] kv = new int[3];

    FlyView(RallyGame g, int startSeg) {
        this.g = g;
        this.startSeg = startSeg;
    }

    /**
     * Blocks until exit is set. Input queues are cleared before and after, so events from the
     * editor do not leak in and fly-view events do not leak out.
     */
    void run() {
        long __t = mitatra.core.Trace.in(505);
        try {
        // Saved so the finally block can restore it whatever the fly view changed.
        int entryMode = g.screenMode;
        g.flyView = this;
        Canvas.rawPointer = true;
        g.clearRaw();
        g.clearRawKeys();
        g.snapshotKeys();
        // The start segment is clamped to [0, segmentCount-2] and the view is snapped to look down
        // the road.
        gotoSegment(Math.max(0, Math.min(g.segmentCount - 2, startSeg)), true);
        helpUntil = System.currentTimeMillis() + 9000;

        long then = System.nanoTime();
        try {
            while (!exit) {
                long now = System.nanoTime();
                // dt is capped at 0.1 s, so a long stall cannot fling the camera. After a 0.5 s
                // hitch at speed 70 the move is 7 units, not 35.
                float dt = Math.min(0.1f, (now - then) / 1.0e9f);
                then = now;
                // Layout runs before pointer events, so hit tests use the current screen size.
                layout();
                while (g.pollRaw(ev)) pointer(ev[0], ev[1], ev[2], ev[3], ev[4]);
                int wheel = g.consumePointerWheel();
                // Each wheel notch divides speed by 1.2. For example, wheel = 1 turns 70 into
                // about 58.3, and wheel = -2 turns 70 into 100.8.
                if (wheel != 0) speed = clampSpeed(speed * (float) Math.pow(1.2, -wheel));
                while (g.pollRawKey(kv)) rawKey(kv[0], kv[1]);
                if ((g.pollNewKeys() & 0x200) != 0) exit = true; // back key
                // Pause requests are cancelled here, so the fly loop never stops in a paused
                // state.
                if (g.paused) { g.paused = false; g.clearKeys(); }
                // The order matters: move first, then publish the pose and road window, then
                // render with them.
                update(dt);
                applyCamera();
                g.renderFrame();
            }
        } finally {
            g.flyView = null;
            Canvas.rawPointer = false;
            g.clearRaw();
            g.clearRawKeys();
            g.screenMode = entryMode; // restore the screen mode active on entry
        }
        } finally {
            mitatra.core.Trace.out(505, __t);
        }
    }

    /**
     * Example: 1000 × 1.25 = 1250 is clamped to 1200, and 4 / 1.25 stays at 4.
     */
    private static float clampSpeed(float s) {
        return Math.max(4f, Math.min(1200f, s));
    }

    /**
     * Puts the viewpoint above segment s, raised and set back from its start.
     * The view is aimed down the road (along the average of the section's own heading and the
     * next one's).
     */
    void gotoSegment(int s, boolean snap) {
        // Callers pass raw or out-of-range indices (seg ± 20, barJump targets), so the index is
        // clamped first.
        long __t = mitatra.core.Trace.in(506);
        try {
        // The upper limit is segmentCount-2, so segment a+1 always exists for the heading average.
        int a = Math.max(0, Math.min(g.segmentCount - 2, s));
        TrackSegment tsA = g.segments[a];
        TrackSegment tsB = g.segments[Math.min(g.segmentCount - 1, a + 1)];
        // Averages the two segments' accumYaw and maps it into fly yaw. Example: accumYaw 10 and
        // 30 give hy = 160.
        float hy = 180f - (tsA.accumYaw + tsB.accumYaw) / 2f;
        double rad = Math.toRadians(hy);
        float standIn = 36f; // stand back from the section's start
        // Forward in update is (sin, -cos) on x/z, so subtracting it times 36 places the view 36
        // units behind the segment start and 20 units above it.
        px = tsA.startPos.v[0] - (float) Math.sin(rad) * standIn;
        pz = tsA.startPos.v[2] + (float) Math.cos(rad) * standIn;
        py = tsA.startPos.v[1] + 20f;
        // Only a snap resets the look direction. Page Up/Down and the scrub bar move the view but
        // keep the current yaw and pitch.
        if (snap) {
            yaw = hy;
            pitch = 14f;
        }
        // Set now so the HUD is right at once; applyCamera recomputes it from the position every
        // frame.
        seg = a;
        } finally {
            mitatra.core.Trace.out(506, __t);
        }
    }

    /** Segment whose start is closest to (px,pz). */
    private int nearestSegment() {
        // Linear scan over segments 0..segmentCount-2 by squared horizontal distance; height is
        // ignored. Ties keep the lowest index. If there are no segments to scan, the current seg
        // is returned.
        long __t = mitatra.core.Trace.in(507);
        try {
        int best = seg, last = g.segmentCount - 2;
        float bd = Float.MAX_VALUE;
        for (int i = 0; i <= last; i++) {
            float dx = g.segments[i].startPos.v[0] - px, dz = g.segments[i].startPos.v[2] - pz;
            float d = dx * dx + dz * dz;
            if (d < bd) { bd = d; best = i; }
        }
        return best;
        } finally {
            mitatra.core.Trace.out(507, __t);
        }
    }

    private void update(float dt) {
        long __t = mitatra.core.Trace.in(508);
        try {
        // Axis inputs from keys, joystick and buttons add up and are clamped to ±1.5 below.
        float fwd = 0, str = 0, up = 0;
        if (held[87]) fwd += 1; // W
        if (held[83]) fwd -= 1; // S
        if (held[68]) str += 1; // D
        if (held[65]) str -= 1; // A
        if (held[32] || held[69]) up += 1; // Space, E
        if (held[81] || held[67]) up -= 1; // Q, C

        if (joyActive) {
            // The joystick's y grows downward on screen, so pushing up (negative joyY) flies
            // forward.
            fwd += -joyY;
            str += joyX;
        }
        if (rects[B_UP] != null && uiHeld(B_UP)) up += 1;
        if (rects[B_DOWN] != null && uiHeld(B_DOWN)) up -= 1;

        // Arrow keys turn 95 degrees per second, and pitch turns at 0.7 of that rate (66.5 degrees
        // per second).
        float turn = 95f * dt;
        if (held[37]) yaw -= turn; // left arrow
        if (held[39]) yaw += turn; // right arrow
        if (held[38]) pitch -= turn * 0.7f; // up arrow
        if (held[40]) pitch += turn * 0.7f; // down arrow
        pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch));
        // Wraps negative angles as well. For example, -10 becomes ((-10 % 360) + 360) % 360 = 350.
        yaw = ((yaw % 360) + 360) % 360;

        // Shift or boost = x4, Ctrl = x0.25
        float move = speed * (held[16] || boost || uiHeld(B_BOOST) ? 4f : 1f)
            * (held[17] ? 0.25f : 1f);
        double rad = Math.toRadians(yaw);
        double prad = Math.toRadians(pitch);
        float cp = (float) Math.cos(prad), sp = (float) Math.sin(prad);
        // Forward follows the view, including pitch, so flying forward while looking down loses
        // height. At yaw 0 it points toward -z, and at yaw 90 toward +x.
        float dx = (float) Math.sin(rad) * cp;
        float dy = -sp;
        float dz = -(float) Math.cos(rad) * cp;
        // The strafe vector is horizontal and at right angles to forward. At yaw 0 it points
        // toward +x.
        float rx = (float) Math.cos(rad), rz = (float) Math.sin(rad);
        // A key and full joystick together would give 2. The clamp limits the combined input to
        // 1.5.
        fwd = Math.max(-1.5f, Math.min(1.5f, fwd));
        str = Math.max(-1.5f, Math.min(1.5f, str));
        up = Math.max(-1.5f, Math.min(1.5f, up));
        px += (dx * fwd + rx * str) * move * dt;
        // Vertical input from keys or buttons is world-up and does not depend on pitch.
        py += (dy * fwd + up) * move * dt;
        pz += (dz * fwd + rz * str) * move * dt;
        py = Math.max(-2000f, Math.min(4000f, py)); // clamp the altitude

        if (!held[16] && boost) {}
        } finally {
            mitatra.core.Trace.out(508, __t);
        }
    }

    /**
     * Mirrors the fly pose into the game camera and rebuilds the road window
     * around the segment nearest to the viewpoint.
     */
    private void applyCamera() {
        // Must run after update, so the road window is built around where the camera now is.
        long __t = mitatra.core.Trace.in(509);
        try {
        seg = nearestSegment();
        CameraState cs = g.cameraState;
        cs.position.v[0] = px;
        cs.position.v[1] = py;
        cs.position.v[2] = pz;
        cs.yaw = yaw;
        cs.segmentIndex = seg;
        // Pitch and a fixed 180-degree yaw offset are passed through the game's mouse-camera
        // fields, while yaw goes into the camera state.
        g.mouseCameraPitch = pitch;
        g.mouseYawOffset = 180f;
        g.buildRoadWindow(seg);
        } finally {
            mitatra.core.Trace.out(509, __t);
        }
    }

    // ---- raw keyboard ----

    private void rawKey(int code, int mods) {
        // A press marks the key as held and, for certain codes, fires a one-shot action. A release
        // only clears the held flag.
        long __t = mitatra.core.Trace.in(510);
        try {
        // Bit 8 of mods marks a release.
        boolean released = (mods & 8) != 0; // key-release flag
        // A negative code names no key. On release it drops every held key at once.
        if (code < 0) {
            if (released) java.util.Arrays.fill(held, false);
            return;
        }
        if (released) {
            if (code < held.length) held[code] = false;
            return;
        }
        // Any press hides the help, movement keys included.
        if (code < held.length) held[code] = true;
        showHelp = false;
        switch (code) {
            case 27: // Esc
                exit = true;
                break;
            case 36: // Home
                // Segment 5 is treated as the start line, the same as the START button and the
                // green tick on the scrub bar.
                gotoSegment(5, true);
                say(Lang.t("Start line"));
                break;
            case 82: // R
                gotoSegment(startSeg, true);
                say(Lang.t("Back to the start view"));
                break;
            case 70: // F
                boost = !boost;
                say(boost ? Lang.t("Fast flight ON") : Lang.t("Fast flight OFF"));
                break;
            case 521: // +
            case 61: // =
            case 107: // numpad +
                speed = clampSpeed(speed * 1.25f);
                say(Lang.t("Speed ") + (int) speed);
                break;
            case 45: // -
            case 109: // numpad -
                speed = clampSpeed(speed / 1.25f);
                say(Lang.t("Speed ") + (int) speed);
                break;
            case 35: // End
                // Two segments before checkpoints[3] (the last checkpoint, drawn red on the bar),
                // limited to 0 or more.
                gotoSegment(Math.max(0, g.checkpoints[3] - 2), true);
                say(Lang.t("Finish line"));
                break;
            case 33: // Page Up
                // Jumps 20 segments and keeps the look direction. gotoSegment clamps the result,
                // so seg 10 goes to -10 and lands on 0.
                gotoSegment(seg - 20, false);
                break;
            case 34: // Page Down
                gotoSegment(seg + 20, false);
                break;
            case 72: // H
                showHelp = true;
                helpUntil = System.currentTimeMillis() + 12000;
                break;
        }
        } finally {
            mitatra.core.Trace.out(510, __t);
        }
    }

    // ---- pointer / touch ----

    private int slotOf(int p) {
        // Linear search over the four slots. Returns -1 for an untracked pointer.
        for (int i = 0; i < 4; i++) if (ids[i] == p) return i;
        return -1;
    }

    /**
     * Rectangles are tested in id order and the first hit wins. Returns 0 when no rectangle
     * contains the point.
     */
    private int buttonAt(int x, int y) {
        long __t = mitatra.core.Trace.in(511);
        try {
        for (int i = 1; i < rects.length; i++) {
            int[] r = rects[i];
            if (r != null && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3]) return i;
        }
        return 0;
        } finally {
            mitatra.core.Trace.out(511, __t);
        }
    }

    /**
     * True while any active pointer is still down on the button. This gives UP, DOWN and FAST
     * their continuous effect and drives the pressed highlight.
     */
    private boolean uiHeld(int id) {
        for (int i = 0; i < 4; i++) if (ids[i] >= 0 && kind[i] == 3 && bt[i] == id) return true;
        return false;
    }

    // action: 0 down, 1 drag, 2 up
    private void pointer(int action, int x, int y, int p, int btn) {
        // Every pointer keeps the role chosen on its down event (button, bar, joystick or look)
        // until it is released.
        long __t = mitatra.core.Trace.in(512);
        try {
        int s = slotOf(p);
        if (action == 0) {
            // A repeated down for a pointer already being tracked is ignored.
            if (s >= 0) return;
            for (int i = 0; i < 4; i++) if (ids[i] < 0) { s = i; break; }
            // A fifth simultaneous pointer is ignored.
            if (s < 0) return;
            ids[s] = p; ox[s] = lx[s] = x; oy[s] = ly[s] = y;
            kind[s] = 0;
            downAt[s] = System.currentTimeMillis();
            showHelp = false;
            int b = buttonAt(x, y);
            if (b == B_BAR) {
                kind[s] = 4;
                barJump(x);
                return;
            }
            if (b != 0) {
                kind[s] = 3;
                bt[s] = b;
                // UP, DOWN and FAST act only while held, through uiHeld in update. Other buttons
                // fire once on press.
                if (b != B_UP && b != B_DOWN && b != B_BOOST) buttonAction(b);
                return;
            }
            // The joystick zone is the left 45% of the screen below the top 25%, on touch devices
            // only, with one joystick at a time. On a 640 px wide screen that means x < 288.
            if (Platform.isTouchDevice() && x < W * 45 / 100 && y > H * 25 / 100 && !joyActive) {
                kind[s] = 2;
                joyActive = true;
                joyCx = joyKx = x;
                joyCy = joyKy = y;
                joyX = joyY = 0;
            } else {
                kind[s] = 1;
            }
        } else if (action == 1) {
            if (s < 0) return;
            float dx = x - lx[s], dy = y - ly[s];
            lx[s] = x;
            ly[s] = y;
            if (kind[s] == 1) {
                // Yaw is not wrapped here; update wraps it on the next frame. A 50 px drag turns
                // the view 16 degrees.
                yaw += dx * LOOK_DEG_PER_PX;
                pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch + dy * LOOK_DEG_PER_PX));
            } else if (kind[s] == 2) {
                // The offset is measured from the touch-down centre and clamped to the ring. With
                // joyR 56, a drag to (112, 0) scales to (56, 0), giving joyX = 1.
                dx = x - joyCx;
                dy = y - joyCy;
                float d = (float) Math.hypot(dx, dy);
                if (d > joyR) {
                    dx *= joyR / d;
                    dy *= joyR / d;
                    d = joyR;
                }
                joyKx = joyCx + (int) dx;
                joyKy = joyCy + (int) dy;
                // Dead zone of 12% of the radius. With joyR 56, offsets under about 6.7 px count
                // as 0.
                joyX = Math.abs(dx / joyR) < 0.12f ? 0 : dx / joyR;
                joyY = Math.abs(dy / joyR) < 0.12f ? 0 : dy / joyR;
            } else if (kind[s] == 4) {
                barJump(x);
            }
        } else if (action == 2) {
            if (s < 0) return;
            // Releasing the joystick pointer recentres it and stops movement.
            if (kind[s] == 2) {
                joyActive = false;
                joyX = joyY = 0;
            }
            ids[s] = -1;
            kind[s] = 0;
        }
        } finally {
            mitatra.core.Trace.out(512, __t);
        }
    }

    private void barJump(int x) {
        long __t = mitatra.core.Trace.in(513);
        try {
        int[] r = rects[B_BAR];
        if (r == null) return;
        int last = g.segmentCount - 2;
        // Maps x across the bar onto segments 0..last. For example, with a bar at x = 100, width
        // 288 and last = 400, a tap at 244 gives 144 × 400 / 288 = 200. The long product avoids
        // overflow, and max(1) guards a zero width.
        int target = (int) ((long) (x - r[0]) * last / Math.max(1, r[2]));
        gotoSegment(target, false);
        } finally {
            mitatra.core.Trace.out(513, __t);
        }
    }

    private void buttonAction(int id) {
        long __t = mitatra.core.Trace.in(514);
        try {
        switch (id) {
            case B_EXIT:
                exit = true;
                break;
            case B_SLOW:
                // On-screen buttons step speed by a factor of 1.4; the keyboard steps by 1.25.
                speed = clampSpeed(speed / 1.4f);
                say(Lang.t("Speed ") + (int) speed);
                break;
            case B_FASTER:
                speed = clampSpeed(speed * 1.4f);
                say(Lang.t("Speed ") + (int) speed);
                break;
            case B_START:
                gotoSegment(5, true);
                break;
            case B_END:
                gotoSegment(Math.max(0, g.checkpoints[3] - 2), true);
                break;
            case B_HELP:
                showHelp = !showHelp;
                helpUntil = System.currentTimeMillis() + 15000;
                break;
        }
        } finally {
            mitatra.core.Trace.out(514, __t);
        }
    }

    /**
     * Shows a short message in the middle of the HUD for 1.8 seconds; a newer call replaces it.
     */
    private void say(String s) {
        toast = s;
        toastUntil = System.currentTimeMillis() + 1800;
    }

    // ---- HUD ----

    private void layout() {
        long __t = mitatra.core.Trace.in(515);
        try {
        W = g.width;
        H = g.height;
        sh = g.fontSmallHeight;
        bh = sh + 8;
        // The joystick radius is 22% of the height, limited to 24–56 px. For example, H = 200
        // gives 44.
        joyR = Math.max(24, Math.min(H * 22 / 100, 56));

        int margin = 4;
        // Button width is the START label plus padding, at least 34 px.
        int small = Math.max(34, g.fontSmall.stringWidth(Lang.t("START")) + 12);
        java.util.Arrays.fill(rects, null);

        // Top row, left to right: EXIT, START, FINISH, then a square help button, with 3 px gaps.
        rects[B_EXIT] = new int[] {margin, margin, small, bh};
        rects[B_START] = new int[] {margin + small + 3, margin, small, bh};
        rects[B_END] = new int[] {margin + (small + 3) * 2, margin, small, bh};
        rects[B_HELP] = new int[] {margin + (small + 3) * 3, margin, bh, bh};

        // Right-hand column of speed buttons, starting two button heights above the vertical
        // centre.
        int bx = W - margin - small;
        int by = H / 2 - bh * 2;
        rects[B_FASTER] = new int[] {bx, by, small, bh};
        rects[B_SLOW] = new int[] {bx, by + bh + 3, small, bh};
        rects[B_BOOST] = new int[] {bx, by + (bh + 3) * 2, small, bh};

        // UP and DOWN are double-height buttons in the right column near the bottom.
        rects[B_UP] = new int[] {bx, H - margin - bh * 5 - 12 - 10, small, bh * 2};
        rects[B_DOWN] = new int[] {bx, H - margin - bh * 3 - 6 - 10, small, bh * 2};

        // The scrub bar is 45% of the width (at least 60 px), 12 px tall, centred at the bottom
        // edge.
        int barW = Math.max(60, W * 45 / 100);
        rects[B_BAR] = new int[] {(W - barW) / 2, H - margin - 12, barW, 12};
        } finally {
            mitatra.core.Trace.out(515, __t);
        }
    }

    /**
     * Draws the text twice: a black copy offset by 1 px as a shadow, then the colour on top.
     */
    private void txt(Graphics gr, String s, int x, int y, int c) {
        long __t = mitatra.core.Trace.in(516);
        try {
        gr.setFont(g.fontSmall);
        gr.setColor(0x000000);
        gr.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        gr.setColor(c & 0xffffff);
        gr.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        } finally {
            mitatra.core.Trace.out(516, __t);
        }
    }

    private int tw(String s) {
        return g.fontSmall.stringWidth(s);
    }

    private void button(Graphics gr, int id, String label, boolean lit) {
        long __t = mitatra.core.Trace.in(517);
        try {
        int[] r = rects[id];
        if (r == null) return;
        boolean down = uiHeld(id);
        // Translucent ARGB fill: light when pressed, blue-grey when lit, dark otherwise.
        gr.fillRectAlpha(r[0], r[1], r[2], r[3],
            down ? 0xC0A0C0E0 : (lit ? 0xB06A8AA6 : 0x90202A34));
        gr.setColor(0xFFFFFF);
        gr.drawLine(r[0], r[1], r[0] + r[2] - 1, r[1]);
        gr.drawLine(r[0], r[1] + r[3] - 1, r[0] + r[2] - 1, r[1] + r[3] - 1);
        gr.drawLine(r[0], r[1], r[0], r[1] + r[3] - 1);
        gr.drawLine(r[0] + r[2] - 1, r[1], r[0] + r[2] - 1, r[1] + r[3] - 1);
        String t = label;
        while (t.length() > 1 && tw(t) > r[2] - 3) t = t.substring(0, t.length() - 1);
        txt(gr, t, r[0] + (r[2] - tw(t)) / 2, r[1] + (r[3] - sh) / 2,
            lit || down ? 0xFFFFAA : 0xFFFFFF);
        } finally {
            mitatra.core.Trace.out(517, __t);
        }
    }

    void drawHud(Graphics gr) {
        long __t = mitatra.core.Trace.in(518);
        try {
        // Resets the clip to the full screen. Layout runs here if it has not run yet, because
        // every draw below reads rects.
        gr.setClip(0, 0, g.width, g.height);
        if (rects[B_EXIT] == null) layout();

        button(gr, B_EXIT, Lang.t("EXIT"), false);
        button(gr, B_START, Lang.t("START"), false);
        button(gr, B_END, Lang.t("FINISH"), false);
        button(gr, B_HELP, "?", showHelp);
        button(gr, B_FASTER, Lang.t("SPD +"), false);
        button(gr, B_SLOW, Lang.t("SPD -"), false);
        button(gr, B_BOOST, Lang.t("FAST"), boost);
        button(gr, B_UP, Lang.t("UP"), false);
        button(gr, B_DOWN, Lang.t("DOWN"), false);

        // readout
        int last = g.segmentCount - 2;
        // Altitude is shown relative to the start height of the current segment, with the index
        // clamped to the scanned range.
        float alt = py - g.segments[Math.max(0, Math.min(last, seg))].startPos.v[1];
        String info = Lang.t("SEG ") + seg + "/" + last
            + Lang.t("   ALT ") + Math.round(alt)
            + Lang.t("   SPEED ") + (int) speed
            + ((held[16] || boost) ? " x4" : "");
        int iy = rects[B_EXIT][1] + bh + 4;
        gr.fillRectAlpha(4, iy - 1, tw(info) + 6, sh + 3, 0x90101820);
        txt(gr, info, 7, iy, 0xFFFFFF);

        // scrub bar with start and checkpoint ticks and the current position marked
        int[] br = rects[B_BAR];
        gr.fillRectAlpha(br[0], br[1], br[2], br[3], 0xA0101820);
        gr.setColor(0xFFFFFF);
        gr.drawLine(br[0], br[1], br[0] + br[2] - 1, br[1]);
        gr.drawLine(br[0], br[1] + br[3] - 1, br[0] + br[2] - 1, br[1] + br[3] - 1);
        gr.drawLine(br[0], br[1], br[0], br[1] + br[3] - 1);
        gr.drawLine(br[0] + br[2] - 1, br[1], br[0] + br[2] - 1, br[1] + br[3] - 1);
        gr.setColor(0x60D060);
        // A green tick marks segment 5 (the start line). Yellow ticks mark the first three
        // checkpoints and red marks the last, all on the same x scale barJump uses.
        int startTick = br[0] + (int) (5L * br[2] / Math.max(1, last));
        gr.drawLine(startTick, br[1] + 1, startTick, br[1] + br[3] - 2);
        for (int c = 0; c < 4; c++) {
            int tx = br[0] + (int) ((long) g.checkpoints[c] * br[2] / Math.max(1, last));
            gr.setColor(c == 3 ? 0xE05050 : 0xFFFFAA);
            gr.drawLine(tx, br[1] + 1, tx, br[1] + br[3] - 2);
        }
        // A white 5 px marker at seg, extended 3 px above and below the bar.
        int mx = br[0] + (int) ((long) seg * br[2] / Math.max(1, last));
        gr.fillRectAlpha(mx - 2, br[1] - 3, 5, br[3] + 6, 0xFFFFFFFF);

        // joystick
        if (Platform.isTouchDevice()) {
            // When idle, the joystick ring is drawn at the bottom-left. While active it follows
            // the touch-down centre and knob position.
            int cx = joyActive ? joyCx : (joyR + 14);
            int cy = joyActive ? joyCy : (H - joyR - 22);
            ring(gr, cx, cy, joyR, joyActive ? 0xFFFFFF : 0x909090);
            int kx = joyActive ? joyKx : cx;
            int ky = joyActive ? joyKy : cy;
            gr.fillRectAlpha(kx - 8, ky - 8, 17, 17, joyActive ? 0xC0FFFFAA : 0x60FFFFFF);
        }

        long now = System.currentTimeMillis();
        if (toast != null && now < toastUntil) {
            int tw = tw(toast) + 12;
            gr.fillRectAlpha((W - tw) / 2, H / 2 + 20, tw, sh + 6, 0xC0101820);
            txt(gr, toast, (W - tw) / 2 + 6, H / 2 + 23, 0xFFFFAA);
        }

        // A helpUntil of 0 also keeps the help visible. The box is sized to the widest line and
        // centred slightly above the middle.
        if (showHelp && (now < helpUntil || helpUntil == 0)) {
            String[] lines = Platform.isTouchDevice() ? new String[] {
                Lang.t("FLY VIEW"),
                Lang.t("left side: joystick = move"),
                Lang.t("drag elsewhere = look around"),
                Lang.t("UP / DOWN = height, FAST = x4"),
                Lang.t("bottom bar = jump along the road"),
                Lang.t("EXIT or BACK = return to the editor")
            } : new String[] {
                Lang.t("FLY VIEW"),
                Lang.t("W A S D = move   Space / E = up   Q / C = down"),
                Lang.t("Shift = fast   Ctrl = slow   wheel or + / - = speed"),
                Lang.t("drag the mouse or use arrows = look"),
                Lang.t("Home / End = start / finish   PgUp / PgDn = 20 segments"),
                Lang.t("R = back to the first view   F = fast toggle   Esc = leave")
            };
            int w = 0;
            for (String l : lines) w = Math.max(w, tw(l));
            w += 14;
            int h = lines.length * (sh + 2) + 8;
            int x = (W - w) / 2, y = H / 2 - h / 2 - 10;
            gr.fillRectAlpha(x, y, w, h, 0xB0101820);
            for (int i = 0; i < lines.length; i++) {
                txt(gr, lines[i], x + 7, y + 5 + i * (sh + 2), i == 0 ? 0xFFFFAA : 0xFFFFFF);
            }
        }
        } finally {
            mitatra.core.Trace.out(518, __t);
        }
    }

    /**
     * Approximates a circle with 28 line segments, starting at angle 0, and closes back on the
     * first point.
     */
    private void ring(Graphics gr, int cx, int cy, int r, int color) {
        long __t = mitatra.core.Trace.in(519);
        try {
        gr.setColor(color);
        int n = 28;
        int prevX = cx + r, prevY = cy;
        for (int i = 1; i <= n; i++) {
            double a = Math.PI * 2.0 * i / n;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            gr.drawLine(prevX, prevY, x, y);
            prevX = x;
            prevY = y;
        }
        } finally {
            mitatra.core.Trace.out(519, __t);
        }
    }
}
