/*
 * Control holding a percent volume level and a separate mute flag, obtained from a player.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {

  /** Percent volume (JSR-135 semantics), 0..100. */
  public int setLevel(int percent);

  public int getLevel();

  public void setMute(boolean mute);

  public boolean isMuted();
}
