/*
 * Presents packed-int pixel images in an AWT OpenGL 3.3 core canvas, either as one plain frame or
 * as a UI layer composited over an optional world texture. initGL builds the presentation program,
 * a full-screen quad, the frame texture and three pixel-unpack buffers, then the composite program
 * and the layer textures and FBOs; disposeGL deletes them and zeroes the handles so a later initGL
 * rebuilds. paintGL streams the array handed over by setFrame through a rotating unpack buffer and
 * draws it aspect-fitted through the FXAA-capable shader. presentLayers fills a UI texture either
 * by uploading changed 16-row bands of a CPU image or by replaying a recorded display list into an
 * FBO, blends it over the world at layer size, and scales the result through the same shader. Both
 * paths re-pin the swap interval right before swapping buffers.
 */
package mitatra.desktop;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.lcdui.UiRecorder;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.WGLEXTSwapControl;
import org.lwjgl.opengl.awt.AWTGLCanvas;
import org.lwjgl.opengl.awt.GLData;
import org.lwjgl.system.MemoryUtil;

import mitatra.core.RLog;

final class GpuSurface extends AWTGLCanvas {
	private static final long serialVersionUID = 1L;
	/**
	 * Volatile so that a write made by setFrame on any thread becomes visible to the rendering
	 * thread; paintGL reads each field once per frame.
	 */
	private volatile int[] framePixels;
	private volatile int frameWidth, frameHeight;
	private int program, texture, vao, vbo, samplerLocation, antiAliasingLocation;
	/**
	 * Used round-robin by paintGL (nextBuffer % 3), so one frame's mapped write need not wait for
	 * a transfer that is still reading an earlier buffer.
	 */
	private final int[] pixelBuffers = new int[3];
	/**
	 * textureWidth and textureHeight record the size the frame texture and the unpack buffers were
	 * last allocated at; a mismatch triggers reallocation.
	 */
	private int nextBuffer, textureWidth, textureHeight;

	// Composite layering: the UI is kept in its own GL texture at layer resolution and is
	// composited over the world texture each frame, then scaled to the window.
	private static final int UI_BAND = 16;
	private int compProgram, compVao, compVbo;
	private int uiTexture;                     // CPU-upload mode image texture
	private int composedTexture, composedFbo;  // UI-over-world composite and its FBO
	private int compUiLoc, compWorldLoc, compUseWorldLoc;
	/**
	 * Size the layer textures are allocated at; it is 0 after init and after dispose, so the first
	 * presentLayers call always allocates.
	 */
	private int layerWidth, layerHeight;
	/**
	 * One flag per UI_BAND-row band: a 240-row layer gives (240 + 15) / 16 = 15 bands, a 250-row
	 * layer 16 with the last band holding 10 rows. Now is filled by the current scan, Prev holds
	 * the previous frame's flags, and the two arrays swap after each upload.
	 */
	private boolean[] uiDirtyNow = new boolean[0], uiDirtyPrev = new boolean[0];
	private boolean uiForceFull;
	/**
	 * Native buffer of width*height ints, reused for every band run; it is freed and reallocated
	 * with the layer size and freed in disposeGL.
	 */
	private IntBuffer uiStaging;
	private final GpuTimer composeTimer = new GpuTimer(10);

	// GPU UI mode: replay the recorded display list into uiGpuTexture via an FBO and
	// composite from there instead of uploading CPU pixels.
	private int uiGpuTexture, uiGpuFbo;
	/**
	 * Location of uiPremult, set to 1 on the GPU UI path, whose FBO output the composite shader
	 * takes as already premultiplied.
	 */
	private int compPremultLoc;
	/**
	 * Created lazily on the first GPU UI frame while the context is current, and disposed with the
	 * other GL resources.
	 */
	private GpuUi gpuUi;
	private final GpuTimer uiTimer = new GpuTimer(15);

	/**
	 * Requests the context described by contextData; turning off focus traversal keys lets Tab
	 * reach key listeners instead of moving focus.
	 */
	GpuSurface() {
		super(contextData());
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);
		setIgnoreRepaint(false);
	}

	/**
	 * OpenGL 3.3 core, double buffered, no depth buffer. The initial swap interval follows the
	 * V-sync setting at creation; enforceSwapInterval applies the live setting later on Windows.
	 */
	private static GLData contextData() {
		GLData data = new GLData();
		data.majorVersion = 3;
		data.minorVersion = 3;
		data.profile = GLData.Profile.CORE;
		data.doubleBuffer = true;
		data.depthSize = 0;
		data.swapInterval = Platform.vsync() ? 1 : 0;
		return data;
	}

	// Frame pixels shown by paintGL.
	void setFrame(int[] pixels, int width, int height) {
		// The array is stored by reference, not copied, so paintGL uploads whatever it holds when
		// it runs.
		this.framePixels = pixels;
		this.frameWidth = width;
		this.frameHeight = height;
	}

	// True once initGL has built the GL resources.
	boolean programReady() {
		// disposeGL resets program to 0, so this turns false again after disposal.
		return program != 0;
	}

	// GL.createCapabilities() binds LWJGL's function pointers for the context current on
	// the calling thread. Remember per thread which context they were created for and
	// refresh them when that context changes.
	private final ThreadLocal<long[]> capsFor = new ThreadLocal<long[]>();

	/**
	 * Calls GL.createCapabilities only when this thread has no entry yet or the canvas's context
	 * handle differs from the recorded one, so a repeated call costs one ThreadLocal lookup.
	 */
	void refreshCapabilities() {
		long[] cached = capsFor.get();
		if (cached == null || cached[0] != context) {
			GL.createCapabilities();
			if (cached == null) {
				cached = new long[1];
				capsFor.set(cached);
			}
			cached[0] = context;
		}
	}

	public void initGL() {
		// Re-entrant: if the GL resources already exist, only bind the current context's
		// capabilities. disposeGL() zeroes the program handle, so a call after dispose
		// falls through to a full rebuild below.
		if (program != 0) {
			refreshCapabilities();
			return;
		}
		// First build: create capabilities unconditionally and record the context, so that later
		// refreshCapabilities calls on this thread skip the rebuild.
		GL.createCapabilities();
		// records THIS thread + context pairing
		long[] cached = capsFor.get();
		if (cached == null) {
			cached = new long[1];
			capsFor.set(cached);
		}
		cached[0] = context;
		// createProgram throws on a shader failure before program is assigned, so program stays 0
		// and the next initGL call starts the full build again.
		program = createProgram();
		LogConsole.info("gpu", "OpenGL renderer: " + GL30.glGetString(GL30.GL_RENDERER) + "; " + GL30.glGetString(GL30.GL_VERSION));
		// Locations are fetched once; a location of -1 (uniform absent) makes the later
		// glUniform1i calls no-ops.
		samplerLocation = GL30.glGetUniformLocation(program, "frameTexture");
		antiAliasingLocation = GL30.glGetUniformLocation(program, "antiAliasingMode");
		vao = GL30.glGenVertexArrays();
		vbo = GL30.glGenBuffers();
		GL30.glBindVertexArray(vao);
		GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vbo);
		// Interleaved x, y, u, v per vertex, drawn as a triangle strip. Clip-space bottom (-1)
		// maps to v = 1, so texture row 0, which holds pixels[0..width), appears at the top of the
		// window.
		FloatBuffer vertices = MemoryUtil.memAllocFloat(16);
		try {
			vertices.put(new float[]{-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0}).flip();
			GL30.glBufferData(GL30.GL_ARRAY_BUFFER, vertices, GL30.GL_STATIC_DRAW);
		} finally {
			// Native memory outside the garbage collector; glBufferData has already copied it into
			// GL, so it is freed at once.
			MemoryUtil.memFree(vertices);
		}
		GL30.glEnableVertexAttribArray(0);
		// Attribute 0 is the position at byte offset 0 and attribute 1 the texCoord at offset 8 in
		// a 16-byte stride, matching the layout locations in createProgram's vertex shader.
		GL30.glVertexAttribPointer(0, 2, GL30.GL_FLOAT, false, 16, 0);
		GL30.glEnableVertexAttribArray(1);
		GL30.glVertexAttribPointer(1, 2, GL30.GL_FLOAT, false, 16, 8);
		GL30.glBindVertexArray(0);
		// LINEAR because the frame is scaled to the viewport; CLAMP_TO_EDGE keeps the FXAA
		// neighbour fetches at the border from wrapping to the opposite edge.
		texture = GL30.glGenTextures();
		GL30.glBindTexture(GL30.GL_TEXTURE_2D, texture);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
		// Names only; paintGL allocates their storage once the frame size is known.
		GL30.glGenBuffers(pixelBuffers);
		createLayerResources();
	}

	/**
	 * Generates the layer textures and FBOs without storage; resetting layerWidth and layerHeight
	 * to 0 makes ensureLayerSize allocate them on the first presentLayers call.
	 */
	private void createLayerResources() {
		compProgram = createCompositeProgram();
		GL30.glUseProgram(compProgram);
		compUiLoc = GL30.glGetUniformLocation(compProgram, "uiTexture");
		compWorldLoc = GL30.glGetUniformLocation(compProgram, "worldTexture");
		compUseWorldLoc = GL30.glGetUniformLocation(compProgram, "useWorld");
		compPremultLoc = GL30.glGetUniformLocation(compProgram, "uiPremult");
		GL30.glUseProgram(0);
		compVao = GL30.glGenVertexArrays();
		compVbo = GL30.glGenBuffers();
		GL30.glBindVertexArray(compVao);
		GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, compVbo);
		FloatBuffer verts = MemoryUtil.memAllocFloat(24);
		// UI v runs from 0 at the bottom edge to 1 at the top, so UI row 0 goes to composed row 0,
		// which the presentation quad shows at the top; world v is inverted, so the world
		// texture's last row lands in composed row 0.
		try {
			// x, y, uiU, uiV, worldU, worldV
			verts.put(new float[]{
					-1, -1, 0, 0, 0, 1,
					1, -1, 1, 0, 1, 1,
					-1, 1, 0, 1, 0, 0,
					1, 1, 1, 1, 1, 0}).flip();
			GL30.glBufferData(GL30.GL_ARRAY_BUFFER, verts, GL30.GL_STATIC_DRAW);
		} finally {
			MemoryUtil.memFree(verts);
		}
		// Six floats per vertex make 24 bytes; attributes 0, 1 and 2 start at byte offsets 0, 8
		// and 16, matching the composite vertex shader's locations.
		final int stride = 24;
		GL30.glEnableVertexAttribArray(0);
		GL30.glVertexAttribPointer(0, 2, GL30.GL_FLOAT, false, stride, 0);
		GL30.glEnableVertexAttribArray(1);
		GL30.glVertexAttribPointer(1, 2, GL30.GL_FLOAT, false, stride, 8);
		GL30.glEnableVertexAttribArray(2);
		GL30.glVertexAttribPointer(2, 2, GL30.GL_FLOAT, false, stride, 16);
		GL30.glBindVertexArray(0);
		uiTexture = GL30.glGenTextures();
		composedTexture = GL30.glGenTextures();
		composedFbo = GL30.glGenFramebuffers();
		uiGpuTexture = GL30.glGenTextures();
		uiGpuFbo = GL30.glGenFramebuffers();
		layerWidth = 0;
		layerHeight = 0;
	}

	/**
	 * Binds the texture on the active unit and sets NEAREST filtering with edge clamping; callers
	 * rely on it leaving the texture bound for their following glTexImage2D.
	 */
	private static void nearest(int name) {
		GL30.glBindTexture(GL30.GL_TEXTURE_2D, name);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
	}

	/**
	 * Returns at once when the size is unchanged, so presentLayers can call it every frame;
	 * otherwise it reallocates all three layer-sized textures, reattaches both FBOs and rebuilds
	 * the band bookkeeping and staging buffer.
	 */
	private void ensureLayerSize(int width, int height) {
		if (layerWidth == width && layerHeight == height) {
			return;
		}
		layerWidth = width;
		layerHeight = height;
		// The UI image is sampled 1:1 into the composite, so NEAREST.
		nearest(uiTexture);
		// Null data allocates storage with undefined content, which is why uiForceFull is set
		// further down.
		GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, width, height, 0, GL30.GL_BGRA, GL30.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		// Compose target is LINEAR: the presentation pass scales it to the window.
		GL30.glBindTexture(GL30.GL_TEXTURE_2D, composedTexture);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
		GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
		GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, width, height, 0, GL30.GL_BGRA, GL30.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, composedFbo);
		GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_TEXTURE_2D, composedTexture, 0);
		// An incomplete target throws here instead of letting the composite render to nothing.
		if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException("OpenGL compose framebuffer is incomplete");
		}
		// GPU UI image: same size as the layer, rendered through its own FBO.
		nearest(uiGpuTexture);
		GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, width, height, 0, GL30.GL_BGRA, GL30.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, uiGpuFbo);
		GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_TEXTURE_2D, uiGpuTexture, 0);
		if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException("OpenGL UI framebuffer is incomplete");
		}
		// Back to the default framebuffer so no later call draws into a layer FBO by accident.
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
		int bandCount = (layerHeight + UI_BAND - 1) / UI_BAND;
		uiDirtyNow = new boolean[bandCount];
		uiDirtyPrev = new boolean[bandCount];
		// The new UI texture holds undefined content, so the next CPU upload must send every band,
		// not only the dirty ones.
		uiForceFull = true;
		// The old native buffer must be freed before the new allocation replaces its only
		// reference.
		if (uiStaging != null) {
			MemoryUtil.memFree(uiStaging);
		}
		uiStaging = MemoryUtil.memAllocInt(width * height);
	}

	// Composite the UI layer over a GPU world layer (or over black when worldTexture == 0)
	// at layer resolution, then present through the same upscale shader. A non-null
	// display list selects the GPU UI path, otherwise uiPixels are uploaded.
	void presentLayers(int[] uiPixels, int width, int height, int worldTexture,
			UiRecorder uiDisplayList, double t) {
		long start = System.nanoTime();
		int framebufferWidth = getFramebufferWidth(), framebufferHeight = getFramebufferHeight();
		// Also taken on the GPU UI path: uiPixels must be non-null and at least width*height long
		// even when a display list is given. The window is still cleared to black and swapped.
		if (uiPixels == null || width <= 0 || height <= 0 || framebufferWidth <= 0 || framebufferHeight <= 0
				|| uiPixels.length < width * height) {
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
			GL30.glClearColor(0, 0, 0, 1);
			GL30.glClear(GL30.GL_COLOR_BUFFER_BIT);
			swapBuffers();
			return;
		}
		// May throw IllegalStateException if a layer FBO is incomplete.
		ensureLayerSize(width, height);
		// The UI source is chosen per call, so the two paths can alternate; each writes its own
		// texture.
		boolean gpuUi = uiDisplayList != null;
		if (gpuUi) {
			replayGpuUi(uiDisplayList, width, height, t);
		} else {
			uploadUiDirtyBands(uiPixels, width, height);
		}
		// Pass 1: composite the UI over the world into the composed target.
		composeTimer.poll();
		composeTimer.begin();
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, composedFbo);
		GL30.glViewport(0, 0, width, height);
		// Blending, scissor, depth and culling are off and all channels enabled, so the composite
		// output replaces every texel of the target.
		GL30.glDisable(GL30.GL_DEPTH_TEST);
		GL30.glDisable(GL30.GL_BLEND);
		GL30.glDisable(GL30.GL_SCISSOR_TEST);
		GL30.glDisable(GL30.GL_CULL_FACE);
		GL30.glColorMask(true, true, true, true);
		GL30.glUseProgram(compProgram);
		GL30.glUniform1i(compUiLoc, 0);
		GL30.glUniform1i(compWorldLoc, 1);
		// UI on unit 0, world on unit 1. With worldTexture 0 the zero texture is bound and
		// useWorld 0 stops the shader from sampling it, so the UI lands on black.
		GL30.glUniform1i(compUseWorldLoc, worldTexture != 0 ? 1 : 0);
		GL30.glUniform1i(compPremultLoc, gpuUi ? 1 : 0);
		GL30.glActiveTexture(GL30.GL_TEXTURE0 + 1);
		GL30.glBindTexture(GL30.GL_TEXTURE_2D, worldTexture);
		GL30.glActiveTexture(GL30.GL_TEXTURE0);
		// Unit 0 is left active, which the presentation pass below relies on.
		GL30.glBindTexture(GL30.GL_TEXTURE_2D, gpuUi ? uiGpuTexture : uiTexture);
		GL30.glBindVertexArray(compVao);
		GL30.glDrawArrays(GL30.GL_TRIANGLE_STRIP, 0, 4);
		GL30.glBindVertexArray(0);
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
		// Pass 2: aspect-framed upscale to the window (same framing as paintGL()).
		double scale = Math.min(framebufferWidth / (double) width, framebufferHeight / (double) height);
		int viewportWidth = (int) Math.round(width * scale);
		int viewportHeight = (int) Math.round(height * scale);
		// The full window is restored after pass 1 used the layer size; glClear ignores the
		// viewport anyway, so the bars around the centred image end up black.
		GL30.glViewport(0, 0, framebufferWidth, framebufferHeight);
		GL30.glClearColor(0, 0, 0, 1);
		GL30.glClear(GL30.GL_COLOR_BUFFER_BIT);
		GL30.glViewport((framebufferWidth - viewportWidth) / 2, (framebufferHeight - viewportHeight) / 2,
				viewportWidth, viewportHeight);
		GL30.glUseProgram(program);
		GL30.glUniform1i(samplerLocation, 0);
		// Mode 0 copies texels, 1 and 2 select the two FXAA settings in createProgram's shader.
		GL30.glUniform1i(antiAliasingLocation, Platform.antiAliasing());
		GL30.glActiveTexture(GL30.GL_TEXTURE0);
		GL30.glBindTexture(GL30.GL_TEXTURE_2D, composedTexture);
		GL30.glBindVertexArray(vao);
		GL30.glDrawArrays(GL30.GL_TRIANGLE_STRIP, 0, 4);
		GL30.glBindVertexArray(0);
		GL30.glUseProgram(0);
		composeTimer.end();
		// Re-pins the swap interval on the thread that swaps, just before the swap.
		enforceSwapInterval();
		swapBuffers();
		Platform.recordPerformance(5, System.nanoTime() - start);
	}

	// Replay the recorder into the GPU UI FBO. A runtime or linkage failure of the replay
	// is reported to Platform.failGpuUi.
	private void replayGpuUi(UiRecorder uiDisplayList, int width, int height, double t) {
		long start = System.nanoTime();
		uiTimer.poll();
		uiTimer.begin();
		// Target and viewport are set here rather than by the replay, and the finally block
		// restores the default framebuffer.
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, uiGpuFbo);
		GL30.glViewport(0, 0, width, height);
		GL30.glColorMask(true, true, true, true);
		try {
			// Created here rather than in initGL, so a surface that never uses the GPU UI path
			// never builds it.
			if (gpuUi == null) {
				gpuUi = new GpuUi();
			}
			gpuUi.execute(uiDisplayList, width, height, t);
			// reset runs whichever way execute ends, so a failing list is not left holding this
			// frame's commands.
			uiDisplayList.reset();
		} catch (RuntimeException | LinkageError e) {
			uiDisplayList.reset();
			// A replay that threw partway may have left blending or scissoring on; both are turned
			// off before the failure is reported.
			GL30.glDisable(GL30.GL_BLEND);
			GL30.glDisable(GL30.GL_SCISSOR_TEST);
			Platform.failGpuUi(e);
		} finally {
			// The UI FBO is unbound even on failure.
			uiTimer.end();
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
		}
		Platform.recordPerformance(14, System.nanoTime() - start);
	}

	// WGL exists only on Windows; elsewhere LWJGL's WGL lookup crashes the JVM.
	private boolean swapControlOk = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win");
	/**
	 * Starts at a value other than 0 or 1, so the first interval observed is always logged.
	 */
	private int loggedSwapInterval = -99;

	// Re-pin the current context's swap interval to the live V-sync setting. Runs on the
	// swapping thread, where the context is current. Logs whenever the observed interval
	// changes. If the extension is unavailable, give up quietly and leave the initial
	// attribute in force.
	private void enforceSwapInterval() {
		if (!swapControlOk) {
			return;
		}
		int want = Platform.vsync() ? 1 : 0;
		try {
			int have = WGLEXTSwapControl.wglGetSwapIntervalEXT();
			if (have != loggedSwapInterval) {
				loggedSwapInterval = have;
				// With V-sync on and interval 0 observed this logs "WGL swap interval is 0 (wanted
				// 1) -> forcing"; once the value is logged it stays quiet until the observed
				// interval changes.
				RLog.i("gpu", "WGL swap interval is " + have + (have != want
						? " (wanted " + want + ") -> forcing" : " (V-sync " + (want == 1 ? "on" : "off") + ")"));
			}
			if (have != want) {
				WGLEXTSwapControl.wglSwapIntervalEXT(want);
			}
		} catch (Throwable t) {
			swapControlOk = false;
			RLog.w("gpu", "WGL swap control unavailable: " + t);
		}
	}

	// Banded delta upload of the CPU-composed UI image. A band is uploaded when it has
	// non-zero pixels this frame or had them last frame, so content that disappeared is
	// cleared too. Band scanning and staging fill run in parallel; the upload stays on
	// the GL thread.
	private void uploadUiDirtyBands(int[] pixels, final int width, final int height) {
		final int bandCount = uiDirtyNow.length;
		// Captured into a local so every task writes the same array even though the fields swap at
		// the end.
		boolean[] now = uiDirtyNow;
		// Each task scans one band's rows and stops at the first non-zero pixel. Zero counts as
		// empty, so an all-zero band is skipped unless it was non-empty last frame.
		Platform.parallelFor(bandCount, band -> {
			int from = band * UI_BAND * width;
			// The last band is cut at height: with height 250, band 15 covers rows 240 to 249.
			int to = Math.min(height, (band + 1) * UI_BAND) * width;
			boolean dirty = false;
			for (int i = from; i < to; i++) {
				if (pixels[i] != 0) {
					dirty = true;
					break;
				}
			}
			now[band] = dirty;
		});
		// With no unpack buffer bound, the staging buffer is read from client memory; alignment 4
		// matches rows of 4-byte pixels.
		GL30.glBindBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, 0);
		GL30.glPixelStorei(GL30.GL_UNPACK_ALIGNMENT, 4);
		GL30.glActiveTexture(GL30.GL_TEXTURE0);
		GL30.glBindTexture(GL30.GL_TEXTURE_2D, uiTexture);
		// Merges each run of consecutive bands that need sending into one glTexSubImage2D.
		// Example: dirty now {2,3} and dirty before {3,4} gives one run of bands 2 to 4, rows 32
		// to 79, 48 rows.
		for (int band = 0; band < bandCount;) {
			if (!uiForceFull && !uiDirtyNow[band] && !uiDirtyPrev[band]) {
				band++;
				continue;
			}
			int first = band;
			while (band < bandCount && (uiForceFull || uiDirtyNow[band] || uiDirtyPrev[band])) {
				band++;
			}
			final int yStart = first * UI_BAND;
			final int yEnd = Math.min(height, band * UI_BAND);
			final int rows = yEnd - yStart;
			final IntBuffer staging = uiStaging;
			// Split larger runs into up to 16 row chunks filled in parallel.
			final int tasks = rows >= 64 ? Math.min(16, rows / 16) : 1;
			final int rowsPerTask = (rows + tasks - 1) / tasks;
			Platform.parallelFor(tasks, task -> {
				int from = yStart + task * rowsPerTask;
				int to = Math.min(yEnd, from + rowsPerTask);
				if (from >= to) {
					return;
				}
				// The duplicate shares the native memory but has its own position, so tasks write
				// disjoint row ranges without racing on one position.
				IntBuffer view = staging.duplicate();
				view.position((from - yStart) * width);
				view.put(pixels, from * width, (to - from) * width);
			});
			// Each run is packed from position 0, so the limit marks exactly its rows; clear then
			// resets position and limit for the next run.
			staging.limit(rows * width).position(0);
			GL30.glTexSubImage2D(GL30.GL_TEXTURE_2D, 0, 0, yStart, width, rows, GL30.GL_BGRA, GL30.GL_UNSIGNED_BYTE, staging);
			staging.clear();
		}
		// The forced full upload has now covered every band.
		uiForceFull = false;
		// Swap: this frame's dirty set becomes the previous set for the next frame.
		boolean[] recycled = uiDirtyPrev;
		uiDirtyPrev = uiDirtyNow;
		uiDirtyNow = recycled;
	}

	public void paintGL() {
		long start = System.nanoTime();
		// Each volatile field is read once into a local, so later steps of this frame don't see a
		// change made mid-frame.
		int[] pixels = framePixels;
		int width = frameWidth, height = frameHeight;
		int framebufferWidth = getFramebufferWidth(), framebufferHeight = getFramebufferHeight();
		// Nothing to show yet: clear to black and present.
		if (pixels == null || width <= 0 || height <= 0 || framebufferWidth <= 0 || framebufferHeight <= 0) {
			GL30.glClearColor(0, 0, 0, 1);
			GL30.glClear(GL30.GL_COLOR_BUFFER_BIT);
			swapBuffers();
			return;
		}
		GL30.glBindTexture(GL30.GL_TEXTURE_2D, texture);
		// The texture and all three unpack buffers are reallocated only on a size change; 320 x
		// 240 gives 307,200 bytes per buffer.
		if (textureWidth != width || textureHeight != height) {
			textureWidth = width;
			textureHeight = height;
			GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, width, height, 0, GL30.GL_BGRA,
					GL30.GL_UNSIGNED_BYTE, (ByteBuffer) null);
			long capacity = (long) width * height * 4;
			for (int i : pixelBuffers) {
				GL30.glBindBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, i);
				GL30.glBufferData(GL30.GL_PIXEL_UNPACK_BUFFER, capacity, GL30.GL_STREAM_DRAW);
			}
		}

		// Re-specifying the store before mapping lets the driver supply fresh memory instead of
		// waiting for an earlier transfer from this buffer.
		GL30.glBindBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, pixelBuffers[nextBuffer++ % pixelBuffers.length]);
		GL30.glBufferData(GL30.GL_PIXEL_UNPACK_BUFFER, (long) width * height * 4, GL30.GL_STREAM_DRAW);
		ByteBuffer mapped = GL30.glMapBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, GL30.GL_WRITE_ONLY);
		if (mapped != null) {
			// Native order stores each int as its in-memory bytes, which GL_BGRA/GL_UNSIGNED_BYTE
			// reads in B, G, R, A order; at most width*height ints are copied, and a shorter array
			// leaves the remaining texels undefined.
			mapped.order(ByteOrder.nativeOrder()).asIntBuffer().put(pixels, 0, Math.min(pixels.length, width * height));
			GL30.glUnmapBuffer(GL30.GL_PIXEL_UNPACK_BUFFER);
			// With the unpack buffer bound, offset 0 means the upload reads from the start of that
			// buffer.
			GL30.glTexSubImage2D(GL30.GL_TEXTURE_2D, 0, 0, 0, width, height, GL30.GL_BGRA,
					GL30.GL_UNSIGNED_BYTE, 0);
		} else {
			// Mapping failed: copy into a temporary native buffer and upload from client memory
			// with no unpack buffer bound.
			ByteBuffer fallback = MemoryUtil.memAlloc(width * height * 4);
			try {
				fallback.order(ByteOrder.nativeOrder()).asIntBuffer()
						.put(pixels, 0, Math.min(pixels.length, width * height));
				GL30.glBindBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, 0);
				GL30.glTexSubImage2D(GL30.GL_TEXTURE_2D, 0, 0, 0, width, height, GL30.GL_BGRA,
						GL30.GL_UNSIGNED_BYTE, fallback);
			} finally {
				MemoryUtil.memFree(fallback);
			}
		}
		// Unbound so later client-memory uploads are not taken as offsets into this buffer.
		GL30.glBindBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, 0);

		// Preserve the scene's aspect ratio: center the complete image instead of stretching.
		double scale = Math.min(framebufferWidth / (double) width, framebufferHeight / (double) height);
		// Example: a 1920 x 1080 window and a 320 x 240 frame give scale = min(6, 4.5) = 4.5, a
		// 1440 x 1080 viewport at x = 240, y = 0.
		int viewportWidth = (int) Math.round(width * scale);
		int viewportHeight = (int) Math.round(height * scale);
		GL30.glViewport((framebufferWidth - viewportWidth) / 2, (framebufferHeight - viewportHeight) / 2,
				viewportWidth, viewportHeight);
		GL30.glDisable(GL30.GL_DEPTH_TEST);
		GL30.glDisable(GL30.GL_BLEND);
		GL30.glClearColor(0, 0, 0, 1);
		// glClear ignores the viewport, so the whole window, including the bars around the image,
		// is cleared.
		GL30.glClear(GL30.GL_COLOR_BUFFER_BIT);
		GL30.glUseProgram(program);
		GL30.glUniform1i(samplerLocation, 0);
		GL30.glUniform1i(antiAliasingLocation, Platform.antiAliasing());
		GL30.glActiveTexture(GL30.GL_TEXTURE0);
		GL30.glBindTexture(GL30.GL_TEXTURE_2D, texture);
		GL30.glBindVertexArray(vao);
		GL30.glDrawArrays(GL30.GL_TRIANGLE_STRIP, 0, 4);
		GL30.glBindVertexArray(0);
		GL30.glUseProgram(0);
		enforceSwapInterval();
		swapBuffers();
		Platform.recordPerformance(5, System.nanoTime() - start);
	}

	/**
	 * Deletes only non-zero handles, then zeroes the handles and size fields so programReady turns
	 * false and the next initGL, and through layerWidth and layerHeight the next presentLayers,
	 * rebuilds everything. GL calls here need this canvas's context current.
	 */
	protected void disposeGL() {
		if (program != 0) {
			GL30.glDeleteProgram(program);
		}
		if (texture != 0) {
			GL30.glDeleteTextures(texture);
		}
		if (vbo != 0) {
			GL30.glDeleteBuffers(vbo);
		}
		// The three buffers were generated together in initGL, so they are deleted together.
		if (pixelBuffers[0] != 0 || pixelBuffers[1] != 0 || pixelBuffers[2] != 0) {
			GL30.glDeleteBuffers(pixelBuffers);
		}
		if (vao != 0) {
			GL30.glDeleteVertexArrays(vao);
		}
		if (compProgram != 0) {
			GL30.glDeleteProgram(compProgram);
		}
		if (uiTexture != 0) {
			GL30.glDeleteTextures(uiTexture);
		}
		if (composedTexture != 0) {
			GL30.glDeleteTextures(composedTexture);
		}
		if (composedFbo != 0) {
			GL30.glDeleteFramebuffers(composedFbo);
		}
		if (compVbo != 0) {
			GL30.glDeleteBuffers(compVbo);
		}
		if (compVao != 0) {
			GL30.glDeleteVertexArrays(compVao);
		}
		// GPU UI target, its FBO and the replay resources.
		if (uiGpuTexture != 0) {
			GL30.glDeleteTextures(uiGpuTexture);
		}
		if (uiGpuFbo != 0) {
			GL30.glDeleteFramebuffers(uiGpuFbo);
		}
		if (gpuUi != null) {
			// Dropped so the next GPU UI frame creates a new replayer against the rebuilt
			// resources.
			gpuUi.dispose();
			gpuUi = null;
		}
		if (uiStaging != null) {
			MemoryUtil.memFree(uiStaging);
			uiStaging = null;
		}
		uiGpuTexture = uiGpuFbo = 0;
		program = texture = vao = vbo = antiAliasingLocation = samplerLocation = 0;
		Arrays.fill(pixelBuffers, 0);
		nextBuffer = textureWidth = textureHeight = 0;
		compProgram = compVao = compVbo = 0;
		uiTexture = composedTexture = composedFbo = 0;
		layerWidth = layerHeight = 0;
	}

	/**
	 * Mode 0 copies the texel. Otherwise a pixel is left alone when its luma range is below
	 * max(edgeMin, rangeMax * edgeThreshold); for mode 1 and rangeMax 0.9 that bound is
	 * max(0.0833, 0.149) = 0.149. Mode 2 lowers the thresholds and walks up to 20 steps instead of
	 * 12.
	 */
	private static int createProgram() {
		int vertex = compileShader(GL30.GL_VERTEX_SHADER,
				"#version 330 core\n" +
				"layout(location=0) in vec2 position;\n" +
				"layout(location=1) in vec2 texCoord;\n" +
				"out vec2 uv;\n" +
				"void main(){ uv=texCoord; gl_Position=vec4(position,0.0,1.0); }\n");
		int fragment = compileShader(GL30.GL_FRAGMENT_SHADER,
				"#version 330 core\n" +
				"in vec2 uv; out vec4 color; uniform sampler2D frameTexture; uniform int antiAliasingMode;\n" +
				"float luma(vec3 c){ return dot(c,vec3(0.299,0.587,0.114)); }\n" +
				"vec3 fetch(vec2 p){ return textureLod(frameTexture,p,0.0).rgb; }\n" +
				"float lumaAt(vec2 p){ return luma(fetch(p)); }\n" +
				"// FXAA 3.11 (quality): edge detect -> edge orientation -> walk to both edge ends -> sub-pixel shift. 1 = FXAA, 2 = FXAA Quality.\n" +
				"void main(){\n" +
				" vec3 rgbM=fetch(uv);\n" +
				" if(antiAliasingMode==0){ color=vec4(rgbM,1.0); return; }\n" +
				" vec2 px=1.0/vec2(textureSize(frameTexture,0));\n" +
				" float edgeThreshold=antiAliasingMode==2?0.125:0.166;\n" +
				" float edgeMin=antiAliasingMode==2?0.0625:0.0833;\n" +
				" float subpixQuality=antiAliasingMode==2?1.0:0.75;\n" +
				" int maxSteps=antiAliasingMode==2?20:12;\n" +
				" float lM=luma(rgbM);\n" +
				" float lN=lumaAt(uv+vec2(0.0,-px.y)), lS=lumaAt(uv+vec2(0.0,px.y)), lW=lumaAt(uv+vec2(-px.x,0.0)), lE=lumaAt(uv+vec2(px.x,0.0));\n" +
				" float rangeMax=max(lM,max(max(lN,lS),max(lW,lE)));\n" +
				" float rangeMin=min(lM,min(min(lN,lS),min(lW,lE)));\n" +
				" float range=rangeMax-rangeMin;\n" +
				" if(range<max(edgeMin,rangeMax*edgeThreshold)){ color=vec4(rgbM,1.0); return; }\n" +
				" float lNW=lumaAt(uv+vec2(-px.x,-px.y)), lNE=lumaAt(uv+vec2(px.x,-px.y)), lSW=lumaAt(uv+vec2(-px.x,px.y)), lSE=lumaAt(uv+vec2(px.x,px.y));\n" +
				" float lNS=lN+lS, lWE=lW+lE;\n" +
				" float edgeH=abs(-2.0*lW+(lNW+lSW))+abs(-2.0*lM+lNS)*2.0+abs(-2.0*lE+(lNE+lSE));\n" +
				" float edgeV=abs(-2.0*lN+(lNW+lNE))+abs(-2.0*lM+lWE)*2.0+abs(-2.0*lS+(lSW+lSE));\n" +
				" bool horz=edgeH>=edgeV;\n" +
				" float l1=horz?lN:lW, l2=horz?lS:lE;\n" +
				" float lengthSign=horz?px.y:px.x;\n" +
				" float g1=l1-lM, g2=l2-lM;\n" +
				" bool pairN=abs(g1)>=abs(g2);\n" +
				" float gradientScaled=max(abs(g1),abs(g2))*0.25;\n" +
				" if(pairN) lengthSign=-lengthSign;\n" +
				" float lAvg=0.5*((pairN?l1:l2)+lM);\n" +
				" vec2 posB=uv;\n" +
				" vec2 offNP=horz?vec2(px.x,0.0):vec2(0.0,px.y);\n" +
				" if(horz) posB.y+=lengthSign*0.5; else posB.x+=lengthSign*0.5;\n" +
				" vec2 posN=posB-offNP, posP=posB+offNP;\n" +
				" float endN=lumaAt(posN)-lAvg, endP=lumaAt(posP)-lAvg;\n" +
				" bool doneN=abs(endN)>=gradientScaled, doneP=abs(endP)>=gradientScaled;\n" +
				" for(int i=1;i<maxSteps;i++){\n" +
				"  if(doneN&&doneP) break;\n" +
				"  float stepK=i<5?1.0:(i<9?1.5:2.0);\n" +
				"  if(!doneN){ posN-=offNP*stepK; endN=lumaAt(posN)-lAvg; doneN=abs(endN)>=gradientScaled; }\n" +
				"  if(!doneP){ posP+=offNP*stepK; endP=lumaAt(posP)-lAvg; doneP=abs(endP)>=gradientScaled; }\n" +
				" }\n" +
				" float dstN=horz?uv.x-posN.x:uv.y-posN.y;\n" +
				" float dstP=horz?posP.x-uv.x:posP.y-uv.y;\n" +
				" bool centerBelowAvg=(lM-lAvg)<0.0;\n" +
				" bool goodN=((endN<0.0)!=centerBelowAvg), goodP=((endP<0.0)!=centerBelowAvg);\n" +
				" bool towardN=dstN<dstP;\n" +
				" float dst=min(dstN,dstP);\n" +
				" bool good=towardN?goodN:goodP;\n" +
				" float spanLength=max(dstP+dstN,1e-6);\n" +
				" float pixelOffset=good?(0.5-dst/spanLength):0.0;\n" +
				" float subA=2.0*(lNS+lWE)+(lNW+lNE+lSW+lSE);\n" +
				" float subC=clamp(abs(subA/12.0-lM)/range,0.0,1.0);\n" +
				" float subF=(-2.0*subC+3.0)*subC*subC;\n" +
				" float subH=subF*subF*subpixQuality;\n" +
				" float po=max(pixelOffset,subH);\n" +
				" vec2 fp=uv;\n" +
				" if(horz) fp.y+=po*lengthSign; else fp.x+=po*lengthSign;\n" +
				" color=vec4(fetch(fp),1.0);\n" +
				"}\n");
		int handle = GL30.glCreateProgram();
		GL30.glAttachShader(handle, vertex);
		GL30.glAttachShader(handle, fragment);
		GL30.glLinkProgram(handle);
		// On link failure the program is deleted and the info log goes into the exception.
		if (GL30.glGetProgrami(handle, GL30.GL_LINK_STATUS) == 0) {
			String log = GL30.glGetProgramInfoLog(handle);
			GL30.glDeleteProgram(handle);
			throw new IllegalStateException("OpenGL presentation shader link failed: " + log);
		}
		// After a successful link the program no longer needs the shader objects.
		GL30.glDeleteShader(vertex);
		GL30.glDeleteShader(fragment);
		return handle;
	}

	/**
	 * Per texel the result is premultiplied UI + world.rgb * world.a * (1 - ui.a), with alpha
	 * forced to 1. CPU UI example (uiPremult 0): UI red at alpha 0.25 over opaque grey 0.8 gives
	 * red 0.25 + 0.8 * 0.75 = 0.85, green and blue 0.6.
	 */
	private static int createCompositeProgram() {
		int vertex = compileShader(GL30.GL_VERTEX_SHADER,
				"#version 330 core\n" +
				"layout(location=0) in vec2 position;\n" +
				"layout(location=1) in vec2 uiUv;\n" +
				"layout(location=2) in vec2 worldUv;\n" +
				"out vec2 vUi; out vec2 vWorld;\n" +
				"void main(){ vUi=uiUv; vWorld=worldUv; gl_Position=vec4(position,0.0,1.0); }\n");
		int fragment = compileShader(GL30.GL_FRAGMENT_SHADER,
				"#version 330 core\n" +
				"in vec2 vUi; in vec2 vWorld; out vec4 color;\n" +
				"uniform sampler2D uiTexture; uniform sampler2D worldTexture; uniform int useWorld; uniform int uiPremult;\n" +
				"void main(){\n" +
				" vec4 u=texture(uiTexture,vUi);\n" +
				" vec3 base=vec3(0.0);\n" +
				" if(useWorld!=0){ vec4 w=texture(worldTexture,vWorld); base=w.rgb*w.a; }\n" +
				" vec3 over=(uiPremult!=0)?u.rgb:u.rgb*u.a;\n" +
				" color=vec4(over+base*(1.0-u.a),1.0);\n" +
				"}\n");
		int handle = GL30.glCreateProgram();
		GL30.glAttachShader(handle, vertex);
		GL30.glAttachShader(handle, fragment);
		GL30.glLinkProgram(handle);
		if (GL30.glGetProgrami(handle, GL30.GL_LINK_STATUS) == 0) {
			String log = GL30.glGetProgramInfoLog(handle);
			GL30.glDeleteProgram(handle);
			throw new IllegalStateException("OpenGL composite shader link failed: " + log);
		}
		GL30.glDeleteShader(vertex);
		GL30.glDeleteShader(fragment);
		return handle;
	}

	/**
	 * Returns the compiled handle, or deletes the failed shader and throws with the driver's info
	 * log; callers attach the handle and delete it after linking.
	 */
	private static int compileShader(int type, String source) {
		int handle = GL30.glCreateShader(type);
		GL30.glShaderSource(handle, source);
		GL30.glCompileShader(handle);
		if (GL30.glGetShaderi(handle, GL30.GL_COMPILE_STATUS) == 0) {
			String log = GL30.glGetShaderInfoLog(handle);
			GL30.glDeleteShader(handle);
			throw new IllegalStateException("OpenGL presentation shader compile failed: " + log);
		}
		return handle;
	}
}
