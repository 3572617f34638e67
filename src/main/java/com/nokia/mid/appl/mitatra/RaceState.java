/*
 * Holds five race values and stores them as ints in a fixed order that read must follow exactly;
 * stream errors are only logged, so a failed read leaves the remaining fields with their previous
 * values. copyFrom copies all five.
 */
package com.nokia.mid.appl.mitatra;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import mitatra.core.RLog;

/**
 * persistable race state.
 */
 class RaceState {
   int carIndex;
   int trackIndex;
   int mode;
   int raceTime;
   int checkpointsPassed;

   void write(DataOutputStream s) {
      try {
         s.writeInt(carIndex);
         s.writeInt(trackIndex);
         s.writeInt(mode);
         s.writeInt(raceTime);
         s.writeInt(checkpointsPassed);
      } catch (Exception e) {
         RLog.caught("RaceState.write",e); 
      }
   }

   void read(DataInputStream s) {
	   try {
         carIndex = s.readInt();
         trackIndex = s.readInt();
         mode = s.readInt();
         raceTime = s.readInt();
         checkpointsPassed = s.readInt();
      } catch (Exception e) {
    	  RLog.caught("RaceState.read",e); 
      }
   }

   void copyFrom(RaceState s) {
      carIndex = s.carIndex;
      trackIndex = s.trackIndex;
      mode = s.mode;
      raceTime = s.raceTime;
      checkpointsPassed = s.checkpointsPassed;
   }
}
