package com.nokia.mid.appl.mitatra;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import javax.microedition.m3g.Transform;
import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.desktop.Platform;

class RallyGame extends BaseCanvas implements Runnable {
	int segmentCount;
	TrackSegment[] segments;
	RoadSegmentMesh[] roadMeshes;

	// Car state
	CarState car = new CarState();

	// Race state
	RaceState race = new RaceState();

	String bannerText2;

	int[] checkpoints = new int[4];

	// Wheels without road surface below them
	int wheelsNoSurface;

	// Body corner order around the quad, closed back to the first corner
	int[] quadOrder = {0, 1, 3, 2, 0};

	// Reusable objects
	float[] edgeSides = new float[5];
	Vec3 edgeStart = new Vec3();
	Vec3 edgeEnd = new Vec3();
	Vec3 tmpVecA = new Vec3();
	Vec3 edgeDir = new Vec3();
	Vec3 edgeNormal = new Vec3();
	Vec3 intersection = new Vec3();
	Vec3 tmpVecB = new Vec3();
	// Direction of the edge that produced the deepest contact
	Vec3 lastEdgeDir = new Vec3();
	Vec3 pushOut = new Vec3();
	int hitQuad;
	int hitStrip;
	float lastCollisionDepth = 0.0f;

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

			try {
				// Fields are little-endian 16-bit pairs. The short cast sign-extends, so 0xFFFF
				// becomes -1. resetCount and repeat are not cast and stay 0..65535.
				short startLane = (short)(is.read() + is.read() * 256);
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

	/**
	 * 0.5 / tan(30°) ≈ 0.866 view heights per radian, and times π/180 ≈ 0.01511 per degree. A
	 * 240-pixel-high view gives about 3.6 px per degree.
	 */
	static final float SKY_PX_PER_DEG_PER_VIEW_HEIGHT =
			(float)(0.5 / Math.tan(Math.toRadians(30)) * Math.PI / 180.0);
	static final int WALL_NEIGHBOUR_SEGMENTS = 4;
	static final int SEGMENT_FOLLOW = 6;
	static final float GROUND_STICK = 0.9f;
	static final float GROUND_STICK_DROP = 0.35f;
	static final float SURFACE_TOL = 3.0f;
	static final float MAX_GROUND_LAUNCH = 0.45f;

	// Throttles logRespawn output
	private long lastRespawnLogAt;

	// Multiplayer pause
	static final long MP_RESUME_NANOS = 3000000000L;
	/**
	 * Example: 3000000000 ns is 3 s. The L suffix is needed because the value exceeds the int
	 * range.
	 */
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

	final LinkedHashMap<Integer, String> mpPausers = new LinkedHashMap<>();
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
}
