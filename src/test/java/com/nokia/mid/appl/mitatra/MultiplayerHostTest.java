/*
 * Runs the game as LAN host with an add-on loop map installed, joins a bare TheBluetooth client
 * over loopback, and walks the host through car and track choice. The guest then reads packets
 * until one of type 2 arrives carrying MapLibrary.MP_MARK, and answers it with sendMapAck. The
 * host must then log data loaded with the map's 40 segments and no uncaught exception.
 */
package com.nokia.mid.appl.mitatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

/** The game hosts a LAN round on an add-on map; the guest is a bare link on loopback. */
class MultiplayerHostTest {

  @Test
  void hostSendsItsAddonMapAndLoadsIt() throws Exception {
    GameDriver.clean();
    GameDriver.installLoopMap();

    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.select(6);
    d.awaitMenu("MULTIPLAYER");
    d.select(0);
    d.awaitLog("LAN host listening");

    TheBluetooth guest = new TheBluetooth(null, "Guest", false, 2, "");
    try {
      guest.setDirectTarget("127.0.0.1");
      guest.startClient();
      GameDriver.await(guest::isInquiryDone, "the host address");
      guest.chooseDevice(0);
      guest.connect();
      GameDriver.await(guest::isClientConnected, "the join");
      d.awaitMenu("SELECT CAR");
      d.press(GameDriver.ENTER);
      assertTrue(d.awaitMenu("SELECT TRACK").contains("items: Loop Map"));
      d.press(GameDriver.ENTER);
      // The guest takes the map choice and acknowledges the map.
      byte[] buf = new byte[128];
      GameDriver.await(() -> {
        // receivePacket returns false when no packet is waiting, so each await poll drains the
        // queue and tries again until the choice arrives.
        while (guest.receivePacket(buf)) {
          if (buf[0] == 2) {
            assertEquals(MapLibrary.MP_MARK, buf[2]);
            guest.sendMapAck();
            return true;
          }
        }
        return false;
      }, "the track choice");
      assertTrue(d.awaitLog("data loaded").contains("segments=40"));
      assertFalse(String.join("\n", d.log).contains("[uncaught]"));
    } finally {
      guest.close();
    }
  }
}
