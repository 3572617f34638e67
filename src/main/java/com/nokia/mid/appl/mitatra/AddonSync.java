/*
 * Exchanges add-on packs, up to three per device, between linked peers. Each device offers its
 * packs with size and md5, a peer lacking one requests it, and the owner streams it back in
 * fixed-size chunks on a background thread. onPacket feeds every packet to handle, which acts as
 * the single dispatcher, and turns runtime errors or memory exhaustion into a failed slot. Receive
 * state lives in Remote records keyed by peer and slot, shared by the packet path and sendOffer
 * under this object's lock. A hosting device also re-offers and serves guests' finished packs
 * under relay slot numbers, and verified packs land in an md5-keyed cache that counts against one
 * memory cap.
 */
package com.nokia.mid.appl.mitatra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import mitatra.core.RLog;
import mitatra.core.Trace;

final class AddonSync {
    /**
     * Packet type codes sit in byte 0 of every sync packet, and byte 1 holds the count of bytes
     * following the two header bytes.
     */
    static final int T_OFFER = 0x14;
    static final int T_REQUEST = 0x15;
    static final int T_CHUNK = 0x16;
    /**
     * Own slots are 0 to 2 and index mine; relay slots start at SLOTS.
     */
    static final int SLOT_CAR = 0;
    static final int SLOT_WHEELS = 1;
    static final int SLOT_MAP = 2;
    static final int SLOTS = 3;
    /** Payload bytes per chunk packet. */
    static final int CHUNK = 110;
    static final int MAX_PEERS = 32;
    /** Slot values from here up are not valid slots. */
    static final int ALL_SLOTS = 0x63;
    /** Host relay of one guest's slot to other guests. */
    static int vslot(int origin, int part) {
        return SLOTS + (origin - 1) * SLOTS + part;
    }
    private static int originOf(int slot) {
        // Recovers the origin from a relay slot, so slot 7 gives (7 - 3) / 3 + 1 = 2; it only has
        // meaning for slots at or above SLOTS.
        return (slot - SLOTS) / SLOTS + 1;
    }
    /** Sets whether this device hosts and its own peer id. */
    void setRole(boolean host, int myId) {
        // host enables relay offers and serving relay requests, and myId lets handle drop the
        // host's echoes of this device's own packs.
        this.host = host;
        this.myId = myId;
    }
    private static Integer key(int peer, int slot) {
        // Slots stay below ALL_SLOTS, which is under 128, so peer * 128 + slot is unique and
        // sendOffer splits it back with / and %.
        return peer * 128 + slot;
    }

    interface Link {
        /**
         * send reaches every peer and sendTo one peer id; both pass the used length of the array.
         */
        void send(byte[] data, int len);
        void sendTo(int id, byte[] data, int len);
    }

    /** Received state of one remote slot. */
    static final class Remote {
        /**
         * handle checks offered, complete, failed and requested before accepting an offer or
         * chunk; size is the announced byte count and got the bytes received so far.
         */
        volatile boolean offered;
        volatile boolean complete;
        volatile boolean failed;
        volatile boolean requested;
        volatile int size;
        volatile int got;
        /**
         * sha is the offered md5, buf the download in progress and have one flag per chunk; pack
         * is set only when finished and is either buf or the cached array.
         */
        byte[] sha;
        byte[] buf;
        boolean[] have;
        volatile byte[] pack;
    }

    private final Link net;
    private volatile boolean host;
    private volatile int myId;
    /** Destinations with a stream from this device in flight: a peer
        re-asking mid-transfer must not double every chunk. */
    private final HashSet<Integer> streaming =
        new HashSet<>();

    AddonSync(Link net) { this.net = net; }

    /** Cap on add-on bytes held in the cache and in unfinished downloads. */
    static final long MAX_SYNC_MEMORY = 160L * 1024 * 1024;
    /** md5 hex -> verified pack bytes. */
    private final HashMap<String, byte[]> cache =
        new HashMap<String, byte[]>();

    /** Bytes held by the cache plus unfinished receive buffers. */
    private synchronized long memoryInUse() {
        // Finished downloads are skipped because their buffer was put into the cache, so it would
        // otherwise count twice; failed buffers still count.
        long total = 0;
        for (byte[] v : cache.values()) total += v.length;
        for (Remote r : remotes.values()) {
            byte[] b = r.buf;
            if (b != null && !r.complete) total += b.length;
        }
        return total;
    }

    /**
     * Own packs per slot, guarded by the array's monitor, which is separate from the lock on this;
     * null means an empty slot, offered without size or md5.
     */
    private final byte[][] mine = new byte[SLOTS][];
    void setMine(int slot, byte[] pack) {
        synchronized (mine) { mine[slot] = pack; }
    }

    private byte[] mine(int slot) {
        synchronized (mine) { return mine[slot]; }
    }

    /** Receive state per (peer, slot). */
    private final HashMap<Integer, Remote> remotes =
        new HashMap<Integer, Remote>();
    /** Returns the state for (peer, slot), creating it on first use. */
    synchronized Remote remote(int peer, int slot) {
        long st = Trace.in(298);
        try {
        // An entry is created once per key and handed out by reference, so callers update its
        // fields outside the lock; a reference kept across forgetRemotes belongs to a dropped
        // entry.
        Integer key = key(peer, slot);
        Remote r = remotes.get(key);
        if (r == null) {
            r = new Remote();
            remotes.put(key, r);
        }
        return r;
        } finally { Trace.out(298, st); }
    }
    /** Drops all remote state. */
    synchronized void forgetRemotes() {
        remotes.clear();
    }

    /** Announces own packs (no md5 for empty slots) and, when hosting,
        the finished or failed remote slots it holds. */
    void sendOffer() {
        long st = Trace.in(272);
        try {
        for (int s = 0; s < SLOTS; s++) {
            byte[] p = mine(s);
            // The offer is 24 bytes: type, length 22, flag at 2 (1 means a pack), size
            // little-endian in bytes 3 to 6, md5 in 7 to 22, and slot in 23. For example, a
            // 1000-byte pack puts 0xE8 and 0x03 in bytes 3 and 4.
            byte[] o = new byte[24];
            o[0] = (byte) T_OFFER;
            o[1] = 22;
            o[23] = (byte) s;
            if (p != null) {
                o[2] = 1;
                int n = p.length;
                o[3] = (byte) n;
                o[4] = (byte) (n >> 8);
                o[5] = (byte) (n >> 16);
                o[6] = (byte) (n >> 24);
                System.arraycopy(AddonPack.md5(p), 0, o, 7, 16);
            }
            net.send(o, o.length);
        }
        if (host) {
            // Offer copies of remotes we hold: a guest missing
            // another peer's pack asks the host (relay model).
            ArrayList<Integer> ks;
            // Keys are copied under the lock, so the loop sends without holding it while packets
            // arrive.
            synchronized (this) {
                ks = new ArrayList<Integer>(remotes.keySet());
            }
            for (Integer key : ks) {
                int peer = key.intValue() / 128;
                int slot = key.intValue() % 128;
                // Skips peer 0 and relay slots, so only a guest's own slots 0 to 2 are relayed,
                // never a relay of a relay.
                if (peer < 1 || slot >= SLOTS) continue;
                Remote r = remote(peer, slot);
                byte[] p = r.pack;
                byte[] o = new byte[24];
                o[0] = (byte) T_OFFER;
                o[1] = 22;
                o[23] = (byte) vslot(peer, slot);
                // Complete packs are offered in full, while empty and failed slots both go out
                // with flag 0 and look empty to guests; pending downloads are skipped.
                if (r.complete && p != null) {
                    o[2] = 1;
                    int n = p.length;
                    o[3] = (byte) n;
                    o[4] = (byte) (n >> 8);
                    o[5] = (byte) (n >> 16);
                    o[6] = (byte) (n >> 24);
                    System.arraycopy(AddonPack.md5(p), 0, o, 7, 16);
                } else if (!r.complete && !r.failed) continue;
                net.send(o, o.length);
            }
        }
        } finally { Trace.out(272, st); }
    }

    /** Offer, request and chunk packets that belong to this sync. */
    static boolean handles(int type) {
        return type == T_OFFER || type == T_REQUEST
            || type == T_CHUNK;
    }

    /**
     * Takes only packets whose type passed handles; id is the sender.
     */
    void onPacket(int id, byte[] p) {
        long st = Trace.in(273);
        try {
        handle(id, p);
        } catch (RuntimeException e) {
            // One malformed sync packet from a peer only fails
            // the affected slot.
            RLog.caught("AddonSync.onPacket", e);
            markFailed(id, p);
        } catch (OutOfMemoryError e) {
            RLog.caught("AddonSync.onPacket", e);
            markFailed(id, p);
        } finally { Trace.out(273, st); }
    }

    /** Isolate the failed slot if a sync packet was well-formed enough
        to identify one; malformed framing remains bounded to this packet. */
    private void markFailed(int peer, byte[] p) {
        long st = Trace.in(299);
        try {
            // slotOf can itself throw on an empty packet, and the catch below keeps that from
            // escaping.
            int slot = slotOf(p);
            if (slot >= 0) remote(peer, slot).failed = true;
        } catch (RuntimeException e) {
            RLog.caught("AddonSync.markFailed", e);
        } finally { Trace.out(299, st); }
    }

    private static int slotOf(byte[] p) {
        long st = Trace.in(300);
        try {
            int t = p[0] & 0xff;
            // Offers carry the slot in byte 23, requests and chunks right after the header. A
            // packet too short to hold it, or a value of ALL_SLOTS or more, yields -1.
            int at = t == T_OFFER ? 23 : 2;
            if (p.length <= at) return -1;
            int s = p[at] & 0xff;
            return s < ALL_SLOTS ? s : -1;
        } finally { Trace.out(300, st); }
    }

    private void handle(int id, byte[] p) {
        long st = Trace.in(274);
        try {
        int t = p[0] & 0xff;
        int n = p[1] & 0xff;
        int slot = slotOf(p);
        if (slot < 0) return;
        // Own packs relayed back by the host are ignored.
        if (t == T_OFFER && slot >= SLOTS
            && originOf(slot) == myId) return;
        // State is keyed by the sender, so a pack relayed by the host is tracked under the host's
        // id and the relay slot number.
        Remote r = remote(id, slot);
        if (t == T_OFFER) {
            if (n < 22) return;
            // First offer wins while it is pending; a complete slot
            // ignores only a repeat of the same offer;
            // a failed slot can be offered again.
            if (r.offered && !r.failed
                && (r.requested && !r.complete
                    || r.complete && (p[2] == 0 ? r.pack == null
                        : r.pack != null && Arrays.equals(r.sha,
                            Arrays.copyOfRange(p, 7, 23))))) return;
            // An empty offer clears any download and counts as complete with no pack.
            if (p[2] == 0) {
                r.failed = false; r.pack = null; r.buf = null;
                r.have = null; r.complete = true; r.requested = false;
                r.offered = true;
                return;
            }
            // The size is read little-endian, as sendOffer writes it; a fourth byte of 0x80 or
            // more makes it negative, which the range check refuses.
            int size = (p[3] & 0xff) | (p[4] & 0xff) << 8
                | (p[5] & 0xff) << 16 | (p[6] & 0xff) << 24;
            byte[] md5 = new byte[16];
            System.arraycopy(p, 7, md5, 0, 16);
            r.sha = md5;
            r.failed = false;
            // Fresh slot content invalidates a previous download:
            // without this, a completed slot would never re-request.
            r.complete = false;
            r.requested = false;
            r.pack = null; r.buf = null; r.have = null;
            if (size <= 0 || size > AddonPack.MAX_BYTES) {
                RLog.w("addon", "peer " + id + " offered a pack of "
                    + size + " bytes (slot " + slot + "): refused");
                r.failed = true;
                r.offered = true;
                return;
            }
            // Cache hit: the bytes are already here, no transfer.
            byte[] cached;
            // The cached array is handed out as is, so every slot that offered the same md5 shares
            // it.
            synchronized (this) { cached = cache.get(hex(md5)); }
            if (cached != null) {
                r.pack = cached;
                r.complete = true;
                r.offered = true;
                return;
            }
            // Memory budget: refuse before requesting anything.
            if (memoryInUse() + size > MAX_SYNC_MEMORY) {
                RLog.w("addon", "peer " + id + " offered a pack of "
                    + size + " bytes (slot " + slot + "): refused, "
                    + "too much add-on data already held");
                r.failed = true; r.offered = true;
                return;
            }
            // The buffer is allocated at the first chunk, not here.
            r.size = size; r.got = 0;
            r.requested = true;
            r.offered = true;
            RLog.i("addon", "peer " + id + " offers pack"
                + " (slot " + slot + "), " + size + " bytes: requesting");
            // A request is type, length 1 and slot; the offerer answers with chunks under the same
            // slot number.
            byte[] req = { (byte) T_REQUEST, 1, (byte) slot };
            net.sendTo(id, req, req.length);
        } else if (t == T_REQUEST) {
            // Slots below SLOTS are this device's own packs, and higher slots are served only by a
            // host holding that guest's finished pack.
            byte[] mp = slot < SLOTS ? mine(slot) : relayPack(slot);
            if (mp == null) return;
            // In-flight guard: a re-ask mid-transfer must not double
            // the stream. Keyed by (destination, slot).
            final Integer dst = key(id, slot);
            synchronized (streaming) {
                if (!streaming.add(dst)) return;
            }
            final int aslot = slot;
            final int target = id;
            final byte[] pack = mp;
            // Send on a separate thread so the caller is not blocked.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try { streamTo(target, aslot, pack); }
                    finally {
                        synchronized (streaming) {
                            streaming.remove(dst);
                        }
                    }
                }
            }, "rally-addon-send");
            // As a daemon thread, an unfinished stream does not keep the JVM alive.
            th.setDaemon(true);
            th.start();
        } else if (t == T_CHUNK) {
            // A chunk needs at least one data byte after its slot and four offset bytes.
            if (n <= 5) return;
            // Chunks count only while an accepted offer is still downloading.
            if (!r.requested || r.complete || r.failed) return;
            if (r.buf == null) {
                if (r.size <= 0 || r.size > AddonPack.MAX_BYTES) return;
                // Memory budget is checked again when the buffer is allocated.
                if (memoryInUse() + r.size > MAX_SYNC_MEMORY) {
                    r.failed = true;
                    RLog.w("addon",
                        "pack (slot " + slot + ") from peer " + id
                        + " refused: add-on memory limit");
                    return;
                }
                r.buf = new byte[r.size];
                // Rounds up to one flag per chunk: a 250-byte pack gives (250 + 109) / 110 = 3
                // chunks, at offsets 0, 110 and 220, the last holding 30 bytes.
                r.have = new boolean[(r.size + CHUNK - 1) / CHUNK];
            }
            // All chunks but the last are exactly CHUNK bytes at
            // CHUNK-aligned offsets.
            int off = (p[3] & 0xff) | (p[4] & 0xff) << 8
                | (p[5] & 0xff) << 16 | (p[6] & 0xff) << 24;
            int len = n - 5;
            // The long cast keeps off + len from wrapping, and any chunk off the CHUNK grid or
            // past the buffer fails the whole slot instead of being skipped.
            if (off < 0 || (long) off + len > r.buf.length
                || off % CHUNK != 0
                || (len != CHUNK && off + len != r.buf.length)
                // the declared length must fit in the packet
                || 7 + len > p.length) {
                r.failed = true; return;
            }
            // Duplicate chunks do not double-count.
            if (r.have == null || r.have[off / CHUNK]) return;
            r.have[off / CHUNK] = true;
            System.arraycopy(p, 7, r.buf, off, len);
            // Only the last chunk may be short and duplicates return early, so got reaches size
            // exactly when every chunk has arrived.
            r.got += len;
            if (r.got >= r.size) {
                // The check uses the md5 taken from the offer; a mismatch keeps the slot failed
                // until a new offer arrives.
                if (Arrays.equals(
                        AddonPack.md5(r.buf), r.sha)) {
                    synchronized (this) { cache.put(hex(r.sha), r.buf); }
                    r.pack = r.buf;
                    r.complete = true;
                    RLog.i("addon", "pack (slot " + slot + ") from peer "
                        + id + " received and verified");
                }
                else {
                    r.failed = true;
                    RLog.w("addon", "pack (slot " + slot + ") from peer "
                        + id + " failed md5 check");
                }
            }
        }
        } finally { Trace.out(274, st); }
    }

    /** Host side: the pack of another peer's slot, for relaying. */
    private byte[] relayPack(int slot) {
        long st = Trace.in(342);
        try {
        // Guests never relay, and an origin whose pack is unfinished yields null, so the request
        // is ignored.
        if (!host) return null;
        int origin = originOf(slot);
        // Slot 7 gives origin 2 and that guest's slot (7 - 3) % 3 = 1.
        int mySlot = (slot - SLOTS) % SLOTS;
        Remote r;
        synchronized (this) {
            r = remotes.get(key(origin, mySlot));
        }
        return r != null ? r.pack : null;
        } finally { Trace.out(342, st); }
    }

    /** Sends a pack in CHUNK-sized packets, pausing briefly every 32 chunks. */
    private void streamTo(int target, int slot, byte[] p) {
        long st = Trace.in(275);
        try {
        // One buffer is reused for every packet, which relies on sendTo having taken the bytes
        // before it returns.
        byte[] buf = new byte[7 + CHUNK];
        int off = 0;
        try {
            while (off < p.length) {
                int len = Math.min(CHUNK, p.length - off);
                buf[0] = (byte) T_CHUNK;
                // The length byte is 5 + len, at most 115, matching the n - 5 the receiver reads.
                buf[1] = (byte) (5 + len);
                buf[2] = (byte) slot;
                buf[3] = (byte) off;
                buf[4] = (byte) (off >> 8);
                buf[5] = (byte) (off >> 16);
                buf[6] = (byte) (off >> 24);
                System.arraycopy(p, off, buf, 7, len);
                net.sendTo(target, buf, 7 + len);
                // Pauses 2 ms after chunk indices 31, 63 and so on, which is once every 32 chunks
                // or 3520 bytes.
                if ((off / CHUNK) % 32 == 31) Thread.sleep(2);
                off += CHUNK;
            }
        } catch (InterruptedException e) {
            RLog.caught("AddonSync.streamTo", e);
            // Interruption ends the stream early and the flag is restored; the finally in the
            // sending thread still frees the streaming entry.
            Thread.currentThread().interrupt();
        }
        } finally { Trace.out(275, st); }
    }

    static String hex(byte[] b) {
        long st = Trace.in(276);
        try {
        StringBuilder sb = new StringBuilder();
        // Writes two lowercase hex digits per byte, and the mask after the shift handles negative
        // bytes: 0xAB (-85) gives 'a' then 'b'.
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16))
              .append(Character.forDigit(b[i] & 0xf, 16));
        }
        return sb.toString();
        } finally { Trace.out(276, st); }
    }
}
