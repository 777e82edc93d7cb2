package app.game;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator and feeds it keys through the emulator's display. */
final class Emulator {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   final GameHost midlet;
   final GameView view;
   /** The message that the last startLevel paged through before the race, or 0. */
   int help;
   private final DisplayAccess display;

   private Emulator(GameHost midlet, GameView view) {
      this.midlet = midlet;
      this.view = view;
      this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   interface Condition {
      boolean holds();
   }

   /** Starts the game on an empty record store; options go to the emulator. */
   static Emulator start(String... options) throws Exception {
      Emulator game = restart();
      RecordStore.deleteRecordStore("S0");
      game.stop();
      return restart(options);
   }

   /** Starts the game again on the record store the last run left. */
   static Emulator restart(String... options) throws Exception {
      MIDlet before = MIDletBridge.getCurrentMIDlet();
      String[] arguments = new String[options.length + 5];
      System.arraycopy(new String[] {"--rms", "file", "--appclassloader", "system"}, 0, arguments, 0, 4);
      System.arraycopy(options, 0, arguments, 4, options.length);
      arguments[arguments.length - 1] = GameHost.class.getName();
      Headless.main(arguments);
      long end = System.currentTimeMillis() + 60000L;
      while (System.currentTimeMillis() < end) {
         MIDlet midlet = MIDletBridge.getCurrentMIDlet();
         if (midlet != null && midlet != before) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (current instanceof GameView) {
               return new Emulator((GameHost)midlet, (GameView)current);
            }
         }
         Thread.sleep(20L);
      }
      throw new AssertionError("the MIDlet did not show its view");
   }

   /** Ends the game's loop and waits until the MIDlet is gone. */
   void stop() throws InterruptedException {
      this.midlet.running = 0;
      this.await("the game to end", 60000L, () -> !this.view.soundPlayer.running);
      Thread.sleep(300L);
   }

   void await(String what, long millis, Condition condition) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what + " (screen " + this.view.screenId + ")");
         }
         Thread.sleep(5L);
      }
   }

   void awaitScreen(int screen) throws InterruptedException {
      this.await("screen " + screen, 20000L, () -> this.view.screenId == screen && this.view.transitionPhase == 1);
   }

   /** Waits until the game has drawn the given number of frames. */
   void frames(int count) throws InterruptedException {
      for (int i = 0; i < count; ++i) {
         int elapsed = this.view.elapsed;
         this.await("a frame", 5000L, () -> this.view.elapsed != elapsed);
      }
   }

   /** Taps a key, waits until the game has acted on it. */
   void press(int key) throws InterruptedException {
      this.hold(key, 1);
      this.frames(2);
   }

   DisplayAccess display() {
      return this.display;
   }

   /** Holds drive from the green light, with the boost start. */
   void boostStart() throws InterruptedException {
      this.await("the lights", 10000L, () -> this.view.raceFrame >= -2);
      this.display.keyPressed(UP);
      this.await("the green light", 10000L, () -> this.view.raceFrame >= 1);
   }

   /** Steers one frame toward the lateral position, or straight on when near it. */
   void steerTo(int lateral) throws InterruptedException {
      int rider = this.view.objectRecords[2];
      this.display.keyReleased(LEFT);
      this.display.keyReleased(RIGHT);
      if (rider < lateral - 1500) {
         this.display.keyPressed(RIGHT);
      } else if (rider > lateral + 1500) {
         this.display.keyPressed(LEFT);
      }
      this.frames(1);
   }

   /** Drives the race in the middle of the road to its finish and confirms the result. */
   void finishRace() throws InterruptedException {
      this.boostStart();
      while ((this.view.objectRecords[15] & 0x20000) == 0) {
         this.steerTo(0);
      }
      this.display.keyReleased(UP);
      this.frames(3);
      this.press(FIRE);
      this.await("the results", 5000L, () -> this.view.screenId != 0);
   }

   /** Taps a key without waiting for the game. */
   void tap(int key) {
      this.display.keyPressed(key);
      this.display.keyReleased(key);
   }

   /** Steps a menu to the given entry. */
   void select(int entry) throws InterruptedException {
      for (int i = 0; i < 20 && this.view.selection != entry; ++i) {
         this.press(DOWN);
      }
   }

   /** Steps a menu to the given entry and confirms it. */
   void choose(int entry) throws InterruptedException {
      int screen = this.view.screenId;
      this.select(entry);
      this.press(FIRE);
      this.await("leaving screen " + screen, 5000L, () -> this.view.screenId != screen);
   }

   /** The first start: language, sound on, title, main menu. */
   void toMainMenu() throws InterruptedException {
      this.awaitScreen(17);
      this.press(FIRE);
      this.awaitScreen(21);
      this.press(LEFT_SOFT);
      this.awaitScreen(2);
      this.press(FIRE);
      this.awaitScreen(3);
   }

   /** From the main menu: play, single race, the first character; the level list. */
   void toLevelList() throws InterruptedException {
      this.choose(0);
      this.awaitScreen(4);
      this.singleRaceLevels();
   }

   /** From the play modes: single race, the first character; the level list. */
   void singleRaceLevels() throws InterruptedException {
      this.choose(0);
      this.awaitScreen(25);
      this.press(FIRE);
      this.awaitScreen(24);
   }

   /** From the play modes: career, continue; the level start of the saved career. */
   void continueCareer() throws InterruptedException {
      this.choose(1);
      this.awaitScreen(12);
      this.choose(0);
      this.awaitScreen(23);
   }

   /** From the level list: the selected level, driven to a record time, named AAA; the level list. */
   void recordRace() throws InterruptedException {
      this.startLevel();
      this.finishRace();
      this.awaitScreen(11);
      this.press(FIRE);
      this.awaitScreen(24);
   }

   /** From the main menu: play, records. */
   void toRecordTables() throws InterruptedException {
      this.choose(0);
      this.awaitScreen(4);
      this.choose(2);
      this.awaitScreen(7);
   }

   /** From the main menu: play, career, the first character; the name entry of a new career. */
   void toNameEntry() throws InterruptedException {
      this.choose(0);
      this.awaitScreen(4);
      this.choose(1);
      this.awaitScreen(25);
      this.press(FIRE);
      this.awaitScreen(10);
   }

   /** Confirms a level on the level list or start screen, pages through the help the first time. */
   void startLevel() throws InterruptedException {
      this.press(FIRE);
      this.help = 0;
      if (this.view.screenId == 26) {
         this.awaitScreen(26);
         this.help = this.view.messageId;
         this.press(FIRE);
         this.press(FIRE);
      }
      this.await("the race", 10000L, () -> this.view.screenId == 0 && this.view.racePhase == 1);
   }

   /** From the main menu into a single race on the given level. */
   void startRace(int level) throws InterruptedException {
      this.toLevelList();
      this.select(level);
      this.startLevel();
   }

   /** Reads glyph numbers back as letters, digits, '.' and spaces. */
   static String text(char[] glyphs) {
      StringBuilder text = new StringBuilder();
      for (char glyph : glyphs) {
         text.append(glyph >= 16 ? (char)('A' + glyph - 16) : glyph >= 6 ? (char)('0' + glyph - 6) : glyph == 5 ? '.' : ' ');
      }
      return text.toString();
   }

   /** Holds a key down for the given number of whole frames. */
   void hold(int key, int frames) throws InterruptedException {
      this.display.keyPressed(key);
      this.frames(frames + 1);
      this.display.keyReleased(key);
   }
}
