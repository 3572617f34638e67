/*
 * Replays a frame of recorded UI drawing ops through OpenGL 3.3. execute walks the recorder's flat
 * int op stream and turns fills, lines, image regions and strings into textured quads. These are
 * batched in one native float buffer and drawn as triangles whenever the bound texture changes, a
 * clip or clear intervenes, or the batch fills. Images and rendered strings are uploaded once,
 * kept in two caches and trimmed after each frame, while raw pixel ops get a throwaway texture.
 * Clip box, bound texture and batch count are instance state shared by every helper, so all calls
 * need the GL context current, and init must have run, which execute does lazily.
 */
package mitatra.desktop;

import static org.lwjgl.opengl.GL30.*;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.GraphicsBridge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.UiRecorder;

import org.lwjgl.system.MemoryUtil;

import mitatra.core.RLog;

/**
 * GPU replay renderer for {@link UiRecorder}: quads are batched and drawn with GL, text and
 * images are rasterized once and uploaded as cached textures.
 */
final class GpuUi {

    /**
     * Each vertex is eight floats (x, y, u, v, r, g, b, a), so a six-vertex quad takes 48 floats
     * or 192 bytes, and a full batch of MAX_QUADS is 786,432 bytes.
     */
    private static final int FLOATS = 8;
    private static final int MAX_QUADS = 4096;
    private static final int MAX_IMAGE_TEXTURES = 320;
    /**
     * Counted at four bytes per texel; passing this or MAX_IMAGE_TEXTURES empties the whole image
     * cache at the end of a frame.
     */
    private static final long MAX_IMAGE_BYTES = 200L << 20;
    private static final int MAX_STRING_TEXTURES = 900;

    /**
     * GL object names, where zero means not created; program also serves as the initialized flag.
     */
    private int program, vao, vbo, whiteTexture;
    private int viewportLoc, texLoc;
    private FloatBuffer verts;
    /**
     * Quads staged in verts since the last flush; quad and line flush first when it reaches
     * MAX_QUADS, so verts never overflows.
     */
    private int quads;
    /**
     * Texture the batcher believes is bound to unit 0; -1 forces the next bind to issue a GL call.
     */
    private int boundTex = -1;
    /**
     * Scissor box in surface pixels, with x1 and y1 exclusive; it persists across frames and is
     * reset to the full surface only when the surface size changes.
     */
    private int clipX0, clipY0, clipX1, clipY1;
    private int surfaceW, surfaceH;

    /**
     * Keyed by Image object identity, so each Image is rasterized once and reused until the cache
     * is reset; imageBytes sums their texel bytes.
     */
    private final IdentityHashMap<Image, Tex> imageTextures = new IdentityHashMap<>();
    private long imageBytes;
    /**
     * Access-ordered, so iteration starts at the least recently looked-up string, which trimCaches
     * relies on.
     */
    private final LinkedHashMap<StrKey, Tex> stringTextures = new LinkedHashMap<>(512, 0.75f, true);

    private long framesReplayed;

    /**
     * A GL texture name with its pixel size; for strings the size already includes the backing
     * scale.
     */
    private static final class Tex {
        int id, w, h;
    }

    /**
     * Cache key for a rendered string: the font is compared by reference, the text by value and
     * the scale by its float bit pattern, so scales 1.5 and 2.0 give separate textures.
     */
    private static final class StrKey {
        final Font font;
        final String text;
        final int scaleBits;
        final int hash;

        StrKey(Font font, String text, int scaleBits) {
            this.font = font;
            this.text = text;
            this.scaleBits = scaleBits;
            hash = System.identityHashCode(font) * 31 * 31 + text.hashCode() * 31 + scaleBits;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof StrKey k)) {
                return false;
            }
            return k.font == font && k.scaleBits == scaleBits && k.text.equals(text);
        }
    }

    /**
     * True between a successful init and dispose.
     */
    boolean ready() {
        return program != 0;
    }

    /**
     * Compiles both shaders and builds a VAO whose three attributes read one interleaved VBO. Also
     * allocates the native staging buffer and a 1x1 opaque white texture for untextured fills; a
     * second call is a no-op.
     */
    void init() {
        if (program != 0) {
            return;
        }
        int vs = shader(GL_VERTEX_SHADER,
                "#version 330 core\n"
                        + "layout(location=0) in vec2 pos; layout(location=1) in vec2 uvIn; layout(location=2) in vec4 colIn;\n"
                        + "uniform vec2 viewport; out vec2 uv; out vec4 col;\n"
                        + "void main(){ uv=uvIn; col=colIn; gl_Position=vec4(pos.x/viewport.x*2.0-1.0, pos.y/viewport.y*2.0-1.0, 0.0, 1.0); }\n");
        // Multiplies texture by vertex color and emits premultiplied alpha, which pairs with the
        // GL_ONE, GL_ONE_MINUS_SRC_ALPHA blend set in execute; textures themselves hold straight
        // alpha.
        int fs = shader(GL_FRAGMENT_SHADER,
                "#version 330 core\n"
                        + "in vec2 uv; in vec4 col; out vec4 outColor; uniform sampler2D tex;\n"
                        + "void main(){ vec4 t=texture(tex,uv); float a=t.a*col.a; outColor=vec4(t.rgb*col.rgb*a, a); }\n");
        program = glCreateProgram();
        glAttachShader(program, vs);
        glAttachShader(program, fs);
        glLinkProgram(program);
        // On link failure program goes back to 0, so ready stays false and a later call tries
        // again.
        if (glGetProgrami(program, GL_LINK_STATUS) == 0) {
            String log = glGetProgramInfoLog(program);
            glDeleteProgram(program);
            program = 0;
            throw new IllegalStateException("GPU UI shader link failed: " + log);
        }
        glDeleteShader(vs);
        glDeleteShader(fs);
        viewportLoc = glGetUniformLocation(program, "viewport");
        texLoc = glGetUniformLocation(program, "tex");

        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Reserves room for the largest batch; flush re-specifies this same size each time.
        glBufferData(GL_ARRAY_BUFFER, (long) MAX_QUADS * 6 * FLOATS * 4, GL_STREAM_DRAW);
        int stride = FLOATS * 4;
        glEnableVertexAttribArray(0);
        // Byte offsets 0, 8 and 16 pick position, uv and color out of each 32-byte vertex.
        glVertexAttribPointer(0, 2, GL_FLOAT, false, stride, 0L);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, stride, 8L);
        glEnableVertexAttribArray(2);
        glVertexAttribPointer(2, 4, GL_FLOAT, false, stride, 16L);
        glBindVertexArray(0);

        // Native memory outside the garbage collector; only dispose frees it.
        verts = MemoryUtil.memAllocFloat(MAX_QUADS * 6 * FLOATS);
        whiteTexture = upload(new int[] { 0xFFFFFFFF }, 1, 1);
        RLog.i("gpu", "GPU UI renderer ready (stage 3a: quad batcher, string/image texture caches)");
    }

    /**
     * Releases every GL object and the staging buffer and zeroes the names, so ready turns false
     * and the next execute re-initializes.
     */
    void dispose() {
        deleteAllImages();
        for (Tex t : stringTextures.values()) {
            glDeleteTextures(t.id);
        }
        stringTextures.clear();
        if (whiteTexture != 0) glDeleteTextures(whiteTexture);
        if (vbo != 0) glDeleteBuffers(vbo);
        if (vao != 0) glDeleteVertexArrays(vao);
        if (program != 0) glDeleteProgram(program);
        if (verts != null) MemoryUtil.memFree(verts);
        verts = null;
        whiteTexture = vbo = vao = program = 0;
    }

    /**
     * Replays rec onto the current framebuffer of surfaceW by surfaceH pixels; scale is backing
     * pixels per unit, used for line width and string rasterization. Blend and scissor are
     * disabled and program, VAO and texture unbound on return.
     */
    void execute(UiRecorder rec, int surfaceW, int surfaceH, double scale) {
        if (program == 0) {
            init();
        }
        // A new size drops the old clip, since it could lie outside the new surface.
        if (surfaceW != this.surfaceW || surfaceH != this.surfaceH) {
            this.surfaceW = surfaceW;
            this.surfaceH = surfaceH;
            clipX0 = 0;
            clipY0 = 0;
            clipX1 = surfaceW;
            clipY1 = surfaceH;
        }
        if (rec.overflow > 0) {
            RLog.w("gpu", "GPU UI: recorded op list overflowed " + rec.overflow + " time(s) in a frame, ops dropped");
            rec.overflow = 0;
        }
        framesReplayed++;
        // boundTex starts at -1 because the previous frame ended with texture 0 bound, so the
        // first bind must really call GL.
        quads = 0;
        boundTex = -1;
        verts.clear();

        glUseProgram(program);
        glUniform2f(viewportLoc, surfaceW, surfaceH);
        glUniform1i(texLoc, 0);
        glActiveTexture(GL_TEXTURE0);
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_CULL_FACE);
        glEnable(GL_BLEND);
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_SCISSOR_TEST);
        applyScissor();

        // Each op is a code followed by fixed int operands, 1, 5, 6, 6, 10, 6 and 9 ints in all
        // for codes 0 to 6; operands naming objects are indices into refs.
        int[] ops = rec.ops;
        Object[] refs = rec.refs;
        int n = rec.n;
        int i = 0;
        while (i < n) {
            switch (ops[i]) {
                case 0 -> {
                    // clear: the whole surface, regardless of the current clip
                    flush();
                    // glClear also obeys the scissor test, so it is switched off around the clear,
                    // and the box itself stays as set.
                    glDisable(GL_SCISSOR_TEST);
                    glClearColor(0f, 0f, 0f, 0f);
                    glClear(GL_COLOR_BUFFER_BIT);
                    glEnable(GL_SCISSOR_TEST);
                    i++;
                }
                case 1 -> {
                    // clip rectangle
                    flush();
                    // Each far edge is clamped to at least its near edge, so an inverted box
                    // becomes empty: on a 100-wide surface x -5..150 becomes 0..100, and y 10..5
                    // becomes 10..10, height 0.
                    clipX0 = clamp(ops[i + 1], 0, surfaceW);
                    clipY0 = clamp(ops[i + 2], 0, surfaceH);
                    clipX1 = clamp(ops[i + 3], clipX0, surfaceW);
                    clipY1 = clamp(ops[i + 4], clipY0, surfaceH);
                    applyScissor();
                    i += 5;
                }
                case 2 -> {
                    // filled rectangle
                    bind(whiteTexture);
                    // Operands are x0, y0, x1, y1 and ARGB; the white texture lets the color alone
                    // decide the pixel.
                    quad(ops[i + 1], ops[i + 2], ops[i + 3], ops[i + 4], 0f, 0f, 1f, 1f, ops[i + 5]);
                    i += 6;
                }
                case 3 -> {
                    // line, drawn through the white texture
                    bind(whiteTexture);
                    // Width is one unit of scale but never under one pixel: scale 2.0 gives 2
                    // pixels, scale 0.5 gives 1.
                    line(ops[i + 1], ops[i + 2], ops[i + 3], ops[i + 4], ops[i + 5],
                            (float) Math.max(1.0, scale));
                    i += 6;
                }
                case 4 -> {
                    // image region
                    Tex tex = imageTexture((Image) refs[ops[i + 1]]);
                    if (tex != null) {
                        bind(tex.id);
                        // Color -1 is opaque white, so texels pass through unchanged.
                        quad(ops[i + 2], ops[i + 3], ops[i + 4], ops[i + 5],
                                ops[i + 6] / (float) tex.w, ops[i + 7] / (float) tex.h,
                                ops[i + 8] / (float) tex.w, ops[i + 9] / (float) tex.h, -1);
                    }
                    i += 10;
                }
                case 5 -> {
                    // string
                    Tex tex = stringTexture((String) refs[ops[i + 1]], (Font) refs[ops[i + 2]], scale);
                    if (tex != null) {
                        bind(tex.id);
                        int x = ops[i + 3];
                        int y = ops[i + 4];
                        quad(x, y, x + tex.w, y + tex.h, 0f, 0f, 1f, 1f, ops[i + 5]);
                    }
                    i += 6;
                }
                case 6 -> {
                    // Raw pixels arrive without an Image identity, so they bypass the texture cache.
                    flush();
                    int[] px = (int[]) refs[ops[i + 1]];
                    int w = ops[i + 2];
                    int h = ops[i + 3];
                    // A zero flag forces each pixel's alpha byte to 0xFF, writing into the
                    // referenced array itself.
                    if (ops[i + 4] == 0) {
                        for (int j = 0; j < px.length; j++) {
                            px[j] |= 0xFF000000;
                        }
                    }
                    int tex = upload(px, w, h);
                    bind(tex);
                    quad(ops[i + 5], ops[i + 6], ops[i + 7], ops[i + 8], 0f, 0f, 1f, 1f, -1);
                    // Drawn before the temporary texture is deleted; boundTex is cleared because a
                    // later glGenTextures may return the same name, which bind would then skip.
                    flush();
                    glDeleteTextures(tex);
                    boundTex = -1;
                    i += 9;
                }
                // With an unknown code the operand count, and so the next op's position, is
                // unknown, so replay stops.
                default -> throw new IllegalStateException("GPU UI: unknown recorded op " + ops[i] + " at " + i);
            }
        }
        flush();
        glDisable(GL_BLEND);
        glDisable(GL_SCISSOR_TEST);
        glBindVertexArray(0);
        glBindTexture(GL_TEXTURE_2D, 0);
        glUseProgram(0);
        // Trimming waits until the last draw, so no texture in a pending batch is deleted.
        trimCaches();
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    private void applyScissor() {
        // glScissor takes the lower-left corner plus a size, matching the shader's mapping of y 0
        // to the bottom; sizes are floored at zero.
        glScissor(clipX0, clipY0, Math.max(0, clipX1 - clipX0), Math.max(0, clipY1 - clipY0));
    }

    /**
     * A texture switch must first draw the batch built for the previous texture; rebinding the
     * same one costs nothing.
     */
    private void bind(int tex) {
        if (tex == boundTex) {
            return;
        }
        flush();
        glBindTexture(GL_TEXTURE_2D, tex);
        boundTex = tex;
    }

    /**
     * Streams the staged vertices into the VBO and draws them, six vertices per quad, using the
     * program, VAO and texture set up in execute.
     */
    private void flush() {
        if (quads == 0) {
            return;
        }
        verts.flip();
        // Orphan the buffer before streaming into it.
        glBufferData(GL_ARRAY_BUFFER, (long) MAX_QUADS * 6 * FLOATS * 4, GL_STREAM_DRAW);
        glBufferSubData(GL_ARRAY_BUFFER, 0L, verts);
        glDrawArrays(GL_TRIANGLES, 0, quads * 6);
        verts.clear();
        quads = 0;
    }

    private void vertex(float x, float y, float u, float v, float r, float g, float b, float a) {
        verts.put(x).put(y).put(u).put(v).put(r).put(g).put(b).put(a);
    }

    /**
     * Emits triangles (x0,y0),(x1,y0),(x0,y1) and (x1,y0),(x1,y1),(x0,y1), dropping empty or
     * inverted boxes. Color splits into 0..1 channels: 0x80FF0000 gives a about 0.502, r 1, g 0, b
     * 0.
     */
    private void quad(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int argb) {
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        if (quads >= MAX_QUADS) {
            flush();
        }
        // >>> keeps alpha unsigned; the other channels are masked, so the sign bit cannot leak in.
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        vertex(x0, y0, u0, v0, r, g, b, a);
        vertex(x1, y0, u1, v0, r, g, b, a);
        vertex(x0, y1, u0, v1, r, g, b, a);
        vertex(x1, y0, u1, v0, r, g, b, a);
        vertex(x1, y1, u1, v1, r, g, b, a);
        vertex(x0, y1, u0, v1, r, g, b, a);
        quads++;
    }

    private void line(float x0, float y0, float x1, float y1, int argb, float width) {
        // Solid quad with square end caps extended by half the width.
        if (quads >= MAX_QUADS) {
            flush();
        }
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float ux, uy;
        // A near-zero length would divide by almost nothing, so direction (1,0) is used and a
        // single point draws a width-by-width square.
        if (len < 1e-4f) {
            ux = 1f;
            uy = 0f;
        } else {
            ux = dx / len;
            uy = dy / len;
        }
        float hw = width * 0.5f;
        // Example, (0,0) to (10,0) at width 2: direction (1,0), half width 1, corners (-1,1),
        // (-1,-1), (11,1), (11,-1), a 12 by 2 box.
        float ex = ux * hw;
        float ey = uy * hw;
        float px = -uy * hw;
        float py = ux * hw;
        float ax = x0 - ex + px, ay = y0 - ey + py;
        float bx = x0 - ex - px, by = y0 - ey - py;
        float cx = x1 + ex + px, cy = y1 + ey + py;
        float dxx = x1 + ex - px, dyy = y1 + ey - py;
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        float u = 0.5f;
        float v = 0.5f; // center of the white texel: solid coverage regardless of filtering
        vertex(ax, ay, u, v, r, g, b, a);
        vertex(bx, by, u, v, r, g, b, a);
        vertex(cx, cy, u, v, r, g, b, a);
        vertex(bx, by, u, v, r, g, b, a);
        vertex(dxx, dyy, u, v, r, g, b, a);
        vertex(cx, cy, u, v, r, g, b, a);
        quads++;
    }

    /**
     * Creates a texture from packed ARGB ints, row 0 first, and leaves it bound to GL_TEXTURE_2D,
     * which is why callers reset boundTex; argb needs at least w*h entries.
     */
    private static int upload(int[] argb, int w, int h) {
        int tex = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, tex);
        // Nearest filtering keeps scaled pixels blocky.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // Pixels come from client memory, so no unpack buffer may be bound.
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
        // Rows are int pixels, so a 4-byte alignment always matches.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
        IntBuffer pixels = MemoryUtil.memAllocInt(w * h);
        try {
            pixels.put(argb, 0, w * h).flip();
            // On a little-endian machine each native-order ARGB int is stored as bytes B, G, R, A,
            // the GL_BGRA layout; alpha stays straight and the shader premultiplies it.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0, GL_BGRA, GL_UNSIGNED_BYTE, pixels);
        } finally {
            MemoryUtil.memFree(pixels);
        }
        return tex;
    }

    /**
     * Returns img's cached texture, building it from the bridge's BufferedImage on first use; null
     * and zero-sized images give null and are not cached, so they are checked again on every call.
     */
    private Tex imageTexture(Image img) {
        if (img == null) {
            return null;
        }
        Tex t = imageTextures.get(img);
        if (t != null) {
            return t;
        }
        BufferedImage bi = GraphicsBridge.imageBuffer(img);
        int w = bi.getWidth();
        int h = bi.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        // getRGB yields row-major ARGB in the default color model whatever the image's storage.
        int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
        boundTex = -1; // upload() clobbers GL bindings
        flush(); // close the active batch before clobbering bindings
        t = new Tex();
        t.w = w;
        t.h = h;
        t.id = upload(px, w, h);
        imageTextures.put(img, t);
        // Feeds trimCaches's byte limit: a 256 by 256 image adds 262,144.
        imageBytes += (long) w * h * 4;
        return t;
    }

    /**
     * Renders text once per font, text and scale into a texture sized in backing pixels: width 50
     * and height 12 with the 2-unit pad give 54 by 16 units, so 81 by 24 pixels at scale 1.5. Null
     * or empty input and sizes over 8192 by 2048 give null.
     */
    private Tex stringTexture(String text, Font font, double scale) {
        if (text == null || text.isEmpty() || font == null) {
            return null;
        }
        StrKey key = new StrKey(font, text, Float.floatToIntBits((float) scale));
        Tex t = stringTextures.get(key);
        if (t != null) {
            return t;
        }
        FontMetrics fm = GraphicsBridge.fontMetrics(font);
        int pad = 2;
        int lw = fm.stringWidth(text) + pad * 2;
        int lh = fm.getHeight() + pad * 2;
        int tw = (int) Math.ceil(lw * scale);
        int th = (int) Math.ceil(lh * scale);
        if (tw <= 0 || th <= 0 || tw > 8192 || th > 2048) {
            return null;
        }
        // Rasterize at the backing scale in white, then upload as a white+alpha mask.
        BufferedImage image = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.scale(scale, scale);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setFont(GraphicsBridge.awtFont(font));
            g.setColor(Color.WHITE);
            // The baseline sits at pad plus ascent, so glyph tops start inside the padding.
            g.drawString(text, pad, pad + fm.getAscent());
        } finally {
            g.dispose();
        }
        // TYPE_INT_ARGB is backed by a DataBufferInt, so its pixel array goes to upload without a
        // copy.
        int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        boundTex = -1; // upload() clobbers GL bindings
        flush(); // closes any pending quads with their own texture
        t = new Tex();
        t.w = tw;
        t.h = th;
        t.id = upload(data, tw, th);
        stringTextures.put(key, t);
        return t;
    }

    private void deleteAllImages() {
        for (Tex t : imageTextures.values()) {
            glDeleteTextures(t.id);
        }
        imageTextures.clear();
        imageBytes = 0;
    }

    /**
     * Images carry no recency order, so crossing either limit empties the whole image cache, while
     * strings lose only their least recently used entries.
     */
    private void trimCaches() {
        if (imageTextures.size() > MAX_IMAGE_TEXTURES || imageBytes > MAX_IMAGE_BYTES) {
            // Image textures are rebuilt on demand after a reset.
            RLog.i("gpu", "GPU UI: image texture cache reset (" + imageTextures.size()
                    + " images, " + (imageBytes >> 20) + " MB)");
            deleteAllImages();
        }
        if (stringTextures.size() > MAX_STRING_TEXTURES) {
            // Access-ordered map: drop the least recently used strings down to three quarters.
            Iterator<Map.Entry<StrKey, Tex>> it = stringTextures.entrySet().iterator();
            // Example: at 901 entries drop is 901 - 675 = 226, leaving 675.
            int drop = stringTextures.size() - MAX_STRING_TEXTURES * 3 / 4;
            while (drop-- > 0 && it.hasNext()) {
                glDeleteTextures(it.next().getValue().id);
                it.remove();
            }
        }
    }

    /**
     * Compiles one stage; on failure the shader is deleted and its info log goes into the
     * exception.
     */
    private static int shader(int type, String src) {
        int s = glCreateShader(type);
        glShaderSource(s, src);
        glCompileShader(s);
        if (glGetShaderi(s, GL_COMPILE_STATUS) == 0) {
            String log = glGetShaderInfoLog(s);
            glDeleteShader(s);
            throw new IllegalStateException("GPU UI shader compile failed: " + log);
        }
        return s;
    }
}
