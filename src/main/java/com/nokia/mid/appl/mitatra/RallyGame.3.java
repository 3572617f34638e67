package com.nokia.mid.appl.mitatra;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

import mitatra.core.Lang;
import mitatra.core.RLog;
import mitatra.core.Trace;

class RallyGame extends BaseCanvas implements Runnable {
    // Stats of the 4 stock cars (UI bars 0..100; statSpeed is also the
    // stock top speed).
    static final int[] statSpeed = new int[]{60, 68, 75, 80};
    static final int[] statAccel = new int[]{20, 60, 90, 80};
    static final int[] statGrip = new int[]{40, 80, 80, 90};
    // Graphics3D engine instance
    Graphics3D g3d;
    // Road texture of the current theme
    Texture2D roadTexture;

    // Billboard objects of the current theme
    Billboard[] billboards;

    // Scratch transform for 3D rendering
    Transform modelTransform;

    Background background;

    // Stock car meshes and textures
    Mesh3D[] carMeshes;
    Texture2D[] carTextures;
    Mesh3D wheelMesh;
    Texture2D wheelTexture;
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

    // Sky image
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

    // Player car state
    CarState car = new CarState();

    // Race state
    RaceState race = new RaceState();

    int hudTop;
    int hudBottom;
    int hudColor;
    TheBluetooth bluetooth;
    boolean isHost;
    int opponentSender = -1;
    int opponentCar;
    int stockOpponentCar;
    int barHeight;
    String[] trackFiles = {"track12.bin", "track06.bin", "track07.bin", "track09.bin", "track05.bin", "track02.bin",
            "track04.bin", "track01.bin", "track03.bin", "track10.bin", "track08.bin", "track11.bin"};
    int screenMode = -1;
    boolean showLeftSoftkey;
    boolean showRightSoftkey;
    int showTextBlock;
    int showTitleBackground;
    boolean showArrows;
    int menuWaitMode;
    int selectedIndex;
    int visibleRows;
    int scrollOffset;
    int menuSlide;
    boolean redrawBackground;
    AddonPack customMap;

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

        int finishTime = -1;
        RemoteCar(int id) {
            this.id = id;
        }

    }
    // Other players, keyed by id, in insertion order.
    final LinkedHashMap<Integer, RemoteCar> extras = new LinkedHashMap<Integer, RemoteCar>();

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

            roadMeshes = new RoadSegmentMesh[129];
            for (int i = 0; i < roadMeshes.length; i++) {
                roadMeshes[i] = new RoadSegmentMesh();
            }
        } finally {
            Trace.out(44, _traceTok);
        }
    }

}
