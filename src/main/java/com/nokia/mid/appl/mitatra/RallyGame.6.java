package com.nokia.mid.appl.mitatra;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

class RallyGame extends BaseCanvas implements Runnable {

	boolean paused;
	SaveData saveData;
	SoundManager sound;

	int segmentCount;
	TrackSegment[] segments;
	SegmentMask cameraMask = new SegmentMask();
	SegmentMask carMask = new SegmentMask();

	boolean forward;

	CameraState cameraState = new CameraState();
	CarState car = new CarState();
	RaceState race = new RaceState();

	String bannerText;
	String bannerText2;

	int splitColor;
	String splitText;

	boolean raceFinished;
	int finishDelay;
	GhostReplay ghostRecorder;
	int ghostFinishMs;

	int lastGoodSegment = 5;

	int targetTime;
	int startTimeOffset;

	int[] checkpoints = new int[4];
	int splitTimer;

	boolean isHost;
	int opponentFinishTime;
	boolean opponentPresent;

	boolean mpLocalPaused;
	boolean mpClockFrozen;
	long mpResumeAt;
	long mpLeaveSince;
	int mpPauseKeysPrev;
	// Network player id -> display name of every remote player currently paused
	final LinkedHashMap<Integer, String> mpPausers = new LinkedHashMap<Integer, String>();
	long mpPauseSentAt;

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
					if (now - mpLeaveSince >= 2000000000L) {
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
				mpResumeAt = now + 3000000000L;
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
	boolean championshipGhost;
	static final int TOGGLE_GHOST = 99999;
	private byte[] pendingPlayerInfo;
	private int pendingPlayerInfoSender;

	TheBluetooth bluetooth;
	byte[] netBuffer = new byte[128];

	boolean spectating;
	private int spectateWait;

	int wheelsAirborne;
	int wheelsOffRoad;
	int wheelsNoSurface;
	int rearWheelsOffRoad;
	int offRoadSide;

	long lastVibrateTime = 0;
	float lastCollisionDepth = 0.0f;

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
		if (!raceFinished && race.mode >= 0 && race.mode <= 1) {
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
}
