/*
 * Hands out shared AWT-backed fonts and measures text with them. Both getFont and getSizedFont end
 * in one synchronized cache lookup keyed by face, style and pixel size, and a cache miss builds
 * the font. Building a font makes the shared measuring Graphics2D on first use. Because only the
 * synchronized method ever constructs a Font, that lazy setup always runs under the lock.
 */
package javax.microedition.lcdui;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * A text font backed by java.awt. One shared instance per (face, style, pixel size), since text
 * caches key on the Font object. Metrics use the drawing hints of Graphics and need no display.
 */
public class Font {
  /**
   * Keyed by the packed long from getSizedFont; entries are never removed, so each combination is
   * built once for the run.
   */
  private static final Map<Long, Font> FONTS = new HashMap<>();
  /**
   * Off-screen 1x1 graphics, used only to obtain FontMetrics; it is never drawn to.
   */
  private static java.awt.Graphics2D measure;

  final java.awt.Font awt;
  final java.awt.FontMetrics fm;
  private final int face;
  private final int style;
  private final int pixelSize;

  private Font(int face, int style, int pixelSize) {
    this.face = face;
    this.style = style;
    this.pixelSize = pixelSize;
    // Only bit 1 of style changes the AWT font, to bold; face never reaches the AWT font and only
    // feeds the cache key and getFace.
    awt = new java.awt.Font(java.awt.Font.SANS_SERIF,
        (style & 1) != 0 ? java.awt.Font.BOLD : java.awt.Font.PLAIN, pixelSize);
    // Measured with antialiasing and fractional metrics on, so widths and heights match text drawn
    // with those hints.
    fm = measure().getFontMetrics(awt);
  }

  private static java.awt.Graphics2D measure() {
    if (measure == null) {
      measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
      measure.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      measure.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
          RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }
    return measure;
  }

  /** size 8 is small, 16 large, anything else medium. */
  public static Font getFont(int face, int style, int size) {
    // For example getFont(0, 0, 8) and getSizedFont(0, 0, 12) return the same cached instance.
    int px = size == 8 ? 12 : size == 16 ? 18 : 14;
    return getSizedFont(face, style, px);
  }

  public static synchronized Font getSizedFont(int face, int style, int pixelSize) {
    // Face sits in bits 40 and up, style in bits 32 and up, pixel size in the low 32 bits; face 0,
    // style 1, size 14 packs to (1 << 32) | 14 = 4294967310.
    long key = ((long) face << 40) | ((long) style << 32) | (pixelSize & 0xffffffffL);
    return FONTS.computeIfAbsent(key, k -> new Font(face, style, pixelSize));
  }

  public int getHeight() {
    return fm.getHeight();
  }

  public int stringWidth(String s) {
    return fm.stringWidth(s);
  }

  public int getPixelSize() {
    return pixelSize;
  }

  public int getFace() {
    return face;
  }

  public int getStyle() {
    return style;
  }
}
