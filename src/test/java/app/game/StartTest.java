/*
 * Starts the emulator and waits for all seven load stages. It then checks that the splash stays at
 * least 3.5 seconds before screen 17, whose language image must be the title image.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

public class StartTest {
   private Emulator game;

   @After
   public void stop() throws Exception {
      if (this.game != null) {
         this.game.stop();
      }
   }

   @Test
   public void loadsShowsTheSplashAndOpensTheLanguageScreen() throws Exception {
      this.game = Emulator.start();
      this.game.await("loading", 10000L, () -> this.game.view.loadedStages == 7);
      assertEquals(1, this.game.view.screenId);
      // The clock starts after loading, so the 3500 ms check covers only the splash time.
      long splash = System.currentTimeMillis();
      this.game.awaitScreen(17);
      assertEquals(7, this.game.view.loadedStages);
      assertEquals(true, System.currentTimeMillis() - splash >= 3500L);
      assertNotNull(this.game.view.languageImage);
      assertSame(this.game.view.languageImage, this.game.view.titleImage);
   }
}
