/*
 * Plays up to six registered sound tracks through a single MMAPI Player driven by a background
 * thread. The constructor first probes the platform by realizing and prefetching a bundled MIDI
 * file, throwing if that fails, then starts the worker. play only records a pending track index
 * under the object lock; run polls that index, replaces the player, applies the stored volume and
 * starts playback. stop and reset close the current player from the caller's thread.
 */
package com.nokia.mid.appl.mitatra;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import mitatra.core.RLog;
import mitatra.core.Trace;

 class MidiSoundManager extends SoundManager implements Runnable {
	 int volume;
	 String[] trackPaths;
	 String[] trackMimeTypes;
	 Player player;
	 VolumeControl volumeControl;
	 int pendingTrack ;

	 /**
	  * Any probe failure is logged, sets the inherited supported flag false and is rethrown as a
	  * plain Exception, so no worker thread is started.
	  */
	 MidiSoundManager() throws Exception {
		 super();
		 trackPaths = new String[6];
		 trackMimeTypes = new String[6];
		 this.volume = 99;
		 InputStream dis = null;
		 try 
		 {
			 // initialize the soundmanager
			 Class.forName("javax.microedition.media.Player");
			 dis = getClass().getResourceAsStream("/midi/check.mid");
			player = Manager.createPlayer(dis, "audio/midi");
			player.realize();
			player.prefetch();
			player.close();
		 supported=true;
		 } catch (ClassNotFoundException e){
			 	 RLog.caught("MidiSoundManager.MidiSoundManager",e); 
			 supported=false; 
			 throw new Exception("Player not ready");
			 
	 	 }catch(IOException e){
	 		 RLog.caught("MidiSoundManager.MidiSoundManager",e); 
		 supported=false; 
		 throw new Exception("Player not ready");
	 } catch(MediaException e){
		 RLog.caught("MidiSoundManager.MidiSoundManager",e); 
		 supported=false; 
		 throw new Exception("Player not ready");
	 
	 }finally {
		 if (dis != null) { 
			 try {
				dis.close();
			} catch (Exception e) {
				RLog.caught("MidiSoundManager.MidiSoundManager",e); 
			}
		 }
		
	 }
		 player = null;
		 volumeControl = null;
		 pendingTrack=(-1);
		 this.trackCount=0;
			
		new Thread(this).start();
   
	 }

	/**
	 * Tracks beyond the sixth are silently ignored; the index a track gets is the order it was
	 * added in.
	 */
	protected void addTrack(String listPath, String listMime) {
		long z = Trace.in(25);
		try {
			if (this.trackCount < 6) {
				this.trackPaths[this.trackCount] = listPath;
				this.trackMimeTypes[this.trackCount] = listMime;
				this.trackCount++;
			}
		} finally {
			Trace.out(25, z);
		}
	}

	private void createPlayer(String filePath, String mimeType) {
		long z = Trace.in(26);
		try {
			this.player = Manager.createPlayer(getClass()
					.getResourceAsStream(filePath), mimeType);
		} catch (Exception e) {
			RLog.caught("MidiSoundManager.createPlayer", e);
		} finally {
			Trace.out(26, z);
		}
	}

	private void closePlayer() {
		long z = Trace.in(27);
		try {
			if (this.player != null) {
				try {
					this.player.stop();
				} catch (Exception e2) {
					RLog.caught("MidiSoundManager.closePlayer", e2);
				}
				try {
					this.player.close();
				} catch (Exception e3) {
					RLog.caught("MidiSoundManager.closePlayer", e3);
				}
				if (this.volumeControl != null) {
					this.volumeControl = null;
				}
				this.player = null;
			}
		} finally {
			Trace.out(27, z);
		}
	}

	protected void reset() {
		this.pendingTrack = -1;
		this.trackCount = 0;
		closePlayer();
		System.gc();
	}

	/**
	 * The level is kept so each new player created by run starts at it; while there is no volume
	 * control only the stored value changes.
	 */
	void setVolume(int vol) {
		long z = Trace.in(28);
		try {
			this.volume = vol;
			if ((this.player != null) && (this.volumeControl != null)) {
				this.volumeControl.setLevel(vol);
			}
		} finally {
			Trace.out(28, z);
		}
	}

	/**
	 * Requests are dropped unless the inherited enabled flag is set and the index is below
	 * trackCount; a later request before the worker wakes replaces an earlier one.
	 */
	void play(int track) {
		if (this.enabled && (track < this.trackCount)) {
			synchronized (this) {
				this.pendingTrack = track;
			}
		}
	}

	void stop() {
		closePlayer();
	}

	int getPlayState() {
		// Read once into a local because the worker thread can null the field between the check
		// and getState.
		Player current = this.player;
		return ((current != null) && (current.getState() == Player.STARTED)) ? 0
				: -1;
	}

	public void run() {
		long z = Trace.in(29);
		try {
			while (true) {
				int track = this.pendingTrack;
				if (track > -1) {
					closePlayer();
					createPlayer(this.trackPaths[track],
							this.trackMimeTypes[track]);
					try {
						this.player.realize();
					} catch (Exception e3) {
						RLog.caught("MidiSoundManager.run", e3);
					}
					try {
						this.player.prefetch();
					} catch (Exception e4) {
						RLog.caught("MidiSoundManager.run", e4);
					}
					if (this.player != null) {
						this.volumeControl = ((VolumeControl) this.player
								.getControl("VolumeControl"));
						if (this.volumeControl != null) {
							this.volumeControl.setLevel(this.volume);
						}
					}
					try {
						this.player.start();
					} catch (Exception e5) {
						RLog.caught("MidiSoundManager.run", e5);
					}
					// Cleared only if no new request arrived during setup, so a track requested
					// while this one was loading is played on the next pass.
					synchronized (this) {
						if (this.pendingTrack == track) {
							this.pendingTrack = -1;
						}
					}
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e6) {
					}
				}
			}
		} finally {
			Trace.out(29, z);
		}
	}

}
