package app.game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loads the game's sounds on its own thread and plays them. A sound that cannot be loaded or
 * played, as on a machine without an audio device, stays silent and the game goes on.
 */
public final class GameLoop implements Runnable {
   private static final int SOUND_COUNT = 1;
   public boolean running = true;
   private final GameView view;
   final Player[] players = new Player[SOUND_COUNT];
   private boolean loaded = false;

   public GameLoop(GameView view) {
      this.view = view;
   }

   public void run() {
      for (int id = 0; id < SOUND_COUNT; ++id) {
         this.load(id);
      }

      this.loaded = true;

      while (this.running) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      this.release();
   }

   // number of sounds, counted by the loading bar
   public int getLoadCount() {
      return SOUND_COUNT;
   }

   // true once the sounds are loaded
   public boolean areSoundsLoaded() {
      return this.loaded;
   }

   public synchronized void load(int id) {
      if (this.players[id] == null) {
         try {
            InputStream stream = this.view.getClass().getResourceAsStream("M" + id + ".mid");
            Player player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            this.players[id] = player;
         } catch (Throwable e) {
            this.players[id] = null;
         }
      }
   }

   // startMillis is where to start in the sound; every caller starts at 0
   public synchronized void play(int id, int startMillis, int soundOn, int loops) {
      if (soundOn != 0 && this.players[id] != null) {
         try {
            this.players[id].stop();
            this.players[id].setMediaTime(startMillis * 1000L);
            this.players[id].setLoopCount(loops);
            this.players[id].start();
         } catch (Throwable e) {
         }
      }
   }

   public synchronized void stop(int id) {
      if (this.players[id] != null) {
         try {
            this.players[id].stop();
         } catch (Throwable e) {
         }
      }
   }

   public void stop() {
      for (int id = 0; id < SOUND_COUNT; ++id) {
         this.stop(id);
      }
   }

   public void pause() {
      this.stop();
   }

   // stops every sound and rewinds it to its start
   public synchronized void stopAndRewindAll() {
      for (int id = 0; id < SOUND_COUNT; ++id) {
         this.stop(id);
         if (this.players[id] != null) {
            try {
               this.players[id].setMediaTime(0L);
            } catch (Throwable e) {
            }
         }
      }
   }

   public synchronized void release() {
      for (int id = 0; id < SOUND_COUNT; ++id) {
         if (this.players[id] != null) {
            this.players[id].close();
            this.players[id] = null;
         }
      }
   }
}
