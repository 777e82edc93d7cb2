/*
 * Drives the game's menus in MicroEmulator through Emulator and checks GameView's public fields
 * after each step. Every test begins with Emulator.start, which empties the record store, then
 * walks screens by their numbers with awaitScreen, press and choose and reads fields such as
 * screenId, selection, messageId and saveData. Glyph arrays are turned back into text with
 * Emulator.text before they are compared. One test stops and restarts the game on the store the
 * first run left, to check what was saved.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenusTest {
   private Emulator game;

   /**
    * Runs after every test, failed ones included, so the MIDlet and its sound thread end before
    * the next test starts its own emulator; game is still null only when start threw.
    */
   @After
   public void stop() throws Exception {
      if (this.game != null) {
         this.game.stop();
      }
   }

   /**
    * Reads the single pixel at (5, 40) of languageImage and masks off the alpha byte, leaving
    * 0xRRGGBB, so a test can tell by colour which language's image the view holds.
    */
   private int flagColour() {
      int[] pixel = new int[1];
      this.game.view.languageImage.getRGB(pixel, 0, 1, 5, 40, 1, 1);
      return pixel[0] & 0xffffff;
   }

   @Test
   public void languageScreenWalksTheFlagsAndAppliesTheChoice() throws Exception {
      this.game = Emulator.start();
      this.game.awaitScreen(17);
      assertEquals(0, this.game.view.selection);
      // press already waits two frames; the two extra frames let the view redraw before the
      // image's pixel is read.
      this.game.press(Emulator.DOWN);
      this.game.frames(2);
      assertEquals(1, this.game.view.selection);
      assertEquals(0x0000ff, this.flagColour());
      this.game.press(Emulator.DOWN);
      this.game.frames(2);
      assertEquals(0xffff00, this.flagColour());
      // Three UPs from entry 2 end on entry 4, so the list wraps from its first entry to its last:
      // 2, 1, 0, then 4, which makes five languages.
      this.game.press(Emulator.UP);
      this.game.press(Emulator.UP);
      this.game.press(Emulator.UP);
      this.game.frames(2);
      assertEquals(4, this.game.view.selection);
      assertEquals(0x309716, this.flagColour());
      // Confirming applies the language at once: the sound question on screen 21 is already in it,
      // and saveData[6] keeps the chosen index.
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(21);
      assertEquals(4, this.game.view.loadedLanguage);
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
      // LEFT_SOFT answers yes to the sound question, so the music player is started while the
      // title (screen 2) shows.
      this.game.press(Emulator.LEFT_SOFT);
      this.game.awaitScreen(2);
      assertEquals(1, this.game.view.soundOn);
      // Keeps the Player object itself, because GameLoop.release closes a player and also clears
      // its slot, so reading players[0] after leaving the title might give null.
      Player music = this.game.view.soundPlayer.players[0];
      assertEquals(Player.STARTED, music.getState());
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(3);
      assertEquals(Player.CLOSED, music.getState());
   }

   @Test
   public void soundQuestionTurnsSoundOffAndStoresIt() throws Exception {
      this.game = Emulator.start();
      this.game.awaitScreen(17);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(21);
      // RIGHT_SOFT answers no: soundOn and saveData[5] become 0, and the music stays PREFETCHED,
      // loaded but never started.
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(2);
      assertEquals(0, this.game.view.soundOn);
      assertEquals(0, this.game.view.saveData[5]);
      assertEquals(Player.PREFETCHED, this.game.view.soundPlayer.players[0].getState());
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(3);
      // Main menu entry 1 leads to screen 5 and its entry 1 to screen 20; FIRE there turns sound
      // back on and stores 1 in saveData[5].
      this.game.choose(1);
      this.game.awaitScreen(5);
      this.game.choose(1);
      this.game.awaitScreen(20);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(5);
      assertEquals(1, this.game.view.soundOn);
      assertEquals(1, this.game.view.saveData[5]);
   }

   @Test
   public void optionsLanguageReturnsToOptions() throws Exception {
      this.game = Emulator.start();
      this.game.toMainMenu();
      this.game.choose(1);
      this.game.awaitScreen(5);
      // Language picked from the options returns to screen 5 instead of going on to the sound
      // question as on the first start.
      this.game.choose(0);
      this.game.awaitScreen(17);
      this.game.press(Emulator.DOWN);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(5);
      assertEquals(1, this.game.view.loadedLanguage);
      assertEquals("RETOUR", Emulator.text(this.game.view.bottomRightText));
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(3);
   }

   @Test
   public void exitAsksAndEndsTheMidlet() throws Exception {
      this.game = Emulator.start();
      this.game.toMainMenu();
      // Entry 3 asks for confirmation on screen 15; RIGHT_SOFT cancels back to the main menu and
      // LEFT_SOFT confirms.
      this.game.choose(3);
      this.game.awaitScreen(15);
      assertEquals(65593, this.game.view.messageId);
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(3);
      this.game.choose(3);
      this.game.awaitScreen(15);
      // tap, not press, because press waits for frames that a game which has just ended never
      // draws, and that wait would fail.
      this.game.tap(Emulator.LEFT_SOFT);
      this.game.await("the MIDlet to end", 5000L, () -> this.game.midlet.running == 0);
      this.game.await("the loop to end", 5000L, () -> !this.game.view.soundPlayer.running);
   }

   @Test
   public void cheatCodeUnlocksEveryLevel() throws Exception {
      this.game = Emulator.start();
      this.game.toMainMenu();
      // press takes an int, so each char passes its character code, which is the MIDP key code of
      // that digit key.
      for (char key : "24328".toCharArray()) {
         this.game.press(key);
      }
      assertEquals(1, this.game.view.cheatUnlocked);
      this.game.toLevelList();
      assertEquals(1, this.game.view.allUnlocked);
      // With every level unlocked the list has 13 entries, against 12 in the locked list of
      // lockedLevelsIgnoreConfirm.
      assertEquals(13, this.game.view.menuEntryCount);
      // Twelve UPs from entry 0 wrap first to 12 and then count down to 1; one more reaches 0 and
      // the next wraps to 12 again.
      for (int i = 0; i < 12; ++i) {
         this.game.press(Emulator.UP);
      }
      assertEquals(1, this.game.view.selection);
      this.game.press(Emulator.UP);
      assertEquals(0, this.game.view.selection);
      this.game.press(Emulator.UP);
      assertEquals(12, this.game.view.selection);
   }

   @Test
   public void infoPagesThroughTheHelpAndShowsTheVersion() throws Exception {
      this.game = Emulator.start();
      this.game.toMainMenu();
      this.game.choose(2);
      this.game.awaitScreen(6);
      // Screen 26 pages long messages: textPage 0 with nextTextPage above 0 means more pages
      // follow, FIRE turns the page while staying on screen 26, and nextTextPage 0 marks the last
      // page, so the next FIRE leaves.
      this.game.choose(0);
      this.game.awaitScreen(26);
      assertEquals(65575, this.game.view.messageId);
      assertEquals(0, this.game.view.textPage);
      assertTrue(this.game.view.nextTextPage > 0);
      this.game.press(Emulator.FIRE);
      this.game.frames(2);
      assertEquals(26, this.game.view.screenId);
      assertTrue(this.game.view.textPage > 0);
      assertEquals(0, this.game.view.nextTextPage);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(6);
      this.game.choose(2);
      this.game.awaitScreen(26);
      assertEquals(65583, this.game.view.messageId);
      // textArgs holds the glyph arguments filled into the shown message; here its first entry is
      // the version text.
      assertEquals("1.2.3", Emulator.text(GameView.textArgs[0]));
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(6);
   }

   @Test
   public void linkEntryHandsTheCatalogueAddressToThePlatform() throws Exception {
      List<String> messages = new ArrayList<String>();
      // The listener is added before the game starts so that no emulator message is missed; the
      // headless emulator reports the MIDlet's platform request as such a message.
      Message.addListener((level, title, text, error) -> messages.add(text));
      // With the properties from game.jad the main menu has five entries, entry 1 being the link,
      // against four entries otherwise.
      this.game = Emulator.start("--propertiesjad", "game.jad");
      this.game.toMainMenu();
      assertEquals(5, this.game.view.menuEntryCount);
      this.game.select(1);
      // tap, since confirming the link ends the MIDlet and press would wait for frames that never
      // come.
      this.game.tap(Emulator.FIRE);
      this.game.await("the MIDlet to end", 5000L, () -> this.game.midlet.running == 0);
      this.game.await("the platform request", 5000L, () -> messages.toString().contains("http://localhost:8080/games"));
   }

   @Test
   public void recordTablesWalkWithTheirNames() throws Exception {
      this.game = Emulator.start();
      this.game.toMainMenu();
      this.game.toRecordTables();
      this.game.frames(2);
      // On an empty record store the first table shows its number as textArgs[0] and the names in
      // textArgs[1] to [3].
      assertEquals("1", Emulator.text(GameView.textArgs[0]));
      assertEquals("AAA BBB CCC", Emulator.text(GameView.textArgs[1]) + " " + Emulator.text(GameView.textArgs[2]) + " "
            + Emulator.text(GameView.textArgs[3]));
      this.game.press(Emulator.DOWN);
      this.game.frames(2);
      assertEquals("2", Emulator.text(GameView.textArgs[0]));
      assertEquals("DDD", Emulator.text(GameView.textArgs[1]));
      // Two UPs from table index 1 wrap to 15, so there are 16 entries; entry 15 shows no number.
      this.game.press(Emulator.UP);
      this.game.press(Emulator.UP);
      this.game.frames(2);
      assertEquals(15, this.game.view.selection);
      assertEquals("", Emulator.text(GameView.textArgs[0]));
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(4);
   }

   @Test
   public void nameEntryTypesWithDigitsAndArrows() throws Exception {
      this.game = Emulator.start();
      this.game.toMainMenu();
      this.game.toNameEntry();
      // Digit keys cycle letters as on a phone keypad: two taps on 5 set the first slot to K.
      this.game.press('5');
      this.game.press('5');
      assertEquals("KAA", Emulator.text(this.game.view.nameBuffer));
      // After twenty frames without a key the cursor moves on to the next slot by itself.
      this.game.frames(20);
      assertEquals(1, this.game.view.cursor);
      // The first 2 leaves slot 1 at A; the 4 moves to slot 2 at once, and three taps on it give
      // I.
      this.game.press('2');
      this.game.press('4');
      this.game.press('4');
      this.game.press('4');
      assertEquals("KAI", Emulator.text(this.game.view.nameBuffer));
      // LEFT goes back to slot 1, where UP steps A back to Z, and two DOWNs then wrap Z to A and
      // on to B.
      this.game.press(Emulator.LEFT);
      this.game.press(Emulator.UP);
      assertEquals("KZI", Emulator.text(this.game.view.nameBuffer));
      this.game.press(Emulator.DOWN);
      this.game.press(Emulator.DOWN);
      assertEquals("KBI", Emulator.text(this.game.view.nameBuffer));
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(23);
      assertEquals("KBI", Emulator.text(this.game.view.playerName));
      assertEquals(0, this.game.view.nameFlag);
   }

   @Test
   public void careerNewCareerAndLevelStart() throws Exception {
      this.game = Emulator.start();
      this.game.toMainMenu();
      this.game.toNameEntry();
      // FIRE keeps the default name, which starts a new career and goes to the level start screen
      // 23.
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(23);
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(4);
      // Continue reaches screen 23 again, so the new career was saved.
      this.game.continueCareer();
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(4);
      this.game.choose(1);
      this.game.awaitScreen(12);
      // Career entry 1 asks first on screen 13: RIGHT_SOFT cancels to screen 12, LEFT_SOFT goes on
      // to the character screen with nameFlag set to 1.
      this.game.choose(1);
      this.game.awaitScreen(13);
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(12);
      this.game.choose(1);
      this.game.awaitScreen(13);
      this.game.press(Emulator.LEFT_SOFT);
      this.game.awaitScreen(25);
      assertEquals(1, this.game.view.nameFlag);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(10);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(23);
      // The first level start of a run pages through help message 65575 before the race, and a new
      // career begins on level 0.
      this.game.startLevel();
      assertEquals(65575, this.game.help);
      assertEquals(0, this.game.view.selectedLevel);
   }

   @Test
   public void lockedLevelsIgnoreConfirm() throws Exception {
      this.game = Emulator.start();
      this.game.toMainMenu();
      this.game.choose(0);
      this.game.awaitScreen(4);
      this.game.choose(0);
      this.game.awaitScreen(25);
      // LEFT on the character screen shows character 1, the one then used for the level list.
      this.game.press(Emulator.LEFT);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(24);
      assertEquals(1, this.game.view.shownCharacter);
      assertEquals(12, this.game.view.menuEntryCount);
      // Without the cheat entry 3 is locked: FIRE leaves the list unchanged even after five
      // frames, while entry 2 above it starts.
      this.game.select(3);
      this.game.press(Emulator.FIRE);
      this.game.frames(5);
      assertEquals(24, this.game.view.screenId);
      this.game.press(Emulator.UP);
      this.game.startLevel();
      assertEquals(65575, this.game.help);
      assertEquals(2, this.game.view.selectedLevel);
   }

   @Test
   public void savedSettingsAndNameComeBackOnTheNextStart() throws Exception {
      this.game = Emulator.start();
      this.game.awaitScreen(17);
      // On an empty store every level record time is 99999 and the name is AAA.
      assertEquals(99999, this.game.view.levelRecordTimes[38]);
      assertEquals("AAA", new String(this.game.view.playerName));
      this.game.press(Emulator.DOWN);
      this.game.press(Emulator.DOWN);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(21);
      this.game.press(Emulator.RIGHT_SOFT);
      this.game.awaitScreen(2);
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(3);
      this.game.toNameEntry();
      // One tap on 9 sets the first slot to W.
      this.game.press('9');
      this.game.press(Emulator.FIRE);
      this.game.awaitScreen(23);
      this.game.stop();
      // restart keeps the record store, so the language entry, sound off and name come back from
      // the first run.
      this.game = Emulator.restart();
      this.game.awaitScreen(17);
      assertEquals(2, this.game.view.selection);
      assertEquals(0, this.game.view.soundOn);
      assertEquals("WAA", Emulator.text(this.game.view.playerName));
      assertEquals(0, this.game.view.nameFlag);
   }
}
