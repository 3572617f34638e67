package com.nokia.mid.appl.mitatra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import mitatra.core.RLog;
import mitatra.core.Trace;

/**
 * minimal PNG encoder + image helpers (scaling, mip pyramid, sprite sheets).
 * J2ME builds decode PNG natively via Image.createImage.
 */
final class PngCodec {

   private PngCodec() {}

   // ------------------------------------------------------------------ encode

   /** encodes ARGB pixels into a truecolour PNG (8-bit colour, alpha) */
   static byte[] encode(int[] px, int w, int h) throws IOException {
      long z = Trace.in(488);
      try {
      if (w <= 0 || h <= 0 || px.length < w * h) throw new IOException("bad image size");
      // For example, w = 2 gives 9 bytes per scanline.
      byte[] raw = new byte[(w * 4 + 1) * h]; // 4 bytes per pixel + a filter byte per scanline
      int i = 0;
      for (int y = 0; y < h; ++y) {
         raw[i++] = 0; // scanline filter: none
         for (int x = 0; x < w; ++x) {
            int c = px[y * w + x];
            // Pixels are ARGB in memory, but PNG stores them as R, G, B, A.
            raw[i++] = (byte) (c >> 16); // R
            raw[i++] = (byte) (c >> 8);  // G
            raw[i++] = (byte) c;         // B
            raw[i++] = (byte) (c >>> 24); // A
         }
      }

      // Deflater's default zlib wrapper is the format IDAT data requires. The output is drained in
      // 8 KB pieces until the deflater reports finished.
      Deflater df = new Deflater(Deflater.BEST_COMPRESSION);
      df.setInput(raw);
      df.finish();
      ByteArrayOutputStream raw2 = new ByteArrayOutputStream();
      byte[] tmp = new byte[8192];
      while (!df.finished()) raw2.write(tmp, 0, df.deflate(tmp));
      df.end();

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
      byte[] ihdr = new byte[13];
      putInt(ihdr, 0, w);
      putInt(ihdr, 4, h);
      ihdr[8] = 8;   // bit depth
      ihdr[9] = 6;   // colour type: RGBA
      ihdr[10] = 0;  // compression
      ihdr[11] = 0;  // filter
      ihdr[12] = 0;  // interlace: none
      chunk(out, "IHDR", ihdr);
      chunk(out, "IDAT", raw2.toByteArray());
      chunk(out, "IEND", new byte[0]);
      return out.toByteArray();
      } finally {
         Trace.out(488, z);
      }
   }

   private static void putInt(byte[] buf, int off, int v) {
      buf[off] = (byte) (v >>> 24);
      buf[off + 1] = (byte) (v >>> 16);
      buf[off + 2] = (byte) (v >>> 8);
      buf[off + 3] = (byte) v;
   }

   /**
    * Chunk layout is big-endian data length, 4-byte type, data, then a CRC computed over type and
    * data only.
    */
   private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
      long z = Trace.in(489);
      try {
      byte[] len = new byte[4];
      putInt(len, 0, data.length);
      out.write(len);
      byte[] t = type.getBytes("US-ASCII");
      out.write(t);
      out.write(data);
      CRC32 crc = new CRC32();
      crc.update(t);
      crc.update(data);
      byte[] crcBuf = new byte[4];
      putInt(crcBuf, 0, (int) crc.getValue());
      out.write(crcBuf);
      } finally {
         Trace.out(489, z);
      }
   }

   // ------------------------------------------------------------------ decode

   /** decodes a PNG into ARGB pixels using the platform decoder; size[] (if given) is filled with w,h */
   static int[] decode(byte[] png, int[] size) {
      long z = Trace.in(490);
      try {
      try {
         Image img = Image.createImage(png, 0, png.length);
         int w = img.getWidth();
         int h = img.getHeight();
         // Images larger than 1024 on either side are rejected. size is filled only on success,
         // and any decoding error returns null.
         if (w <= 0 || h <= 0 || w > 1024 || h > 1024) return null;
         int[] px = new int[w * h];
         img.getRGB(px, 0, w, 0, 0, w, h);
         if (size != null) {
            size[0] = w;
            size[1] = h;
         }
         return px;
      } catch (Exception e) {
         RLog.caught("PngCodec.decode", e);
         return null;
      }
      } finally {
         Trace.out(490, z);
      }
   }

   // ----------------------------------------------------------- image helpers

   /** box-filter resample; colour channels are weighted by alpha */
   static int[] scale(int[] src, int sw, int sh, int dw, int dh) {
      long z = Trace.in(491);
      try {
      int[] dst = new int[dw * dh];
      for (int y = 0; y < dh; ++y) {
         // Each output pixel averages the source block [x0,x1) x [y0,y1), which always holds at
         // least one pixel. Shrinking 10 columns to 4 gives column ranges 0-2, 2-5, 5-7 and 7-10.
         int y0 = y * sh / dh;
         int y1 = Math.max(y0 + 1, (y + 1) * sh / dh);
         for (int x = 0; x < dw; ++x) {
            int x0 = x * sw / dw;
            int x1 = Math.max(x0 + 1, (x + 1) * sw / dw);
            long a = 0, r = 0, g = 0, b = 0;
            int n = 0;
            for (int yy = y0; yy < y1 && yy < sh; ++yy) {
               for (int xx = x0; xx < x1 && xx < sw; ++xx) {
                  int c = src[yy * sw + xx];
                  int pa = c >>> 24;
                  a += pa;
                  // Colour is weighted by alpha so transparent pixels add no colour; dividing by
                  // the alpha sum below removes the weight again.
                  r += ((c >> 16) & 255) * pa;
                  g += ((c >> 8) & 255) * pa;
                  b += (c & 255) * pa;
                  ++n;
               }
            }
            int c;
            // A fully transparent block becomes 0.
            if (n == 0 || a == 0) {
               c = 0;
            } else {
               c = ((int) (a / n) << 24) | ((int) (r / a) << 16) | ((int) (g / a) << 8) | (int) (b / a);
            }
            dst[y * dw + x] = c;
         }
      }
      return dst;
      } finally {
         Trace.out(491, z);
      }
   }

   // ----------------------------------------------------------------- sprites

   /** scale factors of the six sprite levels */
   static final float[] LOD = {1.00f, 0.78f, 0.58f, 0.42f, 0.30f, 0.22f};

   static final class Sheet {
      byte[] png; // the mip pyramid, one row, levels 0..5 left to right
      byte[] off; // sprite header: x, y, width, height of each level as little-endian shorts
   }

   /** builds a mip-pyramid sprite sheet from full-size ARGB pixels */
   static Sheet spriteSheet(int[] px, int w, int h) throws IOException {
      long z = Trace.in(492);
      try {
      int[] lw = new int[6];
      int[] lh = new int[6];
      int[] lx = new int[6];
      int total = 0;
      for (int i = 0; i < 6; ++i) {
         // Level sizes are rounded and never drop below 1. A 100-pixel-wide image gives widths
         // 100, 78, 58, 42, 30, 22, so the sheet is 330 wide.
         lw[i] = Math.max(1, Math.round(w * LOD[i]));
         lh[i] = Math.max(1, Math.round(h * LOD[i]));
         lx[i] = total;
         total += lw[i];
      }
      // The sheet is as tall as level 0. Pixels below a smaller level stay 0, which is fully
      // transparent.
      int[] sheet = new int[total * h];
      for (int i = 0; i < 6; ++i) {
         int[] lvl = (i == 0) ? px : scale(px, w, h, lw[i], lh[i]);
         for (int y = 0; y < lh[i]; ++y) {
            System.arraycopy(lvl, y * lw[i], sheet, y * total + lx[i], lw[i]);
         }
      }
      Sheet s = new Sheet();
      s.png = encode(sheet, total, h);
      // 48 bytes hold six levels times four 16-bit fields, grouped by field rather than by level:
      // x at 0, y at 12, width at 24, height at 36.
      byte[] off = new byte[48];
      for (int i = 0; i < 6; ++i) {
         put16(off, i * 2, lx[i]);           // run x
         put16(off, 12 + i * 2, 0);          // run y
         put16(off, 24 + i * 2, lw[i]);      // run width
         put16(off, 36 + i * 2, lh[i]);      // run height
      }
      s.off = off;
      return s;
      } finally {
         Trace.out(492, z);
      }
   }

   private static void put16(byte[] b, int o, int v) {
      b[o] = (byte) v;
      b[o + 1] = (byte) (v >> 8);
   }

   /** extracts frame 0 (full size) of a packed sprite as ARGB; off = the sprite's .off bytes; size[] filled with w,h */
   static int[] spriteFrame0(byte[] png, byte[] off, int[] size) {
      long z = Trace.in(493);
      try {
      if (png == null || off == null || off.length < 48) return null;
      // Level 0's entries are the first slot of each field group.
      int rx = (off[0] & 255) | ((off[1] & 255) << 8);
      int ry = (off[12] & 255) | ((off[13] & 255) << 8);
      int rw = (off[24] & 255) | ((off[25] & 255) << 8);
      int rh = (off[36] & 255) | ((off[37] & 255) << 8);
      int[] sheetSize = new int[2];
      int[] px = decode(png, sheetSize);
      // The frame must lie inside the decoded sheet. size must be non-null with room for two
      // values.
      if (px == null || rw <= 0 || rh <= 0 || rx + rw > sheetSize[0] || ry + rh > sheetSize[1]) return null;
      int[] dst = new int[rw * rh];
      for (int y = 0; y < rh; ++y) {
         System.arraycopy(px, (ry + y) * sheetSize[0] + rx, dst, y * rw, rw);
      }
      size[0] = rw;
      size[1] = rh;
      return dst;
      } finally {
         Trace.out(493, z);
      }
   }
}
