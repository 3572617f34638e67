package com.nokia.mid.appl.mitatra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

// This file shows one section of the RallyGame class, covering its menu handling,
// menu text editing, and text layout and drawing. The rest of the class is in other files.
// Members used here but declared elsewhere:
//   void renderFrame()
//   int runMenu(int i)
//   boolean pollTrackChoice()
class RallyGame extends BaseCanvas implements Runnable {

    private static final int MENU_CAPACITY = 64;
    private static final int TEXT_CAPACITY = 2048;
    private static final int[] EMPTY_TEXT_INPUT = new int[0];
    private final int[] menuTextInputEvents = new int[256];
    boolean paused;
    SoundManager sound;
    TheBluetooth bluetooth;
    int barHeight;
    int arrowWidth;
    int screenMode = -1;
    String menuTitle1;
    String menuTitle2;
    String[] menuItems;
    boolean[] menuTextEditable;
    String[] menuTextPrefix;
    String[] menuTextValue;
    int[] menuTextLimit;
    boolean textEditing;
    boolean startTextEditingOnMenuOpen;
    int editingMenuIndex = -1;    // index of the editable menu item currently holding the cursor
    String editBuffer = "";
    String lastMenuInputValue;
    boolean textInputCancelled;
    Image[] menuIcons;
    boolean[] menuDisabled;
    int[] menuValues;
    boolean showLeftSoftkey;
    String leftSoftkeyLabel;
    boolean showRightSoftkey;
    String rightSoftkeyLabel;
    int menuItemCount;
    boolean mainMenuTag;
    int menuStyle;
    int hideTitleText;
    int showCarPreview;
    int showTextBlock;
    int showTitleBackground;
    boolean menuTimeoutOn;
    long menuTimeout;
    boolean showArrows;
    boolean hasMenuIcons;
    boolean menuHeaderStatic = true;
    int menuWaitMode;
    int softkeyY;
    int arrowBlink;
    int menuListY;
    int selectedIndex;
    int visibleRows;
    int scrollOffset;
    int menuSlide;
    int softkeyPressTimer;
    int softkeyPressed;
    int menuSlideEnabled;
    int menuExitMode;
    boolean redrawBackground;
    int textLeft;
    int textTop;
    int textRight;
    int textBottom;
    int textOffsetY;
    int visibleTextLines;
    int totalTextLines;
    String[] textLines;
    int[] lineWidths;
    int[] lineLengths;
    int textScroll;
    boolean rainbowText;
    int rainbowPhase;
    int[] rainbowColors = {
        0xFF0000, 0xFF4900, 0xFFB600, 0xFFFF00, 0xB6FF00,
        0x49FF00, 0x24B6AA, 0x0049FF, 0x9200AA, 0xDB24AA
    };
    int btTrackChoice;

    int runMenuInner(int selectedValue) {
        long in = Trace.in(79);
        try {
            int returnValue = 0;
            boolean closeRequested = false;
            boolean pointerSelected = false;
            this.redrawBackground = true;
            boolean animateMenu = Platform.areUiAnimationsEnabled() && this.menuSlideEnabled != 0;
            if (!animateMenu) {
                this.menuSlide = 0;
            }
            this.visibleRows = (this.height - this.barHeight - this.barHeight) / (this.fontBoldHeight + 2);
            if (this.menuItemCount < this.visibleRows) {
                this.visibleRows = this.menuItemCount;
            }
            this.menuListY = (this.height - this.visibleRows * (this.fontBoldHeight + 2)) / 2;
            this.arrowBlink = 0;
            this.scrollOffset = 0;
            this.softkeyY = this.height - this.barHeight + (this.barHeight - (this.fontBoldHeight + 2)) / 2;
            this.selectedIndex = 0;
            for (int i = 0; i < this.menuItemCount; i++) {
                if (this.menuValues[i] == selectedValue) {
                    this.selectedIndex = i;
                }
            }
            if (this.startTextEditingOnMenuOpen && this.menuTextEditable[this.selectedIndex]) {
                beginMenuTextEdit(this.selectedIndex);
                this.startTextEditingOnMenuOpen = false;
            }
            if (this.menuTimeoutOn) {
                this.menuTimeout += currentTime();
            }
            int menuOpenScreenMode = this.screenMode;
            this.screenMode = 2;
            snapshotKeys();
            int[] touch = new int[4];
            pollPointerEvents(touch);
            while (true) {
                if (this.softkeyPressTimer > 0) {
                    this.softkeyPressTimer--;
                }
                if (!closeRequested) {
                    if (animateMenu && this.menuSlide > 0) {
                        this.menuSlide -= 4;
                        if (this.menuSlide < 0) {
                            this.menuSlide = 0;
                        }
                    }
                } else if (animateMenu && this.softkeyPressTimer == 0 && this.menuSlide < this.barHeight) {
                    this.menuSlide += 4;
                }
                if (this.menuStyle == 0) {
                    if (!pointerSelected) {
                        this.scrollOffset = this.textEditing
                                ? this.selectedIndex
                                : this.selectedIndex - (this.visibleRows / 2);
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                        if (this.scrollOffset > this.menuItemCount - this.visibleRows) {
                            this.scrollOffset = this.menuItemCount - this.visibleRows;
                        }
                    }
                }
                renderFrame();
                if (this.textEditing && this.editingMenuIndex >= 0) {
                    String cursor = (currentTime() % 900L) < 450L ? "|" : " ";
                    this.menuItems[this.editingMenuIndex] = this.menuTextPrefix[this.editingMenuIndex]
                            + this.editBuffer + cursor;
                }
                if (animateMenu) {
                    this.arrowBlink = (this.arrowBlink + 1) % 6;
                } else {
                    this.arrowBlink = 0;
                }
                int heldKeys = pollNewKeys();
                int newKeys = heldKeys;
                int touchEvents = pollPointerEvents(touch);
                if (this.menuStyle == 0) {
                    if ((touchEvents & 1) != 0
                            && touch[1] >= this.menuListY
                            && touch[1] < this.menuListY + this.visibleRows * (this.fontBoldHeight + 2)) {
                        int row = (touch[1] - this.menuListY) / (this.fontBoldHeight + 2);
                        int index = row + this.scrollOffset;
                        if (row >= 0 && row < this.visibleRows && index < this.menuItemCount) {
                            this.selectedIndex = index;
                            pointerSelected = true;
                        }
                    }
                    if ((touchEvents & 4) != 0) {
                        int wheel = consumePointerWheel();
                        int maxOffset = Math.max(0, this.menuItemCount - this.visibleRows);
                        if (wheel != 0 && maxOffset > 0) {
                            this.scrollOffset = Math.max(0, Math.min(maxOffset, this.scrollOffset + wheel));
                            this.selectedIndex = Math.max(this.scrollOffset,
                                    Math.min(this.selectedIndex, this.scrollOffset + this.visibleRows - 1));
                            pointerSelected = true;
                        }
                    }
                    if ((touchEvents & 2) != 0) {
                        int tapY = touch[3];
                        if (tapY >= this.menuListY && tapY < this.menuListY + this.visibleRows * (this.fontBoldHeight + 2)) {
                            int row = (tapY - this.menuListY) / (this.fontBoldHeight + 2);
                            int index = row + this.scrollOffset;
                            if (row >= 0 && row < this.visibleRows && index < this.menuItemCount) {
                                this.selectedIndex = index;
                                if (!this.menuDisabled[index]) {
                                    newKeys |= 0x100;
                                }
                            }
                        } else {
                            if (tapY >= this.softkeyY) {
                                if (touch[2] < this.width / 2 && this.showLeftSoftkey && !this.menuDisabled[this.selectedIndex]) { newKeys |= 0x100; } else if (touch[2] >= this.width / 2 && this.showRightSoftkey) { newKeys |= 0x200; }
                            }
                        }
                    }
                } else if ((touchEvents & 2) != 0) {
                    int tapX = touch[2];
                    int edgeWidth = Math.max(this.arrowWidth * 3, this.width / 5);
                    if (tapX < edgeWidth) {
                        newKeys |= 6;
                    } else if (tapX >= this.width - edgeWidth) {
                        newKeys |= 0x60;
                    } else {
                        newKeys |= 0x100;
                    }
                }
                boolean endedTextEntry = false;
                if (this.textEditing) {
                    boolean hadLeft = (heldKeys & 0x100) != 0;
                    boolean hadRight = (heldKeys & 0x200) != 0;
                    int textCount = consumeTextInput(menuTextInputEvents);
                    for (int j = 0; j < textCount; j++) {
                        int ch = menuTextInputEvents[j];
                        // -1 marks a backspace
                        if (ch == -1) {
                            if (!this.editBuffer.isEmpty()) {
                                this.editBuffer = this.editBuffer.substring(0, this.editBuffer.length() - 1);
                            }
                        } else if (!Character.isISOControl(ch)
                                && this.editBuffer.length() < this.menuTextLimit[this.editingMenuIndex]) {
                            this.editBuffer += (char) ch;
                        }
                    }
                    // Navigation keys are ignored while editing; confirming passes the
                    // select key on so the menu closes with the edited item.
                    newKeys = 0;
                    if (hadLeft) {
                        this.menuTextValue[this.editingMenuIndex] = this.editBuffer;
                        this.lastMenuInputValue = this.editBuffer;
                        this.menuItems[this.editingMenuIndex] = this.menuTextPrefix[this.editingMenuIndex] + this.editBuffer;
                        this.textEditing = false;
                        this.editingMenuIndex = -1;
                        setTextEntryMode(false);
                        endedTextEntry = true;
                        newKeys = 0x100;
                    } else if (hadRight) {
                        this.menuItems[this.editingMenuIndex] = this.menuTextPrefix[this.editingMenuIndex]
                                + this.menuTextValue[this.editingMenuIndex];
                        this.editBuffer = this.menuTextValue[this.editingMenuIndex];
                        this.textEditing = false;
                        this.editingMenuIndex = -1;
                        setTextEntryMode(false);
                        closeRequested = true;
                        returnValue = -1;
                    }
                } else {
                    consumeTextInput(EMPTY_TEXT_INPUT);
                }
                if (!this.textEditing) {
                    if ((newKeys & 2) != 0) {
                        newKeys |= 6;
                    }
                    if ((newKeys & 0x40) != 0) {
                        newKeys |= 0x60;
                    }
                }
                if (newKeys != 0) {
                    this.arrowBlink = 0;
                    this.redrawBackground = true;
                    if ((newKeys & 0x66) != 0) {
                        pointerSelected = false;
                    }
                }
                this.selectedIndex += this.menuItemCount;
                if ((newKeys & 6) != 0) {
                    this.selectedIndex--;
                }
                if ((newKeys & 0x60) != 0) {
                    this.selectedIndex++;
                }
                this.selectedIndex %= this.menuItemCount;
                if (!closeRequested) {
                    if (this.showLeftSoftkey && (newKeys & 0x100) != 0 && !this.menuDisabled[this.selectedIndex]) {
                        if (this.menuTextEditable[this.selectedIndex] && !endedTextEntry) {
                            beginMenuTextEdit(this.selectedIndex);
                            newKeys = 0;
                        } else {
                            closeRequested = true;
                            returnValue = this.menuValues[this.selectedIndex];
                            this.softkeyPressTimer = animateMenu ? 4 : 0;
                            this.softkeyPressed = 1;
                            this.menuHeaderStatic = false;
                            if (!animateMenu) {
                                this.menuSlide = this.barHeight;
                            }
                        }
                    }
                    if (this.showRightSoftkey && (newKeys & 0x200) != 0) {
                        closeRequested = true;
                        returnValue = -1;
                        this.softkeyPressTimer = animateMenu ? 4 : 0;
                        this.softkeyPressed = 2;
                        if (this.menuExitMode != -1) {
                            this.menuExitMode = 1;
                        }
                        this.menuHeaderStatic = false;
                        if (!animateMenu) {
                            this.menuSlide = this.barHeight;
                        }
                    }
                }
                if (this.menuTimeoutOn && this.menuTimeout < currentTime()) {
                    closeRequested = true;
                    returnValue = -1;
                    this.softkeyPressTimer = 1;
                    this.softkeyPressed = 1;
                    this.menuHeaderStatic = false;
                }
                if (!closeRequested) {
                    switch (this.menuWaitMode) {
                        case 1:
                            if (!bluetooth.isHostDone()) break;
                            returnValue = bluetooth.isHostConnected() ? 1 : -1;
                            closeRequested = true;
                            break;
                        case 2:
                            if (!bluetooth.isInquiryDone()) break;
                            returnValue = bluetooth.hasDevices() ? 1 : -1;
                            closeRequested = true;
                            break;
                        case 3:
                            if (!bluetooth.isClientDone()) break;
                            returnValue = bluetooth.isClientConnected() ? 1 : -1;
                            closeRequested = true;
                            break;
                        case 4:
                            if (!pollTrackChoice()) break;
                            returnValue = this.btTrackChoice;
                            closeRequested = true;
                    }
                }
                if (closeRequested && (!animateMenu || this.menuSlide >= this.barHeight || this.menuExitMode <= 0)) break;
                if (this.sound.getPlayState() == -1) {
                    this.sound.play(3);
                }
                if (!this.paused) continue;
                this.paused = false;
                clearKeys();
            }
            setTextEntryMode(false);
            this.screenMode = menuOpenScreenMode;
            return returnValue;
        }
        finally {
            Trace.out(79, in);
        }
    }

    void setMenuTimeout(long time) {
        this.menuTimeoutOn = true;
        this.menuTimeout = time;
    }

    void addMenuItem(String text, int value) {
        addMenuEntry(text, null, value, false);
    }

    void addTextFieldMenuItem(String prefix, String value, int action, int maxLength) {
        long in = Trace.in(80);
        try {
            if (value == null) value = "";
            int oldItemCount = this.menuItemCount;
            addMenuEntry(prefix + value, null, action, false);
            if (oldItemCount < this.menuItemCount) {
                this.menuTextEditable[oldItemCount] = true;
                this.menuTextPrefix[oldItemCount] = prefix;
                this.menuTextValue[oldItemCount] = value;
                this.menuTextLimit[oldItemCount] = Math.max(1, maxLength);
            }
        }
        finally {
            Trace.out(80, in);
        }
    }

    private void beginMenuTextEdit(int index) {
        long in = Trace.in(81);
        try {
            if (index < 0 || index >= this.menuItemCount || !this.menuTextEditable[index]) return;
            this.editingMenuIndex = index;
            this.editBuffer = this.menuTextValue[index] == null ? "" : this.menuTextValue[index];
            this.lastMenuInputValue = null;
            this.textInputCancelled = false;
            this.textEditing = true;
            setTextEntryMode(true);
            clearKeys();
            consumeTextInput(EMPTY_TEXT_INPUT);
        }
        finally {
            Trace.out(81, in);
        }
    }

    String editTextInGame(String title, String prefix, String value, int maxLength) {
        long in = Trace.in(82);
        try {
            this.beginMenu(title);
            this.menuSlideEnabled = 0;
            this.addTextFieldMenuItem(prefix, value, 0, maxLength);
            this.startTextEditingOnMenuOpen = true;
            int result = this.runMenu(0);
            this.startTextEditingOnMenuOpen = false;
            // A cancelled menu returns null.
            return result < 0 ? null : this.lastMenuInputValue;
        }
        finally {
            Trace.out(82, in);
        }
    }

    void addIconMenuItem(String text, Image icon, int value, boolean disabled) {
        addMenuEntry(text, icon, value, disabled);
    }

    void addMenuEntry(String text, Image icon, int value, boolean disabled) {
        long in = Trace.in(83);
        try {
            if (this.menuItemCount < this.menuItems.length) {
                this.menuItems[this.menuItemCount] = text;
                this.menuIcons[this.menuItemCount] = icon;
                this.menuValues[this.menuItemCount] = value;
                this.menuDisabled[this.menuItemCount] = disabled;
                this.menuItemCount++;
                if (icon != null) {
                    this.hasMenuIcons = true;
                }
            }
        }
        finally {
            Trace.out(83, in);
        }
    }

    void beginMenu(String title) {
        long in = Trace.in(84);
        try {
            this.mainMenuTag = false;
            if (this.menuItems == null) {
                this.menuItems = new String[MENU_CAPACITY];
                this.menuTextEditable = new boolean[MENU_CAPACITY];
                this.menuTextPrefix = new String[MENU_CAPACITY];
                this.menuTextValue = new String[MENU_CAPACITY];
                this.menuTextLimit = new int[MENU_CAPACITY];
                this.menuValues = new int[MENU_CAPACITY];
                this.menuIcons = new Image[MENU_CAPACITY];
                this.menuDisabled = new boolean[MENU_CAPACITY];
            }
            this.showLeftSoftkey = true;
            this.leftSoftkeyLabel = Texts.select;
            this.showRightSoftkey = true;
            this.rightSoftkeyLabel = Texts.back;
            this.menuSlide = Platform.areUiAnimationsEnabled() ? this.barHeight : 0;
            this.softkeyPressTimer = 0;
            this.softkeyPressed = 0;
            this.showCarPreview = 0;
            this.showTextBlock = 0;
            this.menuItemCount = 0;
            this.textEditing = false;
            setTextEntryMode(false);
            this.editingMenuIndex = -1;
            this.startTextEditingOnMenuOpen = false;
            this.lastMenuInputValue = null;
            this.textInputCancelled = false;
            for (int i = 0; i < this.menuTextEditable.length; i++) {
                this.menuTextEditable[i] = false;
                this.menuTextPrefix[i] = "";
                this.menuTextValue[i] = "";
                this.menuTextLimit[i] = 0;
            }
            this.menuStyle = 0;
            this.hideTitleText = 0;
            this.menuSlideEnabled = 1;
            this.menuExitMode = 1;
            this.showTitleBackground = 1;
            this.menuTimeoutOn = false;
            this.menuWaitMode = 0;
            this.showArrows = true;
            this.menuTitle1 = title;
            this.menuTitle2 = null;
            if (title != null && this.fontBold.stringWidth(title) >= this.width) {
                this.layoutText(0, 0, this.width - 1, this.height, title, true);
                this.menuTitle1 = this.textLines[0];
                this.menuTitle2 = this.textLines[1];
            }
            this.hasMenuIcons = false;
        }
        finally {
            Trace.out(84, in);
        }
    }

    void drawTextBlock(Graphics g, int color) {
        int y = this.textTop + this.textOffsetY;
        if (this.menuSlide != 0) {
            return;
        }
        for (int i = 0; i < this.visibleTextLines; ++i) {
            int anchor = 4;
            int x = 0;
            int textColor = color;
            if (this.rainbowText) {
                anchor = 0;
                if (Texts.rightToLeft) {
                    anchor = 8;
                    x = 4;
                }
                textColor = this.rainbowColors[(this.rainbowPhase + i) % 10];
            }
            this.drawText(g, x, y + 1, this.textLines[this.textScroll + i], textColor, anchor | 1);
            y += this.fontBoldHeight;
        }
        // The rainbow colours only cycle when UI animations are enabled.
        if (Platform.areUiAnimationsEnabled()) {
            this.rainbowPhase += 1;
        }
        if (this.totalTextLines > this.visibleTextLines) {
            int trackHeight = this.textBottom - this.textTop;
            int thumbTop = trackHeight * this.textScroll / this.totalTextLines;
            int thumbBottom = trackHeight * (this.textScroll + this.visibleTextLines) / this.totalTextLines;
            g.setColor(color);
            g.fillRect(this.textRight + 2, this.textTop + thumbTop, 2, thumbBottom - thumbTop);
        }
        int wheel = consumePointerWheel();
        if (wheel != 0) {
            this.textScroll = Math.max(0, Math.min(Math.max(0, this.totalTextLines - this.visibleTextLines),
                    this.textScroll + wheel));
        }
        int keys = this.readKeys();
        if ((keys & 2) != 0 && this.textScroll > 0) {
            --this.textScroll;
        }
        if ((keys & 0x40) != 0 && this.textScroll < this.totalTextLines - this.visibleTextLines) {
            ++this.textScroll;
        }
    }

    int layoutText(int leftX, int topY, int rightX, int bottomY, String text, boolean bidirectional) {
        this.rainbowText = false;
        this.textLeft = leftX;
        this.textTop = topY;
        this.textRight = rightX;
        this.textBottom = bottomY;
        this.textLines = new String[TEXT_CAPACITY];
        this.lineWidths = new int[TEXT_CAPACITY];
        this.lineLengths = new int[TEXT_CAPACITY];
        int maxWidth = this.textRight - this.textLeft;
        this.visibleTextLines = (this.textBottom - this.textTop) / this.fontBoldHeight;
        this.totalTextLines = 0;
        int remainingLength;
        while ((remainingLength = this.wrapLine(text, maxWidth)) > 0) {
            text = text.substring(remainingLength);
        }
        if (this.visibleTextLines > this.totalTextLines) {
            this.visibleTextLines = this.totalTextLines;
        }
        this.textScroll = 0;
        if (Texts.rightToLeft && bidirectional) {
            int left = 0;
            int right = this.totalTextLines - 1;
            while (left < right) {
                String swapTemp = this.textLines[left];
                this.textLines[left] = this.textLines[right];
                this.textLines[right] = swapTemp;
                int widthTemp = this.lineWidths[left];
                this.lineWidths[left] = this.lineWidths[right];
                this.lineWidths[right] = widthTemp;
                int lengthTemp = this.lineLengths[left];
                this.lineLengths[left] = this.lineLengths[right];
                this.lineLengths[right] = lengthTemp;
                ++left;
                --right;
            }
        }
        this.textOffsetY = (this.textBottom - this.textTop - this.visibleTextLines * this.fontBoldHeight) / 2;
        return this.totalTextLines - this.visibleTextLines;
    }

    int wrapLine(String text, int maxWidth) {
        int i = 0;
        int lastSplit = -1;
        int splitWidth = 0;
        while (true) {
            char currentChar = i >= text.length() ? '\u0000' : text.charAt(i);
            if (currentChar == ' ' || currentChar == '\u0000' || currentChar == '|' || currentChar == '-'
                    || currentChar == '\n') {
                String line = text.substring(0, i);
                int lineWidth = this.fontBold.stringWidth(line);
                if (lineWidth > maxWidth) {
                    if (lastSplit == -1) {
                        // No break point fits, so the word itself is cut.
                        lastSplit = i;
                        do {
                            String prefix = line.substring(0, lastSplit);
                            splitWidth = this.fontBold.stringWidth(prefix);
                            --lastSplit;
                        } while (splitWidth > maxWidth);
                    }
                    if (this.totalTextLines < this.textLines.length) {
                        this.textLines[this.totalTextLines] = text.substring(0, lastSplit);
                        this.lineLengths[this.totalTextLines] = lastSplit;
                        this.lineWidths[this.totalTextLines] = splitWidth;
                        ++this.totalTextLines;
                    }
                    return lastSplit;
                }
                if (currentChar == '\u0000' || currentChar == '|' || currentChar == '\n') {
                    if (this.totalTextLines < this.textLines.length) {
                        this.textLines[this.totalTextLines] = text.substring(0, i);
                        this.lineLengths[this.totalTextLines] = i;
                        this.lineWidths[this.totalTextLines] = lineWidth;
                        ++this.totalTextLines;
                    }
                    if (currentChar == '\u0000') {
                        return -1;
                    }
                    return i + 1;
                }
                lastSplit = i;
                splitWidth = lineWidth;
            }
            ++i;
        }
    }

    void showTextScreen(String titleText, String bodyText, long timeoutMillis, int okEnabled) {
        long in = Trace.in(85);
        try {
            this.layoutText(2, this.barHeight + 2, this.width - 5, this.height - this.barHeight - 3, bodyText, true);
            this.beginMenu(titleText);
            this.addMenuItem("", 0);
            if (okEnabled == 0) {
                this.showLeftSoftkey = false;
            } else {
                this.leftSoftkeyLabel = Texts.ok;
                this.rightSoftkeyLabel = "";
            }
            this.showTextBlock = 1;
            if (timeoutMillis > 0L) {
                this.setMenuTimeout(timeoutMillis);
            }
            this.runMenu(0);
        }
        finally {
            Trace.out(85, in);
        }
    }

}
