/*
 * Runs one LAN multiplayer session, as host or as guest, over TCP, with a UDP probe and beacon
 * exchange for finding hosts. Each start method sets task and launches a daemon thread whose run
 * dispatches on it. The host then spawns a UDP responder, a join thread per connection and a
 * receive thread per guest; a guest gets one receive thread to the host. Receive threads push
 * frames into one shared FIFO that the game drains with receivePacket, while outgoing frames are
 * written straight to each peer's stream under that stream's lock.
 */
package com.nokia.mid.appl.mitatra;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mitatra.core.RLog;
import mitatra.core.Trace;
import mitatra.core.Version;

/**
 * The LAN session behind the Multiplayer menu (the name is historical: it is TCP, not Bluetooth).
 * The host listens on TCP port 47832 and answers search probes on UDP port 47832; guests join
 * it and the host relays between them. Everything is polled by the game: the link's threads set
 * volatile fields and fill one FIFO queue of [type][n][payload] packets.
 *
 * The search sends its probes to the addresses in the system property mitatra.lan.probe (comma
 * separated), or to the broadcast address of every LAN interface when it is not set.
 */
class TheBluetooth implements Runnable {
    static final int PORT = 47832;
    static final String PROBE_PROPERTY = "mitatra.lan.probe";
    /** Internal frame: a guest has the host's map. */
    private static final int T_MAP_ACK = 31;
    private static final int MAGIC = 0x4D544C31;
    private static final byte[] PROBE = "MITATRA-LAN?".getBytes(StandardCharsets.UTF_8);
    private static final String BEACON = "MITATRA-LAN!";
    /**
     * Slots run from 0 to 31: id 0 is the host and 1..31 are guests, so a session holds at most 32
     * players.
     */
    private static final int MAX_ID = 31;

    /**
     * The values of task, set by startHost, startClient and connect; run dispatches on them.
     */
    private static final int TASK_HOST = 1, TASK_SEARCH = 2, TASK_CONNECT = 3;

    /** One connected peer: a guest on the host, the host on a guest. */
    private static final class Peer {
        final int id;
        final String name;
        final Socket socket;
        final BufferedOutputStream out;
        /**
         * Starts at construction and is refreshed by every received frame; silentNanos measures
         * from it.
         */
        volatile long lastHeard = System.nanoTime();
        /**
         * Together with pongAt, this holds the sequence and arrival time of the latest type-18
         * frame from this peer, for pongArrival.
         */
        volatile int pongSeq;
        volatile long pongAt;

        Peer(int id, String name, Socket socket) throws IOException {
            this.id = id;
            this.name = name;
            this.socket = socket;
            // There is one buffered stream per peer; writePacket locks on it so frames from
            // different threads never interleave.
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }
    }

    private final RallyGame game;
    private final String playerName;
    private final boolean vanilla;
    private final int maxPlayers;
    private final String password;
    /**
     * AddonSync sends through this session's sendPacket and sendPacketTo; receiveLoop hands it
     * every frame type that AddonSync.handles accepts.
     */
    final AddonSync addon;

    volatile boolean adapterAvailable;
    volatile boolean hostDone;
    volatile int deviceCount;
    volatile String[] deviceNames = new String[0];
    volatile boolean joinRejected;
    volatile int joinRejectReason;
    volatile String remoteVersion;
    volatile String connectError;
    volatile int lastSenderId;
    /**
     * Ids of guests that sent the map ack; filled only on the host and cleared by beginRound.
     */
    final Set<Integer> mapAcks = ConcurrentHashMap.newKeySet();

    private volatile int task;
    private boolean host;
    private String directTarget;
    /**
     * servers, serverPassword and deviceNames are parallel by index and change together under the
     * servers lock.
     */
    private final List<InetSocketAddress> servers = new ArrayList<>();
    private final List<Boolean> serverPassword = new ArrayList<>();
    /**
     * An index into servers; -1 until chooseDevice is called.
     */
    private volatile int chosen = -1;
    private volatile String joinPassword = "";
    private volatile boolean inquiryDone, clientDone, clientConnected, hostLost, closed;
    private volatile int myId = -1;
    private volatile ServerSocket server;
    private volatile DatagramSocket udp;
    /**
     * peers is indexed by id. reserved marks a slot from reserveSlot until releaseSlot, including
     * a joiner whose peer is not attached yet.
     */
    private final Peer[] peers = new Peer[MAX_ID + 1];
    private final boolean[] reserved = new boolean[MAX_ID + 1];
    private final Set<Integer> ready = ConcurrentHashMap.newKeySet();
    /**
     * The last track frame; the host loop re-sends it to guests that are not ready until
     * beginRound clears it.
     */
    private volatile byte[] trackChoice;
    /**
     * Parallel to queue, with one sender id per frame; both change only under the queue lock.
     */
    private final ArrayDeque<Integer> senders = new ArrayDeque<>();
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();

    TheBluetooth(RallyGame game, String playerName, boolean vanilla, int maxPlayers, String password) {
        this.game = game;
        this.playerName = sanitize(playerName);
        this.vanilla = vanilla;
        // Clamped to 2..32, so 1 becomes 2 and 50 becomes 32.
        this.maxPlayers = Math.max(2, Math.min(MAX_ID + 1, maxPlayers));
        this.password = password == null ? "" : password;
        this.addon = new AddonSync(new AddonSync.Link() {
            public void send(byte[] data, int len) { sendPacket(data, len); }
            public void sendTo(int id, byte[] data, int len) { sendPacketTo(id, data, len); }
        });
    }

    /**
     * When set, discover skips the UDP search and lists only this target.
     */
    void setDirectTarget(String target) { directTarget = target; }

    boolean hasDirectTarget() { return directTarget != null; }

    // ── starting ──────────────────────────────────────────────────────────

    void startHost() {
        host = true;
        // The host is always id 0; guests get ids 1..31 from reserveSlot.
        myId = 0;
        begin(TASK_HOST, "rally-lan-host");
    }

    void startClient() {
        begin(TASK_SEARCH, "rally-lan-search");
    }

    void connect() {
        // Cleared before the thread starts, so polling isClientDone does not see the previous
        // attempt's result.
        clientDone = false;
        begin(TASK_CONNECT, "rally-lan-connect");
    }

    private void begin(int t, String name) {
        task = t;
        Thread th = new Thread(this, name);
        // Daemon threads, so the link threads never keep the JVM alive on exit.
        th.setDaemon(true);
        th.start();
    }

    public void run() {
        long t_ = Trace.in(146);
        try {
            // task is read once, and each thread runs exactly one task.
            int t = task;
            if (t == TASK_HOST) hostSession();
            else if (t == TASK_SEARCH) discover();
            else if (t == TASK_CONNECT) clientSession();
        } finally { Trace.out(146, t_); }
    }

    boolean isHostDone() { return hostDone; }

    boolean isHostConnected() { return guestCount() > 0; }

    boolean isInquiryDone() { return inquiryDone; }

    boolean hasDevices() { return deviceCount > 0; }

    boolean isClientDone() { return clientDone; }

    boolean isClientConnected() { return clientConnected; }

    void chooseDevice(int index) { chosen = index; }

    boolean selectedServerNeedsPassword() {
        // Read under the servers lock because the search thread may still be adding entries.
        synchronized (servers) {
            return chosen >= 0 && chosen < serverPassword.size() && serverPassword.get(chosen);
        }
    }

    void setJoinPassword(String pw) { joinPassword = pw == null ? "" : pw; }

    int assignedPlayerId() { return myId; }

    // ── host ──────────────────────────────────────────────────────────────

    private void hostSession() {
        long t_ = Trace.in(135);
        try {
            ServerSocket ss;
            try {
                ss = new ServerSocket();
                // Reuse is set before bind, so the port can be bound again while an earlier socket
                // on it is still closing.
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(PORT));
                // A 500 ms accept timeout lets the loop wake up to check closed and to re-send the
                // track choice.
                ss.setSoTimeout(500);
            } catch (IOException e) {
                RLog.caught("TheBluetooth.hostSession", e);
                // hostDone is set on failure too; a caller tells failure apart by adapterAvailable
                // staying false and by connectError.
                connectError = String.valueOf(e.getMessage());
                hostDone = true;
                return;
            }
            server = ss;
            adapterAvailable = true;
            hostDone = true;
            Thread responder = new Thread(this::startDiscoveryResponder, "rally-lan-beacon");
            responder.setDaemon(true);
            responder.start();
            RLog.i("mp", "LAN host listening on port " + PORT);
            long nextResend = 0;
            while (!closed) {
                try {
                    final Socket s = ss.accept();
                    // Each join gets its own thread, so a slow handshake never blocks accept.
                    Thread th = new Thread(() -> handleJoin(s), "rally-lan-join");
                    th.setDaemon(true);
                    th.start();
                } catch (SocketTimeoutException e) {
                    // wake up for the track re-send below
                } catch (IOException e) {
                    // close shuts the server socket, so an accept error after close is expected
                    // and not logged; either way the loop ends.
                    if (!closed) RLog.caught("TheBluetooth.hostSession", e);
                    break;
                }
                byte[] choice = trackChoice;
                long now = System.nanoTime();
                // nextResend starts at 0, so the first pass after a choice sends it at once, and
                // later passes repeat it every 500 ms to each attached guest not in ready.
                if (choice != null && now >= nextResend) {
                    // A guest that has just emptied its queue must still get the choice.
                    for (int id = 1; id <= MAX_ID; id++) {
                        if (peers[id] != null && !ready.contains(id)) sendPacketTo(id, choice, choice.length);
                    }
                    nextResend = now + 500_000_000L;
                }
            }
        } finally { Trace.out(135, t_); }
    }

    private void handleJoin(Socket s) {
        long t_ = Trace.in(136);
        try {
            try {
                s.setTcpNoDelay(true);
                // A 5 s read timeout bounds the handshake; it is cleared to 0 (no timeout) once
                // the guest is accepted.
                s.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // The handshake is an int, then version, name and password as DataOutputStream UTF
                // strings, written in this order by clientSession.
                if (in.readInt() != MAGIC) throw new IOException("not a game client");
                String version = in.readUTF();
                String name = sanitize(in.readUTF());
                String pw = in.readUTF();
                int reason = 0;
                int id = -1;
                // The first matching reason wins: 4 version mismatch, 3 wrong password (only when
                // the host set one), 2 full, 1 name already taken, 2 again when no slot is free.
                // reserveSlot comes last, so a refused join never holds a slot.
                if (!Version.NAME.equals(version)) reason = 4;
                else if (password.length() > 0 && !password.equals(pw)) reason = 3;
                else if (playerCount() >= maxPlayers) reason = 2;
                else if (!uniqueName(name)) reason = 1;
                else if ((id = reserveSlot()) < 0) reason = 2;
                out.writeUTF(Version.NAME);
                out.writeByte(reason);
                // The reply is the host version, the reason byte and the id byte; a refused join
                // gets id 0.
                out.writeByte(Math.max(id, 0));
                out.flush();
                if (reason != 0) {
                    RLog.i("mp", "join of '" + name + "' refused, reason " + reason);
                    closeQuietly(s);
                    return;
                }
                s.setSoTimeout(0);
                RLog.i("mp", "player '" + name + "' joined as id " + id);
                // attach stores the peer and starts its receive thread on this same input stream.
                attach(s, id, name, in);
            } catch (IOException e) {
                RLog.caught("TheBluetooth.handleJoin", e);
                closeQuietly(s);
            }
        } finally { Trace.out(136, t_); }
    }

    private boolean uniqueName(String name) {
        long t_ = Trace.in(137);
        try {
            // Compared case-insensitively against the host's name and every attached guest.
            if (name.equalsIgnoreCase(playerName)) return false;
            for (Peer p : peers) if (p != null && p.name.equalsIgnoreCase(name)) return false;
            return true;
        } finally { Trace.out(137, t_); }
    }

    private int reserveSlot() {
        long t_ = Trace.in(138);
        try {
            synchronized (peers) {
                int taken = 0;
                for (boolean r : reserved) if (r) taken++;
                // The host uses one of maxPlayers, so guests are capped at maxPlayers - 1. For
                // example, maxPlayers 4 allows three guest slots, each given the lowest free id.
                if (taken >= maxPlayers - 1) return -1;
                for (int id = 1; id <= MAX_ID; id++) {
                    if (!reserved[id]) {
                        reserved[id] = true;
                        return id;
                    }
                }
                return -1;
            }
        } finally { Trace.out(138, t_); }
    }

    private void releaseSlot(int id) {
        long t_ = Trace.in(132);
        try {
            synchronized (peers) {
                // Cleared under the same lock that reserveSlot uses, so the freed id can go to the
                // next join.
                peers[id] = null;
                reserved[id] = false;
            }
            ready.remove(id);
        } finally { Trace.out(132, t_); }
    }

    /** Host: answers search probes with this game's beacon until the session closes. */
    private void startDiscoveryResponder() {
        long t_ = Trace.in(249);
        try {
            DatagramSocket ds;
            try {
                // Created unbound so address reuse can be set before binding to the same port
                // number the TCP listener uses.
                ds = new DatagramSocket(null);
                ds.setReuseAddress(true);
                ds.bind(new InetSocketAddress(PORT));
            } catch (IOException e) {
                RLog.caught("TheBluetooth.startDiscoveryResponder", e);
                return;
            }
            udp = ds;
            // Only datagrams exactly as long as the probe and equal to its text get an answer.
            byte[] buf = new byte[64];
            while (!closed) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ds.receive(p);
                    if (p.getLength() == PROBE.length && new String(buf, 0, p.getLength(),
                            StandardCharsets.UTF_8).equals(new String(PROBE, StandardCharsets.UTF_8))) {
                        byte[] b = beaconBytes();
                        // The answer goes to the sender's own address and port, which is where the
                        // searcher's socket is listening.
                        ds.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                    }
                } catch (IOException e) {
                    if (!closed) RLog.caught("TheBluetooth.startDiscoveryResponder", e);
                    break;
                }
            }
        } finally { Trace.out(249, t_); }
    }

    /** BEACON|version|host name|password flag|players|max players */
    private byte[] beaconBytes() {
        long t_ = Trace.in(248);
        try {
            // Fields are joined with '|', which sanitize removes from names; e.g. a host called
            // Host with a password and 2 of 4 players sends BEACON|version|Host|1|2|4.
            return (BEACON + "|" + Version.NAME + "|" + playerName + "|" + (password.length() > 0 ? 1 : 0)
                    + "|" + playerCount() + "|" + maxPlayers).getBytes(StandardCharsets.UTF_8);
        } finally { Trace.out(248, t_); }
    }

    // ── guest ─────────────────────────────────────────────────────────────

    private void discover() {
        long t_ = Trace.in(142);
        try {
            // A direct target gives a single entry marked as needing a password, and the search
            // ends at once. If the name does not resolve, the list stays empty and connectError
            // holds the reason.
            if (directTarget != null) {
                InetSocketAddress a = parseTarget(directTarget);
                if (a != null) addServer(a, directTarget, true);
                inquiryDone = true;
                return;
            }
            try (DatagramSocket ds = new DatagramSocket()) {
                udp = ds;
                // Broadcast must be enabled before datagrams can be sent to broadcast addresses.
                ds.setBroadcast(true);
                // A 250 ms receive timeout keeps the loop checking the deadline and closed.
                ds.setSoTimeout(250);
                adapterAvailable = true;
                List<InetAddress> targets = probeTargets();
                // The search lasts 2.5 s and re-probes every 0.7 s, so probes go out at about 0,
                // 0.7, 1.4 and 2.1 s.
                long end = System.nanoTime() + 2_500_000_000L;
                long nextProbe = 0;
                byte[] buf = new byte[512];
                while (!closed && System.nanoTime() < end) {
                    if (System.nanoTime() >= nextProbe) {
                        for (InetAddress a : targets) {
                            try {
                                ds.send(new DatagramPacket(PROBE, PROBE.length, a, PORT));
                            } catch (IOException e) {
                                // A failing target is logged and the other targets are still
                                // probed.
                                RLog.w("mp", "search probe to " + a + " failed: " + e);
                            }
                        }
                        nextProbe = System.nanoTime() + 700_000_000L;
                    }
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        ds.receive(p);
                        acceptBeacon(p);
                    } catch (SocketTimeoutException e) {
                        // keep waiting until the search ends
                    }
                }
            } catch (IOException e) {
                RLog.caught("TheBluetooth.discover", e);
                connectError = String.valueOf(e.getMessage());
                // On a socket failure, adapterAvailable turns false; inquiryDone is still set
                // below, so the caller stops waiting.
                adapterAvailable = false;
            }
            inquiryDone = true;
        } finally { Trace.out(142, t_); }
    }

    private static List<InetAddress> probeTargets() throws IOException {
        String setting = System.getProperty(PROBE_PROPERTY);
        // An unset or blank property means broadcast. A listed name that does not resolve throws,
        // which ends the search through discover's catch.
        if (setting == null || setting.trim().isEmpty()) return broadcastAddresses();
        List<InetAddress> out = new ArrayList<>();
        for (String s : setting.split(",")) if (s.trim().length() > 0) out.add(InetAddress.getByName(s.trim()));
        return out;
    }

    private void acceptBeacon(DatagramPacket p) {
        long t_ = Trace.in(143);
        try {
            // The -1 limit keeps empty trailing fields, so a beacon ending in "|" still has six
            // fields.
            String[] f = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\\|", -1);
            if (f.length < 6 || !f[0].equals(BEACON)) return;
            String label = f[2] + " (" + p.getAddress().getHostAddress() + ") " + f[4] + "/" + f[5]
                    + (f[1].equals(Version.NAME) ? "" : " v" + f[1]);
            addServer(new InetSocketAddress(p.getAddress(), PORT), label, f[3].equals("1"));
        } finally { Trace.out(143, t_); }
    }

    private void addServer(InetSocketAddress a, String label, boolean needsPassword) {
        synchronized (servers) {
            // Repeated beacons from the same address are ignored, so each host is listed once.
            if (servers.contains(a)) return;
            servers.add(a);
            serverPassword.add(needsPassword);
            // A new array is built and then published with one volatile write, so a reader never
            // sees a half-filled array.
            String[] names = java.util.Arrays.copyOf(deviceNames, servers.size());
            names[servers.size() - 1] = label;
            deviceNames = names;
            deviceCount = servers.size();
        }
    }

    /** "host" or "host:port"; null (with connectError) when the name does not resolve. */
    private InetSocketAddress parseTarget(String target) {
        long t_ = Trace.in(140);
        try {
            String h = target.trim();
            int port = PORT;
            int colon = h.lastIndexOf(':');
            if (colon > 0 && h.indexOf(':') == colon) {
                try {
                    port = Integer.parseInt(h.substring(colon + 1).trim());
                    h = h.substring(0, colon);
                } catch (NumberFormatException e) {
                    connectError = "bad port";
                    return null;
                }
            }
            try {
                return new InetSocketAddress(InetAddress.getByName(h), port);
            } catch (IOException e) {
                connectError = String.valueOf(e.getMessage());
                return null;
            }
        } finally { Trace.out(140, t_); }
    }

    private void clientSession() {
        long t_ = Trace.in(141);
        Socket s = new Socket();
        try {
            InetSocketAddress a;
            synchronized (servers) {
                // The choice is read under the lock because the search may still be adding
                // servers.
                a = chosen >= 0 && chosen < servers.size() ? servers.get(chosen) : null;
            }
            if (a == null) throw new IOException("no host chosen");
            // 5 s to connect and 8 s for the host's reply; the read timeout is lifted after
            // acceptance.
            s.connect(a, 5000);
            s.setTcpNoDelay(true);
            s.setSoTimeout(8000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            out.writeInt(MAGIC);
            out.writeUTF(Version.NAME);
            out.writeUTF(playerName);
            out.writeUTF(joinPassword);
            out.flush();
            remoteVersion = in.readUTF();
            int reason = in.readUnsignedByte();
            // Unsigned reads match the host's writeByte, so values up to 255 come back intact.
            int id = in.readUnsignedByte();
            if (reason != 0) {
                joinRejectReason = reason;
                joinRejected = true;
                closeQuietly(s);
            } else {
                s.setSoTimeout(0);
                myId = id;
                // The guest stores the host in slot 0 with an empty name; sendPacket on a guest
                // always targets that slot.
                attach(s, 0, "", in);
                clientConnected = true;
            }
        } catch (IOException e) {
            RLog.caught("TheBluetooth.clientSession", e);
            connectError = String.valueOf(e.getMessage());
            closeQuietly(s);
        } finally {
            // Set in finally, so the poller learns that the attempt ended after success, rejection
            // or error alike.
            clientDone = true;
            Trace.out(141, t_);
        }
    }

    // ── both ──────────────────────────────────────────────────────────────

    private void attach(Socket s, int id, String name, DataInputStream in) throws IOException {
        long t_ = Trace.in(131);
        try {
            Peer p = new Peer(id, name, s);
            synchronized (peers) { peers[id] = p; }
            // The receive thread reuses the handshake's input stream for the frames that follow.
            Thread th = new Thread(() -> receiveLoop(in, id), "rally-lan-recv-" + id);
            th.setDaemon(true);
            th.start();
        } finally { Trace.out(131, t_); }
    }

    private void receiveLoop(DataInputStream in, int id) {
        long t_ = Trace.in(133);
        try {
            Peer peer = peers[id];
            try {
                while (!closed) {
                    // A frame is a type byte, a length byte n (0..255) and n payload bytes, kept
                    // as [type][n][payload] of n + 2 bytes. End of stream before a type byte ends
                    // the loop quietly; end of stream inside a frame throws.
                    int type = in.read();
                    if (type < 0) break;
                    int n = in.readUnsignedByte();
                    byte[] f = new byte[n + 2];
                    f[0] = (byte) type;
                    f[1] = (byte) n;
                    in.readFully(f, 2, n);
                    peer.lastHeard = System.nanoTime();
                    if (type == T_MAP_ACK) {
                        // Map acks are recorded only on the host and never reach the queue.
                        if (host) mapAcks.add(id);
                        continue;
                    }
                    if (AddonSync.handles(type)) {
                        addon.onPacket(id, f);
                        continue;
                    }
                    if (type == 18 && n >= 4) {
                        // The sequence is the little-endian int in payload bytes 0..3.
                        peer.pongSeq = (f[2] & 0xff) | (f[3] & 0xff) << 8 | (f[4] & 0xff) << 16 | (f[5] & 0xff) << 24;
                        peer.pongAt = System.nanoTime();
                    }
                    // On the host, payload byte 1 of a type-8 frame is overwritten with the link's
                    // id before the frame is queued and relayed, so the game and other guests
                    // always see the real sender.
                    if (host && type == 8 && n >= 2) f[3] = (byte) id;
                    enqueue(id, f);
                    if (host) {
                        // Relayed frames are re-typed: 4 to 9, 6 to 11 and 5 to 12, with the
                        // sender inserted; type 8 goes on unchanged, because its id is already
                        // set.
                        if (type == 4) relayToGuests(id, 9, f);
                        else if (type == 6) relayToGuests(id, 11, f);
                        else if (type == 5) relayToGuests(id, 12, f);
                        else if (type == 8) relayToGuests(id, 8, f);
                    }
                }
            } catch (IOException e) {
                if (!closed) RLog.caught("TheBluetooth.receiveLoop", e);
            }
            // After close, the link ends silently, with no lost report.
            closeQuietly(peer.socket);
            if (closed) return;
            RLog.w("mp", "link to peer " + id + " lost");
            // The host frees the slot for new joins; a guest flags hostLost for linkLost.
            if (host) releaseSlot(id);
            else hostLost = true;
            // An empty type-0 frame is queued so the game sees the loss in its packet stream, with
            // lastSenderId naming the lost peer.
            enqueue(id, new byte[] {0, 0});
        } finally { Trace.out(133, t_); }
    }

    /** Host: sends guest from's packet to the other guests, as type with from after the length. */
    private void relayToGuests(int from, int type, byte[] f) {
        long t_ = Trace.in(350);
        try {
            byte[] r;
            if (type == 8) {
                r = f;
            } else {
                // For example, guest 3 sends [4][2][a][b] and the other guests receive
                // [9][3][3][a][b].
                int n = f[1] & 0xff;
                r = new byte[n + 3];
                r[0] = (byte) type;
                r[1] = (byte) (n + 1);
                r[2] = (byte) from;
                System.arraycopy(f, 2, r, 3, n);
            }
            for (int id = 1; id <= MAX_ID; id++) {
                if (id != from && peers[id] != null) sendPacketTo(id, r, r.length);
            }
        } finally { Trace.out(350, t_); }
    }

    private void enqueue(int from, byte[] f) {
        long t_ = Trace.in(134);
        try {
            synchronized (queue) {
                queue.add(f);
                senders.add(from);
            }
        } finally { Trace.out(134, t_); }
    }

    boolean receivePacket(byte[] buf) {
        long t_ = Trace.in(128);
        try {
            byte[] f;
            int from;
            synchronized (queue) {
                f = queue.poll();
                if (f == null) return false;
                from = senders.poll();
            }
            // Copies up to buf's length, so a longer frame is cut to fit.
            System.arraycopy(f, 0, buf, 0, Math.min(f.length, buf.length));
            // sendPacket uses this to route a type-18 reply back to the peer that sent the frame
            // just taken.
            lastSenderId = from;
            return true;
        } finally { Trace.out(128, t_); }
    }

    /** Guest: to the host. Host: to every guest, except a ping reply, which goes to its asker. */
    void sendPacket(byte[] buf, int len) {
        long t_ = Trace.in(129);
        try {
            if (!host) {
                sendPacketTo(0, buf, len);
            } else if ((buf[0] & 0xff) == 18 && lastSenderId > 0) {
                sendPacketTo(lastSenderId, buf, len);
            } else {
                for (int id = 1; id <= MAX_ID; id++) if (peers[id] != null) sendPacketTo(id, buf, len);
            }
        } finally { Trace.out(129, t_); }
    }

    void sendPacketTo(int id, byte[] buf, int len) {
        long t_ = Trace.in(288);
        try {
            // An id out of range or an empty slot drops the frame silently.
            Peer p = id >= 0 && id <= MAX_ID ? peers[id] : null;
            if (p == null) return;
            try {
                writePacket(id, p.out, buf, len);
            } catch (IOException e) {
                // The receive thread sees the broken link and reports it.
                closeQuietly(p.socket);
            }
        } finally { Trace.out(288, t_); }
    }

    private void writePacket(int id, BufferedOutputStream out, byte[] buf, int len) throws IOException {
        long t_ = Trace.in(130);
        try {
            synchronized (out) {
                // Write and flush happen under the stream lock, so the game, relay and host loop
                // threads each put out whole frames.
                out.write(buf, 0, len);
                out.flush();
            }
        } finally { Trace.out(130, t_); }
    }

    void sendMapAck() {
        // Sent to slot 0, the host, which records the sender in mapAcks instead of queueing the
        // frame.
        sendPacketTo(0, new byte[] {(byte) T_MAP_ACK, 0}, 2);
    }

    long pongArrival(int peer, int seq) {
        Peer p = peer >= 0 && peer <= MAX_ID ? peers[peer] : null;
        // Returns 0 unless the peer's latest type-18 frame carried seq; a later one replaces it.
        return p != null && p.pongSeq == seq ? p.pongAt : 0;
    }

    long silentNanos(int peer) {
        Peer p = peer >= 0 && peer <= MAX_ID ? peers[peer] : null;
        // An empty slot gives Long.MAX_VALUE, so any silence limit treats it as gone.
        return p == null ? Long.MAX_VALUE : System.nanoTime() - p.lastHeard;
    }

    boolean linkLost() {
        // A host counts as lost when no guests remain; a guest, once its receive thread has ended.
        return host ? guestCount() == 0 : hostLost;
    }

    // ── host lobby ────────────────────────────────────────────────────────

    void beginRound() {
        // A new round forgets readiness and acks, and clearing trackChoice stops the host loop's
        // re-sends.
        ready.clear();
        mapAcks.clear();
        trackChoice = null;
    }

    void resetLobby() {
        ready.clear();
    }

    void markReady(int id) {
        long t_ = Trace.in(232);
        try {
            // Id 0 (the host) and empty slots are never recorded.
            if (id > 0 && peers[id] != null) ready.add(id);
        } finally { Trace.out(232, t_); }
    }

    int readyPeerCount() {
        long t_ = Trace.in(123);
        try {
            int n = 0;
            // Only attached guests count, so a ready guest who has left is not counted.
            for (int id = 1; id <= MAX_ID; id++) if (peers[id] != null && ready.contains(id)) n++;
            return n;
        } finally { Trace.out(123, t_); }
    }

    boolean allConnectedPeersReady() {
        long t_ = Trace.in(124);
        try {
            int guests = guestCount();
            // False with no guests, so a lobby never counts as ready while empty.
            return guests > 0 && readyPeerCount() == guests;
        } finally { Trace.out(124, t_); }
    }

    int connectedPeerCount() {
        return guestCount();
    }

    int guestCount() {
        int n = 0;
        for (int id = 1; id <= MAX_ID; id++) if (peers[id] != null) n++;
        return n;
    }

    int playerCount() {
        return guestCount() + 1;
    }

    List<String> playerNames() {
        long t_ = Trace.in(125);
        try {
            List<String> names = new ArrayList<>();
            names.add(playerName);
            for (int id = 1; id <= MAX_ID; id++) {
                Peer p = peers[id];
                if (p != null) names.add(p.name);
            }
            return names;
        } finally { Trace.out(125, t_); }
    }

    /** Sends [2][1][track]; a custom map goes as MapLibrary.MP_MARK and is sent as a pack. */
    void setTrackChoice(int track) {
        long t_ = Trace.in(127);
        try {
            // For example, track 2 sends [2][1][2], while any track at or above CUSTOM_BASE sends
            // MP_MARK. The frame is kept for the host loop's re-sends and goes to every guest now.
            byte[] b = {2, 1, (byte) (track >= MapLibrary.CUSTOM_BASE ? MapLibrary.MP_MARK : track)};
            trackChoice = b;
            sendPacket(b, b.length);
        } finally { Trace.out(127, t_); }
    }

    private static String sanitize(String name) {
        long t_ = Trace.in(122);
        try {
            // '|' is replaced because beacon fields are separated by it. An empty name becomes
            // "Player", and a name over 16 characters keeps its first 16.
            String s = name == null ? "" : name.replace('|', '/').trim();
            return s.length() > 16 ? s.substring(0, 16) : s.length() == 0 ? "Player" : s;
        } finally { Trace.out(122, t_); }
    }

    // ── addresses ─────────────────────────────────────────────────────────

    /** This machine's IPv4 LAN addresses, the likeliest LAN address first. */
    static List<String> localAddresses() {
        long t_ = Trace.in(126);
        try {
            List<String> out = new ArrayList<>();
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // Interfaces that are down and loopback interfaces are skipped; only IPv4
                    // addresses are kept.
                    if (!ni.isUp() || ni.isLoopback()) continue;
                    for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                        if (a instanceof Inet4Address) out.add(a.getHostAddress());
                    }
                }
            } catch (IOException e) {
                RLog.caught("TheBluetooth.localAddresses", e);
            }
            // List.sort is stable, so addresses with the same rank keep their interface order.
            out.sort((a, b) -> lanRank(a) - lanRank(b));
            return out;
        } finally { Trace.out(126, t_); }
    }

    /** 0 for 192.168.x.x, then 10.x, 172.16-31.x, other addresses, and link-local last. */
    private static int lanRank(String a) {
        long t_ = Trace.in(247);
        try {
            if (a.startsWith("192.168.")) return 0;
            if (a.startsWith("10.")) return 1;
            if (a.matches("172\\.(1[6-9]|2\\d|3[01])\\..*")) return 2;
            if (a.startsWith("169.254.")) return 4;
            return 3;
        } finally { Trace.out(247, t_); }
    }

    private static List<InetAddress> broadcastAddresses() throws IOException {
        long t_ = Trace.in(250);
        try {
            List<InetAddress> out = new ArrayList<>();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    // Only addresses with a broadcast address contribute, which leaves out IPv6
                    // entries.
                    if (ia.getBroadcast() != null) out.add(ia.getBroadcast());
                }
            }
            return out;
        } finally { Trace.out(250, t_); }
    }

    // ── closing ───────────────────────────────────────────────────────────

    void close() {
        long t_ = Trace.in(144);
        try {
            // closed is set first, so the threads woken by the socket closes below see it and end
            // without logging.
            closed = true;
            closeQuietly(server);
            closeQuietly(udp);
            // Closing each peer socket makes its receive thread's read fail, and that thread exits
            // quietly because closed is set.
            for (Peer p : peers) if (p != null) closeQuietly(p.socket);
        } finally { Trace.out(144, t_); }
    }

    private static void closeQuietly(Closeable c) {
        long t_ = Trace.in(145);
        try {
            // null is skipped because the server or UDP socket may never have been created.
            if (c != null) c.close();
        } catch (IOException e) {
            RLog.caught("TheBluetooth.closeQuietly", e);
        } finally { Trace.out(145, t_); }
    }
}
