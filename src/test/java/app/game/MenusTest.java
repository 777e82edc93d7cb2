package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class MenusTest {
   private Emulator game;

   @After
   public void stop() throws Exception {
      this.game.stop();
   }

   private int flagColour() {
      int[] pixel = new int[1];
      this.game.view.messageImage.getRGB(pixel, 0, 1, 5, 40, 1, 1);
      return pixel[0] & 0xffffff;
   }

   @Test
   public void languageScreenWalksTheFlagsAndAppliesTheChoice() throws Exception {
      this.game = Emulator.start();
      this.game.awaitScreen(17);
      assertEquals(0, this.game.view.selection);
      this.game.press(Emulator.DOWN);
      this.game.frames(2);
      assertEquals(1, this.game.view.selection);
      assertEquals(0x0000ff, this.flagColour());
      this.game.press(Emulator.DOWN);
      this.game.frames(2);
      assertEquals(0xffff00, this.flagColour());
      this.game.press(Emulator.UP);
      this.game.press(Emulator.UP);
      this.game.press(Emulator.UP);
      this.game.frames(2);
      assertEquals(4, this.game.view.selection);
      assertEquals(0x309716, this.flagColour());
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(21);
      assertEquals(4, this.game.view.colorIndex);
      assertEquals(4, this.game.view.language);
      assertEquals("SI", Emulator.text(this.game.view.bottomText));
      assertEquals(4, this.game.view.saveData[6]);
   }

   @Test
   public void titleMusicPlaysWhileTheTitleShows() throws Exception {
      this.game = Emulator.start();
      this.game.awaitScreen(17);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(21);
      this.game.press(Emulator.LEFT_SOFT);
      this.game.awaitScreen(2);
      assertEquals(1, this.game.view.soundOn);
      Player music = this.game.view.ticker.players[0];
      assertEquals(Player.STARTED, music.getState());
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(3);
      assertEquals(Player.CLOSED, music.getState());
   }
}
