package com.nokia.mid.appl.mitatra;
import java.util.Arrays;
import java.util.Comparator;
import javax.microedition.lcdui.Graphics;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

class RallyGame extends BaseCanvas implements Runnable
{
    SoundManager sound;

    Texts textsInstance;
    SaveData saveData;
    Graphics graphics;

    String debugText;
    boolean mainMenuTag;

    int menuSlideEnabled;
    String rightSoftkeyLabel;
    String leftSoftkeyLabel;
    int loadedScreen = -1;
        
    private void resolutionSettingsMenu()
    {
        long in = Trace.in(626);
        try
        {
            final int[][] res = Platform.RESOLUTIONS;
            // Sort indices by pixel count, then width, so the list reads
            // smallest to largest.
            Integer[] order = new Integer[res.length];
            for (int i = 0; i < order.length; i++) order[i] = Integer.valueOf(i);
            Arrays.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b)
                {
                    long inCompare = Trace.in(625);
                    try
                    {
                        // Cast to long before multiplying so a large width times height cannot
                        // overflow int.
                        long pa = (long) res[a.intValue()][0] * res[a.intValue()][1];
                        long pb = (long) res[b.intValue()][0] * res[b.intValue()][1];
                        if (pa != pb) return pa < pb ? -1 : 1;
                        // Equal pixel counts are ordered by width, so 600 x 800 comes before 800 x
                        // 600 (both 480000). Identical entries compare as 0.
                        return res[a.intValue()][0] - res[b.intValue()][0];
                    }
                    finally
                    {
                        Trace.out(625, inCompare);
                    }
                }
            });
            int cur = Platform.resolutionIndex();
            beginMenu(Lang.t("Resolution"));
            menuSlideEnabled = 0;
            for (int i = 0; i < order.length; i++)
            {
                // Each item keeps its index in Platform.RESOLUTIONS, not its sorted position, so
                // the pick can go straight to Platform.configure.
                int idx = order[i].intValue();
                addMenuItem(res[idx][0] + " x " + res[idx][1]
                        + (idx == cur ? Lang.t("  [selected]") : ""), idx);
            }
            addMenuItem(Lang.t("Back"), res.length);
            int pick = runMenu(cur);
            // Back returns res.length and fails this range check. Choosing the current resolution
            // also changes nothing.
            if (pick >= 0 && pick < res.length && pick != cur)
            {
                Platform.configure(pick, Platform.fpsIndex(),
                                   Platform.isFullscreen(), Platform.isShowFps());
                Platform.save();
                Platform.applyResolution();
                // Size and graphics are read again after the resolution changes, because the old
                // values belong to the previous surface.
                width = getWidth();
                height = getHeight();
                graphics = getGraphics();
                // Sets loadedScreen back to its starting value before screen 2 is loaded at the
                // new size.
                loadedScreen = -1;
                loadScreen(2, 0);
            }
        }
        finally
        {
            Trace.out(626, in);
        }
    }

    private void fpsSettingsMenu()
    {
        long in = Trace.in(103);
        try
        {
            int pick = 0;
            // Loops until a value is applied or the menu is left; a cancelled
            // or invalid custom entry reopens the menu.
            while (true)
            {
                int cur = Platform.currentFpsLimit();
                beginMenu(Lang.t("Frame rate limit"));
                menuSlideEnabled = 0;
                int matchingListed = -1;
                for (int i = 0; i < Platform.FPS_VALUES.length; i++)
                {
                    int v = Platform.FPS_VALUES[i];
                    if (v == cur) matchingListed = i;
                    // Values of zero or below are shown as Unlimited.
                    addMenuItem((v > 0 ? v + Lang.t(" FPS") : Lang.t("Unlimited"))
                            + (v == cur ? Lang.t("  [selected]") : ""), i);
                }
                int customIdx = Platform.FPS_VALUES.length;
                // The current value is shown here only when it matches none of the listed values.
                addMenuItem(Lang.t("Custom value...")
                        + (matchingListed < 0
                        ? "  [" + (cur > 0 ? cur + Lang.t(" FPS") : Lang.t("Unlimited"))
                        + Lang.t(" selected]") : ""), customIdx);
                addMenuItem(Lang.t("Back"), customIdx + 1);
                // Passing the previous pick keeps the cursor on the last choice when the menu
                // reopens. It starts on the first item.
                pick = runMenu(pick);
                if (pick < 0 || pick == customIdx + 1) return;
                if (pick >= 0 && pick < Platform.FPS_VALUES.length)
                {
                    Platform.setFpsLimit(Platform.FPS_VALUES[pick]);
                    return;
                }
                if (pick == customIdx)
                {
                    // A length of 4 fits the largest accepted value, 1000.
                    String edited = editTextInGame(Lang.t("Frame rate limit"),
                            Lang.t("Custom FPS (30-1000): "),
                            String.valueOf(cur), 4);
                    // A cancelled edit reopens the menu with no message.
                    if (edited == null) continue;
                    try
                    {
                        int fps = Integer.parseInt(edited.trim());
                        // Both limits are inclusive. Out-of-range numbers and unparsable text both
                        // reach the message below, then the menu reopens.
                        if (fps >= 30 && fps <= 1000)
                        {
                            Platform.setFpsLimit(fps);
                            return;
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        RLog.caught("RallyGame.fpsSettingsMenu", e);
                    }
                    showMessage(Lang.t("Invalid FPS limit"), Lang.t("Enter a whole number from 30 to 1000"));
                }
            }
        }
        finally
        {
            Trace.out(103, in);
        }
    }

    void drawFps(Graphics g)
    {
        long in = Trace.in(104);
        try
        {
            g.setColor(0);
            // A black band one bold-font height tall sits behind the white text so it stays
            // readable over the scene.
            g.fillRect(0, 0, width, fontBoldHeight);
            drawText(g, 0, 0, debugText, 0xffffff, 0);
        }
        finally
        {
            Trace.out(104, in);
        }
    }

    void continueMenu()
    {
        long in = Trace.in(105);
        try
        {
            beginMenu(Texts.continueQuestion);

            if (saveData.savedGameValid[0] != 0) addMenuItem(Texts.championship, 0);
            if (saveData.savedGameValid[1] != 0) addMenuItem(Texts.timeTrial,    1);

            rightSoftkeyLabel = Texts.no;
            leftSoftkeyLabel = Texts.yes;

            int mode = runMenu(0);
            // -1 means the menu was cancelled. Any other value is the item id 0 or 1 passed to
            // modeMenu.
            if (mode != -1)
            {
                modeMenu(true, mode);
            }
        }
        finally
        {
            Trace.out(105, in);
        }
    }

    @Override
    public void run()
    {
        long in = Trace.in(106);
        try
        {
        RLog.i("game", "MitaTra version 2.0-alpha65 (code 60) game thread started");
        int selected = 0;
        if (sound == null)
        {
            try
            {
                // If the full sound manager cannot be built, the plain SoundManager is used
                // instead, so sound is never null afterwards.
                sound = new RallySoundManager();
            }
            catch (Exception e)
            {
                RLog.caught("RallyGame.run", e);
                sound = new SoundManager();
            }
        }

        resetTimer();
        initFonts();
        textsInstance = new Texts();
        String prevLanguage = Platform.getLanguage();
        // A stored language that is not known counts as a first run. The detected language is used
        // and the language menu opens once.
        boolean firstRun = !Lang.isKnown(prevLanguage);
        Lang.set(firstRun ? Lang.detect() : prevLanguage);
        Texts.init(
                0,
                getKeyName(getKeyCode(8)),
                getKeyName(getKeyCode(2)),
                getKeyName(getKeyCode(5)),
                getKeyName(getKeyCode(1)),
                getKeyName(getKeyCode(6)),
                4,
                8);

        saveData = new SaveData(Texts.defaultPlayerName);

        // Each font height becomes the larger of the measured and saved values and is stored back,
        // so it never shrinks between runs.
        if (fontBoldHeight < saveData.fontHeightBold) fontBoldHeight = saveData.fontHeightBold;
        saveData.fontHeightBold = fontBoldHeight;
        if (fontSmallHeight < saveData.fontHeightSmall) fontSmallHeight = saveData.fontHeightSmall;
        saveData.fontHeightSmall = fontSmallHeight;

        sound.setEnabled(saveData.soundLevel != 0);

        while (midlet.splashShowing) // wait for hiding logo
        {
            sleep(50);
        }

        loadScreen(1, -1);
        sound.play(3);

        loadScreen(2, 0);
        display.setCurrent(this);
        clearKeys();

        if (firstRun)
        {
            loadScreen(2, 0);
            languageMenu(true);
        }

        while (true)
        {
            loadScreen(2, 0);
            beginMenu(null);
            mainMenuTag = true;
            if (saveData.savedGameValid[0] != 0 || saveData.savedGameValid[1] != 0)
            {
                addMenuItem(Texts.continueText, 8);
                // Continue is preselected when a saved game exists. Otherwise selected keeps the
                // previous menu result, so the cursor returns to the last entry.
                selected = 8;
            }

            addMenuItem(Texts.newGame, 0);
            addMenuItem(Texts.multiplayer, 6);
            addMenuItem(Texts.highScores, 3);
            addMenuItem(Lang.t("Add-ons"), 9);
            addMenuItem(Lang.t("Map Editor"), 10);
            addMenuItem(Lang.t("Car Builder"), 11);
            addMenuItem(Texts.settings, 4);
            addMenuItem(Texts.instructions, 5);

            rightSoftkeyLabel = Texts.exit;
            selected = runMenu(selected);

            switch (selected)
            {
                case -1:
                    sound.stop();
                    midlet.exitApp();
                    break;

                case 0:
                    modeMenu(false, -1);
                    break;

                case 8:
                    continueMenu();
                    break;

                case 3:
                    highScoresMenu();
                    break;

                case 4:
                    settingsMenu();
                    break;

                case 9:
                    addonsMenu();
                    break;

                case 10:
                    mapEditorMenu(null);
                    break;

                case 11:
                    carEditorMenu(null);
                    break;

                case 5:
                    showTextScreen(Texts.instructionsTitle,
                            HelpPages.all(Arrays.copyOf(Texts.helpPages, 6), Texts.rightToLeft), 0L, 0);
                    break;

                case 6:
                    bluetoothMenu();
                    break;
            }
        }
        }
        finally
        {
            Trace.out(106, in);
        }
    }
}
