/*
 * Drives a running game emulator through races and menus and checks the result state that its view
 * exposes: a record time and name on one level, a slower time that leaves records alone, the
 * summed time of a finished world, and the last world unlocking every level. Each test starts its
 * own emulator, and the @After method stops it. The restart helper replaces the emulator with one
 * started from the saved game, so any assertion after it checks what persisted.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class ResultsTest {
   private Emulator game;
   private GameView view;

   /**
    * Runs after every test, including failed ones; the null check covers a test that failed before
    * start assigned game.
    */
   @After
   public void stop() throws Exception {
      if (this.game != null) {
         this.game.stop();
      }
   }

   private void start() throws Exception {
      this.game = Emulator.start();
      // view belongs to the current emulator, so it must be reassigned whenever game is replaced,
      // as restart does too.
      this.view = this.game.view;
      this.game.toMainMenu();
   }

   /** Ends the game and starts it again on its saved game, up to the main menu. */
   private void restart() throws Exception {
      // The old instance is stopped before Emulator.restart so the new one starts on the game it
      // saved.
      this.game.stop();
      this.game = Emulator.restart();
      this.view = this.game.view;
      this.game.toMainMenu();
   }

   /** Play, career, the first character and the name entry, up to the first level start. */
   private void newCareer() throws InterruptedException {
      this.game.toNameEntry();
      this.game.press('5');
      this.game.press('5');
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(23);
   }

   @Test
   public void aRecordTimeTakesANameAndIsKept() throws Exception {
      this.start();
      this.game.startRace(0);
      this.game.finishRace();
      this.game.awaitScreen(11);
      // The finishing time is read before the name entry so it can be compared with the stored
      // record afterwards.
      int time = this.view.levelTimes[0];
      this.game.press('8');
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(24);
      assertEquals(time, this.view.levelRecordTimes[0]);
      // Rank 1 still holds 99999, so the new time filled only the first rank.
      assertEquals(99999, this.view.levelRecordTimes[1]);
      this.restart();
      this.game.toRecordTables();
      // Two frames are run before the record table's name strings are read from GameView.textArgs.
      this.game.frames(2);
      assertEquals("TAA", Emulator.text(GameView.textArgs[1]));
      assertEquals("BBB", Emulator.text(GameView.textArgs[2]));
      assertEquals(time, this.view.levelRecordTimes[0]);
   }

   @Test
   public void aSlowerTimeGoesBackToTheLevelList() throws Exception {
      this.start();
      this.game.startRace(0);
      // Setting all three ranks to 10 makes the finishing time slower than every record, so the
      // game should skip name entry, leave newRecord at 0 and go straight to screen 24.
      for (int rank = 0; rank < 3; ++rank) {
         this.view.levelRecordTimes[rank] = 10;
      }
      this.game.finishRace();
      this.game.awaitScreen(24);
      assertEquals(0, this.view.newRecord);
      assertEquals(10, this.view.levelRecordTimes[0]);
   }

   @Test
   public void aFinishedWorldRanksItsSumAndOpensTheNextWorld() throws Exception {
      this.start();
      this.newCareer();
      // The three levels of world 0 are raced in order, and both levelInWorld and selectedLevel
      // match the loop index; only after the third does the game go to screen 8.
      for (int level = 0; level < 3; ++level) {
         assertEquals(level, this.view.levelInWorld);
         this.game.startLevel();
         assertEquals(level, this.view.selectedLevel);
         this.game.finishRace();
         if (level < 2) {
            this.game.awaitScreen(23);
         }
      }
      this.game.awaitScreen(8);
      // Example: times 100, 120 and 130 must be stored as a world record of 350.
      int sum = this.view.levelTimes[0] + this.view.levelTimes[1] + this.view.levelTimes[2];
      assertEquals(sum, this.view.worldRecordTimes[0]);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(9);
      assertEquals("KAA", Emulator.text(new char[] {this.view.worldRecordNames[0], this.view.worldRecordNames[1],
            this.view.worldRecordNames[2]}));
      assertEquals(1, this.view.unlockedWorld);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(23);
      this.restart();
      this.game.choose(0);
      this.game.awaitScreen(4);
      this.game.continueCareer();
      assertEquals(1, this.view.world);
      assertEquals(0, this.view.levelInWorld);
      assertEquals(sum, this.view.worldRecordTimes[0]);
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(4);
      this.game.singleRaceLevels();
      // Racing entry 3 shows that level 3, one past world 0's levels 0 to 2, became playable.
      this.game.select(3);
      this.game.press(Emulator.FIRE);
      this.game.await("the race", 10000L, () -> this.view.screenId == 0 && this.view.racePhase == 1);
      assertEquals(3, this.view.selectedLevel);
   }

   @Test
   public void theLastWorldEndsTheCareerAndOpensEveryLevel() throws Exception {
      this.start();
      this.newCareer();
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(4);
      this.game.singleRaceLevels();
      this.game.recordRace();
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(4);
      this.game.continueCareer();
      // Setting the world and level directly puts the career on its last level; selectedLevel
      // becomes 3 * 3 + 2 = 11.
      this.view.world = 3;
      this.view.levelInWorld = 2;
      this.game.startLevel();
      assertEquals(11, this.view.selectedLevel);
      this.game.finishRace();
      this.game.awaitScreen(8);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(14);
      assertEquals("KAA", Emulator.text(this.view.playerName));
      assertEquals(0, this.view.allUnlocked);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(26);
      assertEquals(65580, this.view.messageId);
      assertEquals(1, this.view.allUnlocked);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(3);
      this.game.toLevelList();
      // The list grows to 13 entries, and index 12 is raced as the bonus level.
      assertEquals(13, this.view.menuEntryCount);
      this.game.select(12);
      this.game.press(Emulator.FIRE);
      this.game.await("the bonus level", 10000L, () -> this.view.screenId == 0 && this.view.racePhase == 1);
      assertEquals(12, this.view.selectedLevel);
   }
}
