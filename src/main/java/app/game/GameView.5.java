/*
 * Runs the menu side of a game canvas as a per-frame state machine: updateMenu is called once per
 * frame, draws the screen picked by the integer state field and reacts to the pressedKeys bitmask.
 * A screen asks for a change by setting nextState. The change takes effect one frame later,
 * through a leaving phase, and at that point previousState is recorded and the screen's selection
 * is stored in savedSelections. Fields such as selection, messageId, confirmState, textArgs and
 * the score arrays are shared between screens and carry choices from one to the next. Reaching
 * state 0 releases the menu resources and hands control to startGame.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameView extends GameCanvas implements Runnable
{
	/**
	 * Screen size used for all layout arithmetic; the 128 values hold until something else assigns
	 * them.
	 */
	public static int		screenWidth		= 128;
	public static int		screenHeight	= 128;
	/**
	 * Milliseconds per frame; updateMenu sets it to 83 on every call.
	 */
	public long				frameDelay;
	public boolean			initialized		= false;
	public long				startTime		= 0L;
	public int				tickCount		= 0;
	public Graphics			graphics;
	public String			nextUrl			= null;
	public int				cursorX			= 0;
	public int				cursorY			= 0;
	public SoundPlayer		sound;
	/**
	 * Sound setting where 1 means on and 0 means off; it is passed to sound.play and written to
	 * the record by saveRecord(0).
	 */
	public int				soundOn			= 1;
	public static Font		currentFont;
	public static int		fontHeight;
	public static char[][]	textArgs;
	public static int		textLeft;
	public static int		textTop;
	public static int		textRight;
	public static int		textLine;
	public static int		textBottom;
	/**
	 * Key bitmask for this frame; across the screens bit 0x10 acts as confirm and bit 0x80 as
	 * back, and the language screen compares the whole value with 4 and 8 to step the choice.
	 */
	public int				pressedKeys;
	public int				lastKeyCode;
	public int[]			levelData;
	public int[]			lastScores;
	public byte				scoreRank;
	public int				borderScroll;
	public int				borderY;
	public int				borderHeight;
	public byte				splashIndex		= 0;
	/**
	 * Set to 1 when a screen is entered or its selection changes, so that text blocks are drawn
	 * again only when something changed.
	 */
	public byte				needsRedraw		= 0;
	public int				textPage		= 0;
	public int				nextTextPage	= 0;
	public long				splashStartTime;
	/**
	 * Number of the screen now shown; 0 means gameplay and makes updateMenu hand over to
	 * startGame.
	 */
	public int				state			= 1;
	/**
	 * Screen requested by the current screen; the switch takes effect only after the leaving
	 * phase.
	 */
	public int				nextState		= 1;
	/**
	 * Screen shown before the last committed switch, used by the back and return paths.
	 */
	public int				previousState;
	/**
	 * 0 on the first frame of a screen, 1 while input is accepted, 2 for the single leaving frame
	 * in which keys are ignored.
	 */
	public byte				transitionPhase	= 0;
	public byte				language		= 0;
	/**
	 * Frames since the current screen was entered; it is reset to -1 or 0 so the increment at the
	 * end of updateMenu gives the next value.
	 */
	public int				stateFrame		= 0;
	public int				messageId		= 0;
	public int				menuResult		= 0;
	public int				lastSelection	= 0;
	public byte				resultType		= 0;
	public int				menuStart		= 0;
	public int				confirmState	= 0;
	public int				selection		= 0;
	public int				lastDrawnSelection = 0;
	public int				menuMode		= 0;
	public Image			menuImage;
	public int				menuImageHeight;
	/**
	 * Last selection of each screen, indexed by state number and restored when a screen is
	 * re-entered.
	 */
	public int[]			savedSelections;
	public int				highlightRow	= -1;
	// Key codes of the unlock sequence: 2, 4, 3, 2, 8
	public int[]			cheatCode		= {50, 52, 51, 50, 56};
	/**
	 * Number of leading cheatCode entries matched so far; it is used as the index of the next
	 * expected key.
	 */
	public int				cheatProgress;
	public int				cheatUnlocked;
	public int				stateFlags		= 0;
	/**
	 * Per-state flag word indexed by state; bit 1 draws the header sprite and bit 0x200 gives the
	 * full screen height to the viewport.
	 */
	public int[]			stateFlagTable;
	public int				nameCursor;
	public char[]			nameBuffer;
	public int				difficulty;
	public int				levelParam;
	public int				worldIndex;
	public int				levelIndex;
	public int				scoreWorld;
	public int				gameMode;
	public char[]			nameScratch;
	public Image			languageImage	= null;
	/**
	 * Three characters per entry and three entries per level, so the names of level L, rank R
	 * start at L*9+R*3.
	 */
	public char[]			highScoreNames;
	public char[]			extraScoreNames;
	public byte				nameFlag;
	public byte				tutorialShown;
	/**
	 * Three scores per level, indexed levelIndex*3 + rank.
	 */
	public int[]			highScores;
	public int[]			extraScores;
	/**
	 * Highest world reached; state 9 only ever raises it.
	 */
	public int				unlockedWorld;
	public int				world;
	public int				levelInWorld;
	public int				lastDifficulty;
	public char[]			playerName;
	public int				allUnlocked;
	public int				gameScore;
	/**
	 * Level data restored by the pause menu's resume entry.
	 */
	public int[]			savedLevelData;
	public int				gameBonus		= 0;
	public GameHost			midlet;

	// Runs one frame of the menu screens and switches between them
	private void updateMenu()
	{
		// Menu screens run at 83 ms per frame whatever delay gameplay used.
		frameDelay = 83L;
		boolean entering = false;
		// A zero tick count forces the current screen to be treated as freshly entered.
		if (tickCount == 0)
		{
			stateFrame = 0;
			transitionPhase = 0;
		}
		// entering is true on exactly one frame per screen, the one where stateFrame and
		// transitionPhase are both 0.
		if (stateFrame == 0 && transitionPhase == 0)
		{
			entering = true;
		}
		if (transitionPhase == 0)
		{
			if (stateFrame == 0)
			{
				needsRedraw = 1;
				// Flags are reloaded on entry because the shared clearing steps just below change
				// stateFlags for some screens.
				stateFlags = stateFlagTable[state];
			}
			// Input opens one frame after entry and any key still held from the previous screen is
			// cleared first, so a single press does not act on two screens.
			if (stateFrame == 1)
			{
				clearKeys();
				transitionPhase = 1;
				pressedKeys = 0;
			}
		}
		else if (transitionPhase == 2)
		{
			// While leaving, keys are discarded so the old screen cannot react again on its last
			// frame.
			pressedKeys = 0;
		}
		if (entering && (state == 22 || state == 15))
		{
			loadResource(18);
			stateFlags &= ~4;
			stateFlags &= ~0x4000;
		}
		int viewHeight = screenHeight;
		// Without flag 0x200 the bottom 8 pixels stay outside the viewport, so a 128 pixel screen
		// gives a 120 pixel view.
		if ((stateFlags & 0x200) == 0)
		{
			viewHeight = screenHeight - 8;
		}
		setViewport(0, 0, screenWidth, viewHeight);
		graphics.setClip(0, 0, screenWidth, viewHeight);
		drawBackground(viewHeight);
		if (state != 17 && (stateFlags & 1) != 0)
		{
			drawSprite(screenWidth >> 1, 10, 1179649, graphics);
		}

		if (state == 1)
		{
			// Splash screens
			if (entering)
			{
				// The 2000 ms timer starts on entry and restarts for each splash image.
				loadResource(19);
				splashStartTime = System.currentTimeMillis();
			}
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Each image shows for at least 2000 ms; after images 0 and 1 splashIndex reaches 2,
			// and the next frame loads resources and moves to language selection.
			if (splashIndex == 2)
			{
				loadResource(15);
				loadResource(18);
				splashIndex = 0;
				nextState = 17;
			}
			else if (stateFrame > 0 && System.currentTimeMillis() - splashStartTime >= 2000L)
			{
				splashIndex++;
				// Zeroing stateFrame makes the next frame behave like a fresh entry, which redraws
				// the screen and clears keys again.
				stateFrame = 0;
				splashStartTime = System.currentTimeMillis();
			}
			else if (transitionPhase != 2)
			{
				drawSprite(64, 64, 1245184 + splashIndex, graphics);
			}
		}
		else if (state == 2)
		{
			// Title screen
			if (entering)
			{
				freeResource(19);
				loadResource(17);
				setSoftKeys(getText(1), null);
			}
			if (entering)
			{
				sound.load(0);
				sound.play(0, 0, soundOn, 1);
			}
			// The loops run to screenHeight+16 so the last 16 pixel tile in each edge column is
			// drawn even when the height is not a multiple of 16.
			for (int y = 0; y < screenHeight + 16; y += 16)
			{
				drawSprite(0, y, 1114113, graphics);
			}
			for (int y = 0; y < screenHeight + 16; y += 16)
			{
				drawSprite(screenWidth - 16, y, 1114114, graphics);
			}
			drawSprite(screenWidth >> 1, (screenHeight - 8) >> 1, 1179649, graphics);
			// Confirm is honoured only once input is open, which keeps the splash screen's confirm
			// press from skipping the title.
			if ((pressedKeys & 0x10) != 0 && transitionPhase == 1)
			{
				sound.stop(0);
				sound.release();
				nextState = 3;
			}
		}
		else if (state == 17)
		{
			// Language selection
			if (transitionPhase == 0 && stateFrame == 0)
			{
				// The list starts on the language now in use.
				selection = language;
				loadResource(22);
				setSoftKeys(getText(3), null);
			}
			if (stateFrame == 0)
			{
				drawLanguages(selection);
				menuMode = 5;
				menuImage = languageImage;
				menuImageHeight = 48;
			}
			if (transitionPhase == 1)
			{
				// Up and down wrap over five entries (0 to 4): 0 going up becomes 4, and 4 going
				// down becomes 0.
				if (pressedKeys == 4)
				{
					if (--selection < 0)
					{
						selection = 4;
					}
					// Setting -1 makes the end-of-frame increment give 0, so the next frame
					// redraws the language image with the new choice.
					stateFrame = -1;
				}
				else if (pressedKeys == 8)
				{
					if (++selection == 5)
					{
						selection = 0;
					}
					stateFrame = -1;
				}
				else if ((pressedKeys & 0x10) != 0)
				{
					// The chosen language is applied and saved; from the options screen (state 5)
					// the menu returns there, otherwise it continues to the sound question.
					languageImage = null;
					language = (byte) selection;
					setLanguage(language);
					saveRecord(0);
					nextState = 21;
					freeResource(22);
					if (previousState == 5)
					{
						nextState = 5;
					}
				}
			}
		}
		else if (state == 20 || state == 21)
		{
			// Sound on / off question
			if (stateFrame == 0 && transitionPhase == 0)
			{
				// States 20 and 21 show the same question; 20 returns to the options screen and 21
				// goes on to the title.
				setSoftKeys(getText(5), getText(6));
			}
			menuResult = runMenu(getMenu(20), 0, getMenu(20).length);
			// Mask 0x90 catches either soft key; the back bit turns sound off, and the confirm bit
			// alone leaves soundOn at 1.
			if ((pressedKeys & 0x90) != 0)
			{
				soundOn = (pressedKeys & 0x80) != 0 ? 0 : 1;
				if (state == 20)
				{
					nextState = 5;
				}
				else if (state == 21)
				{
					nextState = 2;
				}
				saveRecord(0);
			}
		}
		else if (state == 3)
		{
			// Main menu, with an extra entry when a link is set
			int menuIndex = 0;
			// With a link set, menu 1 is used, which adds a link entry at index 1 and moves the
			// play-modes, options, info and exit choices one index up, so each branch below uses
			// different numbers.
			if (nextUrl != null)
			{
				menuIndex = 1;
			}
			if (entering)
			{
				freeResource(17);
				setSoftKeys(getText(3), null);
			}
			menuResult = runMenu(getMenu(menuIndex), 0, getMenu(menuIndex).length);
			if (pressedKeys != 0)
			{
				// Each new press is checked against the next code in order; any other key resets
				// progress to 0, so for example 2,4,2 ends at progress 0 and not 1.
				if (lastKeyCode == cheatCode[cheatProgress])
				{
					cheatProgress++;
					if (cheatProgress == 5)
					{
						// After five matches the world is set to 3 and cheatUnlocked makes later
						// level screens unlock every level.
						world = 3;
						cheatUnlocked = 1;
						cheatProgress = 0;
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, screenWidth, screenHeight - 8);
					}
				}
				else
				{
					cheatProgress = 0;
				}
			}
			if (menuIndex == 0)
			{
				if (menuResult == 0)
				{
					nextState = 4;
					resetGame();
				}
				else if (menuResult == 2)
				{
					nextState = 6;
				}
				else if (menuResult == 1)
				{
					nextState = 5;
				}
				else if (menuResult == 3)
				{
					// Exit first asks for confirmation: state 15 shows messageId and on confirm
					// goes to confirmState 27.
					messageId = 65593;
					nextState = 15;
					confirmState = 27;
				}
			}
			else if (menuResult == 0)
			{
				nextState = 4;
				resetGame();
			}
			else if (menuResult == 1)
			{
				if (nextUrl != null)
				{
					try
					{
						// running is cleared before the platform request, and any exception from
						// the request is ignored.
						midlet.running = 0;
						((MIDlet) midlet).platformRequest(nextUrl);
					}
					catch (Exception ignored)
					{
					}
				}
			}
			else if (menuResult == 3)
			{
				nextState = 6;
			}
			else if (menuResult == 2)
			{
				nextState = 5;
			}
			else if (menuResult == 4)
			{
				messageId = 65593;
				nextState = 15;
				confirmState = 27;
			}
		}
		else if (state == 4)
		{
			if (entering)
			{
				setSoftKeys(getText(3), getText(4));
			}
			menuResult = runMenu(getMenu(2), 0, getMenu(2).length);
			// runMenu returns -1 for back, and every screen treats it by going to the parent
			// screen.
			if (menuResult == -1)
			{
				nextState = 3;
			}
			else if (menuResult == 1)
			{
				gameMode = 1;
				resetGame();
				// In mode 1 a set nameFlag sends the player to difficulty selection first;
				// otherwise the level start menu opens directly.
				if (nameFlag == 1)
				{
					nextState = 25;
				}
				else
				{
					nextState = 12;
				}
			}
			else if (menuResult == 0)
			{
				gameMode = 0;
				nextState = 25;
			}
			else if (menuResult == 2)
			{
				nextState = 7;
			}
		}
		else if (state == 12)
		{
			if (entering)
			{
				setSoftKeys(getText(3), getText(4));
			}
			// Entry 0 starts at the saved position after resetGame; entry 1 goes to a confirmation
			// that resets progress.
			menuResult = runMenu(getMenu(8), 0, getMenu(8).length);
			if (menuResult == -1)
			{
				nextState = 4;
			}
			else if (menuResult == 0)
			{
				resetGame();
				nextState = 23;
			}
			else if (menuResult == 1)
			{
				nextState = 13;
			}
		}
		else if (state == 13)
		{
			if (entering)
			{
				setSoftKeys(getText(5), getText(6));
			}
			drawTextBlock(65582, screenWidth, screenHeight - 8 - 8);
			if ((pressedKeys & 0x80) != 0)
			{
				nextState = 12;
			}
			if ((pressedKeys & 0x10) != 0)
			{
				// resetProgress runs only on confirm, and the player then picks a difficulty
				// again.
				resetProgress();
				nextState = 25;
			}
		}
		else if (state == 15)
		{
			// Yes / no confirmation
			if (entering)
			{
				setSoftKeys(getText(5), getText(6));
				savedSelections[state] = 0;
			}
			// The message is drawn only when needsRedraw is set, not every frame.
			if (needsRedraw == 1)
			{
				drawTextBlock(messageId, screenWidth, screenHeight - 8 - 8);
			}
			if ((pressedKeys & 0x80) != 0)
			{
				nextState = previousState;
			}
			else if ((pressedKeys & 0x10) != 0)
			{
				// Back returns to whichever screen asked for confirmation, through previousState.
				if (previousState == 22)
				{
					setSoftKeys(null, null);
				}
				if (confirmState == 27)
				{
					// Setting state as well as nextState makes them equal at the end of this
					// frame, so no leaving phase starts and the next frame goes straight to the
					// exit branch.
					nextState = 27;
					state = 27;
				}
				else
				{
					// confirmState 3, set by the pause menu's quit entry, clears the level before
					// the main menu opens.
					if (confirmState == 3)
					{
						clearLevel();
					}
					nextState = confirmState;
				}
			}
		}
		else if (state == 27)
		{
			// Exit
			midlet.running = 0;
		}
		else if (state == 26)
		{
			// Paged message
			if (entering)
			{
				// Paging restarts at page 0 on every entry; message 65589 also clears the level.
				setSoftKeys(getText(3), null);
				textPage = 0;
				nextTextPage = 0;
				if (messageId == 65589)
				{
					clearLevel();
				}
			}
			if (needsRedraw == 1)
			{
				drawTextBlock(messageId, screenWidth, screenHeight - 8 - 8);
			}
			if ((pressedKeys & 0x10) != 0)
			{
				// nextTextPage is what drawTextBlock left for the following page; 0 means the last
				// page has been read and control returns to previousState.
				textPage = nextTextPage;
				if (textPage != 0)
				{
					needsRedraw = 1;
				}
				else
				{
					nextState = previousState;
				}
				// Some message ids override the return target set just above, so these checks must
				// stay after that line.
				if (messageId == 65589)
				{
					nextState = gameMode == 0 ? 24 : 23;
				}
				if (messageId == 65580)
				{
					nextState = 3;
				}
				// After the message shown before the first game, when it was opened from a level
				// screen, play starts directly instead of going back.
				if (needsRedraw == 0 && messageId == 65575 && (previousState == 23 || previousState == 24))
				{
					nextState = 0;
					freeResource(16);
					freeResource(0);
				}
			}
		}
		else if (state == 22)
		{
			// Pause menu
			if (entering)
			{
				setSoftKeys(getText(3), null);
				confirmState = 0;
				savedSelections[state] = 0;
				loadResource(15);
				loadResource(0);
			}
			textPage = 0;
			menuResult = runMenu(getMenu(19), 0, getMenu(19).length);
			// Resume restores the saved level data; restart clears the level and restarts it with
			// the same index, difficulty, parameter and world.
			if (menuResult == 0)
			{
				levelData = savedLevelData;
				nextState = 0;
				setSoftKeys(null, getText(0));
			}
			else if (menuResult == 1)
			{
				clearLevel();
				startLevel(levelIndex, difficulty, levelParam, worldIndex);
				nextState = 0;
			}
			else if (menuResult == 2)
			{
				messageId = 65592;
				nextState = 15;
				confirmState = 3;
			}
			else if (menuResult == 3)
			{
				messageId = 65593;
				nextState = 15;
				confirmState = 27;
			}
		}
		else if (state == 5)
		{
			if (entering)
			{
				setSoftKeys(getText(3), getText(4));
			}
			// Options menu: entry 0 opens language selection and entry 1 the sound question in its
			// returning form.
			int length = getMenu(9).length;
			menuResult = runMenu(getMenu(9), 0, length);
			if (menuResult == -1)
			{
				nextState = 3;
			}
			else if (menuResult == 0)
			{
				nextState = 17;
			}
			else if (menuResult == 1)
			{
				nextState = 20;
			}
		}
		else if (state == 6)
		{
			if (entering)
			{
				setSoftKeys(getText(3), getText(4));
			}
			menuResult = runMenu(getMenu(4), 0, getMenu(4).length);
			if (menuResult == -1)
			{
				nextState = 3;
			}
			else if (menuResult == 0)
			{
				messageId = 65575;
				nextState = 26;
			}
			else if (menuResult == 1)
			{
				messageId = 65557;
				nextState = 26;
			}
			else if (menuResult == 2)
			{
				messageId = 65583;
				textArgs[0] = null;
				System.gc();
				textArgs[0] = toChars(new StringBuffer().append("1.2.3"));
				nextState = 26;
			}
		}
		else if (state == 18)
		{
			if (entering)
			{
				setSoftKeys(getText(3), getText(4));
				// The sound menu starts on the current setting, and the chosen row index becomes
				// soundOn.
				savedSelections[18] = soundOn;
			}
			// Any result without bit 0x80, other than -1 which is handled first, counts as a
			// choice.
			menuResult = runMenu(getMenu(20), 0, getMenu(20).length);
			if (menuResult == -1)
			{
				nextState = 5;
			}
			else if ((menuResult & 0x80) == 0)
			{
				soundOn = selection;
				nextState = 5;
				saveRecord(0);
			}
		}
		else if (state == 16 || state == 19)
		{
			if (entering)
			{
				if (messageId == 13)
				{
					setSoftKeys(getText(3), null);
				}
				else
				{
					setSoftKeys(null, getText(4));
				}
				// -1 is stored so that no earlier selection is restored for this screen.
				savedSelections[state] = -1;
			}
			if (messageId == 12)
			{
				textArgs[0] = toChars(new StringBuffer().append("1.2.3"));
			}
			// Only the first entry of the chosen menu is passed to runMenu.
			menuResult = runMenu(getMenu(messageId), 0, 1);
			if (messageId == 13)
			{
				if (menuResult == 1)
				{
					nextState = 26;
				}
			}
			else if (menuResult == -1)
			{
				if (state == 19)
				{
					nextState = 3;
				}
				else
				{
					nextState = previousState;
				}
			}
		}
		else if (state == 23)
		{
			// Level start screen
			if (entering)
			{
				// The record is saved each time the level start screen opens.
				saveRecord(1);
				setSoftKeys(getText(3), getText(4));
				lastSelection = -1;
				selection = savedSelections[state];
				loadResource(16);
				menuStart = lastDifficulty;
			}
			if (selection != lastSelection)
			{
				// The level number text is rebuilt only when the selection changes; levelInWorld 0
				// shows as 1.
				textArgs[0] = toChars(new StringBuffer().append(levelInWorld + 1));
				lastSelection = selection;
			}
			int centerY = (screenHeight - 8) >> 1;
			drawSprite(screenWidth >> 1, centerY, 1048576 + world, graphics);
			drawSprite(screenWidth >> 1, centerY, 1048576 + world, graphics);
			highlightRow = -2;
			drawTextBlock(getMenu(5)[world * 3 + levelInWorld], 128, 0);
			if ((pressedKeys & 0x80) != 0)
			{
				nextState = 4;
				freeResource(16);
			}
			else if ((pressedKeys & 0x10) != 0)
			{
				if (tutorialShown == 1)
				{
					nextState = 0;
					setSoftKeys(null, null);
					freeResource(16);
					freeResource(0);
				}
				else
				{
					tutorialShown = 1;
					messageId = 65575;
					nextState = 26;
					saveRecord(1);
				}
				gameScore = 0;
				gameBonus = 0;
				// Level index counts three levels per world, so world 2, level 1 gives 2*3+1 = 7.
				levelIndex = world * 3 + levelInWorld;
				worldIndex = world;
				scoreWorld = worldIndex;
			}
		}
		else if (state == 24)
		{
			// Level selection
			if (entering)
			{
				setSoftKeys(getText(3), getText(4));
				lastSelection = -1;
				selection = savedSelections[state];
				loadResource(16);
				menuStart = lastDifficulty;
			}
			// Selections 0 to 11 cover four worlds of three levels; higher selections use the
			// world 1 picture.
			boolean locked = false;
			if (selection != lastSelection)
			{
				textArgs[0] = toChars(new StringBuffer().append(selection % 3 + 1));
				lastSelection = selection;
			}
			int rowY = (screenHeight - 8) / 3;
			drawSprite(screenWidth >> 1, rowY, selection < 12 ? 1048576 + selection / 3 : 1048577, graphics);
			if (cheatUnlocked == 0)
			{
				// A level is locked while its world (selection/3) is above unlockedWorld, for
				// example selection 7 is in world 2 and stays locked while unlockedWorld is 1,
				// unless everything is unlocked.
				if (unlockedWorld < selection / 3 && allUnlocked == 0)
				{
					locked = true;
					drawSprite(screenWidth >> 1, rowY, 1048580, graphics);
				}
			}
			else
			{
				allUnlocked = 1;
			}
			// The last menu entry is offered only once allUnlocked is 1.
			int count = allUnlocked == 1 ? getMenu(5).length : getMenu(5).length - 1;
			menuResult = runMenu(getMenu(5), 0, count);
			if (menuResult == -1)
			{
				nextState = 4;
				freeResource(16);
			}
			else if (menuResult != 128 && !locked)
			{
				// A result of 128 counts as no choice this frame, and a locked level ignores
				// confirm.
				gameScore = 0;
				gameBonus = 0;
				if (tutorialShown == 1)
				{
					nextState = 0;
					setSoftKeys(null, null);
				}
				else
				{
					tutorialShown = 1;
					messageId = 65575;
					nextState = 26;
					saveRecord(1);
				}
				levelIndex = selection;
				// The world of the chosen level is selection/3 for 0 to 11, and world 1 for higher
				// selections.
				worldIndex = selection < 12 ? selection / 3 : 1;
				freeResource(16);
				freeResource(0);
			}
		}
		else if (state == 25)
		{
			// Difficulty selection
			if (entering)
			{
				setSoftKeys(getText(3), getText(4));
				selection = savedSelections[state];
				loadResource(21);
				menuStart = selection;
			}
			// The two columns sit at a quarter and three quarters of the width, 32 and 96 on a 128
			// pixel screen; selection 0 or 1 picks which one gets the highlight sprite.
			int[] columns = {(screenWidth >> 1) - (screenWidth >> 2), (screenWidth >> 1) + (screenWidth >> 2)};
			if (transitionPhase != 2)
			{
				drawSprite(columns[0], (screenHeight - 8) / 3, 1376256, graphics);
				drawSprite(columns[1], (screenHeight - 8) / 3, 1376257, graphics);
				drawSprite((screenWidth >> 1) - 10, (screenHeight - 8) / 3, 983044, graphics);
				drawSprite((screenWidth >> 1) + 10, (screenHeight - 8) / 3, 983045, graphics);
				drawSprite(columns[selection], (screenHeight - 8) / 3, 1376258 + selection, graphics);
			}
			menuStart = selection;
			menuResult = runMenu(getMenu(7), 0, getMenu(7).length);
			if (menuResult == -1)
			{
				nextState = 4;
				freeResource(21);
			}
			else if (menuResult != 128)
			{
				gameScore = 0;
				gameBonus = 0;
				lastDifficulty = selection;
				// Mode 0 goes to level selection and the other mode to name entry; the choice is
				// also kept as lastDifficulty for the level screens.
				nextState = gameMode == 0 ? 24 : 10;
				setSoftKeys(null, null);
				difficulty = selection;
				freeResource(21);
			}
		}
		else if (state == 10)
		{
			// Player name entry
			if (entering)
			{
				setSoftKeys(getText(3), getText(4));
				// Name entry always starts from "AAA", not from the stored name.
				playerName[0] = 'A';
				playerName[1] = 'A';
				playerName[2] = 'A';
			}
			textPage = 0;
			highlightRow = -2;
			drawTextBlock(65579, screenWidth, screenHeight - 8 - 8);
			menuResult = editName(toChars(new StringBuffer().append(playerName)), 3);
			selectFont(graphics, 0, 0, 0);
			setTextStyle(8, 16777215, 0, 0, screenWidth, 0, 0);
			int centerY = (screenHeight - 8) >> 1;
			graphics.setColor(0);
			graphics.fillRect(0, centerY - 8, screenWidth, 16);
			for (int x = 0; x < screenWidth + 9; x += 9)
			{
				drawSprite(x + borderScroll, centerY - 8, 983040, graphics);
				drawSprite(x - borderScroll, centerY + 8, 983041, graphics);
			}
			drawText(nameBuffer, screenWidth >> 1, centerY + 4, 33, 0);
			// Blinking underline below the edited letter
			if ((stateFrame & 2) == 2)
			{
				// The underline blinks, shown on two frames out of every four, and sits below the
				// character at nameCursor.
				for (int n = 0; n < nameCursor; n++)
				{
					nameScratch[n] = nameBuffer[n];
				}
				// nameScratch first holds the text before the cursor, to measure its width, and
				// then holds only the current character, to measure that character.
				int fullWidth = textWidth(nameBuffer, 3);
				int prefixWidth = textWidth(nameScratch, nameCursor);
				nameScratch[0] = nameBuffer[nameCursor];
				int charWidth = textWidth(nameScratch, 1);
				// The name is centred, so the underline starts at half the screen minus half the
				// name width plus the prefix width: with width 128, name 24 and prefix 8, x =
				// 64-12+8 = 60.
				int underlineX = prefixWidth + ((screenWidth >> 1) - (fullWidth >> 1));
				graphics.setColor(16711680);
				graphics.fillRect(underlineX - 1, centerY + 4, charWidth + 2, 2);
			}
			if ((pressedKeys & 0x80) != 0)
			{
				nextState = 4;
			}
			else if (menuResult == 1)
			{
				// On confirm the edited three characters become playerName, nameFlag is cleared,
				// and the record is saved before the level start screen opens.
				for (int n = 0; n < 3; n++)
				{
					playerName[n] = nameBuffer[n];
				}
				nameFlag = 0;
				saveRecord(1);
				nextState = 23;
			}
		}
		else if (state == 7)
		{
			// High score tables
			if (entering)
			{
				setSoftKeys(null, getText(4));
				lastSelection = -1;
				selection = savedSelections[state];
				// Three 3-character buffers hold the three names of the shown table.
				textArgs[1] = new char[3];
				textArgs[2] = new char[3];
				textArgs[3] = new char[3];
			}
			if (selection != lastSelection)
			{
				int base;
				char[] names;
				if (selection < 12)
				{
					// Each table has 3 names of 3 characters, so table 4 starts at 4*9 = 36.
					base = selection * 3 * 3;
					textArgs[0] = toChars(new StringBuffer().append(selection % 3 + 1));
					names = highScoreNames;
				}
				else if (selection >= 12 && selection < 16)
				{
					// Selections 12 to 15 read the extra tables from their own start: 13 gives
					// base 9.
					base = (selection - 12) * 3 * 3;
					textArgs[0] = toChars(new StringBuffer().append(""));
					names = extraScoreNames;
				}
				else
				{
					// Higher selections go back to the main tables four entries earlier: 16 gives
					// base 108.
					base = (selection - 4) * 3 * 3;
					textArgs[0] = toChars(new StringBuffer().append(""));
					names = highScoreNames;
				}
				textArgs[1][0] = names[0 + base];
				textArgs[1][1] = names[1 + base];
				textArgs[1][2] = names[2 + base];
				textArgs[2][0] = names[3 + base];
				textArgs[2][1] = names[4 + base];
				textArgs[2][2] = names[5 + base];
				textArgs[3][0] = names[6 + base];
				textArgs[3][1] = names[7 + base];
				textArgs[3][2] = names[8 + base];
				lastSelection = selection;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 33, screenWidth, 33);
			for (int x = 0; x < screenWidth + 9; x += 9)
			{
				drawSprite(x + borderScroll, 32, 983040, graphics);
				drawSprite(x - borderScroll, 66, 983041, graphics);
			}
			for (int row = 0; row < 3; row++)
			{
				if (selection < 12)
				{
					// Score indexes follow the name layout with 3 per table; selection*3-36 equals
					// (selection-12)*3, so selection 13 reads extra scores 3 to 5.
					drawNumber(screenWidth - 15, 34 + 8 * row, highScores[row + selection * 3]);
				}
				else if (selection >= 12 && selection < 16)
				{
					drawNumber(screenWidth - 15, 34 + 8 * row, extraScores[row + (selection * 3 - 36)]);
				}
				else
				{
					drawNumber(screenWidth - 15, 34 + 8 * row, highScores[row + (selection - 4) * 3]);
				}
			}
			selectFont(graphics, 0, 0, 0);
			setTextStyle(8, 16777215, 0, 0, screenWidth, 0, 0);
			for (int row = 0; row < 3; row++)
			{
				drawText(getText(65564 + row), (screenWidth >> 3) + 6, 41 + 8 * row + 3, 33, 0);
			}
			// As in level selection, the last table is listed only once allUnlocked is 1.
			int count = allUnlocked == 1 ? getMenu(6).length : getMenu(6).length - 1;
			menuResult = runMenu(getMenu(6), 0, count);
			if ((pressedKeys & 0x80) != 0)
			{
				nextState = previousState;
			}
		}
		else if (state == 8)
		{
			if (entering)
			{
				setSoftKeys(getText(3), null);
			}
			highlightRow = -2;
			drawTextBlock(65591, screenWidth, screenHeight - 8 - 8);
			int centerY = (screenHeight - 8) >> 1;
			graphics.setColor(0);
			graphics.fillRect(0, centerY - 8, screenWidth, 16);
			for (int x = 0; x < screenWidth + 9; x += 9)
			{
				drawSprite(x + borderScroll, centerY - 8, 983040, graphics);
				drawSprite(x - borderScroll, centerY + 8, 983041, graphics);
			}
			selectFont(graphics, 0, 0, 0);
			setTextStyle(8, 16777215, 0, 0, screenWidth, 0, 0);
			drawText(playerName, (screenWidth >> 3) + 6, centerY + 4, 33, 0);
			// The score shown is the extra score at world scoreWorld and rank scoreRank.
			drawNumber(screenWidth - 15, centerY - 4, extraScores[scoreWorld * 3 + scoreRank]);
			if ((pressedKeys & 0x10) != 0)
			{
				for (int n = 0; n < 3; n++)
				{
					// The player's name is written into the extra table at scoreWorld*9 +
					// scoreRank*3.
					extraScoreNames[scoreWorld * 3 * 3 + 3 * scoreRank + n] = playerName[n];
				}
				// After the third level of a world the menu moves to the next world; leaving world
				// 3 leads to the ending with levelInWorld set to 2.
				if (levelInWorld > 2)
				{
					levelInWorld = 0;
					world++;
					if (world == 4)
					{
						nextState = 14;
						levelInWorld = 2;
					}
					else
					{
						nextState = 9;
					}
				}
			}
		}
		else if (state == 11)
		{
			// High score name entry
			if (entering)
			{
				setSoftKeys(getText(3), null);
				playerName[0] = 'A';
				playerName[1] = 'A';
				playerName[2] = 'A';
			}
			highlightRow = -2;
			textLine = 0;
			textPage = 0;
			drawTextBlock(65579, screenWidth, screenHeight - 8 - 8);
			menuResult = editName(toChars(new StringBuffer().append(playerName)), 3);
			selectFont(graphics, 0, 0, 0);
			setTextStyle(8, 16777215, 0, 0, screenWidth, 0, 0);
			int centerY = (screenHeight - 8) >> 1;
			graphics.setColor(0);
			graphics.fillRect(0, centerY - 4, screenWidth, 16);
			for (int x = 0; x < screenWidth + 9; x += 9)
			{
				drawSprite(x + borderScroll, centerY - 4, 983040, graphics);
				drawSprite(x - borderScroll, centerY + 8 + 4, 983041, graphics);
			}
			// The score shown is lastScores for the level's position in its world, levelIndex % 3.
			drawNumber(screenWidth - 15, centerY, lastScores[levelIndex % 3]);
			drawText(nameBuffer, (screenWidth >> 3) + 6, centerY + 8, 33, 0);
			// Blinking underline below the edited letter
			if ((stateFrame & 2) == 2)
			{
				currentFont = Font.getFont(0, 0, 0);
				graphics.setFont(currentFont);
				for (int n = 0; n < nameCursor; n++)
				{
					nameScratch[n] = nameBuffer[n];
				}
				int fullWidth = textWidth(nameBuffer, 3);
				int prefixWidth = textWidth(nameScratch, nameCursor);
				nameScratch[0] = nameBuffer[nameCursor];
				int charWidth = textWidth(nameScratch, 1);
				// This name is centred on x = width/8+6, not on mid-screen, so the underline start
				// uses that centre.
				int underlineX = prefixWidth + ((screenWidth >> 3) + 6 - (fullWidth >> 1));
				graphics.setColor(16711680);
				graphics.fillRect(underlineX - 1, centerY + 8, charWidth + 2, 2);
			}
			if (menuResult == 1)
			{
				// The new score and name go to rank scoreRank of table levelIndex, using the same
				// 3 and 9 strides as the high score screen.
				highScores[levelIndex * 3 + scoreRank] = lastScores[levelIndex % 3];
				for (int n = 0; n < 3; n++)
				{
					highScoreNames[levelIndex * 3 * 3 + 3 * scoreRank + n] = nameBuffer[n];
				}
				saveRecord(1);
				nextState = 24;
			}
		}
		else if (state == 9)
		{
			if (entering)
			{
				setSoftKeys(getText(3), null);
				// unlockedWorld only grows, so replaying an earlier world does not lock later
				// ones.
				if (unlockedWorld < world)
				{
					unlockedWorld = world;
				}
				resultType = 1;
				saveRecord(1);
			}
			drawTextBlock(resultType == 1 ? 65576 : 65598, screenWidth, screenHeight - 8 - 8);
			if ((pressedKeys & 0x10) != 0)
			{
				nextState = 23;
			}
		}
		else if (state == 14)
		{
			// Ending screen
			if (entering)
			{
				setSoftKeys(getText(3), null);
				loadResource(20);
			}
			graphics.setColor(9634283);
			graphics.fillRect(0, 0, screenWidth, screenHeight - 8);
			highlightRow = -2;
			drawSprite(screenWidth >> 1, borderY - 48, 1310720, graphics);
			drawTextBlock(65577, screenWidth, screenHeight - 8 - 8);
			// Confirm counts only while world is 4, then world goes back to 3.
			if ((pressedKeys & 0x10) != 0 && world == 4)
			{
				freeResource(20);
				world = 3;
				// The first ending shows message 65580, which later sends the player to the main
				// menu, and sets allUnlocked; later endings go to the title.
				if (allUnlocked == 0)
				{
					messageId = 65580;
					nextState = 26;
					allUnlocked = 1;
				}
				else
				{
					levelInWorld = 2;
					nextState = 2;
				}
				saveRecord(1);
			}
		}

		// Soft keys are drawn after the screen body so the body does not cover them.
		drawSoftKeys();
		// Scrolling border stripes
		if (state != 17 && menuImage != null)
		{
			// The offset cycles 0 to 9 with rows 9 pixels apart, and the two rows move in opposite
			// directions; the loop runs to width+9 so the shifted row leaves no gap.
			borderScroll = borderScroll < 9 ? borderScroll + 1 : 0;
			for (int x = 0; x < screenWidth + 9; x += 9)
			{
				drawSprite(x + borderScroll, borderY, 983040, graphics);
				drawSprite(x - borderScroll, borderY + borderHeight, 983041, graphics);
			}
		}
		// The switch is committed only at the end of the leaving frame: the old state becomes
		// previousState, and the new one is entered with stateFrame -1, which becomes 0 below.
		if (transitionPhase == 2)
		{
			previousState = state;
			state = nextState;
			stateFrame = -1;
			transitionPhase = 0;
			menuMode = 0;
			menuImage = null;
			highlightRow = -1;
		}
		stateFrame++;
		// State 0 releases the menu resources, restores the full clip and viewport, and starts
		// gameplay; it returns early so no menu bookkeeping runs afterwards.
		if (state == 0)
		{
			// Leave the menus and start playing
			freeResource(18);
			freeResource(15);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			setViewport(0, 0, screenWidth, screenHeight);
			startGame();
			sound.load(0);
			stateFrame = 0;
			clearKeys();
			return;
		}
		// On the first frame that nextState differs, the selection is saved and the leaving phase
		// starts; the early return keeps stateFrame at 0, and the next frame draws once more with
		// keys ignored before committing.
		if (nextState != state)
		{
			savedSelections[state] = selection;
			if (transitionPhase != 2)
			{
				transitionPhase = 2;
				stateFrame = 0;
				return;
			}
		}
		else if (selection != lastDrawnSelection)
		{
			// A changed selection on a screen that is not leaving requests a redraw on the next
			// frame.
			lastDrawnSelection = selection;
			needsRedraw = 1;
		}
	}
}
