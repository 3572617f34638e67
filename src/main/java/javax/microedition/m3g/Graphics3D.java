package javax.microedition.m3g;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryUtil;

import mitatra.core.RLog;
import mitatra.desktop.GpuTimer;
import mitatra.desktop.Platform;

/**
 * M3G renderer with a software rasterizer and an OpenGL world path.
 *
 * <p>{@link #bindTarget} + {@link #render} transform and clip triangles into a
 * queue. {@link #releaseTarget} flushes it: either in software into the target's
 * pixel buffer and float depth buffer (rows split into bands rasterized on
 * {@link Platform#parallelFor}; each band only touches its own rows), or, after
 * {@link #beginWorld}, on the GPU into an offscreen layer together with the sky
 * and any queued billboards.
 */
public final class Graphics3D {
	/** The process-wide renderer, as in J2ME. */
	private static final Graphics3D INSTANCE = new Graphics3D();

	/**
	 * Returns the one shared renderer, so every caller shares the same viewport, projection,
	 * triangle queue, depth array and GL objects.
	 */
	public static Graphics3D getInstance() {
		return INSTANCE;
	}

	// ----- viewport / projection ------------------------------------------------------

	private int vpX, vpY, vpW, vpH;
	/**
	 * Row-major 4x4 projection: render computes m[i*4+j] as row i of proj times column j of the
	 * world matrix and applies it to column vectors, so elements 3, 7 and 11 carry translation.
	 */
	private final float[] proj = new float[16];
	/**
	 * Bound target and its physical ARGB buffer; pix is null before the first bindTarget and after
	 * releaseTarget, and render, clear and releaseTarget return early while it is null.
	 */
	private Graphics target;
	private int[] pix;
	private int pw, ph;
	/** Physical pixels per logical pixel. */
	private double scale;
	/**
	 * One float per physical pixel, 1.0 being the far value that clear writes. It is kept across
	 * binds and reallocated only when pw*ph changes, so after releaseTarget the sprite blits can
	 * still test against the last flushed world.
	 */
	private float[] depth;
	/**
	 * Set from bindTarget's allocDepth; every State depth flag and the depth half of clear require
	 * it.
	 */
	private boolean depthBound;
	/**
	 * Physical-pixel scissor: the target clip intersected with the viewport and clamped to the
	 * buffer, with x1 and y1 exclusive. updateRects refreshes it at bind, clear and each render.
	 */
	private int clipX0, clipY0, clipX1, clipY1;
	/**
	 * Viewport converted to physical pixels; kept fractional so projection in emit is not rounded.
	 */
	private double vx, vy, vw, vh;

	// ============================================================================
	// WORLD — software rasterizer with depth buffer
	// ============================================================================

	// queue record: x0,y0,x1,y1,x2,y2 (physical px), [z,1/w,u/w,v/w,r/w,g/w,b/w] at V0 with dX/dY
	// gradients, top/bottom row, state index, three edge slopes, 1 spare
	private static final int REC = 34;
	/**
	 * Starts with room for 2048 records (64*32 triangles); push doubles it when the next record
	 * would not fit.
	 */
	private double[] queue = new double[64 * REC * 32];
	/**
	 * Records queued since bindTarget; bindTarget and each flush path reset it to 0.
	 */
	private int triCount;
	/**
	 * Pooled State objects indexed by each record's slot 29; entries are overwritten in place each
	 * frame and the table doubles when stateCount reaches its length.
	 */
	private State[] states = new State[256];
	private int stateCount;
	/**
	 * Scratch for render's projection-times-world product; renderBatch uses its own array instead.
	 */
	private final float[] matrix = new float[16];
	/**
	 * Scratch for buildBandBins: per-band counts, prefix offsets with bcount+1 entries, fill
	 * cursors, and the flattened triangle ids; a triangle spanning several bands is listed once in
	 * each.
	 */
	private int[] bandCounts = new int[0];
	private int[] bandOffsets = new int[1];
	private int[] bandCursors = new int[0];
	private int[] bandTriangles = new int[0];

	/**
	 * GL object names created lazily by ensureGpu; 0 means not yet created, which
	 * takeGpuWorldTexture checks via gpuColor.
	 */
	private int gpuFramebuffer;
	private int gpuColor;
	private int gpuDepth;
	private int gpuProgram;
	private int gpuVao;
	private int gpuVbo;
	/**
	 * Size of the color texture and depth renderbuffer; ensureGpu reallocates both and drops the
	 * held world when the physical size changes.
	 */
	private int gpuWidth;
	private int gpuHeight;
	private int gpuVertexCapacity;
	/**
	 * Off-heap staging of nine floats per vertex in attribute order x, y, depth, 1/w, u/w, v/w,
	 * r/w, g/w, b/w; the sky, world triangles and billboards each refill it from position 0 and
	 * grow it with memRealloc.
	 */
	private FloatBuffer gpuVertices;
	/**
	 * Volatile because isDepthMapValid reads it without the instance lock.
	 */
	private volatile boolean depthMapValid;
	/**
	 * Per-source-column physical x range for drawDepthTestedImage, grown to the widest sprite
	 * seen.
	 */
	private int[] spritePx0 = new int[0];
	private int[] spritePx1 = new int[0];
	/**
	 * Identity map from texture object to GL name; puts and removes happen under the
	 * pendingTextureDelete lock so releaseTexture can run from another thread.
	 */
	private final IdentityHashMap<Texture2D, Integer> gpuTextures = new IdentityHashMap<Texture2D, Integer>();
	/**
	 * Uniform locations looked up once after the program links.
	 */
	private int gpuTextureSampler;
	private int gpuTextureEnabled;
	private int gpuModulate;
	private int gpuInvSize;
	private int gpuAlphaTest;
	/**
	 * billboardBatchActive spans beginBillboardBatch to finishBillboardBatch;
	 * gpuBillboardsRendered records that a GPU flush already drew the batch so the software
	 * fallback is skipped.
	 */
	private boolean billboardBatchActive;
	private boolean gpuBillboardsRendered;
	/**
	 * Parallel arrays indexed by billboard slot and grown together: the plain X/Y/Widths/Heights
	 * keep the unclipped logical rectangle for the software blit, the Gpu* ones the clipped
	 * rectangle, billboardUvs four floats per slot for it, and billboardOrder the sorted draw
	 * order.
	 */
	private int billboardCount;
	private Texture2D[] billboardTextures = new Texture2D[256];
	private float[] billboardUvs = new float[1024];
	private int[][] billboardPixels = new int[256][];
	private int[][][] billboardRuns = new int[256][][];
	private int[] billboardWidths = new int[256];
	private int[] billboardHeights = new int[256];
	private int[] billboardSourceWidths = new int[256];
	private int[] billboardSourceHeights = new int[256];
	private int[] billboardX = new int[256];
	private int[] billboardY = new int[256];
	private int[] billboardGpuWidths = new int[256];
	private int[] billboardGpuHeights = new int[256];
	private int[] billboardGpuX = new int[256];
	private int[] billboardGpuY = new int[256];
	private float[] billboardDepths = new float[256];
	private int[] billboardOrder = new int[256];

	/**
	 * Render state captured once per render call (or once per renderBatch) and referenced from
	 * each queued record by index rather than by object.
	 */
	private static final class State {
		Texture2D tex;
		boolean modulate;
		boolean depthTest, depthWrite;
		boolean noColorWrite; // ColorWrite=false: the GPU path masks color writes
		boolean softDepthWrite; // software depth write: set when depth write or depth test is on
	}

	/**
	 * Identity projection so rendering before any setCamera uses world coordinates directly as
	 * clip coordinates.
	 */
	private Graphics3D() {
		proj[0] = proj[5] = proj[10] = proj[15] = 1f;
	}

	/**
	 * Stores the viewport in logical pixels; it takes effect at the next updateRects, run by
	 * bindTarget, clear and render.
	 */
	public void setViewport(int x, int y, int w, int h) {
		vpX = x;
		vpY = y;
		vpW = w;
		vpH = h;
	}

	public void setCamera(Camera cam, Transform xform) {
		// Copies only the camera projection; the transform argument is not read, so render applies
		// just proj times its world transform.
		if (cam != null)
			System.arraycopy(cam.proj.m, 0, proj, 0, 16);
	}

	/** Bind the offscreen target; clears nothing (call {@link #clear} explicitly). */
	public synchronized void bindTarget(Object ignored, boolean allocDepth, int requestedScale) {
		// The first argument is cast to Graphics and its buffer, size and scale are read, so
		// anything else throws ClassCastException.
		target = (Graphics) ignored;
		pix = target.pixelBuffer();
		pw = target.physicalWidth();
		ph = target.physicalHeight();
		scale = target.scale();
		depthBound = allocDepth;
		// No depth map is valid until a software flush fills one for this bind.
		depthMapValid = false;
		// Depth contents are not cleared here; they stay from earlier frames until clear runs with
		// a depth-clearing Background.
		if (allocDepth && (depth == null || depth.length != pw * ph))
			depth = new float[pw * ph];
		// Drops any triangles and states queued under a previous bind that was never released.
		triCount = 0;
		stateCount = 0;
		// Example with scale 2, viewport (0,0,240,320) and clip (10,20,100,50): cx0=20, cy0=40,
		// cx1=ceil(220)=220, cy1=140, and clipX0..clipX1 becomes 20..220.
		updateRects();
	}

	private void updateRects() {
		vx = vpX * scale;
		vy = vpY * scale;
		vw = vpW * scale;
		vh = vpH * scale;
		// Floor on the start and ceil on the end round outward, so with a fractional scale every
		// physical pixel the logical clip touches is included.
		int cx0 = (int) Math.floor(target.getClipX() * scale);
		int cy0 = (int) Math.floor(target.getClipY() * scale);
		int cx1 = (int) Math.ceil((target.getClipX() + target.getClipWidth()) * scale);
		int cy1 = (int) Math.ceil((target.getClipY() + target.getClipHeight()) * scale);
		clipX0 = Math.max(0, Math.max(cx0, (int) Math.floor(vx)));
		clipY0 = Math.max(0, Math.max(cy0, (int) Math.floor(vy)));
		clipX1 = Math.min(pw, Math.min(cx1, (int) Math.ceil(vx + vw)));
		clipY1 = Math.min(ph, Math.min(cy1, (int) Math.ceil(vy + vh)));
	}

	public synchronized void releaseTarget() {
		// Flushes only while bound; afterwards render and clear are ignored until the next
		// bindTarget, while depth stays for the sprite blits.
		if (pix != null)
			flush();
		target = null;
		pix = null;
	}

	public synchronized void beginBillboardBatch() {
		// Opens a batch; queueBillboard refuses sprites while no batch is open.
		billboardBatchActive = true;
		gpuBillboardsRendered = false;
		billboardCount = 0;
	}

	public synchronized boolean queueBillboard(Graphics target, Texture2D texture,
			float[] screenUv, int[] pixels, int[][] runs, int sourceWidth, int sourceHeight,
			int targetWidth, int targetHeight, int x, int y, float nearestDepth) {
		// Returns false only when no batch is open or an argument is null, so the caller can draw
		// the sprite another way; otherwise it returns true, even when the clip removes the sprite
		// entirely.
		if (!billboardBatchActive || target == null || texture == null || screenUv == null
				|| pixels == null || runs == null)
			return false;
		int clipX = target.getClipX();
		int clipY = target.getClipY();
		int clipRight = clipX + target.getClipWidth();
		int clipBottom = clipY + target.getClipHeight();
		// Clipped logical rectangle for the GPU quad; the unclipped one is kept separately because
		// the software blit clips by itself.
		int left = Math.max(x, clipX);
		int top = Math.max(y, clipY);
		int right = Math.min(x + targetWidth, clipRight);
		int bottom = Math.min(y + targetHeight, clipBottom);
		if (left >= right || top >= bottom)
			return true; // Completely clipped: still consumed, draws nothing.
		// Full arrays double together so every slot index stays valid in all of them; the UV array
		// grows by four entries per slot.
		if (billboardCount == billboardTextures.length) {
			int newSize = billboardCount * 2;
			billboardTextures = Arrays.copyOf(billboardTextures, newSize);
			billboardPixels = Arrays.copyOf(billboardPixels, newSize);
			billboardRuns = Arrays.copyOf(billboardRuns, newSize);
			billboardWidths = Arrays.copyOf(billboardWidths, newSize);
			billboardHeights = Arrays.copyOf(billboardHeights, newSize);
			billboardSourceWidths = Arrays.copyOf(billboardSourceWidths, newSize);
			billboardSourceHeights = Arrays.copyOf(billboardSourceHeights, newSize);
			billboardX = Arrays.copyOf(billboardX, newSize);
			billboardY = Arrays.copyOf(billboardY, newSize);
			billboardGpuX = Arrays.copyOf(billboardGpuX, newSize);
			billboardGpuY = Arrays.copyOf(billboardGpuY, newSize);
			billboardGpuWidths = Arrays.copyOf(billboardGpuWidths, newSize);
			billboardGpuHeights = Arrays.copyOf(billboardGpuHeights, newSize);
			billboardUvs = Arrays.copyOf(billboardUvs, newSize * 4);
			billboardDepths = Arrays.copyOf(billboardDepths, newSize);
			billboardOrder = Arrays.copyOf(billboardOrder, newSize);
		}
		int index = billboardCount++;
		billboardTextures[index] = texture;
		billboardPixels[index] = pixels;
		billboardRuns[index] = runs;
		billboardWidths[index] = targetWidth;
		billboardHeights[index] = targetHeight;
		billboardSourceWidths[index] = sourceWidth;
		billboardSourceHeights[index] = sourceHeight;
		billboardX[index] = x;
		billboardY[index] = y;
		billboardGpuX[index] = left;
		billboardGpuY[index] = top;
		billboardGpuWidths[index] = right - left;
		billboardGpuHeights[index] = bottom - top;
		// Trims screenUv (u0, v0, u1, v1) to the visible part: with x=10, targetWidth=20 and a
		// clip starting at 15, relativeLeft is 0.25 and, for u from 0 to 1, the quad's left u
		// becomes 0.25.
		float relativeLeft = (left - x) / (float) targetWidth;
		float relativeTop = (top - y) / (float) targetHeight;
		float relativeRight = (right - x) / (float) targetWidth;
		float relativeBottom = (bottom - y) / (float) targetHeight;
		int uvOffset = index * 4;
		billboardUvs[uvOffset] = screenUv[0] + (screenUv[2] - screenUv[0]) * relativeLeft;
		billboardUvs[uvOffset + 1] = screenUv[1] + (screenUv[3] - screenUv[1]) * relativeTop;
		billboardUvs[uvOffset + 2] = screenUv[0] + (screenUv[2] - screenUv[0]) * relativeRight;
		billboardUvs[uvOffset + 3] = screenUv[1] + (screenUv[3] - screenUv[1]) * relativeBottom;
		billboardDepths[index] = nearestDepth;
		return true;
	}

	public synchronized void finishBillboardBatch(Graphics target) {
		if (!billboardBatchActive)
			return;
		// The software pass runs only when no GPU flush drew this batch; billboards must be queued
		// before the releaseTarget whose flush runs flushGpuWorld for the GPU to pick them up.
		if (!gpuBillboardsRendered && target != null) {
			sortBillboardsBackToFront();
			for (int i = 0; i < billboardCount; i++) {
				int sprite = billboardOrder[i];
				// Uses the unclipped rectangle and source pixels; this blit returns without
				// drawing when no depth array exists.
				drawDepthTestedImageScaled(target, billboardPixels[sprite], billboardRuns[sprite],
						billboardSourceWidths[sprite], billboardSourceHeights[sprite],
						billboardWidths[sprite], billboardHeights[sprite], billboardX[sprite],
						billboardY[sprite], billboardDepths[sprite]);
			}
		}
		// The batch closes on both paths, so later queueBillboard calls return false until the
		// next beginBillboardBatch.
		billboardBatchActive = false;
		billboardCount = 0;
	}

	public synchronized void clear(Background bg) {
		if (pix == null)
			return;
		// Runs before the null check so a new viewport or clip is applied even when nothing is
		// cleared.
		updateRects();
		if (bg == null)
			return;
		boolean doColor = bg.colorClear;
		boolean doDepth = bg.depthClear && depthBound;
		if (!doColor && !doDepth)
			return;
		// Color clears force full alpha; depth clears write 1.0, the far value, and happen only
		// when depth is bound.
		int color = 0xFF000000 | (bg.color & 0xFFFFFF);
		// Each band fills only its own rows, so no worker ever touches another's pixels.
		final int bx0 = clipX0, by0 = clipY0, bx1 = Math.max(clipX0, clipX1), pwL = pw;
		// bx1 is raised to at least bx0 so an empty horizontal clip gives an empty fill range
		// rather than a reversed one, which Arrays.fill rejects.
		final int[] pixL = pix;
		final float[] depthL = depth;
		// Rows are relative to clipY0; a zero or negative height runs one job over an empty range.
		parallelRows(clipY1 - clipY0, (from, to) -> {
			for (int y = by0 + from; y < by0 + to; y++) {
				if (doColor)
					Arrays.fill(pixL, y * pwL + bx0, y * pwL + bx1, color);
				if (doDepth)
					Arrays.fill(depthL, y * pwL + bx0, y * pwL + bx1, 1.0f);
			}
		});
	}

	/** Number of row bands: two per worker, capped at 48. */
	private static int parallelBands() {
		// Example: 4 workers give 8 bands, 32 workers hit the cap of 48, and a zero worker count
		// still yields 1.
		return Math.max(1, Math.min(48, Platform.workers() * 2));
	}

	/** Splits [0, rows) into bands on the pool; sequential below the threshold. */
	private static void parallelRows(int rows, RowJob job) {
		// Under 128 rows everything runs on the caller; otherwise each band gets at least 32 rows,
		// e.g. 300 rows with 8 bands gives size 38 and a last band of 266..300.
		int bands = rows >= 128 ? Math.min(parallelBands(), rows / 32) : 1;
		if (bands <= 1) {
			job.run(0, rows);
			return;
		}
		int size = (rows + bands - 1) / bands;
		Platform.parallelFor(bands, i -> job.run(i * size, Math.min(rows, (i + 1) * size)));
	}

	/**
	 * Receives a half-open row range relative to the caller's first row.
	 */
	private interface RowJob {
		void run(int from, int to);
	}

	/**
	 * Nine floats per vertex: clip x, y, z, w, then u and v, then r, g, b on 0..255; codes holds
	 * one outcode per vertex. renderBatch swaps in per-mesh arrays and restores these.
	 */
	private float[] clipVerts = new float[0];
	private int[] codes = new int[0];
	/**
	 * CPU time spent in render calls since the last flush, reported by flush under category 0.
	 */
	private long renderNanosAccum;

	public synchronized void render(VertexBuffer vb, IndexBuffer ib, Appearance ap, Transform world) {
		// Only TriangleStripArray index buffers are drawn; any other type, an unbound target or a
		// missing position array returns without queuing.
		if (pix == null || vb == null || vb.pos == null || !(ib instanceof TriangleStripArray))
			return;
		long renderStart = System.nanoTime();
		updateRects();
		// A new state slot is used per call; the table doubles when full and existing State
		// objects are reused.
		if (stateCount == states.length)
			states = Arrays.copyOf(states, stateCount * 2);
		State s = states[stateCount];
		if (s == null)
			states[stateCount] = s = new State();
		s.tex = ap == null ? null : ap.texture;
		s.modulate = s.tex != null && s.tex.func == 227; // FUNC_MODULATE
		CompositingMode cm = ap == null ? null : ap.compositing;
		// Without a compositing mode every depth flag is on when depth is bound; softDepthWrite
		// also turns on for test-only modes, so the software rasterizer writes depth whenever it
		// tests.
		s.depthTest = depthBound && (cm == null || cm.depthTest);
		s.depthWrite = depthBound && (cm == null || cm.depthWrite);
		s.softDepthWrite = depthBound && (cm == null || cm.depthWrite || cm.depthTest);
		s.noColorWrite = cm != null && !cm.colorWrite;
		PolygonMode pm = ap == null ? null : ap.polygon;
		int cull = pm == null ? 160 : pm.culling; // CULL_BACK
		int wind = pm == null ? 168 : pm.winding; // WINDING_CCW
		// Index stored in every record this call queues.
		int stateIndex = stateCount++;

		// M = P * world
		float[] p = proj, w = world == null ? IDENT : world.m, m = matrix;
		// Builds M so that clip = M * position in a single pass per vertex instead of two matrix
		// products.
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				m[i * 4 + j] = p[i * 4] * w[j] + p[i * 4 + 1] * w[4 + j] + p[i * 4 + 2] * w[8 + j] + p[i * 4 + 3] * w[12 + j];

		VertexArray pos = vb.pos;
		int n = pos.count;
		// Scratch arrays only grow, so a large mesh keeps its memory for later calls.
		if (clipVerts.length < n * 9)
			clipVerts = new float[n * 9];
		if (codes.length < n)
			codes = new int[n];
		// Positions come from either a short array or a byte array; with two components z is taken
		// as 0.
		boolean sp = pos.s != null;
		int andCodes = -1;
		for (int v = 0; v < n; v++) {
			float mx, my, mz;
			int p2 = v * pos.comps;
			if (sp) {
				mx = pos.s[p2];
				my = pos.s[p2 + 1];
				mz = pos.comps > 2 ? pos.s[p2 + 2] : 0;
			} else {
				mx = pos.b[p2];
				my = pos.b[p2 + 1];
				mz = pos.comps > 2 ? pos.b[p2 + 2] : 0;
			}
			// One scale for all axes plus a per-axis bias, applied before the matrix.
			mx = mx * vb.posScale + vb.posBias[0];
			my = my * vb.posScale + vb.posBias[1];
			mz = mz * vb.posScale + vb.posBias[2];
			int o = v * 9;
			clipVerts[o] = m[0] * mx + m[1] * my + m[2] * mz + m[3];
			clipVerts[o + 1] = m[4] * mx + m[5] * my + m[6] * mz + m[7];
			clipVerts[o + 2] = m[8] * mx + m[9] * my + m[10] * mz + m[11];
			clipVerts[o + 3] = m[12] * mx + m[13] * my + m[14] * mz + m[15];
			VertexArray t = vb.tex;
			if (t != null) {
				int t2 = v * t.comps;
				float tu, tv;
				if (t.s != null) {
					tu = t.s[t2];
					tv = t.s[t2 + 1];
				} else {
					tu = t.b[t2];
					tv = t.b[t2 + 1];
				}
				clipVerts[o + 4] = tu * vb.texScale + vb.texBias[0];
				clipVerts[o + 5] = tv * vb.texScale + vb.texBias[1];
			} else
				clipVerts[o + 4] = clipVerts[o + 5] = 0;
			// Only BYTE colors are read here.
			VertexArray c = vb.col;
			if (c != null && c.b != null) {
				int c2 = v * c.comps;
				clipVerts[o + 6] = c.b[c2] & 0xFF;
				clipVerts[o + 7] = c.b[c2 + 1] & 0xFF;
				clipVerts[o + 8] = c.b[c2 + 2] & 0xFF;
			} else
				clipVerts[o + 6] = clipVerts[o + 7] = clipVerts[o + 8] = 255;
			// Bits 1, 2, 4, 8, 16 and 32 mark x<-w, x>w, y<-w, y>w, z<-w and z>w.
			int oc = 0;
			float cx = clipVerts[o], cy = clipVerts[o + 1], cz = clipVerts[o + 2], cw = clipVerts[o + 3];
			if (cx < -cw)
				oc |= 1;
			if (cx > cw)
				oc |= 2;
			if (cy < -cw)
				oc |= 4;
			if (cy > cw)
				oc |= 8;
			if (cz < -cw)
				oc |= 16;
			if (cz > cw)
				oc |= 32;
			codes[v] = oc;
			andCodes &= oc;
		}
		// andCodes starts with all bits set, so a bit survives only when every vertex lies outside
		// that plane; a mesh with zero vertices also keeps -1 and is skipped.
		if (andCodes != 0) {
			renderNanosAccum += System.nanoTime() - renderStart;
			return; // whole mesh off-screen
		}

		TriangleStripArray strip = (TriangleStripArray) ib;
		int base = 0;
		// Strips are stored back to back in indices; base advances by each strip's length.
		for (int len : strip.stripLengths) {
			for (int i = 0; i + 2 < len; i++) {
				// A strip of length L gives L-2 triangles; odd ones swap their first two indices
				// to keep the same orientation.
				int a = strip.indices[base + i], b = strip.indices[base + i + 1], c = strip.indices[base + i + 2];
				// strip winding alternates per triangle
				if ((i & 1) == 0)
					emit(a, b, c, stateIndex, cull, wind);
				else
					emit(b, a, c, stateIndex, cull, wind);
			}
			base += len;
		}
		renderNanosAccum += System.nanoTime() - renderStart;
	}

	/**
	 * Used in place of a null world transform.
	 */
	private static final float[] IDENT = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

	/** Per-mesh scratch for {@link #renderBatch}, created lazily. */
	private static final class Slot {
		/**
		 * Each mesh in renderBatch gets its own scratch so transforms can run on workers without
		 * sharing arrays.
		 */
		float[] clipVerts = new float[0];
		int[] codes = new int[0];
	}

	/**
	 * Grown to the largest batch count seen; entries are reused across calls.
	 */
	private Slot[] slots = new Slot[0];

	/** Transforms once and returns the mesh's AND of per-vertex outcodes (nonzero: fully off-screen). */
	private static int transformMesh(VertexBuffer vb, float[] m, Slot dst) {
		// Same vertex pipeline as render but static and writing only into dst, so it can run on a
		// worker; a null buffer returns -1 so the mesh is skipped.
		if (vb == null || vb.pos == null)
			return -1;
		VertexArray pos = vb.pos;
		int n = pos.count;
		if (dst.clipVerts.length < n * 9)
			dst.clipVerts = new float[n * 9];
		if (dst.codes.length < n)
			dst.codes = new int[n];
		float[] cv = dst.clipVerts;
		int[] codes = dst.codes;
		boolean sp = pos.s != null;
		int andCodes = -1;
		VertexArray t = vb.tex, c = vb.col;
		for (int v = 0; v < n; v++) {
			float mx, my, mz;
			int p2 = v * pos.comps;
			if (sp) {
				mx = pos.s[p2];
				my = pos.s[p2 + 1];
				mz = pos.comps > 2 ? pos.s[p2 + 2] : 0;
			} else {
				mx = pos.b[p2];
				my = pos.b[p2 + 1];
				mz = pos.comps > 2 ? pos.b[p2 + 2] : 0;
			}
			mx = mx * vb.posScale + vb.posBias[0];
			my = my * vb.posScale + vb.posBias[1];
			mz = mz * vb.posScale + vb.posBias[2];
			int o = v * 9;
			float cx = m[0] * mx + m[1] * my + m[2] * mz + m[3];
			float cy = m[4] * mx + m[5] * my + m[6] * mz + m[7];
			float cz = m[8] * mx + m[9] * my + m[10] * mz + m[11];
			float cw = m[12] * mx + m[13] * my + m[14] * mz + m[15];
			cv[o] = cx;
			cv[o + 1] = cy;
			cv[o + 2] = cz;
			cv[o + 3] = cw;
			if (t != null) {
				int t2 = v * t.comps;
				float tu, tv;
				if (t.s != null) {
					tu = t.s[t2];
					tv = t.s[t2 + 1];
				} else {
					tu = t.b[t2];
					tv = t.b[t2 + 1];
				}
				cv[o + 4] = tu * vb.texScale + vb.texBias[0];
				cv[o + 5] = tv * vb.texScale + vb.texBias[1];
			} else
				cv[o + 4] = cv[o + 5] = 0;
			if (c != null && c.b != null) {
				int c2 = v * c.comps;
				cv[o + 6] = c.b[c2] & 0xFF;
				cv[o + 7] = c.b[c2 + 1] & 0xFF;
				cv[o + 8] = c.b[c2 + 2] & 0xFF;
			} else
				cv[o + 6] = cv[o + 7] = cv[o + 8] = 255;
			int oc = 0;
			if (cx < -cw)
				oc |= 1;
			if (cx > cw)
				oc |= 2;
			if (cy < -cw)
				oc |= 4;
			if (cy > cw)
				oc |= 8;
			if (cz < -cw)
				oc |= 16;
			if (cz > cw)
				oc |= 32;
			codes[v] = oc;
			andCodes &= oc;
		}
		return andCodes;
	}

	/**
	 * Renders many meshes sharing one state, transforming them off-thread and
	 * emitting serially in caller order (emit and the state table stay race-free).
	 */
	public synchronized void renderBatch(VertexBuffer[] vbs, IndexBuffer ib, Appearance ap,
			Transform world, int count) {
		// All meshes share one index buffer, appearance and world transform, so a single State
		// entry serves the whole batch.
		if (count <= 0)
			return;
		if (pix == null || !(ib instanceof TriangleStripArray))
			return;
		// Small batches or a single worker render mesh by mesh.
		if (count < 6 || Platform.workers() <= 1) {
			for (int i = 0; i < count; i++)
				render(vbs[i], ib, ap, world);
			return;
		}
		long renderStart = System.nanoTime();
		updateRects();
		if (stateCount == states.length)
			states = Arrays.copyOf(states, stateCount * 2);
		State s = states[stateCount];
		if (s == null)
			states[stateCount] = s = new State();
		s.tex = ap == null ? null : ap.texture;
		s.modulate = s.tex != null && s.tex.func == 227; // FUNC_MODULATE
		CompositingMode cm = ap == null ? null : ap.compositing;
		s.depthTest = depthBound && (cm == null || cm.depthTest);
		s.depthWrite = depthBound && (cm == null || cm.depthWrite);
		s.softDepthWrite = depthBound && (cm == null || cm.depthWrite || cm.depthTest);
		s.noColorWrite = cm != null && !cm.colorWrite;
		PolygonMode pm = ap == null ? null : ap.polygon;
		int cull = pm == null ? 160 : pm.culling; // CULL_BACK
		int wind = pm == null ? 168 : pm.winding; // WINDING_CCW
		int stateIndex = stateCount++;

		// A fresh matrix array is captured by the worker lambda rather than the shared matrix
		// field.
		float[] p = proj, w = world == null ? IDENT : world.m, m = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				m[i * 4 + j] = p[i * 4] * w[j] + p[i * 4 + 1] * w[4 + j] + p[i * 4 + 2] * w[8 + j] + p[i * 4 + 3] * w[12 + j];

		// Copies existing slots and fills only the new null entries.
		if (slots.length < count) {
			Slot[] ns = Arrays.copyOf(slots, count);
			for (int i = 0; i < count; i++)
				if (ns[i] == null)
					ns[i] = new Slot();
			slots = ns;
		}
		final VertexBuffer[] svb = vbs;
		final Slot[] dst = slots;
		final int[] andOut = new int[count];
		// Example: 20 meshes with 4 workers give 8 bands of size 3; band 6 covers 18..20 and band
		// 7 is empty.
		int bands = Math.min(count, Platform.workers() * 2);
		int size = (count + bands - 1) / bands;
		Platform.parallelFor(bands, band -> {
			int lo = band * size, hi = Math.min(count, lo + size);
			for (int i = lo; i < hi; i++)
				andOut[i] = transformMesh(svb[i], m, dst[i]);
		});

		// Serial emit, caller order: the triangle queue and state table are shared.
		float[] saveV = clipVerts;
		int[] saveC = codes;
		TriangleStripArray strip = (TriangleStripArray) ib;
		for (int k = 0; k < count; k++) {
			// Skips meshes that are fully outside one plane or lacked positions.
			if (andOut[k] != 0)
				continue;
			clipVerts = dst[k].clipVerts;
			codes = dst[k].codes;
			int base = 0;
			for (int len : strip.stripLengths) {
				for (int i = 0; i + 2 < len; i++) {
					int a = strip.indices[base + i], b = strip.indices[base + i + 1], c = strip.indices[base + i + 2];
					if ((i & 1) == 0)
						emit(a, b, c, stateIndex, cull, wind);
					else
						emit(b, a, c, stateIndex, cull, wind);
				}
				base += len;
			}
		}
		clipVerts = saveV;
		codes = saveC;
		renderNanosAccum += System.nanoTime() - renderStart;
	}

	/**
	 * Works on vertex indices into the current clipVerts and codes: rejects, clips only against
	 * near and far, projects to physical pixels, fans the polygon into triangles, culls and pushes
	 * each survivor.
	 */
	private void emit(int ai, int bi, int ci, int stateIndex, int cull, int wind) {
		int oa = ai * 9, ob = bi * 9, oc = ci * 9;
		// Trivial reject: all three vertices outside the same plane.
		int c0 = codes[ai], c1 = codes[bi], c2 = codes[ci];
		// All three vertices share an outside plane, so nothing of the triangle can be visible.
		if ((c0 & c1 & c2) != 0)
			return;
		// Fast path: inside the near and far planes — no clipping needed.
		float[][] poly;
		int n;
		// 0x30 covers the near and far bits; side planes are never clipped here because push and
		// rasterRows trim pixels to the clip rectangle.
		if (((c0 | c1 | c2) & 0x30) == 0) {
			System.arraycopy(clipVerts, oa, polyA[0], 0, 9);
			System.arraycopy(clipVerts, ob, polyA[1], 0, 9);
			System.arraycopy(clipVerts, oc, polyA[2], 0, 9);
			n = 3;
			poly = polyA;
		} else {
			System.arraycopy(clipVerts, oa, polyA[0], 0, 9);
			System.arraycopy(clipVerts, ob, polyA[1], 0, 9);
			System.arraycopy(clipVerts, oc, polyA[2], 0, 9);
			// Clips into polyB against near, then back into polyA against far; a triangle cut by
			// both planes yields at most five vertices, well within the twelve slots.
			n = clipPlane(polyA, 3, polyB, 0);
			if (n < 3)
				return;
			n = clipPlane(polyB, n, polyA, 1);
			if (n < 3)
				return;
			poly = polyA;
		}
		// to physical px via viewport; NDC depth mapped to [0,1]
		double[] px = tmpX, py = tmpY;
		double[][] pa = tmpA;
		for (int i = 0; i < n; i++) {
			float[] q = poly[i];
			// Perspective divide; near clipping has already removed points behind the near plane.
			double inv = 1.0 / q[3];
			// NDC x of -1 maps to vx and +1 to vx+vw, e.g. x=0 with vx=0 and vw=480 gives 240; y
			// is flipped because screen rows grow downward.
			px[i] = vx + (q[0] * inv + 1.0) * 0.5 * vw;
			py[i] = vy + (1.0 - q[1] * inv) * 0.5 * vh;
			double[] a = pa[i];
			// NDC z on [-1, 1] becomes depth on [0, 1], matching the 1.0 far value written by
			// clear.
			a[0] = (q[2] * inv) * 0.5 + 0.5;
			// Attributes are stored divided by w so they are affine in screen space; the
			// rasterizer divides by the interpolated 1/w to recover perspective-correct values.
			a[1] = inv;
			a[2] = q[4] * inv;
			a[3] = q[5] * inv;
			a[4] = q[6] * inv;
			a[5] = q[7] * inv;
			a[6] = q[8] * inv;
		}
		// Fan from vertex 0: n vertices give n-2 triangles.
		for (int i = 1; i + 1 < n; i++) {
			// backface test in screen space: y is down, so positive signed area = CW on screen
			double area = (px[i] - px[0]) * (py[i + 1] - py[0]) - (px[i + 1] - px[0]) * (py[i] - py[0]);
			// Degenerate triangles in screen space are dropped before culling.
			if (area == 0)
				continue;
			boolean ccwScreen = area < 0;
			// Counter-clockwise on screen counts as front unless the winding is clockwise.
			boolean ccw = wind == 169 ? !ccwScreen : ccwScreen; // WINDING_CW
			// Any culling value other than the two tested draws both orientations.
			if (cull == 160 && !ccw) // CULL_BACK
				continue;
			if (cull == 161 && ccw) // CULL_FRONT
				continue;
			push(px[0], py[0], pa[0], px[i], py[i], pa[i], px[i + 1], py[i + 1], pa[i + 1], stateIndex);
		}
	}

	// clip buffers, allocated once
	private final float[][] polyA = new float[12][9];
	/**
	 * polyA and polyB are shared scratch for emit and clipPlane, which alternate between them.
	 */
	private final float[][] polyB = new float[12][9];
	// reusable per-triangle scratch (render-thread only)
	private final double[] tmpX = new double[12];
	private final double[] tmpY = new double[12];
	private final double[][] tmpA = new double[12][7];

	/** Clips a polygon against plane 0 (z >= -w) or 1 (z <= w); returns the new vertex count. */
	private static int clipPlane(float[][] in, int n, float[][] out, int plane) {
		// Keeps inside vertices and inserts the crossing point on each edge that changes side.
		// Example for plane 0: a has z=-2, w=1 (da=-1) and b has z=0, w=1 (db=1), so t=0.5 and the
		// new point has z=-1, w=1, exactly on the plane; all nine attributes are interpolated in
		// clip space.
		int m = 0;
		for (int i = 0; i < n; i++) {
			float[] a = in[i], b = in[(i + 1) % n];
			float da = plane == 0 ? a[2] + a[3] : a[3] - a[2];
			float db = plane == 0 ? b[2] + b[3] : b[3] - b[2];
			if (da >= 0)
				System.arraycopy(a, 0, out[m++], 0, 9);
			if ((da >= 0) != (db >= 0)) {
				float t = da / (da - db);
				float[] q = out[m++];
				for (int k = 0; k < 9; k++)
					q[k] = a[k] + (b[k] - a[k]) * t;
			}
		}
		return m;
	}

	/**
	 * Sorts the vertices by y and stores one record with the attribute planes, covered rows and
	 * edge slopes that rasterRows and the GPU path read.
	 */
	private void push(double x0, double y0, double[] a0, double x1, double y1, double[] a1,
			double x2, double y2, double[] a2, int stateIndex) {
		// sort by y so each scanline pair of vertices brackets the span
		if (y1 < y0) {
			double t;
			t = x0;
			x0 = x1;
			x1 = t;
			t = y0;
			y0 = y1;
			y1 = t;
			double[] ta = a0;
			a0 = a1;
			a1 = ta;
		}
		if (y2 < y0) {
			double t;
			t = x0;
			x0 = x2;
			x2 = t;
			t = y0;
			y0 = y2;
			y2 = t;
			double[] ta = a0;
			a0 = a2;
			a2 = ta;
		}
		if (y2 < y1) {
			double t;
			t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
			double[] ta = a1;
			a1 = a2;
			a2 = ta;
		}
		// Zero height would also make the long-edge slope divide by zero.
		if (y2 <= y0)
			return; // zero height
		// Covers rows whose centre y+0.5 lies in [y0, y2): y0=3.2 gives top 3, y2=7.5 gives bot 7,
		// so rows 3..6 are drawn; the range is then cut to the clip rows.
		int top = Math.max(clipY0, (int) Math.ceil(y0 - .5));
		int bot = Math.min(clipY1, (int) Math.ceil(y2 - .5));
		if (top >= bot)
			return;
		// Area after sorting; its sign may differ from emit's, but the gradients below use it
		// consistently.
		double area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
		if (area == 0)
			return;
		// grow the queue on demand
		if ((triCount + 1) * REC > queue.length)
			queue = Arrays.copyOf(queue, queue.length * 2);
		// Record layout: 0..5 vertices, 6..12 values at V0, 13..19 x gradients, 20..26 y
		// gradients, 27 top, 28 bot, 29 state, 30..32 edge slopes.
		int r = triCount * REC;
		double[] q = queue;
		q[r] = x0;
		q[r + 1] = y0;
		q[r + 2] = x1;
		q[r + 3] = y1;
		q[r + 4] = x2;
		q[r + 5] = y2;
		// affine attribute plane: a(p) = a0 + dX*(px-x0) + dY*(py-y0)
		double inv = 1.0 / area;
		// Solves a(x,y) = a0 + dX(x-x0) + dY(y-y0) through all three vertices. Example with a
		// values 0, 10, 0 at (0,0), (10,0), (0,10): area 100, dX = (10*10 - 0)/100 = 1 and dY = 0,
		// so a equals x.
		double dy1y0 = y2 - y0, dy2y0 = y1 - y0, dx2x0 = x1 - x0, dx1x0 = x2 - x0;
		for (int k = 0; k < 7; k++) {
			double d10 = a1[k] - a0[k], d20 = a2[k] - a0[k];
			// Attribute k is, in order, depth, 1/w, u/w, v/w, r/w, g/w, b/w.
			q[r + 6 + k] = a0[k];
			q[r + 13 + k] = (d10 * dy1y0 - d20 * dy2y0) * inv;
			q[r + 20 + k] = (d20 * dx2x0 - d10 * dx1x0) * inv;
		}
		q[r + 27] = top;
		q[r + 28] = bot;
		q[r + 29] = stateIndex;
		// span-start slopes per scanline piece (long edge V0-V2 vs each short edge)
		q[r + 30] = (x2 - x0) / (y2 - y0);
		// Slopes for the short edges V0-V1 and V1-V2; a horizontal short edge gets 0 because no
		// row centre falls in its half.
		q[r + 31] = y1 > y0 ? (x1 - x0) / (y1 - y0) : 0;
		q[r + 32] = y2 > y1 ? (x2 - x1) / (y2 - y1) : 0;
		triCount++;
	}

	/**
	 * Reports render time, then either hands a pending world to the GPU or rasterizes the queue in
	 * software.
	 */
	private void flush() {
		if (renderNanosAccum != 0) {
			Platform.recordPerformance(0, renderNanosAccum);
			renderNanosAccum = 0;
		}
		if (worldPending) {
			long rasterStart = System.nanoTime();
			worldPending = false;
			// On a true result the GPU consumed the queue and the layer holds this frame's world;
			// otherwise this frame falls back to the CPU.
			if (Platform.runGpu(this::flushGpuWorld)) {
				Platform.recordPerformance(1, System.nanoTime() - rasterStart);
				worldDrawn = true;
				worldHeld = true;
				// The records were used by the GPU; flushGpuWorld also marked the depth array
				// invalid for sprite blits.
				triCount = 0;
				return;
			}
			// GPU path unavailable after beginWorld promised one: fall back to CPU for this frame.
			worldDrawn = false;
			worldHeld = false;
			// The CPU sky is drawn before the triangles so they cover it; a failure there is
			// logged and the world still rasterizes.
			Runnable cpu = cpuSky;
			if (cpu != null)
				try {
					cpu.run();
				} catch (RuntimeException e) {
					RLog.caught("Graphics3D.cpuSky", e);
				}
			flushSoftware();
			Platform.recordPerformance(2, System.nanoTime() - rasterStart);
			return;
		}
		// An empty queue leaves pixels, depth validity and the UI layer untouched.
		if (triCount == 0)
			return;
		long rasterStart = System.nanoTime();
		flushSoftware();
		// Mirror the software-rendered world into the GPU UI layer when it is recording.
		blitToGpuUi();
		Platform.recordPerformance(2, System.nanoTime() - rasterStart);
	}

	/** Upload the CPU-rendered world sub-rect into the GPU UI layer. */
	private void blitToGpuUi() {
		Graphics lg = target;
		// Sends the physical clip rectangle only when the target is recording UI and the rectangle
		// is non-empty.
		if (lg != null && lg.isUiRecording() && clipX1 > clipX0 && clipY1 > clipY0)
			lg.recordPixelBlit(clipX0, clipY0, clipX1, clipY1);
	}

	// ---- GPU world state ----
	private boolean worldPending, worldDrawn, worldHeld;
	/**
	 * worldPending is set by beginWorld and consumed by flush; worldDrawn is a one-shot for
	 * takeGpuWorldTexture; worldHeld lasts until dropHeldWorld, a resize or a CPU fallback. cpuSky
	 * runs only in that fallback.
	 */
	private Runnable cpuSky;
	/** Cached GL texture per distinct sky image. */
	private final IdentityHashMap<Object, Integer> skyTextures = new IdentityHashMap<Object, Integer>();
	/**
	 * Identity key for the sky texture cache.
	 */
	private Object skyKey;
	/**
	 * Sky tile position and image size in logical pixels; colors are kept as 24-bit RGB.
	 */
	private int skyFirstX, skyY, skyColorRgb, groundColorRgb;
	private int skyImgW, skyImgH;

	public synchronized boolean beginWorld(Graphics target, Image sky, int tileX, int tileY,
			int skyColor, int groundColor, Runnable skyCpu) {
		// Cleared first so a refused call leaves no stale pending world, and flush takes the plain
		// software path.
		worldPending = false;
		worldDrawn = false;
		cpuSky = null;
		// The GPU layer path needs the target's alpha layer.
		if (target == null || sky == null || !target.hasAlpha() || !Platform.gpuLayered())
			return false;
		// Only after all checks pass is the target cleared to transparent and the GPU world armed.
		target.clearTransparent();
		skyKey = sky;
		skyImgW = sky.getWidth();
		skyImgH = sky.getHeight();
		skyFirstX = tileX;
		skyY = tileY;
		skyColorRgb = skyColor & 0xFFFFFF;
		groundColorRgb = groundColor & 0xFFFFFF;
		cpuSky = skyCpu;
		worldPending = true;
		return true;
	}

	/** Returns the GPU world color texture if a world is drawn or held at this size, else 0. */
	public synchronized int takeGpuWorldTexture(int targetWidth, int targetHeight) {
		// worldDrawn is cleared but worldHeld is not, so a held world at 480x640 is returned on
		// every call with that size until dropped; a size mismatch or no GL texture returns 0.
		boolean ok = (worldDrawn || worldHeld) && gpuColor != 0 && gpuWidth == targetWidth && gpuHeight == targetHeight;
		worldDrawn = false; // consume; re-armed by the next GPU flush
		return ok ? gpuColor : 0;
	}

	/** Drops the held GPU world. */
	public synchronized void dropHeldWorld() {
		// Both flags off, so takeGpuWorldTexture returns 0 until the next GPU flush.
		worldHeld = false;
		worldDrawn = false;
	}

	private void rasterDepthOnly() {
		if (depth == null)
			return;
		for (int r = 0; r < triCount * REC; r += REC) {
			if (!states[(int) queue[r + 29]].depthWrite)
				continue;
			double ax = queue[r], ay = queue[r + 1], bx = queue[r + 2], by = queue[r + 3];
			double cx = queue[r + 4], cy = queue[r + 5];
			double area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
			if (area == 0)
				continue;
			int x0 = Math.max(clipX0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
			int x1 = Math.min(clipX1 - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
			int y0 = Math.max(clipY0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
			int y1 = Math.min(clipY1 - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
			for (int y = y0; y <= y1; y++) {
				double py = y + .5;
				for (int x = x0; x <= x1; x++) {
					double px = x + .5;
					double e0 = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
					double e1 = (cx - bx) * (py - by) - (cy - by) * (px - bx);
					double e2 = (ax - cx) * (py - cy) - (ay - cy) * (px - cx);
					if (!(area > 0 ? e0 >= 0 && e1 >= 0 && e2 >= 0 : e0 <= 0 && e1 <= 0 && e2 <= 0))
						continue;
					int di = y * pw + x;
					double z = queue[r + 6] + queue[r + 13] * (px - ax) + queue[r + 20] * (py - ay);
					if (z < depth[di])
						depth[di] = (float) z;
				}
			}
		}
	}

	/** Depth-tests a 2D sprite against the current world depth and blends it into the target's
	 *  physical pixels; returns whether any pixel was drawn. */
	public synchronized boolean drawDepthTestedImage(Graphics src, int[] argb, int[][] runs,
			int sw, int sh, int dx, int dy, float z) {
		// Requires a depth array and a previous bind; pw and ph come from that bind, not from src.
		if (src == null || argb == null || depth == null || pw <= 0 || ph <= 0)
			return false;
		double s = src.scale();
		// Physical clip rectangle of src, rounded outward as in updateRects.
		int x0 = Math.max(0, (int) Math.floor(src.getClipX() * s));
		int y0 = Math.max(0, (int) Math.floor(src.getClipY() * s));
		int x1 = Math.min(pw, (int) Math.ceil((src.getClipX() + src.getClipWidth()) * s));
		int y1 = Math.min(ph, (int) Math.ceil((src.getClipY() + src.getClipHeight()) * s));
		int[] out = src.pixelBuffer();
		int drawn = 0;
		int cr = src.getClipX() + src.getClipWidth(), cb = src.getClipY() + src.getClipHeight();
		// Visible texel range: dx=-5 with clip x 0..240 and sw=20 gives texels 5..20.
		int vy0 = Math.max(0, src.getClipY() - dy), vy1 = Math.min(sh, cb - dy);
		int vx0 = Math.max(0, src.getClipX() - dx), vx1 = Math.min(sw, cr - dx);
		// Grows the column cache to the sprite width; columns outside vx0..vx1 are not written or
		// read.
		if (spritePx0.length < sw) {
			spritePx0 = Arrays.copyOf(spritePx0, sw);
			spritePx1 = Arrays.copyOf(spritePx1, sw);
		}
		for (int tx = vx0; tx < vx1; tx++) {
			// Physical span of each texel column: with s=1.5, logical x 3 covers pixels 4..6 and x
			// 4 covers 6..7, so columns tile without gaps or overlap.
			spritePx0[tx] = Math.max(x0, (int) Math.floor((dx + tx) * s));
			spritePx1[tx] = Math.min(x1, (int) Math.floor((dx + tx + 1) * s));
		}
		for (int ty = vy0; ty < vy1; ty++) {
			int top = Math.max(y0, (int) Math.floor((dy + ty) * s));
			int bot = Math.min(y1, (int) Math.floor((dy + ty + 1) * s));
			if (top >= bot)
				continue;
			int row = ty * sw;
			// Rows without a run list are skipped; runs hold [start, end) texel pairs of non-empty
			// pixels.
			int[] xs = runs != null && ty < runs.length ? runs[ty] : null;
			if (xs == null)
				continue;
			for (int k = 0; k < xs.length; k += 2) {
				int tx0 = Math.max(vx0, xs[k]), tx1 = Math.min(vx1, xs[k + 1]);
				for (int tx = tx0; tx < tx1; tx++) {
					int c = argb[row + tx];
					int a = c >>> 24;
					int left = spritePx0[tx];
					int right = spritePx1[tx];
					if (left >= right)
						continue;
					int rgb = c & 0xFFFFFF;
					if (a == 255) {
						for (int py = top; py < bot; py++) {
							int di = py * pw + left;
							for (int px = left; px < right; px++, di++)
								if (z <= depth[di] + 0.00015f) {
									out[di] = 0xFF000000 | rgb;
									drawn++;
								}
						}
					} else {
						int sr = (c >>> 16) & 255, sg = (c >>> 8) & 255, sb = c & 255, ia = 255 - a;
						for (int py = top; py < bot; py++) {
							int di = py * pw + left;
							for (int px = left; px < right; px++, di++) {
								if (z > depth[di] + 0.00015f)
									continue;
								drawn++;
								int d = out[di];
								// Integer blend (src*a + dst*(255-a))/255 with alpha forced to
								// 0xFF: a=128, src 255 and dst 0 give 128.
								out[di] = 0xFF000000
										| ((sr * a + ((d >>> 16) & 255) * ia) / 255) << 16
										| ((sg * a + ((d >>> 8) & 255) * ia) / 255) << 8
										| ((sb * a + (d & 255) * ia) / 255);
							}
						}
					}
				}
			}
		}
		return drawn > 0;
	}

	/** Scaled variant: samples the sw x sh sprite nearest-neighbour into a sprW x sprH logical
	 *  rectangle at (dx, dy), depth-tested against the current world depth. */
	public synchronized boolean drawDepthTestedImageScaled(Graphics src, int[] argb, int[][] runs,
			int sw, int sh, int sprW, int sprH, int dx, int dy, float z) {
		// Loops over logical target pixels and samples the source nearest-neighbour, instead of
		// looping over source texels.
		if (src == null || argb == null || depth == null || pw <= 0 || ph <= 0 || sw <= 0 || sh <= 0
				|| sprW <= 0 || sprH <= 0)
			return false;
		double s = src.scale();
		int x0 = Math.max(0, (int) Math.floor(src.getClipX() * s));
		int y0 = Math.max(0, (int) Math.floor(src.getClipY() * s));
		int x1 = Math.min(pw, (int) Math.ceil((src.getClipX() + src.getClipWidth()) * s));
		int y1 = Math.min(ph, (int) Math.ceil((src.getClipY() + src.getClipHeight()) * s));
		int tl = Math.max(dx, src.getClipX()), tt = Math.max(dy, src.getClipY());
		int tr = Math.min(dx + sprW, src.getClipX() + src.getClipWidth());
		int tb = Math.min(dy + sprH, src.getClipY() + src.getClipHeight());
		int[] out = src.pixelBuffer();
		boolean drew = false;
		for (int ty = tt; ty < tb; ty++) {
			// Nearest source row: with sprH=40 and sh=20, logical row 7 samples row 140/40 = 3.
			int sy = Math.min(sh - 1, (ty - dy) * sh / sprH);
			int[] xs = runs != null && sy < runs.length ? runs[sy] : null;
			if (xs == null)
				continue;
			int by0 = Math.max(y0, (int) Math.floor(ty * s));
			int by1 = Math.min(y1, (int) Math.floor((ty + 1) * s));
			if (by0 >= by1)
				continue;
			int row = sy * sw;
			for (int k = 0; k + 1 < xs.length; k += 2) {
				int run0 = Math.max(0, Math.min(sw, xs[k]));
				int run1 = Math.max(run0, Math.min(sw, xs[k + 1]));
				// First logical column whose sampled texel is at least the run start, computed as
				// ceil(run0*sprW/sw) in long arithmetic: sw=20, sprW=40 and run0=3 give column 6,
				// which samples texel 3; run1=7 gives exclusive column 14.
				int tileX0 = dx + (int) (((long) run0 * sprW + sw - 1) / sw);
				int tileX1 = dx + (int) (((long) run1 * sprW + sw - 1) / sw);
				int px0 = Math.max(tl, tileX0);
				int px1 = Math.min(tr, tileX1);
				for (int px = px0; px < px1; px++) {
					int c = argb[row + Math.min(sw - 1, (px - dx) * sw / sprW)];
					int a = c >>> 24;
					// Fully transparent texels are skipped before any pixel work.
					if (a == 0)
						continue;
					// Physical block covered by one logical pixel, cut to the physical clip.
					int bx0 = Math.max(x0, (int) Math.floor(px * s));
					int bx1 = Math.min(x1, (int) Math.floor((px + 1) * s));
					if (bx0 >= bx1)
						continue;
					for (int y = by0; y < by1; y++) {
						int di = y * pw;
						for (int x = bx0; x < bx1; x++) {
							int i = di + x;
							// Same depth bias as the unscaled blit; depth is read but never
							// written.
							if (z > depth[i] + 0.00015f)
								continue;
							if (a == 255)
								out[i] = 0xFF000000 | (c & 0xFFFFFF);
							else {
								int ia = 255 - a, d = out[i];
								out[i] = 0xFF000000 | ((((c >>> 16) & 255) * a + ((d >>> 16) & 255) * ia) / 255) << 16
										| ((((c >>> 8) & 255) * a + ((d >>> 8) & 255) * ia) / 255) << 8
										| ((((c & 255) * a + (d & 255) * ia) / 255));
							}
							drew = true;
						}
					}
				}
			}
		}
		return drew;
	}

	/** True when the depth map holds the last software-flushed world. */
	public boolean isDepthMapValid() {
		// Unsynchronized read of the volatile flag set by flushSoftware and cleared by bindTarget
		// and flushGpuWorld.
		return depthMapValid;
	}

	private void flushSoftware() {
		// An empty clip height drops the queue without drawing.
		int h = clipY1 - clipY0;
		if (h <= 0) {
			triCount = 0;
			return;
		}
		int bands = parallelBands();
		// Bands are at least 16 rows: h=640 with 8 bands gives 80-row bands, h=100 with 48 bands
		// gives 16-row bands and bcount 7.
		int bandH = Math.max(16, (h + bands - 1) / bands);
		int bcount = (h + bandH - 1) / bandH;
		int base = clipY0;
		// One band or fewer than 24 triangles rasterizes on the caller thread in queue order.
		if (bcount == 1 || triCount < 24) {
			rasterRows(clipY0, clipY1);
		} else {
			buildBandBins(bcount, bandH, base);
			final int[] offs = bandOffsets;
			final int[] order = bandTriangles;
			final int bh = bandH, cb = clipY1;
			// Each band walks only its own bin and rows, so workers write disjoint pixels and
			// depths.
			Platform.parallelFor(bcount, band -> rasterRows(order, offs[band], offs[band + 1],
					base + band * bh, Math.min(cb, base + (band + 1) * bh)));
		}
		// The depth map counts as valid only when depth was bound for this frame.
		depthMapValid = depthBound;
		triCount = 0;
	}

	/** Draws the sky, the queued world triangles and any billboard batch into the GPU layer. */
	private void flushGpuWorld() {
		// Creates GL objects on first use and resizes them to the current physical size.
		ensureGpu(pw, ph);
		worldTimer.poll();
		worldTimer.begin();
		GL32.glBindFramebuffer(GL32.GL_FRAMEBUFFER, gpuFramebuffer);
		GL32.glViewport(0, 0, pw, ph);
		// Scissor is off so the clear covers the whole layer: transparent black, depth 1.0.
		GL32.glDisable(GL32.GL_SCISSOR_TEST);
		GL32.glColorMask(true, true, true, true);
		GL32.glDepthMask(true);
		GL32.glDisable(GL32.GL_BLEND);
		GL32.glDisable(GL32.GL_CULL_FACE);
		GL32.glClearColor(0, 0, 0, 0);
		GL32.glClearDepth(1.0);
		GL32.glClear(GL32.GL_COLOR_BUFFER_BIT | GL32.GL_DEPTH_BUFFER_BIT);
		GL32.glEnable(GL32.GL_SCISSOR_TEST);
		drawGpuSky();
		// GL window y runs bottom-up: ph=640 with clipY1=600 puts the scissor bottom at 40.
		GL32.glScissor(clipX0, ph - clipY1, Math.max(0, clipX1 - clipX0), Math.max(0, clipY1 - clipY0));
		GL32.glUseProgram(gpuProgram);
		GL32.glUniform2f(gpuInvSize, 1f / pw, 1f / ph);
		GL32.glBindVertexArray(gpuVao);
		GL32.glBindBuffer(GL32.GL_ARRAY_BUFFER, gpuVbo);

		if (triCount > 0) {
			// Each record becomes three vertices in queue order, so triangle t starts at vertex
			// 3t; the pre-pass and drawGpuBatch count on that.
			gpuVertices.clear();
			for (int triangle = 0; triangle < triCount; triangle++)
				appendGpuTriangle(triangle);
			gpuVertices.flip();
			GL32.glBufferData(GL32.GL_ARRAY_BUFFER, gpuVertices, GL32.GL_STREAM_DRAW);

			// Depth pre-pass over triangles whose state writes depth, then color per state batch.
			if (depthBound) {
				// Draws depth only for runs of consecutive records whose softDepthWrite matches,
				// so the buffer holds the nearest writing surface before color is drawn and the
				// LEQUAL color pass keeps it regardless of batch order.
				GL32.glEnable(GL32.GL_DEPTH_TEST);
				GL32.glDepthFunc(GL32.GL_LEQUAL);
				GL32.glDepthMask(true);
				GL32.glColorMask(false, false, false, false);
				GL32.glUniform1i(gpuTextureEnabled, 0);
				int depthStart = 0;
				// Example flags T, T, F, T: draws triangles 0..2, skips 2..3 and draws 3..4; the
				// final index closes the last run.
				for (int triangle = 1; triangle <= triCount; triangle++) {
					boolean startWrites = states[(int) queue[depthStart * REC + 29]].softDepthWrite;
					if (triangle < triCount && states[(int) queue[triangle * REC + 29]].softDepthWrite == startWrites)
						continue;
					if (startWrites)
						GL32.glDrawArrays(GL32.GL_TRIANGLES, depthStart * 3, (triangle - depthStart) * 3);
					depthStart = triangle;
				}

				GL32.glColorMask(true, true, true, true);
				GL32.glDepthMask(false);
				GL32.glDisable(GL32.GL_DEPTH_TEST);
			}
			// Batches consecutive records with the same state index; the sentinel state -1 at
			// triCount flushes the last batch.
			int batchStart = 0;
			int batchState = (int) queue[29];
			for (int triangle = 0; triangle <= triCount; triangle++) {
				int state = triangle == triCount ? -1 : (int) queue[triangle * REC + 29];
				if (state == batchState)
					continue;
				drawGpuBatch(batchState, batchStart, triangle - batchStart);
				batchStart = triangle;
				batchState = state;
			}
		}
		GL32.glBindVertexArray(0);
		GL32.glUseProgram(0);
		// Runs only with the parity system property set, on every 300th qualifying flush and at
		// most three times.
		if (PARITY && triCount > 0 && depthBound && ++parityFrames % PARITY_EVERY == 0
				&& parityRuns < PARITY_MAX_RUNS) {
			parityRuns++;
			try {
				parityCheck(parityRuns);
			} catch (RuntimeException e) {
				RLog.caught("Graphics3D.parityCheck", e);
			}
			GL32.glBindFramebuffer(GL32.GL_FRAMEBUFFER, gpuFramebuffer); // readback may rebind
		}
		// Billboards are drawn after the world so they depth-test against it, and the flag makes
		// finishBillboardBatch skip its software pass.
		if (billboardBatchActive) {
			renderGpuBillboards();
			gpuBillboardsRendered = true;
		}
		GL32.glDisable(GL32.GL_SCISSOR_TEST);
		// The GPU path does not fill the depth array, so sprite blits must not rely on it.
		depthMapValid = false;
		GL32.glBindFramebuffer(GL32.GL_FRAMEBUFFER, 0);
		worldTimer.end();
	}

	/**
	 * Times the GPU world pass between begin and end; poll runs before each begin.
	 */
	private final GpuTimer worldTimer = new GpuTimer(9);

	// ---- parity: diff the GL color we just rendered against the CPU rasterizer's output ----
	// Both passes use the same queued triangles. Off by default; runs only a few times.
	private static final boolean PARITY = Boolean.getBoolean("mitatra.parity");
	private static final int PARITY_EVERY = 300; // frames between checks
	private static final int PARITY_MAX_RUNS = 3; // then stop entirely
	/**
	 * parityFrames counts qualifying flushes, parityRuns completed checks.
	 */
	private int parityFrames, parityRuns;
	/**
	 * Reference buffers sized pw*ph, reallocated when that product changes.
	 */
	private int[] parityPix;
	private float[] parityDepth;
	private IntBuffer parityRead;

	/**
	 * Run the software rasterizer single-threaded into buffers and diff against the GL color buffer
	 * still bound to the framebuffer (called right after the GL draws, before touching its contents).
	 * Logs the result; does not modify the real frame (pix/depth are restored).
	 */
	private void parityCheck(int run) {
		// Allocated once per frame size; the readback buffer is direct memory from BufferUtils.
		int n = pw * ph;
		if (parityPix == null || parityPix.length != n) {
			parityPix = new int[n];
			parityDepth = new float[n];
			parityRead = BufferUtils.createIntBuffer(n);
		}
		// GL readback of what the GPU drew this frame (framebuffer still bound).
		GL32.glBindFramebuffer(GL32.GL_FRAMEBUFFER, gpuFramebuffer);
		GL32.glPixelStorei(GL32.GL_PACK_ALIGNMENT, 4);
		parityRead.clear();
		// BGRA bytes read into a native-order IntBuffer yield ARGB ints on little-endian hosts,
		// the same layout as the software pixels.
		GL32.glReadPixels(0, 0, pw, ph, GL32.GL_BGRA, GL32.GL_UNSIGNED_BYTE, parityRead);

		// Software reference, single-threaded, over the SAME queued triangles, into throwaway buffers.
		int[] oPix = pix;
		// rasterRows writes through the pix and depth fields, so they are pointed at the reference
		// buffers and restored in finally even if rasterizing throws.
		float[] oDepth = depth;
		long swT0 = System.nanoTime();
		try {
			pix = parityPix;
			depth = parityDepth;
			Arrays.fill(parityPix, 0);
			Arrays.fill(parityDepth, 1.0f);
			// Single-threaded pass over the whole queue in submission order.
			rasterRows(clipY0, clipY1);
		} finally {
			pix = oPix;
			depth = oDepth;
		}
		// Holds nanoseconds; it is divided by 1e6 when logged.
		long swMs = (System.nanoTime() - swT0);

		// Diff over the drawn region. parityRead is bottom-up (GL); parityPix is top-down (no flip).
		long cmp = 0, gt2 = 0, gt16 = 0, sumDelta = 0;
		int maxDelta = 0, maxX = -1, maxY = -1, maxSw = 0, maxGl = 0;
		boolean dump = run == 1; // write full-frame PNGs once so we can eyeball-check the CPU ref
		BufferedImage difImg = null, swImg = null, glImg = null;
		if (dump) {
			glImg = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
			swImg = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
			difImg = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
		}
		for (int y = clipY0; y < clipY1; y++) {
			// GL rows are bottom-up, so software row y matches readback row ph-1-y.
			int sIdx = y * pw, bBase = (ph - 1 - y) * pw; // software row y; GL readback row flipped
			for (int x = clipX0; x < clipX1; x++) {
				int s = parityPix[sIdx + x];
				int g = parityRead.get(bBase + x);
				if (dump) {
					glImg.setRGB(x, y, g & 0xffffff);
					swImg.setRGB(x, y, s & 0xffffff);
				}
				if ((s >>> 24) != 255)
					continue; // software didn't cover it (outside drawn area) — GL may have any clear
				cmp++;
				int dr = Math.abs(((s >> 16) & 255) - ((g >> 16) & 255));
				int dg = Math.abs(((s >> 8) & 255) - ((g >> 8) & 255));
				int db = Math.abs((s & 255) - (g & 255));
				// The difference is the largest per-channel absolute difference.
				int d = Math.max(dr, Math.max(dg, db));
				sumDelta += d;
				if (d > 2)
					gt2++;
				if (d > 16)
					gt16++;
				if (d > maxDelta) {
					maxDelta = d;
					maxX = x;
					maxY = y;
					maxSw = s;
					maxGl = g;
				}
				if (dump) // amplify the per-channel delta so faint mismatches are visible
				{
					int amp = Math.min(255, d * 8);
					difImg.setRGB(x, y, (amp << 16) | (amp << 8) | amp);
				}
			}
		}
		RLog.i("gpu-parity", String.format(Locale.ROOT,
				"run %d @ %dx%d: %d px compared (software-drawn 3D) | diff>2: %.2f%% | diff>16: %.2f%% | mean %.2f | max %d at (%d,%d) sw=%08X gpu=%08X | tris=%d | software raster 1 thread %.1f ms",
				run, pw, ph, cmp, cmp == 0 ? 0 : gt2 * 100.0 / cmp, cmp == 0 ? 0 : gt16 * 100.0 / cmp,
				cmp == 0 ? 0 : sumDelta / (double) cmp, maxDelta, maxX, maxY, maxSw, maxGl, triCount,
				swMs / 1e6));
		if (dump) {
			try {
				File dir = new File(System.getProperty("mitatra.logDir", System.getProperty("user.dir")));
				ImageIO.write(glImg, "png", new File(dir, "mitatra-parity-gpu.png"));
				ImageIO.write(swImg, "png", new File(dir, "mitatra-parity-sw.png"));
				ImageIO.write(difImg, "png", new File(dir, "mitatra-parity-diff.png"));
				RLog.i("gpu-parity", "wrote mitatra-parity-gpu.png / -sw.png / -diff.png (diff = |sw-gpu| x8) to " + dir);
			} catch (IOException ex) {
				RLog.caught("Graphics3D.parityCheck.png", ex);
			}
		}
	}

	/**
	 * Fills sky color above the horizon and ground color below the image, then tiles the sky image
	 * between them. Example with scale 2, skyY 40 and image height 60: sky color on rows 0..80,
	 * image on 80..200, ground from 200.
	 */
	private void drawGpuSky() {
		double s = scale;
		int bandTop = Math.max(clipY0, 0);
		int bandBottom = Math.min(clipY1, ph);
		if (clipX1 <= clipX0 || bandBottom <= bandTop)
			return;
		int horizon = (int) Math.round(skyY * s);
		int groundStart = (int) Math.round((skyY + skyImgH) * s);
		int width = clipX1 - clipX0;
		if (horizon > bandTop)
			fillGpuRect(clipX0, bandTop, width, Math.min(horizon, bandBottom) - bandTop, skyColorRgb);
		if (groundStart < bandBottom) {
			int start = Math.max(groundStart, bandTop);
			fillGpuRect(clipX0, start, width, bandBottom - start, groundColorRgb);
		}
		int skyTop = Math.max(horizon, bandTop);
		int skyBottom = Math.min(groundStart, bandBottom);
		if (skyBottom <= skyTop)
			return;
		// A 0 name, from an unusable image size, leaves the image band as the transparent clear
		// color.
		int texture = skyTextureId();
		if (texture == 0)
			return;
		// Fill the image band with the sky color so transparent texels show it.
		fillGpuRect(clipX0, skyTop, width, skyBottom - skyTop, skyColorRgb);
		// Limits the textured quad to the image band.
		GL32.glScissor(clipX0, ph - skyBottom, width, skyBottom - skyTop);
		// Blend color by source alpha; keep destination alpha.
		GL32.glEnable(GL32.GL_BLEND);
		// RGB blends by texel alpha while destination alpha, 1 from the fill, stays unchanged.
		GL32.glBlendFuncSeparate(GL32.GL_SRC_ALPHA, GL32.GL_ONE_MINUS_SRC_ALPHA, GL32.GL_ZERO, GL32.GL_ONE);
		GL32.glUseProgram(gpuProgram);
		GL32.glUniform2f(gpuInvSize, 1f / pw, 1f / ph);
		GL32.glUniform1i(gpuTextureEnabled, 1);
		GL32.glUniform1i(gpuModulate, 0);
		GL32.glUniform1i(gpuAlphaTest, 1);
		GL32.glUniform1i(gpuTextureSampler, 0);
		GL32.glDisable(GL32.GL_DEPTH_TEST);
		GL32.glDepthMask(false);
		GL32.glActiveTexture(GL32.GL_TEXTURE0);
		GL32.glBindTexture(GL32.GL_TEXTURE_2D, texture);
		GL32.glBindVertexArray(gpuVao);
		GL32.glBindBuffer(GL32.GL_ARRAY_BUFFER, gpuVbo);
		// The quad runs from the first tile to the right edge; U beyond 1 repeats the texture,
		// e.g. left -20, right 480 and image width 200 give repeat 2.5.
		float left = Math.round(skyFirstX * s);
		float right = pw;
		float top = skyTop;
		float bottom = skyBottom;
		float imageWidth = (float) (skyImgW * s);
		// U repeats the image horizontally from the first tile's x to the right edge.
		float repeat = imageWidth > 0 ? (right - left) / imageWidth : 1f;
		// Depth 0.5 has no effect because depth testing is off for the sky.
		gpuVertices.clear();
		appendGpuBillboardVertex(left, top, 0.5f, 0f, 0f);
		appendGpuBillboardVertex(right, top, 0.5f, repeat, 0f);
		appendGpuBillboardVertex(left, bottom, 0.5f, 0f, 1f);
		appendGpuBillboardVertex(left, bottom, 0.5f, 0f, 1f);
		appendGpuBillboardVertex(right, top, 0.5f, repeat, 0f);
		appendGpuBillboardVertex(right, bottom, 0.5f, repeat, 1f);
		gpuVertices.flip();
		GL32.glBufferData(GL32.GL_ARRAY_BUFFER, gpuVertices, GL32.GL_STREAM_DRAW);
		GL32.glDrawArrays(GL32.GL_TRIANGLES, 0, 6);
		GL32.glDisable(GL32.GL_BLEND);
		GL32.glUniform1i(gpuAlphaTest, 0);
		GL32.glBindVertexArray(0);
		GL32.glUseProgram(0);
		// Depth writes are restored for the world pre-pass that follows.
		GL32.glDepthMask(true);
	}

	/**
	 * A scissored clear; it leaves the scissor on this rectangle and changes the clear color, and
	 * draws with alpha 1.
	 */
	private void fillGpuRect(int x, int y, int width, int height, int rgb) {
		if (width <= 0 || height <= 0)
			return;
		// Converts the top-down rectangle to GL's bottom-up scissor origin.
		GL32.glScissor(x, ph - (y + height), width, height);
		GL32.glClearColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, 1f);
		GL32.glClear(GL32.GL_COLOR_BUFFER_BIT);
	}

	/**
	 * Returns a cached GL texture for the current sky image, uploading it on first use; 0 means no
	 * usable texture.
	 */
	private int skyTextureId() {
		Object image = skyKey;
		Integer cached = skyTextures.get(image);
		if (cached != null)
			return cached;
		if (!(image instanceof Image))
			return 0;
		Image sky = (Image) image;
		int width = sky.getWidth(), height = sky.getHeight();
		// Sizes outside 1..16384 per side are refused without uploading.
		if (width <= 0 || height <= 0 || width > 16384 || height > 16384)
			return 0;
		// Bounded cache: drop the whole set once six skies are cached.
		if (skyTextures.size() >= 6) {
			// Deletes every cached GL texture before clearing the map, so no names are lost.
			for (Integer id : skyTextures.values())
				GL32.glDeleteTextures(id);
			skyTextures.clear();
		}
		int[] pixels = new int[width * height];
		// ARGB ints uploaded as BGRA bytes; S repeats for horizontal tiling while T clamps at the
		// band edges.
		sky.getRGB(pixels, 0, width, 0, 0, width, height);
		IntBuffer buffer = MemoryUtil.memAllocInt(pixels.length);
		try {
			buffer.put(pixels).flip();
			int id = GL32.glGenTextures();
			GL32.glBindTexture(GL32.GL_TEXTURE_2D, id);
			GL32.glTexParameteri(GL32.GL_TEXTURE_2D, GL32.GL_TEXTURE_MIN_FILTER, GL32.GL_NEAREST);
			GL32.glTexParameteri(GL32.GL_TEXTURE_2D, GL32.GL_TEXTURE_MAG_FILTER, GL32.GL_NEAREST);
			GL32.glTexParameteri(GL32.GL_TEXTURE_2D, GL32.GL_TEXTURE_WRAP_S, GL32.GL_REPEAT);
			GL32.glTexParameteri(GL32.GL_TEXTURE_2D, GL32.GL_TEXTURE_WRAP_T, GL32.GL_CLAMP_TO_EDGE);
			GL32.glPixelStorei(GL32.GL_UNPACK_ALIGNMENT, 4);
			GL32.glBindBuffer(GL32.GL_PIXEL_UNPACK_BUFFER, 0);
			GL32.glTexImage2D(GL32.GL_TEXTURE_2D, 0, GL32.GL_RGBA8, width, height, 0, GL32.GL_BGRA,
					GL32.GL_UNSIGNED_BYTE, buffer);
			skyTextures.put(image, id);
			return id;
		} finally {
			MemoryUtil.memFree(buffer);
		}
	}

	/**
	 * Draws sorted billboards as textured quads that depth-test against the world with LEQUAL but
	 * do not write depth; alpha test discards near-transparent texels.
	 */
	private void renderGpuBillboards() {
		if (billboardCount == 0)
			return;
		GL32.glBindFramebuffer(GL32.GL_FRAMEBUFFER, gpuFramebuffer);
		GL32.glDisable(GL32.GL_SCISSOR_TEST);
		GL32.glEnable(GL32.GL_DEPTH_TEST);
		GL32.glDepthFunc(GL32.GL_LEQUAL);
		GL32.glDepthMask(false);
		GL32.glEnable(GL32.GL_BLEND);
		GL32.glBlendFuncSeparate(GL32.GL_SRC_ALPHA, GL32.GL_ONE_MINUS_SRC_ALPHA, GL32.GL_ZERO, GL32.GL_ONE);
		GL32.glColorMask(true, true, true, true);
		GL32.glUseProgram(gpuProgram);
		GL32.glUniform2f(gpuInvSize, 1f / pw, 1f / ph);
		GL32.glUniform1i(gpuTextureEnabled, 1);
		GL32.glUniform1i(gpuModulate, 0);
		GL32.glUniform1i(gpuAlphaTest, 1);
		GL32.glUniform1i(gpuTextureSampler, 0);
		GL32.glActiveTexture(GL32.GL_TEXTURE0);
		GL32.glBindVertexArray(gpuVao);
		GL32.glBindBuffer(GL32.GL_ARRAY_BUFFER, gpuVbo);
		sortBillboardsBackToFront();
		for (int orderStart = 0; orderStart < billboardCount;) {
			int first = billboardOrder[orderStart];
			Texture2D texture = billboardTextures[first];
			gpuVertices.clear();
			int i = orderStart;
			// Only neighbours in sorted order share a draw, so alternating textures cost one draw
			// per run.
			while (i < billboardCount && billboardTextures[billboardOrder[i]] == texture)
				appendGpuBillboard(billboardOrder[i++]);
			orderStart = i;
			gpuVertices.flip();
			GL32.glBufferData(GL32.GL_ARRAY_BUFFER, gpuVertices, GL32.GL_STREAM_DRAW);
			GL32.glBindTexture(GL32.GL_TEXTURE_2D, textureId(texture));
			// Nine floats per vertex give the vertex count.
			GL32.glDrawArrays(GL32.GL_TRIANGLES, 0, gpuVertices.limit() / 9);
		}
		// Restore default state.
		GL32.glUniform1i(gpuAlphaTest, 0);
		GL32.glBindVertexArray(0);
		GL32.glUseProgram(0);
		GL32.glDisable(GL32.GL_BLEND);
		GL32.glDisable(GL32.GL_DEPTH_TEST);
		GL32.glDepthMask(true);
	}

	/** Insertion sort of billboard indices by depth, farthest first; ties keep queue order. */
	private void sortBillboardsBackToFront() {
		// Insertion sort, quadratic in the count. Larger depth is farther and drawn first; strict
		// comparison keeps queue order on ties, e.g. depths 0.5, 0.9, 0.5 give order 1, 0, 2.
		for (int i = 0; i < billboardCount; i++)
			billboardOrder[i] = i;
		for (int i = 1; i < billboardCount; i++) {
			int value = billboardOrder[i];
			int j = i - 1;
			while (j >= 0 && billboardDepths[billboardOrder[j]] < billboardDepths[value])
				billboardOrder[j + 1] = billboardOrder[j--];
			billboardOrder[j + 1] = value;
		}
	}

	private void appendGpuBillboard(int sprite) {
		float s = (float) scale;
		// Logical coordinates scaled to physical pixels; the clipped rectangle is used with its
		// trimmed UVs.
		float left = billboardGpuX[sprite] * s;
		float top = billboardGpuY[sprite] * s;
		float right = (billboardGpuX[sprite] + billboardGpuWidths[sprite]) * s;
		float bottom = (billboardGpuY[sprite] + billboardGpuHeights[sprite]) * s;
		// Small bias toward the viewer, matching the software depth tolerance.
		float depthValue = Math.max(0f, billboardDepths[sprite] - 0.00015f);
		// Clamped at 0 so the biased depth stays in the depth range.
		int uv = sprite * 4;
		float u0 = billboardUvs[uv], v0 = billboardUvs[uv + 1];
		float u1 = billboardUvs[uv + 2], v1 = billboardUvs[uv + 3];
		appendGpuBillboardVertex(left, top, depthValue, u0, v0);
		appendGpuBillboardVertex(right, top, depthValue, u1, v0);
		appendGpuBillboardVertex(left, bottom, depthValue, u0, v1);
		appendGpuBillboardVertex(left, bottom, depthValue, u0, v1);
		appendGpuBillboardVertex(right, top, depthValue, u1, v0);
		appendGpuBillboardVertex(right, bottom, depthValue, u1, v1);
	}

	private void appendGpuBillboardVertex(float x, float y, float depthValue, float u, float v) {
		// Grows to double or by at least 1024 vertices, then restores the write position after
		// reallocation.
		if (gpuVertices.remaining() < 9) {
			int used = gpuVertices.position();
			gpuVertices = MemoryUtil.memRealloc(gpuVertices,
					Math.max(gpuVertices.capacity() * 2, used + 9 * 1024));
			gpuVertices.position(used);
		}
		// invW of 1 leaves UV undivided; flat all-255 vertex color is the neutral value.
		gpuVertices.put(x).put(y).put(depthValue).put(1f).put(u).put(v)
				.put(255f).put(255f).put(255f);
	}

	/**
	 * First call builds the program, uniform locations, framebuffer, VAO layout and staging
	 * buffer; a size change reallocates the color texture and depth renderbuffer.
	 */
	private void ensureGpu(int width, int height) {
		if (gpuProgram == 0) {
			gpuProgram = createGpuProgram();
			gpuTextureSampler = GL32.glGetUniformLocation(gpuProgram, "meshTexture");
			gpuTextureEnabled = GL32.glGetUniformLocation(gpuProgram, "useTexture");
			gpuModulate = GL32.glGetUniformLocation(gpuProgram, "modulateTexture");
			gpuInvSize = GL32.glGetUniformLocation(gpuProgram, "invSize");
			gpuAlphaTest = GL32.glGetUniformLocation(gpuProgram, "alphaTest");
			gpuFramebuffer = GL32.glGenFramebuffers();
			gpuColor = GL32.glGenTextures();
			gpuDepth = GL32.glGenRenderbuffers();
			gpuVao = GL32.glGenVertexArrays();
			gpuVbo = GL32.glGenBuffers();
			GL32.glBindVertexArray(gpuVao);
			GL32.glBindBuffer(GL32.GL_ARRAY_BUFFER, gpuVbo);
			// 36-byte stride with attributes at float offsets 0 (xy), 2 (depth), 3 (1/w), 4 (uv/w)
			// and 6 (rgb/w).
			int stride = 9 * Float.BYTES;
			GL32.glEnableVertexAttribArray(0);
			GL32.glVertexAttribPointer(0, 2, GL32.GL_FLOAT, false, stride, 0L);
			GL32.glEnableVertexAttribArray(1);
			GL32.glVertexAttribPointer(1, 1, GL32.GL_FLOAT, false, stride, 2L * Float.BYTES);
			GL32.glEnableVertexAttribArray(2);
			GL32.glVertexAttribPointer(2, 1, GL32.GL_FLOAT, false, stride, 3L * Float.BYTES);
			GL32.glEnableVertexAttribArray(3);
			GL32.glVertexAttribPointer(3, 2, GL32.GL_FLOAT, false, stride, 4L * Float.BYTES);
			GL32.glEnableVertexAttribArray(4);
			GL32.glVertexAttribPointer(4, 3, GL32.GL_FLOAT, false, stride, 6L * Float.BYTES);
			GL32.glBindVertexArray(0);
			// Initial capacity; grows geometrically when needed.
			gpuVertices = MemoryUtil.memAllocFloat(3 * 64 * 64 * 9);
		}
		// 3*64*64*9 floats is initial room for 12288 vertices.
		if (gpuWidth == width && gpuHeight == height)
			return;
		gpuWidth = width;
		gpuHeight = height;
		worldHeld = false; // resize → held world's textures are stale/garbage
		// Reallocated storage has undefined contents, which is why the held world is dropped.
		GL32.glBindTexture(GL32.GL_TEXTURE_2D, gpuColor);
		GL32.glTexParameteri(GL32.GL_TEXTURE_2D, GL32.GL_TEXTURE_MIN_FILTER, GL32.GL_NEAREST);
		GL32.glTexParameteri(GL32.GL_TEXTURE_2D, GL32.GL_TEXTURE_MAG_FILTER, GL32.GL_NEAREST);
		GL32.glTexImage2D(GL32.GL_TEXTURE_2D, 0, GL32.GL_RGBA8, width, height, 0,
				GL32.GL_BGRA, GL32.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		GL32.glBindFramebuffer(GL32.GL_FRAMEBUFFER, gpuFramebuffer);
		GL32.glFramebufferTexture2D(GL32.GL_FRAMEBUFFER, GL32.GL_COLOR_ATTACHMENT0, GL32.GL_TEXTURE_2D,
				gpuColor, 0);
		GL32.glBindRenderbuffer(GL32.GL_RENDERBUFFER, gpuDepth);
		GL32.glRenderbufferStorage(GL32.GL_RENDERBUFFER, GL32.GL_DEPTH_COMPONENT24, width, height);
		GL32.glFramebufferRenderbuffer(GL32.GL_FRAMEBUFFER, GL32.GL_DEPTH_ATTACHMENT,
				GL32.GL_RENDERBUFFER, gpuDepth);
		// An incomplete framebuffer throws, which the caller of flushGpuWorld receives.
		if (GL32.glCheckFramebufferStatus(GL32.GL_FRAMEBUFFER) != GL32.GL_FRAMEBUFFER_COMPLETE)
			throw new IllegalStateException("OpenGL framebuffer is incomplete");
	}

	/**
	 * Vertices go out in the record's sorted order; orientation is irrelevant because face culling
	 * is off.
	 */
	private void appendGpuTriangle(int triangle) {
		int r = triangle * REC;
		appendGpuVertex(r, queue[r], queue[r + 1]);
		appendGpuVertex(r, queue[r + 2], queue[r + 3]);
		appendGpuVertex(r, queue[r + 4], queue[r + 5]);
	}

	/**
	 * Evaluates the record's attribute planes at one vertex; at V0, dx and dy are 0 and the stored
	 * base values are emitted.
	 */
	private void appendGpuVertex(int base, double px, double py) {
		double dx = px - queue[base];
		double dy = py - queue[base + 1];
		// Grows to double or by at least 3072 vertices, keeping the write position.
		if (gpuVertices.remaining() < 9) {
			int used = gpuVertices.position();
			int next = Math.max(gpuVertices.capacity() * 2, used + 3 * 9 * 1024);
			gpuVertices = MemoryUtil.memRealloc(gpuVertices, next);
			gpuVertices.position(used);
		}
		// z, 1/w and the attribute/w values are affine in screen space. Upload the plane values and
		// let 'noperspective' attributes reproduce the software rasterizer's per-pixel evaluation.
		gpuVertices.put((float) px).put((float) py);
		// Seven values follow x and y in the attribute order depth, 1/w, u/w, v/w, r/w, g/w, b/w.
		for (int attribute = 0; attribute < 7; attribute++)
			gpuVertices.put((float) (queue[base + 6 + attribute]
					+ queue[base + 13 + attribute] * dx
					+ queue[base + 20 + attribute] * dy));
	}

	/**
	 * Draws count triangles starting at triangle first with the state's texture, modulate flag and
	 * depth settings.
	 */
	private void drawGpuBatch(int state, int first, int count) {
		if (count <= 0)
			return;
		State ss = states[state];
		Texture2D tex = ss.tex;
		GL32.glUniform1i(gpuTextureEnabled, tex == null ? 0 : 1);
		GL32.glUniform1i(gpuModulate, ss.modulate ? 1 : 0);
		GL32.glUniform1i(gpuAlphaTest, 0);
		GL32.glActiveTexture(GL32.GL_TEXTURE0);
		GL32.glBindTexture(GL32.GL_TEXTURE_2D, tex == null ? 0 : textureId(tex));
		GL32.glUniform1i(gpuTextureSampler, 0);
		// Depth test and write follow the state; with no depth bound both are off and batches
		// paint in queue order.
		if (ss.depthTest)
			GL32.glEnable(GL32.GL_DEPTH_TEST);
		else
			GL32.glDisable(GL32.GL_DEPTH_TEST);
		GL32.glDepthMask(ss.depthWrite);
		GL32.glDepthFunc(GL32.GL_LEQUAL);
		// Alpha stays writable even when color writes are off.
		GL32.glColorMask(!ss.noColorWrite, !ss.noColorWrite, !ss.noColorWrite, true);
		GL32.glDrawArrays(GL32.GL_TRIANGLES, first * 3, count * 3);
	}

	/**
	 * Its lock also guards updates to gpuTextures; deletions wait here so GL calls happen inside
	 * textureId on the render path.
	 */
	private final ArrayList<Integer> pendingTextureDelete = new ArrayList<Integer>();

	/** Queues the texture's GL object for deletion; it is deleted on the render thread. */
	public void releaseTexture(Texture2D texture) {
		// Not synchronized on the instance, so it only touches the map and pending list under this
		// lock.
		synchronized (pendingTextureDelete) {
			Integer name = gpuTextures.remove(texture);
			if (name != null)
				pendingTextureDelete.add(name);
		}
	}

	/**
	 * Deletes pending names first, then returns the cached GL name or uploads the texture once and
	 * caches it by identity.
	 */
	private int textureId(Texture2D texture) {
		synchronized (pendingTextureDelete) {
			for (Integer name : pendingTextureDelete)
				GL32.glDeleteTextures(name);
			pendingTextureDelete.clear();
		}
		Integer cached = gpuTextures.get(texture);
		if (cached != null)
			return cached;
		int id = GL32.glGenTextures();
		GL32.glBindTexture(GL32.GL_TEXTURE_2D, id);
		// Nearest sampling matches the software rasterizer's texel lookup.
		GL32.glTexParameteri(GL32.GL_TEXTURE_2D, GL32.GL_TEXTURE_MIN_FILTER, GL32.GL_NEAREST);
		GL32.glTexParameteri(GL32.GL_TEXTURE_2D, GL32.GL_TEXTURE_MAG_FILTER, GL32.GL_NEAREST);
		GL32.glTexParameteri(GL32.GL_TEXTURE_2D, GL32.GL_TEXTURE_WRAP_S, GL32.GL_REPEAT);
		GL32.glTexParameteri(GL32.GL_TEXTURE_2D, GL32.GL_TEXTURE_WRAP_T, GL32.GL_REPEAT);
		// Tightly packed byte rows for upload; the default alignment of 4 is restored afterwards.
		GL32.glPixelStorei(GL32.GL_UNPACK_ALIGNMENT, 1);
		ByteBuffer pixels = MemoryUtil.memAlloc(texture.w * texture.h * 4);
		try {
			// Each ARGB int becomes R, G, B, A bytes for GL_RGBA.
			for (int argb : texture.rgb)
				pixels.put((byte) (argb >>> 16)).put((byte) (argb >>> 8)).put((byte) argb)
						.put((byte) (argb >>> 24));
			pixels.flip();
			GL32.glTexImage2D(GL32.GL_TEXTURE_2D, 0, GL32.GL_RGBA8, texture.w, texture.h, 0,
					GL32.GL_RGBA, GL32.GL_UNSIGNED_BYTE, pixels);
		} finally {
			MemoryUtil.memFree(pixels);
		}
		GL32.glPixelStorei(GL32.GL_UNPACK_ALIGNMENT, 4);
		synchronized (pendingTextureDelete) {
			gpuTextures.put(texture, id);
		}
		return id;
	}

	private static int createGpuProgram() {
		// Vertex stage maps physical pixels to NDC with y flipped and depth [0,1] to [-1,1];
		// screen-linear interpolation matches the software planes.
		String vertex = "#version 330 core\n"
				+ "layout(location=0) in vec2 position; layout(location=1) in float depth;\n"
				+ "layout(location=2) in float invW; layout(location=3) in vec2 uvOverW;\n"
				+ "layout(location=4) in vec3 colorOverW; uniform vec2 invSize;\n"
				+ "noperspective out float vInvW; noperspective out vec2 vUvOverW;\n"
				+ "noperspective out vec3 vColorOverW;\n"
				+ "void main(){vInvW=invW;vUvOverW=uvOverW;vColorOverW=colorOverW;gl_Position=vec4("
				+ "position.x*invSize.x*2.0-1.0,1.0-position.y*invSize.y*2.0,depth*2.0-1.0,1.0);}\n";
		// Fragment stage divides by 1/w clamped to 1e-6, scales color from 0..255 to 0..1,
		// replaces or modulates by the texel, discards texels under 0.003 alpha only when alpha
		// test is on, and otherwise outputs alpha 1.
		String fragment = "#version 330 core\n"
				+ "noperspective in float vInvW; noperspective in vec2 vUvOverW;\n"
				+ "noperspective in vec3 vColorOverW; out vec4 outColor;\n"
				+ "uniform sampler2D meshTexture; uniform int useTexture; uniform int modulateTexture; uniform int alphaTest;\n"
				+ "void main(){vec3 c=clamp(vColorOverW/max(vInvW,0.000001),0.0,255.0)/255.0;float a=1.0;"
				+ "if(useTexture!=0){vec4 texel=texture(meshTexture,vUvOverW/max(vInvW,0.000001));"
				+ "if(alphaTest!=0&&texel.a<0.003)discard;a=texel.a;vec3 t=texel.rgb;"
				+ "if(modulateTexture!=0)c*=t;else c=t;}outColor=vec4(c,alphaTest!=0?a:1.0);}\n";
		int vertexShader = compileGpuShader(GL32.GL_VERTEX_SHADER, vertex);
		int fragmentShader = compileGpuShader(GL32.GL_FRAGMENT_SHADER, fragment);
		int program = GL32.glCreateProgram();
		GL32.glAttachShader(program, vertexShader);
		GL32.glAttachShader(program, fragmentShader);
		GL32.glLinkProgram(program);
		// A link failure deletes the program and throws with the log; shaders are deleted after a
		// successful link.
		if (GL32.glGetProgrami(program, GL32.GL_LINK_STATUS) == 0) {
			String log = GL32.glGetProgramInfoLog(program);
			GL32.glDeleteProgram(program);
			throw new IllegalStateException("OpenGL scene shader link failed: " + log);
		}
		GL32.glDeleteShader(vertexShader);
		GL32.glDeleteShader(fragmentShader);
		return program;
	}

	private static int compileGpuShader(int type, String source) {
		int shader = GL32.glCreateShader(type);
		GL32.glShaderSource(shader, source);
		GL32.glCompileShader(shader);
		// A compile failure deletes the shader and throws with the log.
		if (GL32.glGetShaderi(shader, GL32.GL_COMPILE_STATUS) == 0) {
			String log = GL32.glGetShaderInfoLog(shader);
			GL32.glDeleteShader(shader);
			throw new IllegalStateException("OpenGL scene shader compile failed: " + log);
		}
		return shader;
	}

	/** Counting sort into per-band triangle lists, preserving submission order within each band. */
	private void buildBandBins(int bcount, int bandH, int base) {
		// Counting sort in two passes, count then fill, keeping submission order within each band
		// so overlapping triangles draw as in a single pass.
		if (bandCounts.length < bcount) {
			bandCounts = Arrays.copyOf(bandCounts, bcount);
			bandCursors = Arrays.copyOf(bandCursors, bcount);
		}
		if (bandOffsets.length < bcount + 1)
			bandOffsets = Arrays.copyOf(bandOffsets, bcount + 1);
		Arrays.fill(bandCounts, 0, bcount, 0);
		for (int r = 0; r < triCount * REC; r += REC) {
			// Band range from the record's top and bottom rows: bandH 80 with rows 70..170 covers
			// bands 0 through 169/80 = 2.
			int b0 = Math.max(0, ((int) queue[r + 27] - base) / bandH);
			int b1 = Math.min(bcount - 1, ((int) queue[r + 28] - 1 - base) / bandH);
			for (int b = b0; b <= b1; b++)
				bandCounts[b]++;
		}
		// Prefix sums give each band's start in bandTriangles and its fill cursor.
		bandOffsets[0] = 0;
		for (int b = 0; b < bcount; b++) {
			bandOffsets[b + 1] = bandOffsets[b] + bandCounts[b];
			bandCursors[b] = bandOffsets[b];
		}
		int total = bandOffsets[bcount];
		if (bandTriangles.length < total)
			bandTriangles = Arrays.copyOf(bandTriangles, total);
		for (int t = 0, r = 0; t < triCount; t++, r += REC) {
			int b0 = Math.max(0, ((int) queue[r + 27] - base) / bandH);
			int b1 = Math.min(bcount - 1, ((int) queue[r + 28] - 1 - base) / bandH);
			for (int b = b0; b <= b1; b++)
				bandTriangles[bandCursors[b]++] = t;
		}
	}

	/**
	 * Rasterizes every queued record in submission order over the given rows.
	 */
	private void rasterRows(int yLo, int yHi) {
		rasterRows(null, 0, triCount, yLo, yHi);
	}

	/** Precomputed 1/n for subspan lengths 1..16. */
	private static final double[] INV_LEN = new double[17];

	static {
		// Index 0 is left unused; subspan lengths run from 1 to 16.
		for (int i = 1; i < INV_LEN.length; i++)
			INV_LEN[i] = 1.0 / i;
	}

	/**
	 * Rasterizes the listed triangles over rows [yLo, yHi): perspective-correct values are
	 * computed at the ends of each 16-px subspan and stepped linearly in 16.16 fixed point
	 * between them. {@code order} maps slot → triangle id (null = identity); each band only
	 * writes its own rows, so workers never race on shared pixels.
	 */
	private void rasterRows(int[] order, int from, int to, int yLo, int yHi) {
		double[] q = queue;
		final int[] pixL = pix;
		final float[] depthL = depth;
		final int pwL = pw;
		for (int t = from; t < to; t++) {
			// order maps a slot to a triangle id; null means slot equals id.
			int r = (order == null ? t : order[t]) * REC;
			int top = (int) q[r + 27], bot = (int) q[r + 28];
			// Triangles outside this band's rows are skipped.
			if (bot <= yLo || top >= yHi)
				continue;
			State s = states[(int) q[r + 29]];
			double ax = q[r], ay = q[r + 1], bx = q[r + 2], by = q[r + 3];
			double sL = q[r + 30], sA = q[r + 31], sB = q[r + 32];
			Texture2D texture = s.tex;
			// Depth tests and writes also need an allocated array; the software path writes depth
			// from softDepthWrite.
			boolean dt = s.depthTest && depthL != null, dw = s.softDepthWrite && depthL != null;
			boolean shade = texture != null;
			boolean modulate = s.modulate;
			int[] texels = shade ? texture.rgb : null;
			// Texel index is (v & hMask) << wShift | (u & wMask), so coordinates wrap and repeat.
			int mW = shade ? texture.wMask : 0, mH = shade ? texture.hMask : 0, wS = shade ? texture.wShift : 0;
			// Converts normalized u and v to 16.16 texel coordinates: u=0.5 on a 64-wide texture
			// is 32.0.
			double us = shade ? texture.w * 65536.0 : 0, vs = shade ? texture.h * 65536.0 : 0;
			double za = q[r + 6], dza = q[r + 13], dzb = q[r + 20];
			double wa = q[r + 7], dwa = q[r + 14], dwb = q[r + 21];
			double ua = q[r + 8], dua = q[r + 15], dub = q[r + 22];
			double va = q[r + 9], dva = q[r + 16], dvb = q[r + 23];
			double ra = q[r + 10], dra = q[r + 17], drb = q[r + 24];
			double ga = q[r + 11], dga = q[r + 18], dgb = q[r + 25];
			double ba = q[r + 12], dba = q[r + 19], dbb = q[r + 26];
			// Vertex color is used when there is no texture or when modulating.
			boolean colorMod = !shade || modulate;
			int ylo = Math.min(bot, yHi);
			// Spans are cut to the clip columns.
			int spanL = clipX0, spanR = clipX1;
			for (int py = Math.max(top, yLo); py < ylo; py++) {
				double dy = py + .5 - ay;
				// At the row centre the long edge gives one end and the short edge the other:
				// V0-V1 above V1's y, V1-V2 below.
				double xA = ax + dy * sL, xB = (py + .5 < by) ? ax + dy * sA : bx + (py + .5 - by) * sB;
				double sx0 = Math.min(xA, xB), sx1 = Math.max(xA, xB);
				// Same pixel-centre rule as rows: ceil(x-0.5) for both ends with the right end
				// exclusive.
				int x0 = Math.max(spanL, (int) Math.ceil(sx0 - .5));
				int x1 = Math.min(spanR, (int) Math.ceil(sx1 - .5)); // exclusive
				if (x0 >= x1)
					continue;
				int rowBase = py * pwL;
				// row start values (dY applied); dX is stepped along the row
				double ddx = x0 + .5 - ax;
				// Plane values at the first pixel centre, built as base plus dY*dy and then
				// dX*ddx.
				double w = wa + dwb * dy, z = za + dzb * dy;
				double pU = ua + dub * dy, pV = va + dvb * dy, pR = ra + drb * dy, pG = ga + dgb * dy, pB = ba + dbb * dy;
				// Perspective-correct values are attribute/w divided by the interpolated 1/w.
				double curI = 1.0 / (w + dwa * ddx);
				double curU = 0, curV = 0, curR = 0, curG = 0, curB = 0;
				if (shade) { curU = (pU + dua * ddx) * curI; curV = (pV + dva * ddx) * curI; }
				if (colorMod) {
					curR = clamp255((pR + dra * ddx) * curI);
					curG = clamp255((pG + dga * ddx) * curI);
					curB = clamp255((pB + dba * ddx) * curI);
				}
				// one reciprocal per 16-px subspan
				for (int cpx = x0; cpx < x1;) {
					// Spans split into subspans of up to 16 pixels (40 pixels gives 16, 16, 8);
					// exact values at both ends with linear fixed-point steps between.
					int len = Math.min(16, x1 - cpx);
					double ilen = INV_LEN[len];
					double nddx = ddx + len;
					double curIB = 1.0 / (w + dwa * nddx);
					int iu = 0, iv = 0, su = 0, sv = 0, ir = 0, ig = 0, ib2 = 0, sr = 0, sg = 0, sb = 0;
					double nu = 0, nv = 0, nR = 0, nG = 0, nB = 0;
					if (shade) {
						nu = (pU + dua * nddx) * curIB;
						nv = (pV + dva * nddx) * curIB;
						iu = (int) (curU * us);
						// Per-pixel step is the end-to-end difference divided by the subspan
						// length.
						su = (int) ((nu - curU) * us * ilen);
						iv = (int) (curV * vs);
						sv = (int) ((nv - curV) * vs * ilen);
					}
					if (colorMod) {
						nR = clamp255((pR + dra * nddx) * curIB);
						nG = clamp255((pG + dga * nddx) * curIB);
						nB = clamp255((pB + dba * nddx) * curIB);
						ir = (int) (curR * 65536.0);
						sr = (int) ((nR - curR) * 65536.0 * ilen);
						ig = (int) (curG * 65536.0);
						sg = (int) ((nG - curG) * 65536.0 * ilen);
						ib2 = (int) (curB * 65536.0);
						sb = (int) ((nB - curB) * 65536.0 * ilen);
					}
					// Depth is affine in screen space, so it is stepped exactly with dX.
					double zz = z + dza * ddx, zs = dza;
					int pxIdx = rowBase + cpx, end = pxIdx + len;
					// Untextured: flat vertex color, with depth written through dw.
					if (!shade) {
						if (dt) {
							// A pixel passes when its depth is at most the stored one; the channel
							// is the integer part of the 16.16 value.
							for (; pxIdx < end; pxIdx++, ir += sr, ig += sg, ib2 += sb, zz += zs)
								if (zz > depthL[pxIdx]) continue;
								else { pixL[pxIdx] = 0xFF000000 | ((ir >> 16) << 16 | (ig >> 16) << 8 | (ib2 >> 16)); if (dw) depthL[pxIdx] = (float) zz; }
						} else {
							for (; pxIdx < end; pxIdx++, ir += sr, ig += sg, ib2 += sb, zz += zs) {
								pixL[pxIdx] = 0xFF000000 | ((ir >> 16) << 16 | (ig >> 16) << 8 | (ib2 >> 16));
								if (dw) depthL[pxIdx] = (float) zz;
							}
						}
						// The next subspan starts from this one's end values, so no extra division
						// is needed.
						cpx += len;
						ddx = nddx;
						curI = curIB; curU = nu; curV = nv; curR = nR; curG = nG; curB = nB;
						continue;
					}
					if (!modulate) {
						// non-modulate: texel RGB replaces the color, alpha ignored
						if (dt) {
							// Replace mode: opaque texel color, no vertex color.
							for (; pxIdx < end; pxIdx++, iu += su, iv += sv, zz += zs)
								if (zz > depthL[pxIdx]) continue;
								else { pixL[pxIdx] = 0xFF000000 | (texels[(iv >> 16 & mH) << wS | (iu >> 16 & mW)] & 0x00FFFFFF); if (dw) depthL[pxIdx] = (float) zz; }
						} else {
							for (; pxIdx < end; pxIdx++, iu += su, iv += sv, zz += zs) {
								pixL[pxIdx] = 0xFF000000 | (texels[(iv >> 16 & mH) << wS | (iu >> 16 & mW)] & 0x00FFFFFF);
								if (dw) depthL[pxIdx] = (float) zz;
							}
						}
						cpx += len;
						ddx = nddx;
						curI = curIB; curU = nu; curV = nv; curR = nR; curG = nG; curB = nB;
						continue;
					}
					// MODULATE: texel * color, rounded as (x + 255) >> 8
					if (dt && dw) {
						// Modulate variants for test-and-write, test-only and no test; the last
						// still writes depth when dw is set.
						for (; pxIdx < end; pxIdx++, iu += su, iv += sv, ir += sr, ig += sg, ib2 += sb, zz += zs) {
							if (zz > depthL[pxIdx]) continue;
							int tx = texels[(iv >> 16 & mH) << wS | (iu >> 16 & mW)];
							pixL[pxIdx] = 0xFF000000 | ((((tx >> 16) & 255) * (ir >> 16) + 255 >> 8) << 16 | (((tx >> 8) & 255) * (ig >> 16) + 255 >> 8) << 8 | (((tx) & 255) * (ib2 >> 16) + 255 >> 8));
							depthL[pxIdx] = (float) zz;
						}
					} else if (dt) {
						for (; pxIdx < end; pxIdx++, iu += su, iv += sv, ir += sr, ig += sg, ib2 += sb, zz += zs) {
							if (zz > depthL[pxIdx]) continue;
							int tx = texels[(iv >> 16 & mH) << wS | (iu >> 16 & mW)];
							pixL[pxIdx] = 0xFF000000 | ((((tx >> 16) & 255) * (ir >> 16) + 255 >> 8) << 16 | (((tx >> 8) & 255) * (ig >> 16) + 255 >> 8) << 8 | (((tx) & 255) * (ib2 >> 16) + 255 >> 8));
						}
					} else {
						for (; pxIdx < end; pxIdx++, iu += su, iv += sv, ir += sr, ig += sg, ib2 += sb, zz += zs) {
							int tx = texels[(iv >> 16 & mH) << wS | (iu >> 16 & mW)];
							pixL[pxIdx] = 0xFF000000 | ((((tx >> 16) & 255) * (ir >> 16) + 255 >> 8) << 16 | (((tx >> 8) & 255) * (ig >> 16) + 255 >> 8) << 8 | (((tx) & 255) * (ib2 >> 16) + 255 >> 8));
							if (dw) depthL[pxIdx] = (float) zz;
						}
					}
					cpx += len;
					ddx = nddx;
					curI = curIB; curU = nu; curV = nv; curR = nR; curG = nG; curB = nB;
				}
			}
		}
	}

	/** Clamps to [0, 255]. */
	private static double clamp255(double value) {
		// Keeps interpolated color in 0..255 so the 16.16 value (at most 255*65536) fits in an int
		// and shifts back to a valid channel.
		return value < 0 ? 0 : value > 255 ? 255 : value;
	}
}
