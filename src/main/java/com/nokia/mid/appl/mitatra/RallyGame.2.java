package com.nokia.mid.appl.mitatra;
import java.util.LinkedHashMap;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

class RallyGame extends BaseCanvas implements Runnable {
	SaveData saveData;
	Graphics3D g3d;
	private VertexBuffer[] roadBatch;
	Transform viewTransform;
	Transform modelTransform;
	Background background;
	CarDef globalWheels;
	CarDef opponentWheels;
	Image skyImage;
	int skyColor;
	int groundColor;
	int segmentCount;
	RoadSegmentMesh[] roadMeshes;
	boolean forward;
	CameraState cameraState = new CameraState();
	float mouseYawOffset;
	float mouseCameraPitch;
	CarState car = new CarState();
	RaceState race = new RaceState();
	String bannerText;
	String bannerText2;
	int splitColor;
	int hudColor;
	String splitText;
	int splitTimer;
	boolean racing;
	boolean raceFinished;
	boolean opponentPresent;
	int opponentCar;
	Vec3 opponentRotation = new Vec3();
	Vec3 opponentPosition = new Vec3();
	Vec3 opponentVelocity = new Vec3();
	GhostReplay ghostPlayback;
	Vec3 ghostPosition = new Vec3();
	Vec3 ghostRotation = new Vec3();
	int opponentFinishTime;
	int opponentRaceTime;
	int multiplayerPingMs = -1;
	int opponentPingMs = -1;
	boolean spectating;
	int spectateIndex;
	String opponentName;
	int viewX;
	int viewY;
	int viewW;
	int viewH;
	Transform projection;
	int wheelsOffRoad;
	CarDef spinWheelsOverride;

	static final class RemoteCar {
		final int id; String name; int car, stockCar; CarDef wheels;
		boolean seen; long lastAt = System.nanoTime(); int corrFrames, extrapFrames;
		final Vec3 pos = new Vec3(), rot = new Vec3(), vel = new Vec3(), corr = new Vec3();
		final Vec3[] wheelPts = { new Vec3(), new Vec3(), new Vec3(), new Vec3() };
		final float[] wheelY = new float[4];
		final SegmentMask mask = new SegmentMask();
		int finishTime = -1;
		RemoteCar(int id) { this.id = id; }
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
			if (midTurn) for (int k = roadMeshes.length / 2; k >= 1; k--) { int i = cameraState.segmentIndex - dir * k; if (i >= 0 && i < segmentCount) roadBatch[batchCount++] = roadMeshes[i % 129].vertexBuffer; }
			for (int k = roadMeshes.length / 2; k >= 0; k--) { int i = cameraState.segmentIndex + dir * k; if (i >= 0 && i < segmentCount) roadBatch[batchCount++] = roadMeshes[i % 129].vertexBuffer; }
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
						i %= 129;
						if (roadMeshes[i].leftBillboard != -1 || roadMeshes[i].rightBillboard != -1) {
							roadMeshes[i].drawBillboards(g3d, g, projection, viewTransform, cameraState.position);
						}
					}
				}
			}
			for (int k = roadMeshes.length / 2; k >= 0; k--) {
				int i = cameraState.segmentIndex + dir * k;
				if (i >= 0 && i < segmentCount) {
					i %= 129;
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

}
