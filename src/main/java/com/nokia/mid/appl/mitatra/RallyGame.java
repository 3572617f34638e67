package com.nokia.mid.appl.mitatra;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

import mitatra.core.Lang;
import mitatra.core.LogView;
import mitatra.core.ProgressBackup;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

/**
 * Main application canvas.
 */
class RallyGame extends BaseCanvas implements Runnable {
	private static final int[] EMPTY_TEXT_INPUT = new int[0];
	private final int[] menuTextInputEvents = new int[256];
	static final int ROAD_CACHE_SIZE = 129;
    // Stats of the 4 stock cars (UI bars 0..100; statSpeed is also the
    // stock top speed).
    static final int[] statSpeed = new int[]{60, 68, 75, 80};
	static final int[] statAccel= {20, 60, 90, 80};
	static final int[] statGrip= {40, 80, 80, 90};
	Thread gameThread;
	boolean paused;
        Texts textsInstance;

    // Content & persistence
    SaveData saveData;
	SoundManager sound;
	Graphics graphics;
    // Graphics3D engine instance
    Graphics3D g3d;
    // Road texture of the current theme
    Texture2D roadTexture;

    // Billboard objects of the current theme
    Billboard[] billboards;
	private VertexBuffer[] roadBatch;
	Camera camera;
	Transform viewTransform;

    // Scratch transform for 3D rendering
    Transform modelTransform;
	Background background;

    // Stock car meshes and textures
    Mesh3D[] carMeshes;
	Texture2D[] carTextures;
	Mesh3D wheelMesh;
	Texture2D wheelTexture;
	static final int REMOTE_BASE= 1000;
    // Stock cars 1-4 as CarDef entries (pack == null).
    final CarDef[] stockCars = new CarDef[4];
    // Everything the local player can pick: the 4 stock entries followed by
    // enabled car add-ons (rebuilt by refreshLocalCars()). The race car
    // index refers to this list; carDef(i) resolves it.
    final ArrayList<CarDef> localCars = new ArrayList<>();
    // Opponent-only car definitions for the current network session; index
    // maps to the selection id 1000 + slot and is reset by syncAddonCars().
    final ArrayList<CarDef> remoteCars = new ArrayList<>();
    // Built add-on cars keyed by pack SHA plus "c" (car) or "w" (wheels).
    final HashMap<String, CarDef> addonCarCache = new HashMap<>();
    // AddonManager revision the local car list was built against; -1
    // forces the first build.
    int localCarsRevision = -1;
    // When set, car and wheel meshes are drawn with depth disabled.
    boolean carsDepthDisabled;
    // Enabled wheels pack (null = stock wheel).
    CarDef globalWheels;
    // Opponent's wheels pack, if one was received.
    CarDef opponentWheels;
    // Wheel mesh last selected by applyWheelLook().
    Mesh3D curWheelMesh;

    // Track content shared by all screens
    Image skyImage;

    // Sky and ground colors
    int skyColor;
	int groundColor;

    // Number of active segments in the current track
    int segmentCount;

    // Track segment array (908 logical segments)
    TrackSegment[] segments;

    // Road segment meshes
    RoadSegmentMesh[] roadMeshes;
	SegmentMask cameraMask= new SegmentMask();
	SegmentMask carMask= new SegmentMask();
	boolean forward;
	CameraState cameraState= new CameraState();
	float mouseYawOffset;
	float mouseCameraPitch;
	float cameraDistance= 8;
	float cameraBaseHeight;
	boolean cameraBaseHeightInitialized;

    // Live game objects
    CarState car = new CarState();

    // Race state
    RaceState race = new RaceState();
	String bannerText;
	String bannerText2;
	int hudTop;
	int hudBottom;
	int splitColor;
	int hudColor;
	String splitText;
	int splitTimer;
	boolean racing;

    /** Time to beat: the ghost's finish time or the best record. */
    int targetTime;
	int startTimeOffset;
	int[] checkpoints= new int[4];
	boolean raceFinished;
	int finishDelay;
	TheBluetooth bluetooth;
    /**
     * Shared by every send and receive, so each read overwrites the previous packet.
     */
    byte[] netBuffer = new byte[128];
	boolean isHost;
	boolean opponentPresent;
    /**
     * -1 until the host knows which sender id is the opponent.
     */
    int opponentSender = -1;

    // address of the last manually entered host, so the prompt can be
    // prefilled next time
    String lastLanAddress = "";

    // visible lobby size for the current hosted game. User-selectable (2..32).
    int maxPlayers = 2;
	String multiplayerPassword= "";
	long nextSyncTime;
	int opponentCar;
	int stockOpponentCar;
	int opponentExtrapFrames;
	Vec3 opponentRotation= new Vec3();
	Vec3 opponentPosition= new Vec3();
	Vec3 opponentVelocity= new Vec3();
	int opponentCorrFrames;
	Vec3 opponentCorrection= new Vec3();

    /** Ghost replay (null when no ghost), the opponent's finish time and name. */
    GhostReplay ghostPlayback;
	GhostReplay ghostRecorder;
	Vec3 ghostPosition= new Vec3();
	Vec3 ghostRotation= new Vec3();
	int ghostFinishMs;
    /** True when the finished run beat the saved ghost. */
    boolean ghostRecordBeaten;
	Vec3[] opponentWheelPts;
	/**
	 * startTimeOffset is counted in 100 ms steps and the result is clamped at zero before the
	 * start, e.g. now 5000 with offset 30 gives 5000 - 3000 = 2000 ms.
	 */
	int ghostMs() { return (int) Math.max(0L, currentTime() - startTimeOffset*100L); }
	float[] opponentWheelY= new float[4];
	SegmentMask opponentMask= new SegmentMask();
	int opponentFinishTime;
	int opponentRaceTime;

    /**
     * -1 while no ping has been measured.
     */
    int multiplayerPingMs = -1;   // RTT in ms
	int opponentPingMs= -1;
	boolean spectating;
	int spectateIndex;
	private int spectateKeysPrev;
	private int spectateWait;
	private int multiplayerPingSequence;
	private long multiplayerPingSentAt;
	private long nextMultiplayerPingAt;
	boolean showMultiplayerScores;
	String opponentName;
	boolean bluetoothAvailable;

	// hud assets
	javax.microedition.lcdui.Image titleImage;
	Image titleUpImage;
	Image titleDownImage;
	Image titleTextImage;
	int barHeight;

    // Menu presentation
    Image[] cupImages = new Image[5];
	Image[] arrowLeft= new Image[2];
	Image[] arrowRight= new Image[2];
	int arrowWidth;
	int arrowHeight;
	int viewX;
	int viewY;
	int viewW;
	int viewH;
	Transform projection;
	String[] trackFiles= { "track12.bin", "track06.bin", "track07.bin", "track09.bin", "track05.bin", "track02.bin", "track04.bin", "track01.bin", "track03.bin", "track10.bin", "track08.bin", "track11.bin"};

	// Wheels without road surface below them
	int wheelsNoSurface;
	int wheelsOffRoad;
	int wheelsAirborne;
	int offRoadSide;
	int rearWheelsOffRoad;
	static short[][] profileBlend= {
		{0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1},
		{2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1},
		{0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1},
		{2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1},
		{5, -1, -1, 5, -1, -1, 6, 5, -1, -1, -1, 5, -1, -1, -1},
		{2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1},
		{5, -1, -1, 5, -1, -1, 6, 5, -1, -1, -1, 5, -1, -1, -1},
		{8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1},
		{0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1},
		{8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1},
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{13, -1, -1, 13, -1, -1, 13, 13, -1, -1, -1, 11, -1, -1, -1},
		{13, -1, -1, 13, -1, -1, 13, 13, -1, -1, -1, 11, -1, -1, -1},
		{8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1},
	};
	/**
	 * The first corner is repeated so consecutive pairs give the four closed edges of a quad.
	 * edgeSides holds one value per entry.
	 */
	int[] quadOrder= { 0, 1, 3, 2, 0};

	// Reusable objects
	float[] edgeSides = new float[5];
	Vec3 edgeStart= new Vec3();
	Vec3 edgeEnd= new Vec3();
	Vec3 tmpVecA= new Vec3();
	Vec3 edgeDir= new Vec3();
	Vec3 edgeNormal= new Vec3();
	Vec3 intersection= new Vec3();
	Vec3 tmpVecB= new Vec3();
	// Direction of the edge that produced the deepest contact
	Vec3 lastEdgeDir = new Vec3();
	Vec3 pushOut= new Vec3();
	int hitQuad;
	int hitStrip;
	long lastVibrateTime= 0;
	long lastImpactTime= 0;
	float lastCollisionDepth= 0;
	/**
	 * Turns a collision depth into one vibration, at most once per 140 ms.
	 */
	void impactVibrate(float depth, float limit) {
		long _t = Trace.in(624);
		try {
			long now= System.currentTimeMillis();
			if (now - lastImpactTime < 140) return;
			// Limit is floored at 0.1 so a zero or tiny limit cannot divide by zero. Depth is
			// mapped into 0..1.
			float norm= Math.max(0, Math.min(1, depth / Math.max(0.1f, limit)));
			// The cooldown is only restarted by hits that actually vibrate, so faint contacts
			// never block a real impact.
			if (norm < 0.04f) return;
			lastImpactTime= now;
			// Square root lifts light hits. Depth 0.5 with limit 2 gives norm 0.25 and scale 0.5,
			// so vibrate(52, 87). Full depth gives vibrate(80, 140).
			float scale= (float) Math.sqrt(norm);
			vibrate(25 + (int)(55 * scale), 35 + (int)(105 * scale));
		}
		finally { Trace.out(624, _t); }
	}
	static final int[] translucentPixels= { 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, };
	String infoTitle;
	String infoSubtitle;
	int infoRows;
	int[] infoTimes= new int[5];
	String[] infoNames= new String[5];
	boolean infoLaidOut;
	String infoFooter;
	int blinkCounter;
	boolean introMode;
	String messageTitle;
	String messageText;
	int screenMode= -1;
	int loadedScreen= -1;
	int loadingPercent= 0;
	String menuTitle1;
	String menuTitle2;
	String[] menuItems;
	boolean[] menuTextEditable;
	String[] menuTextPrefix;
	String[] menuTextValue;
	int[] menuTextLimit;
	boolean textEditing;
	boolean startTextEditingOnMenuOpen;
    int editingMenuIndex = -1;    // index of the editable menu item currently holding the cursor
	String editBuffer= "";
	String lastMenuInputValue;
	boolean textInputCancelled;
	Image[] menuIcons;
	boolean[] menuDisabled;
	int[] menuValues;
	boolean showLeftSoftkey;
	String leftSoftkeyLabel;
	boolean showRightSoftkey;
	String rightSoftkeyLabel;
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
	boolean menuTimeoutOn;
	long menuTimeout;
	boolean showArrows;
	boolean hasMenuIcons;
	boolean menuHeaderStatic= true;
	int menuWaitMode;
	int softkeyY;
	int arrowBlink;
	int menuListY;
	int selectedIndex;
	int visibleRows;
	int scrollOffset;

	// car preview rotation
	float carPreviewYaw;
	long carPreviewLastNanos;

	// menu slide
	int menuSlide;
	int softkeyPressTimer;
	int softkeyPressed;
	int menuSlideEnabled;

	// add-on screen (create/edit)
	AddonUi addonUi;
	MapEditor mapEditor;
	CarEditor carEditor;
	FlyView flyView;
	int menuExitMode;

	boolean redrawBackground; // for delayed background drawing
	int textLeft;
	int textTop;
	int textRight;
	int textBottom;
	int textOffsetY;
	int visibleTextLines;
	int totalTextLines;
	String[] textLines;
	int[] lineWidths;
	int[] lineLengths;
	int textScroll;
	boolean rainbowText;
	int highScoreTrack;
	int rainbowPhase;
	int[] rainbowColors= { 0xFF0000, 0xFF4900, 0xFFB600, 0xFFFF00, 0xB6FF00, 0x49FF00, 0x24B6AA, 0x0049FF, 0x9200AA, 0xDB24AA, };
	int btTrackChoice;
	String debugText;
	static final float WHEEL_RADIUS= 0.55f;
	static final float WHEEL_CENTER_Y= 0.54f;

	@Override
	protected void hideNotify() {
		paused= true;
	}

	@Override
	protected void showNotify() {
		// A fresh Graphics is taken every time the canvas becomes visible again.
		graphics= getGraphics();
		repaint();
	}

	public RallyGame(TheMidlet midlet) {
		super(midlet);
		graphics= getGraphics();
	}

	@Override
	void start() {
		long _t = Trace.in(30);
		try {
			// The thread is only created once; later calls do nothing.
			if (gameThread == null) {
				super.start();
				gameThread= new Thread(this);
				gameThread.start();
				bluetoothAvailable= true;
			}
		}
		finally { Trace.out(30, _t); }
	}

	void setViewport(int viewportX, int viewportY, int viewWidth, int viewHeight) {
		long _t = Trace.in(31);
		try {
			viewX= viewportX;
			viewY= viewportY;
			viewW= viewWidth;
			viewH= viewHeight;
			g3d.setViewport(viewX, viewY, viewW, viewH);
			RoadSegmentMesh.setViewport(viewX, viewY, viewW, viewH);
		}
		finally { Trace.out(31, _t); }
	}

	void setupCamera() {
		long _t = Trace.in(32);
		try {
			if (camera == null) {
				camera= new Camera();
				viewTransform= new Transform();
			}
			// The aspect ratio comes from viewW and viewH, so setViewport must run before this.
			camera.setPerspective(60, (float) viewW / viewH, 1, 4096);
			projection= new Transform();
			camera.getProjection(projection);
			g3d.setCamera(camera, null);
		}
		finally { Trace.out(32, _t); }
	}

	void updateCamera(float distance) {
		long _t = Trace.in(33);
		try {
			boolean spectateCam= spectating;
			Vec3 watchedPos= spectateCam ? watchedPos() : car.position;
			float watchedYaw= spectateCam ? watchedRot().v[1] : car.rotation.v[1];
			boolean mouseCamera= racing && (Platform.isMouseLookEnabled() || Platform.isSpectateLookEnabled());
			boolean padCamera= racing && Platform.isControllerConnected();
			Platform.setMouseLookActive(racing);
			if (racing) {
				float wheel= Platform.consumeCameraZoomDelta();
				// Each wheel unit moves the camera 0.85. The distance is kept within 3..24, and
				// this replaces the caller's distance while racing.
				cameraDistance= Math.max(3, Math.min(24, cameraDistance + wheel * 0.85f));
				distance= cameraDistance;
			}
			if (Platform.consumeCameraReset()) {
				mouseYawOffset= 0;
				mouseCameraPitch= 0;
			}
			if (mouseCamera || padCamera) {
				if (mouseCamera) {
					mouseYawOffset+= Platform.consumeMouseLookDeltaX() * 0.28f;
				}
				if (padCamera) {
					// Fps is clamped to 15..1000 so stick rotation is per second, not per frame.
					// At 60 fps full stick adds 2.5° of yaw per frame, 150° per second.
					float padScale= Math.max(15, Math.min(1000, fps));
					mouseYawOffset+= Platform.controllerCameraX() * 150 / padScale;
					mouseCameraPitch+= Platform.controllerCameraY() * 110 / padScale;
				}
				// Yaw wraps only past a full turn. Java % keeps the sign, so -370 becomes -10.
				if (mouseYawOffset > 360 || mouseYawOffset < -360) mouseYawOffset %= 360;
				if (mouseCamera) {
					mouseCameraPitch+= Platform.consumeMouseLookDeltaY() * 0.22f;
				}
				mouseCameraPitch= Math.max(-20, Math.min(75, mouseCameraPitch));
			} else {
				// Without free look the pitch falls back to level on every frame.
				mouseCameraPitch= 0;
			}
			float yaw= watchedYaw + ((mouseCamera || padCamera) ? mouseYawOffset : 0);
			// Free look follows at once. The chase camera eases toward the car's heading instead.
			if (mouseCamera || padCamera) cameraState.yaw= yaw;
			else cameraState.yaw+= (yaw - cameraState.yaw) * smooth(1 / 6f);
			cameraState.position.v[0]= watchedPos.v[0];
			cameraState.position.v[2]= watchedPos.v[2];
			float baseHeight= watchedPos.v[1] + 3.5f;
			// The first frame snaps to the target height so the camera does not sweep up from
			// zero.
			if (!cameraBaseHeightInitialized) {
				cameraBaseHeight= baseHeight;
				cameraBaseHeightInitialized= true;
			} else {
				cameraBaseHeight+= (baseHeight - cameraBaseHeight) * smooth(5 / 8f);
			}
			if (Float.isNaN(mouseCameraPitch)) mouseCameraPitch= 0;
			// keep the camera from dipping below the car's base height
			float terrainPitch= -(float)Math.toDegrees(Math.asin(Math.min(1, Math.max(0, cameraBaseHeight - watchedPos.v[1] - 1.2f) / Math.max(0.1f, distance))));
			mouseCameraPitch= Math.max(mouseCameraPitch, Math.max(-20, terrainPitch));
			cameraState.position.v[1]= cameraBaseHeight + (float)Math.sin(Math.toRadians(mouseCameraPitch)) * distance;
			float horizontal= (float)Math.cos(Math.toRadians(mouseCameraPitch)) * distance;
			// The camera sits behind the heading: -sin on x, +cos on z, scaled by the
			// pitch-reduced horizontal distance.
			cameraState.position.v[0]-= Math.sin(cameraState.yaw * Math.PI / 180) * horizontal;
			cameraState.position.v[2]+= Math.cos(cameraState.yaw * Math.PI / 180) * horizontal;
		}
		finally { Trace.out(33, _t); }
	}

	void drawStatBar(Graphics graphics, String label, int y, int value) {
		int x= width / 2;
		int blockWidth= width / 2 - 6;
		// Right-to-left text keeps the label at the same spot with a different anchor and moves
		// the bar to the left edge.
		if ((Texts.rightToLeft)) { drawText(graphics, 5, y, label, 0xFFFFFFAA, 9); x= 6; } else drawText(graphics, 5, y, label, 0xFFFFFFAA, 1);
		graphics.setColor(0);
		// A black frame one pixel larger on every side than the red track.
		graphics.fillRect(x - 1, y + (fontBoldHeight - 4) / 2 - 1, blockWidth + 2, 6);
		graphics.setColor(0xFF0000);
		graphics.fillRect(x, y + (fontBoldHeight - 4) / 2, blockWidth, 4);
		if (value > 0) {
			graphics.setColor(0xFFFFFFAA);
			// value is a percentage of the bar. At width 240 the bar is 114 px, so 60 fills 68 px.
			// Values above 100 overrun the frame.
			graphics.fillRect(x, y + (fontBoldHeight - 4) / 2, blockWidth * value / 100, 4);
		}
	}

	void drawCarPreview(Graphics graphics) {
		long _t = Trace.in(34);
		try {
			// Only local cars have a preview. Past a slide of 28 the car is pushed out of view and
			// is not drawn.
			if (selectedIndex < localCars.size() && menuSlide <= 28) {
				CarDef car= carDef(selectedIndex);
				applyWheelLook(car);
				g3d.bindTarget(graphics, true, 0);
				g3d.beginBillboardBatch();
				g3d.clear(background);
				modelTransform.setIdentity();
				// The slide offset pushes the car further back while the menu animates.
				modelTransform.postTranslate(0, 0, -(8 + menuSlide));
				modelTransform.postRotate(35, 1, 0, 0);
				modelTransform.postRotate(carPreviewYaw, 0, 1, 0);
				car.mesh.render(g3d, modelTransform);
				// Translations stack in the car's rotated frame. The four wheels end at (±1.05,
				// -0.1, 1.5) and (±1.05, -0.1, -1.6).
				modelTransform.postTranslate(1.05f, -0.1f, 1.5f);
				curWheelMesh.render(g3d, modelTransform);
				modelTransform.postTranslate(-2.1f, 0, 0);
				curWheelMesh.render(g3d, modelTransform);
				modelTransform.postTranslate(0, 0, -3.1f);
				curWheelMesh.render(g3d, modelTransform);
				modelTransform.postTranslate(2.1f, 0, 0);
				curWheelMesh.render(g3d, modelTransform);
				g3d.releaseTarget();
				// Stats and the lock notice appear only once the slide has settled.
				if (menuSlide == 0) {
					if ((menuDisabled[selectedIndex])) drawText(graphics, 0, (height - fontBoldHeight) / 2, Texts.carLocked, 0xFFFFFFAA, 5);
					else {
						int y= height - barHeight - fontBoldHeight * 3 - 2;
						drawStatBar(graphics, Texts.speedLabel, y, car.barSpeed);
						y+= fontBoldHeight;
						drawStatBar(graphics, Texts.accelLabel, y, car.barAccel);
						y+= fontBoldHeight;
						drawStatBar(graphics, Texts.gripLabel, y, car.barGrip);
					}
				}
			}
		}
		finally { Trace.out(34, _t); }
	}

	/**
	 * One slot per wheel index, so every index passed to updateWheelSpin must be below 36.
	 */
	final float[] wheelSpinDeg= new float[36];
	final float[] wheelLastX= new float[36];
	final float[] wheelLastZ= new float[36];
	final boolean[] wheelLastValid= new boolean[36];
	CarDef spinWheelsOverride;
	/**
	 * Clearing the valid flags means the next update per slot only records a position and adds no
	 * spin.
	 */
	void resetWheelSpin() {
		long _t = Trace.in(343);
		try {
			for (int i= 0; i < wheelSpinDeg.length; i++) {
				wheelSpinDeg[i]= 0;
				wheelLastValid[i]= false;
			}
		}
		finally { Trace.out(343, _t); }
	}
	// accumulates the wheel's roll angle from the distance travelled since the last call
	float updateWheelSpin(int index, Vec3 position, Vec3 rotation) {
		float x= position.v[0], z= position.v[2];
		if (wheelLastValid[index]) {
			float dx= x - wheelLastX[index], dz= z - wheelLastZ[index];
			float travel= (float)Math.sqrt(dx * dx + dz * dz);
			// Jumps of 6 units or more, such as a reset or respawn, add no spin, but the new
			// position is still stored below.
			if (travel < 6) {
				// signed travel along forward = roll direction
				double heading= Math.toRadians(rotation.v[1]);
				float forward= dx * (float)Math.sin(heading) - dz * (float)Math.cos(heading);
				float signedTravel= (forward >= 0) ? travel : -travel;
				// Arc length over radius, converted to degrees. Travel of 0.55 (one radius) adds
				// about 57.3°. The % keeps the angle within (-360, 360).
				float nextSpin= (wheelSpinDeg[index] + signedTravel / WHEEL_RADIUS * 57.29578f) % 360;
				wheelSpinDeg[index]= nextSpin;
			}
		}
		wheelLastX[index]= x;
		wheelLastZ[index]= z;
		wheelLastValid[index]= true;
		return wheelSpinDeg[index];
	}
	private void renderWheel(Vec3 position, float spinDeg, float yaw, float pitch, float side, float forward, float steerDeg) {
		try {
			modelTransform.set(viewTransform);
			modelTransform.postTranslate(position.v[0], position.v[1], position.v[2]);
			modelTransform.postRotate(yaw, 0, 1, 0);
			modelTransform.postRotate(pitch, 0, 0, 1);
			modelTransform.postRotate(spinDeg, 1, 0, 0);
			modelTransform.postTranslate(side, -0.1f, forward);
			// Translate, rotate, translate back: the steer rotation pivots at wheel-centre height,
			// not at the wheel's origin.
			modelTransform.postTranslate(0, WHEEL_CENTER_Y, 0);
			modelTransform.postRotate(steerDeg, 1, 0, 0);
			modelTransform.postTranslate(0, -WHEEL_CENTER_Y, 0);
		}
		catch (Exception ex) { RLog.caught("RallyGame.renderWheel", ex); }
		curWheelMesh.render(g3d, modelTransform);
	}

	void drawCar(Vec3 position, Vec3 rotation, int carIndex, boolean local) {
		drawCar(position, rotation, carIndex, local, local ? 0 : 1);
	}

    // Per-remote player state.
    static final class RemoteCar {
        final int id;
        String name;
        // Race selection id of this player's car: a stock index or
        // 1000 + slot set by syncAddonCars().
        int car;
        // Stock car restored before add-on sync.
        int stockCar;
        // This player's wheels pack; null if none.
        CarDef wheels;

        boolean seen;
        long lastAt = System.nanoTime();
        int corrFrames;
        int extrapFrames;
        final Vec3 pos = new Vec3();
        final Vec3 rot = new Vec3();
        final Vec3 vel = new Vec3();
        final Vec3 corr = new Vec3();
        final Vec3[] wheelPts = new Vec3[]{
        new Vec3(), new Vec3(), new Vec3(), new Vec3()};
        final float[] wheelY = new float[4];
        final SegmentMask mask = new SegmentMask();

        /**
         * -1 until a finish packet for this player arrives.
         */
        int finishTime = -1;
        RemoteCar(int id) {
            this.id = id;
        }

    }
	/**
	 * Insertion order keeps the draw order and the scoreboard rows stable between frames.
	 */
	final LinkedHashMap<Integer, RemoteCar> extras = new LinkedHashMap<Integer, RemoteCar>();

	void drawCar(Vec3 pos, Vec3 rot, int carIndex, boolean player, int slot) {
		long span = Trace.in(35);
		try {
			float rx = -rot.v[0];
			// 180 turns the model to face the direction of travel used by rot.
			float ry = -rot.v[1] + 180;
			float rz = rot.v[2];
			// Keep the angles away from exactly zero.
			if (rx < 0.001f && rx > -0.001f) rx = 0.001f;
			if (ry < 0.001f && ry > -0.001f) ry = 0.001f;
			if (rz < 0.001f && rz > -0.001f) rz = 0.001f;
			CarDef def = carDef(carIndex);
			// Slots 3 and up take their wheels from spinWheelsOverride, which the caller sets for
			// each remote car. Slot 1 is the opponent and any other slot uses the global wheels.
			applyWheelLook(def, slot >= 3 ? spinWheelsOverride : slot == 1 ? opponentWheels : globalWheels);
			float spin = updateWheelSpin(slot, pos, rot);
			renderWheel(pos, rx, ry, rz, 1.05f, 1.5f, spin);
			renderWheel(pos, rx, ry, rz, -1.05f, 1.5f, spin);
			renderWheel(pos, rx, ry, rz, 1.05f, -1.6f, spin);
			renderWheel(pos, rx, ry, rz, -1.05f, -1.6f, spin);
			try {
				modelTransform.set(viewTransform);
				modelTransform.postTranslate(pos.v[0], pos.v[1], pos.v[2]);
				modelTransform.postRotate(ry, 0, 1, 0);
				// Rotation order is yaw, then roll, then pitch. Only the player's body is rolled
				// by the current steer.
				modelTransform.postRotate(rz - (player ? car.steer : 0), 0, 0, 1);
				modelTransform.postRotate(rx, 1, 0, 0);
			} catch (Exception e) {
				RLog.caught("RallyGame.drawCar", e);
			}
			def.mesh.render(g3d, modelTransform);
		} finally {
			Trace.out(35, span);
		}
	}

	void paintSkyCpu(final Graphics g, int sx0, int sky) {
		long skySpan = Trace.in(572);
		try {
			for (int sx = sx0; sx < width; sx += skyImage.getWidth())
				g.drawImage(skyImage, sx, sky, 0);
			if (sky > 0) {
				g.setColor(skyColor);
				g.fillRect(0, 0, width, sky);
			}
			// First row below the sky image strip.
			int rest = sky + skyImage.getHeight();
			if (rest < viewY + viewH) {
				// Fill the view below the sky strip with the ground colour.
				g.setColor(groundColor);
				g.fillRect(0, rest, width, viewY + viewH - rest);
			}
		} finally {
			Trace.out(572, skySpan);
		}
	}

	/**
	 * Pixels per degree of yaw per pixel of view height for a 60 degree vertical field: 0.5 /
	 * tan(30) * pi / 180 ≈ 0.0151. With viewH = 200, one degree moves the sky about 3 px.
	 */
	static final float SKY_PX_PER_DEG_PER_VIEW_HEIGHT = (float) (0.5 / Math.tan(Math.toRadians(30)) * Math.PI / 180.0);

	void drawWorld(final Graphics g) {
		long span = Trace.in(36);
		try {
			g.setClip(viewX, viewY, viewW, viewH);
			// Moves the horizon by the projected pitch, with the same 60 degree field (tan 30). At
			// pitch 0 the sky sits at height / 2 - 110.
			int sky = height / 2 - 110 - (int)(0.5f * viewH * (float)Math.tan(Math.toRadians(mouseCameraPitch)) / (float)Math.tan(Math.toRadians(30)));
			// 3600 keeps the value non-negative before % for ordinary yaw values, since Java %
			// keeps the sign. Subtracting the width then starts the first tile between -width and
			// -1, so tiling covers the left edge.
			final int skyFirstX = (int)(-(cameraState.yaw * SKY_PX_PER_DEG_PER_VIEW_HEIGHT * viewH) + 3600) % skyImage.getWidth() - skyImage.getWidth();
			final int skyTop = sky;
			// Paint the sky on the CPU when the 3D side does not take it.
			if (!g3d.beginWorld(g, skyImage, skyFirstX, skyTop, skyColor, groundColor, new Runnable() { public void run() { paintSkyCpu(g, skyFirstX, skyTop); } }))
				paintSkyCpu(g, skyFirstX, skyTop);
			g3d.bindTarget(g, true, 0);
			// Billboards are batched until finishBillboardBatch below.
			g3d.beginBillboardBatch();
			g3d.clear(background);
			viewTransform.setIdentity();
			viewTransform.postRotate(mouseCameraPitch, 1, 0, 0);
			viewTransform.postRotate(cameraState.yaw, 0, 1, 0);
			viewTransform.postTranslate(-cameraState.position.v[0], -cameraState.position.v[1], -cameraState.position.v[2]);
			int dir = forward ? 1 : -1;
			// IEEEremainder folds the offset into [-180, 180]. Beyond 70 degrees either way the
			// camera looks back along the road, so segments behind the camera are drawn as well.
			boolean midTurn = Math.abs((float)Math.IEEEremainder(mouseYawOffset, 360)) > 70;
			if (roadBatch == null || roadBatch.length < 258) roadBatch = new javax.microedition.m3g.VertexBuffer[258];
			int batchCount = 0;
			// Road slots form a ring of 129 (i % 129), so roadBatch holds 258 to fit one pass
			// behind and one ahead. Segments go in farthest first (k counts down), so nearer road
			// is drawn over farther road.
			if (midTurn) for (int k = roadMeshes.length / 2; k >= 1; k--) { int i = cameraState.segmentIndex - dir * k; if (i >= 0 && i < segmentCount) roadBatch[batchCount++] = roadMeshes[i % ROAD_CACHE_SIZE].vertexBuffer; }
			for (int k = roadMeshes.length / 2; k >= 0; k--) { int i = cameraState.segmentIndex + dir * k; if (i >= 0 && i < segmentCount) roadBatch[batchCount++] = roadMeshes[i % ROAD_CACHE_SIZE].vertexBuffer; }
			RoadSegmentMesh.renderAll(g3d, roadBatch, batchCount, viewTransform);
			// Before the race starts the ghost is sampled at time 0, so it waits at the start.
			if (ghostOn() && ghostPlayback != null && ghostPlayback.sample(racing ? ghostMs() : 0, ghostPosition, ghostRotation)) {
				int gi = localIndexForCarKey(ghostPlayback.carKey);
				// A ghost recorded with an unknown car is drawn with the player's car.
				if (gi < 0) gi = race.carIndex;
				drawCar(ghostPosition, ghostRotation, gi, false, 2);
			}
			if (race.mode == 2 && opponentPresent) drawCar(opponentPosition, opponentRotation, opponentCar, false, 1);
			if (race.mode == 2) {
				for (RemoteCar c : extras.values()) {
					if (!c.seen) continue;
					spinWheelsOverride = c.wheels;
					// Remote cars use slots 3 to 34. Ids that are equal modulo 32 share a slot.
					drawCar(c.pos, c.rot, c.car, false, 3 + (c.id & 31));
				}
				// Cleared so the override holds only while remote cars are drawn.
				spinWheelsOverride = null;
			}
			// While spectating, the local car is only drawn within 64 segments of the camera, the
			// reach of half the road ring.
			if (!spectating || Math.abs(car.segmentIndex - cameraState.segmentIndex) <= 64)
				drawCar(car.position, car.rotation, race.carIndex, true);
			long t3 = System.nanoTime();
			if (midTurn) {
				for (int k = roadMeshes.length / 2; k >= 1; k--) {
					int i = cameraState.segmentIndex - dir * k;
					if (i >= 0 && i < segmentCount) {
						i %= ROAD_CACHE_SIZE;
						if (roadMeshes[i].leftBillboard != -1 || roadMeshes[i].rightBillboard != -1) {
							roadMeshes[i].drawBillboards(g3d, g, projection, viewTransform, cameraState.position);
						}
					}
				}
			}
			for (int k = roadMeshes.length / 2; k >= 0; k--) {
				int i = cameraState.segmentIndex + dir * k;
				if (i >= 0 && i < segmentCount) {
					i %= ROAD_CACHE_SIZE;
					if (roadMeshes[i].leftBillboard != -1 || roadMeshes[i].rightBillboard != -1) {
						roadMeshes[i].drawBillboards(g3d, g, projection, viewTransform, cameraState.position);
					}
				}
			}
			Platform.recordPerformance(3, System.nanoTime() - t3);
			g3d.releaseTarget();
			g3d.finishBillboardBatch(g);
			// The HUD is drawn across the whole screen, not just the 3D view.
			g.setClip(0, 0, width, height);
			g.setFont(fontBold);
			if (bannerText != null) {
				drawText(g, 0, height / 3, bannerText, 0xffffffaa, 5);
				if (bannerText2 != null) {
					drawText(g, 0, height / 3 + fontBoldHeight + 2, bannerText2, 0xffffff, 5);
				}
			}
			if (racing) {
				if (Platform.isShowFps()) drawText(g, viewX + 2, viewY + 2 + fontBoldHeight, Lang.t("FPS ") + fps, 0x00ff00, 0);
				drawText(g, viewX + 2, viewY + 2, formatTime(spectating ? opponentRaceTime : race.raceTime), hudColor, 8);
				// The split is shown for splitTimer frames, counting down once per frame drawn.
				if (splitTimer > 0) { drawText(g, viewX + 2, viewY + 2 + fontBoldHeight, splitText, splitColor, 8); splitTimer--; }
				float shownSpeed = car.speed;
				if (spectating) shownSpeed = (float)Math.sqrt(opponentVelocity.v[0] * opponentVelocity.v[0] + opponentVelocity.v[2] * opponentVelocity.v[2]);
				// 9.32 and 15 differ by about 1.609, km per mile. Speed 10 shows as 93 mph or 150
				// km/h.
				if (saveData.speedKmh == 0) drawText(g, viewX + 2, viewY + 2, Texts.mphLabel + (int)(shownSpeed * 9.32f), hudColor, 0);
				else drawText(g, viewX + 2, viewY + 2, Texts.kmhLabel + (int)(shownSpeed * 15), hudColor, 0);
				if (race.mode == 2 && opponentPresent) {
					if (!spectating) drawPlayerMarker(g, opponentPosition, opponentName, 0xffff8800);
					if (!spectating) {
						for (RemoteCar c : extras.values()) {
							if (c.seen) drawPlayerMarker(g, c.pos, c.name, EXTRA_COLORS[c.id % EXTRA_COLORS.length]);
						}
					} else {
						drawSpectateHud(g);
					}
					if (isTabDown()) drawMultiplayerScoreboard(g);
				}
			}
		} finally {
			Trace.out(36, span);
		}
	}

	private void drawSpectateHud(Graphics g) {
		long hudSpan = Trace.in(251);
		try {
			String watching = watchedName();
			int targets = spectateTargetCount();
			String keys = Platform.isTouchDevice() ? "< / >" : "A / D";
			g.setFont(fontSmall);
			int y = viewY + 2;
			drawText(g, 0, y, Lang.t("SPECTATING: ") + watching + " (" + (spectateIndex + 1) + "/" + Math.max(1, targets) + ")", 0xffffd060, 6);
			drawText(g, 0, y + fontSmallHeight + 2, keys + Lang.t(" - switch player"), 0xffffffff, 6);
			g.setFont(fontBold);
		} finally {
			Trace.out(251, hudSpan);
		}
	}

	private final Font[] nameFontCache = new Font[64];
	AddonPack customMap;
	boolean testDrive;

	/* Projects a point above the car to screen space and draws the name tag
	 * there, scaled down with distance from the camera. */
	private void drawPlayerMarker(Graphics g, Vec3 carPos, String name, int color) {
		long span = Trace.in(37);
		try {
			if (name == null || name.length() == 0) return;
			// Tag anchor 2.2 units above the car.
			float[] v = new float[]{ carPos.v[0], carPos.v[1] + 2.2f, carPos.v[2], 1 };
			viewTransform.transform(v);
			projection.transform(v);
			// w at or below zero means the point is behind the camera.
			if (v[3] <= 0.001f) return;
			float nx = v[0] / v[3], ny = v[1] / v[3];
			// The 1.2 margin keeps tags whose anchor is just off screen, so names near the edge
			// stay partly visible.
			if (nx < -1.2f || nx > 1.2f || ny < -1.2f || ny > 1.2f) return;
			int px = viewX + (int)((nx + 1) * 0.5f * viewW);
			int py = viewY + (int)((1 - ny) * 0.5f * viewH);
			float dx = carPos.v[0] - cameraState.position.v[0];
			float dy = carPos.v[1] - cameraState.position.v[1];
			float dz = carPos.v[2] - cameraState.position.v[2];
			float dist = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
			// Scale factor clamped to [0.5, 1].
			float t = 1.15f - dist * 0.009f;
			if (t < 0.5f) t = 0.5f;
			if (t > 1.0f) t = 1.0f;
			int size = Math.max(6, Math.round(fontBold.getPixelSize() * t));
			// Sizes 64 apart share a slot, so the size check below reloads the font when they
			// collide.
			int key = size & 63;
			Font f = nameFontCache[key];
			if (f == null || f.getPixelSize() != size) {
				f = Font.getSizedFont(fontBold.getFace(), fontBold.getStyle(), size);
				nameFontCache[key] = f;
			}
			g.setFont(f);
			drawText(g, px - f.stringWidth(name) / 2, py - f.getHeight() - 2, name, color, 3);
			g.setColor(color);
			// Small downward arrow under the name.
			g.drawLine(px, py - 1, px, py + 4);
			g.drawLine(px, py + 4, px - 3, py + 1);
			g.drawLine(px, py + 4, px + 3, py + 1);
			g.setFont(fontBold);
		} finally {
			Trace.out(37, span);
		}
	}

	private void drawMultiplayerScoreboard(Graphics g) {
		long span = Trace.in(38);
		try {
			g.setFont(fontSmall);
			int extraSeen = extrasSeenCount();
			// Row 0 is the local player, row 1 the opponent, then one row per seen extra.
			// extrasSeenCount must match the seen cars in the loop below, or si runs past the
			// arrays.
			int rowCount = 2 + extraSeen;
			String[] names = new String[rowCount];
			String[] cars = new String[rowCount];
			String[] speeds = new String[rowCount];
			String[] times = new String[rowCount];
			String[] pings = new String[rowCount];
			boolean[] finished = new boolean[rowCount];
			names[0] = saveData.playerName;
			cars[0] = carDef(race.carIndex).name;
			speeds[0] = "" + (int)(car.speed * 15);
			times[0] = formatTime(race.raceTime);
			pings[0] = multiplayerPingMs < 0 ? "--" : "" + multiplayerPingMs;
			finished[0] = raceFinished;
			names[1] = opponentName == null ? Lang.t("Player 2") : opponentName;
			cars[1] = carDef(opponentCar).name;
			speeds[1] = "" + (int)(Math.sqrt(opponentVelocity.v[0] * opponentVelocity.v[0] + opponentVelocity.v[2] * opponentVelocity.v[2]) * 15);
			finished[1] = opponentFinishTime >= 0;
			times[1] = formatTime(finished[1] ? opponentFinishTime : opponentRaceTime);
			pings[1] = opponentPingMs < 0 ? "--" : "" + opponentPingMs;
			int si = 2;
			for (RemoteCar c : extras.values()) {
				if (!c.seen) continue;
				names[si] = c.name == null ? Lang.t("Player ") + (c.id + 1) : c.name;
				cars[si] = carDef(c.car).name;
				speeds[si] = "" + (int)(Math.sqrt(c.vel.v[0] * c.vel.v[0] + c.vel.v[2] * c.vel.v[2]) * 15);
				finished[si] = c.finishTime >= 0;
				// Extras with no finish time show the local race time.
				times[si] = formatTime(finished[si] ? c.finishTime : race.raceTime);
				pings[si] = "--";
				si++;
			}
			int pad = 6, rowH = fontSmallHeight + 3, gap = 10;
			int speedW = Math.max(fontSmall.stringWidth("999"), fontSmall.stringWidth(Lang.t("km/h")));
			int timeW = Math.max(fontSmall.stringWidth("00:00"), fontSmall.stringWidth(Lang.t("TIME")));
			int pingW = Math.max(fontSmall.stringWidth("999 ms"), fontSmall.stringWidth(Lang.t("PING")));
			int playerW = fontSmall.stringWidth(Lang.t("PLAYER / CAR"));
			for (int i = 0; i < rowCount; i++) playerW = Math.max(playerW, fontSmall.stringWidth(names[i] + " | " + cars[i]));
			int panelW = pad * 2 + playerW + gap + speedW + gap + timeW + gap + pingW;
			int maxW = viewW - 12;
			// Any overflow is taken from the player column alone.
			if (panelW > maxW) { playerW -= panelW - maxW; panelW = maxW; }
			boolean telemetry = Platform.isTelemetryEnabled();
			int panelH = pad * 2 + rowH * (rowCount + 1) + (telemetry ? rowH : 0);
			int panelX = viewX + (viewW - panelW) / 2;
			int panelY = viewY + 12;
			drawPanel(g, panelX, panelY, panelW, panelH);
			// Clipped so text that is still too wide stays inside the panel.
			g.setClip(panelX, panelY, panelW, panelH);
			int rightX = panelX + panelW - pad;
			int pingX = rightX - pingW;
			int timeX = pingX - gap - timeW;
			int speedX = timeX - gap - speedW;
			int y = panelY + pad;
			drawText(g, panelX + pad, y, Lang.t("PLAYER / CAR"), 0xffffffaa, 1);
			drawText(g, speedX + speedW - fontSmall.stringWidth(Lang.t("km/h")), y, Lang.t("km/h"), 0xffffffaa, 1);
			drawText(g, timeX + timeW - fontSmall.stringWidth(Lang.t("TIME")), y, Lang.t("TIME"), 0xffffffaa, 1);
			drawText(g, rightX - fontSmall.stringWidth(Lang.t("PING")), y, Lang.t("PING"), 0xffffffaa, 1);
			y += rowH;
			for (int i = 0; i < rowCount; i++) {
				// Truncate the player/car label so it fits its column.
				String label = names[i] + " | " + cars[i];
				while (label.length() > 3 && fontSmall.stringWidth(label) > playerW) label = label.substring(0, label.length() - 2) + "~";
				drawText(g, panelX + pad, y, label, i == 0 ? 0xffffffaa : 0xffffffff, 1);
				drawText(g, speedX + speedW - fontSmall.stringWidth(speeds[i]), y, speeds[i], 0xffffffff, 1);
				drawText(g, timeX + timeW - fontSmall.stringWidth(times[i]), y, times[i], finished[i] ? 0xffffffaa : 0xffffffff, 1);
				String ping = pings[i].equals("--") ? "--" : pings[i] + " ms";
				drawText(g, rightX - fontSmall.stringWidth(ping), y, ping, 0xffffffff, 1);
				y += rowH;
			}
			if (telemetry) {
				String surface = wheelsOffRoad > 0 ? Lang.t("OFF ROAD") : Lang.t("ON ROAD");
				// Capped so it never shows more than 4/4.
				String status = Lang.t("STEER ") + (int)car.steer + "  " + surface + Lang.t("  CHECKPOINT ") + Math.min(4, race.checkpointsPassed + 1) + "/4";
				drawText(g, panelX + pad, y, status, 0xffffffff, 1);
			}
			g.setClip(0, 0, width, height);
			g.setFont(fontBold);
		} finally {
			Trace.out(38, span);
		}
	}

	/**
	 * ARGB with full alpha, which is why the values are negative as ints.
	 */
	static final int[] EXTRA_COLORS = { -12268289, -10027162, -39169, -188, -39322, -5592321 };

	Texture2D loadTexture(String name, boolean alpha, boolean modulate, boolean archived) {
		long span = Trace.in(39);
		try {
			int headerSize = 32;
			return textureFromImage(loadImage(name), alpha, modulate);
		} finally {
			Trace.out(39, span);
		}
	}

	Texture2D textureFromImage(Image sourceImage, boolean alpha, boolean modulate) {
		long span = Trace.in(494);
		try {
			int headerSize = 32;
			Object data = null;
			// 100 = RGBA, 99 = RGB
			int format = alpha ? 100 : 99;
			Image2D image = new Image2D(format, sourceImage);
			Texture2D texture = new Texture2D(image);
			data = null;
			// 227 = modulate, 228 = replace
			if (modulate) texture.setBlending(227); else texture.setBlending(228);
			return texture;
		} finally {
			Trace.out(494, span);
		}
	}

    /**
     * Load a track theme: colors, sky image, road texture and billboards.
     */
    void loadTheme(int themeId, boolean splashHeap) {
        long _traceTok = Trace.in(40);
        try {
            String base;

            // Theme ids 1-3 pick winter, summer and night. Any other id gives desert. Colors are
            // ARGB ints, negative because the alpha byte is 0xFF.
            switch (themeId) {
                case 1: // Winter
                    base = "/winter";
                    skyColor = -12821864;
                    groundColor = -2828839;
                    hudColor = -86;
                    break;
                case 2: // Summer
                    base = "/summer";
                    skyColor = -10058565;
                    groundColor = -10198189;
                    hudColor = -86;
                    break;
                case 3: // Night
                    base = "/night";
                    skyColor = -9078942;
                    groundColor = -16514546;
                    hudColor = -86;
                    break;
                default: // Desert
                    base = "/desert";
                    skyColor = -9667900;
                    groundColor = -4940137;
                    hudColor = -7770560;
                    break;
            }

            // Load sky image
            skyImage = loadImage(base + "/background.png");

            // Load road texture
            roadTexture = loadTexture(base + "/squares.png", false, splashHeap, true);

            // Create billboard objects. Slots 3, 5 and 6 are shared by all
            // themes; slot 4 repeats the theme's billboard1.
            billboards = new Billboard[7];
            billboards[0] = new Billboard(base + "/billboard1.png",
                                           base + "/billboard1.off");
            billboards[1] = new Billboard(base + "/billboard2.png",
                                           base + "/billboard2.off");
            billboards[2] = new Billboard(base + "/billboard3.png",
                                           base + "/billboard3.off");
            billboards[3] = new Billboard("/billboard4.png",
                                           "/billboard4.off");
            billboards[4] = new Billboard(base + "/billboard1.png",
                                           base + "/billboard1.off");
            billboards[5] = new Billboard("/billboard6.png",
                                           "/billboard6.off");
            billboards[6] = new Billboard("/billboard7.png",
                                           "/billboard7.off");
        } finally {
            Trace.out(40, _traceTok);
        }
    }

    /**
     * Load car models and textures.
     */
    void loadCarModels() {
        long _traceTok = Trace.in(41);
        try {
            carMeshes = new Mesh3D[4];
            carTextures = new Texture2D[4];

            for (int i = 0; i < 4; i++) {
                carTextures[i] = loadTexture(
                        "/cars/" + (i + 1) + ".png",
                        false, false, false);
                carMeshes[i] = new Mesh3D();
                carMeshes[i].load("/cars/" + (i + 1) + ".syn");
                carMeshes[i].setTexture(carTextures[i]);
            }

            // Create scratch transform for car positioning
            modelTransform = new Transform();

            wheelMesh = new Mesh3D();
            wheelMesh.load("/cars/wheel.syn");
            wheelTexture = loadTexture(
                    "/cars/wheel.png", false, false, false);
            wheelMesh.setTexture(wheelTexture);

            for (int i = 0; i < 4; i++) {
                CarDef def = new CarDef();
                def.name = Texts.carNames[i];
                def.speed = statSpeed[i];
                def.barSpeed = statSpeed[i];
                def.barAccel = statAccel[i];
                def.barGrip = statGrip[i];
                def.mesh = carMeshes[i];
                def.skin = carTextures[i];
                stockCars[i] = def;
            }
            // Stock wheel until applyWheelLook() selects another.
            curWheelMesh = wheelMesh;
            // Rescan add-ons and build the local car list.
            try {
                // A failing rescan is only logged. The car list is still built from whatever
                // AddonManager holds.
                AddonManager.rescan();
            } catch (RuntimeException e) {
                RLog.caught("RallyGame.initCars", e);
            }
            // Resetting the revision forces a rebuild even when AddonManager is unchanged. The
            // list then points at the stockCars created just above.
            localCarsRevision = -1;
            refreshLocalCars();
        } finally {
            Trace.out(41, _traceTok);
        }
    }

    /** Resolve a race car index to its definition; unknown -> stock car 1.
     *  0-3 are stock cars, then enabled car add-ons; >= 1000 are the
     *  opponents' cars in remoteCars. */
    CarDef carDef(int idx) {
        long _traceTok = Trace.in(278);
        try {
            // Remote selection ids start at 1000. An id past the end of remoteCars falls back to
            // stock car 1 instead of throwing.
            if (idx >= 1000) {
                int slot = idx - 1000;
                if (slot < remoteCars.size()) return remoteCars.get(slot);
                return stockCars[0];
            }
            if (idx < 0 || idx >= localCars.size()) return stockCars[0];
            return localCars.get(idx);
        } finally {
            Trace.out(278, _traceTok);
        }
    }

    /** The ghost/record key for a car slot: stock slots are their own key,
     *  add-on cars use their pack's carKey(). */
    int ghostKeyOf(int slot) {
        long _traceTok = Trace.in(729);
        try {
            CarDef def = carDef(slot);
            if (def != null && def.pack != null) return def.pack.carKey();
        } finally {
            Trace.out(729, _traceTok);
        }
        // Reached only when the car has no pack. For example, out-of-range slot 9 resolves to
        // stock car 1 with no pack, so it maps to key 0.
        return (slot >= 0 && slot < 4) ? slot : 0; // stock / fallback
    }

    /** Reverse of ghostKeyOf: the local car slot for a key, or -1 when no
     *  local car has it. */
    int localIndexForCarKey(int key) {
        long _traceTok = Trace.in(730);
        try {
            // Keys 0-3 map to the same slot, but only once localCars is built. Before that they
            // give -1.
            if (key >= 0 && key < 4) return key < localCars.size() ? key : -1;
            for (int i = 4; i < localCars.size(); i++) {
                CarDef def = localCars.get(i);
                if (def != null && def.pack != null && def.pack.carKey() == key) return i;
            }
            return -1;
        } finally {
            Trace.out(730, _traceTok);
        }
    }

    /** Decode add-on PNG bytes into a texture. */
    Texture2D textureFromBytes(byte[] png) throws IOException {
        long _traceTok = Trace.in(279);
        try {
            // A PNG that cannot be decoded throws here. addonCar catches this and skips the pack.
            Image img = Image.createImage(png, 0, png.length);
            // The RGB format drops any alpha channel in the PNG.
            Image2D src = new Image2D(Image2D.RGB, img);
            Texture2D tex = new Texture2D(src);
            // REPLACE makes the texture color replace the mesh color outright.
            tex.setBlending(Texture2D.FUNC_REPLACE);
            return tex;
        } finally {
            Trace.out(279, _traceTok);
        }
    }

    /** Build (or take from addonCarCache) the CarDef for an add-on pack.
     *  Car packs get their own mesh, skin and stats based on the stock car
     *  pack.base; wheels packs only carry a wheel mesh/skin. Returns null
     *  when the pack cannot be built. */
    CarDef addonCar(AddonPack pack, boolean remote) {
        long _traceTok = Trace.in(280);
        try {
            // The cache key combines the pack's SHA with "c" or "w", so one pack can be cached
            // once as a car and once as wheels. The remote flag is not part of the key, so a pack
            // that is already cached keeps the flag from its first build.
            String sig = pack.shaHex() + (pack.wheelsOnly ? "w" : "c");
            CarDef cached = addonCarCache.get(sig);
            if (cached != null) return cached;
            try {
                // pack.base is clamped to a stock car index. For example, 7 becomes 3 and -2
                // becomes 0.
                int base = Math.max(0, Math.min(3, pack.base));
                CarDef d = new CarDef();
                d.pack = pack;
                d.remote = remote;
                d.name = pack.name;
                if (!pack.wheelsOnly) {
                    // A speed of 0 or less takes the base stock car's top speed.
                    d.speed = pack.speed > 0 ? pack.speed : statSpeed[base];
                    d.accel = pack.accel;
                    d.steer = pack.steer;
                    d.steerMax = pack.steerMax;
                    d.grip = pack.grip;
                    // UI bars stay within 0..100 (accel/grip at least 1).
                    d.barSpeed = Math.min(100, d.speed);
                    // For example, base accel 60 with pack.accel 1.2 gives a bar of 72. Both 0 and
                    // 2.0 are clamped, to 1 and 100.
                    d.barAccel = Math.max(1, Math.min(100,
                        Math.round(statAccel[base] * pack.accel)));
                    d.barGrip = Math.max(1, Math.min(100,
                        Math.round(statGrip[base] * pack.grip)));
                    d.mesh = new Mesh3D();
                    if (pack.syn != null) d.mesh.loadBytes(pack.syn);
                    else d.mesh.load("/cars/" + (base + 1) + ".syn");
                    // Without its own skin, the add-on shares the stock car's texture object. That
                    // is why evictUnusedAddonCars releases a body skin only when pack.skin is set.
                    d.skin = (pack.skin != null)
                        ? textureFromBytes(pack.skin) : stockCars[base].skin;
                    d.mesh.setTexture(d.skin);
                    // New meshes pick up the current depth setting. setCarsDepthDisabled only
                    // reaches meshes already in the cache.
                    d.mesh.setDepthEnabled(!carsDepthDisabled);
                }
                // Own wheel mesh/skin, if the pack has them.
                if (pack.wheelSyn != null) {
                    d.wheelMesh = new Mesh3D();
                    d.wheelMesh.loadBytes(pack.wheelSyn);
                    d.wheelMesh.setDepthEnabled(!carsDepthDisabled);
                }
                if (pack.wheelPng != null) d.wheelSkin = textureFromBytes(pack.wheelPng);
                // Only successful builds are cached. A pack that throws returns null before this
                // line, so it is tried again on the next call.
                addonCarCache.put(sig, d);
                RLog.i("addon", "built " + (pack.wheelsOnly ? "wheels " : "car ") +
                    "'" + pack.name + "' speed=" + d.speed + " accel=" + d.accel +
                    " steer=" + d.steer + " steerMax=" + d.steerMax + " grip=" + d.grip +
                    ((remote) ? " (from another player)" : ""));
                return d;
            } catch (Exception e) {
                RLog.caught("RallyGame.addonCar", e);
                RLog.e("addon", "cannot build '" + pack.name + "': " + e);
                return null; // caller skips the pack
            }
        } finally {
            Trace.out(280, _traceTok);
        }
    }

    /** Rebuild the local pickable car list: the 4 stock cars + enabled
     *  car add-ons, then set the enabled wheels pack. Skipped while the
     *  AddonManager revision is unchanged. */
    void refreshLocalCars() {
        long _traceTok = Trace.in(281);
        try {
            // Nothing is built before loadCarModels has filled stockCars.
            if (stockCars[0] == null) return;
            // The list is skipped only when it is non-empty and built at the current revision. An
            // empty list always rebuilds.
            if (localCarsRevision == AddonManager.revision && !localCars.isEmpty()) return;
            localCars.clear();
            for (int i = 0; i < 4; i++) localCars.add(stockCars[i]);
            for (AddonPack p : AddonManager.enabledCars()) {
                CarDef d = addonCar(p, false);
                if (d != null) localCars.add(d);
            }
            // The enabled wheels pack (null = stock wheel).
            AddonPack w = AddonManager.enabledWheels();
            globalWheels = (w == null) ? null : addonCar(w, false);
            localCarsRevision = AddonManager.revision;
        } finally {
            Trace.out(281, _traceTok);
        }
    }

    /** Select the wheel look for a car with the enabled wheels pack as
     *  fallback. */
    void applyWheelLook(CarDef d) {
        applyWheelLook(d, globalWheels);
    }

    /** Select wheel mesh+skin from the car's own wheels, then the given
     *  wheels pack, then stock. */
    void applyWheelLook(CarDef d, CarDef globalWheelPack) {
        long _traceTok = Trace.in(282);
        try {
            // Precedence is the car's own wheel mesh, then the given wheels pack, then the stock
            // wheel. The texture below is chosen separately with the same order, so a mesh and a
            // skin can come from different sources.
            Mesh3D m = (d.wheelMesh != null) ? d.wheelMesh
                     : (globalWheelPack != null && globalWheelPack.wheelMesh != null)
                       ? globalWheelPack.wheelMesh : wheelMesh;
            Texture2D tx = (d.wheelSkin != null) ? d.wheelSkin
                         : (globalWheelPack != null && globalWheelPack.wheelSkin != null)
                           ? globalWheelPack.wheelSkin : wheelTexture;
            // This mutates a mesh that may be shared, such as the stock wheel used by every car
            // without its own wheels. Call it again before drawing a car with a different look.
            m.setTexture(tx);
            curWheelMesh = m;
        } finally {
            Trace.out(282, _traceTok);
        }
    }

    /** Show a status text below the title bar and redraw at once. */
    private void showAddonStatus(String msg) {
        long _traceTok = Trace.in(283);
        try {
            // The text fills the area below the title bar, inset by a few pixels on each side.
            layoutText(2, barHeight + 2, width - 5, height - barHeight - 3, msg, true);
            redrawBackground = true;
            renderFrame();
        } finally {
            Trace.out(283, _traceTok);
        }
    }

    /** Exchange add-on car and wheels packs with the other players over
     *  Bluetooth (waiting up to 45 s), then resolve the opponents' cars,
     *  falling back to stock when a pack is missing or unusable. */
    void syncAddonCars() {
        long _traceTok = Trace.in(284);
        try {
            // Fresh resolve every session: no opponent car/wheels from a
            // previous race.
            remoteCars.clear();
            opponentWheels = null;
            for (RemoteCar r : extras.values()) { r.wheels = null; r.car = r.stockCar; }
            evictUnusedAddonCars();
            if (bluetooth == null) return; // single-player
            AddonSync addon = bluetooth.addon;
            addon.setRole(isHost, myPlayerId());
            // race.carIndex is resolved against the current localCars. Only a real car pack is
            // offered in slot 0, never a wheels-only pack.
            CarDef mc = carDef(race.carIndex);
            // Slot 0 = car pack, slot 1 = wheels pack.
            addon.setMine(0,
                (mc.pack != null && !mc.pack.wheelsOnly) ? mc.pack.zip : null);
            addon.setMine(1,
                (globalWheels != null && globalWheels.pack != null)
                    ? globalWheels.pack.zip : null);

            // The main opponent's packs: the host takes them from the
            // opponent's sender id, a client from the host (0).
            int fromSlot = isHost ? Math.max(0, opponentSender) : 0;
            AddonSync.Remote f = addon.remote(fromSlot, 0);
            AddonSync.Remote fw = addon.remote(fromSlot, 1);
            // Every extra player gets car + wheels rows; a client receives
            // them from the host in virtual slots.
            ArrayList<RemoteCar> extraList = new ArrayList<RemoteCar>(extras.values());
            AddonSync.Remote[] ec = new AddonSync.Remote[extraList.size()];
            AddonSync.Remote[] ew = new AddonSync.Remote[extraList.size()];
            for (int i = 0; i < extraList.size(); i++) {
                int eid = extraList.get(i).id;
                // The host receives each extra player's rows directly by player id. A client
                // receives them relayed by the host in virtual slots.
                ec[i] = isHost ? addon.remote(eid, 0)
                    : addon.remote(0, AddonSync.vslot(eid, 0));
                ew[i] = isHost ? addon.remote(eid, 1)
                    : addon.remote(0, AddonSync.vslot(eid, 1));
            }
            ArrayList<AddonSync.Remote> dl = new ArrayList<AddonSync.Remote>();
            // Order: main opponent car, main opponent wheels, then car and wheels for each extra
            // player.
            dl.add(f); dl.add(fw); for (int i = 0; i < ec.length; i++) { dl.add(ec[i]); dl.add(ew[i]); }
            long t0 = System.currentTimeMillis();
            long nextOfferAt = 0;
            long lastStatusAt = 0;
            long allDoneSince = 0;
            long firstComplete = 0;
            int savedScreenMode = screenMode;
            boolean lobbyShown = false;
            while (System.currentTimeMillis() - t0 < 45000L) {
                long nowMs = System.currentTimeMillis();
                // Keep offering every 500 ms until 1.5 s after all rows are done.
                if (nowMs >= nextOfferAt && (allDoneSince == 0 || nowMs - allDoneSince < 1500L)) {
                    addon.sendOffer();
                    nextOfferAt = nowMs + 500L;
                }
                boolean allDone = true;
                boolean anyBuf = false;
                long totSz = 0, totRc = 0;
                for (AddonSync.Remote r : dl) {
                    // A failed row counts as done, so one failed download cannot hold the loop for
                    // the full 45 s.
                    if (!r.complete && !r.failed) allDone = false;
                    if (r.buf != null) {
                        anyBuf = true;
                        totSz += r.size;
                        totRc += r.got;
                    }
                }
                // firstComplete is stamped once, when both of the main opponent's rows (car and
                // wheels) have finished or failed.
                if (firstComplete == 0 && (f.complete || f.failed)
                    && (fw.complete || fw.failed)) firstComplete = nowMs;
                // Extra players get at most 10 s more than the main opponent.
                if (!allDone && firstComplete != 0 && nowMs - firstComplete > 10000L) {
                    RLog.w("addon",
                        "extra players' packs not complete 10 s after the main opponent's: continuing with stock for the rest");
                    break;
                }
                if (allDone) {
                    if (allDoneSince == 0) allDoneSince = nowMs;
                    if (nowMs - allDoneSince >= 1500L) break;
                } else if (anyBuf && !lobbyShown) {
                    // A download is running: switch to a progress screen.
                    lobbyShown = true;
                    beginMenu(Lang.t("Multiplayer Lobby"));
                    addMenuItem("", 0);
                    showLeftSoftkey = false;
                    showRightSoftkey = false;
                    showTextBlock = 1;
                    showTitleBackground = 0;
                    showArrows = false;
                    menuSlide = 0;
                    menuWaitMode = 0;
                    visibleRows = 0;
                    scrollOffset = 0;
                    selectedIndex = 0;
                    screenMode = 2;
                }
                if (lobbyShown && nowMs - lastStatusAt > 150L) {
                    lastStatusAt = nowMs;
                    // Progress counts only rows that have a buffer. For example, 30720 of 122880
                    // bytes received gives 25% and "120 KB". The long product avoids int overflow.
                    int percent = totSz > 0 ? (int) (totRc * 100L / totSz) : 0;
                    showAddonStatus(Lang.t("Downloading the other players' cars... ") + percent + "%|"
                        + totSz / 1024L + Lang.t(" KB"));
                }
                sleep(15);
                // A lost link ends the wait early. Whatever arrived is still resolved below, and
                // the rest falls back to stock.
                if (bluetooth.linkLost()) break;
            }
            if (lobbyShown) {
                // Only screenMode is restored. The lobby menu built above is not undone.
                screenMode = savedScreenMode;
            }
            opponentCar = stockOpponentCar;
            if (remotePackCar(f, false, "opponent") != null) {
                // The car was just appended, so its selection id is 1000 plus its index in
                // remoteCars. For example, when the main opponent's car is the first one received,
                // opponentCar becomes 1000. Extra players' cars follow in extras order.
                opponentCar = 1000 + remoteCars.size() - 1;
            }
            opponentWheels = remotePackCar(fw, true, "opponent");
            for (int i = 0; i < extraList.size(); i++) {
                RemoteCar r = extraList.get(i);
                if (remotePackCar(ec[i], false, "player " + r.id) != null) {
                    r.car = 1000 + remoteCars.size() - 1;
                }
                // Wheels are never appended to remoteCars. They stay reachable only through
                // r.wheels.
                r.wheels = remotePackCar(ew[i], true, "player " + r.id);
            }
            RLog.i("addon", "opponent car = " + opponentCar + " (" + carDef(opponentCar).name
                + "), wheels = " + (opponentWheels == null ? "own/stock" : opponentWheels.name)
                + ", extra players: " + extraList.size());
        } finally {
            Trace.out(284, _traceTok);
        }
    }

    /** Build the CarDef of a received car (wheels == false) or wheels pack;
     *  null when it did not arrive or cannot be used. Received cars are
     *  appended to remoteCars. */
    private CarDef remotePackCar(AddonSync.Remote remote, boolean wheels, String who) {
        long _traceTok = Trace.in(344);
        try {
            if (!remote.complete || remote.pack == null) {
                // Completed without a pack: the player has none.
                if (!remote.failed && remote.complete) return null;
                RLog.w("addon", who + (wheels ? " wheels" : " car")
                    + " pack not received (failed=" + remote.failed + "), stock");
                return null;
            }
            AddonPack pack = AddonPack.parse(remote.pack, null);
            CarDef d = wheels
                ? (pack.error == null && pack.wheelsOnly ? addonCar(pack, true) : null)
                : (pack.error == null && !pack.wheelsOnly && !pack.mapOnly ? addonCar(pack, true) : null);
            if (d == null) {
                RLog.w("addon", who + (wheels ? " wheels" : " car") + " pack unusable"
                    + (pack.error != null ? ": " + pack.error : ""));
                return null;
            }
            if (!wheels) remoteCars.add(d);
            return d;
        } finally {
            Trace.out(344, _traceTok);
        }
    }

    /** Drop cached add-on cars that are no longer in use and release their
     *  private textures. */
    void evictUnusedAddonCars() {
        long _traceTok = Trace.in(322);
        try {
            // Anything not in this set is evicted: local cars, the enabled wheels, the main
            // opponent's wheels and the extra players' wheels. remoteCars is not included.
            HashSet<CarDef> live = new HashSet<CarDef>(localCars);
            if (globalWheels != null) live.add(globalWheels);
            if (opponentWheels != null) live.add(opponentWheels);
            for (RemoteCar ps : extras.values()) if (ps.wheels != null) live.add(ps.wheels);
            for (Iterator<CarDef> it = addonCarCache.values().iterator();
                    it.hasNext(); ) {
                CarDef d = it.next();
                if (live.contains(d)) continue;
                // The body skin is only released when the pack brought its
                // own; otherwise it is a stock car's.
                try {
                    // A skin borrowed from a stock car must never be released here, because the
                    // stock car still draws with it.
                    if (d.skin != null && d.pack != null && d.pack.skin != null)
                        g3d.releaseTexture(d.skin);
                    if (d.wheelSkin != null) g3d.releaseTexture(d.wheelSkin);
                } catch (RuntimeException e) { RLog.caught("RallyGame.evictUnusedAddonCars", e); }
                // Meshes are only dropped from the cache, not released. Textures are the only
                // things handed back to Graphics3D.
                it.remove();
            }
        } finally {
            Trace.out(322, _traceTok);
        }
    }

    /** Enable or disable depth on all car and wheel meshes, stock and
     *  add-on. */
    void setCarsDepthDisabled(boolean disable) {
        long _traceTok = Trace.in(42);
        try {
            this.carsDepthDisabled = disable;
            // Requires loadCarModels to have run, since carMeshes and wheelMesh are read without
            // null checks.
            for (int i = 0; i < 4; i++) carMeshes[i].setDepthEnabled(!disable);
            wheelMesh.setDepthEnabled(!disable);
            for (CarDef d : addonCarCache.values()) {
                if (d.mesh != null) d.mesh.setDepthEnabled(!disable);
                if (d.wheelMesh != null) d.wheelMesh.setDepthEnabled(!disable);
            }
        } finally {
            Trace.out(42, _traceTok);
        }
    }

    /**
     * Initialize 3D rendering. With raceReady the viewport leaves room for
     * the HUD at top and bottom; otherwise it covers the whole screen.
     */
    void init3D(boolean raceReady) {
        long _traceTok = Trace.in(43);
        try {
            g3d = Graphics3D.getInstance();

            // Set viewport for race view
            if (raceReady) {
                // The race viewport sits between the HUD bars. For example, height 320 with hudTop
                // 40 and hudBottom 60 gives a 220-pixel viewport starting at y=40.
                setViewport(0, hudTop, width,
                                  this.height - hudBottom - hudTop);
            } else {
                // Full-screen viewport
                setViewport(0, 0, width, this.height);
            }

            // Setup camera
            setupCamera();

            // Create static background (once)
            if (background == null) {
                background = new Background();
                // With color clearing disabled, this background leaves the color buffer as it is.
                background.setColorClearEnable(false);
            }
        } finally {
            Trace.out(43, _traceTok);
        }
    }

    /**
     * Load a track (bundled or custom map) with its theme and road meshes.
     */
    void loadTrack(int trackIndex) {
        long _traceTok = Trace.in(44);
        try {
            // Custom maps come from MapLibrary; a missing one falls back to
            // track 0.
            customMap = null;
            if (MapLibrary.isCustom(trackIndex)) {
                customMap = MapLibrary.byId(trackIndex);
                if (customMap == null) {
                    RLog.e("track", "custom map " + trackIndex
                        + " is not installed, falling back to track 0");
                    // Both the local index and race.trackIndex are reset, so later code agrees on
                    // track 0.
                    trackIndex = 0;
                    race.trackIndex = 0;
                }
            }
            RLog.i("track", "loading track " + trackIndex
                + ((customMap != null) ? " (custom map '" + customMap.name + "')"
                  : ((trackIndex >= 0 && trackIndex < trackFiles.length)
                     ? " (" + trackFiles[trackIndex] + ")" : " (INDEX OUT OF RANGE)"))
                + ", heap " + ((Runtime.getRuntime().totalMemory()
                    - Runtime.getRuntime().freeMemory()) >> 20) + " MB");
            if (segments == null) {
                // Allocated once and reused for every track.
                segments = new TrackSegment[908];
                for (int i = 0; i < segments.length; i++) {
                    segments[i] = new TrackSegment();
                }
            }

            int theme;
            if (customMap != null) {
                // Custom maps carry their own checkpoints.
                theme = loadTrackStream(new ByteArrayInputStream(customMap.mapBin), -1);
                applyCustomCheckpoints(customMap);
            } else {
                // A bundled track index must lie within trackFiles (0..11).
                theme = loadTrackData("/tracks/" + trackFiles[trackIndex], trackIndex);
            }
            RLog.i("track", "track " + trackIndex + " data loaded: "
                + "segments=" + segmentCount + ", theme=" + theme);

            loadTheme(theme, true);
            // Applied after loadTheme, so the theme's colors and images do not replace the custom
            // look.
            if (customMap != null) applyCustomLook(customMap);
            // The road mesh class is initialized with the new texture and billboards before the
            // segment meshes are created.
            RoadSegmentMesh.init(roadTexture, billboards, true);

            roadMeshes = new RoadSegmentMesh[ROAD_CACHE_SIZE];
            for (int i = 0; i < roadMeshes.length; i++) {
                roadMeshes[i] = new RoadSegmentMesh();
            }
        } finally {
            Trace.out(44, _traceTok);
        }
    }

    void applyCustomCheckpoints(AddonPack pack) {
        final long _t = Trace.in(495);
        try {
            String spec = pack.mapProps == null ? null : pack.mapProps.getProperty("checkpoints");
            if (spec == null) return;
            String[] parts = spec.split(",");
            // Fewer than four entries leave the automatic checkpoints in place; entries after the
            // fourth are ignored.
            if (parts.length < 4) return;
            int[] wanted = new int[4];
            try {
                for (int i = 0; i < 4; ++i) wanted[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException nfe) {
                RLog.caught("RallyGame.applyCustomCheckpoints", nfe);
                return;
            }
            // Checkpoints must lie on the track, past the start, in rising order.
            for (int i = 0; i < 4; ++i) {
                // Segments 0..5 are the start area, so every checkpoint must be at least 6 and
                // below segmentCount, and each one above the one before it. A single bad entry
                // rejects the whole list and the automatic checkpoints stay.
                if (wanted[i] < 6 || wanted[i] >= segmentCount || (i > 0 && wanted[i] <= wanted[i - 1])) {
                    RLog.w("track", "map '" + pack.name + "': bad checkpoints, using automatic ones");
                    return;
                }
            }
            // The old checkpoint's signs are cleared before the slot is reassigned, so each old
            // checkpoint segment loses its sign and the new one gets it.
            for (int i = 0; i < 4; ++i) {
                segments[checkpoints[i]].leftSignType = -1;
                segments[checkpoints[i]].rightSignType = -1;
                checkpoints[i] = wanted[i];
                // The last checkpoint gets its own sign.
                short sign = (short) (i == 3 ? 3 : 5);
                segments[wanted[i]].leftSignType = sign;
                segments[wanted[i]].leftSignLane = 0;
                segments[wanted[i]].rightSignType = sign;
                segments[wanted[i]].rightSignLane = 0;
            }
        } finally { Trace.out(495, _t); }
    }

    void applyCustomLook(AddonPack pack) {
        final long _t = Trace.in(496);
        try {
            // An empty Properties makes every lookup below fall back to its default.
            Properties props = pack.mapProps == null ? new Properties() : pack.mapProps;
            try {
                // -1, also returned for a missing or non-numeric value, means keep the current
                // background or road. Only 0..3 index THEME_DIRS.
                int bgFrom = propInt(props, "bgFrom", -1);
                int roadFrom = propInt(props, "roadFrom", -1);
                if (pack.mapBg != null) {
                    skyImage = Image.createImage(pack.mapBg, 0, pack.mapBg.length);
                } else if (bgFrom >= 0 && bgFrom < 4) {
                    skyImage = loadImage(MapData.THEME_DIRS[bgFrom] + "/background.png");
                }
                if (pack.mapRoad != null) {
                    roadTexture = textureFromImage(Image.createImage(pack.mapRoad, 0, pack.mapRoad.length), false, true);
                } else if (roadFrom >= 0 && roadFrom < 4) {
                    roadTexture = loadTexture(MapData.THEME_DIRS[roadFrom] + "/squares.png", false, true, true);
                }
                // "ground" and "hud" are read only when "sky" is set. ORing in 0xff000000 makes
                // each color opaque, so "336699" becomes 0xff336699.
                if (props.getProperty("sky") != null) {
                    skyColor = 0xff000000 | Integer.parseInt(props.getProperty("sky").trim(), 16);
                    groundColor = 0xff000000 | Integer.parseInt(props.getProperty("ground", "000000").trim(), 16);
                    hudColor = 0xff000000 | Integer.parseInt(props.getProperty("hud", "FFFFAA").trim(), 16);
                }
                // Slots 7..10 hold the map's own sprites.
                Billboard[] merged = new Billboard[11];
                System.arraycopy(billboards, 0, merged, 0, 7);
                for (int i = 0; i < 4; ++i) {
                    if (pack.mapSpritePng[i] != null && pack.mapSpriteOff[i] != null) {
                        merged[7 + i] = new Billboard(Image.createImage(pack.mapSpritePng[i], 0,
                                pack.mapSpritePng[i].length), new ByteArrayInputStream(pack.mapSpriteOff[i]));
                    }
                }
                billboards = merged;
            } catch (Exception | OutOfMemoryError e) {
                RLog.caught("RallyGame.applyCustomLook", e);
                RLog.e("track", "map '" + pack.name + "': cannot apply its look: " + e);
            }
            // Drop signs whose sprite is missing.
            for (int i = 0; i < segmentCount; ++i) {
                TrackSegment s = segments[i];
                if (s.leftSignType >= billboards.length
                        || (s.leftSignType > 6 && billboards[s.leftSignType] == null)) {
                    s.leftSignType = -1;
                }
                if (s.rightSignType >= billboards.length
                        || (s.rightSignType > 6 && billboards[s.rightSignType] == null)) {
                    s.rightSignType = -1;
                }
            }
        } finally { Trace.out(496, _t); }
    }

    /**
     * Returns fallback when the key is absent or its trimmed value is not a decimal int.
     */
    static int propInt(Properties props, String key, int fallback) {
        final long _t = Trace.in(497);
        try {
            if (props.getProperty(key) == null) return fallback;
            try {
                return Integer.parseInt(props.getProperty(key).trim());
            } catch (NumberFormatException nfe) {
                RLog.caught("RallyGame.propInt", nfe);
                return fallback;
            }
        } finally { Trace.out(497, _t); }
    }

    final HashSet<Integer> mpInfoGot = new HashSet<>();
    int mpInfoTotal = -1;

    static final float WALL_LEVEL_ABOVE = 4.0f;
    static final float WALL_LEVEL_BELOW = 14.0f;

    /**
     * Grid slot for player pid, measured from the start of segment 5. Even ids go to one side and
     * odd ids to the other, 2 units from the center, and each pair sits 5 units further back. With
     * a start direction of (1, 0), pid 3 ends up at startPos plus (-5, 2) in x and z.
     */
    void slotPosition(int pid, Vec3 out) {
        final long _t = Trace.in(351);
        try {
            TrackSegment s = segments[5];
            float fx = s.startDir.v[0], fz = s.startDir.v[2];
            float flen = (float) Math.sqrt(fx * fx + fz * fz);
            // A start direction with almost no horizontal length cannot be normalised, so +x is
            // used instead.
            if (flen < 1.0e-4f) { fx = 1.0f; fz = 0.0f; flen = 1.0f; }
            fx /= flen; fz /= flen;
            // Side: the slot's low bit says which column.
            float side = ((pid & 1) == 0) ? -2.0f : 2.0f;
            // Rank: each pair of slots steps one more row back.
            float back = (pid >> 1) * 5.0f;
            out.set(s.startPos);
            out.v[0] += -fz * side - fx * back;
            out.v[2] += fx * side - fz * back;
        } finally { Trace.out(351, _t); }
    }

    int extrasSeenCount() {
        int n = 0;
        Iterator<RemoteCar> it = extras.values().iterator();
        while (it.hasNext()) if (it.next().seen) n++;
        return n;
    }

    int myPlayerId() {
        // A client with no id assigned yet (negative) is treated as player 0.
        if (isHost) return 0;
        return Math.max(0, bluetooth.assignedPlayerId());
    }

    /**
     * Returns null for ids outside 0..31, for this player and for the main opponent. That opponent
     * is opponentSender on the host and player 0 on a client. An unknown id gets a new car placed
     * on its grid slot and facing the same way as the local car.
     */
    RemoteCar extraFor(int pid) {
        final long _t = Trace.in(346);
        try {
            if (pid < 0 || pid >= 32) return null;
            if (pid == myPlayerId() || pid == (isHost ? opponentSender : 0)) return null;
            RemoteCar rc = extras.get(pid);
            if (rc == null) {
                rc = new RemoteCar(pid);
                rc.name = Lang.t("Player ") + (pid + 1);
                slotPosition(pid, rc.pos);
                rc.rot.set(car.rotation);
                extras.put(pid, rc);
                RLog.i("mp", "extra player " + pid + " appeared (total extras "
                        + extras.size() + ")");
            }
            return rc;
        } finally { Trace.out(346, _t); }
    }

    /**
     * The packet holds five fixed-point values from offset o, 4 bytes apart: x, z, yaw, x velocity
     * and z velocity.
     */
    void applyExtraState(int pid, byte[] p, int o) {
        final long _t = Trace.in(347);
        try {
            RemoteCar rc = extraFor(pid);
            if (rc == null) return;

            float x = readFixed(p, o);
            float z = readFixed(p, o + 4);
            rc.rot.v[1] = readFixed(p, o + 8);
            rc.vel.v[0] = readFixed(p, o + 12);
            rc.vel.v[2] = readFixed(p, o + 16);

            // The reported speed is capped at 2% above the car's top speed divided by 10. The
            // direction is kept.
            float vmax = carDef(rc.car).speed / 10.0f * 1.02f;
            float vlen = (float) Math.sqrt(
                    rc.vel.v[0] * rc.vel.v[0] + rc.vel.v[2] * rc.vel.v[2]);
            if (vlen > vmax && vlen > 0.0f) {
                float k = vmax / vlen;
                rc.vel.v[0] *= k;
                rc.vel.v[2] *= k;
            }

            // The ping is clamped to 0..200 ms and scaled to 0..1, so the target leads the
            // reported position by that fraction of one velocity step. At 100 ms it leads by half
            // a step, and an unknown ping (-1) gives no lead.
            final float latency = Math.min(Math.max(multiplayerPingMs, 0), 200) / 200.0f;
            float tx = x + rc.vel.v[0] * latency;
            float tz = z + rc.vel.v[2] * latency;

            float ex = tx - rc.pos.v[0];
            float ez = tz - rc.pos.v[2];
            // A car seen before and within 30 units is eased to the target over 4 frames. The
            // first packet, or a jump of more than 30 units, snaps it there.
            if (rc.seen && !(ex * ex + ez * ez > 30.0f * 30.0f)) {
                rc.corrFrames = 4;
                rc.corr.v[0] = ex / 4;
                rc.corr.v[2] = ez / 4;
            } else {
                rc.seen = true;
                rc.pos.v[0] = tx;
                rc.pos.v[2] = tz;
                rc.corrFrames = 0;
            }
            // After each packet the car dead-reckons on its velocity for about one second's worth
            // of frames.
            rc.extrapFrames = (int) fps;
            rc.lastAt = System.nanoTime();
        } finally { Trace.out(347, _t); }
    }

    /**
     * Layout: byte 2 is the player id, byte 3 the stock car, byte 4 the name length in bytes, and
     * the UTF-16BE name starts at byte 5.
     */
    void applyRelayedInfo(byte[] data) {
        final long _t = Trace.in(348);
        try {
            int pid = data[2] & 0xFF;
            if (data.length < 5 || pid == myPlayerId()) return;
            int nameLen = data[4] & 0xFF;
            // The id is recorded as reported even when extraFor refuses to create a car for it.
            mpInfoGot.add(pid);
            RemoteCar rc = extraFor(pid);
            if (rc == null) return;
            try {
                // A name longer than the packet leaves the previous name unchanged.
                if (5 + nameLen <= data.length)
                    rc.name = new String(data, 5, nameLen, "UTF-16BE").trim();
            } catch (UnsupportedEncodingException uee) {
                RLog.caught("RallyGame.applyRelayedInfo", uee);
            }
            if (rc.name == null || rc.name.length() == 0)
                rc.name = Lang.t("Player ") + (pid + 1);
            int sc = data[3];
            rc.stockCar = (sc >= 0 && sc < 4) ? sc : 0;
            // Car values of 1000 and up are left alone. Only lower values follow the stock car.
            if (rc.car < 1000) rc.car = rc.stockCar;
        } finally { Trace.out(348, _t); }
    }

    void updateExtras(float delta, boolean rolling) {
        final long _t = Trace.in(349);
        try {
            long now = System.nanoTime();
            Iterator<RemoteCar> it = extras.values().iterator();
            while (it.hasNext()) {
                RemoteCar rc = it.next();
                // Cars that have never been seen are never removed, and no car is removed while
                // rolling. Removing through the iterator keeps the loop valid.
                if (!rolling && rc.seen && now - rc.lastAt > 6000000000L) {
                    RLog.i("mp", "extra player " + rc.id + " silent for 6 s: removed");
                    it.remove();
                    continue;
                }
                // Dead reckoning and the 4-frame correction both add to the same position in the
                // same frame.
                if (rc.extrapFrames > 0) {
                    rc.pos.v[0] += rc.vel.v[0] * delta;
                    rc.pos.v[2] += rc.vel.v[2] * delta;
                    --rc.extrapFrames;
                }
                if (rc.corrFrames > 0) {
                    rc.pos.v[0] += rc.corr.v[0];
                    rc.pos.v[2] += rc.corr.v[2];
                    --rc.corrFrames;
                }
                if (rc.seen) groundFor(rc.pos, rc.rot, rc.wheelPts, rc.wheelY, rc.mask);
            }
        } finally { Trace.out(349, _t); }
    }

    // ── Physics ──────────────────────────────────────────────────────────────

    void computeCorners(Vec3[] out, Vec3[] bent, Vec3 pos, Vec3 rot) {
        // Corner points are rotated by yaw around the car and then moved to pos. This instance is
        // shared, so the caller's transform is overwritten.
        modelTransform.setIdentity();
        modelTransform.postTranslate(pos.v[0], pos.v[1], pos.v[2]);
        modelTransform.postRotate(-rot.v[1], 0.0f, 1.0f, 0.0f);
        if (out != null) {
            int idx = 0;
            // Points 0 and 1 are at z = +4 and points 2 and 3 at z = -4, each 2 units either side.
            // groundFor and updateWheels depend on this order.
            out[idx].v[0] = 2.0f; out[idx].v[1] = 0.0f; out[idx].v[2] = 4.0f; ++idx;
            out[idx].v[0] = -2.0f; out[idx].v[1] = 0.0f; out[idx].v[2] = 4.0f; ++idx;
            out[idx].v[0] = 2.0f; out[idx].v[1] = 0.0f; out[idx].v[2] = -4.0f; ++idx;
            out[idx].v[0] = -2.0f; out[idx].v[1] = 0.0f; out[idx].v[2] = -4.0f;
            modelTransform.transform(out[0].v);
            modelTransform.transform(out[1].v);
            modelTransform.transform(out[2].v);
            modelTransform.transform(out[3].v);
        }
        if (bent != null) {
            int idx = 0;
            // A wider 12 by 16 box in the same corner order.
            bent[idx].v[0] = 6.0f; bent[idx].v[1] = 0.0f; bent[idx].v[2] = 8.0f; ++idx;
            bent[idx].v[0] = -6.0f; bent[idx].v[1] = 0.0f; bent[idx].v[2] = 8.0f; ++idx;
            bent[idx].v[0] = 6.0f; bent[idx].v[1] = 0.0f; bent[idx].v[2] = -8.0f; ++idx;
            bent[idx].v[0] = -6.0f; bent[idx].v[1] = 0.0f; bent[idx].v[2] = -8.0f;
            modelTransform.transform(bent[0].v);
            modelTransform.transform(bent[1].v);
            modelTransform.transform(bent[2].v);
            modelTransform.transform(bent[3].v);
        }
    }

    void updateOpponentGround() {
        groundFor(opponentPosition, opponentRotation, opponentWheelPts, opponentWheelY, opponentMask);
    }

    void groundFor(Vec3 pos, Vec3 rot, Vec3[] wheelPts, float[] wheelY, SegmentMask mask) {
        final long _t = Trace.in(345);
        try {
            computeCorners(wheelPts, null, pos, rot);
            for (int i = 0; i < 4; ++i) {
                findSegments(mask, wheelPts[i]);
                float gy = groundHeight(mask, wheelPts[i], wheelY[i]);
                // -999999 means no road under the point, so the wheel keeps its last height.
                if (gy != -999999.0f) wheelY[i] = gy;
            }
            // Each call moves roll and pitch halfway toward their targets, then clamps them to
            // ±45. A height difference of 2 between wheels 3 and 2 gives a roll target of 12, so a
            // roll of 0 becomes 6.
            rot.v[2] += ((wheelY[3] - wheelY[2]) * 6.0f - rot.v[2]) / 2.0f;
            if (rot.v[2] > 45.0f) rot.v[2] = 45.0f;
            if (rot.v[2] < -45.0f) rot.v[2] = -45.0f;
            rot.v[0] += ((wheelY[2] + wheelY[3] - wheelY[0] - wheelY[1]) * 4.0f - rot.v[0]) / 2.0f;
            if (rot.v[0] > 45.0f) rot.v[0] = 45.0f;
            if (rot.v[0] < -45.0f) rot.v[0] = -45.0f;
            pos.v[1] = (wheelY[0] + wheelY[1] + wheelY[2] + wheelY[3]) / 4.0f;
        } finally { Trace.out(345, _t); }
    }

    void updateWheels(float multiplier) {
        // Gravity per step grows with the square of the multiplier.
        float weight = 0.35f * (multiplier * multiplier);
        wheelsNoSurface = 0;
        wheelsOffRoad = 0;
        wheelsAirborne = 4;
        offRoadSide = 0;
        rearWheelsOffRoad = 0;
        for (int i = 0; i < 4; ++i) {
            float prevPos = car.wheelY[i];
            float newPos = car.wheelY[i] + car.wheelVelY[i];

            findSegments(carMask, car.wheelPositions[i]);
            float depth = groundHeight(carMask, car.wheelPositions[i], car.wheelY[i]);

            if (depth == -999999.0f) {
                ++wheelsNoSurface;
            } else {
                float reboundSpeed = 0.45f * multiplier;
                // The ground's own rise since the last step, capped at the rebound speed.
                float representedSpeed = Math.min(reboundSpeed, depth - car.prevGroundY[i]);
                if (prevPos < depth && car.wheelVelY[i] < representedSpeed)
                    car.wheelVelY[i] = representedSpeed;

                boolean whilePlanted = false;
                if (newPos < depth) {
                    car.wheelY[i] = depth;
                    if (car.wheelVelY[i] <= representedSpeed)
                        car.wheelVelY[i] = representedSpeed;
                } else if (prevPos - car.prevGroundY[i] < 0.02f
                        && newPos - depth < 0.9f * multiplier
                        && depth - car.prevGroundY[i] > -0.35f * multiplier) {
                    // Close enough above the ground: keep the wheel planted.
                    car.wheelY[i] = depth;
                    car.wheelVelY[i] = representedSpeed;
                    whilePlanted = true;
                } else {
                    car.wheelY[i] = newPos;
                }
                car.prevGroundY[i] = depth;

                // Strips 2..4 count as road. Anything else marks this wheel off-road, and strips
                // below 3 put it on side -1.
                if (hitStrip > 4 || hitStrip < 2) {
                    ++wheelsOffRoad;
                    if (i >= 2) ++rearWheelsOffRoad;
                    offRoadSide = hitStrip < 3 ? -1 : 1;
                }

                // wheelsAirborne starts at 4 and drops once for each wheel touching or planted on
                // a surface. A wheel with no surface below it stays counted as airborne.
                if (prevPos <= depth || newPos <= depth || whilePlanted) --wheelsAirborne;
            }

            car.wheelVelY[i] -= weight;
        }

        car.rotation.v[2] += ((car.wheelY[3] - car.wheelY[2]) * 6.0f - car.rotation.v[2]) / 2.0f;
        if (car.rotation.v[2] > 45.0f) car.rotation.v[2] = 45.0f;
        if (car.rotation.v[2] < -45.0f) car.rotation.v[2] = -45.0f;
        car.rotation.v[0] += ((car.wheelY[2] + car.wheelY[3] - car.wheelY[0] - car.wheelY[1]) * 4.0f - car.rotation.v[0]) / 2.0f;
        if (car.rotation.v[0] > 45.0f) car.rotation.v[0] = 45.0f;
        if (car.rotation.v[0] < -45.0f) car.rotation.v[0] = -45.0f;
        car.position.v[1] = (car.wheelY[0] + car.wheelY[1] + car.wheelY[2] + car.wheelY[3]) / 4.0f;
    }

    /**
     * Overwrites every flag, while addSegments only sets flags.
     */
    void findSegments(SegmentMask mask, Vec3 point) {
        for (int i = 0; i < roadMeshes.length; ++i) {
            mask.flags[i] = roadMeshes[i].bounds.containsXZ(point);
        }
    }

    void addSegments(SegmentMask mask, Vec3 point) {
        for (int i = 0; i < roadMeshes.length; ++i) {
            if (roadMeshes[i].bounds.containsXZ(point)) {
                mask.flags[i] = true;
            }
        }
    }

    int firstSegment(SegmentMask mask) {
        int result = 999;
        for (int i = 0; i < roadMeshes.length; ++i) {
            if (mask.flags[i]) {
                if (roadMeshes[i].segmentIndex < result) {
                    result = roadMeshes[i].segmentIndex;
                }
            }
        }
        // -1 when no flag is set. Otherwise the lowest flagged segment index.
        return result == 999 ? -1 : result;
    }

    int firstSegment(SegmentMask mask, Vec3 point, float searchDepth) {
        return firstSegment(mask, point, searchDepth, -1);
    }

    int firstSegment(SegmentMask mask, Vec3 point, float searchDepth, int nearSegment) {
        // Near a known segment, surfaces within 6 segments of it win when their score is under
        // 5.5. This keeps a car on its own road where tracks cross.
        if (nearSegment >= 0) {
            int localBest = -1;
            float localGap = Float.MAX_VALUE;
            for (int i = 0; i < roadMeshes.length; ++i) {
                if (!mask.flags[i]) continue;
                int cand = roadMeshes[i].segmentIndex;
                if (Math.abs(cand - nearSegment) > 6) continue;
                float etalon = meshHeightAt(roadMeshes[i], point, searchDepth);
                if (etalon == -999999.0f) continue;
                float gap = surfaceScore(etalon, searchDepth);
                if (gap < localGap) { localGap = gap; localBest = cand; }
            }
            if (localBest >= 0 && localGap < 5.5f)
                return localBest;
        }

        int result = -1;
        float resultGap = Float.MAX_VALUE;
        for (int i = 0; i < roadMeshes.length; ++i) {
            if (!mask.flags[i]) continue;
            float etalon = meshHeightAt(roadMeshes[i], point, searchDepth);
            if (etalon == -999999.0f) continue;
            float gap = surfaceScore(etalon, searchDepth);
            int cand = roadMeshes[i].segmentIndex;
            // Scores within 0.01 of each other count as a tie, and the lower segment index wins.
            // If no mesh gives a height, the lowest flagged index is returned.
            if (gap < resultGap - 0.01f
                    || (Math.abs(gap - resultGap) <= 0.01f && cand < result)) {
                resultGap = gap;
                result = cand;
            }
        }
        return result >= 0 ? result : firstSegment(mask);
    }

    /** Builds the road meshes for the segments within 64 of `centerIdx`. */
    void buildRoadWindow(int centerIdx) {
        final long _t = Trace.in(45);
        try {
            for (int g = -64; g <= 64; ++g) {
                int idx = centerIdx + g;
                if (idx < 0 || idx >= segmentCount) continue;
                // 129 meshes form a ring, one for each slot of the window of ±64 segments, so idx
                // % 129 never gives two segments in the window the same mesh.
                int mi = idx % 129;
                TrackSegment prev = idx > 0 ? segments[idx - 1] : null;
                TrackSegment next = idx < segmentCount - 1 ? segments[idx + 1] : null;
                roadMeshes[mi].build(idx, segments[idx], prev, next);
            }
        } finally { Trace.out(45, _t); }
    }

    short blendProfile(short from, short to) {
        // A target of -1 or the same profile keeps from. The table is indexed [to][from].
        if (to == -1) return from;
        if (to == from) return from;
        return profileBlend[to][from];
    }

	// Track loading
	int loadTrackData(String resourceName, int laneCount) {
		long in = Trace.in(46);
		try {
			InputStream is = getClass().getResourceAsStream(resourceName);
			try {
				// A missing resource takes the same log-and-return -1 path as a read error.
				if (is == null) {
					throw new IOException("missing resource " + resourceName);
				}
			} catch (IOException e) {
				RLog.caught("RallyGame.loadTrackData", e);
				return -1;
			}
			return loadTrackStream(is, laneCount);
		} finally {
			Trace.out(46, in);
		}
	}

	int loadTrackStream(InputStream is, int laneCount) {
		long in = Trace.in(564);
		try {
			Transform xf = new Transform();
			Vec3 p1 = new Vec3(0, 0, 0);
			int sectionLen = RoadSegmentMesh.lengthSteps * 4 / 2; // = lengthSteps * 2
			Vec3 p2 = new Vec3(0, 0, sectionLen);
			float heightMap = 0.0f;  // current height
			float heightFwd = 0.0f;  // height change per step
			float yawDeg = 0.0f;
			float lastYaw = 0.0f;
			short startLane;

			try {
				// Fields are little-endian 16-bit pairs. The short cast sign-extends, so 0xFFFF
				// becomes -1. resetCount and repeat are not cast and stay 0..65535.
				startLane = (short)(is.read() + is.read() * 256);
				int resetCount = is.read() + is.read() * 256;
				short prevProfStart = -1;
				short prevProfEnd = -1;
				segmentCount = 0;

				for (int i = 0; i < resetCount; i++) {
					int repeat = is.read() + is.read() * 256;
					int sql = (short)(is.read() + is.read() * 256);
					int sqs = (short)(is.read() + is.read() * 256);
					short profStart = (short)(is.read() + is.read() * 256);
					short profEnd = (short)(is.read() + is.read() * 256);
					int stripType = (short)(is.read() + is.read() * 256);
					int laneLeft = (short)(is.read() + is.read() * 256);
					int rumbStart = (short)(is.read() + is.read() * 256);
					int rumbEnd = (short)(is.read() + is.read() * 256);
					int laneRight = (short)(is.read() + is.read() * 256);
					// Example: sqs 16384 gives factor 1.3. sql 512 gives signedPitch -45 degrees
					// per step, because one sql unit is 180/2048 degrees.
					float factor = (float)(sqs / 16384.0 * 1.3);
					float signedPitch = -(float)(sql * 180.0 / 2048.0);

					for (int j = 0; j < repeat; j++) {
						// Two slots at the end of segments stay unused. The break only leaves the
						// repeat loop, so later records are still read and discarded and the
						// stream is consumed through all resetCount records.
						if (segmentCount >= segments.length - 2) break;
						short curProfStart = (short)(prevProfStart);
						short curProfEnd = (short)(prevProfEnd);
						curProfStart = blendProfile(profStart, curProfStart);
						curProfEnd = blendProfile(profEnd, curProfEnd);

						// Set up segment
						segments[segmentCount].startPos = new Vec3(p1);
						segments[segmentCount].startDir = new Vec3(p2);
						segments[segmentCount].startHeight = heightMap;
						segments[segmentCount].slope = heightFwd;
						segments[segmentCount].curvature = factor;
						segments[segmentCount].profileStart = curProfStart;
						segments[segmentCount].profileEnd = curProfEnd;
						segments[segmentCount].leftSignType = (short)laneLeft;
						segments[segmentCount].leftSignLane = (short)rumbStart;
						segments[segmentCount].rightSignType = (short)rumbEnd;
						segments[segmentCount].rightSignLane = (short)laneRight;
						segments[segmentCount].yawStep = signedPitch;
						segments[segmentCount].centerMarking = (short)stripType;
						segments[segmentCount].accumYaw = lastYaw;

						// Resolve placeholder sign values (-1=random, -2=none)
						if (segments[segmentCount].leftSignType == -1) {
							 segments[segmentCount].leftSignType = (short)((randomPositive() % 3));
						}
						if (segments[segmentCount].rightSignType == -1) {
							 segments[segmentCount].rightSignType = (short)((randomPositive() % 3));
						}
						// Order matters: -1 is randomised before -2 is mapped to -1, so "none"
						// entries end as -1 without being randomised. Swapping these blocks would
						// give every "none" entry a random sign.
						if (segments[segmentCount].leftSignType == -2) {
							 segments[segmentCount].leftSignType = -1;
						}
						if (segments[segmentCount].rightSignType == -2) {
							 segments[segmentCount].rightSignType = -1;
						}
						if (segments[segmentCount].leftSignLane <= -1) {
							 segments[segmentCount].leftSignLane = (short)((randomPositive() % 2 + 1));
						}
						if (segments[segmentCount].rightSignLane <= -1) {
							 segments[segmentCount].rightSignLane = (short)((randomPositive() % 2 + 1));
						}

						segmentCount++;

						// Rotation applied to the track direction per step
						xf.setIdentity();
						xf.postRotate(signedPitch, 0, 1, 0);

						for (int k = 0; k < RoadSegmentMesh.sections; k++) {
							// Advance the track position by one section at the current height
							p1.v[1] = heightMap;
							p1.add(p1, p2);
							for (int d = 0; d < RoadSegmentMesh.lengthSteps / 2; d++) {
								// Height is integrated twice: heightFwd grows by factor each step,
								// so heightMap follows a quadratic. p2 turns signedPitch degrees
								// about Y each step, so one segment turns sections * (lengthSteps
								// / 2) * signedPitch degrees.
								heightMap += heightFwd;
								heightFwd += factor;
								xf.transform(p2.v);
								lastYaw += signedPitch;
							}
						}

						prevProfStart = curProfStart;
						prevProfEnd = curProfEnd;
					}
				}
				is.close();
			} catch (IOException e) {
				RLog.caught("RallyGame.loadTrackData", e);
				return -1;
			}

			// This needs at least 28 loaded segments.
			if (laneCount == 0) {
				 segments[27].rightSignType = 6;
				 segments[27].rightSignLane = 1;
			}

			checkpoints[3] = segmentCount - 5;
			 segments[checkpoints[3]].leftSignType = 3;
			 segments[checkpoints[3]].leftSignLane = 0;
			 segments[checkpoints[3]].rightSignType = 3;
			 segments[checkpoints[3]].rightSignLane = 0;
			// Checkpoint markers every quarter of the track
			for (int cpi = 0; cpi < 3; cpi++) {
				checkpoints[cpi] = segmentCount * (cpi + 1) / 4;
				int segIdx3 = checkpoints[cpi];
				 segments[segIdx3].leftSignType = 5;
				 segments[segIdx3].leftSignLane = 0;
				 segments[segIdx3].rightSignType = 5;
				 segments[segIdx3].rightSignLane = 0;
			}
			return startLane;
		} finally {
			Trace.out(564, in);
		}
	}
	static final int WALL_NEIGHBOUR_SEGMENTS = 4;
	static final int SEGMENT_FOLLOW = 6;
	static final float GROUND_STICK = 0.9f;
	static final float GROUND_STICK_DROP = 0.35f;
	static final float SURFACE_TOL = 3.0f;
	static final float MAX_GROUND_LAUNCH = 0.45f;

	// Throttles logRespawn output
	private long lastRespawnLogAt;

	// Multiplayer pause
	/**
	 * Example: 3000000000 ns is 3 s. The L suffix is needed because the value exceeds the int
	 * range.
	 */
	static final long MP_RESUME_NANOS = 3000000000L;
	static final long MP_LEAVE_NANOS = 2000000000L;
	boolean mpLocalPaused;
	boolean mpClockFrozen;
	long    mpResumeAt;
	long    mpLeaveSince;
	int     mpPauseKeysPrev;
	long    mpSpectateLeaveArmed;

	// Pushes the car body out of nearby road edges in the XZ plane, using the
	// deepest penetration found. Returns 1 on contact, 0 otherwise.
	int resolveCollisions(SegmentMask segsToCheck) {
		float pushDepth = 0.0f;
		boolean found = false;
		pushOut.v[0] = 0.0f;
		pushOut.v[1] = 0.0f;
		pushOut.v[2] = 0.0f;
		for (int m = 0; m < segsToCheck.flags.length; m++) {
			if (segsToCheck.flags[m]) {
				RoadSegmentMesh rsm = roadMeshes[m];
				float _cy = car.position.v[1];
				// Skip meshes clearly out of vertical reach (-999999 = no surface under the car)
				float _mh = meshHeightAt(rsm, car.position, _cy);
				// A mesh is skipped if its surface under the car, or its bounds, sit more than 4
				// above or 14 below the car. Having no surface under the car does not skip the
				// mesh by itself.
				if ((_mh == -999999.0f || !(_mh - _cy > 4.0f) && !(_cy - _mh > 14.0f))
						&& !(rsm.bounds.min.v[1] - _cy > 4.0f) && !(_cy - rsm.bounds.max.v[1] > 14.0f)) {
					// Only segments near the car's own segment can collide
					if (car.segmentIndex < 0 || Math.abs(rsm.segmentIndex - car.segmentIndex) <= WALL_NEIGHBOUR_SEGMENTS) {
						for (int e = 0; e < roadMeshes[m].edgeCount; e++) {
							edgeStart.set(roadMeshes[m].leftEdges[e]);
							edgeEnd.set(roadMeshes[m].rightEdges[e]);
							edgeDir.sub(edgeStart, edgeEnd);
							edgeDir.v[1] = 0.0f;
							edgeDir.normalize();
							edgeNormal.v[0] = -edgeDir.v[2];
							edgeNormal.v[1] = 0.0f;
							edgeNormal.v[2] = edgeDir.v[0];
							// Side of the edge line each body corner lies on
							for (int ci = 0; ci < 4; ci++) {
								tmpVecA.sub(edgeStart, car.bodyCorners[quadOrder[ci]]);
								tmpVecA.v[1] = 0.0f;
								edgeSides[ci] = tmpVecA.v[0] * edgeDir.v[2] - edgeDir.v[0] * tmpVecA.v[2];
							}
							edgeSides[4] = edgeSides[0];

							for (int ci = 0; ci < 4; ci++) {
								// The product is <= 0 when this body side touches or crosses the
								// infinite edge line.
								if (edgeSides[ci] * edgeSides[ci + 1] <= 0.0f) {
									if (edgeSides[ci] > 0.0f) {
										boolean onSeg = false;
										// t = s_pos / (s_pos - s_neg) lies in 0..1 and is measured
										// from the positive-side corner. If both sides are 0 it is
										// NaN, the t <= 1 test fails, and that body side is
										// skipped.
										float t = edgeSides[ci] / (edgeSides[ci] - edgeSides[ci + 1]);
										if (t <= 1.0f) {
											intersection.v[0] = car.bodyCorners[quadOrder[ci]].v[0] + t * (car.bodyCorners[quadOrder[ci + 1]].v[0] - car.bodyCorners[quadOrder[ci]].v[0]);
											intersection.v[2] = car.bodyCorners[quadOrder[ci]].v[2] + t * (car.bodyCorners[quadOrder[ci + 1]].v[2] - car.bodyCorners[quadOrder[ci]].v[2]);
											// The range test uses the axis along which the edge
											// extends more. Both orders are checked because
											// edgeStart may lie on either side of edgeEnd.
											if (Math.abs(edgeNormal.v[2]) > Math.abs(edgeNormal.v[0])) {
												if (intersection.v[0] >= edgeStart.v[0] && intersection.v[0] <= edgeEnd.v[0]) onSeg = true;
												if (intersection.v[0] <= edgeStart.v[0] && intersection.v[0] >= edgeEnd.v[0]) onSeg = true;
											} else {
												if (intersection.v[2] >= edgeStart.v[2] && intersection.v[2] <= edgeEnd.v[2]) onSeg = true;
												if (intersection.v[2] <= edgeStart.v[2] && intersection.v[2] >= edgeEnd.v[2]) onSeg = true;
											}
											if (onSeg) {
												tmpVecB.v[0] = intersection.v[0] - car.bodyCorners[quadOrder[ci]].v[0];
												tmpVecB.v[1] = 0.0f;
												tmpVecB.v[2] = intersection.v[2] - car.bodyCorners[quadOrder[ci]].v[2];
												// Adding depth * edgeNormal moves the positive-side
												// corner onto the edge line, since intersection lies
												// on that line and edgeNormal is perpendicular to
												// it. Only negative depths beat the initial
												// pushDepth of 0, and the most negative one wins.
												float depth = tmpVecB.dot(edgeNormal);
												if (depth < pushDepth) {
													pushDepth = depth;
													// push along the edge normal
													pushOut.v[0] = depth * edgeNormal.v[0];
													pushOut.v[2] = depth * edgeNormal.v[2];
													found = true;
													lastEdgeDir.set(edgeDir);
												}
											}
										}
									} else {
										boolean onSeg = false;
										float t = edgeSides[ci + 1] / (edgeSides[ci + 1] - edgeSides[ci]);
										if (t <= 1.0f) {
											intersection.v[0] = car.bodyCorners[quadOrder[ci + 1]].v[0] + t * (car.bodyCorners[quadOrder[ci]].v[0] - car.bodyCorners[quadOrder[ci + 1]].v[0]);
											intersection.v[2] = car.bodyCorners[quadOrder[ci + 1]].v[2] + t * (car.bodyCorners[quadOrder[ci]].v[2] - car.bodyCorners[quadOrder[ci + 1]].v[2]);
											if (Math.abs(edgeNormal.v[2]) > Math.abs(edgeNormal.v[0])) {
												if (intersection.v[0] >= edgeStart.v[0] && intersection.v[0] <= edgeEnd.v[0]) onSeg = true;
												if (intersection.v[0] <= edgeStart.v[0] && intersection.v[0] >= edgeEnd.v[0]) onSeg = true;
											} else {
												if (intersection.v[2] >= edgeStart.v[2] && intersection.v[2] <= edgeEnd.v[2]) onSeg = true;
												if (intersection.v[2] <= edgeStart.v[2] && intersection.v[2] >= edgeEnd.v[2]) onSeg = true;
											}
											if (onSeg) {
												tmpVecB.v[0] = intersection.v[0] - car.bodyCorners[quadOrder[ci + 1]].v[0];
												tmpVecB.v[1] = 0.0f;
												tmpVecB.v[2] = intersection.v[2] - car.bodyCorners[quadOrder[ci + 1]].v[2];
												float depth = tmpVecB.dot(edgeNormal);
												if (depth < pushDepth) {
													pushDepth = depth;
													// push along the edge normal
													pushOut.v[0] = depth * edgeNormal.v[0];
													pushOut.v[2] = depth * edgeNormal.v[2];
													found = true;
													lastEdgeDir.set(edgeDir);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		lastCollisionDepth = found ? Math.abs(pushDepth) : 0.0f;

		if (found) {
			// The same XZ shift goes to position and all four wheels. Y is unchanged, and
			// bodyCorners are not moved here.
			car.position.add(car.position, pushOut);
			for (int w = 0; w < 4; w++) {
				car.wheelPositions[w].add(car.wheelPositions[w], pushOut);
			}
		}
		return found ? 1 : 0;
	}

	float triangleHeight(short[] out, int vertexBase, Vec3 carPos, int triHalf) {
		// Mesh coordinates use 8 units per world unit. Callers scale the result back by 0.125.
		float px = (short)(int)(carPos.v[0] * 8.0f);
		float pz = (short)(int)(carPos.v[2] * 8.0f);
		/** n = (P1 − P0) x (P2 − P0) **/
		float e1x, e1y, e1z;
		float e2x, e2y, e2z;
		// triHalf 1 uses triangle 1,3,2, and otherwise triangle 0,1,2. Both contain vertex 1, so
		// the plane can always pass through it.
		if (triHalf != 1) {
			e1x = out[(vertexBase + 1) * 3 + 0] - out[(vertexBase) * 3 + 0];
			e1y = out[(vertexBase + 1) * 3 + 1] - out[(vertexBase) * 3 + 1];
			e1z = out[(vertexBase + 1) * 3 + 2] - out[(vertexBase) * 3 + 2];
			e2x = out[(vertexBase + 2) * 3 + 0] - out[(vertexBase) * 3 + 0];
			e2y = out[(vertexBase + 2) * 3 + 1] - out[(vertexBase) * 3 + 1];
			e2z = out[(vertexBase + 2) * 3 + 2] - out[(vertexBase) * 3 + 2];
		} else {
			e1x = out[(vertexBase + 3) * 3 + 0] - out[(vertexBase + 1) * 3 + 0];
			e1y = out[(vertexBase + 3) * 3 + 1] - out[(vertexBase + 1) * 3 + 1];
			e1z = out[(vertexBase + 3) * 3 + 2] - out[(vertexBase + 1) * 3 + 2];
			e2x = out[(vertexBase + 2) * 3 + 0] - out[(vertexBase + 1) * 3 + 0];
			e2y = out[(vertexBase + 2) * 3 + 1] - out[(vertexBase + 1) * 3 + 1];
			e2z = out[(vertexBase + 2) * 3 + 2] - out[(vertexBase + 1) * 3 + 2];
		}
		// cross(e1, e2)
		float normX = (e1y * e2z - e1z * e2y);
		float normY = (e1z * e2x - e1x * e2z);
		float normZ = (e1x * e2y - e1y * e2x);

		// Plane through vertex 1, solved for Y at the car's XZ (in mesh units)
		float origin = -(normX * out[(vertexBase + 1) * 3] + normY * out[(vertexBase + 1) * 3 + 1] + normZ * out[(vertexBase + 1) * 3 + 2]);
		return -(normX * px + normZ * pz + origin) / normY;
	}

	int pointInQuad(short[] out, int vertexBase, Vec3 carPos) {
		int verticalState;
		// index
		/** 0 ___ 1
		  *  |   |
		  *  |___|
		  * 2     3
		  * **/
		// 0 to 1
		int x0 = (short)(carPos.v[0] * 8) - out[(vertexBase + 0) * 3 + 0];
		int z0 = out[(vertexBase + 1) * 3 + 2] - out[(vertexBase + 0) * 3 + 2];
		int cz0 = (short)(carPos.v[2] * 8) - out[(vertexBase + 0) * 3 + 2];
		int cx0 = out[(vertexBase + 1) * 3 + 0] - out[(vertexBase + 0) * 3 + 0];
		// This is the XZ cross product of (P - A) and (B - A). A negative value means outside.
		// Zero counts as inside, so points on the border are accepted, provided the quad winds in
		// this order.
		verticalState = x0 * z0 - cz0 * cx0;
		if (verticalState < 0) return 0;
		// 1 to 3
		x0 = (short)(carPos.v[0] * 8) - out[(vertexBase + 1) * 3 + 0];
		z0 = out[(vertexBase + 3) * 3 + 2] - out[(vertexBase + 1) * 3 + 2];
		cz0 = (short)(carPos.v[2] * 8) - out[(vertexBase + 1) * 3 + 2];
		cx0 = out[(vertexBase + 3) * 3 + 0] - out[(vertexBase + 1) * 3 + 0];
		verticalState = x0 * z0 - cz0 * cx0;
		if (verticalState < 0) return 0;
		// 3 to 2
		x0 = (short)(carPos.v[0] * 8) - out[(vertexBase + 3) * 3 + 0];
		z0 = out[(vertexBase + 2) * 3 + 2] - out[(vertexBase + 3) * 3 + 2];
		cz0 = (short)(carPos.v[2] * 8) - out[(vertexBase + 3) * 3 + 2];
		cx0 = out[(vertexBase + 2) * 3 + 0] - out[(vertexBase + 3) * 3 + 0];
		verticalState = x0 * z0 - cz0 * cx0;
		if (verticalState < 0) return 0;
		// 2 to 0
		x0 = (short)(carPos.v[0] * 8) - out[(vertexBase + 2) * 3 + 0];
		z0 = out[(vertexBase + 0) * 3 + 2] - out[(vertexBase + 2) * 3 + 2];
		cz0 = (short)(carPos.v[2] * 8) - out[(vertexBase + 2) * 3 + 2];
		cx0 = out[(vertexBase + 0) * 3 + 0] - out[(vertexBase + 2) * 3 + 0];
		verticalState = x0 * z0 - cz0 * cx0;
		if (verticalState < 0) return 0;
		// 1 to 2: picks the triangle half
		x0 = (short)(carPos.v[0] * 8) - out[(vertexBase + 1) * 3 + 0];
		z0 = out[(vertexBase + 2) * 3 + 2] - out[(vertexBase + 1) * 3 + 2];
		cz0 = (short)(carPos.v[2] * 8) - out[(vertexBase + 1) * 3 + 2];
		cx0 = out[(vertexBase + 2) * 3 + 0] - out[(vertexBase + 1) * 3 + 0];

		verticalState = x0 * z0 - cz0 * cx0;
		// The diagonal 1-2 splits the quad. A negative value means the point is in triangle 1,3,2
		// (result 1), otherwise in triangle 0,1,2 (result 2).
		if (verticalState < 0) return 1;
		return 2;
	}

	// Road surface height under carPos; -999999 when there is none.
	// Without a probe height the first matching quad wins; with one, the best
	// surfaceScore wins. hitQuad/hitStrip record the quad that was used.
	float groundHeight(SegmentMask segsToCheck, Vec3 carPos) { return groundHeight(segsToCheck, carPos, Float.NaN); }
	float groundHeight(SegmentMask segsToCheck, Vec3 carPos, float probeY) {
		// NaN marks "no probe". isNaN is needed because NaN never compares equal.
		boolean track = !Float.isNaN(probeY);
		float groundHeight = -999999.0f;
		float bestScore = Float.MAX_VALUE;
		// These locals shadow the fields. The fields change only on a hit, so after a miss they
		// still hold the previous hit.
		int hitQuad = 0;
		int hitStrip = 0;
		for (int m = 0; m < segsToCheck.flags.length; m++) {
			if (segsToCheck.flags[m]) {
				for (int s = 0; s < 7; s++) {
					if (roadMeshes[m].laneSolid[s] == 0) continue;
					short[] out = roadMeshes[m].vertexData;
					for (int index = 0; index < RoadSegmentMesh.sections; index++) {
						// Each strip has sections + 1 rows of two vertices. A quad uses vertices
						// vertexBase to vertexBase + 3.
						int vertexBase = (index * 2) + s * ((RoadSegmentMesh.sections + 1) * 2);
						int triHalf;

						triHalf = pointInQuad(out, vertexBase, carPos);
						if (triHalf != 0) {
							float triHeight = triangleHeight(out, vertexBase, carPos, triHalf) * 0.125f;
							if (!track) {
								// first quad wins
								this.hitQuad = index;
								this.hitStrip = s;
								return triHeight;
							}
							float d = surfaceScore(triHeight, probeY);
							if (d < bestScore) {
								bestScore = d;
								groundHeight = triHeight;
								hitQuad = index;
								hitStrip = s;
							}
						}
					}
				}
			}
		}
		if (groundHeight != -999999.0f) {
			this.hitQuad = hitQuad;
			this.hitStrip = hitStrip;
		}
		return groundHeight;
	}

	// Ranks a candidate surface against the probe height (lower is better):
	// surfaces at most SURFACE_TOL above the probe score SURFACE_TOL - (surface - probe),
	// anything higher ranks after all of them.
	static float surfaceScore(float surface, float probe) {
		float d = surface - probe;
		// For probe 10: surface 12 scores 1, surface 9 scores 4, and surface 14 scores 1e6 + 4.
		// The highest surface at most SURFACE_TOL above the probe wins.
		return d <= SURFACE_TOL ? SURFACE_TOL - d : 1e6f + d;
	}

	float meshHeightAt(RoadSegmentMesh mesh, Vec3 carPos, float probeY) {
		float best = -999999.0f;
		float bestScore = Float.MAX_VALUE;
		short[] out = mesh.vertexData;
		for (int s = 0; s < 7; s++) {
			// Same XZ containment as groundHeight(), solid lanes only
			if (mesh.laneSolid[s] == 0) continue;
			for (int index = 0; index < RoadSegmentMesh.sections; index++) {
				int vertexBase = (index * 2) + s * ((RoadSegmentMesh.sections + 1) * 2);
				int triHalf;

				triHalf = pointInQuad(out, vertexBase, carPos);
				if (triHalf != 0) {
					float triHeight = triangleHeight(out, vertexBase, carPos, triHalf) * 0.125f;
					float d = surfaceScore(triHeight, probeY);
					// Strict < keeps the earliest strip and quad on a tie.
					if (d < bestScore) {
						bestScore = d;
						best = triHeight;
					}
				}
			}
		}
		return best;
	}

	void logRespawn(int seg) {
		long in = Trace.in(333);
		try {
			long now = System.nanoTime();
			// Only the difference is compared, because nanoTime has an arbitrary origin. Calls
			// within 300 ms of the last logged one are dropped.
			if (now - lastRespawnLogAt < 300_000_000L) return;
			lastRespawnLogAt = now;
			RLog.i("mp", "respawn: MY car -> segment " + seg +
					" (wheelsNoSurface=" + wheelsNoSurface +
					", own segment " + car.segmentIndex +
					", raceTime " + race.raceTime + ")");
		} finally {
			Trace.out(333, in);
		}
	}
	// Network player id -> display name of every remote player currently paused
	final LinkedHashMap<Integer, String> mpPausers = new LinkedHashMap<Integer, String>();
	long mpPauseSentAt;

	void mpResetPause() {
		long in = Trace.in(334);
		try {
			mpLocalPaused = false; mpClockFrozen = false;
			mpResumeAt = 0; mpLeaveSince = 0; mpPauseKeysPrev = 0; mpSpectateLeaveArmed = 0;
			// The shared Platform.mpPauseRequest flag is cleared too, so a pending request does
			// not outlive the reset.
			mpPausers.clear();
			bannerText2 = null;
			Platform.mpPauseRequest = false;
		} finally {
			Trace.out(334, in);
		}
	}

	int lastGoodSegment = 5;

	// Pause packet: [8, length, paused flag, player id, name byte count, UTF-16BE name...]
	void mpSendPause(boolean paused) {
		// Names are cut to 16 chars, so the UTF-16BE bytes (at most 32) fit the one-byte count and
		// length fields.
		long _rlTin = Trace.in(335);
		try {
			if (bluetooth == null) {
				return;
			}
			byte[] nm;
			try {
				String n = saveData.playerName != null ? saveData.playerName : "";
				if (n.length() > 16) {
					n = n.substring(0, 16);
				}
				nm = n.getBytes("UTF-16BE");
			} catch (UnsupportedEncodingException e0) {
				RLog.caught("RallyGame.mpSendPause", e0);
				// A failed encoding still sends the pause, just with no name; receivers then show
				// "Player".
				nm = new byte[0];
			}
			byte[] bytes = new byte[5 + nm.length];
			bytes[0] = 8;
			// Length counts everything after itself (flag, id, name count, name), so the whole
			// packet is length + 2 bytes.
			bytes[1] = (byte) (3 + nm.length);
			bytes[2] = (byte) (paused ? 1 : 0);
			// A player's own pause goes out with id 0.
			bytes[3] = 0;
			bytes[4] = (byte) nm.length;
			System.arraycopy(nm, 0, bytes, 5, nm.length);
			bluetooth.sendPacket(bytes, bytes.length);
			RLog.i("mp", "local player " + (paused ? "PAUSED" : "resumed") + " the race");
		} finally {
			Trace.out(335, _rlTin);
		}
	}

	// Repeats the "paused" packet without logging, as a keep-alive while paused
	void mpSendPauseQuiet() {
		long _rlTin = Trace.in(341);

		try {if (bluetooth == null) {
			return;
		}
		byte[] nm;
		try {
			String n = saveData.playerName != null ? saveData.playerName : "";
			if (n.length() > 16) {
				n = n.substring(0, 16);
			}
			nm = n.getBytes("UTF-16BE");
		} catch (UnsupportedEncodingException e) {
			RLog.caught("RallyGame.mpSendPauseQuiet", e);
			nm = new byte[0];
		}
		byte[] bytes = new byte[5 + nm.length];
		bytes[0] = 8;
		bytes[1] = (byte) (3 + nm.length);
		bytes[2] = (byte) 1;
		bytes[3] = 0;
		bytes[4] = (byte) nm.length;
		System.arraycopy(nm, 0, bytes, 5, nm.length);
		bluetooth.sendPacket(bytes, bytes.length);}
		finally{Trace.out(341,_rlTin);}
	}

	/**
	 * Only the host releases a departed player's pause, by sending a resume under their id; a peer
	 * that was not pausing needs nothing.
	 */
	void mpPeerGone(int gid) {
		long _rlTin = Trace.in(336);

		try {String who = mpPausers.remove(gid);
		if (who == null || !isHost) {
			return;
		}
		byte[] bytes = new byte[5];
		bytes[0] = 8;
		bytes[1] = 3;
		bytes[2] = 0;
		bytes[3] = (byte) gid;
		bytes[4] = 0;
		bluetooth.sendPacket(bytes, bytes.length);
		RLog.i("mp", "paused player " + gid + " (" + who + ") is gone: released");}
		finally{Trace.out(336,_rlTin);}
	}

	void mpOnPausePacket(byte[] packet) {
		long _rlTin = Trace.in(337);

		try {int who = packet[3] & 0xff;
		boolean paused = packet[2] != 0;
		// A client ignores a pause carrying its own assigned id, since its local state already
		// tracks it.
		if (!isHost && who != 0 && who == bluetooth.assignedPlayerId()) {
			return;
		}
		String name = "Player";
		try {
			int n = packet[4] & 0xff;
			// The name is read only when it lies inside both the received array and the declared
			// length.
			if (n > 0 && 5 + n <= packet.length && 5 + n <= (packet[1] & 0xff) + 2) {
				name = new String(packet, 5, n, "UTF-16BE").trim();
			}
		} catch (UnsupportedEncodingException e) {
			RLog.caught("RallyGame.mpOnPausePacket", e);
		}
		if (name.length() == 0) {
			name = "Player";
		}
		if (paused) {
			// Keyed by id, so the once-a-second keep-alive overwrites rather than adds; any new
			// pause cancels a running resume countdown.
			mpPausers.put(Integer.valueOf(who), name);
			mpResumeAt = 0L;
		} else {
			mpPausers.remove(Integer.valueOf(who));
		}
		RLog.i("mp", "player " + who + " (" + name + ") " + (paused ? "PAUSED" : "resumed") + ", paused now: " + mpPausers.size() + (mpLocalPaused ? " + me" : ""));}
		finally{Trace.out(337,_rlTin);}
	}

	private String mpPausedNames() {
		long _rlTin = Trace.in(338);
		try {
			StringBuilder sb = new StringBuilder();
			for (String nm : mpPausers.values()) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(nm);
			}
			return sb.toString();
		} finally {
			Trace.out(338, _rlTin);
		}
	}

	void mpSpectateBanner() {
		long _rlTin = Trace.in(339);
		try {
			if (mpPausers.isEmpty()) {
				bannerText2 = null;
				return;
			}
			bannerText = Lang.t("GAME PAUSED");
			bannerText2 = mpPausedNames() + Lang.t(" paused the game. Waiting for players...");
		} finally {
			Trace.out(339, _rlTin);
		}
	}

	// Returns -2 when the race should run normally, otherwise the value updateRace returns
	int mpPauseStep(int keys) {
		long _rlTin = Trace.in(340);
		try {
			long now = System.nanoTime();
			// The pause key acts only on its press edge, so holding it does not flip the pause
			// every frame.
			boolean toggle = (keys & 0x200) != 0 && (mpPauseKeysPrev & 0x200) == 0;
			mpPauseKeysPrev = keys;
			boolean pullRequested = Platform.mpPauseRequest;
			Platform.mpPauseRequest = false;
			// A platform request or a hidden window can only pause, never resume.
			if ((pullRequested || !isShown()) && !mpLocalPaused) {
				toggle = true;
			}
			if (toggle) {
				mpLocalPaused = !mpLocalPaused;
				mpLeaveSince = 0L;
				mpSendPause(mpLocalPaused);
				if (mpLocalPaused) {
					mpResumeAt = 0L;
				}
			}
			// While paused locally, the pause is re-sent at most once per second.
			if (mpLocalPaused && now - mpPauseSentAt > 1000000000L) {
				mpPauseSentAt = now;
				mpSendPauseQuiet();
			}
			boolean anyPaused = mpLocalPaused || !mpPausers.isEmpty();
			if (!anyPaused && !mpClockFrozen) {
				bannerText2 = null;
				return -2;
			}
			if (!mpClockFrozen) {
				mpClockFrozen = true;
				RLog.i("mp", "race frozen at " + race.raceTime);
			}
			// The car is held still, but the opponent link is still serviced; if that fails the
			// race ends with -1.
			car.velocity.v[0] = 0.0F;
			car.velocity.v[1] = 0.0F;
			car.velocity.v[2] = 0.0F;
			if (!updateOpponent(0.0F)) {
				return -1;
			}
			anyPaused = mpLocalPaused || !mpPausers.isEmpty();
			if (anyPaused) {
				mpResumeAt = 0L;
				// Holding brake (0x40) for 2 s while paused leaves; releasing it restarts the
				// hold.
				if (mpLocalPaused && (keys & 0x40) != 0) {
					if (mpLeaveSince == 0L) {
						mpLeaveSince = now;
					}
					if (now - mpLeaveSince >= MP_LEAVE_NANOS) {
						RLog.i("mp", "local player left the race from the pause screen");
						return -1;
					}
				} else {
					mpLeaveSince = 0L;
				}
				bannerText = mpLocalPaused ? Lang.t("PAUSED") : Lang.t("GAME PAUSED");
				if (mpLocalPaused && mpLeaveSince != 0L) {
					bannerText2 = Lang.t("Leaving...");
				} else if (!mpPausers.isEmpty()) {
					bannerText2 = (mpLocalPaused ? Lang.t("You and ") : "") + mpPausedNames() + Lang.t(" paused the game. Waiting for players...");
				} else {
					bannerText2 = Lang.t("Pause again - resume | hold BRAKE 2 s - leave");
				}
				return 0;
			}
			// The 3 s countdown starts once nobody is paused; a new pause clears mpResumeAt and
			// restarts it.
			if (mpResumeAt == 0L) {
				mpResumeAt = now + MP_RESUME_NANOS;
				RLog.i("mp", "all players back, resuming in 3 s");
			}
			long left = mpResumeAt - now;
			if (left > 0L) {
				// Rounds up: 2.1 s left shows 3, 0.4 s shows 1.
				int sec = (int) ((left + 999999999L) / 1000000000L);
				bannerText = Lang.t("Resuming in ") + sec;
				bannerText2 = null;
				return 0;
			}
			// Rebases the clock so raceTime resumes at its frozen value instead of jumping by the
			// pause length.
			startTimeOffset = (int) (currentTime() / 100L) - race.raceTime;
			mpClockFrozen = false;
			mpResumeAt = 0L;
			bannerText = null;
			bannerText2 = null;
			// The opponent packet clock restarts from the resume moment, not from the last packet
			// seen during the freeze.
			lastOpponentPacketAt = System.nanoTime();
			RLog.i("mp", "race resumed at " + race.raceTime);
			return -2;
		} finally {
			Trace.out(340, _rlTin);
		}
	}

	long lastOpponentPacketAt;

    /** Championship ghost toggle; off by default. */
    boolean championshipGhost;
	static final int TOGGLE_GHOST = 99999;
	private byte[] pendingPlayerInfo;
	private int pendingPlayerInfoSender;

	void resetCar(int segmentIndex) {
		long _rlTin = Trace.in(47);
		try {
		// The yaw below reads segment i+1, so valid starts are 0..segmentCount-2; a negative index
		// falls back to lastGoodSegment, a too-high one to the last valid start, both clamped.
		int lastSeg = segmentCount - 2;
		if (segmentIndex < 0 || segmentIndex > lastSeg) {
			RLog.w("mp", "resetCar: segment " + segmentIndex + " out of range 0.." + lastSeg + ", using last good segment " + lastGoodSegment);
			segmentIndex = Math.max(0, Math.min(segmentIndex < 0 ? lastGoodSegment : lastSeg, lastSeg));
		}
		if (race != null && race.mode == 2) {
			logRespawn(segmentIndex);
		}
		resetWheelSpin();
		buildRoadWindow(segmentIndex);
		car.position.set(segments[segmentIndex].startPos);
		// Facing is 180 minus the mean accumulated yaw of this and the next segment.
		car.rotation.v[1] = 180.0f - (segments[segmentIndex].accumYaw + segments[segmentIndex + 1].accumYaw) / 2.0f;

		computeCorners(car.wheelPositions, car.bodyCorners, car.position, car.rotation);

		car.velocity.v[0] = 0.0f;
		car.velocity.v[1] = 0.0f;
		car.velocity.v[2] = 0.0f;
		car.speed = 0.0f;

		int checkIndex;
		float ground;
		for (checkIndex = 0; checkIndex < 4; checkIndex++) {
			findSegments(carMask, car.wheelPositions[checkIndex]);
			ground = groundHeight(carMask, car.wheelPositions[checkIndex], car.position.v[1]);
			// -999999 means no ground was found; that wheel keeps its old height, but its vertical
			// speed is still zeroed.
			if (ground != -999999.0f) {
				car.wheelY[checkIndex] = ground;
				car.prevGroundY[checkIndex] = ground;
			}
			car.wheelVelY[checkIndex] = 0.0f;
		}
		} finally { Trace.out(47, _rlTin); }
	}

	int updateRace(boolean isMainRace) {
		// Returns 0 to keep racing, 1 once finished and finishDelay has run out, 2 on time-up, -1
		// to pause or leave; spectating and the multiplayer pause return their own result.
		long _rlTin = Trace.in(48);
		try {
		int input = readKeys();

		if (spectating) {
			return updateSpectate(isMainRace, input);
		}
		if (race.mode == 2 && isMainRace) {
			int pauseResult = mpPauseStep(input);
			if (pauseResult != -2) {
				return pauseResult;
			}
		}

		float throttleAxisValue = Platform.controllerSteer();
		float accelValue = Platform.controllerThrottle();
		float brakeValue = Platform.controllerBrake();
		int leftKeys = 4;
		int rightKeys = 32;
		int accelKeys = 2;
		int brakeKeys = 64;
		CarDef carDefinition = carDef(race.carIndex);

		float maxSpeed = carDefinition.speed / 10.0f;

		if (!raceFinished) {
			race.raceTime = (int) (currentTime() / 100) - startTimeOffset;
		}

		// fps is floored at 2, so deltatime is at most 5; 30 fps gives 10/30 ≈ 0.33.
		int mappedFps = (int) fps;
		if (mappedFps < 2) {
			mappedFps = 2;
		}
		float deltatime = 10.0f / mappedFps;

		car.velocity.v[0] = 0.0f;
		car.velocity.v[1] = 0.0f;
		car.velocity.v[2] = 0.0f;
		// Steering needs speed above 0.2; the stick has a 0.12 dead zone, keys count as full lock,
		// and steer is capped at ±6 × steerMax.
		if ((input & leftKeys) != 0 && car.speed > 0.2 || throttleAxisValue < -0.12f && car.speed > 0.2) {
			float steerFactor = throttleAxisValue < -0.12f ? Math.max(-1.0f, throttleAxisValue) : -1.0f;
			car.steer += 1.5f * carDefinition.steer * deltatime * steerFactor;
			if (car.steer < -6.0f * carDefinition.steerMax) {
				car.steer = -6.0f * carDefinition.steerMax;
			}
			car.steerLean = -45.0f;
		} else if ((input & rightKeys) != 0 && car.speed > 0.2 || throttleAxisValue > 0.12f && car.speed > 0.2) {
			float steerFactor = throttleAxisValue > 0.12f ? Math.min(1.0f, throttleAxisValue) : 1.0f;
			car.steer += 1.5f * carDefinition.steer * deltatime * steerFactor;
			if (car.steer > 6.0f * carDefinition.steerMax) {
				car.steer = 6.0f * carDefinition.steerMax;
			}
			car.steerLean = -45.0f;
		} else {
			// With no input, steer returns toward 0 at 2.5 per deltatime and stops at 0 without
			// crossing it.
			if (car.steer > 0.0f) {
				car.steer -= 2.5f * deltatime;
				if (car.steer < 0.0f) {
					car.steer = 0.0f;
				}
			} else {
				car.steer += 2.5f * deltatime;
				if (car.steer > 0.0f) {
					car.steer = 0.0f;
				}
			}
			car.steerLean = 0.0f;
		}
		car.rotation.v[1] += car.steer * deltatime;
		// Throttle and brake work only with at least one wheel on the ground.
		if (wheelsAirborne < 4) {
			// After the finish the car is braked to a stop whatever the input.
			if ((input & brakeKeys) != 0 || brakeValue > 0.08f || raceFinished) {
				if (car.speed > -0.0f) {
					float brakePower = brakeValue > 0.08f ? Math.max(0.08f, brakeValue) : 1.0f;
					car.speed -= 0.3 * brakePower * deltatime;
					if (car.speed < 0.0f) {
						car.speed = 0.0f;
					}
				}
			} else if ((!Platform.controllerThrottleActive() ? (saveData.autoAccelOff == 0 || (input & (accelKeys | 0x100)) != 0) : (accelValue > 0.03f || (input & (accelKeys | 0x100)) != 0))
					&& car.speed < maxSpeed) {
				// Without an analog throttle the car accelerates by itself unless autoAccelOff is
				// set; gain scales with (maxSpeed - speed), so speed nears maxSpeed ever more
				// slowly.
				float accelPower = Platform.controllerThrottleActive() && accelValue > 0.03f ? accelValue : 1.0f;
				car.speed += 0.25 * carDefinition.accel * (maxSpeed - car.speed) / 10 * accelPower * deltatime;
				if (car.speed > maxSpeed) {
					car.speed = maxSpeed;
				}
			}
			// Two or more wheels off road drag speed down, but not below 1.0.
			if (wheelsOffRoad > 1 && car.speed > 1.0f) {
				car.speed -= 0.14 * deltatime / carDefinition.grip;
				if (car.speed < 1.0f) {
					car.speed = 1.0f;
				}
			}

			long vibrateNowMs;
			// Rumble fires at most every 500 ms, with strength from 24 to 60 by speed; half of
			// maxSpeed gives 24 + 18 = 42.
			if (wheelsOffRoad > 0 && lastVibrateTime < (vibrateNowMs = System.currentTimeMillis()) - 500) {
				lastVibrateTime = vibrateNowMs;

				if (saveData.vibrationOff == 0 && Platform.supportsVibration()) {
					int rampPercent = (int) (36.0f * Math.min(1.0f, car.speed / Math.max(0.1f, maxSpeed)));
					vibrate(35, 24 + rampPercent);
				}
			}
		}
		if (car.speed > maxSpeed) {
			car.speed = maxSpeed;
		}

		// Yaw 0 moves toward -z, yaw 90 toward +x.
		car.velocity.v[0] += Math.sin(car.rotation.v[1] * 3.141592653589793 / 180.0) * car.speed;
		car.velocity.v[2] -= Math.cos(car.rotation.v[1] * 3.141592653589793 / 180.0) * car.speed;

		car.position.v[0] += car.velocity.v[0] * deltatime;
		car.position.v[2] += car.velocity.v[2] * deltatime;

		if (ghostOn() && ghostRecorder != null && !raceFinished) {
			ghostRecorder.recordPose(ghostMs(), car, false);
		}

		computeCorners(car.wheelPositions, car.bodyCorners, car.position, car.rotation);

		findSegments(carMask, car.bodyCorners[0]);
		addSegments(carMask, car.bodyCorners[1]);
		addSegments(carMask, car.bodyCorners[2]);
		addSegments(carMask, car.bodyCorners[3]);
		car.segmentIndex = firstSegment(carMask, car.position, car.position.v[1], car.segmentIndex);

		if (resolveCollisions(carMask) > 0) {
			if (saveData.vibrationOff == 0 && Platform.supportsVibration()) {
				float collisionImpact = lastCollisionDepth / Math.max(0.05f, deltatime);
				impactVibrate(collisionImpact, maxSpeed);
			}
		}

		updateWheels(deltatime);

		if (!raceFinished) {
			updateCamera(8.0f);
		}

		findSegments(cameraMask, cameraState.position);
		int camSeg = firstSegment(cameraMask, cameraState.position, car.position.v[1]);
		if (camSeg >= 0) {
			cameraState.segmentIndex = camSeg;
			buildRoadWindow(cameraState.segmentIndex);
		}

		float cosy;
		float siny;
		this.forward = (cosy = (float) Math.cos(Math.toRadians(this.cameraState.yaw - 90.0F))) * this.segments[this.cameraState.segmentIndex].startDir.v[0] + (siny = (float) Math.sin(Math.toRadians(this.cameraState.yaw - 90.0F))) * this.segments[this.cameraState.segmentIndex].startDir.v[2] > 0.0F;
		float carX = (float) Math.sin(Math.toRadians(car.rotation.v[1]));
		float carZ = -(float) Math.cos(Math.toRadians(car.rotation.v[1]));
		// Off the track the direction counts as right, so no wrong-way banner shows.
		boolean carDirOk = car.segmentIndex >= 0 && car.segmentIndex < segmentCount ? carX * this.segments[car.segmentIndex].startDir.v[0] + carZ * this.segments[car.segmentIndex].startDir.v[2] > 0.0F : true;

		if (raceFinished) {
			if (race.mode == 2 && opponentFinishTime < 0) {
				if (opponentPresent) {
					spectateWait++;

					// In multiplayer the finisher waits for an opponent still racing, then
					// spectates once nearly stopped or after about 6 s of frames.
					if (car.speed <= 0.3f || spectateWait > fps * 6) {
						beginSpectate();
						return 0;
					}
				}
			} else if (finishDelay <= 0) {
				return 1;
			} else {
				finishDelay--;
			}
		} else {
			// checkpoints[] is read only while fewer than 4 are passed, because the fourth sets
			// raceFinished.
			if (car.segmentIndex >= 0 && checkpoints[race.checkpointsPassed] == car.segmentIndex) {
				saveData.savedFps = (int) fps;

				if (targetTime < 0) {
					splitText = formatTime(race.raceTime);
					splitColor = -86;
				} else {
					// The target is split evenly: with targetTime 1200 the second checkpoint
					// expects 600; over shows red, under green.
					int deltaMs = race.raceTime - targetTime * (race.checkpointsPassed + 1) / 4;

					if (deltaMs > 0) {
						splitText = "+" + formatTime(deltaMs);
						splitColor = 0x00FF0000;
					} else {
						splitText = "-" + formatTime(-deltaMs);
						splitColor = 0x0000FF00;
					}
				}
				splitTimer = (int) (fps * 2);
				race.checkpointsPassed++;

				if (race.checkpointsPassed >= 4) {
					sound.play(4);

					if (ghostOn() && ghostRecorder != null) {
						ghostFinishMs = ghostMs();
						ghostRecorder.recordPose(ghostFinishMs, car, true);
					}
					raceFinished = true;

					// About 2/3 s of frames pass before 1 is returned.
					finishDelay = (int) (fps * 2 / 3);

					if (race.mode == 2) {
						// Finish packet: type 5, payload length 4, race time
						netBuffer[0] = 5;
						netBuffer[1] = 4;
						writeInt(race.raceTime, netBuffer, 2);

						bluetooth.sendPacket(netBuffer, 6);
					}
				} else {
					sound.play(0);
				}
			}
		}
		if (race.raceTime > 30) {
			bannerText = carDirOk ? null : Texts.wrongWay;
		}

		if (race.raceTime >= 3000) {
			bannerText = Texts.timeIsUp;

			long endMs;
			// Blocks here while still drawing, so the time-up banner is seen before 2 is returned.
			for (endMs = currentTime() + 1000; currentTime() < endMs;) {
				renderFrame();
			}
			return 2;
		}
		boolean carOnTrack = car.segmentIndex >= 0 && car.segmentIndex < segmentCount;
		// Only a spot with every wheel on a surface, past the first four segments and before the
		// last, becomes a respawn point.
		if (wheelsNoSurface == 0 && car.segmentIndex >= 4 && car.segmentIndex < segmentCount - 1) {
			this.lastGoodSegment = car.segmentIndex;
		}
		if (wheelsNoSurface > 1) {
			resetCar(carOnTrack ? car.segmentIndex : this.lastGoodSegment);
			carOnTrack = false;
		}
		if (carOnTrack && rearWheelsOffRoad >= 2) {
			if (offRoadSide == -1 && segments[car.segmentIndex].profileEnd == 7
					|| offRoadSide == 1 && segments[car.segmentIndex].profileStart == 7) {
				resetCar(car.segmentIndex);
			}
		}
		// The car is never left on segments 0..3; it is put back at 5.
		if (car.segmentIndex >= 0 && car.segmentIndex < 4) {
			resetCar(5);
		}
		if (race.mode == 2 && !updateOpponent(deltatime)) {
			return -1;
		}
		// Only modes 0 and 1 keep a resumable copy of the state, and only until the finish.
		if (!raceFinished && race.mode >= 0 && race.mode <= 1 && !testDrive) {
			saveData.savedCars[race.mode].copyFrom(car);
			saveData.savedCameras[race.mode].copyFrom(cameraState);
			saveData.savedRaces[race.mode].copyFrom(race);
		}

		if (!isMainRace) {
			return 0;
		}

		// The multiplayer pause was handled by mpPauseStep above.
		if (race.mode == 2) {
			return 0;
		}

		if (!isShown()) {
			paused = true;
		}

		if ((input & 0x200) != 0 || paused) {
			return -1;
		}
		return 0;
		} finally { Trace.out(48, _rlTin); }
	}

	// Little-endian 32-bit write
	void writeInt(int value, byte[] buffer, int offset) {
		buffer[offset + 0] = (byte) (value >> 0 & 0xFF);
		buffer[offset + 1] = (byte) (value >> 8 & 0xFF);
		buffer[offset + 2] = (byte) (value >> 16 & 0xFF);
		buffer[offset + 3] = (byte) (value >> 24 & 0xFF);
	}

	// Little-endian 32-bit read
	int readInt(byte[] buffer, int offset) {
		// (b + 256) % 256 turns each signed byte into 0..255 before shifting.
		return (buffer[offset + 0] + 256) % 256 << 0
				| (buffer[offset + 1] + 256) % 256 << 8
				| (buffer[offset + 2] + 256) % 256 << 16
				| (buffer[offset + 3] + 256) % 256 << 24;
	}

    void writeFixed(float f, byte[] buffer, int offset) {
        // Fixed point with 14 fractional bits, written little-endian: 1.5f becomes 24576, bytes
        // 0x00 0x60 0x00 0x00. Fractions truncate toward zero, and magnitudes past 131072 saturate
        // in the int cast.
        int v = (int) (f * 16384.0f);
        buffer[offset + 0] = (byte) ((v >> 0) & 255);
        buffer[offset + 1] = (byte) ((v >> 8) & 255);
        buffer[offset + 2] = (byte) ((v >> 16) & 255);
        buffer[offset + 3] = (byte) ((v >> 24) & 255);
    }

    float readFixed(byte[] buffer, int offset) {
        int v = 0;
        // Adding 256 and taking the remainder turns a signed byte into 0..255. The top byte
        // shifted by 24 brings the sign back, so negative values round-trip.
        v += ((buffer[offset + 0] + 256) % 256) << 0;
        v += ((buffer[offset + 1] + 256) % 256) << 8;
        v += ((buffer[offset + 2] + 256) % 256) << 16;
        v += ((buffer[offset + 3] + 256) % 256) << 24;
        return v / 16384.0f;
    }

    boolean updateOpponent(float f) {
        long _tp=Trace.in(49);
        try{
            long now = currentTime();
            if (now > nextSyncTime) {
            // State packet: byte 0 is the type, byte 1 the payload length, and the payload starts
            // at byte 2. It holds x, z, yaw and x/z velocity as fixed point, race time at 22 and
            // ping at 26, and is sent at most every 50 ms.
            netBuffer[0] = 4;
            netBuffer[1] = 26;
            writeFixed(car.position.v[0], netBuffer, 2);
            writeFixed(car.position.v[2], netBuffer, 6);
            writeFixed(car.rotation.v[1], netBuffer, 10);
            writeFixed(car.velocity.v[0], netBuffer, 14);
            writeFixed(car.velocity.v[2], netBuffer, 18);
            writeInt(race.raceTime, netBuffer, 22);
            // Ping travels as 16 bits and 65535 means not measured yet, so real values are capped
            // at 65534.
            int ping = multiplayerPingMs < 0 ? 65535 : Math.min(multiplayerPingMs, 65534);
            netBuffer[26] = (byte) (ping & 255);
            netBuffer[27] = (byte) ((ping >> 8) & 255);
            netBuffer[1] = 26;
            bluetooth.sendPacket(netBuffer, 28);
            nextSyncTime = now + 50;
        }
        if (now > nextMultiplayerPingAt) {
            netBuffer[0] = 17;
            netBuffer[1] = 4;
            multiplayerPingSequence++;
            writeInt(multiplayerPingSequence, netBuffer, 2);
            multiplayerPingSentAt = System.nanoTime();
            bluetooth.sendPacket(netBuffer, 6);
            nextMultiplayerPingAt = now + 500;
        }
        if (multiplayerPingSentAt != 0) {
            // Either this polled arrival or a type 18 reply below closes the pending ping. The
            // first one clears multiplayerPingSentAt, and the other is then skipped.
            long arrival = bluetooth.pongArrival(isHost ? Math.max(0, opponentSender) : 0, multiplayerPingSequence);
            if (arrival > 0) {
                multiplayerPingMs = (int) Math.max(0, (arrival - multiplayerPingSentAt) / 1000000L);
                multiplayerPingSentAt = 0;
            }
        }
        // The receive loop overwrites netBuffer, so the outgoing packets above must be sent first.
        // At most 96 packets are drained per frame, so a burst cannot stall the frame.
        for (int i = 0; i < 96 && bluetooth.receivePacket(netBuffer); i++) {
            lastOpponentPacketAt = System.nanoTime();
            switch (netBuffer[0]) {
                case 0:
                    // A host that knows its opponent treats packets from any other sender id as
                    // coming from extra players.
                    if (isHost && opponentSender > 0 && bluetooth.lastSenderId != opponentSender) {
                        // a different player left the race, not the opponent
                        mpPeerGone(bluetooth.lastSenderId);
                        break;
                    }
                    bannerText = Texts.connectionLost;
                    renderFrame();
                    sleep(500);
                    return false;
                case 1:
                    if (isHost && opponentSender > 0 && bluetooth.lastSenderId != opponentSender) {
                        // a different player left the race, not the opponent
                        mpPeerGone(bluetooth.lastSenderId);
                        break;
                    }
                    return false;
                case 4: {
                    if (isHost && opponentSender > 0 && bluetooth.lastSenderId != opponentSender) {
                        // state sent by an extra player
                        if ((netBuffer[1] & 0xFF) >= 20) applyExtraState(bluetooth.lastSenderId, netBuffer, 2);
                        break;
                    }
                    // Fewer than 20 payload bytes cannot hold position, yaw and velocity, so the
                    // packet is dropped. 24 bytes add race time and 26 add ping.
                    if ((netBuffer[1] & 0xFF) < 20) break;
                    float newX = readFixed(netBuffer, 2);
                    float newZ = readFixed(netBuffer, 6);
                    float difX = newX - opponentPosition.v[0];
                    float difZ = newZ - opponentPosition.v[2];
                    float jumpDist2 = difX * difX + difZ * difZ;
                    // 900 is a squared distance, so this logs jumps of more than 30 units.
                    if (jumpDist2 > 900 && opponentCorrFrames <= 0) {
                        RLog.i("mp", "opponent car jumped " + (int) Math.sqrt(jumpDist2) + " units (it respawned?)");
                    }
                    opponentRotation.v[1] = readFixed(netBuffer, 10);
                    opponentVelocity.v[0] = readFixed(netBuffer, 14);
                    opponentVelocity.v[2] = readFixed(netBuffer, 18);
                    // Received velocity is clamped to 2% above the opponent car's speed over 10. x
                    // and z are scaled together, so the direction is kept.
                    float maxSpeed = (carDef(opponentCar).speed / 10.0f) * 1.02f;
                    float vspeed = (float) Math.sqrt(opponentVelocity.v[0] * opponentVelocity.v[0]
                                                   + opponentVelocity.v[2] * opponentVelocity.v[2]);
                    if (vspeed > maxSpeed && vspeed > 0) {
                        float f4 = maxSpeed / vspeed;
                        opponentVelocity.v[0] *= f4;
                        opponentVelocity.v[2] *= f4;
                    }
                    if ((netBuffer[1] & 0xFF) >= 24) {
                        opponentRaceTime = readInt(netBuffer, 22);
                    }
                    if ((netBuffer[1] & 0xFF) >= 26) {
                        int pingValue = (netBuffer[26] & 0xFF) | ((netBuffer[27] & 0xFF) << 8);
                        opponentPingMs = pingValue == 65535 ? -1 : pingValue;
                    }
                    // lead the reported position by an amount scaled with the measured ping
                    float leadSpeed = Math.min(Math.max(multiplayerPingMs, 0), 200) / 200f;
                    float targetX = newX + opponentVelocity.v[0] * leadSpeed;
                    float targetZ = newZ + opponentVelocity.v[2] * leadSpeed;
                    float difX2 = targetX - opponentPosition.v[0];
                    float difZ2 = targetZ - opponentPosition.v[2];
                    // Off by more than 30 units: snap, which leaves zero correction below.
                    // Otherwise the gap is closed in equal steps over 4 frames.
                    if (difX2 * difX2 + difZ2 * difZ2 > 900) {
                        opponentPosition.v[0] = targetX;
                        opponentPosition.v[2] = targetZ;
                    }
                    opponentCorrFrames = 4;
                    opponentCorrection.v[0] = (targetX - opponentPosition.v[0]) / opponentCorrFrames;
                    opponentCorrection.v[2] = (targetZ - opponentPosition.v[2]) / opponentCorrFrames;
                    // Dead reckoning goes on for about one second of frames after the last state
                    // packet.
                    opponentExtrapFrames = (int) fps;
                    break;
                }
                case 5:
                    if (isHost && opponentSender > 0 && bluetooth.lastSenderId != opponentSender) {
                        RemoteCar remote5 = extraFor(bluetooth.lastSenderId);
                        if (remote5 != null) {
                            remote5.finishTime = readInt(netBuffer, 2);
                            RLog.i("mp", "extra player " + remote5.id + " finished: " + remote5.finishTime);
                        }
                        break;
                    }
                    opponentRaceTime = opponentFinishTime = readInt(netBuffer, 2);
                    break;
                case 6:
                    // player info sent by an extra player
                    if (isHost && opponentSender > 0 && bluetooth.lastSenderId != opponentSender)
                        applyPlayerInfo(netBuffer, bluetooth.lastSenderId);
                    break;
                case 9:
                    // relayed position of some other player
                    if ((netBuffer[1] & 0xFF) >= 21) applyExtraState(netBuffer[2] & 0xFF, netBuffer, 3);
                    break;
                case 11:
                    applyRelayedInfo(netBuffer);
                    break;
                case 12: {
                    RemoteCar remote12 = extraFor(netBuffer[2] & 0xFF);
                    if (remote12 != null && (netBuffer[1] & 0xFF) >= 5) {
                        remote12.finishTime = readInt(netBuffer, 3);
                        RLog.i("mp", "extra player " + remote12.id + " finished: " + remote12.finishTime);
                    }
                    break;
                }
                case 8:
                    mpOnPausePacket(netBuffer);
                    break;
                // Ping request: answered by changing the type to 18 and echoing the same six
                // bytes, sequence included.
                case 17:
                    netBuffer[0] = 18;
                    bluetooth.sendPacket(netBuffer, 6);
                    break;
                case 18:
                    // Only the reply to the latest sequence counts, so pongs for earlier pings are
                    // ignored.
                    if (readInt(netBuffer, 2) == multiplayerPingSequence && multiplayerPingSentAt != 0) {
                        long elapsed = System.nanoTime() - multiplayerPingSentAt;
                        multiplayerPingMs = (int) Math.max(0, elapsed / 1000000L);
                        multiplayerPingSentAt = 0;
                    }
                    break;
            }
        }
        // Silence is tolerated for 10 s normally and 90 s while anyone is paused. Both the local
        // timestamp and the link's own silence counter must exceed the limit. lastOpponentPacketAt
        // is refreshed by any packet, including those from extras.
        boolean isPaused = mpLocalPaused || mpClockFrozen || !mpPausers.isEmpty();
        long connectionDeadline = isPaused ? 90000000000L : 10000000000L;
        if (System.nanoTime() - lastOpponentPacketAt > connectionDeadline
                && bluetooth.silentNanos(isHost ? Math.max(0, opponentSender) : 0) > connectionDeadline) {
            RLog.w("mp", "no packets from opponent for " + (connectionDeadline / 1000000000L) + " s, connection lost");
            bannerText = Texts.connectionLost;
            renderFrame();
            sleep(500);
            return false;
        }
        if (opponentExtrapFrames > 0) {
            opponentPosition.v[0] = opponentPosition.v[0] + opponentVelocity.v[0] * f;
            opponentPosition.v[2] = opponentPosition.v[2] + opponentVelocity.v[2] * f;
            opponentExtrapFrames--;
        }
        if (opponentCorrFrames > 0) {
            opponentPosition.v[0] = opponentPosition.v[0] + opponentCorrection.v[0];
            opponentPosition.v[2] = opponentPosition.v[2] + opponentCorrection.v[2];
            opponentCorrFrames--;
        }
        updateExtras(f, isPaused);
        updateOpponentGround();
        return true;
        }finally{Trace.out(49,_tp);}
    }

    int spectateTargetCount() {
        long _tp=Trace.in(352);
        try{
            // Target 0 is the opponent. Extras count only once seen, in the insertion order of
            // extras.
            int totalCount = opponentPresent ? 1 : 0;
            for (RemoteCar visCar : extras.values()) {
                if (visCar.seen) totalCount++;
            }
            return totalCount;
        }finally{Trace.out(352,_tp);}
    }

    RemoteCar watchedExtra() {
        long _tp=Trace.in(353);
        try{
            // Index 0 watches the opponent and index k picks the k-th seen extra. An index past
            // the seen extras yields null, which the watched* getters treat as the opponent.
            if (spectateIndex <= 0) return null;
            int seenCount = 0;
            for (RemoteCar visCar : extras.values()) {
                if (!visCar.seen) continue;
                seenCount++;
                if (seenCount == spectateIndex) return visCar;
            }
            return null;
        }finally{Trace.out(353,_tp);}
    }

    Vec3 watchedPos() {
        RemoteCar visCar = watchedExtra();
        return visCar != null ? visCar.pos : opponentPosition;
    }

    Vec3 watchedRot() {
        RemoteCar visCar = watchedExtra();
        return visCar != null ? visCar.rot : opponentRotation;
    }

    String watchedName() {
        long _tp=Trace.in(354);
        try{
            RemoteCar visCar = watchedExtra();
            return visCar != null ? visCar.name : (opponentName == null ? Lang.t("Player 2") : opponentName);
        }finally{Trace.out(354,_tp);}
    }

    boolean allFinished() {
        long _tp=Trace.in(355);
        try{
            // A negative finish time means not finished. Extras not yet seen do not hold the race
            // open.
            if (opponentFinishTime < 0) return false;
            for (RemoteCar visCar : extras.values()) {
                if (visCar.seen && visCar.finishTime < 0) return false;
            }
            return true;
        }finally{Trace.out(355,_tp);}
    }

    int nearestSegment(Vec3 carPos) {
        long _tp=Trace.in(252);
        try{
            // Compares squared distances to segment start points. Returns -1 when segmentCount is
            // 0.
            int bestIndex = -1;
            float bestDist = Float.MAX_VALUE;
            for (int i = 0; i < segmentCount; i++) {
                float difX = segments[i].startPos.v[0] - carPos.v[0];
                float difY = segments[i].startPos.v[1] - carPos.v[1];
                float difZ = segments[i].startPos.v[2] - carPos.v[2];
                float dist = difX * difX + difY * difY + difZ * difZ;
                if (dist < bestDist) {
                    bestDist = dist;
                    bestIndex = i;
                }
            }
            return bestIndex;
        }finally{Trace.out(252,_tp);}
    }

    // moves the camera to the road segment nearest the watched car
    private void relocateToWatched() {
        long _tp=Trace.in(253);
        try{
            // Cleared so that camera height and mouse offsets start fresh for the newly watched
            // car.
            cameraBaseHeightInitialized = false;
            mouseYawOffset = 0;
            mouseCameraPitch = 0;
            int idx = nearestSegment(watchedPos());
            if (idx >= 0) {
                cameraState.segmentIndex = idx;
                buildRoadWindow(idx);
            }
            updateOpponentGround();
        }finally{Trace.out(253,_tp);}
    }

    // camera and road window follow the car that is being watched
    private void followWatchedCar() {
        long _tp=Trace.in(254);
        try{
            updateCamera(8.0f);
            findSegments(cameraMask, cameraState.position);
            // The watched car's height picks among overlapping segments. With none under the
            // camera, the nearest segment start is used.
            int newIdx = firstSegment(cameraMask, cameraState.position, watchedPos().v[1]);
            if (newIdx < 0) newIdx = nearestSegment(watchedPos());
            if (newIdx >= 0) {
                cameraState.segmentIndex = newIdx;
                buildRoadWindow(newIdx);
            }
            if (cameraState.segmentIndex >= 0 && cameraState.segmentIndex < segmentCount) {
                // forward is true when the camera heading, yaw - 90 degrees in the x/z plane,
                // points along the segment's start direction.
                float cyaw2 = (float) Math.cos(Math.toRadians(cameraState.yaw - 90));
                float syaw2 = (float) Math.sin(Math.toRadians(cameraState.yaw - 90));
                forward = cyaw2 * segments[cameraState.segmentIndex].startDir.v[0]
                        + syaw2 * segments[cameraState.segmentIndex].startDir.v[2] > 0;
            }
        }finally{Trace.out(254,_tp);}
    }

    void beginSpectate() {
        long _tp=Trace.in(255);
        try{
            spectating = true;
            Platform.spectating = true;
            spectateIndex = 0;
            // Seeding with the current keys keeps a key that is held on entry from counting as a
            // press.
            spectateKeysPrev = readKeys();
            car.speed = 0;
            car.velocity.v[0] = car.velocity.v[1] = car.velocity.v[2] = 0;
            relocateToWatched();
            followWatchedCar();
            RLog.i("race", "spectating " + opponentName);
        }finally{Trace.out(255,_tp);}
    }

    void endSpectate() {
        long _tp=Trace.in(256);
        try{
            spectating = false;
            spectateWait = 0;
            spectateKeysPrev = 0;
            Platform.spectating = false;
        }finally{Trace.out(256,_tp);}
    }

    // returns 0 keep spectating, 1 race over, -1 connection lost or player left
    int updateSpectate(boolean allowPause, int keys) {
        long _tp=Trace.in(257);
        try{
            int fpsI = (int) fps;
            // fps is floored at 2 so the step f = 10 / fps stays at or below 5. At 20 fps f is
            // 0.5, so over one second extrapolation moves 10 times the velocity.
            if (fpsI < 2) fpsI = 2;
            float f = 10 / (float) fpsI;
            // Edge detection: only keys not held on the previous call count as presses.
            int pressed = keys & ~spectateKeysPrev;
            spectateKeysPrev = keys;
            int targets = spectateTargetCount();
            if (targets > 1 && (pressed & 0x24) != 0) {
                // 0x20 steps forward and 0x04 steps back. Adding targets - 1 is one step back
                // modulo targets: with 3 targets, index 0 goes to 2.
                spectateIndex = (spectateIndex + ((pressed & 0x20) != 0 ? 1 : targets - 1)) % targets;
                relocateToWatched();
            }
            if (allFinished()) {
                // finishDelay counts the frames still shown after everyone has finished.
                if (finishDelay <= 0) return 1;
                finishDelay--;
            }
            car.velocity.v[0] = car.velocity.v[1] = car.velocity.v[2] = 0;
            if (!updateOpponent(f)) return -1;
            followWatchedCar();
            bannerText = null;
            mpSpectateBanner();
            if (allowPause) {
                long now = System.nanoTime();
                boolean wantPause = (keys & 0x200) != 0 && (mpPauseKeysPrev & 0x200) == 0;
                mpPauseKeysPrev = keys;
                if (wantPause) {
                    // Two pause presses within 2 s leave spectating. A press after the window
                    // re-arms it.
                    if (mpSpectateLeaveArmed != 0 && now - mpSpectateLeaveArmed < 2000 * 1000000L) return -1;
                    mpSpectateLeaveArmed = now;
                }
                if (mpSpectateLeaveArmed != 0 && now - mpSpectateLeaveArmed < 2000 * 1000000L)
                    bannerText2 = Lang.t("Press pause again to leave");
                return 0;
            }
            return 0;
        }finally{Trace.out(257,_tp);}
    }

    void placeCamera() {
        long _tp=Trace.in(50);
        try{
            updateCamera(8.0f);
            findSegments(cameraMask, cameraState.position);
            cameraState.segmentIndex = firstSegment(cameraMask, cameraState.position, car.position.v[1]);
            // No segment under the camera falls back to segment 0, so buildRoadWindow gets a
            // non-negative index.
            if (cameraState.segmentIndex < 0) cameraState.segmentIndex = 0;
            buildRoadWindow(cameraState.segmentIndex);
            computeCorners(car.wheelPositions, car.bodyCorners, car.position, car.rotation);
        }finally{Trace.out(50,_tp);}
    }

    String formatTime(int raceTime100) {
        // Input is in tenths of a second: 754 gives 1:15:4 and 45 gives 4:5. Under a minute the
        // seconds are not padded.
        if (raceTime100 < 0) return "-:-";
        int tenths = raceTime100 % 10;
        int seconds = (raceTime100 / 10) % 60;
        int minutes = raceTime100 / 600;
        if (minutes <= 0) return seconds + ":" + tenths;
        if (seconds < 10) return minutes + ":0" + seconds + ":" + tenths;
        return minutes + ":" + seconds + ":" + tenths;
    }

    void drawRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y, 1, h);
        // The bottom edge is one pixel wider than w, so the outline covers (w+1) x (h+1) pixels,
        // corner included.
        g.fillRect(x, y + h, w + 1, 1);
        g.fillRect(x + w, y, 1, h);
    }

    void drawPanel(Graphics g, int x, int y, int w, int h) {
        // The translucent fill is clipped to the panel, then the clip is reset to the whole canvas
        // for the borders. The black border sits one pixel outside the white one.
        g.setClip(x, y, w, h);
        g.fillRectAlpha(x, y, w, h, 0x55FFFFFF);
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        drawRect(g, x, y, w, h);
        g.setColor(0);
        drawRect(g, x - 1, y - 1, w + 2, h + 2);
    }

    /*==================================================================
        Info screens (race intro, results)
      ==================================================================*/

    /** Draws the intro/results panel; the footer text blinks. */
    void drawInfoScreen(Graphics g) {
// Layout runs only while infoLaidOut is false. Later frames skip it and redraw the already
// laid-out footer in the current blink color, so footerLines and footerPadding keep their defaults
// then.
long idx = Trace.in(51);
try {
        int footerLines = 2;
        int footerPadding = 3;
        if(! infoLaidOut) {
            // Measure the footer first to know how many lines it needs
            layoutText(footerPadding, 0, width - footerPadding * 2, height, infoFooter, true);
            footerLines = totalTextLines;
            // A footer longer than three lines drops the side padding for the final layout. The
            // measuring pass above still used padding 3.
            if(footerLines > 3) footerPadding = 0;
        }
        final int padding = 3;
        fontBold.stringWidth("3. ");
        // Results rows take two small lines each (label, then time), so the results height works
        // out to footerLines bold lines plus 2 * infoRows small lines. Example: bold 12, small 10,
        // two footer lines, five rows gives 24 + 100 = 124. The intro height is footerLines + 2
        // bold lines (title and track name).
        int fullHeight = fontBoldHeight * (footerLines + 3) + fontSmallHeight * infoRows;
        int listHeight;
        if(introMode) listHeight = fullHeight - (fontSmallHeight * infoRows + fontBoldHeight);
        else listHeight = fullHeight - fontBoldHeight * 3 + fontSmallHeight * infoRows;
        int hideSubtitle = 1;
        // A panel taller than the screen loses one bold line of height.
        if(listHeight > height) {
            listHeight -= fontBoldHeight;
            hideSubtitle = 1;
        }
        int selTop;
        int listTop = selTop = (height - listHeight) / 2;
        if(! infoLaidOut) {
            // The panel frame extends 2 pixels around the text and is clamped to the screen.
            int si = listTop - 2;
            int sh = listHeight + 4;
            if(si < 0) si = 0;
            if(sh > height - 1) sh = height - 1;
            drawPanel(g, padding - 1, si, width - padding * 2, sh);
            g.setFont(fontBold);
            if(introMode) {
                drawText(g, 0, listTop, infoTitle, -86, 5);
                listTop += fontBoldHeight;
                drawText(g, 3, listTop,
                    MapLibrary.nameOf(race.trackIndex),
                    -1, 5);
                listTop += fontBoldHeight;
            }
            if(! introMode) {
                if(hideSubtitle == 0) {
                    drawText(g, 0, listTop, infoSubtitle, -86, 5);
                    listTop += fontBoldHeight;
                }
                g.setFont(fontSmall);
                for(int ri = 0; ri < infoRows; ri++) {
                    String ss = Localization.getFormatted(
                        31,
                        new String[] { "" + (ri + 1), infoNames[ri] });
                    // In right-to-left text the time comes before the string 32 label, and a
                    // different alignment flag is passed.
                    if(Texts.rightToLeft) {
                        String rs = formatTime(infoTimes[ri])
                            + " " + Localization.getString(32);
                        drawText(g, padding + 3, listTop, ss,
                            -86, 9);
                        listTop += fontSmallHeight;
                        drawText(g, padding + 3, listTop, rs,
                            -1, 9);
                    } else {
                        String rs = Localization.getString(32)
                            + " " + formatTime(infoTimes[ri]);
                        drawText(g, padding + 3, listTop, ss, -86, 1);
                        listTop += fontSmallHeight;
                        drawText(g, padding + 3, listTop, rs, -1, 1);
                    }
                    listTop += fontSmallHeight;
                }
            }
            // Footer text at the bottom of the panel
            layoutText(footerPadding, selTop + listHeight - fontBoldHeight * footerLines,
                    width - footerPadding * 2,
                    selTop + listHeight, infoFooter, true);
            infoLaidOut = true;
        }
        // Cycles 0..5, so the footer holds each color for three frames.
        blinkCounter = (blinkCounter + 1) % 6;
        int footerColor = blinkCounter < 3 ? 9764863 : 37549;
        g.setFont(fontBold);
        drawTextBlock(g, footerColor);
}finally{Trace.out(51,idx);}
    }

    /** Gathers the players or records for the intro screen and optionally waits for a key. */
    int showRaceIntro(boolean allowStart) {
long idx = Trace.in(52);
try {
        introMode = true;
        if(race.mode == 1
           || race.mode == 3) {
            if(race.mode == 3)
                infoTitle = Lang.t("Ghost Race");
            else
                infoTitle = Texts.timeTrial;
            infoSubtitle = Texts.highScores;
            infoRows = 5;
            if(MapLibrary.isCustom(race.trackIndex)) {
                String[] bn = MapLibrary.bestNames(race.trackIndex);
                int[] bt =
                    MapLibrary.bestTimes(race.trackIndex);
                for(int ii = 0; ii < 5; ii++) {
                    infoNames[ii] = bn[ii];
                    infoTimes[ii] = bt[ii];
                }
            } else {
                for(int ii = 0; ii < 5; ii++) {
                    infoNames[ii] = saveData.bestNames[ii][race.trackIndex];
                    infoTimes[ii] = saveData.bestTimes[ii][race.trackIndex];
                }
            }
        } else if(race.mode == 0) {
            infoTitle = Texts.championship;
            infoSubtitle = Texts.opponents;
            infoRows = 5;
            // The first four rows are opponent reference times. The fifth is the player with -1,
            // an empty slot that insertScore always fills.
            for(int ii = 0; ii < infoRows - 1; ii++) {
                infoNames[ii] = Texts.playerNames[ii];
                infoTimes[ii] = refTime(race.trackIndex, ii);
            }
            infoNames[4] = saveData.playerName; infoTimes[4] = -1;
        } else {
            infoTitle = Texts.multiplayer;
            infoSubtitle = Texts.playersLabel;
            infoRows = 2;
            infoNames[0] = saveData.playerName; infoTimes[0] = -1;
            infoNames[1] = opponentName; infoTimes[1] = -1;
        }
        // With an active ghost, or in mode 3, the target is the replay's finish time (-1 without a
        // replay). Otherwise it is the top row of the table just filled.
        targetTime = (ghostOn() && ghostPlayback != null)
                     || race.mode == 3
                ? (ghostPlayback != null ? ghostPlayback.finishTime
                   : -1)
                : infoTimes[0];
        menuSlide = 0;
        infoLaidOut = false;
        infoFooter = Texts.pressToStart;
        // Mode 2 never waits for input and returns 1 at once.
        if(allowStart && race.mode != 2) {
            int saved = screenMode;
            screenMode = 4;
            // Polled once before the loop so pointer state from before this screen is not taken as
            // a start tap.
            int[] r = new int[4];
            pollPointerEvents(r);
            while(true) {
                int keys = pollNewKeys();
                // Bit 0x200 cancels with -1. Any other key or a tap (pointer bit 2) starts with 1.
                // Both paths restore screenMode first.
                if((keys & 0x200) != 0) {
                    screenMode = saved;
                    return - 1;
                }
                if((pollPointerEvents(r)&2)!=0) keys = 1;
                if(keys != 0) {
                    screenMode = saved;
                    return 1;
                }
                renderFrame();
            }
        }
        return 1;
}finally{Trace.out(52,idx);}
    }

    /** Inserts the race time into the time trial records and saves them. */
    void recordTimeTrial() {
long idx = Trace.in(53);
try {
        // Mode is switched to 1 only so showRaceIntro loads the time trial records. It is then
        // reset to 0, the only mode this is called from.
        race.mode = 1;
        showRaceIntro(false);
        insertScore();
        if(MapLibrary.isCustom(race.trackIndex)) {
            MapLibrary.setBest(race.trackIndex, infoNames, infoTimes);
        } else {
            for(int ii = 0; ii < 5; ii++) {
                saveData.bestNames[ii][race.trackIndex] = infoNames[ii];
                saveData.bestTimes[ii][race.trackIndex] = infoTimes[ii];
            }
            saveData.save();
        }
        race.mode = 0;
}finally{Trace.out(53,idx);}
    }

    /** Finishes the race: records the score and shows the results. */
    void showRaceEnd() {
long idx = Trace.in(54);
try {
        RLog.i("race", "race END: mode=" + race.mode + " track=" + race.trackIndex
            + " car=" + race.carIndex + " time=" + race.raceTime
            + " checkpoints=" + race.checkpointsPassed);
        int saved = screenMode;
        introMode = false;
        int place = insertScore();
        switch(race.mode) {

        case 0:
            // Places 3 and 4 share the last medal message. Row 4 starts empty, so place is never 5
            // here.
            if(place > 3) place = 3;
            infoFooter = Texts.medalMessages[place];
            break;

        case 1:
            infoFooter = Texts.placeMessages[place];
            if(MapLibrary.isCustom(race.trackIndex)) {
                MapLibrary.setBest(race.trackIndex, infoNames, infoTimes);
            } else {
                for(int ii = 0; ii < 5; ii++) {
                    saveData.bestNames[ii][race.trackIndex] = infoNames[ii];
                    saveData.bestTimes[ii][race.trackIndex] = infoTimes[ii];
                }
                saveData.save();
            }
            break;

        case 2: {
            // Results of all players sorted by finish time
            ArrayList<Object[]> ar = new ArrayList<Object[]>();
            ar.add(new Object[] {saveData.playerName, race.raceTime, Boolean.TRUE});
            ar.add(new Object[] {opponentName != null ? opponentName : Lang.t("Player 2"),
                                 opponentFinishTime, Boolean.FALSE});
            for(RemoteCar rc : extras.values()) {
                if(rc.finishTime >= 0)
                    ar.add(new Object[] {rc.name != null ? rc.name : Lang.t("Player ") + (rc.id + 1),
                                         rc.finishTime, Boolean.FALSE});
            }
            // Collections.sort is stable, so on a tie the local player, added first, ranks ahead.
            // Remote players keep the insertion order of extras.
            Collections.sort(ar, new Comparator<Object[]>() {
                public int compare(Object[] a, Object[] b) {
                    return ((Integer)a[1]).intValue() - ((Integer)b[1]).intValue();
                }
            });
            // At most five rows are shown, the size of the info arrays.
            int count = ar.size() < infoNames.length ? ar.size() : infoNames.length;
            for(int ii = 0; ii < count; ii++) {
                infoNames[ii] = (String)ar.get(ii)[0];
                infoTimes[ii] = ((Integer)ar.get(ii)[1]).intValue();
            }
            infoRows = count;
            // The footer only tells whether the local player won.
            infoFooter = Texts.placeMessages[((Boolean)ar.get(0)[2]).booleanValue() ? 0 : 1];
            break;
        }
        default:
            break;
        }
        menuSlide = 0;
        infoLaidOut = false;
        screenMode = 4;
        snapshotKeys();
        // The results stay up for 3 seconds regardless of input.
        long t = currentTime() + 3000;
        while(currentTime() < t) renderFrame();
        screenMode = saved;
        boolean custom = MapLibrary.isCustom(race.trackIndex);
        if(race.mode == 1) {
            if(! custom) {
                updateMedals(race.trackIndex,
                             campaignPlaceForTime(race.trackIndex,
                                                  race.raceTime));
            }
        } else if(race.mode == 2) {
            saveTrackHighScore();
            if(! custom) {
                updateMedals(race.trackIndex,
                             campaignPlaceForTime(race.trackIndex,
                                                  race.raceTime));
            }
        }
        // The championship medal uses the table place. The time is then also entered into the time
        // trial records, which overwrites the info table.
        if(race.mode == 0)
            updateMedals(race.trackIndex, place);
        if(race.mode == 0)
            recordTimeTrial();
}finally{Trace.out(54,idx);}
    }

    /** Inserts the player's race time into the info table; returns its place (5 if none). */
    int insertScore() {
// Walks from the last row up. Each row the time beats, or an empty row (-1), is shifted down one
// and replaced by the player, so the player ends in the best such row and the last row drops.
// Example: [50,60,70,-1,-1] with 65 gives [50,60,65,70,-1], returning 2. Returns 5 when nothing is
// beaten.
long idx = Trace.in(55);
try {
        int rank = 5;
        for(int ii = 5 - 1; ii >= 0; ii--) {
            if(infoTimes[ii] < 0 || race.raceTime < infoTimes[ii]) {
                if(ii < 5 - 1) {
                    infoNames[ii + 1] = infoNames[ii];
                    infoTimes[ii + 1] = infoTimes[ii];
                }
                infoNames[ii] = saveData.playerName;
                infoTimes[ii] = race.raceTime;
                rank = ii;
            }
        }
        return rank;
}finally{Trace.out(55,idx);}
    }

    /** Reference time for a place: par times for add-on tracks, defaults otherwise. */
    int refTime(int trackIndex, int place) {
long idx = Trace.in(731);
try {
        if(MapLibrary.isCustom(trackIndex))
            return MapLibrary.parTimes(MapLibrary.byId(trackIndex),
                                       segmentCount)[place];
        return saveData.defaultTime(trackIndex, place);
}finally{Trace.out(731,idx);}
    }

    /** Maps a race time to a campaign place (0..4) against the reference times. */
    private int campaignPlaceForTime(int trackIndex, int time) {
// Counts the first four reference times that the time does not beat. Example: references
// 60,70,80,90 and time 75 give place 2. Faster than all gives 0.
long idx = Trace.in(56);
try {
        int place = 0;
        for(int ii = 0; ii < 4; ii++) {
            if(time >= refTime(trackIndex, ii)) place++;
        }
        return place;
}finally{Trace.out(56,idx);}
    }

    /** Records a finished multiplayer race into the per-track high-score table. */
    private void saveTrackHighScore() {
long idx = Trace.in(57);
try {
        int track = race.trackIndex;
        if(MapLibrary.isCustom(track)) {
            if(race.raceTime < 0) return;
            // The copies are edited and then handed back through setBest.
            String[] nm = MapLibrary.bestNames(track).clone();
            int[] tt = MapLibrary.bestTimes(track).clone();
            int place = -1;
            for(int ii = 0; ii < 5; ii++) {
                if(tt[ii] < 0 || race.raceTime < tt[ii]) {
                    place = ii;
                    break;
                }
            }
            if(place < 0) return;
            for(int ii = 5 - 1; ii > place; ii--) {
                tt[ii] = tt[ii - 1];
                nm[ii] = nm[ii - 1];
            }
            tt[place] = race.raceTime;
            nm[place] = saveData.playerName;
            MapLibrary.setBest(track, nm, tt);
            return;
        }
        // Built-in records exist only for tracks 0..11.
        if(track < 0 || track >= 12) return;
        if(race.raceTime < 0) return;
        int place = -1;
        for(int ii = 0; ii < 5; ii++) {
            if(race.raceTime < saveData.bestTimes[ii][track]) {
                place = ii;
                break;
            }
        }
        if(place < 0) return;
        for(int ii = 5 - 1; ii > place; ii--) {
            saveData.bestTimes[ii][track] = saveData.bestTimes[ii - 1][track];
            saveData.bestNames[ii][track] = saveData.bestNames[ii - 1][track];
        }
        saveData.bestTimes[place][track] = race.raceTime;
        saveData.bestNames[place][track] = saveData.playerName;
        saveData.save();
}finally{Trace.out(57,idx);}
    }

    /** Applies a medal and performs cascading unlocks (tracks, cars). */
    void updateMedals(int trackId, int place) {
long idx = Trace.in(58);
try {
        // Number of leading tracks each car requires
        int[] carLock = { -1, 5 - 1, 9 - 1, 13 - 1 };
        // Worst medal allowed on those tracks for each car
        int[] maxPlace = { -1, 2, 1, 0 };
        // Lower values are better medals, and only places 0..2 earn one.
        if(place > 2) return;

        if(MapLibrary.isCustom(trackId)) {
            MapLibrary.setMedal(trackId, place);
            return;
        }

        if(trackId < 0 || trackId >= 12) return;
        // A medal only ever improves. An equal or worse place changes nothing and skips the save.
        if(saveData.trackMedals[trackId] <= place) return;
        saveData.trackMedals[trackId] = place;

        // 4 marks a locked track and 3 an unlocked one without a medal. A track opens when the
        // previous one has a medal. A track opened in this pass holds 3, so unlocks do not chain
        // within one call.
        for(int ii = 1; ii < 12; ii++)
            if(saveData.trackMedals[ii] == 4
                && saveData.trackMedals[ii - 1] <= 2) {
                saveData.trackMedals[ii] = 3;
                showMessage(Texts.trackUnlocked,
                            Texts.trackNames[ii]);
            }

        for(int ii = 1; ii < 4; ii++)
            if(saveData.carLocks[ii] == 1) {
                boolean locked = false;
                for(int track = 0; track < carLock[ii]; track++)
                    if(saveData.trackMedals[track] > maxPlace[ii])
                        locked = true;
                if(! locked) {
                    saveData.carLocks[ii] = 0;
                    showMessage(Texts.carUnlocked,
                                Texts.carNames[ii]);
                    // Unlocking car 3 needs place 0 on all twelve tracks.
                    if(ii == 3) {
                        showMessage(Texts.goodJob,
                                    Texts.youAreChampion);
                    }
                }
            }
        saveData.save();
}finally{Trace.out(58,idx);}
    }

    /*==================================================================
        Message boxes
      ==================================================================*/

    void drawMessage(Graphics g) {
long idx = Trace.in(59);
try {
        final int padding = 3;
        // The box is six bold lines high. Title and text are centered on it two lines apart.
        final int boxHeight = 3 * (fontBoldHeight * 2);
        final int boxTop = (height - boxHeight) / 2;
        // The world is drawn behind the box only once track content is loaded.
        if(skyImage != null && roadMeshes != null)
            drawWorld(g);
        drawPanel(g, padding - 1, boxTop - 3,
            width - 2 * padding, boxHeight + 6);
        int td = ((height - 3 * fontBoldHeight) / 2);
        g.setFont(fontBold);
        drawText(g, 0, td, messageTitle,
            -86, 0x5);
        drawText(g, 0, td += 2 * fontBoldHeight, messageText,
            0xffffff, 0x5);
}finally{Trace.out(59,idx);}
    }

    void showMessage(String title, String text) {
long idx = Trace.in(60);
try {
        int saved = screenMode;
        messageTitle = title;
        messageText = text;
        long t = currentTime() + 3000;
        screenMode = 6;
        // do-while guarantees at least one frame. The call blocks for about 3 seconds, then
        // restores the previous screen mode.
        do renderFrame(); while(currentTime() < t);
        screenMode = saved;
}finally{Trace.out(60,idx);}
    }

    /*==================================================================
        Track / car selection menus
      ==================================================================*/

    /** First track with the highest medal value below the locked state. */
    int lastUnlockedTrack() {
long idx = Trace.in(61);
try {
        int track = 0;
        int place = 0;
        // The strict comparison keeps the earliest track on ties. The result is 0 when no unlocked
        // track has a value above 0.
        for(int ii = 0; ii < 12; ii++)
            if(saveData.trackMedals[ii] < 4)
                if(saveData.trackMedals[ii] > place) {
                    place = saveData.trackMedals[ii];
                    track = ii;
                }
        return track;
}finally{Trace.out(61,idx);}
    }

    /** Ghost is on in ghost races and in championship races with the toggle set. */
    boolean ghostOn() {
        return race.mode == 3
           || (race.mode == 0 && championshipGhost);
    }

    /** Shows the track menu and returns the chosen track index. */
    int trackMenu(int defaultIndex, boolean medalCups) {
long idx = Trace.in(62);
try {
        int focus = -1;
        for(;;) {
            // Choosing the ghost toggle flips it and reopens the menu with focus kept on the
            // toggle. Any other result is returned.
            int r = trackMenuOnce(defaultIndex, medalCups, focus);
            if(r != TOGGLE_GHOST) return r;
            championshipGhost = !championshipGhost;
            RLog.i("ghost", "Championship ghost " + (championshipGhost ? "ON" : "OFF"));
            focus = TOGGLE_GHOST;
        }
}finally{Trace.out(62,idx);}
    }

    private int trackMenuOnce(int defaultIndex, boolean medalCups, int focusCommand) {
long idx = Trace.in(62);
try {
        if(medalCups)
            defaultIndex = lastUnlockedTrack();
        beginMenu(Texts.selectTrack);
        if(race.mode == 0)
            addMenuItem(Lang.t("Ghost: ") + (championshipGhost ? Lang.t("ON") : Lang.t("OFF")),
                TOGGLE_GHOST);
        List addOnTracks = MapLibrary.menuMaps();
        if(race.mode != 0) {
            // Add-on tracks first outside the championship
            for(AddonPack t : (List<AddonPack>) addOnTracks)
                addIconMenuItem(t.name,
                    medalCups
                        ? cupImages[MapLibrary.medalOf(
                               MapLibrary.idOf(t))]
                        : null,
                    MapLibrary.idOf(t), false);
            if(! addOnTracks.isEmpty() && !medalCups)
                defaultIndex = MapLibrary.idOf((AddonPack) addOnTracks.get(0));
        }
        for(int ii = 0; ii < 12; ii++) {
            int mi = saveData.trackMedals[ii];
            // Cup images are indexed by the medal value 0..4. Values above 3 (locked) mark the
            // item locked.
            if(medalCups)
                addIconMenuItem(Texts.trackNames[ii], cupImages[mi],
                    ii, saveData.trackMedals[ii] > 3);
            else
                addIconMenuItem(Texts.trackNames[ii], null,
                    ii, saveData.trackMedals[ii] > 3);
        }
        if(race.mode == 0) {
            // Add-on tracks after the built-in ones in the championship
            for(AddonPack t : (List<AddonPack>) addOnTracks)
                addIconMenuItem(t.name,
                    cupImages[MapLibrary.medalOf(
                                  MapLibrary.idOf(t))],
                    MapLibrary.idOf(t), false);
        }
        // A focus command from a reopened menu overrides the default selection.
        return runMenu(focusCommand >= 0 ? focusCommand : defaultIndex);
}finally{Trace.out(62,idx);}
    }

    /** Shows the car menu and returns the chosen car index. */
    int carMenu(boolean medalCups) {
long idx = Trace.in(63);
try {
    int savedCar = 0;
    refreshLocalCars();
    beginMenu(Texts.selectCar);
    // At most 32 entries. Indices 0..3 are built-in cars and later ones add-on cars, which are
    // never locked.
    for(int car = 0; car < localCars.size() && car < 32; car++) {
        if(car >= 4) {
            // Add-on car
            addIconMenuItem(localCars.get(car).name, null, car, false);
            continue;
        }
        // The lock flag only applies when medalCups is set.
        addIconMenuItem(Texts.carNames[car], null, car,
            saveData.carLocks[car] > 0 && medalCups);
        // The initial selection ends on the highest-indexed unlocked built-in car.
        if(saveData.carLocks[car] == 0)
            savedCar = car;
    }
    showCarPreview = 1;
    menuStyle = 1;

    carPreviewYaw = 0;

    // Starts the preview rotation clock from now, so the first frame does not jump.
    carPreviewLastNanos = System.nanoTime();

    return runMenu(savedCar);
}finally{Trace.out(63,idx);}
    }

    /**
     * -1 means no forced track; set only while a test drive runs.
     */
    int forcedTrack = -1;

    /**
     * Multiplayer lobby: waits until every player is ready, then runs a 5 s countdown.
     * Returns false when cancelled or when the connection is lost.
     */
    boolean syncStart() {
        long __t=Trace.in(64);try{
        int oldMode = screenMode;
                beginMenu(Lang.t("Multiplayer Lobby"));
                addMenuItem("", 0);
                showLeftSoftkey = false;
                showRightSoftkey = false;
                showTextBlock = 1;
                showTitleBackground = 0;
                showArrows = false;
                menuSlide = 0;
                menuWaitMode = 0;
                visibleRows = 0;
                scrollOffset = 0;
                selectedIndex = 0;
                screenMode = 2;
                bluetooth.resetLobby();
                pendingPlayerInfo=null;
                boolean localReady = false;
                boolean peerReady = false, countdownStarted = false;
                long nextReadySend = 0, countdownEnd = 0, nextStartSend = 0,
                        nextPlayerInfoSend = 0;
                // Seeded from the current key state so a key still held from the previous menu
                // does not ready the player at once.
                int previousReadyKey = isSpaceDown() || Platform.controllerReadyDown() ? 1 : 0;
                int[] touchEvents = new int[4];
                // Discards taps made before the lobby opened.
                pollPointerEvents(touchEvents);
                boolean countdownActive = false;
                int lastShownLocal = -1, lastShownPeer = -1, lastShownCountdown = -1;
                int readyPeers = 0, playerCount = 1, lastShownReadyPeers = -1,
                        lastShownPlayerCount = -1, connectedPeers = -1;
                while (true) {
                    long now = System.nanoTime();
                    // Frame-edge SPACE: requires release before it can ready.
                    int readyNow = isSpaceDown() || Platform.controllerReadyDown() ? 1 : 0;
                    if (readyNow != 0 && previousReadyKey == 0 && !localReady) {
                        localReady = true;
                        RLog.i("mp","local player READY (key)");
                    }
                    previousReadyKey=readyNow;
                    // A fresh tap readies, never unreadies.
                    if ((pollPointerEvents(touchEvents) & 2) != 0 && !localReady) {
                        localReady = true;
                        RLog.i("mp","local player READY (tap)");
                    }
                    int pressed = pollNewKeys();
                    // This key cancels the lobby and restores the previous screen mode.
                    if ((pressed & 0x200) != 0) {
                        screenMode = oldMode;
                        return false;
                    }
                    // Ready is re-sent every 250 ms, because the host may have missed an earlier
                    // copy.
                    if (localReady && now >= nextReadySend) {
                        netBuffer[0] = 7;
                        netBuffer[1] = 1;
                        netBuffer[2] = 1;
                        bluetooth.sendPacket(netBuffer, 3);
                        nextReadySend = now + 250_000_000L;
                    }
                    while (bluetooth.receivePacket(netBuffer)) {
                        int type = netBuffer[0] & 0xff;
                        // Lobby packets are laid out as type 7, a payload length in byte 1, then a
                        // command in byte 2: 1 ready, 2 start, 3 ready and player counts, 4 cancel
                        // countdown. Packets whose length byte is 0 are ignored.
                        if (type == 7
                                && (netBuffer[1] & 0xff) >= 1) {
                            int lobbyCommand = netBuffer[2] & 0xff;
                            RLog.i("mp","lobby packet command=" + lobbyCommand + " from sender " + bluetooth.lastSenderId + " (localReady=" + localReady + ", remoteReady=" + peerReady + ")");
                            if (lobbyCommand == 1) {
                                if (isHost) bluetooth.markReady(bluetooth.lastSenderId);
                                else peerReady = true;
                            } else if (lobbyCommand == 2
                                    && localReady) {
                                if (!countdownStarted) {
                                    countdownStarted = true;
                                    countdownEnd = now + 5_000_000_000L;
                                    RLog.i("mp","START received, countdown 5s");
                                }
                            } else if (lobbyCommand == 3
                            && (netBuffer[1] & 0xff) >= 3) {
                                readyPeers = netBuffer[3] & 0xff;
                                playerCount = netBuffer[4] & 0xff;
                            } else if (lobbyCommand == 4) {
                                countdownStarted = countdownActive = false;
                                countdownEnd = 0;
                            }
                        } else if (type == 6) {
                            // Player info can arrive while still in the lobby; keep it for
                            // exchangePlayerInfo.
                            pendingPlayerInfo = Arrays.copyOf(netBuffer,
                                    Math.min(netBuffer.length,
                                            (netBuffer[1] & 0xff) + 2));
                            pendingPlayerInfoSender = bluetooth.lastSenderId;
                            RLog.i("mp","lobby: stored early player info from sender " + bluetooth.lastSenderId);
                        } else if (type == 0 || type == 1) {
                            // A guest leaves the lobby when the host goes; the host keeps
                            // waiting when a guest goes.
                            RLog.w("mp","lobby: peer " + bluetooth.lastSenderId + " sent type " + type + " (" + (type == 0 ? "connection lost" : "left") + ")");
                            // A sender id of 0 or less ends the lobby for the host as well.
                            // Otherwise the host drops any countdown and keeps waiting for the
                            // remaining peers.
                            if (!isHost || bluetooth.lastSenderId <= 0) {
                                screenMode = oldMode;
                                return false;
                            }
                            peerReady = false;
                            countdownActive = countdownStarted = false;
                            countdownEnd = 0;
                        }
                    }
                    if (isHost) {
                        peerReady = bluetooth.allConnectedPeersReady();
                        readyPeers = bluetooth.readyPeerCount()
                                + (localReady ? 1 : 0);
                        playerCount = bluetooth.playerCount();
                        // If a peer stops being ready mid-countdown, the host broadcasts command 4
                        // so every guest also stops counting.
                        if (countdownActive && !peerReady) {
                            netBuffer[0] = 7;
                            netBuffer[1] = 1;
                            netBuffer[2] = 4;
                            bluetooth.sendPacket(netBuffer, 3);
                            countdownActive = countdownStarted = false;
                            countdownEnd = 0;
                        }
                        // START is repeated every 250 ms while the countdown runs so a lost packet
                        // does not leave a guest waiting. Guests start their own 5 s only on the
                        // first copy.
                        if (countdownActive && now >= nextStartSend) {
                            netBuffer[0] = 7;
                            netBuffer[1] = 1;
                            netBuffer[2] = 2;
                            bluetooth.sendPacket(netBuffer, 3);
                            nextStartSend = now + 250_000_000L;
                        }
                        if (now >= nextPlayerInfoSend) {
                            netBuffer[0] = 7;
                            netBuffer[1] = 3;
                            netBuffer[2] = 3;
                            netBuffer[3] = (byte)readyPeers;
                            netBuffer[4] = (byte)playerCount;
                            bluetooth.sendPacket(netBuffer, 5);
                            nextPlayerInfoSend = now + 250_000_000L;
                        }
                    }
                    // Without the countdownActive check, START would be re-sent and the 5 s
                    // restarted on every frame.
                    if (isHost && localReady && peerReady && !countdownActive) {
                        netBuffer[0] = 7;
                        netBuffer[1] = 1;
                        netBuffer[2] = 2;
                        bluetooth.sendPacket(netBuffer, 3);
                        countdownActive = countdownStarted = true;
                        RLog.i("mp","host: everyone ready, sending START, countdown 5s");
                        countdownEnd = now + 5_000_000_000L;
                    }
                    int localReadyState = localReady ? 1 : 0;
                    int peerReadyState = peerReady ? 1 : 0;
                    // Rounds the remaining time up to whole seconds: 4.2 s left shows 5 and 0.3 s
                    // shows 1, and once the end has passed Math.max keeps it at 0 rather than
                    // going negative.
                    int countdownSeconds = countdownStarted ? (int)Math.max(0, (countdownEnd - now + 999_999_999L) / 1_000_000_000L) : -1;
                    // A guest always counts exactly one connection, the host.
                    int currentConnectedPeers = isHost ? bluetooth.connectedPeerCount() : 1;
                    if (currentConnectedPeers != connectedPeers) {
                        connectedPeers = currentConnectedPeers;
                        lastShownLocal = -1; // force a repaint of the text
                    }
                    // The text is laid out again only when a shown value changes.
                    if (localReadyState != lastShownLocal
                            || peerReadyState != lastShownPeer
                            || countdownSeconds != lastShownCountdown
                            || readyPeers != lastShownReadyPeers
                            || playerCount != lastShownPlayerCount) {
                        String readyCountLine = isHost
                                ? Lang.t("Players ready: ")
                                        + (readyPeers) + " / "
                                        + (playerCount)
                                : Lang.t("Players ready: ")
                                        + (readyPeers) + " / "
                                        + Math.max(1, playerCount);
                        boolean waitingForGuests = isHost
                                && bluetooth.connectedPeerCount() < 1;
                        layoutText(2,barHeight+2,width-5,height-barHeight-3, (localReady?Lang.t("You: READY"):Lang.t("You: press SPACE or tap to get ready")) + "|"+readyCountLine + (countdownStarted?Lang.t("|Race starts in ")+countdownSeconds+"...":waitingForGuests?Lang.t("|Waiting for another player to join..."):Lang.t("|The race starts when everyone is ready")), true);
                        lastShownLocal = localReadyState;
                        lastShownPeer = peerReadyState;
                        lastShownCountdown = countdownSeconds;
                        lastShownReadyPeers = readyPeers;
                        lastShownPlayerCount = playerCount;
                    }
                    if (countdownStarted && now >= countdownEnd) {
                        RLog.i("mp","countdown finished, starting race");
                        screenMode = oldMode;
                        return true;
                    }
                    redrawBackground = true;
                    renderFrame();
                }
        }finally{Trace.out(64,__t);}

    }

    void drainNetwork() {
        while (bluetooth.receivePacket(netBuffer)) sleep(10);
    }

    /**
     * Player record layout: type 6, length, car index, name byte count, the name in UTF-16BE, and,
     * from the host, the player count. Returns false only for records shorter than 4 bytes.
     */
    boolean applyPlayerInfo(byte[] data, int sender) {
        long __t=Trace.in(240);try{
        if (data == null || data.length < 4) return false;
        byte car = data[2];
        // Car indices outside 0..3 fall back to car 0.
        if (car < 0 || car >= 4) car = 0;
        int nameLength = data[3] & 0xff;
        String name;
        // The name length is capped at the bytes actually present after the header.
        try {name = new String(data,4,Math.min(nameLength,Math.max(0,data.length-4)),"UTF-16BE");} catch(Exception ignored) {RLog.caught("RallyGame.exchangePlayerInfo",ignored);name="??? fel";}
        // A guest files every record under id 0, the host's slot.
        int id = isHost ? sender : 0;
        // On the host, the first player to announce becomes the main opponent and any other sender
        // goes into extras.
        if (isHost && opponentPresent && opponentSender != id) {
            RemoteCar extra = extraFor(id);
            if (extra != null) {
                extra.name = name.trim().length()==0?extra.name:name.trim();
    extra.stockCar = car;
                // Only stock car indices are replaced by the announced car.
                if (extra.car < 1000) extra.car = car;
            }
        } else {
            opponentCar = car;
    stockOpponentCar = car;
            opponentName = name;
         // The start slot is assigned only for the first record, so a repeated record does not
         // move a car already placed.
         if (!opponentPresent) slotPosition(id, opponentPosition);
            opponentSender = id;
            opponentPresent = true;
        }
        mpInfoGot.add(id);
        // Guests read the host's player count appended after the name.
        if (!isHost && (data[1]&0xff) >= 3+nameLength && 4+nameLength < data.length)
            mpInfoTotal = data[4+nameLength]&0xff;
        return true;
        }finally{Trace.out(240,__t);}
    }

    /**
     * Sends this player's car index and name and collects the other players' records.
     * Returns false when the connection is lost.
     */
    boolean exchangePlayerInfo() {
        long __t=Trace.in(65);try{
        byte[] nameBytes;
        try {
            nameBytes = saveData.playerName.getBytes("UTF-16BE");
        } catch (Exception e) {
            RLog.caught("RallyGame.exchangePlayerInfo", e);
            nameBytes = new byte[2];
        }
        // The host appends the player count after the name.
        int qualityBytes=isHost?1:0;
        // For the name "Bob", 6 name bytes: a host payload is 11 bytes with a length byte of 9,
        // and a guest payload is 10 bytes with a length byte of 8.
        byte[] payload = new byte[4+nameBytes.length+qualityBytes];
        payload[0] = 6;
        payload[1] = (byte)(2+nameBytes.length+qualityBytes); // car(1) + name_len(1) + name + player count
        payload[2] = (byte)(race.carIndex >= 0 && race.carIndex < 4 ? race.carIndex : 0);
        payload[3] = (byte)nameBytes.length;
        System.arraycopy(nameBytes,0,payload,4,nameBytes.length);
        if (isHost) {
            payload[4+nameBytes.length]=(byte)bluetooth.playerCount();
        }
        // Cleared before the first send so that only records from this exchange count toward
        // completion.
        mpInfoGot.clear(); mpInfoTotal=-1;
        bluetooth.sendPacket(payload,payload.length);
        long deadline = System.currentTimeMillis()+20000L;
        // Re-announce periodically so late players also get this record.
        long resendAt=System.currentTimeMillis()+500L;
        long completeAt=0;
        while (System.currentTimeMillis() < deadline) {
            long nowMs=System.currentTimeMillis();
            // A record kept from the lobby is applied first so it is not lost.
            if(pendingPlayerInfo!=null){
                byte[] early=pendingPlayerInfo; pendingPlayerInfo=null;
                applyPlayerInfo(early,pendingPlayerInfoSender);
            }
            if(nowMs>=resendAt){ bluetooth.sendPacket(payload,payload.length); resendAt=nowMs+500L; }
            if (bluetooth.receivePacket(netBuffer)) {
                int packetType=netBuffer[0]&0xff;
                if(packetType==6){ applyPlayerInfo(netBuffer,bluetooth.lastSenderId); }
                else if(packetType==11){ applyRelayedInfo(netBuffer); }
                else if(packetType==0||packetType==1){
                    // A guest gives up on any disconnect. The host gives up only when no main
                    // opponent is known yet or the main opponent itself leaves.
                    if(!isHost||opponentSender<=0||bluetooth.lastSenderId==opponentSender)return false;
                }
                // Drain all pending packets before checking completion.
                continue;
            }
            // The host needs one record per connected peer. mpInfoTotal includes the guest itself,
            // so a guest in a 4-player race needs 3 records.
            boolean complete = isHost
                    ? bluetooth.connectedPeerCount()>0&&mpInfoGot.size()>=bluetooth.connectedPeerCount()
                    : mpInfoTotal>0&&mpInfoGot.size()>=mpInfoTotal-1;
            if(complete&&completeAt==0)completeAt=nowMs;
            // Wait a little longer once complete so that late packets still get through.
            if(completeAt!=0&&nowMs-completeAt>=1500L)return true;
            sleep(20);
        }
        RLog.w("mp","player info: "+mpInfoGot.size()+" received, expected "+(isHost?bluetooth.connectedPeerCount():mpInfoTotal-1));
        // After 20 s without completion, the race still goes ahead if at least the main opponent
        // is known.
        return opponentPresent;
        }finally{Trace.out(65,__t);}
    }

    /** Short 3D fly-in before the countdown. */
    void introSweep() {
        placeCamera();
        // Eleven frames with camera steps from 18 down to 8.
        for (int t = 18; t >= 8; t--) {
            updateCamera(t);
            renderFrame();
        }
    }

    void prepareRace(boolean keepTimer) {
        long __t=Trace.in(66);try{
        if (keepTimer) {
            // Resumed race: rebuild the road around the car and keep the race time.
            buildRoadWindow(car.segmentIndex);
            // Chosen so that currentTime()/100 minus the offset equals the saved raceTime again.
            // For example, 5000 minus 3800 gives 1200.
            startTimeOffset = (int) (currentTime()/100L) - race.raceTime;
        } else {
            car = new CarState();
            cameraState = new CameraState(); 
            cameraState.position.v[0] = 0; cameraState.position.v[1] = 5; cameraState.position.v[2] = 0;
            cameraState.yaw = 180;
            resetCar(5);
            opponentWheelPts = new Vec3[]{new Vec3(),new Vec3(),new Vec3(),new Vec3()};
        }
    endSpectate();
      mpResetPause();
        if (race.mode == 2) {
            multiplayerPingMs=opponentPingMs=-1; multiplayerPingSentAt=0;
            nextMultiplayerPingAt=0;
            // The main opponent and extras are rebuilt from the coming player info, so earlier
            // races leave nothing behind.
            opponentPresent = false; extras.clear();
            // Default positions until the players' info arrives.
            opponentRotation.set(car.rotation);
            slotPosition(myPlayerId(), car.position);
            // The opponent's default slot is 1 on the host and 0 on a guest.
            slotPosition(isHost ? 1 : 0, opponentPosition);
            opponentCorrFrames = 0;
        }
        lastGoodSegment = 5;
        wheelsNoSurface = wheelsOffRoad = wheelsAirborne = 0;
        splitTimer = 0;
        raceFinished = false; finishDelay = 0;
        }finally{Trace.out(66,__t);}
    }

    /** Main race loop; restores the platform state when the race ends. */
    int raceLoop() {
        long __t=Trace.in(67);try{
        highFps = true;
        try { return raceLoopImpl(); }
        finally { highFps = false; Platform.mpRace = false; mpResetPause(); Platform.setMouseLookActive(false); }
        }finally{Trace.out(67,__t);}
    }

    int raceLoopImpl() {
        long __t=Trace.in(68);try{
        mouseYawOffset = 0.0f; mouseCameraPitch = 0.0f;
        Platform.consumeCameraZoomDelta();
        cameraBaseHeightInitialized = false;
        racing = true;
        Platform.mpRace=race.mode==2;
        int result;
        do {
            long frameStart = System.nanoTime();
            // 0 means keep racing. -1 is returned as is, 1 is a finish, and 2 is a quit that
            // invalidates the saved game.
            result = updateRace(true);
            Platform.recordPerformance(6, System.nanoTime() - frameStart);
            if (result == 0) renderFrame();
        } while (result == 0);
        endSpectate();
        switch (result) {
            case -1:
                return -1;
            case 1:
                racing = false;
                if (race.mode==0 && championshipGhost) finishGhostRecord();
                // Mode 3 is a ghost race: it saves the ghost and score and skips the race end
                // screen.
                if (race.mode==3) {
                    finishGhostRecord();
                    saveTrackHighScore();
                    updateMedals(race.trackIndex, campaignPlaceForTime(race.trackIndex, race.raceTime));
                    showMessage(Lang.t("Ghost Race"),
                            ghostRecordBeaten ? Lang.t("New track ghost saved: ")+formatTime(race.raceTime)
                            : ghostPlayback==null ? Lang.t("Ghost recording saved: ")+formatTime(race.raceTime)
                            : Lang.t("Finish time: ")+formatTime(race.raceTime));
                    return 1;
                }
                renderFrame();
                if (race.mode >= 0 && race.mode <= 1 && !testDrive) {
                    // Only modes 0 and 1 have save slots. A finished race can no longer be
                    // resumed; cleared before showRaceEnd saves the results.
                    saveData.savedGameValid[race.mode] = 0;
                }
                showRaceEnd();
                break;
            case 2:
                if (race.mode >= 0 && race.mode <= 1 && !testDrive) {
                    saveData.savedGameValid[race.mode] = 0;
                }
                return 1;
            default: break;
        }
        return 1;
        }finally{Trace.out(68,__t);}
    }

    int resumeRace(int slot) {
        long __t=Trace.in(69);try{
        // The car, camera and race state are restored from the save slot before the road is
        // rebuilt around the car.
        car.copyFrom(saveData.savedCars[slot]);
        cameraState.copyFrom(saveData.savedCameras[slot]);
        race.copyFrom(saveData.savedRaces[slot]);
        // A resumed race neither plays nor records a ghost.
        ghostRecorder=null; ghostPlayback=null;
        loadScreen(3, race.trackIndex);
        prepareRace(true);
        showRaceIntro(false);
        sound.stop();
        setTargetFps(initialFps());
        paused = false;
        return raceLoop();
        }finally{Trace.out(69,__t);}
    }

    int startRace() {
        long __t=Trace.in(70);try{
            RLog.i("race","startRace: mode="+race.mode+" track="+race.trackIndex+" car="+race.carIndex+" multiplayer="+(bluetooth!=null));
        // -1 makes the single-player loop open the track menu before the car menu.
        race.carIndex = -1; // triggers the track menu
        do {
            loadScreen(2, 0);
            if (race.mode==2) {
                if(bluetooth!=null)bluetooth.addon.forgetRemotes();
                race.carIndex = carMenu(true);
                if (race.carIndex == -1) return -1;
                race.trackIndex = multiplayerTrackSelect();
                if (race.trackIndex == -1) return -1;
                // Track 100 makes a guest fetch the host's map. A failed transfer leaves the race
                // setup.
                if(!isHost&&race.trackIndex==100&&!receiveHostMap())return -1;
                if(isHost&&publishMultiplayerTrack()==-1)return -1;
            } else {
                do {
                    boolean selectable = race.mode != 1;
                    if (race.carIndex == -1) {
                        race.trackIndex = forcedTrack>=0 ? forcedTrack : trackMenu(0, selectable);
                        // Cancelling the track menu returns 1 here, whereas multiplayer cancels
                        // return -1.
                        if (race.trackIndex == -1) return 1;
                    }
                    if (ghostOn()) { ghostPlayback=null; ghostRecordBeaten=false; }
                    boolean chooseAgain;
                    do {
                        chooseAgain = false;
                        race.carIndex = carMenu(true);
                        // -2 from the ghost choice: pick the car again
                        if (ghostOn() && race.carIndex != -1 && chooseGhost(race.trackIndex,race.carIndex)==-2) chooseAgain = true;
                    } while (chooseAgain);
                } while (race.carIndex == -1); // back to track
            }
            race.checkpointsPassed = 0;
            loadScreen(3, race.trackIndex);
            prepareRace(false);
            sound.stop();
            lastVibrateTime=0;
            opponentFinishTime=-1;
            forward = true;
            bannerText = null;
            racing = false;
            race.raceTime=0;
            introSweep();
            if (race.mode==2) {
                // Lobby and player exchange happen after the fly-in, so every player's scene is
                // already loaded when the countdown ends.
                if(!syncStart())return -1;
                if (!exchangePlayerInfo()) return -1;
                syncAddonCars();
            }
        } while (showRaceIntro(true) == -1);
        if (race.mode >= 0 && race.mode <= 1 && !testDrive) {
            saveData.savedGameValid[race.mode] = 1;
        }
        // Time since the last opponent packet is counted from here, not from the lobby.
        lastOpponentPacketAt=System.nanoTime();
        // Countdown.
        for (int i = 0; i < 3; i++) {
            if (i < 2) sound.play(1);
            else sound.play(2);
            bannerText = Texts.countdown[i];
            highFps = (i == 2); // high frame rate once the race starts
            if (i == 2) {
                paused = false;
                setTargetFps(initialFps());
                startTimeOffset = (int) (currentTime()/100L);
                if (ghostOn()) {
                    ghostRecorder=new GhostReplay();
                    ghostRecorder.carKey=ghostKeyOf(race.carIndex);
                    ghostRecorder.carName=carDef(race.carIndex).name;
                    ghostFinishMs=0;
                }
            }
            long until = currentTime() + 1000L;
            while (currentTime() < until) {
                if (i == 2) updateRace(false);
                renderFrame();
            }
        }
        bannerText = null;
        highFps = false;
        return raceLoop();
        }finally{Trace.out(70,__t);}
    }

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
		// paint opaque checker first, then the title image; before any track is loaded there is
		// no world to draw behind a lobby screen, so the title background stands in
		if (showTitleBackground==1 || skyImage == null) {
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

    private static final int MENU_CAPACITY = 64;
    private static final int TEXT_CAPACITY = 2048;

    int runMenuInner(int selectedValue) {
        long in = Trace.in(79);
        try {
            int returnValue = 0;
            boolean closeRequested = false;
            boolean pointerSelected = false;
            this.redrawBackground = true;
            boolean animateMenu = Platform.areUiAnimationsEnabled() && this.menuSlideEnabled != 0;
            if (!animateMenu) {
                this.menuSlide = 0;
            }
            this.visibleRows = (this.height - this.barHeight - this.barHeight) / (this.fontBoldHeight + 2);
            if (this.menuItemCount < this.visibleRows) {
                this.visibleRows = this.menuItemCount;
            }
            this.menuListY = (this.height - this.visibleRows * (this.fontBoldHeight + 2)) / 2;
            this.arrowBlink = 0;
            this.scrollOffset = 0;
            this.softkeyY = this.height - this.barHeight + (this.barHeight - (this.fontBoldHeight + 2)) / 2;
            this.selectedIndex = 0;
            for (int i = 0; i < this.menuItemCount; i++) {
                if (this.menuValues[i] == selectedValue) {
                    this.selectedIndex = i;
                }
            }
            if (this.startTextEditingOnMenuOpen && this.menuTextEditable[this.selectedIndex]) {
                beginMenuTextEdit(this.selectedIndex);
                this.startTextEditingOnMenuOpen = false;
            }
            if (this.menuTimeoutOn) {
                this.menuTimeout += currentTime();
            }
            int menuOpenScreenMode = this.screenMode;
            this.screenMode = 2;
            snapshotKeys();
            int[] touch = new int[4];
            pollPointerEvents(touch);
            while (true) {
                if (this.softkeyPressTimer > 0) {
                    this.softkeyPressTimer--;
                }
                if (!closeRequested) {
                    if (animateMenu && this.menuSlide > 0) {
                        this.menuSlide -= 4;
                        if (this.menuSlide < 0) {
                            this.menuSlide = 0;
                        }
                    }
                } else if (animateMenu && this.softkeyPressTimer == 0 && this.menuSlide < this.barHeight) {
                    this.menuSlide += 4;
                }
                if (this.menuStyle == 0) {
                    if (!pointerSelected) {
                        this.scrollOffset = this.textEditing
                                ? this.selectedIndex
                                : this.selectedIndex - (this.visibleRows / 2);
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                        if (this.scrollOffset > this.menuItemCount - this.visibleRows) {
                            this.scrollOffset = this.menuItemCount - this.visibleRows;
                        }
                    }
                }
                renderFrame();
                if (this.textEditing && this.editingMenuIndex >= 0) {
                    String cursor = (currentTime() % 900L) < 450L ? "|" : " ";
                    this.menuItems[this.editingMenuIndex] = this.menuTextPrefix[this.editingMenuIndex]
                            + this.editBuffer + cursor;
                }
                if (animateMenu) {
                    this.arrowBlink = (this.arrowBlink + 1) % 6;
                } else {
                    this.arrowBlink = 0;
                }
                int heldKeys = pollNewKeys();
                int newKeys = heldKeys;
                int touchEvents = pollPointerEvents(touch);
                if (this.menuStyle == 0) {
                    if ((touchEvents & 1) != 0
                            && touch[1] >= this.menuListY
                            && touch[1] < this.menuListY + this.visibleRows * (this.fontBoldHeight + 2)) {
                        int row = (touch[1] - this.menuListY) / (this.fontBoldHeight + 2);
                        int index = row + this.scrollOffset;
                        if (row >= 0 && row < this.visibleRows && index < this.menuItemCount) {
                            this.selectedIndex = index;
                            pointerSelected = true;
                        }
                    }
                    if ((touchEvents & 4) != 0) {
                        int wheel = consumePointerWheel();
                        int maxOffset = Math.max(0, this.menuItemCount - this.visibleRows);
                        if (wheel != 0 && maxOffset > 0) {
                            this.scrollOffset = Math.max(0, Math.min(maxOffset, this.scrollOffset + wheel));
                            this.selectedIndex = Math.max(this.scrollOffset,
                                    Math.min(this.selectedIndex, this.scrollOffset + this.visibleRows - 1));
                            pointerSelected = true;
                        }
                    }
                    if ((touchEvents & 2) != 0) {
                        int tapY = touch[3];
                        if (tapY >= this.menuListY && tapY < this.menuListY + this.visibleRows * (this.fontBoldHeight + 2)) {
                            int row = (tapY - this.menuListY) / (this.fontBoldHeight + 2);
                            int index = row + this.scrollOffset;
                            if (row >= 0 && row < this.visibleRows && index < this.menuItemCount) {
                                this.selectedIndex = index;
                                if (!this.menuDisabled[index]) {
                                    newKeys |= 0x100;
                                }
                            }
                        } else {
                            if (tapY >= this.softkeyY) {
                                if (touch[2] < this.width / 2 && this.showLeftSoftkey && !this.menuDisabled[this.selectedIndex]) { newKeys |= 0x100; } else if (touch[2] >= this.width / 2 && this.showRightSoftkey) { newKeys |= 0x200; }
                            }
                        }
                    }
                } else if ((touchEvents & 2) != 0) {
                    int tapX = touch[2];
                    int edgeWidth = Math.max(this.arrowWidth * 3, this.width / 5);
                    if (tapX < edgeWidth) {
                        newKeys |= 6;
                    } else if (tapX >= this.width - edgeWidth) {
                        newKeys |= 0x60;
                    } else {
                        newKeys |= 0x100;
                    }
                }
                boolean endedTextEntry = false;
                if (this.textEditing) {
                    boolean hadLeft = (heldKeys & 0x100) != 0;
                    boolean hadRight = (heldKeys & 0x200) != 0;
                    int textCount = consumeTextInput(menuTextInputEvents);
                    for (int j = 0; j < textCount; j++) {
                        int ch = menuTextInputEvents[j];
                        // -1 marks a backspace
                        if (ch == -1) {
                            if (!this.editBuffer.isEmpty()) {
                                this.editBuffer = this.editBuffer.substring(0, this.editBuffer.length() - 1);
                            }
                        } else if (!Character.isISOControl(ch)
                                && this.editBuffer.length() < this.menuTextLimit[this.editingMenuIndex]) {
                            this.editBuffer += (char) ch;
                        }
                    }
                    // Navigation keys are ignored while editing; confirming passes the
                    // select key on so the menu closes with the edited item.
                    newKeys = 0;
                    if (hadLeft) {
                        this.menuTextValue[this.editingMenuIndex] = this.editBuffer;
                        this.lastMenuInputValue = this.editBuffer;
                        this.menuItems[this.editingMenuIndex] = this.menuTextPrefix[this.editingMenuIndex] + this.editBuffer;
                        this.textEditing = false;
                        this.editingMenuIndex = -1;
                        setTextEntryMode(false);
                        endedTextEntry = true;
                        newKeys = 0x100;
                    } else if (hadRight) {
                        this.menuItems[this.editingMenuIndex] = this.menuTextPrefix[this.editingMenuIndex]
                                + this.menuTextValue[this.editingMenuIndex];
                        this.editBuffer = this.menuTextValue[this.editingMenuIndex];
                        this.textEditing = false;
                        this.editingMenuIndex = -1;
                        setTextEntryMode(false);
                        closeRequested = true;
                        returnValue = -1;
                    }
                } else {
                    consumeTextInput(EMPTY_TEXT_INPUT);
                }
                if (!this.textEditing) {
                    if ((newKeys & 2) != 0) {
                        newKeys |= 6;
                    }
                    if ((newKeys & 0x40) != 0) {
                        newKeys |= 0x60;
                    }
                }
                if (newKeys != 0) {
                    this.arrowBlink = 0;
                    this.redrawBackground = true;
                    if ((newKeys & 0x66) != 0) {
                        pointerSelected = false;
                    }
                }
                this.selectedIndex += this.menuItemCount;
                if ((newKeys & 6) != 0) {
                    this.selectedIndex--;
                }
                if ((newKeys & 0x60) != 0) {
                    this.selectedIndex++;
                }
                this.selectedIndex %= this.menuItemCount;
                if (!closeRequested) {
                    if (this.showLeftSoftkey && (newKeys & 0x100) != 0 && !this.menuDisabled[this.selectedIndex]) {
                        if (this.menuTextEditable[this.selectedIndex] && !endedTextEntry) {
                            beginMenuTextEdit(this.selectedIndex);
                            newKeys = 0;
                        } else {
                            closeRequested = true;
                            returnValue = this.menuValues[this.selectedIndex];
                            this.softkeyPressTimer = animateMenu ? 4 : 0;
                            this.softkeyPressed = 1;
                            this.menuHeaderStatic = false;
                            if (!animateMenu) {
                                this.menuSlide = this.barHeight;
                            }
                        }
                    }
                    if (this.showRightSoftkey && (newKeys & 0x200) != 0) {
                        closeRequested = true;
                        returnValue = -1;
                        this.softkeyPressTimer = animateMenu ? 4 : 0;
                        this.softkeyPressed = 2;
                        if (this.menuExitMode != -1) {
                            this.menuExitMode = 1;
                        }
                        this.menuHeaderStatic = false;
                        if (!animateMenu) {
                            this.menuSlide = this.barHeight;
                        }
                    }
                }
                if (this.menuTimeoutOn && this.menuTimeout < currentTime()) {
                    closeRequested = true;
                    returnValue = -1;
                    this.softkeyPressTimer = 1;
                    this.softkeyPressed = 1;
                    this.menuHeaderStatic = false;
                }
                if (!closeRequested) {
                    switch (this.menuWaitMode) {
                        case 1:
                            if (!bluetooth.isHostDone()) break;
                            returnValue = bluetooth.isHostConnected() ? 1 : -1;
                            closeRequested = true;
                            break;
                        case 2:
                            if (!bluetooth.isInquiryDone()) break;
                            returnValue = bluetooth.hasDevices() ? 1 : -1;
                            closeRequested = true;
                            break;
                        case 3:
                            if (!bluetooth.isClientDone()) break;
                            returnValue = bluetooth.isClientConnected() ? 1 : -1;
                            closeRequested = true;
                            break;
                        case 4:
                            if (!pollTrackChoice()) break;
                            returnValue = this.btTrackChoice;
                            closeRequested = true;
                    }
                }
                if (closeRequested && (!animateMenu || this.menuSlide >= this.barHeight || this.menuExitMode <= 0)) break;
                if (this.sound.getPlayState() == -1) {
                    this.sound.play(3);
                }
                if (!this.paused) continue;
                this.paused = false;
                clearKeys();
            }
            setTextEntryMode(false);
            this.screenMode = menuOpenScreenMode;
            return returnValue;
        }
        finally {
            Trace.out(79, in);
        }
    }

    void setMenuTimeout(long time) {
        this.menuTimeoutOn = true;
        this.menuTimeout = time;
    }

    void addMenuItem(String text, int value) {
        addMenuEntry(text, null, value, false);
    }

    void addTextFieldMenuItem(String prefix, String value, int action, int maxLength) {
        long in = Trace.in(80);
        try {
            if (value == null) value = "";
            int oldItemCount = this.menuItemCount;
            addMenuEntry(prefix + value, null, action, false);
            if (oldItemCount < this.menuItemCount) {
                this.menuTextEditable[oldItemCount] = true;
                this.menuTextPrefix[oldItemCount] = prefix;
                this.menuTextValue[oldItemCount] = value;
                this.menuTextLimit[oldItemCount] = Math.max(1, maxLength);
            }
        }
        finally {
            Trace.out(80, in);
        }
    }

    private void beginMenuTextEdit(int index) {
        long in = Trace.in(81);
        try {
            if (index < 0 || index >= this.menuItemCount || !this.menuTextEditable[index]) return;
            this.editingMenuIndex = index;
            this.editBuffer = this.menuTextValue[index] == null ? "" : this.menuTextValue[index];
            this.lastMenuInputValue = null;
            this.textInputCancelled = false;
            this.textEditing = true;
            setTextEntryMode(true);
            clearKeys();
            consumeTextInput(EMPTY_TEXT_INPUT);
        }
        finally {
            Trace.out(81, in);
        }
    }

    String editTextInGame(String title, String prefix, String value, int maxLength) {
        long in = Trace.in(82);
        try {
            this.beginMenu(title);
            this.menuSlideEnabled = 0;
            this.addTextFieldMenuItem(prefix, value, 0, maxLength);
            this.startTextEditingOnMenuOpen = true;
            int result = this.runMenu(0);
            this.startTextEditingOnMenuOpen = false;
            // A cancelled menu returns null.
            return result < 0 ? null : this.lastMenuInputValue;
        }
        finally {
            Trace.out(82, in);
        }
    }

    void addIconMenuItem(String text, Image icon, int value, boolean disabled) {
        addMenuEntry(text, icon, value, disabled);
    }

    void addMenuEntry(String text, Image icon, int value, boolean disabled) {
        long in = Trace.in(83);
        try {
            if (this.menuItemCount < this.menuItems.length) {
                this.menuItems[this.menuItemCount] = text;
                this.menuIcons[this.menuItemCount] = icon;
                this.menuValues[this.menuItemCount] = value;
                this.menuDisabled[this.menuItemCount] = disabled;
                this.menuItemCount++;
                if (icon != null) {
                    this.hasMenuIcons = true;
                }
            }
        }
        finally {
            Trace.out(83, in);
        }
    }

    void beginMenu(String title) {
        long in = Trace.in(84);
        try {
            this.mainMenuTag = false;
            if (this.menuItems == null) {
                this.menuItems = new String[MENU_CAPACITY];
                this.menuTextEditable = new boolean[MENU_CAPACITY];
                this.menuTextPrefix = new String[MENU_CAPACITY];
                this.menuTextValue = new String[MENU_CAPACITY];
                this.menuTextLimit = new int[MENU_CAPACITY];
                this.menuValues = new int[MENU_CAPACITY];
                this.menuIcons = new Image[MENU_CAPACITY];
                this.menuDisabled = new boolean[MENU_CAPACITY];
            }
            this.showLeftSoftkey = true;
            this.leftSoftkeyLabel = Texts.select;
            this.showRightSoftkey = true;
            this.rightSoftkeyLabel = Texts.back;
            this.menuSlide = Platform.areUiAnimationsEnabled() ? this.barHeight : 0;
            this.softkeyPressTimer = 0;
            this.softkeyPressed = 0;
            this.showCarPreview = 0;
            this.showTextBlock = 0;
            this.menuItemCount = 0;
            this.textEditing = false;
            setTextEntryMode(false);
            this.editingMenuIndex = -1;
            this.startTextEditingOnMenuOpen = false;
            this.lastMenuInputValue = null;
            this.textInputCancelled = false;
            for (int i = 0; i < this.menuTextEditable.length; i++) {
                this.menuTextEditable[i] = false;
                this.menuTextPrefix[i] = "";
                this.menuTextValue[i] = "";
                this.menuTextLimit[i] = 0;
            }
            this.menuStyle = 0;
            this.hideTitleText = 0;
            this.menuSlideEnabled = 1;
            this.menuExitMode = 1;
            this.showTitleBackground = 1;
            this.menuTimeoutOn = false;
            this.menuWaitMode = 0;
            this.showArrows = true;
            this.menuTitle1 = title;
            this.menuTitle2 = null;
            if (title != null && this.fontBold.stringWidth(title) >= this.width) {
                this.layoutText(0, 0, this.width - 1, this.height, title, true);
                this.menuTitle1 = this.textLines[0];
                this.menuTitle2 = this.textLines[1];
            }
            this.hasMenuIcons = false;
        }
        finally {
            Trace.out(84, in);
        }
    }

    void drawTextBlock(Graphics g, int color) {
        int y = this.textTop + this.textOffsetY;
        if (this.menuSlide != 0) {
            return;
        }
        for (int i = 0; i < this.visibleTextLines; ++i) {
            int anchor = 4;
            int x = 0;
            int textColor = color;
            if (this.rainbowText) {
                anchor = 0;
                if (Texts.rightToLeft) {
                    anchor = 8;
                    x = 4;
                }
                textColor = this.rainbowColors[(this.rainbowPhase + i) % 10];
            }
            this.drawText(g, x, y + 1, this.textLines[this.textScroll + i], textColor, anchor | 1);
            y += this.fontBoldHeight;
        }
        // The rainbow colours only cycle when UI animations are enabled.
        if (Platform.areUiAnimationsEnabled()) {
            this.rainbowPhase += 1;
        }
        if (this.totalTextLines > this.visibleTextLines) {
            int trackHeight = this.textBottom - this.textTop;
            int thumbTop = trackHeight * this.textScroll / this.totalTextLines;
            int thumbBottom = trackHeight * (this.textScroll + this.visibleTextLines) / this.totalTextLines;
            g.setColor(color);
            g.fillRect(this.textRight + 2, this.textTop + thumbTop, 2, thumbBottom - thumbTop);
        }
        int wheel = consumePointerWheel();
        if (wheel != 0) {
            this.textScroll = Math.max(0, Math.min(Math.max(0, this.totalTextLines - this.visibleTextLines),
                    this.textScroll + wheel));
        }
        int keys = this.readKeys();
        if ((keys & 2) != 0 && this.textScroll > 0) {
            --this.textScroll;
        }
        if ((keys & 0x40) != 0 && this.textScroll < this.totalTextLines - this.visibleTextLines) {
            ++this.textScroll;
        }
    }

    int layoutText(int leftX, int topY, int rightX, int bottomY, String text, boolean bidirectional) {
        this.rainbowText = false;
        this.textLeft = leftX;
        this.textTop = topY;
        this.textRight = rightX;
        this.textBottom = bottomY;
        this.textLines = new String[TEXT_CAPACITY];
        this.lineWidths = new int[TEXT_CAPACITY];
        this.lineLengths = new int[TEXT_CAPACITY];
        int maxWidth = this.textRight - this.textLeft;
        this.visibleTextLines = (this.textBottom - this.textTop) / this.fontBoldHeight;
        this.totalTextLines = 0;
        int remainingLength;
        while ((remainingLength = this.wrapLine(text, maxWidth)) > 0) {
            text = text.substring(remainingLength);
        }
        if (this.visibleTextLines > this.totalTextLines) {
            this.visibleTextLines = this.totalTextLines;
        }
        this.textScroll = 0;
        if (Texts.rightToLeft && bidirectional) {
            int left = 0;
            int right = this.totalTextLines - 1;
            while (left < right) {
                String swapTemp = this.textLines[left];
                this.textLines[left] = this.textLines[right];
                this.textLines[right] = swapTemp;
                int widthTemp = this.lineWidths[left];
                this.lineWidths[left] = this.lineWidths[right];
                this.lineWidths[right] = widthTemp;
                int lengthTemp = this.lineLengths[left];
                this.lineLengths[left] = this.lineLengths[right];
                this.lineLengths[right] = lengthTemp;
                ++left;
                --right;
            }
        }
        this.textOffsetY = (this.textBottom - this.textTop - this.visibleTextLines * this.fontBoldHeight) / 2;
        return this.totalTextLines - this.visibleTextLines;
    }

    int wrapLine(String text, int maxWidth) {
        int i = 0;
        int lastSplit = -1;
        int splitWidth = 0;
        while (true) {
            char currentChar = i >= text.length() ? '\u0000' : text.charAt(i);
            if (currentChar == ' ' || currentChar == '\u0000' || currentChar == '|' || currentChar == '-'
                    || currentChar == '\n') {
                String line = text.substring(0, i);
                int lineWidth = this.fontBold.stringWidth(line);
                if (lineWidth > maxWidth) {
                    if (lastSplit == -1) {
                        // No break point fits, so the word itself is cut.
                        lastSplit = i;
                        do {
                            String prefix = line.substring(0, lastSplit);
                            splitWidth = this.fontBold.stringWidth(prefix);
                            --lastSplit;
                        } while (splitWidth > maxWidth);
                    }
                    if (this.totalTextLines < this.textLines.length) {
                        this.textLines[this.totalTextLines] = text.substring(0, lastSplit);
                        this.lineLengths[this.totalTextLines] = lastSplit;
                        this.lineWidths[this.totalTextLines] = splitWidth;
                        ++this.totalTextLines;
                    }
                    return lastSplit;
                }
                if (currentChar == '\u0000' || currentChar == '|' || currentChar == '\n') {
                    if (this.totalTextLines < this.textLines.length) {
                        this.textLines[this.totalTextLines] = text.substring(0, i);
                        this.lineLengths[this.totalTextLines] = i;
                        this.lineWidths[this.totalTextLines] = lineWidth;
                        ++this.totalTextLines;
                    }
                    if (currentChar == '\u0000') {
                        return -1;
                    }
                    return i + 1;
                }
                lastSplit = i;
                splitWidth = lineWidth;
            }
            ++i;
        }
    }

    void showTextScreen(String titleText, String bodyText, long timeoutMillis, int okEnabled) {
        long in = Trace.in(85);
        try {
            this.layoutText(2, this.barHeight + 2, this.width - 5, this.height - this.barHeight - 3, bodyText, true);
            this.beginMenu(titleText);
            this.addMenuItem("", 0);
            if (okEnabled == 0) {
                this.showLeftSoftkey = false;
            } else {
                this.leftSoftkeyLabel = Texts.ok;
                this.rightSoftkeyLabel = "";
            }
            this.showTextBlock = 1;
            if (timeoutMillis > 0L) {
                this.setMenuTimeout(timeoutMillis);
            }
            this.runMenu(0);
        }
        finally {
            Trace.out(85, in);
        }
    }

    void showHighScoreTable(int track) {
        long in = Trace.in(86);
        try {
            String t = "";
            // An add-on map keeps its records in MapLibrary, where a negative time is an empty slot.
            boolean custom = MapLibrary.isCustom(highScoreTrack);
            for (int i = 0; i < 5; i++) {
                String name = custom ? MapLibrary.bestNames(highScoreTrack)[i] : saveData.bestNames[i][highScoreTrack];
                int time = custom ? MapLibrary.bestTimes(highScoreTrack)[i] : saveData.bestTimes[i][highScoreTrack];
                // Five entries, each a rank line and a time line joined by "|", with no "|" after
                // the last entry.
                t = t + Localization.getFormatted(31, new String[] { "" + (i + 1), name });
                t = t + "|";
                // Right-to-left text puts the time before the label.
                if (Texts.rightToLeft) {
                    t = t + formatTime(time) + " " + Localization.getString(32);
                } else {
                    t = t + Localization.getString(32) + " " + formatTime(time);
                }
                if (i < 4) t = t + "|";
            }
            // Shown again until backed out or a clear is confirmed; declining the confirm redraws
            // the table.
            for (;;) {
                layoutText(2, barHeight + 2, width - 5, height - barHeight - 3, t, false);
                beginMenu(Texts.highScoresTitle);
                addMenuItem("", 0);
                leftSoftkeyLabel = custom ? "" : Texts.clear;
                showTextBlock = 1;
                rainbowText = true;
                int action = runMenu(0);
                if (action == 0 && !custom) {
                    if (confirm(Texts.clearTitle)) {
                        saveData.resetBestTimes();
                        showTextScreen(Texts.clearTitle, Texts.highScoreCleared, 0L, 1);
                        return;
                    }
                } else {
                    if (action == -1) return;
                }
            }
        } finally {
            Trace.out(86, in);
        }
    }

    void highScoresMenu() {
        long in = Trace.in(87);
        try {
            highScoreTrack = 0;
            for (;;) {
                // The previous track stays selected when returning from a table; -1 leaves.
                highScoreTrack = trackMenu(highScoreTrack, false);
                if (highScoreTrack == -1) return;
                showHighScoreTable(highScoreTrack);
            }
        } finally {
            Trace.out(87, in);
        }
    }

    boolean confirm(String question) {
        long in = Trace.in(88);
        try {
            {
                // Yes/No menu; anything but Yes counts as No.
                beginMenu(question);
                addMenuItem("", 0);
                leftSoftkeyLabel = Texts.yes;
                rightSoftkeyLabel = Texts.no;
                showArrows = false;
                // Only 0 is Yes; back (-1) or anything else counts as No.
                return runMenu(0) == 0;
            }
        } finally {
            Trace.out(88, in);
        }
    }

    /**
     * Only back is offered; callers treat -1 as a failed or abandoned wait.
     */
    int waitScreen(String message, int mode) {
        long in = Trace.in(89);
        try {
            layoutText(2, barHeight + 2, width - 5, height - barHeight - 3, message, true);
            beginMenu(Texts.multiplayerTitle);
            addMenuItem("", 1);
            showLeftSoftkey = false;
            showTextBlock = 1;
            menuWaitMode = mode;
            return runMenu(0);
        } finally {
            Trace.out(89, in);
        }
    }

    void bluetoothMenu() {
        long in = Trace.in(90);
        try {
            for (;;) {
                int action = roleMenu();
                if (action == -1) return;
                if (action == 2) {
                    // nickname edited in the role menu
                    String name = lastMenuInputValue == null ? saveData.playerName : lastMenuInputValue.trim();
                    if (name.length() > 0) saveData.playerName = name;
                    saveData.save();
                    continue;
                }
                if (action == 3) {
                    int chosen = maxPlayersMenu();
                    // Values outside 2..32 keep the previous lobby size.
                    if (chosen >= 2 && chosen <= 32) maxPlayers = chosen;
                    continue;
                }
                RLog.i("mp", "multiplayer menu action " + action);
                if (action == 4) {
                    // A null input keeps the password; an empty trimmed entry clears it.
                    multiplayerPassword = lastMenuInputValue == null ? multiplayerPassword : lastMenuInputValue.trim();
                    continue;
                }
                String direct = null;
                if (action == 5) {
                    String typed = editTextInGame(Lang.t("Join by IP"), Lang.t("Host IP: "), lastLanAddress, 40);
                    // Cancelling or entering only spaces returns to the role menu without opening
                    // a link.
                    if (typed == null || typed.trim().length() == 0) continue;
                    direct = typed.trim();
                    lastLanAddress = direct;
                }
                // A new link is made for every attempt and closed and dropped once the session
                // ends.
                bluetooth = new TheBluetooth(this, saveData.playerName, Platform.isVanillaMode(), maxPlayers, multiplayerPassword);
                bluetooth.setDirectTarget(direct);
                RLog.i("mp", "menu action=" + action + (direct != null ? ", direct=" + direct : ""));
                opponentSender = -1;
                // Only action 0 hosts; the other actions that reach here join.
                isHost = action == 0;
                int result = bluetoothSession();
                // Pause between the leave packet and closing the link.
                sleep(300);
                bluetooth.close();
                bluetooth = null;
                // Result 1 leaves the multiplayer menu; anything else shows the role menu again.
                if (result == 1) return;
            }
        } finally {
            Trace.out(90, in);
        }
    }

    int bluetoothSession() {
        long in = Trace.in(91);
        try {
            if (isHost) {
                bluetooth.startHost();
                // Waits up to 5 s for the host to come up, drawing frames meanwhile; a finished
                // start without an adapter still fails.
                long deadline = System.currentTimeMillis() + 5000L;
                while (!bluetooth.adapterAvailable && !bluetooth.hostDone && System.currentTimeMillis() < deadline) {
                    renderFrame();
                }
                if (!bluetooth.adapterAvailable) {
                    RLog.e("mp", "host start failed: adapterAvailable=false hostDone=" + bluetooth.hostDone);
                    showTextScreen(Lang.t("LAN"), Lang.t("Could not create a local game. Check firewall and network permissions."), 0L, 1);
                    return -1;
                }
            } else {
                bluetooth.startClient();
                int device;
                if (bluetooth.hasDirectTarget()) {
                    // A direct address is checked for up to 8 s and then is the only entry, index
                    // 0.
                    long deadline = System.currentTimeMillis() + 8000L;
                    while (!bluetooth.isInquiryDone() && System.currentTimeMillis() < deadline) {
                        renderFrame();
                    }
                    if (!bluetooth.hasDevices()) {
                        RLog.e("mp", "direct address invalid: " + bluetooth.connectError);
                        showTextScreen(Lang.t("LAN"), Lang.t("Invalid or unknown host address."), 0L, 1);
                        return -1;
                    }
                    device = 0;
                } else {
                    if (waitScreen(Texts.searchingDevices, 2) == -1) {
                        RLog.e("mp", "no host: adapterAvailable=" + bluetooth.adapterAvailable + " devices=" + bluetooth.deviceCount);
                        if (!bluetooth.adapterAvailable) {
                            showTextScreen(Lang.t("LAN"), Lang.t("Local network discovery failed. Check firewall permissions. You can still use Join by IP address."), 0L, 1);
                            return -1;
                        }
                        // If hosts were found but the search screen was left, no message is shown.
                        if (bluetooth.deviceCount == 0) {
                            showTextScreen(Lang.t("LAN"), Lang.t("No local games found. Make sure both devices are on the same Wi-Fi/LAN (no VPN, no guest Wi-Fi/AP isolation) and the host is in the lobby, or use Join by IP address (the host's 192.168.x.x shown in its lobby)."), 0L, 1);
                        }
                        return -1;
                    }
                    device = deviceMenu(bluetooth);
                    if (device == -1) return -1;
                }
                bluetooth.chooseDevice(device);
                // Direct joins always ask, and an empty entry means no password; a cancelled
                // prompt aborts the join.
                if (bluetooth.hasDirectTarget() || bluetooth.selectedServerNeedsPassword()) {
                    String password = editTextInGame(Lang.t("Join LAN game"),
                            bluetooth.hasDirectTarget() ? Lang.t("Password (empty if none): ") : Lang.t("Server password: "), "", 24);
                    if (password == null) return -1;
                    bluetooth.setJoinPassword(password);
                }
                bluetooth.connect();
                if (waitScreen(Texts.waitingForConnection, 3) == -1) {
                    RLog.e("mp", "join failed: rejected=" + bluetooth.joinRejected + " reason=" + bluetooth.joinRejectReason + " error=" + bluetooth.connectError);
                    // Reject reasons: 1 name taken, 2 server full, 4 version mismatch, 3 wrong
                    // password; anything else gets the generic message.
                    if (bluetooth.joinRejected && bluetooth.joinRejectReason == 1) {
                        showTextScreen(Lang.t("LAN"), Lang.t("Nickname is taken. Change it."), 0L, 1);
                        return -1;
                    }
                    if (bluetooth.joinRejected && bluetooth.joinRejectReason == 2) {
                        showTextScreen(Lang.t("LAN"), Lang.t("Server is full."), 0L, 1);
                        return -1;
                    }
                    if (bluetooth.joinRejected && bluetooth.joinRejectReason == 4) {
                        showTextScreen(Lang.t("LAN"), Lang.t("Different game version. You: v") + "2.0-alpha65" + Lang.t(", host: v") + bluetooth.remoteVersion + Lang.t(". Everyone must play the same version."), 0L, 1);
                        return -1;
                    }
                    if (bluetooth.joinRejected && bluetooth.joinRejectReason == 3) {
                        showTextScreen(Lang.t("LAN"), Lang.t("Incorrect password."), 0L, 1);
                        return -1;
                    }
                    showTextScreen(Lang.t("LAN"), Lang.t("Could not connect to the host")
                            + (bluetooth.connectError != null ? " (" + bluetooth.connectError + ")" : "")
                            + Lang.t(". Check the IP, that the host is in the lobby and that TCP port ") + TheBluetooth.PORT
                            + Lang.t(" is allowed in the firewall. From a phone use the host's Wi-Fi/LAN IP (192.168.x.x), not a VPN address (26.x Radmin, 25.x Hamachi) - unless the phone is in the same VPN."), 0L, 1);
                    return -1;
                }
            }
            int result;
            // Each round drops stale packets first; the host waits in the lobby again before each
            // race, and leaving the lobby ends the session with -1.
            do {
                drainNetwork();
                race.mode = 2;
                if (isHost && !hostWaitForPlayers()) {
                    result = -1;
                    break;
                }
            } while ((result = startRace()) != -1);
            // tell the peers that this player leaves the session
            netBuffer[0] = 1;
            netBuffer[1] = 0;
            bluetooth.sendPacket(netBuffer, 2);
            loadScreen(2, 0);
            return result;
        } finally {
            Trace.out(91, in);
        }
    }

    int deviceMenu(TheBluetooth bt) {
        long in = Trace.in(95);
        try {
            beginMenu(Texts.selectDevice);
            // Item values are indices, so the result can go straight to chooseDevice; -1 on back.
            for (int i = 0; i < bt.deviceCount; i++) addMenuItem(bt.deviceNames[i], i);
            return runMenu(0);
        } finally {
            Trace.out(95, in);
        }
    }

    int championshipMenu(boolean resumeRace) {
        long in = Trace.in(96);
        try {
            // Next Race starts (or, on the first pass, resumes) a championship
            // race; Reset All deletes the progress.
            int choice = 0;
            for (;;) {
                loadScreen(2, 0);
                if (!resumeRace) {
                    beginMenu(Texts.championshipTitle);
                    addMenuItem(Texts.nextRace, 0);
                    // Reset All is offered only when there is progress or a medal to delete.
                    if (saveData.hasProgress() || MapLibrary.hasMedals()) addMenuItem(Texts.resetAll, 1);
                    choice = runMenu(choice);
                } else {
                    // A resumed race skips the menu once; resumeRace is cleared at the end of the
                    // pass.
                    choice = 0;
                }
                switch(choice) {
                    case 0:
                        race.mode = 0;
                        // After a race the menu is shown again; a race returning -1 ends the
                        // championship with -1.
                        if ((resumeRace ? resumeRace(0) : startRace()) != -1) break;
                        return -1;
                    case 1:
                        if (confirm(Texts.resetAllTitle)) {
                            saveData.resetProgress();
                            MapLibrary.resetMedals();
                            saveData.save();
                            showTextScreen(Texts.resetAllTitle, Texts.resetConfirmed, 0L, 1);
                            return -1;
                        }
                        break;
                    default:
                        // Back, or any other choice, returns 1.
                        return 1;
                }
                resumeRace = false;
            }
        } finally {
            Trace.out(96, in);
        }
    }

    boolean pollTrackChoice() {
        long in = Trace.in(92);
        try {
            // Reads every queued packet; returns false when the queue is empty without a decision,
            // leaving btTrackChoice unchanged.
            while (bluetooth.receivePacket(netBuffer)) {
                int id = netBuffer[0] & 0xFF;
                if (id != 2) {
                    // packet types 0 and 1 end the round without a track
                    if (id == 0 || id == 1) {
                        btTrackChoice = -1;
                        return true;
                    }
                    continue;
                }
                byte selected = netBuffer[2];
                // The byte is signed, so values 128 to 255 read as negative and are rejected; only
                // 0 to 11 and 100 are accepted, and any other id 2 packet is skipped while reading
                // goes on.
                if ((selected >= 0) && ((selected < 12) || (selected == 100))) {
                    btTrackChoice = selected;
                    return true;
                }
            }
            return false;
        } finally {
            Trace.out(92, in);
        }
    }

    boolean hostWaitForPlayers() {
        long in = Trace.in(93);
        try {
            bluetooth.beginRound();
            int savedMode = screenMode;
            loadScreen(2, 0);
            beginMenu(Lang.t("Multiplayer Lobby"));
            addMenuItem("", 0);
            showLeftSoftkey = false;
            showRightSoftkey = true;
            showTextBlock = 1;
            showArrows = false;
            menuSlide = 0;
            menuWaitMode = 0;
            visibleRows = 0;
            scrollOffset = 0;
            selectedIndex = 0;
            screenMode = 2;
            // Keys held before the lobby opened must not count as new presses in the loop below.
            snapshotKeys();
            // Space counts only on a fresh press, so a Space still held when the lobby opens does
            // not start the race at once.
            boolean spaceHeld = isSpaceDown();
            int[] act = new int[4];
            // The first poll throws away pointer events that came before the lobby, so an old tap
            // does not start the race.
            pollPointerEvents(act);
            String lastText = null;
            String myAddr = "";
            {
                // local addresses shown in the lobby so guests can join by IP
                List ips = TheBluetooth.localAddresses();
                if (!ips.isEmpty()) {
                    // First address with the port, then up to two more, e.g. "Your IP: a:47832
                    // (also b, c)".
                    StringBuilder sb = new StringBuilder(Lang.t("Your IP: ")).append((String) ips.get(0)).append(':').append(TheBluetooth.PORT);
                    if (ips.size() > 1) {
                        sb.append(Lang.t("  (also "));
                        for (int i = 1; i < Math.min(3, ips.size()); i++) {
                            if (i > 1) {
                                sb.append(", ");
                            }
                            sb.append((String) ips.get(i));
                        }
                        sb.append(')');
                    }
                    myAddr = sb.toString();
                }
            }
            for (; ; ) {
                int have = bluetooth.playerCount();
                int want = maxPlayers;
                boolean spaceNow = isSpaceDown();
                int pressed = pollNewKeys();
                boolean tapped = (pollPointerEvents(act) & 2) != 0;
                // 0x200 leaves the lobby; the saved screen mode is restored on both exits.
                if ((pressed & 0x200) != 0) {
                    screenMode = savedMode;
                    return false;
                }
                // The lobby needs at least two players; it starts by itself once maxPlayers is
                // reached, or earlier on the 0x100 key, a tap, or a new Space press.
                if (have >= 2 && ((have >= want) || (pressed & 0x100) != 0 || tapped || (spaceNow && !spaceHeld))) {
                    screenMode = savedMode;
                    return true;
                }
                spaceHeld = spaceNow;
                {
                    StringBuilder nm = new StringBuilder();
                    for (String name : bluetooth.playerNames()) {
                        if (nm.length() > 0) {
                            nm.append(", ");
                        }
                        nm.append(name);
                    }
                    String text = Lang.t("Players: ") + have + " / " + want + "|" + nm + "|" + (have >= 2 ? Lang.t("Press ENTER or tap to start without waiting") : Lang.t("Waiting for players to join...")) + (myAddr.length() > 0 ? "|" + myAddr : "");
                    // The text is laid out again only when it changed, not on every frame.
                    if (!text.equals(lastText)) {
                        layoutText(2, barHeight + 2, width - 5, height - barHeight - 3, text, true);
                        lastText = text;
                    }
                }
                renderFrame();
                sleep(10);
            }
        } finally {
            Trace.out(93, in);
        }
    }

    int multiplayerTrackSelect() {
        long in = Trace.in(94);
        try {
            if (!isHost) {
                return waitScreen(Lang.t("Waiting for the host to choose a track..."), 4);
            }
            return trackMenu(0, false);
        } finally {
            Trace.out(94, in);
        }
    }

    int publishMultiplayerTrack() {
        long in = Trace.in(498);
        try {
            AddonSync addon = bluetooth.addon;
            addon.setRole(true, myPlayerId());
            // Built-in tracks send only the index and clear any offered map file.
            if (!MapLibrary.isCustom(race.trackIndex)) {
                addon.setMine(2, null);
                bluetooth.setTrackChoice(race.trackIndex);
                return race.trackIndex;
            }
            AddonPack pack = MapLibrary.byId(race.trackIndex);
            // A custom map whose pack or file is gone cannot be sent, so the round is aborted.
            if (pack == null || pack.zip == null) {
                RLog.e("mp", "custom map " + race.trackIndex + " vanished before it could be sent");
                return -1;
            }
            addon.setMine(2, pack.zip);
            // Old acknowledgements are cleared before the track is announced, so acks from an
            // earlier round do not count for this map.
            bluetooth.mapAcks.clear();
            bluetooth.setTrackChoice(race.trackIndex);
            beginMenu(Lang.t("Multiplayer Lobby"));
            addMenuItem("", 0);
            showLeftSoftkey = false;
            showRightSoftkey = false;
            showTextBlock = 1;
            showTitleBackground = 0;
            showArrows = false;
            menuSlide = 0;
            menuWaitMode = 0;
            visibleRows = 0;
            scrollOffset = 0;
            selectedIndex = 0;
            int savedMode = screenMode;
            screenMode = 2;
            snapshotKeys();
            long start = System.currentTimeMillis();
            long nextOffer = 0;
            long nextStatus = 0;
            boolean ok = true;
            // keep offering the map until every guest has acknowledged it
            while (System.currentTimeMillis() - start < 90_000) {
                long now = System.currentTimeMillis();
                int expected = bluetooth.guestCount();
                int acked = bluetooth.mapAcks.size();
                // The wait ends early once every guest has acknowledged or no guest is left.
                if (expected <= 0 || acked >= expected)
                    break;
                // The offer is repeated every 500 ms until acknowledged; the status text is
                // redrawn at most every 150 ms.
                if (now >= nextOffer) {
                    addon.sendOffer();
                    nextOffer = now + 500L;
                }
                if (now - nextStatus > 150L) {
                    nextStatus = now;
                    // Size in whole KB by integer division, e.g. 150000 bytes shows 146 KB.
                    showAddonStatus(Lang.t("Sending the map '") + pack.name + Lang.t("' to the players... ") + acked + '/' + expected + '|' + (pack.zip.length / 1024) + Lang.t(" KB"));
                }
                int pressed = pollNewKeys();
                // 0x200 or a lost link cancels the transfer and the caller gets -1.
                if ((pressed & 0x200) != 0 || bluetooth.linkLost()) {
                    ok = false;
                    break;
                }
                sleep(15);
            }
            screenMode = savedMode;
            return ok ? race.trackIndex : -1;
        } finally {
            Trace.out(498, in);
        }
    }

    boolean receiveHostMap() {
        long in = Trace.in(499);
        try {
            AddonSync addon = bluetooth.addon;
            addon.setRole(false, myPlayerId());
            AddonSync.Remote hostMap = addon.remote(0, 2);
            beginMenu(Lang.t("Multiplayer Lobby"));
            addMenuItem("", 0);
            showLeftSoftkey = false;
            showRightSoftkey = false;
            showTextBlock = 1;
            showTitleBackground = 0;
            showArrows = false;
            menuSlide = 0;
            menuWaitMode = 0;
            visibleRows = 0;
            scrollOffset = 0;
            selectedIndex = 0;
            int savedMode = screenMode;
            screenMode = 2;
            snapshotKeys();
            long start = System.currentTimeMillis();
            long nextStatus = 0;
            long nextOffer = 0;
            // Up to 60 s; the offer is resent every 700 ms and the progress text is redrawn at
            // most every 150 ms.
            while (System.currentTimeMillis() - start < 60_000 && !hostMap.complete && !hostMap.failed) {
                long now = System.currentTimeMillis();
                if (now >= nextOffer) {
                    addon.sendOffer();
                    nextOffer = now + 700L;
                }
                if (now - nextStatus > 150L) {
                    nextStatus = now;
                    // The product is taken in long so large maps cannot overflow int, e.g. 51200
                    // of 204800 bytes gives 25%; a size of 0 shows 0% instead of dividing by zero.
                    int percent = hostMap.size > 0 ? (int) (hostMap.got * 100L / hostMap.size) : 0;
                    showAddonStatus(Lang.t("Downloading the host's map... ") + percent + "%|" + (hostMap.size / 1024) + Lang.t(" KB"));
                }
                int pressed = pollNewKeys();
                if ((pressed & 0x200) != 0 || bluetooth.linkLost()) {
                    break;
                }
                sleep(15);
            }
            screenMode = savedMode;
            AddonPack received = hostMap.complete && hostMap.pack != null
                    ? AddonPack.parse(hostMap.pack, null) : null;
            // Only a complete download that parses without error as a map-only pack is used.
            if (received == null || received.error != null || !received.mapOnly) {
                RLog.e("mp", "could not get the host's map (complete=" + hostMap.complete + ", failed=" + hostMap.failed + (received != null && received.error != null ? ", " + received.error : "") + ")");
                showMessage(Lang.t("Multiplayer"), Lang.t("No map from the host"));
                return false;
            }
            int id = MapLibrary.idOf(received);
            MapLibrary.putSession(id, received);
            race.trackIndex = id;
            // The ack goes out only after the map is stored and chosen, so the host never starts
            // on a map the guest lacks.
            bluetooth.sendMapAck();
            RLog.i("mp", "got the host's map '" + received.name + "' (" + received.zip.length + " bytes), id " + id);
            return true;
        } finally {
            Trace.out(499, in);
        }
    }

    void testDriveMap(AddonPack pack) {
        long in = Trace.in(500);
        try {
            // The pack is stored under a fixed session id and removed again when the drive ends.
            MapLibrary.putSession(5194303, pack);
            int savedMode = race.mode;
            testDrive = true;
            forcedTrack = 5194303;
            race.mode = 1;
            try {
                // The finally block restores mode, forced track and the session map even if the
                // race throws.
                startRace();
            } finally {
                testDrive = false;
                forcedTrack = -1;
                race.mode = savedMode;
                MapLibrary.removeSession(5194303);
                loadScreen(2, 0);
                clearKeys();
            }
        } finally {
            Trace.out(500, in);
        }
    }

    // Free camera flight over a map pack; the race state is restored afterwards.
    void flyMap(AddonPack pack, int startMode) {
        long in = Trace.in(553);
        try {
            MapLibrary.putSession(5194303, pack);
            int savedMode = race.mode;
            int savedTrack = race.trackIndex;
            int savedCar = race.carIndex;
            testDrive = true;
            try {
                loadScreen(2, 0);
                // Cars are refreshed before the track loads; the race state is set up before the
                // fly view runs.
                refreshLocalCars();
                race.mode = 1;
                race.trackIndex = 5194303;
                race.carIndex = 0;
                forward = true;
                bannerText = null;
                racing = false;
                loadScreen(3, 5194303);
                prepareRace(false);
                sound.stop();
                highFps = true;
                setTargetFps(initialFps());
                paused = false;
                new FlyView(this, startMode).run();
            } catch (RuntimeException e) {
                RLog.caught("RallyGame.flyMap", e);
                RLog.e("map", "fly view failed: " + e);
                throw e;
            } finally {
                highFps = false;
                testDrive = false;
                flyView = null;
                race.mode = savedMode;
                race.trackIndex = savedTrack;
                race.carIndex = savedCar;
                // Mouse camera offsets are zeroed so the next race starts with a neutral view.
                mouseYawOffset = 0;
                mouseCameraPitch = 0;
                MapLibrary.removeSession(5194303);
                loadScreen(2, 0);
                clearKeys();
            }
        } finally {
            Trace.out(553, in);
        }
    }

    int timeTrialMenu(boolean resumeFirst) {
        // The mode must be set before resuming or starting, since both paths read race.mode.
        race.mode = 1;
        return resumeFirst ? resumeRace(1) : startRace();
    }

    int roleMenu() {
        long _in = Trace.in(97);
        try {
            beginMenu(Texts.multiplayerTitle);
            addTextFieldMenuItem(Lang.t("Player name: "), saveData.playerName, 2, 16);
            addMenuItem(Lang.t("Maximum players: ") + maxPlayers, 3);
            addTextFieldMenuItem(Lang.t("Server password: "), multiplayerPassword, 4, 24);
            addMenuItem(Lang.t("Create LAN game"), 0);
            addMenuItem(Lang.t("Join LAN game"), 1);
            addMenuItem(Lang.t("Join by IP address"), 5);
            return runMenu(0);
        } finally {
            Trace.out(97, _in);
        }
    }

    /**
     * Items return the player count 2..32, and the menu preselects the current maxPlayers by that
     * value.
     */
    int maxPlayersMenu() {
        long _in = Trace.in(98);
        try {
            beginMenu(Lang.t("Maximum Players"));
            for (int i = 2; i <= 32; i++) {
                addMenuItem(i + Lang.t(" players"), i);
            }
            return runMenu(maxPlayers);
        } finally {
            Trace.out(98, _in);
        }
    }

    /**
     * With resumeFirst the menu is skipped once and oldIndex picks the mode directly. After one
     * pass resume is cleared, so later passes show the menu. A sub-menu returning -1, or any
     * choice other than 0..2, ends the loop.
     */
    void modeMenu(boolean resumeFirst, int oldIndex) {
        long _in = Trace.in(99);
        try {
        boolean resume = resumeFirst;
        int savedMode = 0;
        for (;;) {
            // Reloaded every pass because a race or sub-menu may have replaced the menu screen.
            loadScreen(2, 0);
            if (resume) {
                savedMode = oldIndex;
            } else {
                beginMenu(Texts.newGameTitle);
                addMenuItem(Texts.championship, 0);
                addMenuItem(Texts.timeTrial, 1);
                addMenuItem(Lang.t("Ghost Race"), 2);
                savedMode = runMenu(savedMode);
            }
            if (savedMode == 0) {
                if (championshipMenu(resume) == -1) {
                    return;
                }
            } else if (savedMode == 1) {
                if (timeTrialMenu(resume) == -1) {
                    return;
                }
            } else if (savedMode == 2) {
                race.mode = 3;
                if (startRace() == -1) {
                    return;
                }
            } else {
                return;
            }
            resume = false;
        }
        } finally {
            Trace.out(99, _in);
        }
    }

    /**
     * Returns -1 when no ghost exists for this track, -2 when the menu is backed out, found.size()
     * for "No ghost", or the index of the chosen ghost. ghostPlayback and ghostRecordBeaten are
     * reset first, so every path except a pick leaves no ghost playing.
     */
    private int chooseGhost(int trackIdx, int currentCar) {
        long _in = Trace.in(285);
        try {
        refreshLocalCars();
        ArrayList keys = new ArrayList();
        // Built-in car slots.
        for (int s = 0; s < 4; s++) keys.add(Integer.valueOf(s));
        // Keys of the installed addon cars.
        for (int i = 4; i < localCars.size(); i++) {
            CarDef cd = (CarDef) localCars.get(i);
            if (cd == null || cd.pack == null) continue;
            Integer k = Integer.valueOf(cd.pack.carKey());
            if (!keys.contains(k)) keys.add(k);
        }
        int[] legacy = Platform.ghostKeys(trackIdx);
        if (legacy != null) {
            for (int i = 0; i < legacy.length; i++) {
                Integer k = Integer.valueOf(legacy[i]);
                // Negative legacy keys are ignored.
                if (legacy[i] >= 0 && !keys.contains(k)) keys.add(k);
            }
        }
        ArrayList found = new ArrayList();
        for (int i = 0; i < keys.size(); i++) {
            int key = ((Integer) keys.get(i)).intValue();
            GhostReplay g = GhostReplay.decode(Platform.loadGhost(trackIdx, key));
            // A ghost is kept only if its stored car key matches the key it was loaded under.
            if (g != null && g.carKey == key) found.add(g);
        }
        ghostPlayback = null;
        ghostRecordBeaten = false;
        if (found.isEmpty()) {
            RLog.i("ghost", "track=" + trackIdx + ": no ghosts yet");
            return -1;
        }

        beginMenu(Lang.t("Select ghost"));
        int currentKey = ghostKeyOf(currentCar);
        int best = -1;
        int preselect = -1;
        for (int i = 0; i < found.size(); i++) {
            GhostReplay g = (GhostReplay) found.get(i);
            int local = localIndexForCarKey(g.carKey);
            // Installed cars use their current name. Otherwise the name stored in the ghost is
            // used, or "Car <key>" when that is empty, marked as not installed.
            String label = local >= 0 ? carDef(local).name
                    : ((g.carName != null && g.carName.length() > 0) ? g.carName : (Lang.t("Car ") + g.carKey))
                      + Lang.t(" (not installed)");
            if (g.carKey < 4 && local >= 0 && local < Texts.carNames.length) {
                label = Texts.carNames[local];
            }
            addMenuItem(label + "  " + formatTime(g.finishTime), i);
            // Preselects the fastest ghost by finishMs; the ghost of the current car overrides
            // this below.
            if (best == -1 || g.finishMs < ((GhostReplay) found.get(best)).finishMs) best = i;
            if (g.carKey == currentKey) preselect = i;
        }
        if (preselect >= 0) best = preselect; // prefer the ghost made with the current car
        addMenuItem(Lang.t("No ghost"), found.size());

        int choice = runMenu(best);
        // Kept apart from -1 so the caller can tell backing out from having no ghosts.
        if (choice == -1) return -2;
        if (choice >= 0 && choice < found.size()) {
            ghostPlayback = (GhostReplay) found.get(choice);
        }
        RLog.i("ghost", "track=" + trackIdx + " car=" + currentCar + " ghost="
                + (ghostPlayback == null ? "none"
                   : ("carKey " + ghostPlayback.carKey + " time=" + formatTime(ghostPlayback.finishTime))));
        return choice;
        } finally {
            Trace.out(285, _in);
        }
    }

    /**
     * Runs after a race ends. Returns at once without ghost mode or an active recorder, and clears
     * the recorder at the end, so a second call does nothing.
     */
    private void finishGhostRecord() {
        long _in = Trace.in(100);
        try {
        if (!ghostOn() || ghostRecorder == null) return;
        int key = ghostKeyOf(race.carIndex);
        ghostRecorder.finishTime = race.raceTime;
        // ghostFinishMs wins when set. Otherwise the larger of the last recorded sample time and
        // raceTime * 100 is used, e.g. raceTime 754 gives 75400.
        ghostRecorder.finishMs = ghostFinishMs > 0 ? ghostFinishMs
                : Math.max(ghostRecorder.lastTimeMs(), race.raceTime * 100);
        ghostRecorder.carKey = key;
        ghostRecorder.carName = carDef(race.carIndex).name;

        // Compare against the stored record of this car key only.
        GhostReplay prior = GhostReplay.decode(Platform.loadGhost(race.trackIndex, key));
        // A stored file whose own car key differs from the key it was loaded under is treated as
        // no record, so it never blocks saving.
        if (prior != null && prior.carKey != key) prior = null;
        boolean beaten = prior == null || ghostRecorder.finishMs < prior.finishMs;
        RLog.i("ghost", "finish track=" + race.trackIndex + " carKey=" + key
                + " ms=" + ghostRecorder.finishMs
                + " record=" + (prior == null ? "none" : String.valueOf(prior.finishMs))
                + " better=" + beaten);
        if (beaten) {
            byte[] data = ghostRecorder.encode();
            // The beaten flag and the playback switch happen only if encoding and saving both
            // succeed; a failed save leaves the old record shown.
            if (data != null && Platform.saveGhost(race.trackIndex, key, data)) {
                ghostRecordBeaten = true;
                ghostPlayback = ghostRecorder; // show the just-set record
            }
        }
        ghostRecorder = null;
        } finally {
            Trace.out(100, _in);
        }
    }

    void addonsMenu() {
        long _in = Trace.in(286);
        try {
            new AddonUi(this).run();
            refreshLocalCars();
            evictUnusedAddonCars();
        } finally {
            Trace.out(286, _in);
        }
    }

    void carEditorMenu(AddonPack source) {
        new CarEditor(this).run(source);
    }

    void mapEditorMenu(AddonPack source) {
        new MapEditor(this).run(source);
        refreshLocalCars();
        loadScreen(2, 0);
    }

    /**
     * Saving first puts the current in-memory progress into the zip. Any failure, including the
     * save, is reported as a message instead of being thrown.
     */
    private void backupProgress() {
        try {
            saveData.save(); // flush in-memory state first
            File addons = Platform.addonsDir();
            byte[] zip = ProgressBackup.create(Platform.progressDir(), addons,
                    addons == null ? null : addons.getParentFile());
            String name = "mitatra-progress-"
                    + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date()) + ".zip";
            // A null result means the export was cancelled.
            String saved = Platform.exportFile(name, zip);
            showMessage(Lang.t("Backup"), saved != null ? Lang.t("Saved: ") + saved : Lang.t("Backup cancelled"));
        } catch (Throwable t) {
            RLog.caught("RallyGame.backupProgress", t);
            // Some throwables have no message, so toString is shown instead.
            showMessage(Lang.t("Backup"), Lang.t("Failed: ") + (t.getMessage() == null ? t.toString() : t.getMessage()));
        }
    }

    private void restoreProgress() {
        try {
            byte[] zip = Platform.pickFile(Lang.t("MitaTra - restore progress backup"));
            if (zip == null) {
                showMessage(Lang.t("Restore"), Lang.t("Cancelled"));
                return;
            }
            File addons = Platform.addonsDir();
            int restored = ProgressBackup.restore(zip, Platform.progressDir(), addons,
                    addons == null ? null : addons.getParentFile());
            // The restored settings.properties is read back, so the next save does not overwrite it.
            Platform.load();
            // Re-read everything the restored files may have changed.
            String nameBefore = saveData.playerName; // kept if the restored save has no name
            saveData = new SaveData(Texts.defaultPlayerName);
            // Font heights come from the running canvas and are copied onto the new SaveData.
            saveData.fontHeightBold = fontBoldHeight;
            saveData.fontHeightSmall = fontSmallHeight;
            if (saveData.playerName == null || saveData.playerName.length() == 0) {
                saveData.playerName = nameBefore;
            }
            sound.setEnabled(saveData.soundLevel != 0);
            // Maps soundLevel 0..3 to volume 0, 33, 66, 99.
            sound.setVolume(saveData.soundLevel * 99 / 3);
            MapLibrary.reloadFromDisk();
            AddonManager.rescan();
            refreshLocalCars();
            RLog.i("backup", "progress restored: " + restored + " files");
            showMessage(Lang.t("Restore"), restored + Lang.t(" files restored. Restart the game to apply all settings."));
        } catch (Throwable t) {
            RLog.caught("RallyGame.restoreProgress", t);
            showMessage(Lang.t("Restore"), Lang.t("Failed: ") + (t.getMessage() == null ? t.toString() : t.getMessage()));
        }
    }

    /** Language chooser. {@code firstRun} shows a multilingual title and treats
     *  going back as keeping the current language. */
    void languageMenu(boolean firstRun) {
        String[][] langs = Lang.LANGS;
        // An unknown current language gives a negative index, which is clamped to the first entry.
        int cur = Math.max(0, Lang.indexOf(Lang.code()));
        // On first run the language is not chosen yet, so the title is shown in several languages.
        beginMenu(firstRun ? "Language / \u042f\u0437\u044b\u043a / Sprache" : Lang.t("Language"));
        for (int i = 0; i < langs.length; i++) {
            addMenuItem(langs[i][1], i);
        }
        menuSlideEnabled = firstRun ? 0 : 1;
        int choice = runMenu(cur);
        if (choice < 0) {
            // On first run backing out still applies the current language; otherwise nothing
            // changes.
            if (firstRun) choice = cur;
            else return;
        }
        applyLanguage(langs[choice][0]);
    }

    private void applyLanguage(String code) {
        // If the player still has the default name, re-render the default in the new language.
        String oldDefault = Texts.defaultPlayerName;
        Lang.set(code);
        Platform.setLanguage(code);
        Localization.reset();
        Texts.reinit();
        if (saveData != null && oldDefault != null && oldDefault.equals(saveData.playerName)) {
            saveData.playerName = Texts.defaultPlayerName;
            saveData.save();
        }
        RLog.i("lang", "language set to " + code);
    }

    void settingsMenu() {
        long _in = Trace.in(101);
        try {
            // Starts on the PC settings entry. The returned choice is passed back in, so the menu
            // reopens on the item just used.
            int choice = 10;
            int slide = 1;
            for (;;){
                beginMenu(Texts.settingsTitle);
                addMenuItem(Texts.pcSettings, 10);
                addMenuItem(Lang.t("Language: ") + Lang.name(), 22);
                // Touch widget editors only where the touch layout is supported.
                if (Platform.supportsTouchLayout()) {
                    addMenuItem(Lang.t("Touch buttons size (slider)"), 17);
                    addMenuItem(Lang.t("Touch buttons position (drag)"), 18);
                }
                if (saveData.autoAccelOff == 0) {
                    addMenuItem(Texts.autoAccelOnText, 7);
                } else {
                    addMenuItem(Texts.autoAccelOffText, 7);
                }
                if (!Platform.isVanillaMode()) {
                addMenuItem(Lang.t("Mouse camera: ")
                        + (Platform.isMouseLookEnabled() ? Lang.t("On") : Lang.t("Off")), 12);
                }
                if (saveData.soundLevel == 0) {
                    addMenuItem(Texts.soundOff, 0);
                }
                if (saveData.soundLevel == 1) {
                    addMenuItem(Texts.soundLow, 0);
                }
                if (saveData.soundLevel == 2) {
                    addMenuItem(Texts.soundNormal, 0);
                }
                if (saveData.soundLevel == 3) {
                    addMenuItem(Texts.soundLoud, 0);
                }
                if (saveData.vibrationOff == 0) {
                    if (Platform.supportsVibration()) addMenuItem(Texts.vibrationOnText, 1);
                } else if (Platform.supportsVibration()) {
                    addMenuItem(Texts.vibrationOffText, 1);
                }
                if (saveData.speedKmh == 0) {
                    addMenuItem(Texts.speedMphText, 8);
                } else {
                    addMenuItem(Texts.speedKmhText, 8);
                }
                addTextFieldMenuItem(Lang.t("Player name: "), saveData.playerName, 9, 16);
                if (!Platform.isVanillaMode()) {
                addMenuItem(Lang.t("Telemetry HUD: ")
                        + (Platform.isTelemetryEnabled() ? Lang.t("On") : Lang.t("Off")), 14);
                addMenuItem(Lang.t("Menu animations: ")
                        + (Platform.areUiAnimationsEnabled() ? Lang.t("On") : Lang.t("Off")), 11);
                }
                addMenuItem(Lang.t("Game version: ")
                        + (Platform.isVanillaMode() ? Lang.t("Vanilla \u2014 return to Modified")
                            : Lang.t("Modified \u2014 return to Vanilla")), 15);
                if (Platform.fullTraceSupported()) {
                    addMenuItem(Lang.t("Full function trace log: ")
                            + (Platform.isFullTrace() ? Lang.t("On (big file)") : Lang.t("Off")), 16);
                }
                addMenuItem(Lang.t("Save progress to a file (backup)"), 20);
                addMenuItem(Lang.t("Restore progress from a file"), 21);

                // Only the first menu of this loop slides in.
                menuSlideEnabled = slide;
                menuExitMode = 0;
                choice = runMenu(choice);
                slide = 0;
                // Backing out is the only exit and always saves; most toggles below change
                // saveData in memory only.
                if (choice == -1) {
                    saveData.save();
                    return;
                }
                switch (choice) {
                case 0:
                    saveData.soundLevel += 1;
                    // Cycles 0, 1, 2, 3 and wraps back to 0 (off), where playback is also stopped.
                    saveData.soundLevel %= 4;
                    sound.setVolume((saveData.soundLevel * 99) / 3);
                    sound.setEnabled(saveData.soundLevel != 0);
                    if (saveData.soundLevel == 0) {
                        sound.stop();
                    }
                    break;
                case 1:
                    if (saveData.vibrationOff == 0) {
                        saveData.vibrationOff = 1;
                    } else {
                        saveData.vibrationOff = 0;
                        // Turning vibration back on gives a short vibration.
                        vibrate(70, 90);
                    }
                    break;
                case 7:
                    if (saveData.autoAccelOff == 0) {
                        saveData.autoAccelOff = 1;
                    } else {
                        saveData.autoAccelOff = 0;
                    }
                    break;
                case 8:
                    if (saveData.speedKmh == 0) {
                        saveData.speedKmh = 1;
                        break;
                    }
                    saveData.speedKmh = 0;
                    break;
                case 9:
                    // A null input means there is no new text, so the current name is kept.
                    if (lastMenuInputValue == null) {
                        break;
                    }
                    saveData.playerName = lastMenuInputValue;
                    // The name "unlock" unlocks everything and is still kept as the player name.
                    if (saveData.playerName.equals("unlock")) {
                        saveData.unlockAll();
                        saveData.save();
                        break;
                    }
                    saveData.save();
                    break;
                case 10:
                    desktopSettingsMenu();
                    break;
                case 11:
                    Platform.setUiAnimationsEnabled(!Platform.areUiAnimationsEnabled());
                    break;
                case 12:
                    Platform.setMouseLookEnabled(!Platform.isMouseLookEnabled());
                    break;
                case 13:
                    Platform.setNoSpriteLod(!Platform.isNoSpriteLod());
                    break;
                case 14:
                    Platform.setTelemetryEnabled(!Platform.isTelemetryEnabled());
                    break;
                case 15:
                    Platform.setVanillaMode(!Platform.isVanillaMode());
                    break;
                case 16:
                    Platform.setFullTrace(!Platform.isFullTrace());
                    break;
                case 17:
                    Platform.showButtonScaleDialog();
                    break;
                case 18:
                    Platform.showButtonLayoutEditor();
                    break;
                case 20:
                    backupProgress();
                    break;
                case 21:
                    restoreProgress();
                    break;
                case 22:
                    languageMenu(false);
                    break;
                default:
                    break;
                }
            }
        } finally {
            Trace.out(101, _in);
        }
    }

    void desktopSettingsMenu() {
        long _in = Trace.in(102);
        try {
            int choice = 0;
            for (;;){
                // Read fresh every pass because the actions below change these settings and the
                // labels must show the new values.
                int curResolution = Platform.resolutionIndex();
                int curFpsOption = Platform.fpsIndex();
                boolean curFullscreen = Platform.isFullscreen();
                boolean curShowFps = Platform.isShowFps();
                int fpsLimit = Platform.currentFpsLimit();

                beginMenu(Lang.t("Display / FPS"));
                menuSlideEnabled = 0;
                addMenuItem(Lang.t("Resolution: ") + Platform.RESOLUTIONS[curResolution][0] + " x "
                        + Platform.RESOLUTIONS[curResolution][1] + Lang.t("  [select]"), 0);
                addMenuItem(Lang.t("Frame limit: ")
                        + (fpsLimit <= 0 ? Lang.t("Unlimited") : (fpsLimit + Lang.t(" FPS"))) + Lang.t("  [select]"), 1);
                // Borderless fullscreen is offered only without the touch layout.
                if (!Platform.supportsTouchLayout()) {
                addMenuItem(Lang.t("Fullscreen window (borderless): ") + (curFullscreen ? Lang.t("On") : Lang.t("Off")), 2);
                }
                addMenuItem(Lang.t("FPS counter: ") + (curShowFps ? Lang.t("On") : Lang.t("Off")), 3);
                String[] aaLabels = {Lang.t("Off"), Lang.t("FXAA"), Lang.t("FXAA Quality")};
                int aaMode = Platform.antiAliasing();
                // aaMode indexes the three labels directly, so it must stay 0..2; case 4 cycles it
                // with the same modulus.
                addMenuItem(Lang.t("Anti-aliasing: ") + (aaLabels[aaMode]), 4);
                addMenuItem(Lang.t("3D renderer: ")
                        + (Platform.gpuRaster() ? Lang.t("GPU") : Lang.t("Software (multi-core)")), 6);
                // The UI renderer choice is offered only with the GPU raster path.
                if (Platform.gpuRaster()) {
                addMenuItem(Lang.t("UI renderer: ")
                        + (Platform.gpuUiSetting() ? Lang.t("GPU") : Lang.t("CPU")), 7);
                }
                // 0 or less = auto
                int cpuThreads = Platform.cpuThreadsSetting();
                addMenuItem(Lang.t("CPU threads: ")
                        + (cpuThreads <= 0
                           ? (Lang.t("Auto (") + Platform.cpuThreadsEffective() + ")")
                           : String.valueOf(cpuThreads)), 8);
                if (Platform.supportsTouchLayout()) {
                addMenuItem(Lang.t("Dynamic resolution: ")
                        + (Platform.dynamicResolution() ? Lang.t("On") : Lang.t("Off")), 10);
                }
                // V-sync is offered only with the GPU raster path.
                if (Platform.gpuRaster()) {
                addMenuItem(Lang.t("V-sync: ") + (Platform.vsync() ? Lang.t("On") : Lang.t("Off")), 9);
                }
                addMenuItem(Lang.t("Back"), 5);

                choice = runMenu(choice);
                // A negative choice (back) and the Back item both leave the menu.
                if (choice < 0 || choice == 5) {
                    return;
                }
                switch (choice) {
                case 0:
                    resolutionSettingsMenu();
                    break;
                case 1:
                    fpsSettingsMenu();
                    break;
                case 2:
                case 3:
                    // configure takes all four values, so the current resolution, FPS option and
                    // the other flag are passed back unchanged and only the chosen flag is
                    // flipped.
                    Platform.configure(curResolution, curFpsOption,
                            choice == 2 ? !curFullscreen : curFullscreen,
                            choice == 3 ? !curShowFps : curShowFps);
                    Platform.save();
                    if (choice == 2) {
                        // Switch modes now.
                        Platform.applyResolution();
                        // A fullscreen switch changes the canvas size, so width, height and the
                        // Graphics object are fetched again.
                        width = this.getWidth();
                        height = this.getHeight();
                        graphics = this.getGraphics();
                        // -1 never matches a real screen, so loadScreen reloads the menu assets
                        // instead of reusing those drawn at the old size.
                        loadedScreen = -1; // reload menu assets at the new scale
                        loadScreen(2, 0);
                    }
                    break;
                case 4:
                    Platform.setAntiAliasing((aaMode + 1) % aaLabels.length);
                    break;
                case 6:
                    Platform.setGpuRaster(!Platform.gpuRaster());
                    break;
                case 7:
                    Platform.setGpuUi(!Platform.gpuUiSetting());
                    break;
                case 8:
                    Platform.setCpuThreads(Platform.nextCpuThreads());
                    break;
                case 9:
                    Platform.setVsync(!Platform.vsync());
                    break;
                case 10:
                    Platform.setDynamicResolution(!Platform.dynamicResolution());
                    break;
                default:
                    break;
                }
            }
        } finally {
            Trace.out(102, _in);
        }
    }
        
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
