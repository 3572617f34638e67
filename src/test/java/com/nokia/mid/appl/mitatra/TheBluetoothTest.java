/*
 * Exercises TheBluetooth host and guest links on loopback: search, join, refusal, relaying and
 * add-on transfer. host and join build and start links and wait on their done flags. next polls
 * until a packet arrives and records its sender. Every link made is kept in links, so closeAll
 * shuts all of them after each test.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loopback only: every probe and connection goes to 127.0.0.1. */
class TheBluetoothTest {
  private TheBluetooth host;
  private final java.util.ArrayList<TheBluetooth> links = new java.util.ArrayList<>();

  @BeforeAll
  static void loopbackSearch() {
    // Set before any link exists, so every search in these tests uses this address.
    System.setProperty(TheBluetooth.PROBE_PROPERTY, "127.0.0.1");
  }

  @AfterEach
  void closeAll() {
    // The host is in links too, so each test ends with every link it made closed.
    for (TheBluetooth b : links) b.close();
  }

  /**
   * Polls every 10 ms and fails the test if the condition is still false after 10 seconds.
   */
  private static void await(BooleanSupplier c) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!c.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(10);
    }
  }

  /**
   * Returns only after hostDone is set and adapterAvailable holds, so callers can join at once.
   */
  private TheBluetooth host(String password) throws InterruptedException {
    host = new TheBluetooth(null, "Hosty", false, 4, password);
    links.add(host);
    host.startHost();
    await(() -> host.hostDone);
    assertTrue(host.adapterAvailable);
    return host;
  }

  /**
   * The guest is built with an empty password, and the join password is set after the device is
   * chosen and before connect. The method returns once the client is done, whether the join was
   * accepted or rejected.
   */
  private TheBluetooth join(String name, String password) throws InterruptedException {
    TheBluetooth g = new TheBluetooth(null, name, false, 4, "");
    links.add(g);
    g.setDirectTarget("127.0.0.1");
    g.startClient();
    await(g::isInquiryDone);
    g.chooseDevice(0);
    g.setJoinPassword(password);
    g.connect();
    await(g::isClientDone);
    return g;
  }

  /**
   * sender is a one-element array so the id of the last sender can be handed back together with
   * the packet.
   */
  private static byte[] next(TheBluetooth b, int[] sender) throws InterruptedException {
    byte[] buf = new byte[128];
    await(() -> b.receivePacket(buf));
    sender[0] = b.lastSenderId;
    return buf;
  }

  @Test
  void searchFindsTheHostAndGuestsJoin() throws Exception {
    host("");
    TheBluetooth searcher = new TheBluetooth(null, "Seeker", false, 4, "");
    links.add(searcher);
    searcher.startClient();
    await(searcher::isInquiryDone);
    // Only the single host answers the probe, so exactly one device is found.
    assertEquals(1, searcher.deviceCount);
    assertTrue(searcher.deviceNames[0].startsWith("Hosty"), searcher.deviceNames[0]);

    TheBluetooth a = join("Ann", "");
    TheBluetooth b = join("Bob", "");
    assertTrue(a.isClientConnected() && b.isClientConnected());
    await(() -> host.guestCount() == 2);
    assertEquals(List.of("Hosty", "Ann", "Bob"), host.playerNames());
    assertTrue(a.assignedPlayerId() > 0 && b.assignedPlayerId() > 0);
  }

  @Test
  void refusalsCarryTheirReason() throws Exception {
    host("secret");
    TheBluetooth wrong = join("Ann", "guess");
    assertTrue(wrong.joinRejected);
    assertEquals(3, wrong.joinRejectReason);
    // hosty clashes with Hosty despite the different case and is refused with reason 1 even with
    // the right password, while the wrong password gave reason 3.
    TheBluetooth taken = join("hosty", "secret");
    assertTrue(taken.joinRejected);
    assertEquals(1, taken.joinRejectReason);
    assertEquals(0, host.guestCount());
  }

  @Test
  void hostRelaysStateAndReportsADroppedGuest() throws Exception {
    host("");
    TheBluetooth a = join("Ann", "");
    TheBluetooth b = join("Bob", "");
    await(() -> host.guestCount() == 2);
    int aId = a.assignedPlayerId();
    byte[] state = new byte[28];
    state[0] = 4;
    state[1] = 26;
    state[2] = 77;
    a.sendPacket(state, 28);
    int[] from = new int[1];
    byte[] atHost = next(host, from);
    assertEquals(4, atHost[0]);
    assertEquals(aId, from[0]);
    byte[] atB = next(b, from);
    // The host forwards a guest's type-4 packet to the others as type 9. The length grows by one,
    // 26 to 27, and the sender id goes in at index 2, which shifts the payload one place later.
    assertEquals(9, atB[0]);
    assertEquals(27, atB[1]);
    assertEquals(aId, atB[2]);
    assertEquals(77, atB[3]);

    a.close();
    byte[] lost = next(host, from);
    // A closed guest shows up at the host as a type-0 packet from that guest.
    assertEquals(0, lost[0]);
    assertEquals(aId, from[0]);
    await(() -> host.guestCount() == 1);
  }

  @Test
  void offeredPackReachesAGuestWhole() throws Exception {
    host("");
    TheBluetooth a = join("Ann", "");
    await(() -> host.guestCount() == 1);
    byte[] pack = new byte[5000];
    for (int i = 0; i < pack.length; i++) pack[i] = (byte) (i * 31);
    host.addon.setRole(true, 0);
    a.addon.setRole(false, a.assignedPlayerId());
    host.addon.setMine(AddonSync.SLOT_MAP, pack);
    host.addon.sendOffer();
    AddonSync.Remote r = a.addon.remote(0, AddonSync.SLOT_MAP);
    await(() -> r.complete);
    assertArrayEquals(pack, r.pack);

    // The car slot went out empty with the map; a car offered after it still arrives.
    AddonSync.Remote car = a.addon.remote(0, AddonSync.SLOT_CAR);
    assertTrue(car.complete && car.pack == null);
    host.addon.setMine(AddonSync.SLOT_CAR, pack);
    host.addon.sendOffer();
    await(() -> car.pack != null);
    assertArrayEquals(pack, car.pack);
  }
}
