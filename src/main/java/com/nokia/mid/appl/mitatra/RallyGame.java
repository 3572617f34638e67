package com.nokia.mid.appl.mitatra;

import java.util.ArrayList;
import java.util.HashMap;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

class RallyGame extends BaseCanvas implements Runnable {
	private static final int[] EMPTY_TEXT_INPUT = new int[0];
	private final int[] menuTextInputEvents = new int[256];
	static final int ROAD_CACHE_SIZE = 129;
	static final int[] statSpeed= {60, 68, 75, 80};
	static final int[] statAccel= {20, 60, 90, 80};
	static final int[] statGrip= {40, 80, 80, 90};
	Thread gameThread;
	boolean paused;
        Texts textsInstance;
        SaveData saveData;
	SoundManager sound;
	Graphics graphics;
	Graphics3D g3d;
	Texture2D roadTexture;
	Billboard[] billboards;
	private VertexBuffer[] roadBatch;
	Camera camera;
	Transform viewTransform;
	Transform modelTransform;
	Background background;
	Mesh3D[] carMeshes;
	Texture2D[] carTextures;
	Mesh3D wheelMesh;
	Texture2D wheelTexture;
	static final int REMOTE_BASE= 1000;
	final CarDef[] stockCars= new CarDef[4];
	final ArrayList<CarDef> localCars= new ArrayList<CarDef>();
	final ArrayList<CarDef> remoteCars= new ArrayList<CarDef>();
	final HashMap<String, CarDef> addonCarCache= new HashMap<String, CarDef>();
	int localCarsRevision= -1;
	boolean carsDepthDisabled;
	CarDef globalWheels;
	CarDef opponentWheels;
	Mesh3D curWheelMesh;
	Image skyImage;
	int skyColor;
	int groundColor;
	int segmentCount;
	TrackSegment[] segments;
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
	CarState car= new CarState();
	RaceState race= new RaceState();
	String bannerText;
	String bannerText2;
	int hudTop;
	int hudBottom;
	int splitColor;
	int hudColor;
	String splitText;
	int splitTimer;
	boolean racing;
	int targetTime;
	int startTimeOffset;
	int[] checkpoints= new int[4];
	boolean raceFinished;
	int finishDelay;
	TheBluetooth bluetooth;
	byte[] netBuffer= new byte[128];
	boolean isHost;
	boolean opponentPresent;
	int opponentSender= -1;
	String lastLanAddress= "";
	int maxPlayers= 2;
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
	GhostReplay ghostPlayback;
	GhostReplay ghostRecorder;
	Vec3 ghostPosition= new Vec3();
	Vec3 ghostRotation= new Vec3();
	int ghostFinishMs;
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
	int multiplayerPingMs= -1;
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
	Image titleImage;
	Image titleUpImage;
	Image titleDownImage;
	Image titleTextImage;
	int barHeight;
	Image[] cupImages= new Image[5];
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
	float[] edgeSides= new float[5];
	Vec3 edgeStart= new Vec3();
	Vec3 edgeEnd= new Vec3();
	Vec3 tmpVecA= new Vec3();
	Vec3 edgeDir= new Vec3();
	Vec3 edgeNormal= new Vec3();
	Vec3 intersection= new Vec3();
	Vec3 tmpVecB= new Vec3();
	Vec3 lastEdgeDir= new Vec3();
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
	int editingMenuIndex= -1;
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
	boolean mainMenuTag;
	int menuStyle;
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
	float carPreviewYaw;
	long carPreviewLastNanos;
	int menuSlide;
	int softkeyPressTimer;
	int softkeyPressed;
	int menuSlideEnabled;
	AddonUi addonUi;
	MapEditor mapEditor;
	CarEditor carEditor;
	FlyView flyView;
	int menuExitMode;
	boolean redrawBackground;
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
}
