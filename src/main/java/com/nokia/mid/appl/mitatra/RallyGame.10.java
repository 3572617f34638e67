package com.nokia.mid.appl.mitatra;
import java.util.ArrayList;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Texture2D;

import mitatra.core.Lang;
import mitatra.core.LogView;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

/**
 * Main application canvas.
 */
class RallyGame extends BaseCanvas  implements Runnable {
	MapEditor mapEditor;

	int loadedScreen = -1;

	SoundManager sound;
	Graphics graphics;

	Image skyImage;

	// road
	Texture2D roadTexture;
	Billboard[] billboards;
	TrackSegment[] segments;
	RoadSegmentMesh[] roadMeshes;
	FlyView flyView;
	RaceState race = new RaceState();

	// hud assets
	javax.microedition.lcdui.Image titleImage;
	javax.microedition.lcdui.Image titleUpImage;
	javax.microedition.lcdui.Image titleDownImage;
	javax.microedition.lcdui.Image titleTextImage;
	CarEditor carEditor;
	int barHeight;
	javax.microedition.lcdui.Image[] cupImages = new javax.microedition.lcdui.Image[5];
	javax.microedition.lcdui.Image[] arrowLeft = new javax.microedition.lcdui.Image[2];
	javax.microedition.lcdui.Image[] arrowRight = new javax.microedition.lcdui.Image[2];
	int arrowWidth, arrowHeight;

	// data
	SaveData saveData;

	int screenMode = -1;
	int loadingPercent = 0;

	// menu
	String menuTitle1, menuTitle2, menuItems[];
	javax.microedition.lcdui.Image[] menuIcons;
	boolean[] menuDisabled;
	int[] menuValues;
	boolean showLeftSoftkey, showRightSoftkey;
	String leftSoftkeyLabel, rightSoftkeyLabel;
	int menuItemCount;
	boolean mainMenuTag;	// draws the version tag in the bottom-left corner of the menu screen
	/* values for menuStyle:
	    0-vertical list
	    1-horizontal list
	    */
	int menuStyle;
	/* values for hideTitleText:
	    0-show title text
	    1-hide title text
	    */
	int hideTitleText;
	int showCarPreview;
	int showTextBlock;
	int showTitleBackground;
	boolean showArrows;
	boolean hasMenuIcons, menuHeaderStatic = true;

	// menu layout
	int softkeyY, arrowBlink, menuListY;

	// menu variables
	int selectedIndex, visibleRows, scrollOffset;

	// car preview rotation
	float carPreviewYaw;
	long carPreviewLastNanos;

	// menu slide
	int menuSlide;

	// soft key press
	int softkeyPressTimer, softkeyPressed;

	// add-on screen (create/edit)
	AddonUi addonUi;

	boolean redrawBackground; // for delayed background drawing

	// log-level filter / export button geometry lives in mitatra.core.LogView; the drawing is done below.

	private final ArrayList<String> logRows = new ArrayList<String>();
	private final ArrayList<Integer> logRowColors = new ArrayList<Integer>();

	/** Rebuild display rows for the current width and filter, wrapping lines wider than wrapW. */
	private void rebuildLogRows(Font row, int wrapW) {
		long __p = Trace.in(71);
		try {
		logRows.clear(); logRowColors.clear();
		int filter = LogView.filter;
		for (String line : RLog.recent(600)) {
			// Level is read from the " E [" / " W [" markers inside the line text; anything else
			// counts as info.
			boolean isErr = line.indexOf(" E [") >= 0, isWarn = line.indexOf(" W [") >= 0;
			// Filter 1 keeps warnings and errors, 2 keeps errors only, 0 keeps all, matching the
			// names shown in the header.
			if (filter == 1 && !isErr && !isWarn) continue;
			if (filter == 2 && !isErr) continue;
			int color = isErr ? 0xffffffaa : isWarn ? 0xffffffff : 0xffb7b7b7;
			// Every physical and wrapped row of an entry takes that entry's colour.
			for (String part : line.split("\n")) {
				String s = part.replace("\t", "  ");
				while (s.length() > 0) {
					int len = s.length();
					if (row.stringWidth(s) > wrapW) {
						// binary search for the longest prefix that fits
						int lo = 1, hi = len;
						// mid rounds up, so lo = mid always moves lo forward and the loop ends; lo
						// never drops below 1.
						while (lo < hi) { int mid = (lo + hi + 1) >>> 1; if (row.stringWidth(s.substring(0, mid)) <= wrapW) lo = mid; else hi = mid - 1; }
						// len is at least 1, so every pass shortens s even when a single character
						// is wider than wrapW.
						len = lo;
					}
					logRows.add(s.substring(0, len));
					logRowColors.add(color);
					s = s.substring(len);
				}
			}
		}
		} finally {
			Trace.out(71, __p);
		}
	}

	/** Draw one small button with a fontSmall label. */
	private void drawLogButton(Graphics g, int[] btn, String label, boolean active) {
		long __p = Trace.in(72);
		try {
		// The panel is one pixel smaller than the button and never below 1x1.
		drawPanel(g, btn[0], btn[1], Math.max(1, btn[2] - 1), Math.max(1, btn[3] - 1));
		if (active) g.fillRectAlpha(btn[0], btn[1], btn[2], btn[3], 0x55ffffff);
		g.setFont(fontSmall);
		int tw = fontSmall.stringWidth(label);
		drawText(g, btn[0] + (btn[2] - tw) / 2, btn[1] + (btn[3] - fontSmallHeight) / 2, label,
				active ? 0xffffffaa : 0xffb7b7b7, 1);
		} finally {
			Trace.out(72, __p);
		}
	}

	/**
	 * Draws the LOG button (and the TAB button in a multiplayer race) and, when the log is visible,
	 * a translucent panel with the filter header and the scrolled log rows.
	 */
	void drawLogOverlay(Graphics g) {
		long __p = Trace.in(73);
		try {
		int w = width, h = height;
		// Recomputed every frame before the buttons, so TAB appears only during a type-2 race on
		// the world screen.
		LogView.mpRace = (screenMode == 3 && race != null && race.mode == 2);
		LogView.menuRowLogical = fontBoldHeight + 2;		// layout constants feeding the pure-logic LogView
		int[] btn = new int[4];
		// buttons are rendered even while the panel is closed
		if (LogView.showLogButton) {
			LogView.rect(0, w, h, btn);
			drawLogButton(g, btn, "LOG", LogView.visible);
		}
		if (LogView.mpRace) {
			LogView.rect(1, w, h, btn);
			drawLogButton(g, btn, "TAB", LogView.tabHeld || isTabDown());
		}
		if (!LogView.visible) return;
		Font row = fontSmall; int rowH = fontSmallHeight + 1;
		LogView.rowLogical = rowH;
		// For 240x320: pad 12, panel from y 64 to 312.
		int pad = w / 20, top = (int) (h * 0.2f), bot = h - h / 40;
		g.fillRectAlpha(pad, top, w - pad * 2, bot - top, 0xc8000000);		// translucent dark panel
		g.setColor(0xffffff);
		drawRect(g, pad, top, w - pad * 2 - 1, bot - top - 1);
		g.setColor(0x000000);
		drawRect(g, pad - 1, top - 1, w - pad * 2 + 1, bot - top + 1);
		g.setFont(row);
		String[] names = { "ALL", "WARN+ERR", "ERR" };
		int hdrH = LogView.headerH(h, rowH);
		if (LogView.exportButton) {
			// header text left, EXPORT button on the right
			String title = Lang.t("LOG [") + names[LogView.filter] + Lang.t("]  top: filter | drag: scroll");
			LogView.exportRect(w, h, btn);
			int maxW = btn[0] - pad - 8;
			while (title.length() > 4 && row.stringWidth(title) > maxW) title = title.substring(0, title.length() - 1);
			drawText(g, pad + 3, top + (hdrH - fontSmallHeight) / 2, title, 0xffffffaa, 1);
			drawLogButton(g, btn, Lang.t("EXPORT"), false);
			g.setFont(row);		// drawLogButton changed the font
		} else {
			String title = Lang.t("LOG [") + names[LogView.filter] + Lang.t("]  top: filter  |  scroll: wheel / drag  (F1)");
			drawText(g, pad + 3, top + 2, title, 0xffffffaa, 1);
		}
		// rebuild the row list only when the log grew / filter changed / width changed
		int total = RLog.count();
		int wrapW = w - pad * 2 - 6;
		// The cache fields start at -1, so the first visible frame always builds the rows.
		if (total != logCacheCount || LogView.filter != logCacheFilter || wrapW != logCacheWidth) {
			rebuildLogRows(row, wrapW);
			logCacheCount = total; logCacheFilter = LogView.filter; logCacheWidth = wrapW;
		}
		int listTop = top + hdrH, maxRows = Math.max(1, (bot - listTop - 2) / rowH);
		int maxScroll = Math.max(0, logRows.size() - maxRows);
		if (LogView.scroll > maxScroll) LogView.scroll = maxScroll;
		if (LogView.scroll < 0) LogView.scroll = 0;
		// Scroll counts rows up from the bottom, so 0 shows the newest rows. With 100 rows, 20
		// visible and scroll 0, drawing starts at row 80; scroll 80 starts at row 0.
		int from = Math.max(0, logRows.size() - maxRows - LogView.scroll), y = listTop;
		for (int i = from; i < logRows.size() && i < from + maxRows; i++) {
			drawText(g, pad + 3, y, logRows.get(i), logRowColors.get(i), 1);
			y += rowH;
		}
		} finally {
			Trace.out(73, __p);
		}
	}


	// logoverlay_cache: row list cache for drawLogOverlay (rebuilt when count/filter/width change)
	private int logCacheCount = -1, logCacheFilter = -1, logCacheWidth = -1;

	void renderFrame() {
		long __p = Trace.in(74);
		try {
			// Rendering stalls while the app is in the background, polling every 100 ms.
			while (Platform.isBackground())
				sleep(100);

			long display_t0 = System.nanoTime();

			// Size is re-read every frame so layout follows display resizes.
			width = getWidth();
			height = getHeight();

			switch (screenMode) {
				case 2:
					drawMenu(graphics);
					// version tag in the bottom-left corner of the main menu
					if (mainMenuTag) { graphics.setFont(fontSmall); drawText(graphics, 2, height - fontSmallHeight - 1, "v2.0-alpha65", 0xffffffff, 1); }
					break;
				case 3:
					drawWorld(graphics);
					if (flyView != null) flyView.drawHud(graphics);
					break;
				case 4:
					drawInfoScreen(graphics);
					break;
				case 5:
					drawLoading(graphics);
					break;
				case 6:
					drawMessage(graphics);
					break;
				case 7:
					drawFps(graphics);
					break;
			}
			// the log overlay is drawn last so it sits on top of every screen
			drawLogOverlay(graphics);

			flushGraphics();

			// The timing covers drawing and flush but not the frame wait.
			Platform.recordPerformance(8, System.nanoTime() - display_t0);
			updateFps();
			waitFrame();
		} finally {
			Trace.out(74, __p);
		}
	}

	void loadScreen(int screen, int param) {
		long __p = Trace.in(75);
		try {
		// Reloading the same screen is a no-op, even when param differs.
		if (loadedScreen == screen)
			return;

		// release current screen data
		screenMode = -1;
		// Cleared before loading, so a load that throws is retried on the next call instead of
		// being treated as done.
		loadedScreen = -1;

		titleImage = null;
		titleTextImage = null;

		segments = null;
		roadMeshes = null;
		roadTexture = null;
		billboards = null;
		skyImage = null;

		RoadSegmentMesh.release();

		// References are dropped first so the collector can reclaim the previous screen before the
		// next one allocates.
		System.gc();

		// load what the next screen needs
		switch (screen) {
			case 1:
				sound.loadTracks(0);
				// Multiplies before dividing: level 2 gives 66 and level 3 gives 99.
				sound.setVolume(saveData.soundLevel * 99/3);

				// hud assets
				titleUpImage = loadImage("/title/title_up.png");
				titleDownImage = loadImage("/title/title_down.png");
				barHeight = titleDownImage.getHeight();
				cupImages[0] = loadImage("/cup/1.png");
				cupImages[1] = loadImage("/cup/2.png");
				cupImages[2] = loadImage("/cup/3.png");
				cupImages[3] = loadImage("/cup/4.png");
				cupImages[4] = loadImage("/cup/5.png");
				arrowLeft[0] = loadImage("/arrows/l1.png");
				arrowLeft[1] = loadImage("/arrows/l2.png");
				arrowRight[0] = loadImage("/arrows/r1.png");
				arrowRight[1] = loadImage("/arrows/r2.png");
				// Both arrow sides are laid out using the size of the first left arrow frame.
				arrowWidth = arrowLeft[0].getWidth();
				arrowHeight = arrowLeft[0].getHeight();

				loadCarModels();

				break;

			case 2:
				init3D(false);
				setCarsDepthDisabled(false);

				titleImage = loadImage("/title/title.png");
				titleTextImage = loadImage("/title/title_text.png");

				screenMode = 2;
				break;

			case 3:
				setLoading(5); // 5%
				RoadSegmentMesh.setDetail(3);
				setLoading(50); // 50%
				loadTrack(param);

				setLoading(60); // 60%
				setCarsDepthDisabled(false);

				setLoading(100); // 100%
				screenMode = 3;

				init3D(true);

				break;
		}

		loadedScreen = screen;
		} finally {
			Trace.out(75, __p);
		}
	}

	/** Loading screen: caption and progress bar. */
	void drawLoading(Graphics g) {
		long __p = Trace.in(76);
		try {
		// Bar width in pixels: at width 240 and 50%, this is 118. The black copy at +1,+1 acts as
		// a shadow.
		int risky=loadingPercent*(width-4)/100,h=height-8;
		drawText(g,3,h-fontBoldHeight-3,Texts.loading,0xffffffaa,1);
		g.setColor(0x000000);
		g.fillRect(2,h+1,risky,3);
		g.setColor(0xffffffaa);
		g.fillRect(1,h,risky,3);
		} finally {
			Trace.out(76, __p);
		}
	}

	/**
	 * Draws one loading frame synchronously, then restores the caller's mode, so loadScreen can
	 * report progress mid-load.
	 */
	void setLoading(int p) {
		long __p = Trace.in(77);
		try {
		int i=screenMode;
		screenMode=5;
		loadingPercent=p;
		renderFrame();
		screenMode=i;
		} finally {
			Trace.out(77, __p);
		}
	}

	void drawMenu(Graphics g) {
		long __p = Trace.in(78);
		try {
		g.setFont(fontBold);
		// paint opaque checker first, then the title image
		if (showTitleBackground==1) {
			fillChecker(g, 0, 0, width, height);
			// If the image fits, it is centred. Otherwise the offset aims to put 63% of the image
			// at mid-screen, kept between 0 and height-ty so no gap shows. For example, height 320
			// and ty 400 give -92, clamped to -80, which aligns the bottom edges.
			int ty=titleImage.getHeight(),hh=ty<=height?(height-ty)/2:Math.max(height-ty,Math.min(0,-Math.round(ty*.63f-height/2f)));
		drawWide(g,titleImage,hh);
		} else if (redrawBackground) {
			drawWorld(g);
			// drawWorld may leave a narrower clip; the rest of the menu needs the full screen.
			g.setClip(0, 0, width, height);
			// The world backdrop is drawn once per request, not every frame.
			redrawBackground = false;
		}
		// An open editor replaces the whole menu body; only one of them is drawn.
		if (addonUi != null) {
			addonUi.draw(g);
		} else if (mapEditor != null) {
			mapEditor.draw(g);
		} else if (carEditor != null) {
			carEditor.draw(g);
		} else {
			int i,j,x,y;

			// spinning car preview
			if (showCarPreview!=0) {
				long now=System.nanoTime(); if(carPreviewLastNanos==0) carPreviewLastNanos=now;
				// The first frame gives 0; a long stall adds at most 100 ms, so the car does not
				// jump.
				long dt=Math.max(0,Math.min(100000000L,now-carPreviewLastNanos)); carPreviewLastNanos=now;		// clamp the frame delta to 0..100 ms
			carPreviewYaw=(carPreviewYaw+dt*4.5e-8f)%360;		// 45 per second, framerate-independent
				drawCarPreview(g);
			}

			// info text
			if (showTextBlock!=0) drawTextBlock(g,0xffffffaa);

			// background
			if (menuHeaderStatic) drawWide(g,titleUpImage,0);
			else drawWide(g,titleUpImage,-menuSlide);
			drawWide(g,titleDownImage,height-barHeight+menuSlide);

			// title text
			if (hideTitleText==0) {
				if (menuTitle1!=null) {
					int dy;
					if (menuTitle2!=null) {
						dy=((barHeight-fontBoldHeight*2)/2)-menuSlide;
						drawText(g,0,dy,menuTitle1,0xffffffaa,5);
						drawText(g,0,dy+fontBoldHeight,menuTitle2,0xffffffaa,5);
					} else {
						dy=((barHeight-fontBoldHeight)/2)-menuSlide;
						drawText(g,0,dy,menuTitle1,0xffffffaa,5);
					}
				} else if (titleTextImage!=null) {
					// static header: no slide
					y=menuHeaderStatic?(barHeight-titleTextImage.getHeight())/2:((barHeight-titleTextImage.getHeight())/2)-menuSlide;
					g.drawImage(titleTextImage,(width-titleTextImage.getWidth())/2,y,0);
				}
			}

			// menu
			i=-menuSlide*6;
			if (menuStyle==0) {
				y=menuListY;
				for (j=0;j<visibleRows;j++) {
					// menuDisabled, menuIcons and menuItems must have at least scrollOffset +
					// visibleRows entries.
					x=menuDisabled[j+scrollOffset]?0xffb7b7b7:0xffffffaa;
					// Arrows show only once the slide has settled and no text block covers the
					// list.
					if (showArrows && showTextBlock==0 && selectedIndex==(j+scrollOffset) && menuSlide==0) {
						int f=arrowBlink<3?1:0,arrowY=y+((fontBoldHeight-arrowLeft[0].getHeight())/2);

						// With icons, only one arrow is drawn, on the side away from the icon,
						// which depends on the text direction.
						if (!hasMenuIcons || !Texts.rightToLeft) g.drawImage(arrowRight[f],1,arrowY,0);
						if (!hasMenuIcons || Texts.rightToLeft) g.drawImage(arrowLeft[f],width-arrowLeft[0].getWidth()-1,arrowY,0);
					}
					if (menuIcons[j+scrollOffset]!=null) {
						if (Texts.rightToLeft) {
							g.drawImage(menuIcons[j+scrollOffset],i,y+((fontBoldHeight-menuIcons[j+scrollOffset].getHeight())/2),0);
							drawText(g,1+arrowWidth+1+i,y,menuItems[j+scrollOffset],x,9);
						} else {
							g.drawImage(menuIcons[j+scrollOffset],width-menuIcons[j+scrollOffset].getWidth()-i-1,y+((fontBoldHeight-menuIcons[j+scrollOffset].getHeight())/2),0);
							drawText(g,1+arrowWidth+1+i,y,menuItems[j+scrollOffset],x,1);
						}
					} else {
						drawText(g,i,y,menuItems[j+scrollOffset],x,5);
						// Rows without icons alternate the slide direction, entering from opposite
						// sides.
						i=-i;
					}
					y+=fontBoldHeight+2;
				}
			// The left label greys out while pressed or when the selected item is disabled.
			if (showLeftSoftkey) { x=softkeyPressTimer>0&&softkeyPressed==1 ? 0xffb7b7b7 : 0xffffffaa; if(menuDisabled[selectedIndex]) x=0xffb7b7b7; drawText(g,-5,softkeyY+menuSlide,leftSoftkeyLabel,x,5); }
			if (showRightSoftkey) { x=softkeyPressTimer>0&&softkeyPressed==2 ? 0xffb7b7b7 : 0xffffffaa; drawText(g,4,softkeyY+menuSlide,rightSoftkeyLabel,x,9); }
		 } else if (menuStyle==1) {
				y=softkeyY+menuSlide;
				x=0xffffffaa; if (menuDisabled[selectedIndex]) x=0xffb7b7b7;
				i=arrowBlink<3?1:0;
				j=y+((fontBoldHeight-arrowLeft[0].getHeight())/2);
				g.drawImage(arrowLeft[i],1,j,0);
				g.drawImage(arrowRight[i],width-arrowLeft[0].getWidth()-1,j,0);
				drawText(g,0,y,menuItems[selectedIndex],x,5);
			}
		}
		} finally {
			Trace.out(78, __p);
		}
	}

	/** Thin wrapper around runMenuInner that logs the opened menu and the chosen action. */
	int runMenu(int def) {
		String title = menuTitle1 != null ? menuTitle1 : "(main/untitled)";
		// short header: the first 12 items
		StringBuilder hdr = new StringBuilder();
		for (int i = 0; i < menuItemCount && i < 12; i++) hdr.append(i == 0 ? "" : " | ").append(menuItems[i]);
		RLog.i("menu", "open '" + title + "' [" + menuItemCount + " items: " + hdr + "] preselect=" + def);
		long t0 = System.currentTimeMillis();
		int v = runMenuInner(def);
		String act = "back/none";
		// -1 is logged as back; otherwise the first item whose value matches names the action.
		for (int i = 0; i < menuItemCount; i++) if (menuValues[i] == v && v != -1) { act = menuItems[i]; break; }
		RLog.i("menu", "close '" + title + "' -> action " + v + " (" + act + ") after " + (System.currentTimeMillis() - t0) + " ms");
		return v;
	}

}
