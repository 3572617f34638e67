package javax.microedition.lcdui;

import java.util.ArrayDeque;

public abstract class Canvas extends Displayable {
    public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;
    public static final int GAME_A = 9, GAME_B = 10, GAME_C = 11, GAME_D = 12;
    public static final int KEY_NUM0 = '0', KEY_NUM1 = '1', KEY_NUM2 = '2', KEY_NUM3 = '3';
    public static final int KEY_NUM4 = '4', KEY_NUM5 = '5', KEY_NUM6 = '6', KEY_NUM7 = '7';
    public static final int KEY_NUM8 = '8', KEY_NUM9 = '9', KEY_STAR = '*', KEY_POUND = '#';
    /**
     * Travels only through the text queue, so it does not clash with the Up key code -1.
     */
    public static final int TEXT_BACKSPACE = -1;

    /** True while text entry is active; most key events are then suppressed. */
    private volatile boolean textEntryMode;

    /** Pointer state, written by the dispatch methods and drained by consumePointerEvents. */
    private int pointerX, pointerY;
    private int clickX, clickY;
    private int pointerFlags;

    private int pointerWheel;

    protected Canvas() {}

    protected abstract void paint(Graphics g);

    public final void repaint() {}

    public final void serviceRepaints() {}

    public void setFullScreenMode(boolean fullscreen) {}

    public boolean hasPointerEvents() { return true; }

    private final ArrayDeque<Integer> textInput = new ArrayDeque<Integer>();

    public static volatile boolean rawPointer;

    /**
     * The numeric keys and the negative codes -1 to -5 both give directions and fire. Keys 7, 9, *
     * and # give GAME_A to GAME_D. Anything else gives 0.
     */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: case -1: return UP;
            case KEY_NUM8: case -2: return DOWN;
            case KEY_NUM4: case -3: return LEFT;
            case KEY_NUM6: case -4: return RIGHT;
            case KEY_NUM5: case -5: return FIRE;
            case KEY_NUM7: return GAME_A;
            case KEY_NUM9: return GAME_B;
            case KEY_STAR: return GAME_C;
            case KEY_POUND: return GAME_D;
            default: return 0;
        }
    }

    /**
     * This is the inverse for the five actions only, returning the negative code, so
     * getGameAction(getKeyCode(UP)) == UP. GAME_A to GAME_D give 0.
     */
    public int getKeyCode(int gameAction) {
        switch (gameAction) {
            case UP: return -1;
            case DOWN: return -2;
            case LEFT: return -3;
            case RIGHT: return -4;
            case FIRE: return -5;
            default: return 0;
        }
    }

    /**
     * -5 and -6 both read Enter. Any other code is shown as its char, e.g. 49 gives "1".
     */
    public String getKeyName(int keyCode) {
        switch (keyCode) {
            case -1: return "Up"; case -2: return "Down";
            case -3: return "Left"; case -4: return "Right";
            case -5: return "Enter"; case -6: return "Enter";
            case -7: return "Esc";
            default: return String.valueOf((char) keyCode);
        }
    }

    protected void keyPressed(int keyCode) {}

    protected void keyReleased(int keyCode) {}

    /** Controller key change. The default forwards a press to keyPressed and a
     *  release to keyReleased. */
    protected void controllerKeyChanged(int keyCode, boolean pressed) {
        if (pressed) keyPressed(keyCode); else keyReleased(keyCode);
    }

    protected void showNotify() {}

    protected void hideNotify() {}

    public final void dispatchKey(int keyCode, boolean pressed) {
        /* During text entry only the select (-5) and escape (-7) keys get through. */
        if (textEntryMode && keyCode != -5 && keyCode != -7) return;
        if (pressed) keyPressed(keyCode); else keyReleased(keyCode);
    }

    /** Controller twin of {@link #dispatchKey}: same text-entry gate, then
     *  {@link #controllerKeyChanged}. */
    public final void dispatchControllerKey(int keyCode, boolean pressed) {
        if (textEntryMode && keyCode != -5 && keyCode != -7) return;
        controllerKeyChanged(keyCode, pressed);
    }

    public final void setTextEntryMode(boolean on) { textEntryMode = on; }

    public final synchronized void dispatchPointerMoved(int x, int y) {
        // Bit 1 marks movement. Only the latest position is kept, so moves between two consumes
        // merge into one.
        pointerX = x; pointerY = y; pointerFlags |= 1;
    }

    public final synchronized void dispatchPointerPressed(int x, int y) {
        // A press sets bits 1 and 2 and moves both the pointer and the click point.
        pointerX = clickX = x; pointerY = clickY = y; pointerFlags |= 1 | 2;
    }

    public final synchronized void dispatchPointerWheel(int notches) {
        // Notches add up until consumePointerWheel. Bit 4 only signals that wheel input arrived,
        // and consumePointerEvents clears it without resetting the total.
        pointerWheel += notches; pointerFlags |= 4;
    }

    public final synchronized int consumePointerWheel() {
        int w = pointerWheel; pointerWheel = 0; return w;
    }

    /**
     * out needs at least four slots: x, y, click x, click y. Flags are 1 moved, 2 pressed, 4
     * wheel. All bits reset, while positions are kept.
     */
    public final synchronized int consumePointerEvents(int[] out) {
        int flags = pointerFlags;
        out[0] = pointerX; out[1] = pointerY; out[2] = clickX; out[3] = clickY;
        pointerFlags = 0;
        return flags;
    }

    /** Queues a printable character; control characters are ignored. */
    public final synchronized void dispatchTextCharacter(char c) {
        if (Character.isISOControl(c)) return;
        // Capped at 256 by dropping the oldest entry, so an unread queue cannot grow without
        // bound.
        if (textInput.size() >= 256) textInput.removeFirst();
        textInput.addLast((int) c);
    }

    /** Queues a text command code (such as TEXT_BACKSPACE). */
    public final synchronized void dispatchTextCommand(int code) {
        // Shares the 256 cap and the single queue with typed characters, so commands and
        // characters keep their relative order.
        if (textInput.size() >= 256) textInput.removeFirst();
        textInput.addLast(code);
    }

    /** Drains queued text events into out; returns the count. */
    public final synchronized int consumeTextInput(int[] out) {
        int n = 0;
        while (!textInput.isEmpty() && n < out.length) out[n++] = textInput.removeFirst();
        if (out.length == 0) textInput.clear(); // an empty array discards the queue
        return n;
    }

    /* --- raw event queue --- */

    private final ArrayDeque<int[]> rawQueue = new ArrayDeque<int[]>();

    /** Queues a raw event of five values; the oldest is dropped when full. */
    public final synchronized void dispatchRaw(int tag, int a, int b, int c, int d) {
        // With a 512 cap, a slow reader loses the oldest events, not the newest.
        if (rawQueue.size() >= 512) rawQueue.removeFirst();
        rawQueue.addLast(new int[]{tag, a, b, c, d});
    }

    /** Pops the next queued raw event into out[5]; false when empty. */
    public final synchronized boolean pollRaw(int[] out) {
        int[] e = rawQueue.pollFirst();
        if (e == null) return false;
        // out must hold at least five ints.
        System.arraycopy(e, 0, out, 0, 5);
        return true;
    }

    /** Discards queued raw events. */
    public final synchronized void clearRaw() { rawQueue.clear(); }

    /* --- raw key queue, same pattern as the raw event queue above --- */

    private final ArrayDeque<int[]> rawKeyQueue = new ArrayDeque<int[]>();

    /** Queues a raw key event; the oldest is dropped when full. */
    public final synchronized void dispatchRawKey(int tag, int mask, int time) {
        // Same drop-oldest rule with a 160 cap.
        if (rawKeyQueue.size() >= 160) rawKeyQueue.removeFirst();
        rawKeyQueue.addLast(new int[]{tag, mask, time});
    }

    /** Queues a key release: the mask with the release bit (8) set. */
    public final synchronized void dispatchRawKeyRelease(int tag, int cleared) {
        dispatchRawKey(tag, cleared | 8, 0);
    }

    /** Queues a reset marker (tag -1) releasing all held keys. */
    public final synchronized void dispatchRawKeyReset() {
        dispatchRawKey(-1, 8, 0);
    }

    /** Discards queued raw key events. */
    public final synchronized void clearRawKeys() { rawKeyQueue.clear(); }

    /** Pops the next queued raw key event into out[3]; false when empty. */
    public final synchronized boolean pollRawKey(int[] out) {
        int[] e = rawKeyQueue.pollFirst();
        if (e == null) return false;
        // out must hold at least three ints: tag, mask, time.
        System.arraycopy(e, 0, out, 0, 3);
        return true;
    }
}
