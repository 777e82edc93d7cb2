package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the game view, shows it and runs its frame loop, which goes on while running
 * is not 0.
 */
public final class GameHost extends MIDlet {
   public int running;
   private GameView view;

   protected void startApp() {
      if (this.view == null) {
         this.running = 1;
         this.view = new GameView(this);
         this.view.initialize();
         Display.getDisplay(this).setCurrent(this.view);
         new Thread(this.view).start();
      }
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      this.running = 0;
   }

   public void setActive(boolean active) {
   }
}
