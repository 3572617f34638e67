/*
 * Plays a MIDI sequence through one synthesizer shared by the whole JVM, scaling or dropping
 * note-on velocities to provide player volume and mute. The constructor parses the bytes up front.
 * realize opens an unconnected sequencer and wires its transmitter to a filtering receiver placed
 * in front of the shared synthesizer. prefetch and start each run any earlier step still pending
 * before advancing the state. The volume control writes volatile fields that the receiver reads on
 * the sequencer's thread, so changes take effect on the next notes.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;

import mitatra.core.RLog;

final class MidiPlayer implements Player {

  /**
   * Opened once and reused by every player; nothing in this class closes it.
   */
  private static Synthesizer synth;

  /**
   * Synchronized on the class so concurrent realize calls create only one synthesizer; if open
   * throws, the field stays null and the next call retries.
   */
  private static synchronized Synthesizer synth() throws Exception {
    if (synth == null) {
      Synthesizer s = MidiSystem.getSynthesizer();
      s.open();
      synth = s;
    }
    return synth;
  }

  private final Sequence sequence;
  /**
   * Null until realize succeeds, and null again after close.
   */
  private Sequencer sequencer;
  // 0 closed, 100 unrealized, 200 realized, 300 prefetched, 400 started
  private int state = 100;

  /** Player-level volume + mute, applied live to outgoing note velocities. */
  private volatile int level = 100;
  /**
   * Volatile because send reads it on the sequencer's thread while VolumeControl writes it from
   * the caller's thread.
   */
  private volatile boolean muted;

  private final VolumeControl volume =
      new VolumeControl() {
        @Override
        public int setLevel(int percent) {
          // Clamps and returns the stored value, e.g. 150 gives 100 and -5 gives 0.
          level = Math.max(0, Math.min(100, percent));
          return level;
        }

        @Override
        public int getLevel() {
          return level;
        }

        @Override
        public void setMute(boolean mute) {
          muted = mute;
        }

        @Override
        public boolean isMuted() {
          return muted;
        }
      };

  /**
   * Parses the whole stream now, so bad MIDI data fails at creation as a MediaException.
   */
  MidiPlayer(InputStream stream) throws IOException, MediaException {
    try {
      this.sequence = MidiSystem.getSequence(stream);
    } catch (InvalidMidiDataException e) {
      throw new MediaException(e.getMessage());
    }
  }

  @Override
  public synchronized void realize() throws MediaException {
    if (state >= 200) {
      return;
    }
    try {
      // An unconnected sequencer's only output is the transmitter wired below, so notes cannot
      // also reach a default device unfiltered.
      Sequencer s = MidiSystem.getSequencer(false);
      s.open();
      s.setSequence(sequence);
      // Route through the shared synthesizer so volume and mute can be applied.
      Receiver target = synth().getReceiver();
      s.getTransmitter().setReceiver(new Receiver() {
        @Override
        public void send(MidiMessage message, long timeStamp) {
          // Every NOTE_ON with a nonzero velocity is dropped while muted. Other messages still pass.
          if (muted && message instanceof ShortMessage sm
              && (sm.getCommand() == ShortMessage.NOTE_ON) && sm.getData2() > 0) {
            return;
          }
          // Example: velocity 100 at level 50 becomes 50, while velocity 1 at level 10 computes to
          // 0 and is raised to 1, because a NOTE_ON with velocity 0 acts as a note-off.
          if (level < 100 && message instanceof ShortMessage sm
              && sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
            try {
              ShortMessage scaled = new ShortMessage();
              scaled.setMessage(
                  ShortMessage.NOTE_ON,
                  sm.getChannel(),
                  sm.getData1(),
                  Math.max(1, sm.getData2() * level / 100));
              target.send(scaled, timeStamp);
              return;
            } catch (Exception e) {
              // fall through to the original message
              RLog.caught("MidiPlayer.send", e);
            }
          }
          target.send(message, timeStamp);
        }

        @Override
        public void close() {}
      });
      // Set only after every step succeeds; on failure the state stays below 200, so the next call
      // tries again.
      this.sequencer = s;
      this.state = 200;
    } catch (Exception e) {
      throw new MediaException(String.valueOf(e));
    }
  }

  @Override
  public synchronized void prefetch() throws MediaException {
    if (state < 200) {
      realize();
    }
    // Also reopens a closed player, since state 0 is below 200 and triggers realize.
    state = 300;
  }

  @Override
  public synchronized void start() throws MediaException {
    if (state < 300) {
      prefetch();
    }
    sequencer.start();
    state = 400;
  }

  @Override
  public synchronized void stop() throws MediaException {
    if (sequencer != null && sequencer.isRunning()) {
      sequencer.stop();
    }
    // Only a started player drops back to 300; on an unrealized or closed player, stop does
    // nothing.
    if (state == 400) {
      state = 300;
    }
  }

  @Override
  public synchronized void close() {
    // Stop and close each sit in their own try, so a failing stop still lets the sequencer be
    // closed.
    if (sequencer != null) {
      try {
        sequencer.stop();
      } catch (Exception e) {
        mitatra.core.RLog.caught("MidiPlayer.stop", e);
      }
      try {
        sequencer.close();
      } catch (Exception e) {
        mitatra.core.RLog.caught("MidiPlayer.close", e);
      }
      sequencer = null;
    }
    state = 0;
  }

  @Override
  public synchronized int getState() {
    // The end of playback is noticed only when the state is queried.
    if (state == 400 && (sequencer == null || !sequencer.isRunning())) {
      state = 300; // sequence reached its end
    }
    return state;
  }

  @Override
  public Control getControl(String type) {
    // Any name ending in VolumeControl matches, whether short or fully qualified; every other type
    // gets null.
    return type != null && type.endsWith("VolumeControl") ? volume : null;
  }
}
