/*
 * Translates an AWT key press into a canvas key code from its key code alone. Arrows and WASD give
 * -1 to -4 for up, down, left and right, digits and multiply give character codes, and four
 * control keys give other negative codes.
 */
package mitatra.desktop;

import java.awt.event.KeyEvent;

/** Desktop: AWT key codes -> canvas key codes (0 for unmapped keys). */
final class KeyMap {

    private KeyMap() {
    }

    static int map(KeyEvent e) {
        return switch (e.getKeyCode()) {
            // WASD return exactly the arrow codes, so callers cannot tell the two apart.
            case KeyEvent.VK_UP, KeyEvent.VK_W -> -1;
            case KeyEvent.VK_DOWN, KeyEvent.VK_S -> -2;
            case KeyEvent.VK_LEFT, KeyEvent.VK_A -> -3;
            case KeyEvent.VK_RIGHT, KeyEvent.VK_D -> -4;
            // Top-row and numpad digits both give the digit's character code.
            case KeyEvent.VK_0, KeyEvent.VK_NUMPAD0 -> '0';
            case KeyEvent.VK_1, KeyEvent.VK_NUMPAD1 -> '1';
            case KeyEvent.VK_2, KeyEvent.VK_NUMPAD2 -> '2';
            case KeyEvent.VK_3, KeyEvent.VK_NUMPAD3 -> '3';
            case KeyEvent.VK_4, KeyEvent.VK_NUMPAD4 -> '4';
            case KeyEvent.VK_5, KeyEvent.VK_NUMPAD5 -> '5';
            case KeyEvent.VK_6, KeyEvent.VK_NUMPAD6 -> '6';
            case KeyEvent.VK_7, KeyEvent.VK_NUMPAD7 -> '7';
            case KeyEvent.VK_8, KeyEvent.VK_NUMPAD8 -> '8';
            case KeyEvent.VK_9, KeyEvent.VK_NUMPAD9 -> '9';
            case KeyEvent.VK_MULTIPLY -> '*';
            // Escape, Tab, Enter and Space get fixed negative codes outside the -1 to -4 direction
            // range.
            case KeyEvent.VK_ESCAPE -> -7;
            case KeyEvent.VK_TAB -> -13;
            case KeyEvent.VK_ENTER -> -5;
            case KeyEvent.VK_SPACE -> -12;
            default -> 0;
        };
    }
}
