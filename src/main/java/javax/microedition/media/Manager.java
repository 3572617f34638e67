package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
  private Manager() {}

  /** Builds a player from standard Java MIDI bytes (detected by the system). */
  public static Player createPlayer(InputStream stream, String type)
      throws IOException, MediaException {
    // The type argument is not consulted; every stream is parsed as MIDI.
    return new MidiPlayer(stream);
  }
}
