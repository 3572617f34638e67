/*
 * Parses a little-endian binary mesh from a resource or a byte array into M3G objects and draws it
 * with a given transform. Both loaders feed the private stream parser, which reads a header,
 * per-vertex positions and texture coordinates, optional normals and a triangle index list, then
 * builds the vertex buffer, the strip array and an appearance whose compositing mode replaces
 * pixels. Parse errors are logged, not thrown, so setTexture, setDepthEnabled and render need a
 * successful load first.
 */
package com.nokia.mid.appl.mitatra;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

import mitatra.core.RLog;

class Mesh3D {

   private VertexBuffer vbuf;
   private VertexArray pos, uv;
   private TriangleStripArray tri;
   private Appearance app;
   private CompositingMode mode;

   void load(String res) {
      try {
         InputStream in = getClass().getResourceAsStream(res);
         if (in == null) {
            throw new IOException("missing resource " + res);
         } else {
            try {
               load(in);
            } finally {
               try {
                  in.close();
               } catch (IOException e) {
                  RLog.caught("Mesh3D.load", e);
               }
            }
         }
      } catch (IOException e) {
         RLog.caught("Mesh3D.load", e);
      }
   }

   /**
    * The private parser swallows its IOExceptions, so failure is detected afterwards by checking
    * whether the vertex buffer was built.
    */
   void loadBytes(byte[] b) throws IOException {
      AddonPack.checkSyn(b, "mesh");
      load(new ByteArrayInputStream(b));
      if (vbuf == null) {
         throw new IOException("bad mesh data");
      }
   }

   private void load(InputStream in) {
      try {
         // header; only the normals flag and the vertex count are used
         int header0 = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
         int header1 = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
         int header2 = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
         int header3 = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
         // Fields are four bytes, least significant first; only a nonzero value here changes
         // parsing, by making the normals block present.
         int hasNormals = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
         // Two-byte count, 0..65535 from valid bytes; end of stream (-1) on both reads gives -257,
         // which the check below rejects.
         int numVertex = in.read() + in.read() * 256;
         if (numVertex < 0) {
            throw new IOException("bad mesh data");
         }
         // The two bytes after the count are consumed unread so the position block begins at the
         // correct offset.
         int dummy1 = in.read();
         int dummy2 = in.read();

         // positions, tex coordinates and lighting
         short[] positions = new short[3 * numVertex];
         byte[] uv = new byte[2 * numVertex];
         byte[] normals = new byte[3 * numVertex];
         for (int i = 0; i < numVertex; ++i) {
            // Each coordinate is a 32-bit little-endian value; shifting right by 4 and casting
            // keeps its low 16 bits, e.g. 16000 becomes 1000, which the 0.001 position scale draws
            // as 1.0.
            int vx = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
            int vy = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
            int vz = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
            positions[3 * i + 0] = (short) (vx >> 4);
            positions[3 * i + 1] = (short) (vy >> 4);
            positions[3 * i + 2] = (short) (vz >> 4);
         }
         for (int i = 0; i < numVertex; ++i) {
            int uvx = in.read() + in.read() * 256;
            int uvy = in.read() + in.read() * 256;
            // Texture coordinates shrink to 7 bits so they fit a signed byte; e.g. 1024 >> 3 =
            // 128, clamped to 127, is drawn as 127/128 by the 1/128 texture scale.
            uvx >>= 3;
            uvy >>= 3;
            if (uvx > 0x7f) {
               uvx = 0x7f;
            }
            if (uvy > 0x7f) {
               uvy = 0x7f;
            }
            uv[2 * i + 0] = (byte) uvx;
            uv[2 * i + 1] = (byte) uvy;
         }
         // The normals block, when flagged, must be consumed so the index count that follows is
         // read from the right offset.
         if (hasNormals != 0) {
            for (int i = 0; i < numVertex; ++i) {
               int nx = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
               int ny = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
               int nz = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
               normals[3 * i + 0] = (byte) (nx >> 7);
               normals[3 * i + 1] = (byte) (ny >> 7);
               normals[3 * i + 2] = (byte) (nz >> 7);
            }
         }

         // strip data
         int numIndices = in.read() + in.read() * 256 + in.read() * 256 * 256 + in.read() * 256 * 256 * 256;
         if (numIndices < 0) {
            throw new IOException("bad mesh data");
         }
         // The buffer starts at no more than 1024 entries, so a huge declared count is not
         // allocated up front; it grows only as indices actually arrive.
         int[] indices = new int[Math.min(numIndices, 1024)];
         for (int i = 0; i < numIndices; ++i) {
            int lo = in.read();
            int hi = in.read();
            if (lo < 0 || hi < 0) {
               throw new IOException("truncated mesh data");
            }
            if (i == indices.length) {
               // Doubles until past half the declared count, then jumps straight to it: for 3000
               // indices, 1024 becomes 2048 at i = 1024, then 3000 at i = 2048.
               int grownLength = (indices.length > numIndices / 2) ? numIndices : indices.length * 2;
               int[] grown = new int[grownLength];
               System.arraycopy(indices, 0, grown, 0, indices.length);
               indices = grown;
            }
            int idx = lo + hi * 256;
            indices[i] = idx;
         }
         // Every strip has length 3, so each consecutive index triple is drawn as its own
         // triangle.
         int[] strip = new int[numIndices / 3];
         for (int i = 0; i < numIndices / 3; ++i) {
            strip[i] = 3;
         }

         // J2ME 3D API
         vbuf = new VertexBuffer();

         pos = new VertexArray(positions.length / 3, 3, 2);
         pos.set(0, positions.length / 3, positions);
         vbuf.setPositions(pos, 0.001f, null);

         this.uv = new VertexArray(uv.length / 2, 2, 1);
         this.uv.set(0, uv.length / 2, uv);
         vbuf.setTexCoords(0, this.uv, 0.0078125f, null);

         tri = new TriangleStripArray(indices, strip);

         app = new Appearance();

         mode = new CompositingMode();
         mode.setAlphaWriteEnable(false);
         mode.setBlending(CompositingMode.REPLACE); // no blending
         setDepthEnabled(true);
         app.setCompositingMode(mode);

         in.close();
      } catch (IOException e) {
         RLog.caught("Mesh3D.load", e);
      }
   }

   /**
    * Binds the texture to unit 0, the unit the texture coordinates were set on.
    */
   void setTexture(Texture2D tex) {
      app.setTexture(0, tex);
   }

   void setDepthEnabled(boolean enabled) {
      mode.setDepthTestEnable(enabled);
      mode.setDepthWriteEnable(enabled);
   }

   void render(Graphics3D g3d, Transform trans) {
      g3d.render(vbuf, tri, app, trans);
   }
}
