/*
 * Runs a modal add-on manager screen with three tabs, one each for map, car and wheel packs. run()
 * loops on rendering, then mouse wheel, click or hover, then key input, while draw() repaints the
 * screen and rebuilds every hitbox list on each frame. click() and hover() therefore always test
 * the boxes of the last drawn frame. Scroll offset, selection and the expanded row are kept per
 * tab, and rows holds only the current tab's packs, refetched by reload(). Actions such as
 * toggling, deleting and importing go through AddonManager, then call back into the game to
 * refresh its cars and reload the list.
 */
package com.nokia.mid.appl.mitatra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

/**
 * Add-on manager: a scrolling full-screen list with three tabs (MAPS,
 * CARS, WHEELS), touch-friendly ON/OFF toggles, a delete button with
 * confirmation and a "how to make an add-on" help screen.
 */
final class AddonUi {

    /**
     * Tab indices double as indices into scroll, sel, open and tabBox, and are passed to
     * AddonManager.ofKind to fetch a tab's packs.
     */
    static final int TAB_MAPS   = 0;
    static final int TAB_CARS   = 1;
    static final int TAB_WHEELS = 2;

    private static final int YEL       = -86;
    private static final int DIM       = -4737097;
    private static final int OK        = -86;
    private static final int OFF       = -4737097;
    private static final int BAD       = -86;
    private static final int PANEL     = 1442840575;
    private static final int PANEL_SEL = -1711276033;
    private static final int LINE      = -86;
    private static final int WHITE     = -1;

    private static final String[] TAB_NAMES = { "MAPS", "CARS", "WHEELS" };

    private final RallyGame g;

    /**
     * The screen opens on the CARS tab, and the tab stays as it was between rows and reload().
     */
    private int tab = TAB_CARS;
    /**
     * Per-tab state: scroll is the pixel offset into the list, sel is the highlighted row index,
     * and open is the file of the one expanded row or null.
     */
    private int[]    scroll = new int[3];
    private int[]    sel    = new int[3];
    private String[] open   = new String[3];          // detail-offene Zeile (Datei)
    /**
     * Packs of the current tab only; every index stored in a hitbox refers to this list as it was
     * when the frame was drawn.
     */
    private List<AddonPack> rows = new ArrayList<AddonPack>();
    /**
     * contentH is the list height measured by the last draw(); fh and sh are the bold and small
     * font heights cached by draw() and used by every row height calculation, and they stay 0
     * until the first frame.
     */
    private int contentH, fh, sh;

    // Hitboxen des aktuellen Frames
    private final int[][] tabBox = new int[3][4];
    /**
     * Each row-related box is {x, y, w, h, rowIndex}; these lists are cleared and refilled in
     * draw(), and only rows that overlap the visible area get entries.
     */
    private final ArrayList<int[]> rowBox    = new ArrayList<int[]>(); // Zeile {x,y,w,h,idx}
    private final ArrayList<int[]> toggleBox = new ArrayList<int[]>(); // ON/OFF-Kaestchen
    private final ArrayList<int[]> deleteBox = new ArrayList<int[]>(); // Loesch-Button
    private final ArrayList<int[]> offBtnBox = new ArrayList<int[]>(); // grosser OFF/ON-Button
    /**
     * Single boxes are {x, y, w, h} and are overwritten in place each frame.
     */
    private int[] helpBox = new int[4];
    private int[] addBox  = new int[4];
    private int[] backBox = new int[4];
    /**
     * Vertical pixel bounds of the scrolling list area, set in draw() and used for clipping,
     * scroll limits and click filtering.
     */
    private int listTop, listBottom;

    private String toast;
    private long   toastUntil;

    AddonUi(RallyGame g) { this.g = g; }

    /**
     * Blocks until the user leaves; it saves the caller's screenMode and restores it in the
     * finally block so an exception cannot leave the game in this screen's mode.
     */
    void run() {
        long t0 = Trace.in(301);
        try {
            int prev = g.screenMode;
            g.beginMenu(Lang.t("Add-ons"));
            g.menuHeaderStatic = false;
            g.menuSlide = 0;
            g.screenMode = 2;
            // Registering here is how the game reaches this screen; the nested finally unregisters
            // it on every exit path.
            g.addonUi = this;
            g.snapshotKeys();
            int[] pe = new int[4];
            // Reading once before the loop drains input that arrived before the screen opened, so
            // it cannot act as a click on the first frame.
            g.pollPointerEvents(pe);        // anstehende Zeiger-Ereignisse verwerfen
            try {
                reload();
                while (true) {
                    g.redrawBackground = true;
                    g.arrowBlink = Platform.areUiAnimationsEnabled() ? (g.arrowBlink + 1) % 6 : 0;
                    g.renderFrame();
                    int keys = g.pollNewKeys();
                    // As used here, bit 0x01 is a pointer move at pe[0],pe[1], 0x02 a click at
                    // pe[2],pe[3] and 0x04 a wheel movement; a click in the same frame suppresses
                    // hover handling.
                    int ev = g.pollPointerEvents(pe);
                    // Mausrad scrollt die Liste (fh + 2 Pixel pro Raste)
                    int wheel = 0;
                    if ((ev & 0x04) != 0) wheel = g.consumePointerWheel();
                    if (wheel != 0) scrollBy(wheel * (fh + 2));
                    if ((ev & 0x02) != 0) {
                        if (click(pe[2], pe[3]) == -1) return;
                    } else if ((ev & 0x01) != 0) {
                        hover(pe[0], pe[1]);
                    }
                    // Keys are handled after pointer input, so a click that exits returns before
                    // any keys from the same frame are looked at.
                    if (keys != 0 && key(keys) == -1) return;
                    if (g.paused) { g.paused = false; g.clearKeys(); }
                }
            } finally {
                g.addonUi = null;
                g.screenMode = prev;
                g.redrawBackground = true;
            }
        } finally {
            Trace.out(301, t0);
        }
    }

    /** Mauszeiger/Touch ueber der Liste hebt den Eintrag hervor. */
    private void hover(int mx, int my) {
        // Moving the pointer only changes the highlight; it never scrolls or expands anything.
        int[] r = hit(rowBox, mx, my);
        if (r != null) sel[tab] = r[4];
    }

    /**
     * Welcher Hitbox-Eintrag liegt unter dem Zeiger. Die zuletzt
     * eingetragene passende Box gewinnt, daher geht die Liste rueckwaerts.
     */
    private static int[] hit(List<int[]> boxes, int mx, int my) {
        long t0 = Trace.in(303);
        try {
            // Scanning from the end gives the most recently added matching box, which is the one
            // drawn on top.
            for (int i = boxes.size() - 1; i >= 0; i--) {
                int[] b = boxes.get(i);
                if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) return b;
            }
            return null;
        } finally {
            Trace.out(303, t0);
        }
    }

    /**
     * Half-open test: a box {10,20,30,5} covers x 10..39 and y 20..24.
     */
    private static boolean in(int[] r, int mx, int my) {
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /** @return -1 zum Verlassen */
    private int click(int mx, int my) {
        long t0 = Trace.in(304);
        try {
            // Tabs, back and "+ ZIP" sit outside the list area, so they are checked before the
            // listTop/listBottom filter that follows.
            for (int i = 0; i < 3; i++) if (in(tabBox[i], mx, my)) {
                if (tab != i) switchTab(i);
                return 0;
            }
            if (in(backBox, mx, my)) return -1;
            if (in(addBox, mx, my))  { addZip(); return 0; }
            // Partly scrolled-out rows keep boxes reaching beyond the clip area; this filter stops
            // clicks on their hidden parts. The help button lies inside the list, so it also only
            // reacts there.
            if (my < listTop || my >= listBottom) return 0;
            // Knoepfe einer Zeile haben Vorrang vor der Zeile selbst
            int[] r;
            // Delete and the large ON/OFF button come before the checkbox and row body because
            // their boxes overlap the row box; every hit also moves the selection to that row.
            if ((r = hit(deleteBox, mx, my)) != null) { sel[tab] = r[4]; deleteRow(r[4]);  return 0; }
            if ((r = hit(offBtnBox, mx, my)) != null) { sel[tab] = r[4]; toggleRow(r[4]);  return 0; }
            if ((r = hit(toggleBox, mx, my)) != null) { sel[tab] = r[4]; toggleRow(r[4]);  return 0; }
            if ((r = hit(rowBox, mx, my))    != null) { sel[tab] = r[4]; expandRow(r[4]);  return 0; }
            if (in(helpBox, mx, my)) help();
            return 0;
        } finally {
            Trace.out(304, t0);
        }
    }

    /** @return -1 zum Verlassen */
    private int key(int keys) {
        // Bit 0x200 exits, 0x04 and 0x20 cycle tabs, 0x02 and 0x40 move the selection within
        // bounds, and 0x100 acts on the selected row; only the first matching branch runs per
        // call.
        long t0 = Trace.in(305);
        try {
            if ((keys & 0x200) != 0) return -1;
            if      ((keys & 0x04) != 0) switchTab(tab - 1);
            else if ((keys & 0x20) != 0) switchTab(tab + 1);
            else if ((keys & 0x02) != 0 && sel[tab] > 0) {
                sel[tab]--;
                ensureVisible();
            } else if ((keys & 0x40) != 0 && sel[tab] < rows.size() - 1) {
                sel[tab]++;
                ensureVisible();
            } else if ((keys & 0x100) != 0 && !rows.isEmpty()) {
                // ENTER = Details, ein zweites ENTER schaltet ON/OFF
                AddonPack p = rows.get(sel[tab]);
                // A second activation on the row that is already open toggles it instead of
                // collapsing it; a pack with a null file can never be open, so it only reaches
                // expandRow.
                if (p.file != null && p.file.equals(open[tab])) toggleRow(sel[tab]);
                else expandRow(sel[tab]);
            }
            return 0;
        } finally {
            Trace.out(305, t0);
        }
    }

    // -- Laden / Tabs ---------------------------------------------------

    private void reload() {
        // Rescans on every tab switch or change, so the list reflects disk state, not a cached
        // copy.
        long t0 = Trace.in(302);
        try {
            AddonManager.rescan();
            rows = AddonManager.ofKind(tab);
            // Clamps a selection that points past a shrunken list; an empty list leaves sel at 0,
            // which is why key() checks rows.isEmpty() before indexing.
            if (sel[tab] >= rows.size()) sel[tab] = Math.max(0, rows.size() - 1);
            // Uses contentH from the previous frame; draw() measures the new height and clamps
            // again.
            clampScroll();
        } finally {
            Trace.out(302, t0);
        }
    }

    /**
     * Wraps around in both directions: -1 becomes WHEELS and 3 becomes MAPS.
     */
    private void switchTab(int t) {
        if (t < 0) t = TAB_WHEELS;
        if (t > TAB_WHEELS) t = TAB_MAPS;
        tab = t;
        reload();
    }

    // -- Aktionen: Detail auf-/zuklappen, ON/OFF, Loeschen, Import ------

    /** Eintrag-Body antippen: Detail auf-/zuklappen (nur ein Eintrag offen). */
    private void expandRow(int idx) {
        long t0 = Trace.in(306);
        try {
            if (idx < 0 || idx >= rows.size()) return;
            String f = rows.get(idx).file;
            // Tapping the open row collapses it, and tapping another replaces it, so at most one
            // row per tab is expanded.
            open[tab] = (f != null && f.equals(open[tab])) ? null : f;
        } finally {
            Trace.out(306, t0);
        }
    }

    /**
     * Turns a pack on or off; a pack with a load error is never toggled, and a toast shows its
     * error instead.
     */
    private void toggleRow(int idx) {
        long t0 = Trace.in(307);
        try {
            if (idx < 0 || idx >= rows.size()) return;
            AddonPack p = rows.get(idx);
            if (p.error != null) { toast(Lang.t("Error: ") + p.error); return; }
            AddonManager.setEnabled(p, !p.enabled);
            // Called after every successful toggle so the game's car list matches the new enabled
            // set.
            g.refreshLocalCars();
            // Karten-Add-on: Hinweis, dass es in den Streckenlisten vorne steht
            if (p.mapOnly) toast(p.enabled ? Lang.t("Map on: it is first in the track lists") : Lang.t("Map off"));
        } finally {
            Trace.out(307, t0);
        }
    }

    /**
     * Asks for confirmation, then deletes the pack, refreshes the game's cars and reloads the
     * list.
     */
    private void deleteRow(int idx) {
        long t0 = Trace.in(308);
        try {
            if (idx < 0 || idx >= rows.size()) return;
            AddonPack p = rows.get(idx);
            // Unregistering the screen during the confirm dialog lets it draw on its own; the
            // finally block restores registration and screenMode 2 even if confirm throws.
            g.addonUi = null;                           // Dialog als freistehendes Overlay
            boolean ok;
            try {
                ok = g.confirm(Lang.t("Delete \"") + p.name + Lang.t("\" completely?"));
            } finally {
                g.addonUi = this;
                g.screenMode = 2;
            }
            g.redrawBackground = true;
            if (!ok) return;
            // The game's car caches are refreshed even when deletion fails, and the failure is
            // reported only through a toast and the log.
            boolean deleted = AddonManager.delete(p);
            g.refreshLocalCars();
            g.evictUnusedAddonCars();
            RLog.i("addon", "ui delete '" + p.name + "' ok=" + deleted);
            if (!deleted) toast(Lang.t("Could not delete file ") + p.file);
            // The expanded row is cleared because its file may no longer exist and indices shift
            // after reload.
            open[tab] = null;
            reload();
        } finally {
            Trace.out(308, t0);
        }
    }

    private void addZip() {
        long t0 = Trace.in(309);
        try {
            // Records the files known before importing, so that after the rescan a pack counts as
            // new only if its file was not in this set.
            HashSet<String> before = new HashSet<String>();
            for (AddonPack p : AddonManager.snapshot()) before.add(p.file);
            int added = Platform.importAddons();
            RLog.i("addon", "import: " + added + " zip(s) added");
            AddonManager.rescan();

            // Neu importierte Zips direkt aktiv schalten und ihren Tab zeigen.
            for (AddonPack p : AddonManager.snapshot()) {
                // Only new, error-free, disabled packs are auto-enabled; when several arrive, each
                // one opens its details in its own tab, and the last one processed decides the
                // active tab.
                if (p.error == null && !p.enabled && p.file != null && !before.contains(p.file)) {
                    AddonManager.setEnabled(p, true);
                    // The tab is assigned directly, not through switchTab; the reload() below then
                    // fetches that tab's rows.
                    tab = AddonManager.kindOf(p);
                    open[tab] = p.file;                 // Details sofort aufgeklappt
                }
            }
            g.refreshLocalCars();
            reload();
            // Re-baselines key state after the import so keys held or changed during it do not act
            // on the list.
            g.snapshotKeys();                           // Tastenstand nach dem Import neu aufnehmen
        } finally {
            Trace.out(309, t0);
        }
    }

    // -- "Wie mache ich ein Add-on?" -------------------------------------

    private void help() {
        long t0 = Trace.in(310);
        try {
            // Same pattern as the delete confirmation: the screen is unregistered while the text
            // screen is shown and fully restored afterwards, including a fresh key snapshot.
            g.addonUi = null;                           // Hilfetext als freistehendes Overlay
            try {
                g.showTextScreen(Lang.t("How to make an add-on"), Lang.t("An add-on is a zip archive. Put it into the add-ons folder:|") + shownDir() + Lang.t("|or tap \"+ ZIP\".||Inside the zip:|addon.properties - name=, author=, description=, type=car|wheels|map, base=1..4, speed=, accel=, steer=, steerMax=, grip=|car.syn - your own 3D model (optional)|car.png - car skin (side 16/32/64/128/256..., max 1024)|wheel.png - wheel skin (same), wheel.syn - wheel model||type=wheels - wheels only: fitted to any of your cars, one wheels pack at a time, visible in multiplayer too.|type=map - custom map (PLACEHOLDER: the pack is listed in the MAPS tab, but the game cannot load it yet).||An enabled car appears in the car select screen. In multiplayer everybody sees it: the zip is sent to the opponent automatically."), 0L, 0);
            } finally {
                g.addonUi = this;
                g.screenMode = 2;
                g.redrawBackground = true;
                g.snapshotKeys();
            }
        } finally {
            Trace.out(310, t0);
        }
    }

    /** Ordner-Pfad, $HOME als "~" abgekuerzt. */
    private static String shownDir() {
        // Example: home "/home/u" and folder "/home/u/addons" give "~/addons"; a home of length 1
        // or less, such as "/", is never abbreviated, and backslashes always become forward
        // slashes.
        long t0 = Trace.in(327);
        try {
            String d = String.valueOf(AddonManager.dir());
            String home = System.getProperty("user.home");
            if (home != null && home.length() > 1 && d.startsWith(home)) d = "~" + d.substring(home.length());
            return d.replace('\\', '/');
        } finally {
            Trace.out(327, t0);
        }
    }

    /**
     * The toast is shown for 3.5 seconds; draw() clears it once that time has passed, and a new
     * toast replaces the current one.
     */
    private void toast(String s) { toast = s; toastUntil = System.currentTimeMillis() + 3500; }

    // -- Scrollen --------------------------------------------------------

    private void scrollBy(int dy) {
        // One wheel notch moves by fh + 2 pixels, as set in run(); clamping follows immediately.
        scroll[tab] += dy;
        clampScroll();
    }

    private void clampScroll() {
        long t0 = Trace.in(311);
        try {
            // Example: contentH 300 and a 200-pixel view allow scroll 0..100; content shorter than
            // the view pins scroll at 0.
            int view = Math.max(0, listBottom - listTop);
            int max  = Math.max(0, contentH - view);
            if (scroll[tab] > max) scroll[tab] = max;
            if (scroll[tab] < 0)   scroll[tab] = 0;
        } finally {
            Trace.out(311, t0);
        }
    }

    /** Haelt die selektierte Zeile im sichtbaren Bereich. */
    private void ensureVisible() {
        long t0 = Trace.in(312);
        try {
            // y is the top of the selected row in list coordinates, the sum of the heights of all
            // rows above it, each including any expanded details.
            int y = 0;
            for (int i = 0; i < sel[tab] && i < rows.size(); i++) y += rowHeight(rows.get(i));
            int h = sel[tab] < rows.size() ? rowHeight(rows.get(sel[tab])) : 0;
            int view = listBottom - listTop;
            // Scrolls just far enough: a row above the view aligns to the top, and a row below it
            // aligns to the bottom. With view 200, row y 250 and h 32, scroll becomes 82.
            if (y < scroll[tab])             scroll[tab] = y;
            else if (y + h > scroll[tab] + view) scroll[tab] = y + h - view;
            clampScroll();
        } finally {
            Trace.out(312, t0);
        }
    }

    // -- Zeichnen --------------------------------------------------------

    private boolean isOpen(AddonPack p) {
        return p.file != null && p.file.equals(open[tab]);
    }

    /**
     * Height of a collapsed row body: a bold title line plus a small subtitle line plus 8 pixels
     * of padding.
     */
    private int baseRowH() { return fh + sh + 8; }

    /** Effektiver Speed-Anzeigewert (Fallback: Wert des Basis-Autos). */
    private int speedOf(AddonPack p) {
        long t0 = Trace.in(323);
        try {
            // A positive speed from the pack wins; otherwise base is clamped to 0..3 before
            // indexing, so base 7 uses statSpeed[3] and a negative base uses statSpeed[0].
            if (p.speed > 0) return p.speed;
            int base = Math.max(0, Math.min(3, p.base));
            return RallyGame.statSpeed[base];
        } finally {
            Trace.out(323, t0);
        }
    }

    /** Aufgeklappte Detailzeilen einer Zeile (bereits umgebrochen). */
    private List<String> detail(AddonPack p) {
        // Builds the expanded text of a row and wraps it to width; rowHeight() and drawRow() both
        // call it, so both agree on the line count.
        long t0 = Trace.in(324);
        try {
            ArrayList<String> raw = new ArrayList<String>();
            if (p.error != null) raw.add(Lang.t("Error: ") + p.error);
            if (p.author.length() > 0) raw.add(Lang.t("Author: ") + p.author);
            if (p.desc.length() > 0)   raw.add(p.desc);
            if (p.error == null) {
                if (p.mapOnly) {
                    raw.add("Custom map"
                            + (p.mapBin != null ? " (" + ((p.mapBin.length - 4) / 20) + Lang.t(" pieces)") : "")
                            + Lang.t(". When on it is listed first in Time Trial, Ghost Race and Multiplayer. Edit it in Map Editor > File > Open."));
                } else if (p.wheelsOnly) {
                    raw.add(Lang.t("Wheels: ")
                            + (p.wheelSyn != null ? "model" : "") + (p.wheelSyn != null && p.wheelPng != null ? " + " : "")
                            + (p.wheelPng != null ? "skin" : "") + Lang.t(". One wheels pack at a time."));
                } else {
                    raw.add(Lang.t("Base: car ") + (p.base + 1)
                            + (p.syn != null ? Lang.t(", own model") : "") + (p.skin != null ? Lang.t(", own skin") : ""));
                    raw.add(Lang.t("Speed ") + speedOf(p) + Lang.t("  accel x") + f1(p.accel));
                    raw.add(Lang.t("Steer x") + f1(p.steer) + Lang.t("  grip x") + f1(p.grip));
                }
            }
            // The size always rounds up by one KB: 500 bytes show 1 KB, and 2048 bytes show 3 KB.
            raw.add(Lang.t("File: ") + p.file + (p.zip != null ? " (" + (p.zip.length / 1024 + 1) + Lang.t(" KB)") : ""));
            ArrayList<String> out = new ArrayList<String>();
            // Matches the detail text area in drawRow: the row is w - 6 wide, and the text is
            // inset 6 on the left with room kept on the right.
            int maxW = g.width - 6 - 12;
            for (String r : raw) wrap(r, maxW, out);
            return out;
        } finally {
            Trace.out(324, t0);
        }
    }

    /** Bricht einen Text an Leerzeichen auf die Breite um; zu lange Woerter werden geteilt. */
    private void wrap(String s, int maxW, List<String> out) {
        // Fills each line greedily with whole words; a word wider than maxW is cut into pieces of
        // at least one character each, so the loop always ends.
        long t0 = Trace.in(325);
        try {
            Font f = g.fontSmall;
            String line = "";
            String[] words = s.split(" ");
            for (int i = 0; i < words.length; i++) {
                String w = words[i];
                String test = line.length() == 0 ? w : line + " " + w;
                if (f.stringWidth(test) <= maxW) { line = test; continue; }
                if (line.length() > 0) out.add(line);
                line = w;
                while (f.stringWidth(line) > maxW && line.length() > 1) { // Einzelwort zu lang
                    int cut = line.length() - 1;
                    while (cut > 1 && f.stringWidth(line.substring(0, cut)) > maxW) cut--;
                    out.add(line.substring(0, cut));
                    line = line.substring(cut);
                }
            }
            if (line.length() > 0) out.add(line);
        } finally {
            Trace.out(325, t0);
        }
    }

    private int rowHeight(AddonPack p) {
        long t0 = Trace.in(326);
        try {
            // The 3 extra pixels are the gap below each row panel, which is drawn rh - 3 tall.
            int h = baseRowH() + 3;
            if (isOpen(p)) {
                // Expanded rows add (sh + 1) per detail line, room for the ON/OFF button unless
                // the pack has an error, and 6 pixels. With fh 12, sh 9 and 4 lines, that is 29 +
                // 3 + 40 + 22 + 6 = 100.
                h += detail(p).size() * (sh + 1) + (p.error == null ? (fh + 10) : 0) + 6;
            }
            return h;
        } finally {
            Trace.out(326, t0);
        }
    }

    /** Zeichnet den ganzen Bildschirm und baut die Hitboxen des Frames neu auf. */
    void draw(Graphics gr) {
        // Besides painting, this sets fh, sh, listTop, listBottom, contentH and every hitbox, so
        // input handling and scroll clamping depend on it having run at least once.
        long t0 = Trace.in(314);
        try {
            fh = g.fontBoldHeight;
            sh = g.fontSmallHeight;
            int w = g.width;
            int h = g.height;
            int bar = g.barHeight;
            rowBox.clear();
            toggleBox.clear();
            deleteBox.clear();
            offBtnBox.clear();
            g.drawWide(gr, g.titleUpImage, 0);
            g.drawWide(gr, g.titleDownImage, h - bar);
            gr.setFont(g.fontBold);
            g.drawText(gr, 0, (bar - fh) / 2, Lang.t("Add-ons"), YEL, 5);

            // Tab-Leiste
            int ty = bar + 2;
            int th = fh + 6;
            int gap = 2;
            int[] tw = new int[3];
            int sum = 0;
            for (int t = 0; t < 3; t++) {
                tw[t] = g.fontBold.stringWidth(Lang.t(TAB_NAMES[t]));
                sum += tw[t];
            }
            // Spare width is split evenly over the tabs, with at least 2 pixels each. Example: w
            // 240 and total text width 150 give (240 - 8 - 150) / 3 = 27.
            int extra = Math.max(2, (w - 4 - gap * 2 - sum) / 3);
            int tx = 2;
            for (int t = 0; t < 3; t++) {
                int bw = tw[t] + extra;
                // The last tab absorbs rounding leftovers so the bar always ends 2 pixels before
                // the right edge.
                if (t == 2) bw = w - 2 - tx;               // letzter Tab fuellt bis zum Rand
                tabBox[t][0] = tx;
                tabBox[t][1] = ty;
                tabBox[t][2] = bw;
                tabBox[t][3] = th;
                boolean cur = t == tab;
                panel(gr, tx, ty, bw, th, cur ? PANEL_SEL : PANEL, cur ? WHITE : DIM);
                gr.setFont(g.fontBold);
                txt(gr, Lang.t(TAB_NAMES[t]), tx + (bw - tw[t]) / 2, ty + 3, cur ? YEL : DIM);
                // Punkt oben rechts: mindestens ein Pack dieses Tabs ist an
                for (AddonPack p : AddonManager.ofKind(t)) {
                    if (p.enabled) {
                        gr.setColor(OK);
                        gr.fillRect(tx + bw - 5, ty + 2, 3, 3);
                        break;
                    }
                }
                tx += bw + gap;
            }
            listTop = ty + th + 3;
            listBottom = h - bar - 2;

            // Fussleiste: links "+ ZIP", rechts zurueck
            int fy = h - bar + (bar - (fh + 2)) / 2;
            // The footer is split into halves: the left half imports, and the right half leaves
            // the screen.
            addBox[0] = 0;
            addBox[1] = h - bar;
            addBox[2] = w / 2;
            addBox[3] = bar;
            backBox[0] = w / 2;
            backBox[1] = h - bar;
            backBox[2] = w - w / 2;
            backBox[3] = bar;
            gr.setFont(g.fontBold);
            g.drawText(gr, 6, fy, Lang.t("+ ZIP"), YEL, 1);
            g.drawText(gr, 4, fy, Texts.back, YEL, 9);

            // Liste
            gr.setClip(0, listTop, w, Math.max(0, listBottom - listTop));
            // Rows are laid out from the scrolled top; only rows overlapping listTop..listBottom
            // are drawn and get hitboxes, but every row height goes into total.
            int y = listTop - scroll[tab];
            int total = 0;
            for (int i = 0; i < rows.size(); i++) {
                AddonPack p = rows.get(i);
                int rh = rowHeight(p);
                if (y + rh > listTop && y < listBottom) drawRow(gr, p, i, y, rh, w);
                y += rh;
                total += rh;
            }
            // The MAPS tab always adds placeholder slots, even when it has packs; other tabs add
            // an empty hint only when they have no rows.
            if (tab == TAB_MAPS) {
                int ph = drawMapPlaceholders(gr, y, w);
                y += ph;
                total += ph;
            } else if (rows.isEmpty()) {
                int eh = drawEmpty(gr, y, w);
                y += eh;
                total += eh;
            }

            // Hilfe-Knopf am Listenende
            int hh = fh + 8;
            helpBox[0] = 2;
            helpBox[1] = y + 2;
            helpBox[2] = w - 4;
            helpBox[3] = hh;
            panel(gr, 2, y + 2, w - 4, hh, PANEL, DIM);
            gr.setFont(g.fontBold);
            g.drawText(gr, 0, y + 2 + 4, Lang.t("? How to make an add-on"), YEL, 5);
            y += hh + 4;
            // The measured height includes the help button, so the user can scroll down to reach
            // it.
            contentH = total + (hh + 4);
            clampScroll();

            // Scrollbalken
            int view = listBottom - listTop;
            if (contentH > view) {
                // The knob size is proportional to the visible share, with at least 8 pixels. With
                // view 200 and contentH 400, kh is 100, and scroll 100 of a maximum 200 puts the
                // knob 50 pixels below listTop.
                int kh = Math.max(8, view * view / contentH);
                int ky = listTop + (view - kh) * scroll[tab] / Math.max(1, contentH - view);
                gr.fillRectAlpha(w - 4, listTop, 4, view, PANEL);
                gr.setColor(0xff000000);
                gr.fillRect(w - 4, ky, 4, kh);
                gr.setColor(LINE);
                gr.fillRect(w - 3, ky + 1, 2, Math.max(1, kh - 2));
            }
            // The clip is reset before the toast, because the toast may overlap the area just
            // above the footer.
            gr.setClip(0, 0, w, h);

            // Hinweis-Toast ueber der Fussleiste
            if (toast != null) {
                if (System.currentTimeMillis() > toastUntil) {
                    toast = null;
                } else {
                    gr.setFont(g.fontSmall);
                    int bw = Math.min(w - 8, g.fontSmall.stringWidth(toast) + 10);
                    int bx = (w - bw) / 2;
                    int by = listBottom - sh - 10;
                    panel(gr, bx, by, bw, sh + 6, PANEL, WHITE);
                    txt(gr, clipTo(toast, bw - 6, g.fontSmall), bx + 3, by + 3, YEL);
                }
            }
        } finally {
            Trace.out(314, t0);
        }
    }

    /** One free-standing panel: translucent fill, hairline edge, 1px shadow. */
    private static void panel(Graphics gr, int x, int y, int pw, int ph, int fill, int edge) {
        // The outer dark frame is drawn one pixel outside the given rectangle, so a panel covers
        // one pixel more on every side than its bounds.
        gr.fillRectAlpha(x, y, pw, ph, fill);
        box(gr, x, y, pw, ph, edge);
        box(gr, x - 1, y - 1, pw + 2, ph + 2, 0xff000000);
    }

    private void txt(Graphics gr, String s, int x, int y, int color) {
        g.drawText(gr, x, y, s, color, 1);
    }

    /**
     * Outlines a rectangle with four 1-pixel fills, so the edge lies inside the w by h bounds.
     */
    private static void box(Graphics gr, int x, int y, int w, int h, int col) {
        long t0 = Trace.in(315);
        try {
            gr.setColor(col);
            gr.fillRect(x, y, w, 1);
            gr.fillRect(x, y + h - 1, w, 1);
            gr.fillRect(x, y, 1, h);
            gr.fillRect(x + w - 1, y, 1, h);
        } finally {
            Trace.out(315, t0);
        }
    }

    /** Kuerzt den Text so, dass er samt ".." in die Breite passt. */
    private static String clipTo(String s, int maxW, Font f) {
        long t0 = Trace.in(316);
        try {
            // Drops characters one at a time until the text plus ".." fits; at one character it
            // stops, so the result can still be wider than maxW.
            if (f.stringWidth(s) <= maxW) return s;
            while (s.length() > 1 && f.stringWidth(s + "..") > maxW) s = s.substring(0, s.length() - 1);
            return s + "..";
        } finally {
            Trace.out(316, t0);
        }
    }

    /** Zeichnet eine Zeile (+ ggf. Detail) und traegt alle Klick-Flaechen ein. */
    private void drawRow(Graphics gr, AddonPack p, int i, int ry, int rh, int w) {
        // The row index i is stored in every box added here, so clicks map back to rows by
        // position, not by pack.
        long t0 = Trace.in(317);
        try {
            final int pad = 2;
            int rx = pad, rw = w - 6;
            int base = baseRowH();
            boolean selected = (i == sel[tab]);

            panel(gr, rx, ry, rw, rh - 3, selected ? PANEL_SEL : PANEL, WHITE);
            rowBox.add(new int[] { rx, ry, rw, rh - 3, i });

            int cell = fh + 2;
            int cy   = ry + (base - cell) / 2;
            // The arrow space is reserved only when the arrow images are present; otherwise the
            // checkbox moves left.
            int arrowW = (g.arrowRight != null && g.arrowRight[0] != null) ? g.arrowWidth + 2 : 0;
            if (selected && arrowW > 0) {                       // blinkende Selektions-Pfeilspitze
                // arrowBlink runs 0..5, so the two arrow frames swap every three frames, and frame
                // 1 stays put when UI animations are off.
                gr.drawImage(g.arrowRight[g.arrowBlink < 3 ? 1 : 0], rx + 1, cy + (cell - g.arrowRight[0].getHeight()) / 2, 0);
            }
            int bx = rx + 4 + arrowW;

            // ON/OFF-Kaestchen: gefuellt = an, leer = aus, ! = Ladefehler
            int col = p.error != null ? BAD : (p.enabled ? OK : OFF);
            gr.setColor(0xff000000);
            gr.fillRect(bx, cy, cell, cell);
            box(gr, bx, cy, cell, cell, (p.enabled || p.error != null) ? WHITE : OFF);
            if (p.enabled && p.error == null) {
                gr.setColor(col);
                gr.fillRect(bx + 3, cy + 3, cell - 6, cell - 6);
            } else if (p.error != null) {
                gr.setFont(g.fontBold);
                txt(gr, "!", bx + (cell - g.fontBold.stringWidth("!")) / 2, cy + 1, BAD);
            }
            // The toggle hitbox is wider than the drawn square and as tall as the whole collapsed
            // row, which makes it easier to hit.
            toggleBox.add(new int[] { bx - 2, ry, cell + 6, base, i });

            // Loesch-Button rechts
            int xx = rx + rw - cell - 4;
            gr.setColor(0xff000000);
            gr.fillRect(xx, cy, cell, cell);
            box(gr, xx, cy, cell, cell, WHITE);
            gr.setColor(BAD);
            gr.drawLine(xx + 4, cy + 4, xx + cell - 5, cy + cell - 5);       // X in BAD
            gr.drawLine(xx + 5, cy + 4, xx + cell - 4, cy + cell - 5);
            gr.drawLine(xx + cell - 5, cy + 4, xx + 4, cy + cell - 5);
            gr.drawLine(xx + cell - 4, cy + 4, xx + 5, cy + cell - 5);
            deleteBox.add(new int[] { xx - 3, ry, cell + 7, base, i });

            // Text zwischen Kaestchen und Loesch-Button
            int tx = bx + cell + 6;
            int tw = xx - 4 - tx;
            gr.setFont(g.fontBold);
            // Title and subtitle are clipped to the gap between the checkbox and the delete
            // button.
            txt(gr, clipTo(p.name, tw, g.fontBold), tx, ry + 3, p.enabled || p.error != null ? YEL : DIM);
            gr.setFont(g.fontSmall);
            String sub = (p.error != null) ? Lang.t("! error - tap for details") : subtitle(p);
            txt(gr, clipTo(sub, tw, g.fontSmall), tx, ry + 3 + fh + 1, p.enabled ? WHITE : DIM);

            // Collapsed rows end here; the height calculated by rowHeight() has no detail part for
            // them.
            if (!isOpen(p)) return;

            // --- Detail aufgeklappt ---
            int y = ry + base;
            gr.setColor(0xff000000);
            gr.fillRect(rx + 4, y - 2, rw - 8, 1);
            gr.setColor(WHITE);
            gr.fillRect(rx + 4, y - 1, rw - 8, 1);
            gr.setFont(g.fontSmall);
            int dx = rx + 6;
            List<String> lines = detail(p);
            for (int j = 0; j < lines.size(); j++) {
                txt(gr, lines.get(j), dx, y + 1, WHITE);
                y += sh + 1;
            }

            // grosser ON/OFF-Button
            int bh = fh + 10;
            // The button is placed from the row's bottom edge, using the fh + 10 that rowHeight()
            // reserves for it, so it sits below the detail lines.
            int bwide = rw - 12, by = ry + rh - 3 - bh - 3;
            if (p.error == null) {
                boolean on = p.enabled;
                panel(gr, dx, by, bwide, fh + 8, on ? PANEL : PANEL_SEL, WHITE);
                gr.setFont(g.fontBold);
                String label = on ? Lang.t("TURN OFF") : Lang.t("TURN ON");
                txt(gr, label, dx + (bwide - g.fontBold.stringWidth(label)) / 2, by + 4, YEL);
                offBtnBox.add(new int[] { dx, by, bwide, fh + 8, i });
            }
        } finally {
            Trace.out(317, t0);
        }
    }

    private static String f1(float v) {
        // Rounds to one decimal: 1.26 becomes 13 and then "1.3"; whole values print as "2.0".
        int t = Math.round(v * 10);
        return String.valueOf(t / 10f);
    }

    private String subtitle(AddonPack p) {
        long t0 = Trace.in(318);
        try {
            // Starts with the state; map and wheel packs then show their kind, cars show their
            // effective speed, and all of them add the author when one is set.
            StringBuilder sb = new StringBuilder(p.enabled ? Lang.t("ON") : Lang.t("OFF"));
            if (p.mapOnly) {
                sb.append(Lang.t("  map"));
                if (p.author.length() > 0) sb.append("  ").append(p.author);
            } else if (p.wheelsOnly) {
                sb.append(Lang.t("  wheels"));
                if (p.author.length() > 0) sb.append("  ").append(p.author);
            } else {
                sb.append(Lang.t("  speed ")).append(speedOf(p));
                if (p.author.length() > 0) sb.append("  ").append(p.author);
            }
            return sb.toString();
        } finally {
            Trace.out(318, t0);
        }
    }

    /** MAPS: leere Platzhalter-Slots unter den Karten (mindestens einer). @return belegte Hoehe */
    private int drawMapPlaceholders(Graphics gr, int y, int w) {
        long t0 = Trace.in(319);
        try {
            int pad = 2;
            int rw = w - 6;
            int used = 0;
            // Pads the MAPS tab up to three slots, but always shows at least one: 0 maps give 3
            // slots, 2 give 1, and 5 still give 1.
            int slots = Math.max(1, 3 - rows.size());
            int rh = baseRowH() + 3;
            for (int s = 0; s < slots; s++) {
                int sy = y + used;
                panel(gr, pad, sy, rw, rh - 3, PANEL, WHITE);
                gr.setFont(g.fontBold);
                g.drawText(gr, 0, sy + 3, Lang.t("[ empty slot: map ]"), DIM, 5);
                gr.setFont(g.fontSmall);
                g.drawText(gr, 0, sy + 3 + fh + 1, Lang.t("custom maps will appear here"), DIM, 5);
                used += rh;
            }
            return used;
        } finally {
            Trace.out(319, t0);
        }
    }

    /** CARS/WHEELS leer: Hinweiszeile wie die leeren Map-Slots. @return belegte Hoehe */
    private int drawEmpty(Graphics gr, int y, int w) {
        long t0 = Trace.in(320);
        try {
            int pad = 2;
            // One hint row the same height as a collapsed row, with text that depends on the tab;
            // only CARS and WHEELS reach this.
            int rw = w - 6, rh = baseRowH() + 3;
            panel(gr, pad, y, rw, rh - 3, PANEL, WHITE);
            gr.setFont(g.fontBold);
            g.drawText(gr, 0, y + 3, tab == TAB_WHEELS ? Lang.t("[ no wheels ]") : Lang.t("[ no cars ]"), DIM, 5);
            gr.setFont(g.fontSmall);
            g.drawText(gr, 0, y + 3 + fh + 1, Lang.t("tap + ZIP at the bottom left"), DIM, 5);
            return rh;
        } finally {
            Trace.out(320, t0);
        }
    }
}
