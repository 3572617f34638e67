/*
 * Sound manager whose loadTracks clears the track list and registers five bundled MIDI files, so
 * track indices 0 to 4 follow the order of the addTrack calls.
 */
package com.nokia.mid.appl.mitatra;

import mitatra.core.Trace;

class RallySoundManager extends MidiSoundManager {
   RallySoundManager() throws Exception {
      super();
      
   }

   void loadTracks(int track) {
	   long z = Trace.in(107);
	   try {
			reset();

			addTrack("/midi/check.mid", "audio/midi");

			addTrack("/midi/plink1.mid", "audio/midi");
			addTrack("/midi/plink2.mid", "audio/midi");

			addTrack("/midi/title.mid", "audio/midi");
			addTrack("/midi/goal.mid", "audio/midi");

			this.trackCount += 1;
	   } finally {
	      Trace.out(107, z);
	   }
   }
}
