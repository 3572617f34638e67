/*
 * Every playback method is empty and getPlayState always returns -1; only setEnabled changes
 * state, storing its argument in enabled.
 */
package com.nokia.mid.appl.mitatra;

class SoundManager {
  int trackCount;
  boolean enabled = true;
  boolean supported = false;

  void loadTracks(int count) {
  }

  void play(int track) {
  }

  void stop() {
  }

  int getPlayState() {
    return -1;
  }

  void setVolume(int level) {
  }

  void setEnabled(boolean enable) {
    enabled = enable;
  }
}
