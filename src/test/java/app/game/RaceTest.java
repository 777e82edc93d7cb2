/*
 * Drives single races in MicroEmulator and checks GameView's race state frame by frame. The tests
 * read the rider's record objectRecords by index: 2 is the lateral position that steerTo steers
 * by, 5 the position along the track, 9 the speed, 15 a word of flag bits whose 0x20000 ends the
 * run, and 16 the index of the last track item met. raceStatus[2] is the time left, and trackItems
 * packs each item as a position word followed by a word with its type in bits 16 to 23 and its
 * lateral place in the top byte. start types a cheat code on the main menu before entering the
 * chosen level.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class RaceTest {
   private Emulator game;
   private GameView view;

   @After
   public void stop() throws Exception {
      if (this.game != null) {
         this.game.stop();
      }
   }

   private void start(int level, String cheat) throws Exception {
      this.game = Emulator.start();
      this.view = this.game.view;
      this.game.toMainMenu();
      // Digits typed on the main menu make up the cheat code; "24328" unlocks every level, so
      // later levels can be started.
      for (char key : cheat.toCharArray()) {
         this.game.press(key);
      }
      this.game.startRace(level);
   }

   /**
    * raceFrame counts up through the start lights; values below 1 are before green, which
    * boostStart waits for as raceFrame 1.
    */
   private void awaitLights(int bonusState) throws InterruptedException {
      this.game.await("the lights", 10000L, () -> this.view.raceFrame >= bonusState);
   }


   @Test
   public void lightsLockTheControlsAndDriveOnGreenBoosts() throws Exception {
      this.start(0, "");
      // At raceFrame -20 the controls are blocked, so holding LEFT for three frames changes
      // neither steering nor speed.
      this.awaitLights(-20);
      assertEquals(1, this.view.blocked);
      this.game.hold(Emulator.LEFT, 3);
      assertEquals(0, this.view.objectRecords[12]);
      assertEquals(0, this.view.objectRecords[9]);
      // UP held from raceFrame -2 through green gives boost level 1 and a speed above 3000.
      this.game.boostStart();
      assertEquals(0, this.view.blocked);
      assertEquals(1, this.view.boostLevel);
      assertTrue(this.view.objectRecords[9] > 3000);
   }

   @Test
   public void steeringDrivingBrakingBoostAndTheRoadEdge() throws Exception {
      this.start(0, "");
      this.game.boostStart();
      // FIRE spends the boost: boostLevel drops to 0 and the speed falls by more than 300 over ten
      // frames.
      this.game.press(Emulator.FIRE);
      assertEquals(0, this.view.boostLevel);
      int boosted = this.view.objectRecords[9];
      this.game.frames(10);
      assertTrue(this.view.objectRecords[9] < boosted - 300);
      this.game.display().keyPressed(Emulator.RIGHT);
      this.game.frames(2);
      assertTrue(this.view.objectRecords[12] > 0);
      assertTrue(this.view.leanFrame < 0);
      this.game.display().keyReleased(Emulator.RIGHT);
      this.game.frames(4);
      assertEquals(0, this.view.objectRecords[12]);
      int cruising = this.view.objectRecords[9];
      int road = this.view.rowRoadLeft[GameView.screenHeight - 8];
      int camera = this.view.cameraY;
      // DOWN brakes: flag 0x200 is set, the speed drops by more than 100 in three frames and the
      // camera moves.
      this.game.display().keyReleased(Emulator.UP);
      this.game.display().keyPressed(Emulator.DOWN);
      this.game.frames(3);
      assertTrue((this.view.objectRecords[15] & 0x200) != 0);
      assertTrue(this.view.objectRecords[9] < cruising - 100);
      assertNotEquals(camera, this.view.cameraY);
      this.game.display().keyReleased(Emulator.DOWN);
      this.game.display().keyPressed(Emulator.UP);
      this.game.display().keyPressed(Emulator.LEFT);
      // The road edge lies 5120 inside roadWidth << 7; for a roadWidth of 116 that is 14848 - 5120
      // = 9728 either side of the middle.
      int edge = (this.view.roadWidth << 7) - 5120;
      this.game.await("the road edge", 10000L, () -> this.view.objectRecords[2] < -edge);
      this.game.frames(1);
      // Past the edge flag bit 1 is set, the road's left side on a low row moves more than 10
      // pixels right and the rider slows.
      assertTrue((this.view.objectRecords[15] & 1) != 0);
      assertTrue(this.view.rowRoadLeft[GameView.screenHeight - 8] > road + 10);
      int atEdge = this.view.objectRecords[9];
      this.game.frames(3);
      assertTrue(this.view.objectRecords[9] < atEdge);
   }

   /** The nearest item of the given type ahead of the rider, as an index into trackItems, or -1. */
   private int nextItem(int type) {
      int rider = this.view.objectRecords[5] % this.view.trackLength;
      int found = -1;
      int nearest = Integer.MAX_VALUE;
      for (int i = 0; i < this.view.activeItemCount; ++i) {
         int item = this.view.activeItemIndices[i];
         // Distance ahead wraps around the lap: with trackLength 1000, rider at 900 and item at
         // 100, (100 - 900 + 1000) % 1000 gives 200.
         int ahead = (this.view.trackItems[item] - rider + this.view.trackLength) % this.view.trackLength;
         if ((this.view.trackItems[item + 1] >> 16 & 255) == type && ahead < nearest) {
            nearest = ahead;
            found = item;
         }
      }
      return found;
   }

   @Test
   public void trackItemsActAsTheyAreMet() throws Exception {
      this.start(0, "");
      int[] rider = this.view.objectRecords;
      boolean jumped = false, pushed = false, capped = false, credited = false;
      this.game.boostStart();
      // Seeks type 102 first, then 101 after being pushed, then 0 so the rider keeps to the
      // middle.
      int seek = 102;
      while ((rider[15] & 0x20000) == 0) {
         int item = this.nextItem(seek);
         int hit = rider[16];
         int speed = rider[9];
         int lateral = rider[2];
         int time = this.view.raceStatus[2];
         // The item's top byte, shifted left by 8, is the lateral place to steer to; with no item
         // found the rider keeps to the middle.
         this.game.steerTo(item < 0 ? 0 : this.view.trackItems[item + 1] >> 24 << 8);
         // While flag bits 0x20 or 0x40 are set the speed stays at most 592 + 96.
         if ((rider[15] & 0x60) != 0) {
            assertTrue(rider[9] <= 592 + 96);
            capped = true;
         }
         // Only checks an item on the frame it is first met, when rider[16] changes to a valid
         // index.
         if (rider[16] == hit || rider[16] < 0) {
            continue;
         }
         int type = this.view.trackItems[rider[16] + 1] >> 16 & 255;
         if (type == 102) {
            // Type 102 cuts the speed below 60 percent and throws the rider about 10240 sideways,
            // within 6000.
            assertTrue(rider[9] < speed * 6 / 10);
            assertEquals(10240, Math.abs(rider[2] - lateral), 6000);
            pushed = true;
            seek = 101;
         } else if (type == 101) {
            this.game.frames(1);
            assertTrue(rider[3] > 0);
            jumped = true;
            seek = 0;
         } else if (type == 105) {
            // Type 105 adds 99 to the time and clears the checkpoint's entry in eventSegments.
            assertEquals(time + 99, this.view.raceStatus[2]);
            assertEquals(0, this.view.eventSegments[this.view.checkpointIndex + 1]);
            credited = true;
         }
      }
      assertTrue(pushed && jumped && capped && credited);
      // The run ends on a type 100 item, after which the time left is kept as the level's time.
      assertEquals(100, this.view.trackItems[rider[16] + 1] >> 16 & 255);
      assertEquals(1, this.view.finishReached);
      this.game.frames(1);
      assertEquals(this.view.levelTimes[0], this.view.raceStatus[2]);
      assertTrue(this.view.levelTimes[0] > 50 && this.view.levelTimes[0] < 300);
   }

   @Test
   public void theFinishLineIsMarkedWithAMudPatchBeforeIt() throws Exception {
      this.start(4, "24328");
      this.game.boostStart();
      int marked = 0;
      while ((this.view.objectRecords[15] & 0x20000) == 0) {
         this.game.steerTo(0);
         int finish = this.nextItem(100);
         if (finish < 0) {
            continue;
         }
         // Turns the finish item's position, 3584 back, into the units of rowTrackPositions by
         // wrapping it to the track length (segments times 65536) and shifting right by 8.
         int start = (this.view.trackItems[finish] - 3584) % (this.view.segmentCurves.length << 16) >> 8;
         int[] rows = this.view.rowTrackPositions;
         // When that stretch, 14 long, overlaps the rows from roadTopRow down to screenHeight -
         // 10, a finish line must be drawn there.
         if (start < rows[this.view.roadTopRow] && start + 14 > rows[GameView.screenHeight - 10]) {
            assertNotEquals(-1, this.view.finishLineEndRow);
            ++marked;
         }
      }
      assertTrue(marked > 0);
   }

   @Test
   public void theRunStopsWhenTheTimeIsUp() throws Exception {
      this.start(0, "");
      this.awaitLights(1);
      int time = this.view.raceStatus[2];
      this.game.frames(10);
      // The time drops by one each frame, 10 over ten frames within 1.
      assertEquals(time - 10, this.view.raceStatus[2], 1);
      this.game.await("the time to run out", 60000L, () -> this.view.raceStatus[2] == 0);
      // Running out of time shows message 65589 and drops the rider's record.
      this.game.awaitScreen(26);
      assertEquals(65589, this.view.messageId);
      assertTrue((this.view.objectRecords == null));
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(24);
      this.game.recordRace();
      int record = this.view.levelRecordTimes[0];
      this.game.startLevel();
      this.game.boostStart();
      // Forcing the time to 5 lets it run out mid-race; the run then ends without changing the
      // record set before.
      this.view.raceStatus[2] = 5;
      this.game.await("the time to run out again", 5000L, () -> (this.view.objectRecords[15] & 0x20000) != 0);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(24);
      assertEquals(record, this.view.levelRecordTimes[0]);
   }

   @Test
   public void pauseResumesWhereTheRaceStoodAndRestarts() throws Exception {
      this.start(0, "");
      this.game.boostStart();
      this.game.frames(10);
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(22);
      int[] rider = this.view.objectRecords;
      int position = rider[5];
      int time = this.view.raceStatus[2];
      this.game.frames(5);
      // While paused on screen 22 the rider does not move.
      assertEquals(position, rider[5]);
      this.game.choose(0);
      this.game.await("the race", 5000L, () -> this.view.screenId == 0);
      this.game.frames(1);
      // Resuming continues the race: the rider moved on by less than 14000 and the time fell by
      // less than 5.
      assertTrue(rider[5] > position && rider[5] < position + 4 * 3500);
      assertTrue(this.view.raceStatus[2] < time && this.view.raceStatus[2] > time - 5);
      Display display = Display.getDisplay(this.game.midlet);
      // Showing another Displayable hides the view, and showing it again brings back the pause
      // screen instead of the race.
      display.setCurrent(new Form("away"));
      this.game.await("hiding", 5000L, () -> this.view.hidden);
      display.setCurrent(this.view);
      this.game.awaitScreen(22);
      // Pause entry 1 restarts: speed at most 0, the rider behind where it was and the lights
      // running again.
      this.game.choose(1);
      this.game.await("the race again", 10000L, () -> this.view.screenId == 0 && this.view.racePhase == 1);
      assertTrue(this.view.objectRecords[9] <= 0);
      assertTrue(this.view.objectRecords[5] < position);
      assertTrue(this.view.raceFrame < 0);
   }

   @Test
   public void quitUnloadsTheLevelAndTheNextRaceLoadsItsOwn() throws Exception {
      this.start(0, "");
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(22);
      this.game.choose(2);
      this.game.awaitScreen(15);
      assertEquals(65592, this.view.messageId);
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(22);
      this.game.choose(2);
      this.game.awaitScreen(15);
      this.game.press(Emulator.LEFT_SOFT);
      this.game.awaitScreen(3);
      // Quitting drops the rider's record; the next race loads level 2's own road width of 116 and
      // its time of 400.
      assertEquals(null, this.view.objectRecords);
      this.game.startRace(2);
      assertEquals(2, this.view.selectedLevel);
      assertEquals(116, this.view.roadWidth);
      assertEquals(400, this.view.raceStatus[2]);
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(22);
      this.game.choose(3);
      this.game.awaitScreen(15);
      // tap, since pause entry 3 ends the MIDlet and press would wait for frames that never come.
      this.game.tap(Emulator.LEFT_SOFT);
      this.game.await("the MIDlet to end", 5000L, () -> this.game.midlet.running == 0);
   }

   @Test
   public void withTheCheatKeyZeroEndsTheRun() throws Exception {
      this.start(0, "24328");
      this.awaitLights(1);
      assertEquals(0, this.view.objectRecords[15] & 0x20000);
      // With the cheat on, key 0 ends the run at once and counts it as a new record.
      this.game.press('0');
      assertTrue((this.view.objectRecords[15] & 0x20000) != 0);
      assertEquals(1, this.view.newRecord);
   }
}
