/*
 * Splash screen canvas. start() shows it and launches run() on its own thread, at most once. run()
 * loads the four title images and draws them, then waits up to three seconds for a key or tap.
 * After that it clears the midlet's splashShowing flag, which TheMidlet.startApp waits on.
 * showNotify redraws the title whenever the canvas becomes visible again.
 */
package com.nokia.mid.appl.mitatra;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mitatra.core.Trace;
import mitatra.desktop.Platform;

class TitleScreen extends BaseCanvas implements Runnable {

  boolean hidden;
  Image titleImage = null;
  Image titleUpImage = null;
  Image titleDownImage = null;
  Image titleTextImage = null;
  int titleX;
  int titleY;
  Graphics screenGraphics;
  Timer timer;
  Thread thread;

  protected void hideNotify() {
    hidden = true;
  }

  protected void showNotify() {
    long st = Trace.in(149);
    try {
      hidden = false;
      setFullScreenMode(true);
      screenGraphics = getGraphics();
      drawTitle();
    } finally {
      Trace.out(149, st);
    }
  }

  public TitleScreen(TheMidlet midlet) {
    super(midlet);
    screenGraphics = getGraphics();
    timer = null;
    thread = null;
  }

  void start() {
    long st = Trace.in(150);
    try {
      // A non-null thread means the splash has already been started, so repeated calls do nothing.
      if (thread != null) return;
      super.start();
      display.setCurrent(this);
      thread = new Thread(this);
      thread.start();
    } finally {
      Trace.out(150, st);
    }
  }

  void drawTitle() {
    long st = Trace.in(151);
    try {
      fillChecker(screenGraphics, 0, 0, width, height);
      // Until both images are loaded, only the checker background is shown.
      if (titleImage == null || titleTextImage == null) { flushGraphics(); return; }
      drawWide(screenGraphics, titleImage, titleY);
      drawWide(screenGraphics, titleUpImage, titleY);
      // The text is centred horizontally on screen and vertically within the height of
      // titleUpImage.
      screenGraphics.drawImage(titleTextImage, (width - titleTextImage.getWidth()) / 2, (titleUpImage.getHeight() - titleTextImage.getHeight()) / 2, 0);
      flushGraphics();
    } finally {
      Trace.out(151, st);
    }
  }

  void loadImages() {
    long st = Trace.in(152);
    try {
      titleImage = loadImage("/title/title.png");
      titleUpImage = loadImage("/title/title_up.png");
      titleDownImage = loadImage("/title/title_down.png");
      titleTextImage = loadImage("/title/title_text.png");
      titleX = (width - titleImage.getWidth()) / 2;
      titleY = (height - titleImage.getHeight()) / 2;
      drawTitle();
    } finally {
      Trace.out(152, st);
    }
  }

  public void run() {
    long tot = Trace.in(153);
    try {
      int key = 0;

      int[] po = new int[4];
      loadImages();
      // With UI animations off, the splash ends right after the images are loaded and nothing is
      // waited for.
      if (!Platform.areUiAnimationsEnabled()) {
        midlet.splashShowing = false;
        clearKeys();
        return;
      }

      // Show the splash for up to three seconds or until a key/tap
      long eEndTime = currentTime() + 3000L;
      while (currentTime() < eEndTime) {
        repaint();
        sleep(50);
        key = pollNewKeys();
        // Pointer bit 2 is folded into key bit 256, so a tap ends the wait the same way a key
        // press does.
        if ((pollPointerEvents(po) & 2) != 0)
          key |= 256;
        if (key != 0)
          break;
      }

      midlet.splashShowing = false;
      // A key carrying bit 512 exits the whole app instead of continuing.
      if (0 != (key & 512)) {
        midlet.exitApp();
        return;
      }

      clearKeys();

      // The images are released once the splash is over.
      titleImage = null;
      titleUpImage = null;
      titleDownImage = null;
      titleTextImage = null;
    } finally {
      Trace.out(153, tot);
    }
  }
}
