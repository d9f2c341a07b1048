package com.ixtenor.pixelmaster;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

//simple class for a player (play/stop)
public final class MidiPlayer {

   /**
    * These fields are static, so one player is shared by all instances. The constructor clears
    * playing without stopping a running player.
    */
   public static boolean playing;
   static Player player;
   public static boolean enabled = true;

   public MidiPlayer() {
      playing = false;
   }

//set to loop normally for a midi sequence; the int argument is not used
   public final void play(String p_play_seq_name, int p_play_seq_data) {
      if (!enabled) return;
      // The current player, or one that failed to start, is stopped and closed first, so only one
      // plays at a time.
      stop();

      // ".mid" is appended to the name. The path resolves relative to this class's package unless
      // it starts with "/".
      InputStream stream = this.getClass().getResourceAsStream(p_play_seq_name + ".mid");

      try {
         player = Manager.createPlayer(stream, "audio/midi");
         player.prefetch();
         // -1 loops the sequence until stop is called.
         player.setLoopCount(-1);
         player.start();
         playing = true;
      } catch (MediaException ex) {
         playing = false;
      } catch (IOException ex) {
         playing = false;
      }

   }

//stop a sequence and reset player
   public final void stop() {
      playing = false;
      if (player != null) {
         try {
            player.stop();
            player.close();
         } catch (MediaException ex) {
         }
      }

      player = null;
   }
}
