package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameView extends GameCanvas implements Runnable {
   /**
    * Static and mutable, so every instance shares one screen size; particle bounds and the
    * type-103 row check read it.
    * Display constants.
    * Screen size used for all layout arithmetic; the 128 values hold until something else assigns
    * them.
    * Default screen size; drawTrackObjects keeps its drawing above the bottom 8 rows.
    * Screen dimensions
    */
   public static int screenWidth = 128;
   /**
    * The bottom 8 rows hold the text strip, so the track area covers rows 0 to screenHeight - 9;
    * with 128 that is rows 0..119.
    */
   public static int screenHeight = 128;
   /**
    * Milliseconds per frame; updateMenu sets it to 83 on every call.
    * Set here to 33 while the stage is still being set up and to 100 on every race frame after
    * that.
    */
   public long frameTime;
   public long frameStartTime;
   public boolean hidden = false;
   public long frameElapsedTime = 0L;
   /**
    * When it is 1 and hudBlocked is 0, the next frame repaints the bottom text strip and sets
    * this back to 0.
    */
   public int bottomTextPending = 0;
   /**
    * Drawn right-aligned in the bottom strip; bottomText is drawn left-aligned.
    */
   public char[] bottomRightText = null;
   public char[] bottomText = null;
   /**
    * Its low bits drive the two-frame alternations in drawPlayer and drawTime callers; drawPlayer
    * also advances countdownPoseFrame only on odd values.
    * Frame counter, incremented at the end of every renderFrame. A value of 0 triggers the full
    * clear and the text refresh. Its low bit drives the blinking of the gauge.
    */
   public int elapsed = 0;
   /** Graphic objects. */
   public Graphics graphics;
   public String moreGamesUrl = null;
   public Graphics backGraphics;
   /**
    * Bit mask of finished loading stages (1, 2, 4). The value 7 means loading is done, and only
    * then do the gameplay branches run.
    * The value 7 selects the game branch; every other value shows the loading bar.
    */
   public int loadedStages = 0;
   /**
    * Advanced once per loading frame and passed to drawProgressBar as the current progress.
    */
   public int loadingBarProgress = 0;
   public GameLoop soundPlayer;
   public Thread soundThread;
   /**
    * Sound setting where 1 means on and 0 means off; it is passed to soundPlayer.play and written to
    * the record by saveGame(0).
    */
   public int soundOn = 1;
   public static Font font;
   public static int textWidth;
   public static char[][] textArgs;
   public static Graphics textGraphics;
   public static int lineHeight;
   public static int wrapWidth;
   public static int maxTextHeight;
   public static int textStartOffset;
   public static int textOverflowOffset;
   public static char[] lineBuffer = new char[64];
   public static char[] wordBuffer = new char[64];
   public int keyQueueHead;
   public int keyQueueTail;
   public int keyHeldMask;
   public int keyStateMask;
   public int[] keyPressQueue;
   public int[] keyReleaseQueue;
   public int keyFlags;
   public int previousKeyFlags;
   /**
    * State variables.
    * Key bitmask for this frame; across the screens bit 0x10 acts as confirm and bit 0x80 as
    * back, and the language screen compares the whole value with 4 and 8 to step the choice.
    */
   public int actionFlags;
   public int lastKey;
   public int keyRepeatCount;
   public int[] activeLayout;
   public RandomSource sceneryRandom;
   /** Other variables. */
   public RandomSource effectsRandom;
   public RandomSource levelRandom;
   public int cameraX;
   public int cameraPos;
   public int cameraY;
   public int backdropScroll;
   public int skyColor;
   public int roadSurfaceColor;
   public int vergeColor;
   public int lastSecond;
   public boolean paused = false;
   /**
    * Slot 15 of each object holds flag bits (0x10 airborne, 0x200 brake, 0x400 drive, 0x8000
    * tests items, 0x20000 stopping); object 0's slots 2, 3, 8, 9, 12, 15 and 16 are also read as
    * shared state by every object's update.
    * Holds 19 consecutive ints per object; drawPlayer reads offsets 2, 3, 4, 8, 9, 12 and 15 of a
    * record.
    * Indices read here: 2 is the player x (halved into cameraX), 5 the player's track position, 6
    * is subtracted from backdropScroll, and 9 is compared against 1536 for the gauge. Bit 0x20000 of
    * index 15 marks the finished state; it is set here when the countdown reaches zero.
    */
   public int[] objectRecords;
   public int[] laneHeights;
   public int[] levelTimes;
   public int animFrame;
   public int lowSpeedPose;
   public int steadyPose;
   public int framesSinceJump;
   public int framesSinceLanding;
   public int leanFrame;
   public int tiltFrame;
   public int boostLevel;
   public int bonusBlinkFrames;
   public int bonusSeconds;
   public byte scoreRank;
   public byte newRecord;
   public byte timeUpFrames;
   public byte finishReached;
   public int countdownPoseFrame;
   /**
    * Read in pairs indexed by object slot 1 times two: the first entry is the normal steering
    * step, the second an extra step added while steering against the current heading.
    */
   public int[] steeringTable;
   public int[] driveGainTable;
   public int blinkTimer;
   public int backgroundScroll;
   public int borderScroll;
   public int borderY;
   public int imageHeight;
   public byte splashIndex = 0;
   /**
    * Set to 1 to make updateMenu rebuild the title image on its next call.
    * Set to 1 when a screen is entered or its selection changes, so that text blocks are drawn
    * again only when something changed.
    */
   public byte dirty = 0;
   public int textPage = 0;
   public int nextTextPage = 0;
   public long splashStartTime;
   /**
    * Number of the screen now shown; 0 means gameplay and makes updateMenu hand over to
    * releaseTitleImage.
    */
   public int screenId = 1;
   /**
    * Screen requested by the current screen; the switch takes effect only after the leaving
    * phase.
    */
   public int nextScreen = 1;
   /**
    * Screen shown before the last committed switch, used by the back and return paths.
    */
   public int previousScreen;
   /**
    * 0 on the first frame of a screen, 1 while input is accepted, 2 for the single leaving frame
    * in which keys are ignored.
    */
   public byte transitionPhase = 0;
   public byte language = 0;
   /**
    * Frames since the current screen was entered; it is reset to -1 or 0 so the increment at the
    * end of updateMenu gives the next value.
    */
   public int stateFrame = 0;
   public int messageId = 0;
   public int menuResult = 0;
   public int lastSelection = 0;
   public byte resultType = 0;
   public int shownCharacter = 0;
   public int confirmTargetScreen = 0;
   public int selection = 0;
   public int lastDrawnSelection = 0;
   public int menuEntryCount = 0;
   /** Other graphic objects. */
   public Image titleImage;
   public int titleHeight;
   /**
    * Last selection of each screen, indexed by screenId number and restored when a screen is
    * re-entered.
    */
   public int[] savedSelections;
   /**
    * -1 centres the title vertically, -2 and -4 bottom-align it, -3 pins it to the top, and any
    * other value is used directly as its y.
    */
   public int titlePlacement = -1;
   // Key codes of the unlock sequence: 2, 4, 3, 2, 8
   public int[] cheatCode = {50, 52, 51, 50, 56};
   /**
    * Number of leading cheatCode entries matched so far; it is used as the index of the next
    * expected key.
    */
   public int cheatProgress;
   public int cheatUnlocked;
   public int stateFlags = 0;
   /**
    * Per-screen flag word indexed by screenId; bit 1 draws the header sprite and bit 0x200 gives the
    * full screen height to the viewport.
    */
   public int[] stateFlagTable;
   /** Input keys management. */
   public int cursor;
   public char[] nameBuffer;
   public int lastKeyFrame;
   public int lastDigitKey;
   public int[] savedKeyLayout;
   public int selectedCharacter;
   public int steeringProfile;
   public int levelTheme;
   public int selectedLevel;
   public int scoreWorld;
   public int careerMode;
   public char[] nameScratch;
   public Image languageImage = null;
   /**
    * Three characters per entry and three entries per level, so the names of level L, rank R
    * start at L*9+R*3.
    */
   public char[] highScoreNames;
   public char[] worldRecordNames;
   public byte helpPage;
   public byte nameFlag;
   public byte tutorialShown;
   /**
    * Three scores per level, indexed selectedLevel*3 + rank.
    */
   public int[] levelRecordTimes;
   public int[] worldRecordTimes;
   /**
    * Highest world reached; screenId 9 only ever raises it.
    */
   public int unlockedWorld;
   public int world;
   public int levelInWorld;
   public int savedCharacter;
   public char[] playerName;
   public int allUnlocked;
   // Default three-letter entries used to fill the name tables.
   public char[] letterSource = {'A', 'A', 'A', 'B', 'B', 'B', 'C', 'C', 'C', 'D', 'D', 'D', 'E', 'E', 'E', 'F', 'F', 'F', 'G',
         'G', 'G', 'H', 'H', 'H', 'I', 'I', 'I'};
   public int roadWidth;
   public int nearRoadWidth;
   public int horizonBaseHeight;
   public int sampleHeight;
   public int roadTopRow;
   public int crestDistance;
   /**
    * Signed per-cell values indexed by the integer part (>>16) of a track position; the array
    * length also sets where that position wraps.
    * Curve value for each of the two segment slots; a track position picks its slot with
    * (position >> 16) % length, so the slots alternate every 65536 units.
    * Indexed by segment number modulo its length, so the track repeats. Each entry is multiplied
    * into the triangular sums that give each row's horizontal offset.
    */
   public byte[] segmentCurves;
   /**
    * Hill scale per segment slot, multiplied into sineTable by projectPoint; spawnJumpRowAndSlowZone sets it
    * to zero for the slot it fills.
    * Indexed per segment like segmentCurves. It scales the sineTable value in the vertical
    * projection.
    */
   public byte[] segmentHills;
   public int crestRow;
   public int crestSearchRow;
   /**
    * Height profile over one segment, indexed by bits 8 to 15 of a track position.
    * Indexed by position within a segment (position & 255), so it needs at least 256 entries.
    */
   public byte[] sineTable;
   /**
    * One entry for each screen row from 0 to screenHeight - 8.
    * Per track-area row: the x where the road starts, derived from the horizontal offset, cameraX
    * and half the width.
    */
   public int[] rowRoadLeft;
   /**
    * Per track-area row: the road width in pixels. It is cleared to 0 at the start of each frame,
    * and a 0 marks a row that still needs interpolation.
    */
   public int[] rowRoadWidths;
   /**
    * Per track-area row: the absolute track position (distance plus base). Lower rows hold
    * smaller values. It is used for banding, shading and matching objects to rows.
    */
   public int[] rowTrackPositions;
   /**
    * Number of position units left before the next segment boundary, counted from the camera
    * position.
    */
   public int stepsToSegmentEnd;
   /**
    * slopeStep and slopeBase carry the horizontal offset built up at the segment boundary into
    * the next segment.
    */
   public int slopeStep;
   public int slopeBase;
   public int projX;
   public int projY;
   public int projGroundY;
   public int projScale;
   /**
    * Inclusive row range covered by a kind-103 object; those rows are drawn as plain lines and
    * skipped by the road pass. A right value of -1 means no range this frame.
    */
   public int slowZoneFirstRow;
   public int slowZoneLastRow;
   public int slowZoneColor;
   /**
    * Row range matched for a kind-100 object; it is computed here but not drawn in this method.
    */
   public int finishLineFirstRow;
   public int finishLineEndRow;
   public int levelNumber;
   /**
    * Set to 512 while reading the level record and shifted left by 16 in loading step 1, so it
    * ends as 512 segments of 65536 units.
    * cameraY is kept in [0, trackLength) and wraps around modulo it.
    */
   public int trackLength;
   public int[] decorations;
   /**
    * 128 cells, filled in loading step 0 with 38 ones, 32 twos and 19 threes at random free
    * cells; the other 39 stay zero.
    */
   public byte[] tileTypes;
   /**
    * Entries 0 to 39 come from the level record; entry 40 records whether the last spawnJumpRow drew
    * a nonzero count. generateSegment ramps several entries after each new segment.
    */
   public int[] genParams;
   /**
    * Pairs from the level record; the first value of each pair is the segment index at which
    * generateSegment places an event marker.
    */
   public int[] eventSegments;
   public int[] raceStatus;
   public int segmentCount;
   public byte blocked;
   public byte timeUpExitPending;
   public int themeVariant;
   public int flashCountdown;
   /**
    * Particle slots: 0 and 1 are the unprojected position, 2 the depth, 3 and 4 this frame's end
    * point, 5 and 6 its start point.
    */
   public int[] particleData;
   public int loadStep;
   /**
    * Level data restored by the pause menu's resume entry.
    */
   public int[] raceKeyLayout;
   public int raceFrame;
   /**
    * Holds theme << 17; it is added to sprite ids in drawTrackItem, and themeSpriteOffset >> 16 (twice the
    * theme) picks the theme images that unloadLevel releases.
    */
   public int themeSpriteOffset;
   public int skyFillMargin;
   /**
    * Twelve scenery entries, filled in pairs by drawTrackObjects: even slots get positive offsets and odd
    * slots negative ones. Positions are in the same 1/256 units as cameraY and trackLength.
    */
   public int[] sceneryPos;
   public int[] sceneryOffset;
   public int[] sceneryType;
   public int lastScenerySegment;
   /**
    * Each track item takes two ints: its track position, then a packed word with the type in bits
    * 16 to 23 and a signed lateral position in the top byte.
    * Two ints per object, a position and then packed data, with 18 ints (nine objects) per
    * segment slot.
    * Two ints per object: trackItems[2i] holds the track position, and trackItems[2i+1] packs a
    * signed offset in bits 24 to 31, a type in bits 16 to 23 and a height in bits 8 to 15.
    * trackItemState[i] equal to Integer.MAX_VALUE marks slot i as empty.
    */
   public int[] trackItems;
   /**
    * One entry per object at index writeIndex / 2; unused entries hold Integer.MAX_VALUE.
    */
   public int[] trackItemState;
   public int segmentBase;
   public byte clipMode;
   public byte passedFlag;
   public byte checkpointIndex;
   /**
    * Starts at -1; a type-100 item only ends a run once this exceeds 4.
    */
   public int currentSegment = -1;
   public int extraCount;
   /**
    * The first activeItemCount entries are indices into trackItems naming the items tested for contact.
    */
   public int[] activeItemIndices;
   public int activeItemCount;
   /**
    * Slot last filled by generateSegment; -1 forces the next call to run.
    */
   public int lastFilledSlot;
   /**
    * The slot being generated and its write range [slot * 18, slot * 18 + 18) in trackItems,
    * shared by generateSegment and the spawn methods.
    */
   public int slotIndex = 0;
   public int writeIndex = 0;
   public int writeEnd = 0;
   public byte[] saveData;
   /**
    * Stays 0 while continueLoading is still loading. It becomes 1 once loading reaches 100, and 2 on
    * the first finished frame after that.
    */
   public int racePhase = 0;
   public int hudBlocked = 0;
   /**
    * The value -1 means no input has been chosen. updatePendingSound copies soundRequest into
    * previousSoundRequest, so a start that repeats on the next call can trigger a stage.
    */
   public int soundRequest = -1;
   public int previousSoundRequest = -1;
   public int inputPrev = 0;
   public int bonusScore;
   public int[] menuKeyLayout;
   public int[] nameEntryKeyLayout;
   /**
    * Maps each of the 23 sprite banks to the cache slot holding it, or -1 when it is not
    * resident; bankImages and the six short arrays are indexed by that slot.
    */
   public byte[] bankSlots;
   public short[][] spriteSrcX;
   public short[][] spriteSrcY;
   /**
    * Bit 15 of a width entry is the mirror flag and the low 15 bits are the pixel width; heights
    * are masked the same way.
    */
   public short[][] spriteWidth;
   public short[][] spriteHeight;
   public short[][] spriteAnchorX;
   public short[][] spriteAnchorY;
   public Image[] bankImages;
   public int clipX;
   public int clipY;
   public int clipW;
   public int clipH;
   public int bankLoadIndex;
   public byte loadedLanguage;
   /**
    * Maps each of the three text layers to its textChunks slot. -1 means not loaded, and -2 in
    * entry 0 also asks for the special table.
    */
   public byte[] textLayerSlots;
   public char[][][] textChunks;
   public int textLayerLoadIndex;
   public byte[] glyphRecords;
   public int[][] menuEntryTextIds;
   public GameHost midlet;
   public boolean interruptedByHide;
   public int hideCount;

   public final void run() {
      this.setFullScreenMode(true);
      Graphics g = this.getGraphics();

      while (this.midlet.running != 0) {
         if (this.isShown()) {
            this.frameStartTime = System.currentTimeMillis();
            this.update();
            this.renderFrame(g);
            this.updatePendingSound();
            this.flushGraphics();

            // wait until the frame time has elapsed
            do {
               this.frameElapsedTime = System.currentTimeMillis() - this.frameStartTime;
               if (this.frameElapsedTime > this.frameTime) {
                  this.frameElapsedTime = System.currentTimeMillis() - this.frameStartTime;
                  break;
               }

               Thread.yield();
            } while(true);
         }

         Thread.yield();
      }

      this.soundPlayer.stop();
      this.soundPlayer.running = false;
      this.midlet.destroyApp(false);
      this.midlet.notifyDestroyed();
   }

   private void setText(char[] leftText, char[] rightText) {
      this.bottomTextPending = 1;
      this.bottomText = leftText;
      this.bottomRightText = rightText;
   }

   private static int readIntLE(byte[] bs, int offset) {
      int part1 = bs[offset++] + 256 & 255;
      int part2 = (bs[offset++] + 256 & 255) << 8;
      int part3 = (bs[offset++] + 256 & 255) << 16;
      int part4 = bs[offset] << 24;
      return part1 | part2 | part3 | part4;
   }

   private static int writeIntLE(int value, byte[] bs, int offset) {
      bs[offset++] = (byte)(value & 255);
      bs[offset++] = (byte)(value >> 8 & 255);
      bs[offset++] = (byte)(value >> 16 & 255);
      bs[offset++] = (byte)(value >> 24 & 255);
      return offset;
   }

   private InputStream openResource(String s) {
      return this.getClass().getResourceAsStream(s);
   }

   private static int readUnsignedByte(InputStream stream) {
      try {
         return stream.read();
      } catch (Exception e) {
         return -1;
      }
   }

   private static byte readByte(InputStream stream) {
      try {
         return (byte)stream.read();
      } catch (Exception e) {
         return -1;
      }
   }

   public static short readShort(InputStream stream) {
      short value = 0;

      try {
         value |= stream.read();
         value |= stream.read() << 8;
      } catch (Exception e) {
      }

      return value;
   }

   private static int readInt(InputStream stream) {
      int value = 0;

      try {
         value |= stream.read();
         value |= stream.read() << 8;
         value |= stream.read() << 16;
         value |= stream.read() << 24;
      } catch (Exception e) {
      }

      return value;
   }

   public static void readBytes(InputStream stream, byte[] buffer, int offset, int count) {
      try {
         for(int i = 0; i < count; ++i) {
            buffer[offset++] = readByte(stream);
         }
      } catch (Exception e) {
      }

   }

   private static void readInts(InputStream stream, int[] values, int offset, int count) {
      try {
         for(int i = 0; i < count; ++i) {
            values[offset++] = readInt(stream);
         }
      } catch (Exception e) {
      }

   }

   private static int skipBytes(InputStream stream, int count) {
      try {
         return (int)stream.skip(count);
      } catch (Exception e) {
         return -1;
      }
   }

   private static void closeStream(InputStream stream) {
      try {
         stream.close();
      } catch (Exception e) {
      }

   }

   private static void closeStore(RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
      }
   }

   // record ids in the store are 1-based
   private static int saveRecord(String name, int recordId, int size, byte[] data) {
      RecordStore store = null;
      int maxRequired = recordId + 1;

      int result;
      try {
         store = RecordStore.openRecordStore(name, true);
         int numRecords = store.getNumRecords();

         while(numRecords < maxRequired) {
            store.addRecord(null, 0, 0);
            ++numRecords;
         }

         int availableTotal = store.getSizeAvailable() + store.getRecordSize(maxRequired);
         if (availableTotal < size) {
            store.closeRecordStore();
            return -1;
         }

         store.setRecord(maxRequired, data, 0, size);
         result = size;
         if (store != null) {
            store.closeRecordStore();
         }

         return result;
      } catch (RecordStoreException e) {
         result = -1;
         closeStore(store);
      }

      return result;
   }

   private static byte[] loadRecord(String name, int recordId) {
      RecordStore store = null;
      int storeId = recordId + 1;

      byte[] record;
      try {
         store = RecordStore.openRecordStore(name, false);
         int numRecords = store.getNumRecords();
         if (numRecords < storeId) {
            store.closeRecordStore();
            return null;
         }

         record = store.getRecord(storeId);
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         record = null;
         closeStore(store);
      }

      return record;
   }

   private static void setFont(Graphics graphics, int face, int style, int size) {
      font = Font.getFont(face, style, size);
      if (graphics != null) {
         graphics.setFont(font);
      }

      font.charWidth(' ');
      textGraphics = graphics;
   }

   private static void setTextLayout(int height, int unusedTextColor, int unusedShadowColor, int unusedParameter, int maxLineWidth, int maxHeight, int startOffset) {
      lineHeight = height;
      wrapWidth = maxLineWidth;
      maxTextHeight = maxHeight;
      textStartOffset = startOffset;
   }

   private static int getNextPageStart() {
      return textOverflowOffset;
   }

   // Word-wraps text; control chars: 0 ends a word, 1 is a non-breaking blank,
   // 2 and 3 break the line, 4 inserts an entry of textArgs.
   private int layoutText(char[] text, int x, int y, int alignment, int mode) {
      int textLength = text.length;
      int wordStart = 0;
      if (textStartOffset != 0) {
         wordStart = textStartOffset;
      }

      int scanIndex = wordStart;
      int bufferLen = 0;
      int wordLength = 0;
      int lineWidth = 0;
      int scanState = 0;
      int blockHeight = 0;
      textWidth = 0;

      do {
         if ((scanState & 7) == 0) {
            char ch = text[scanIndex++];
            if (ch == 0) {
               scanState |= 1;
            } else if (ch == 1) {
               wordBuffer[wordLength++] = '\u0000';
            } else if (ch == 2) {
               scanState |= 7;
            } else if (ch == 3) {
               scanState |= 3;
            } else if (ch == 4) {
               int argIndex = text[scanIndex++] - 7;
               int argLength = textArgs[argIndex].length;
               System.arraycopy(textArgs[argIndex], 0, wordBuffer, wordLength, argLength);
               wordLength += argLength;
               wordStart = scanIndex;
            } else {
               wordBuffer[wordLength++] = ch;
            }

            if (scanIndex >= textLength) {
               scanState |= 3;
            }
         }

         if ((scanState & 1) != 0) {
            if (wordLength != 0) {
               int measured = this.measureText(wordBuffer, wordLength);
               if (lineWidth + measured >= wrapWidth) {
                  scanState |= 2;
               } else {
                  if (bufferLen != 0) {
                     lineBuffer[bufferLen++] = '\u0000';
                     lineWidth += 4;
                  }

                  if ((mode & 34) == 0 && textGraphics != null) {
                     System.arraycopy(wordBuffer, 0, lineBuffer, bufferLen, wordLength);
                  }

                  wordStart = scanIndex;
                  lineWidth += measured;
                  bufferLen += wordLength;
                  wordLength = 0;
                  scanState &= -2;
                  if (scanIndex == textLength) {
                     scanState |= 2;
                  }
               }
            } else {
               wordStart = scanIndex;
               scanState &= -2;
            }
         }

         if ((scanState & 6) != 0) {
            if (lineWidth > textWidth) {
               textWidth = lineWidth;
            }

            if (textGraphics != null && (mode & 16) == 0 && bufferLen != 0 && (mode & 34) == 0) {
               int alignOffset = 0;
               if ((alignment & 1) != 0) {
                  alignOffset = lineWidth >> 1;
               } else if ((alignment & 8) != 0) {
                  alignOffset = lineWidth;
               }

               int baselineOffset = 0;
               if ((alignment & 32) != 0) {
                  baselineOffset = lineHeight;
               }

               drawText(x - alignOffset, y - baselineOffset, lineBuffer, bufferLen, textGraphics);
            }

            bufferLen = 0;
            lineWidth = 0;
            y += lineHeight;
            blockHeight += lineHeight;
            scanState &= -3;
            if ((mode & 4) != 0 && (blockHeight + lineHeight > maxTextHeight || scanState == 4)) {
               break;
            }
         }
      } while(wordStart < textLength || scanState != 0);

      // vertical centering or bottom alignment: measure first, then lay out again
      if ((mode & 34) != 0) {
         int measured = y - (blockHeight << 1);
         if ((mode & 2) != 0) {
            measured += blockHeight >> 1;
         } else {
            measured += lineHeight;
         }

         return this.layoutText(text, x, measured, alignment, mode & -35);
      } else {
         textOverflowOffset = (mode & 4) != 0 && wordStart < textLength ? wordStart : 0;
         return y;
      }
   }

   private static Image loadImage(String name) {
      String path = "/AR2/" + name;

      try {
         Image image = Image.createImage(path);
         return image;
      } catch (Exception e) {
         return null;
      }
   }

   private static void drawProgressBar(int x, int y, int width, int height, int progress, int maximum, int borderColor, int fgColor, Graphics graphics) {
      int innerWidth = width - 4;
      graphics.setColor(16777215);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(borderColor);
      graphics.drawRect(x, y, width - 1, height - 1);
      int fillWidth = progress * innerWidth / maximum;
      graphics.setColor(fgColor);
      graphics.fillRect(x + 2, y + 2, fillWidth, height - 4);
   }

   private int mapKeyCode(int keyCode) {
      if (keyCode == KEY_NUM0) {
         return 0;
      } else if (keyCode == KEY_NUM1) {
         return 1;
      } else if (keyCode == KEY_NUM2) {
         return 2;
      } else if (keyCode == KEY_NUM3) {
         return 3;
      } else if (keyCode == KEY_NUM4) {
         return 4;
      } else if (keyCode == KEY_NUM5) {
         return 5;
      } else if (keyCode == KEY_NUM6) {
         return 6;
      } else if (keyCode == KEY_NUM7) {
         return 7;
      } else if (keyCode == KEY_NUM8) {
         return 8;
      } else if (keyCode == KEY_NUM9) {
         return 9;
      } else if (keyCode == KEY_STAR) {
         return 10;
      } else if (keyCode == KEY_POUND) {
         return 11;
      } else if (keyCode == 32768) {
         return 32;
      } else if (keyCode == 32769) {
         return 33;
      } else if (keyCode == -3) {
         return 20;
      } else if (keyCode == -4) {
         return 21;
      } else if (keyCode == -1) {
         return 18;
      } else if (keyCode == -2) {
         return 19;
      } else if (keyCode == -6) {
         return 15;
      } else if (keyCode == -7) {
         return 16;
      } else if (keyCode == -10) {
         return 12;
      } else if (keyCode == -8) {
         return 14;
      } else {
         int keyAction = this.getGameAction(keyCode);
         if (keyAction == UP) {
            return 23;
         } else if (keyAction == DOWN) {
            return 24;
         } else if (keyAction == LEFT) {
            return 25;
         } else if (keyAction == RIGHT) {
            return 26;
         } else if (keyAction == FIRE) {
            return 27;
         } else if (keyAction == GAME_A) {
            return 28;
         } else if (keyAction == GAME_B) {
            return 29;
         } else if (keyAction == GAME_C) {
            return 30;
         } else if (keyAction == GAME_D) {
            return 31;
         } else {
            return 34;
         }
      }
   }

   public final void keyReleased(int key) {
      int idx = this.mapKeyCode(key);
      this.releaseKeys(this.activeLayout[idx]);
   }

   public final void keyPressed(int key) {
      // counts repeated presses of the same key
      if (this.lastKey == key) {
         ++this.keyRepeatCount;
      } else {
         this.keyRepeatCount = 1;
      }

      this.lastKey = key;
      int idx = this.mapKeyCode(key);
      this.pressKeys(this.activeLayout[idx]);
   }

   // key events go into a 16-entry ring buffer
   private void pressKeys(int mask) {
      this.keyHeldMask |= mask;
      this.keyPressQueue[this.keyQueueTail] |= mask;
      this.keyQueueTail = this.keyQueueTail + 1 & 15;
   }

   private void releaseKeys(int mask) {
      this.keyHeldMask &= ~mask;
      this.keyReleaseQueue[this.keyQueueTail] |= mask;
      this.keyQueueTail = this.keyQueueTail + 1 & 15;
   }

   private void updateKeyState() {
      this.keyFlags = this.keyHeldMask;
      this.actionFlags = this.keyFlags & this.previousKeyFlags ^ this.keyFlags;
      this.previousKeyFlags = this.keyFlags;
   }

   private void advanceKeyQueue() {
      this.keyStateMask &= ~this.keyReleaseQueue[this.keyQueueHead];
      this.keyStateMask |= this.keyPressQueue[this.keyQueueHead];
      this.keyReleaseQueue[this.keyQueueHead] = this.keyPressQueue[this.keyQueueHead] = 0;
      if (this.keyQueueHead != this.keyQueueTail) {
         this.keyQueueHead = this.keyQueueHead + 1 & 15;
      }

      this.keyFlags = this.keyStateMask;
      this.actionFlags = this.keyFlags & this.previousKeyFlags ^ this.keyFlags;
      this.previousKeyFlags = this.keyFlags;
   }

   private void clearKeyQueue() {
      for(this.keyQueueHead = 0; this.keyQueueHead < 16; ++this.keyQueueHead) {
         this.keyPressQueue[this.keyQueueHead] = this.keyReleaseQueue[this.keyQueueHead] = 0;
      }

      this.keyRepeatCount = this.lastKey = this.actionFlags = this.previousKeyFlags = this.keyFlags = this.keyStateMask = this.keyHeldMask = this.keyQueueTail = 0;
      this.keyQueueHead = 15;
   }

   private int sinValue(int angle) {
      int value = this.sineTable[angle + 128 & 255];
      if (angle > 128 && angle < 384) {
         value = -value;
      }

      return value * 655;
   }

   private int cosValue(int angle) {
      int value = this.sineTable[angle & 255];
      if (angle > 256) {
         value = -value;
      }

      return value * 655;
   }

   private void initGame(int character, int steeringProfile) {
      this.steeringTable = new int[8];
      this.driveGainTable = new int[65];
      InputStream stream = this.openResource("D3");
      skipBytes(stream, 8146);
      readInts(stream, this.steeringTable, 0, 8);
      readInts(stream, this.driveGainTable, 0, 65);
      closeStream(stream);
      this.objectRecords = new int[19];
      this.laneHeights = new int[1];
      stream = this.openResource("D3");
      skipBytes(stream, 8438);
      readBytes(stream, this.sineTable, 0, 256);
      closeStream(stream);
      int startLateral = 0;
      int startPosition = (this.cameraY + 768) % this.trackLength;
      int laneIndex = 0;

      for(int i = 0; laneIndex < 1; ++laneIndex) {
         this.objectRecords[i + 0] = -1;
         this.objectRecords[i + 1] = -1;
         this.objectRecords[i + 2] = -1;
         this.objectRecords[i + 3] = -1;
         this.objectRecords[i + 4] = -1;
         this.objectRecords[i + 5] = -1;
         this.objectRecords[i + 6] = -1;
         this.objectRecords[i + 7] = -1;
         this.objectRecords[i + 8] = -1;
         this.objectRecords[i + 9] = -1;
         this.objectRecords[i + 10] = -1;
         this.objectRecords[i + 11] = -1;
         this.objectRecords[i + 12] = -1;
         this.objectRecords[i + 13] = -1;
         this.objectRecords[i + 16] = -1;
         this.objectRecords[i + 15] = 32768;
         this.objectRecords[i + 5] = -1;
         this.objectRecords[i + 4] = -1;
         i += 19;
      }

      int lane = 0;

      for(int offset = 0; lane < 1; ++lane) {
         this.laneHeights[lane] = 0 - lane;
         this.objectRecords[offset + 0] = character;
         this.objectRecords[offset + 1] = steeringProfile;
         this.objectRecords[offset + 2] = startLateral << 8;
         this.objectRecords[offset + 5] = startPosition;
         this.objectRecords[offset + 4] = (this.objectRecords[offset + 5] + (this.segmentCurves.length << 16)) % (this.segmentCurves.length << 16);
         startLateral += this.roadWidth / 2;
         if (startLateral > this.roadWidth / 2) {
            startLateral = -this.roadWidth / 4;
            startPosition += 4096;
         }

         character = (character + 1) % 4;
         steeringProfile = (steeringProfile + 1) % 4;
         offset += 19;
      }

      this.blinkTimer = 0;
      this.ensureBank(1);
      if (this.shownCharacter == 0) {
         this.ensureBank(3);
      } else {
         this.ensureBank(2);
      }

   }

    /*
     * Advances one frame of game state: updateObject moves one 19-int object in objectRecords using
     * key bits, track items and a heightmap, and drawParticles moves, respawns and draws 40 particles
     * kept in particleData. Both read object 0's slot 9 as a speed, so the particle mode depends on whatever
     * value updateObject last left there. The methods share state only through public fields such as
     * raceStatus, eventSegments, worldRecordTimes, screenId and messageId, which other game code also reads and
     * writes. All motion is fixed-point int arithmetic, and item contact, speed change, gravity and
     * the lateral limits are each applied once per call.
     *
     * Keeps all state in public fields; the methods here change them in place and return nothing.
     */
    // Particles are stored 7 ints apiece in particleData.
    private void drawParticles(int centerX) {
        // Line particles are always white; sprite particles are drawn by drawSprite instead.
        graphics.setColor(0xffffff);
        for(int i = 0; i < 40; i++)
        {
            // Object 0's speed below 50 selects slow mode, where particles fall as vertical
            // streaks in screen space; otherwise they spread outward by perspective division,
            // shifted right by centerX.
            if(objectRecords[9] < 50)
            {
                // Caps slow-mode depth at 20, which is also the streak length.
                if(particleData[2 + i * 7] > 20)
                    particleData[2 + i * 7] = 20;
                particleData[5 + i * 7] = particleData[0 + i * 7] + centerX;
                particleData[6 + i * 7] = particleData[1 + i * 7];
            } else
            {
                // Guards the division below, since depth 0 would throw ArithmeticException.
                if(particleData[2 + i * 7] <= 0)
                    particleData[2 + i * 7] = 1;
                // Example: x 32 at depth 64 gives (32<<8)/64 = 128 before adding centerX, so smaller
                // depth pushes particles further out.
                particleData[5 + i * 7] = (particleData[0 + i * 7] << 8) / particleData[2 + i * 7] + centerX;
                particleData[6 + i * 7] = (particleData[1 + i * 7] << 8) / particleData[2 + i * 7];
            }
            // Vertical drift per call is smaller in levelTheme 2 in both modes.
            if(objectRecords[9] < 50)
            {
                if(levelTheme == 2)
                    particleData[1 + i * 7] += 10;
                else
                    particleData[1 + i * 7] += 40;
            } else
            {
                if(levelTheme == 2)
                    particleData[1 + i * 7] += 2;
                else
                    particleData[1 + i * 7] += 10;
                // Depth shrinks faster at higher speed: speed 640 removes 640>>6 = 10 per call.
                particleData[2 + i * 7] -= objectRecords[9] >> 6;
            }
            // Rechecked after the decrement so the projection below never divides by zero.
            if(particleData[2 + i * 7] <= 0)
                particleData[2 + i * 7] = 1;
            if(objectRecords[9] < 50)
            {
                particleData[3 + i * 7] = particleData[5 + i * 7];
                particleData[4 + i * 7] = particleData[6 + i * 7] + particleData[2 + i * 7];
            } else
            {
                // Reprojecting after the move makes the start and end points a streak from the
                // previous projection to the current one.
                particleData[3 + i * 7] = (particleData[0 + i * 7] << 8) / particleData[2 + i * 7] + centerX;
                particleData[4 + i * 7] = (particleData[1 + i * 7] << 8) / particleData[2 + i * 7];
            }
            // A particle off screen (the bottom 8 rows count as off) or without depth is respawned
            // instead of drawn.
            if(particleData[3 + i * 7] <= screenWidth && particleData[4 + i * 7] <= screenHeight - 8 && particleData[3 + i * 7] >= 0 && particleData[4 + i * 7] >= 0 && particleData[2 + i * 7] > 0)
            {
                if(levelTheme == 2)
                {
                    // Sprite id cycles through three frames by depth modulo 3.
                    drawSprite(particleData[5 + i * 7], particleData[6 + i * 7], 0x80005 + particleData[2 + i * 7] % 3, graphics);
                } else
                {
                    // streakHeight is the on-screen streak height; longer streaks have their end pulled up
                    // more, so a 50-pixel streak is drawn 15 pixels long.
                    int streakHeight = particleData[4 + i * 7] - particleData[6 + i * 7];
                    byte lineOffset;
                    if(streakHeight > 20 && streakHeight < 40)
                        lineOffset = -20;
                    else
                    if(streakHeight >= 40)
                        lineOffset = -35;
                    else
                        lineOffset = -10;
                    graphics.drawLine(particleData[5 + i * 7], particleData[6 + i * 7], particleData[3 + i * 7], particleData[4 + i * 7] + lineOffset);
                }
            } else
            {
                resetParticle(i, particleData);
            }
        }
    }

    /**
     * Respawns particle i; a new position and slow-mode depth are drawn only when particles is particleData
     * itself, otherwise just slots 5, 6 and, in fast mode, 2 are set.
     */
    private void resetParticle(int i, int particles[]) {
        if(particles == particleData)
        {
            // Math.abs of a remainder in -w..w gives 0..w, so with width 128 the value lands in
            // -64..64 around the centre.
            particles[0 + i * 7] = Math.abs(effectsRandom.nextInt() % (screenWidth + 1)) - (screenWidth >> 1);
            particles[1 + i * 7] = Math.abs(effectsRandom.nextInt() % (screenHeight + 1)) - (screenHeight >> 1);
            // Slow mode draws depth 0 to 19; fast mode gets 255 below, so the particle starts far
            // away.
            if(objectRecords[9] < 50)
                particles[2 + i * 7] = Math.abs(sceneryRandom.nextInt() % 20);
        }
        // Any int modulo 1 is 0, so the start point becomes 0,0, while each call still advances
        // effectsRandom twice.
        particles[5 + i * 7] = effectsRandom.nextInt() % 1;
        particles[6 + i * 7] = effectsRandom.nextInt() % 1;
        if(objectRecords[9] >= 50)
            particles[2 + i * 7] = 255;
    }

    // Objects are stored 19 ints apiece in objectRecords.
    private void updateObject(int objectIndex) {
        // objectIndex becomes the base index of this object's 19-int block.
        objectIndex *= 19;
        // Stopping on object 0: speed drops 48 per call, or 12 once at or below zero, so it goes
        // negative and the clamp branch below fires.
        if((objectRecords[15] & 0x20000) != 0)
        {
            if(objectRecords[9] > 0)
                objectRecords[9] -= 48;
            else
                objectRecords[9] -= 12;
            if(raceStatus[0] == 0)
            {
                drawSprite(69, 64, 0xc0028, graphics);
                drawSprite(59, 64, 0xc0029, graphics);
            }
            if(objectRecords[9] < 0)
            {
                objectRecords[9] = 0;
                // With raceStatus[0] at 1 the stop sets messageId 65589 and starts the countdown
                // below; otherwise it sets blocked, which locks the drive, steering and boost
                // keys.
                if(raceStatus[0] == 1)
                {
                    messageId = 65589;
                    timeUpExitPending = 1;
                } else
                {
                    blocked = 1;
                }
            }
        }
        // Counts timeUpFrames up to 10, then every later call switches both screen ids to 26 and
        // clears actionFlags.
        if(timeUpExitPending == 1)
            if(timeUpFrames < 10)
                timeUpFrames++;
            else
            {
                nextScreen = screenId = 26;
                actionFlags = 0;
            }
        // The mask clears 0x1, 0x4, 0x8 and 0x200, flags that are set fresh each call further
        // down.
        objectRecords[15 + objectIndex] = objectRecords[15 + objectIndex] & 0xfffffdf2;
        framesSinceJump++;
        // A negative framesSinceLanding pauses this counter until the object lands.
        if(framesSinceLanding >= 0)
            framesSinceLanding++;
        if((objectRecords[15 + objectIndex] & 0x8000) != 0)
        {
            // Window of 768 either side of the object's track position, wrapped into
            // 0..trackLength-1; above forward speed 3584 the front edge is pulled back 512.
            int ahead = (objectRecords[5 + objectIndex] + 768) % trackLength;
            if(objectRecords[8 + objectIndex] > 3584)
                ahead -= 512;
            int behind = ((objectRecords[5 + objectIndex] - 768) + trackLength) % trackLength;
            for(int n = 0; n < activeItemCount; n++)
            {
                int type = (trackItems[activeItemIndices[n] + 1] & 0xff0000) >> 16;
                int frontPad;
                int backPad;
                int sidePad;
                if(type == 101)
                {
                    frontPad = 1024;
                    backPad = 1024;
                    sidePad = 5632;
                } else
                if(type == 102)
                {
                    frontPad = 1024;
                    backPad = 1024;
                    sidePad = 5120;
                } else
                if(type == 103)
                {
                    // Type 103 has a negative front pad, so its whole range lies behind the item:
                    // front at pos-768 and, after the adjustment below, back at pos-768-2304.
                    frontPad = 1024 - 1792;
                    backPad = 2304;
                    sidePad = 0;
                } else
                if(type == 105 || type == 100)
                {
                    frontPad = 1024;
                    backPad = 1024;
                    sidePad = 61440;
                }
                else
                {
                    frontPad = 1024;
                    backPad = 1024;
                    sidePad = 10240;
                }
                int front = (trackItems[activeItemIndices[n]] + frontPad) % trackLength;
                int back = ((trackItems[activeItemIndices[n]] - backPad) + trackLength) % trackLength;
                if(type == 103)
                    back = ((trackItems[activeItemIndices[n]] - 768) - backPad + trackLength) % trackLength;
                // Overlap test of the object's window behind..ahead against the item range
                // back..front, with separate cases for either range wrapping past trackLength.
                if((back < front && behind < ahead && ahead > back && behind < front) || (back > front && behind < ahead && ahead > back && behind > front) || (back > front && behind > ahead && ahead < back && behind > front) || (back < front && behind > ahead && ahead > back && behind > front))
                {
                    // The item's top byte times 256 is its lateral position; the object must lie
                    // within 5120 plus sidePad of it, and type 103 never passes here.
                    if(objectRecords[2 + objectIndex] - 5120 < ((trackItems[activeItemIndices[n] + 1] >> 24) << 8) + sidePad && objectRecords[2 + objectIndex] + 5120 > ((trackItems[activeItemIndices[n] + 1] >> 24) << 8) - sidePad && type != 103)
                    {
                        objectRecords[15] = objectRecords[15] | 8;
                        // Slot 16 remembers the last item hit so an item acts once while contact
                        // lasts; it returns to -1 once bit 8 is clear.
                        if(objectRecords[16] != activeItemIndices[n])
                        {
                            if(type != 103)
                                objectRecords[16] = activeItemIndices[n];
                            // Type 101 launches: speed rises 384 if under 1536 (3072 in boost),
                            // vertical velocity becomes 6400, and the airborne flag prevents a
                            // second launch before landing.
                            if(type == 101)
                            {
                                if((objectRecords[objectIndex + 15] & 0x10) == 0)
                                {
                                    if(boostLevel == 0)
                                    {
                                        if(objectRecords[9] < 1536)
                                            objectRecords[9] += 384;
                                    } else
                                    if(objectRecords[9] < 3072)
                                        objectRecords[9] += 384;
                                    objectRecords[objectIndex + 7] = 6400;
                                    objectRecords[objectIndex + 15] = objectRecords[objectIndex + 15] | 0x10;
                                    framesSinceJump = 0;
                                    framesSinceLanding = -1;
                                }
                            } else
                            if(type == 102)
                            {
                                if((objectRecords[objectIndex + 15] & 0x10) == 0)
                                {
                                    // Type 102 pushes the object away from the item's side:
                                    // lateral position jumps 10240, lateral velocity becomes 5120
                                    // and heading shifts by forward speed, all on object 0, while
                                    // this object's speed halves.
                                    if(objectRecords[objectIndex + 2] > ((trackItems[activeItemIndices[n] + 1] >> 24) << 8))
                                        objectRecords[15 + objectIndex] |= 0x80000;
                                    else
                                        objectRecords[15 + objectIndex] |= 0x40000;
                                    if((objectRecords[15 + objectIndex] & 0x80000) != 0)
                                    {
                                        objectRecords[6] = 5120;
                                        objectRecords[2] += 10240;
                                        objectRecords[12] -= objectRecords[8];
                                    } else
                                    {
                                        objectRecords[6] = -5120;
                                        objectRecords[2] -= 10240;
                                        objectRecords[12] += objectRecords[8];
                                    }
                                    blinkTimer = 3;
                                    objectRecords[9 + objectIndex] = objectRecords[9 + objectIndex] >> 1;
                                }
                            } else
                            if(type == 105)
                            {
                                // Type 105 credits eventSegments[checkpointIndex+1] times 10 and zeroes the
                                // entry so it pays once; it also cancels a pending stop.
                                if(messageId != 65589)
                                {
                                    raceStatus[2] += eventSegments[checkpointIndex + 1] * 10;
                                    bonusSeconds = eventSegments[checkpointIndex + 1];
                                    raceStatus[3] = eventSegments[checkpointIndex + 1] * 10;
                                    eventSegments[checkpointIndex + 1] = 0;
                                    bonusBlinkFrames = 20;
                                    raceStatus[0] = 0;
                                    objectRecords[15] &= 0xfffdffff;
                                    setText(null, getTextChunk(0));
                                }
                            } else
                            if(type == 100 && messageId != 65589 && currentSegment > 4)
                            {
                                // Type 100 ends a run: raceFrame minus 20 is stored as this
                                // tile's result and then ranked.
                                raceStatus[0] = 0;
                                levelTimes[selectedLevel % 3] = raceFrame - 20;
                                // With no attempts left, scoreRank gets the first of three levelRecordTimes
                                // thresholds the result beats and newRecord becomes 1; no
                                // threshold is changed.
                                if(careerMode == 0)
                                {
                                    finishReached = 1;
                                    for(int l = 0; l < 3; l++)
                                        if(levelTimes[selectedLevel % 3] < levelRecordTimes[selectedLevel * 3 + l])
                                        {
                                            scoreRank = (byte)l;
                                            newRecord = 1;
                                            break;
                                        } else
                                        {
                                            newRecord = 0;
                                        }

                                } else
                                {
                                    finishReached = 1;
                                    // Only when levelInWorld is 2 is the three-result sum ranked:
                                    // results 30, 40 and 50 sum to 120, and against worldRecordTimes
                                    // 100, 150, 200 rank 0 fails and rank 1 stores 120 with scoreRank
                                    // 1.
                                    if(levelInWorld == 2)
                                    {
                                        search:
                                        {
                                            found:
                                            {
                                                int sum = 0;
                                                for(int s = 0; s < 3; s++)
                                                    sum += levelTimes[s];

                                                int rank = 0;
                                                do
                                                {
                                                    // break search leaves newRecord 0 when no rank is
                                                    // beaten; break found exits right after storing one.
                                                    if(rank >= 3)
                                                        break search;
                                                    if(sum < worldRecordTimes[scoreWorld * 3 + rank])
                                                    {
                                                        worldRecordTimes[scoreWorld * 3 + rank] = sum;
                                                        scoreRank = (byte)rank;
                                                        newRecord = 1;
                                                        break found;
                                                    }
                                                    newRecord = 0;
                                                    rank++;
                                                } while(true);
                                            }
                                        }
                                    } else
                                    {
                                        newRecord = 0;
                                    }
                                    levelInWorld++;
                                }
                                // Starts the stopping sequence handled at the top of later calls.
                                objectRecords[15] |= 0x20000;
                            }
                        }
                        // Leaves the item loop after the first item that passes the lateral test,
                        // new or not, so later activeItemIndices items go unchecked that call.
                        break;
                    }
                    // On the ground inside a type-103 range, unless slowZoneFirstRow equals
                    // screenHeight-8 or slowZoneLastRow equals -1, speed is capped at 592 and bits
                    // 0x60 set on object 0.
                    if(type == 103 && objectRecords[3 + objectIndex] == 0 && (objectRecords[15 + objectIndex] & 0x8000) != 0 && slowZoneFirstRow != screenHeight - 8 && slowZoneLastRow != -1)
                    {
                        if(objectRecords[9] > 592)
                            objectRecords[9] = 592;
                        objectRecords[15] = objectRecords[15] | 0x60;
                    }
                }
            }

            if((objectRecords[15 + objectIndex] & 8) == 0)
                objectRecords[16 + objectIndex] = -1;
        }
        // Base animation frame is 9, or 0 when lowSpeedPose is 1; steering overrides it with 18.
        animFrame = lowSpeedPose != 1 ? 9 : 0;
        // Flag 0x80 on object 0 skips all input handling below.
        if((objectRecords[15] & 0x80) == 0)
        {
            // KEY_NUM0 with cheatUnlocked ends the run at once through the stop sequence; zeroing lastKey
            // makes it act once.
            if(lastKey == KEY_NUM0 && cheatUnlocked == 1)
            {
                scoreRank = 0;
                newRecord = 1;
                objectRecords[15] |= 0x20000;
                if(careerMode != 0)
                {
                    if(levelInWorld != 2)
                        newRecord = 0;
                    levelInWorld++;
                }
                lastKey = 0;
            }
            // Key bit 4 drives; bit 8 brakes only when bit 4 is not taken.
            if((keyFlags & 4) != 0 && blocked == 0)
            {
                objectRecords[15] = objectRecords[15] | 0x400;
                lowSpeedPose = 0;
            } else
            if((keyFlags & 8) != 0)
                objectRecords[15] = objectRecords[15] | 0x200;
            // Bit 1 steers: heading drops by the first table step, and by the second too while
            // still positive, so reversing a turn is quicker; heading is clamped to ±28672.
            if((keyFlags & 1) != 0 && blocked == 0)
            {
                animFrame = 18;
                if(leanFrame < 4)
                    leanFrame++;
                objectRecords[15] = objectRecords[15] | 0x400;
                objectRecords[12] -= steeringTable[objectRecords[1] << 1];
                if(objectRecords[12] > 0)
                    objectRecords[12] -= steeringTable[(objectRecords[1] << 1) + 1];
                if(objectRecords[12] < -28672)
                    objectRecords[12] = -28672;
            } else
            if((keyFlags & 2) != 0 && blocked == 0)
            {
                if(leanFrame > -4)
                    leanFrame--;
                animFrame = 18;
                objectRecords[15] = objectRecords[15] | 0x400;
                objectRecords[12] += steeringTable[objectRecords[1] << 1];
                if(objectRecords[12] < 0)
                    objectRecords[12] += steeringTable[(objectRecords[1] << 1) + 1];
                if(objectRecords[12] > 28672)
                    objectRecords[12] = 28672;
            } else
            {
                // With no steering, leanFrame eases one step toward tiltFrame unless tiltFrame is
                // ±5, and heading returns one step toward 0 without overshooting.
                if(tiltFrame != 5 && tiltFrame != -5)
                {
                    if(leanFrame < tiltFrame)
                        leanFrame++;
                    if(leanFrame > tiltFrame)
                        leanFrame--;
                }
                if(objectRecords[12] > 0)
                {
                    objectRecords[12] -= steeringTable[objectRecords[1] << 1];
                    if(objectRecords[12] < 0)
                        objectRecords[12] = 0;
                } else
                if(objectRecords[12] < 0)
                {
                    objectRecords[12] += steeringTable[objectRecords[1] << 1];
                    if(objectRecords[12] > 0)
                        objectRecords[12] = 0;
                }
            }
            if((actionFlags & 0x10) != 0 && blocked == 0)
                boostLevel = boostLevel != 1 ? 1 : 0;
        }
        // Stopping cancels drive on this object.
        if((objectRecords[15] & 0x20000) != 0)
            objectRecords[15 + objectIndex] &= 0xfffffbff;
        // In boost, speed above 3072 decays 48 per call and drive is forced on, except on the call
        // that first finds speed under 1536, which records raceFrame+1 in raceStatus[8] so the
        // gain below waits.
        if(boostLevel == 1)
        {
            if(objectRecords[9 + objectIndex] > 3072)
                objectRecords[9 + objectIndex] -= 48;
            if(objectRecords[9 + objectIndex] < 1536 && raceStatus[8] == 0)
                raceStatus[8] = raceFrame + 1;
            else
                objectRecords[15 + objectIndex] |= 0x400;
        } else
        if(objectRecords[9 + objectIndex] > 1632)
        {
            // Out of boost, speed above 1632 loses drive and decays 48 per call toward that level.
            objectRecords[15 + objectIndex] &= 0xfffffbff;
            objectRecords[9 + objectIndex] -= 48;
        }

        if(objectRecords[10 + objectIndex] != 0)
            objectRecords[10 + objectIndex]--;
        // Saved so landing is flagged only if the object was above ground before this call.
        int lastHeight = objectRecords[3 + objectIndex];
        // Gravity of 1536 per call on vertical velocity, which height then integrates.
        objectRecords[7 + objectIndex] -= 1536;
        objectRecords[3 + objectIndex] += objectRecords[7 + objectIndex];
        if(objectRecords[3 + objectIndex] < 0)
        {
            objectRecords[3 + objectIndex] = 0;
            // A bounce keeps 100/256 of the impact: -8000 gives 800000>>8 = 3125 and bounces
            // again, while -3000 gives 1171, under 1536, so the object settles and clears its
            // airborne flag.
            objectRecords[7 + objectIndex] = -(objectRecords[7 + objectIndex] * 100) >> 8;
            if(objectRecords[7 + objectIndex] < 1536)
            {
                objectRecords[7 + objectIndex] = 0;
                if(framesSinceLanding < 0)
                    framesSinceLanding = 0;
                objectRecords[15 + objectIndex] &= 0xffffffef;
            } else
            {
                framesSinceLanding = 1;
            }
            if(lastHeight != 0)
                objectRecords[15 + objectIndex] = objectRecords[15 + objectIndex] | 4;
        }
        // Object 0 being in the air marks this object airborne too.
        if(objectRecords[3] > 0)
            objectRecords[15 + objectIndex] = objectRecords[15 + objectIndex] | 0x10;
        // Speed changes only on the ground, and speedChange stays 0 when no force applies.
        if(objectRecords[3 + objectIndex] <= 0)
        {
            int speedChange = 0;
            if((objectRecords[15 + objectIndex] & 0x200) != 0)
            {
                // Braking at speed 2048 gives -1024/(8+1) = -113; the loss shrinks as speed grows.
                speedChange = -1024 / ((objectRecords[9 + objectIndex] >> 8) + 1);
            } else
            {
                if((objectRecords[15] & 0x20000) != 0)
                {
                    // Stopping decays more gently: speed 2048 gives -1024/65 = -15.
                    speedChange = -1024 / ((objectRecords[9 + objectIndex] >> 5) + 1);
                } else
                {
                    if((objectRecords[15 + objectIndex] & 0x400) != 0)
                    {
                        // Drive gain comes from driveGainTable indexed by object 0's forward
                        // velocity over 64, moved 16 entries down in boost when possible.
                        int frictionIndex = objectRecords[8] >> 6;
                        if(boostLevel == 1 && frictionIndex - 16 > 0)
                            frictionIndex -= 16;

                        // A pending raceStatus[8] stamp withholds the gain until raceFrame passes
                        // it, then clears itself.
                        if(raceStatus[8] > 0)
                        {
                            if(raceFrame > raceStatus[8])
                            {
                                speedChange = driveGainTable[frictionIndex];
                                raceStatus[8] = 0;
                            }
                        } else
                        {
                            speedChange = driveGainTable[frictionIndex];
                        }
                    }
                }
            }
            objectRecords[11 + objectIndex] = speedChange;
            objectRecords[9 + objectIndex] += speedChange;
            // Speed never goes below 0, and reaching 0 also drops drive.
            if(objectRecords[9 + objectIndex] < 0)
            {
                objectRecords[9 + objectIndex] = 0;
                objectRecords[11 + objectIndex] = 0;
                objectRecords[15 + objectIndex] &= 0xfffffbff;
            }
        }
        objectRecords[15 + objectIndex] &= 0xffffefff;
        // Equivalent to copying slot 12 into slot 13.
        objectRecords[13 + objectIndex] -= objectRecords[13 + objectIndex] - objectRecords[12 + objectIndex];
        // Heading bits from 8 up, masked to 0..511, pick the angle; speed times the table value
        // shifted down 16 gives lateral and forward velocity.
        objectRecords[6 + objectIndex] = (objectRecords[9 + objectIndex] * cosValue((objectRecords[13 + objectIndex] >> 8) & 0x1ff)) >> 16;
        objectRecords[8 + objectIndex] = (objectRecords[9 + objectIndex] * sinValue((objectRecords[13 + objectIndex] >> 8) & 0x1ff)) >> 16;
        // Forward motion over a cell drags the object sideways by the heightmap value times
        // forward velocity over 16.
        int slope = (segmentCurves[(objectRecords[4 + objectIndex] >> 16) % segmentCurves.length] * objectRecords[8 + objectIndex]) / 16;
        objectRecords[2 + objectIndex] -= slope;
        objectRecords[2 + objectIndex] += objectRecords[6 + objectIndex] << 2;
        objectRecords[5 + objectIndex] += objectRecords[8 + objectIndex];
        // Slot 5 never wraps; slot 4 is its copy wrapped into 0..length<<16, which holds while
        // slot 5 stays above -(length<<16).
        objectRecords[4 + objectIndex] = (objectRecords[5 + objectIndex] + (segmentCurves.length << 16)) % (segmentCurves.length << 16);
        // The lateral limit grows 128 per level, so roadWidth 10 allows ±10752, and velocity
        // toward the wall is zeroed there.
        if(objectRecords[2 + objectIndex] > 9472 + (roadWidth << 7))
        {
            objectRecords[2 + objectIndex] = 9472 + (roadWidth << 7);
            if(objectRecords[6 + objectIndex] > 0)
                objectRecords[6 + objectIndex] = 0;
        } else
        if(objectRecords[2 + objectIndex] < -(9472 + (roadWidth << 7)))
        {
            objectRecords[2 + objectIndex] = -(9472 + (roadWidth << 7));
            if(objectRecords[6 + objectIndex] < 0)
                objectRecords[6 + objectIndex] = 0;
        }
        // Past roadWidth*128-5120 from centre the edge flag is set and speed over 896 loses
        // 336/3072 of itself per call, so 3072 drops to 2736.
        if(Math.abs(objectRecords[2 + objectIndex]) > (roadWidth << 7) - 5120)
        {
            objectRecords[15 + objectIndex] |= 1;
            if(objectRecords[9 + objectIndex] > 896)
                objectRecords[9 + objectIndex] -= (336 * objectRecords[9 + objectIndex]) / 3072;
        }
    }

	/*
	 * Draws a game canvas and runs its menu and text-entry logic, with all state kept in public fields
	 * that the methods share. drawPlayer reads one 19-int record from objectRecords and projects two
	 * points from it. It picks a tilt frame from their height difference, then stacks body-part
	 * sprites, foot sprites and hand sprites. editName and updateMenuSelection read actionFlags each tick and
	 * return 128 when nothing was decided. When stateFrame and transitionPhase are both zero, they treat the
	 * call as a fresh entry and reset their state. updateMenuSelection rebuilds the title image through
	 * createTitleImage when dirty is 1, and drawTitle places that image according to titlePlacement.
	 *
	 * The game canvas.
	 */
	/**
	 * Draws an object.
	 */
	private void drawPlayer(int objectIndex){
		// Record start: for example, objectIndex 2 reads from index 38.
		int recordBase=objectIndex*19;
		// If this first projection fails, nothing is drawn, but the flag clearing at the end still
		// runs. The projX left by this call becomes aheadX, the comparison point for the tilt.
		if(projectPoint(objectRecords[recordBase+2]+(objectRecords[recordBase+12]>>3),objectRecords[recordBase+3],objectRecords[recordBase+4]+2048)){
			int aheadX=projX;
			//correct logical Z pos
			projectPoint(objectRecords[recordBase+2],objectRecords[recordBase+3],(objectRecords[recordBase+4]+0+segmentCurves.length*65536)%(segmentCurves.length*65536));
			// screenX is the first argument of every drawSprite below, and the values u2 to u11 and bodyY are
			// the second.
			int screenX=projX;
			int groundY=projGroundY;
			int u2,u3,u4,u5,u6,u7,u10,u11,bodyY;
			// Every part starts at the same base and is only nudged by the animation branches
			// below.
			u2=projY;
			u3=projY;
			u4=projY;
			u5=projY;
			u6=projY;
			u7=projY;
			u10=projY;
			u11=projY;
			bodyY=projY;
			// limit the height change and pick the tilt frame from it
			if(aheadX>screenX+18){
				aheadX=screenX+18;
			}else if(aheadX<screenX-18){
				aheadX=screenX-18;
			}
			// Worked example: screenX = 100 and aheadX = 85 give screenX - aheadX = 15, so tiltFrame becomes 2; aheadX = 115
			// gives -2.
			tiltFrame=0;
			if(screenX-aheadX>0){
				if(screenX-aheadX>=22){
					tiltFrame=4;
				}else if (screenX-aheadX>=18) {
					tiltFrame=3;
				}else if (screenX-aheadX>=12) {
					tiltFrame=2;
				}else if (screenX-aheadX>=6) {
					tiltFrame=1;
				}
			}else {
				if(aheadX-screenX>=22){
					tiltFrame=-4;
				}else if (aheadX-screenX>=18) {
					tiltFrame=-3;
				}else if (aheadX-screenX>=12) {
					tiltFrame=-2;
				}else if (aheadX-screenX>=6) {
					tiltFrame=-1;
				}
			}
			if(tiltFrame>4){
				tiltFrame=4;
			}
			if(tiltFrame<-4){
				tiltFrame=-4;
			}
			// Bit 18 is tested first, so with both side bits set, the frame is -5.
			if((objectRecords[recordBase+15]&262144)!=0){
				//side
				tiltFrame=-5;
			}else if ((objectRecords[recordBase+15]&524288)!=0) {
				tiltFrame=5;
			}
			// Each part's sprite base lies 11 above the previous one, so every part has one frame
			// for each tiltFrame from -5 to 5.
			drawSprite(screenX, groundY, 65541 + tiltFrame, graphics);
			lowSpeedPose = 1;
			steadyPose = 1;
			int speedLevel;
			// speedLevel keeps this value for the jitter branch below. For example, a field 9 value of 1536
			// gives speedLevel = 3, which clears lowSpeedPose.
			if((speedLevel=objectRecords[recordBase+9]>>9)>2){
				lowSpeedPose = 0;
			}
			// Only one of these three branches runs. A positive field 3 uses framesSinceJump, an
			// framesSinceLanding from 0 to 4 uses fixed offsets, and anything else uses random jitter
			// scaled by speedLevel.
			if (objectRecords[recordBase+3] > 0) {
				// animation frames for objectRecords[recordBase+3]
				if (framesSinceJump == 0) {
					u2++;
					u6++;
					bodyY = bodyY+2;
					u5 = u5+2;
					u3 = u3+2;
					u4 = u4+2;
				} else if (framesSinceJump == 1) {
					u2 = u2+2;
					u6 = u6+2;
					bodyY = bodyY+3;
					u5 = u5+3;
					u3 = u3+3;
					u4 = u4+3;
				} else if (framesSinceJump == 2) {
					u2 = u2+3;
					u6 = u6+3;
					bodyY = bodyY-2 + 4;
					u5 = u5-2 + 4;
					u3 = u3+4;
					u4 = u4+4;
				} else if (framesSinceJump >= 3) {
					u2 = u2+3;
					u6 = u6+3;
					bodyY = bodyY-2;
					u5 = u5-2;
				}
			} else if (framesSinceLanding >= 0 && framesSinceLanding < 5) {
				// animation frames for framesSinceLanding
				if (framesSinceLanding == 0) {
					u5++;
					bodyY++;
					u3++;
					u4++;

					lowSpeedPose = 1;
				} else if (framesSinceLanding == 1) {
					u5 = u5+2;
					bodyY++;
					u3 = u3+2;
					u4 = u4+2;
				} else if (framesSinceLanding == 2) {
					u5 = u5+4;
					bodyY = bodyY+2;
					u3 = u3+4;
					u4 = u4+4;
				}
			} else {
				if(speedLevel>2){
					steadyPose=0;
					// steadyPose drops to 0 only when bits 0 and 2 of the random value are both
					// clear.
					if((effectsRandom.nextInt()&5)!=0){
						steadyPose=1;
					}
				}else{
					steadyPose=1;
				}

				if(steadyPose==0){
					u5++;
					u3++;
					u4++;
					bodyY--;
				}
				if(speedLevel>0){
					// This reads absolute index 15, the flags of record 0, whatever objectIndex is.
					if((objectRecords[15]&512)!=0){
						u5++;
						u4--;
						u3--;
					}
				}
				if(speedLevel>3){
					// Java's % keeps the sign, so each term is -1, 0 or 1 and the part can move
					// either way. The else path uses &1 with speedLevel capped at 1, so it only ever raises
					// the value by 0 or 1.
					u2-=1*(effectsRandom.nextInt()%2);
					u6-=1*(effectsRandom.nextInt()%2);
				}else {
					if(speedLevel>1){
						speedLevel=1;
					}
					u2-=speedLevel*(effectsRandom.nextInt()&1);
					u6-=speedLevel*(effectsRandom.nextInt()&1);
				}
			}

			drawSprite(screenX, u11, 65552 + tiltFrame, graphics);
			drawSprite(screenX, u10, 65563 + tiltFrame, graphics);
			drawSprite(screenX, u5, 65574 + tiltFrame, graphics);
			// The side frames and the normal frames each come in two sprite ranges, chosen by
			// whether shownCharacter is 1.
			if(tiltFrame==5||tiltFrame==-5){
				//body
				if(shownCharacter==1){
					if(tiltFrame==-5){
						drawSprite(screenX, bodyY, 131110, graphics);
					}else{
						drawSprite(screenX, bodyY, 131111, graphics);
					}
				}else {
					if(tiltFrame==-5){
						drawSprite(screenX, bodyY, 196646, graphics);
					}else{
						drawSprite(screenX, bodyY, 196647, graphics);
					}
				}
			}else {
				if(raceFrame<0){
					if(shownCharacter==1){
						drawSprite(screenX, bodyY, 131099+countdownPoseFrame, graphics);
					}else {
						drawSprite(screenX, bodyY, 196635+countdownPoseFrame, graphics);
					}
				}
				if(raceFrame>=0){
					if(shownCharacter==1){
						drawSprite(screenX, bodyY, 131076+(animFrame)+leanFrame, graphics);
					}else {
						drawSprite(screenX, bodyY, 196612+(animFrame)+leanFrame, graphics);
					}
				}
			}

			if(shownCharacter==0){
				//body
				if(tiltFrame==-5||tiltFrame==5){
					if(tiltFrame==-5){
						if(objectRecords[9]>0){
							drawSprite(screenX, bodyY, 196713+(elapsed&1), graphics);
						}else {
							drawSprite(screenX, bodyY, 196713, graphics);
						}
					}else{
						if(objectRecords[9]>0){
							drawSprite(screenX, bodyY, 196715+(elapsed&1), graphics);
						}else {
							drawSprite(screenX, bodyY, 196715, graphics);
						}
					}
				}else{
					if(raceFrame<0){
						drawSprite(screenX, bodyY, 196702+countdownPoseFrame, graphics);
					}else {
						if(objectRecords[9]>0){
							// With field 9 of record 0 positive, elapsed parity adds 0 or 9 to the
							// frame, so it alternates between two frame sets.
							drawSprite(screenX, bodyY, 196652+(9*(elapsed&1))+(animFrame<<1)+leanFrame, graphics);
						}else {
							drawSprite(screenX, bodyY, 196652+(animFrame<<1)+leanFrame, graphics);
						}
					}
				}
			}

			// Starting from 0, countdownPoseFrame reaches 10 after about 20 calls, since it steps only on
			// odd elapsed values, and then holds.
			if(raceFrame<0){
				if(countdownPoseFrame<10&&(elapsed&1)!=0)countdownPoseFrame++;
			}

			drawSprite(screenX, u7, 65585 + tiltFrame, graphics);
			drawSprite(screenX, u3, 65596 + tiltFrame, graphics);
			if((objectRecords[15]&512)!=0){
				drawSprite(screenX, u4, 65607 + tiltFrame, graphics);
			}
			// blink mask: the higher the value, the more often the alternate frames show
			int blinkMask=0;
			// For example, field 9 = 256 gives speedLevel = 2 and a mask of 2, so each frame set shows for
			// two ticks in turn. With speedLevel = 0 the mask is 0, the test is always true, and the first
			// set always shows.
			if((speedLevel=objectRecords[recordBase+9]>>7)>3){
				speedLevel=3;
			}
			if(speedLevel!=0)blinkMask=1<<(3-speedLevel);
			if((elapsed&blinkMask)==blinkMask){
				drawSprite(screenX, u6, 65618 + tiltFrame, graphics);
				drawSprite(screenX, u2, 65640 + tiltFrame, graphics);
			}else {
				drawSprite(screenX, u6, 65629 + tiltFrame, graphics);
				drawSprite(screenX, u2, 65651 + tiltFrame, graphics);
			}

			int rightFootOffset = 0;
			int leftFootOffset = 0;
			int leftHandY = 0;
			int rightFootY = 0;
			int leftFootY = 0;
			int leftHandX = 0;
			int rightFootX = 0;
			int leftFootX = 0;
			int rightFootIndex = 65657;
			int leftFootIndex = 65657;
			// Anchors are taken from sprite offsets. For a non-negative tilt the left parts use
			// the sprite's left edge and the right foot its right edge, and a negative tilt swaps
			// them. Each y is the bottom of the part's sprite.
			if(raceFrame>=0){
				//equip
				int partSprite=65618+tiltFrame;
				if(tiltFrame>=0){
					leftFootX=screenX-getSpriteAnchorX(partSprite);
				}else {
					leftFootX=screenX-getSpriteAnchorX(partSprite)+getSpriteWidth(partSprite);
				}
				leftFootY=u6-getSpriteAnchorY(partSprite)+getSpriteHeight(partSprite);
				partSprite=65640+tiltFrame;
				if(tiltFrame>=0){
					rightFootX=screenX-getSpriteAnchorX(partSprite)+getSpriteWidth(partSprite);
				}else {
					rightFootX=screenX-getSpriteAnchorX(partSprite);
				}
				rightFootY=u2-getSpriteAnchorY(partSprite)+getSpriteHeight(partSprite);
				partSprite=65552+tiltFrame;
				if(tiltFrame>=0){
					leftHandX=screenX-getSpriteAnchorX(partSprite);
				}else {
					leftHandX=screenX-getSpriteAnchorX(partSprite)+getSpriteWidth(partSprite);
				}
				leftHandY=u11-getSpriteAnchorY(partSprite)+getSpriteHeight(partSprite);
				// this sprite's anchor is queried but its values are not used
				partSprite=65563+tiltFrame;
				if(tiltFrame>=0){
					getSpriteAnchorX(partSprite);
				}else {
					getSpriteAnchorX(partSprite);
					getSpriteWidth(partSprite);
				}
				getSpriteAnchorY(partSprite);
				getSpriteHeight(partSprite);
				// A locked foot uses its own sprite pair. Its offset is the full sprite height
				// when field 9 of record 0 is zero, and 0 otherwise. An unlocked foot subtracts
				// field 8 >> 6 from the height, and the result is clamped to zero below.
				if((objectRecords[recordBase+15]&(1<<5))!=0){
					//lock left foot
					leftFootIndex=65667+(elapsed&1);
					if(objectRecords[9]==0){
						leftFootOffset=getSpriteHeight(leftFootIndex);
					}else{
						leftFootOffset=0;
					}
				}else{
					leftFootIndex=(levelTheme==2?65662:65657)+(elapsed&1);
					leftFootOffset=getSpriteHeight(leftFootIndex)-(objectRecords[8]>>6);
				}
				if((objectRecords[recordBase+15]&(1<<6))!=0){
					//lock right foot
					rightFootIndex=65667+(elapsed&1);
					if(objectRecords[9]==0){
						rightFootOffset=getSpriteHeight(rightFootIndex);
					}else{
						rightFootOffset=0;
					}
				}else{
					rightFootIndex=(levelTheme==2?65662:65657)+(elapsed&1);
					rightFootOffset=getSpriteHeight(rightFootIndex)-(objectRecords[8]>>6);
				}
				if((objectRecords[recordBase+15]&(1<<18))!=0){
					rightFootOffset=getSpriteHeight(rightFootIndex);
				}
				if((objectRecords[recordBase+15]&(1<<19))!=0){
					leftFootOffset=getSpriteHeight(leftFootIndex);
				}
				if(rightFootOffset<0){
					rightFootOffset=0;
				}
				if(leftFootOffset<0){
					leftFootOffset=0;
				}
			}

			// With a negative tilt the sprites swap anchors, so the right-foot position gets the
			// left-foot sprite. The hand sprite is drawn only when tiltFrame is non-zero.
			if(raceFrame>=0&&objectRecords[3]<=0){
				if(tiltFrame>=0){
					drawSpriteCropped(rightFootX, rightFootY+rightFootOffset, rightFootIndex+2, graphics,backGraphics, 0, rightFootOffset, 0xFF, 0xFF);
				}else{
					drawSpriteCropped(rightFootX, rightFootY+leftFootOffset, leftFootIndex, graphics,backGraphics, 0, leftFootOffset, 0xFF, 0xFF);
				}
				if(tiltFrame>=0){
					drawSpriteCropped(leftFootX, leftFootY+leftFootOffset, leftFootIndex, graphics,backGraphics, 0, leftFootOffset, 0xFF, 0xFF);
				}else{
					drawSpriteCropped(leftFootX, leftFootY+rightFootOffset, rightFootIndex+2, graphics,backGraphics, 0, rightFootOffset, 0xFF, 0xFF);
				}
				if(tiltFrame>0){
					drawSpriteCropped(leftHandX, leftHandY+leftFootOffset, leftFootIndex, graphics,backGraphics, 0, leftFootOffset, 0xFF, 0xFF);
				}else if(tiltFrame<0){
					drawSpriteCropped(leftHandX, leftHandY+rightFootOffset, rightFootIndex+2, graphics,backGraphics, 0, rightFootOffset, 0xFF, 0xFF);
				}
			}
			// Once blinkTimer reaches zero, bits 18 and 19 are cleared each call, which ends the
			// side pose set in the record flags.
			if(blinkTimer>0){
				blinkTimer--;
			}else{
				objectRecords[recordBase+15]&=~0xc0000;
			}
		}
		// This clears bits 5 and 6 of record 0's flags, the foot locks, on every call, even when
		// projection failed.
		objectRecords[15]&=~96;
	}

	/**
	 * Releases image.
	 */
	private void releaseTitleImage(){
		// Drops the title image reference so drawTitle falls back to centring by titleHeight, then
		// asks the VM to collect.
		titleImage=null;
		System.gc();
	}

	/**
	 * Handles key input.
	 */
	private int editName( char initialName[], int nameLength ){
		// The else branch is the fresh-entry case. It copies nameLength chars of initialName into a new
		// nameBuffer and parks the previous activeLayout in savedKeyLayout so a confirm can restore it.
		if (stateFrame != 0 || transitionPhase != 0) {
			// Inputs cursor position and character indexes.
			if(actionFlags!=0){
				lastKeyFrame = stateFrame;
				// Sets new character.
				if (lastKey >= KEY_NUM0 && lastKey <= KEY_NUM9) {
					char[] keyLetters = getTextChunk(65544 + (lastKey - KEY_NUM0));

					if (lastDigitKey != lastKey) {
						if (lastDigitKey != 0 && cursor < nameLength - 1)
							cursor++;

						keyRepeatCount = 0;
						lastDigitKey = lastKey;
					}
					nameBuffer[cursor] = keyLetters[keyRepeatCount
							% keyLetters.length];
					return 0;
				}

				// Inputs key's validation.
				lastDigitKey = 0;
				// A confirm (bit 16) clears the key queue, restores the parked layout and returns
				// 1. Other handled paths return 0.
				if ((actionFlags & 16) != 0) {
					clearKeyQueue();
					activeLayout = savedKeyLayout;
					return 1;
				} else {
					// Sets new cursor position.
					if (cursor > 0 && (actionFlags & 1) != 0)
						cursor--;
					if (cursor < nameLength - 1 && (actionFlags & 2) != 0)
						cursor++;
					// Bits 4 and 8 step the current character through one shared set. Exactly 4
					// nets -1 and otherwise +1, wrapping at both ends. A character not in the set
					// goes to index 0 forwards, or from -1 + 1 - 2 = -2 to the last entry
					// backwards.
					if ((actionFlags & 12) != 0) {
						// Sets new character.
						final char[] nameLetters = getTextChunk(65543);
						int letterIndex = new String(nameLetters).indexOf(
								nameBuffer[cursor]);
						letterIndex++;
						if (actionFlags == 4)
							letterIndex -= 2;
						if (letterIndex >= nameLetters.length)
							letterIndex = 0;
						if (letterIndex < 0)
							letterIndex = nameLetters.length - 1;
						nameBuffer[cursor] = nameLetters[letterIndex];
						return 0;
					}
				}
			}else{
				// More than 15 ticks without a key after a digit commits that character and moves
				// to the next slot.
				if (stateFrame-lastKeyFrame>15&&cursor<nameLength-1&&lastDigitKey!=0){
					lastDigitKey=0;
					keyRepeatCount=0;
					cursor++;
				}
			}
		} else {
			// Not ready.
			lastKeyFrame = 0;
			cursor = 0;
			nameBuffer = new char[nameLength];
			System.arraycopy(initialName, 0, nameBuffer, 0, nameLength);
			if (activeLayout != nameEntryKeyLayout) {
				clearKeyQueue();
				savedKeyLayout = activeLayout;
				activeLayout = nameEntryKeyLayout;
			}
			return 0;
		}
		return 128;
	}

	/**
	 * Draws time.
	 */
	private void drawTime( int x, int y, int time ){
		// time appears to be counted in tenths. For example, 1234 gives tenths = 4, and time becomes
		// 123 whole units, so secondsInMinute = 3, secondOnes = 3, secondTens = 0, minutes = 2, minuteOnes = 2 and minuteTens = 0.
		int tenths   = time%10;
		time /= 10;

		if( tenths>10 ){
			tenths/=10;
		}

		int secondsInMinute   = time%60;
		int secondOnes  = secondsInMinute%10;
		int secondTens  = secondsInMinute/10;
		int minutes   = time/60;
		int minuteOnes  = minutes%10;
		int minuteTens  = minutes/10;
		int minuteHundreds  = minutes/100;

		// From 100 minutes up, every shown digit is forced to 9.
		if( minuteHundreds != 0 ){
			minuteTens = minuteOnes = secondTens = tenths = secondOnes = 9;
		}

		// Sprites are placed right to left, 7 pixels apart. There is only a 4-pixel step before
		// the separator frame 13, and frame 12 sits between tenths and secondOnes.
		x -= 7;
		drawSprite( x, y, 13<<16, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+tenths, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+12, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+secondOnes, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+secondTens, graphics );
		x -= 4;
		drawSprite( x, y, (13<<16)+13, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+minuteOnes, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+minuteTens, graphics );
	}

	/**
	 * Renders a text chunk into the title image.
	 */
	private void createTitleImage(int textId,int width,int maxHeight){
		// Sets calculation.
		int textHeight;

		// The first layoutText pass, with no Graphics, is used only for its return value. That
		// value plus 4 sets the image height.
		setFont(null, 0, 0, 0);
		setTextLayout(8, 0xB8B8DE, 0x313170, 0, width-3-2, maxHeight, textPage);
		textHeight=layoutText(getTextChunk(textId), 0, 0, 17, 5);
		textHeight += 4;
		// Creates title image.
		titleImage = Image.createImage( width, textHeight );
		Graphics ig;
		(ig=titleImage.getGraphics()).setColor(0);
		ig.fillRect( 0, 0, width, textHeight );
		// Draws title.
		int middleY = textHeight>>1;
		setFont(ig, 0, 0, 0);
		layoutText( getTextChunk(textId), width>>1, middleY, 17, 7 );
		// nextTextPage takes whatever overflow the second layout reports, and titleHeight records
		// the final image height that drawTitle centres on.
		nextTextPage=getNextPageStart();
		titleHeight = textHeight;
		dirty=0;
	}

	/**
	 * Draws title.
	 */
	private void drawTitle(){
		int titleY=0;
		if( titleImage != null ){
			// The 13 extra rows make the bottom-aligned cases sit above the bottom margin. For
			// example, a 20-pixel image gives 128 - 8 - 33 = 87.
			int imgH=titleImage.getHeight()+13;
			switch( titlePlacement ){
				case -4:
					titleY=screenHeight-8-imgH;
					break;
				case -3:
					titleY=0;
					break;
				case -2:
					titleY=screenHeight-8-imgH;
					break;
				case -1:
					// Shift binds looser than minus, so this is (screenHeight - 8 - titleHeight)
					// >> 1. A 40-pixel title gives 40.
					titleY=screenHeight-8-titleHeight >> 1;
					break;
				default:
					titleY=titlePlacement;
					break;
			}
			// Draws title image.
			int titleX=128 - titleImage.getWidth() >> 1;
			graphics.drawImage( titleImage, titleX, titleY, 0 );
			// borderY and imageHeight record where the image landed, for use outside this method.
			borderY=titleY;
			imageHeight=titleImage.getHeight();
		} else{
			titleY=screenHeight-8-titleHeight >> 1;
		}
		// Draws top and bottom arrows.
		if( screenId != 23 && transitionPhase==1 && screenId != 25 && menuEntryCount>1 ){
			drawSprite( 64, titleY - 3 - ( ( stateFrame>>2 )&1 ), 240<<12|2, graphics );
			drawSprite( 64, titleY + titleHeight + ( ( stateFrame>>2 )&1 ), 240<<12|3, graphics );
		}
	}

	/**
	 * Updates menu functions.
	 */
	private int updateMenuSelection( int[] entryTextIds, int entryOffset,int entryCount){
		if(stateFrame==0&&transitionPhase==0){
			// On a fresh entry the per-screen selection saved in savedSelections is restored.
			selection = savedSelections[screenId];
		}
		// Creates menu image.
		if( dirty == 1 ){
			titlePlacement = -2;
			// Creates title image.
			createTitleImage(entryTextIds[selection + entryOffset], 128, 0);
			textPage=0;
			dirty = 0;
		}
		menuEntryCount=entryCount;
		if( transitionPhase == 1 ){
			// Screen 25 steps with bits 1 and 2, while other screens use bits 8 and 4. Bit 128
			// returns -1, and bit 16 returns the absolute index.
			switch( screenId ){
			case 25:
				if( ( actionFlags&128 )!=0 ){
					return -1;
				}else if( ( actionFlags&1 )!=0 ){
					selection += 1;
					dirty = 0;
				}else if( ( actionFlags&2 )!=0 ){
					selection -= 1;
					dirty = 0;
				} else if( ( actionFlags&16 )!=0 ){
					return selection+entryOffset;
				}
				break;
			default:
				if( ( actionFlags&128 )!=0 ){
					return -1;
				} else if( ( actionFlags&8 )!=0 ){
					selection += 1;
					dirty = 0;
				}else if( ( actionFlags&4 )!=0 ){
					selection -= 1;
					dirty = 0;
				}else if( ( actionFlags&16 )!=0 ){
					return selection+entryOffset;
				}
			}
			// Each call moves at most one step, so wrapping from -1 to entryCount - 1, and from
			// entryCount to 0, covers every case.
			if( selection < 0 ){
				selection = menuEntryCount - 1;
			}
			if( selection == menuEntryCount ){
				selection = 0;
			}
		}
		return 128;
	}

    // Draws the 64x48 picture for the given index into languageImage.
    private void drawLanguageFlag(int languageIndex) {
        if (this.languageImage == null) {
            this.languageImage = Image.createImage(64, 48);
        }
        Graphics gfx = this.languageImage.getGraphics();

        if (languageIndex == 0) {
            gfx.setColor(255);
            gfx.fillRect(0, 0, 64, 48);
            gfx.setColor(16777215);
            for (int i = 8; i > 0; i--) {
                gfx.drawLine(0, i, 64 - i, 48);
            }
            for (int i = 0; i < 8; i++) {
                gfx.drawLine(i, 0, 64, 48 - i);
            }
            for (int i = 8; i > 0; i--) {
                gfx.drawLine(64 - i, 0, 0, 48 - i);
            }
            for (int i = 0; i < 8; i++) {
                gfx.drawLine(64, i, i, 48);
            }
            gfx.setColor(16711680);
            for (int i = 3; i > 0; i--) {
                gfx.drawLine(0, i, 64 - i, 48);
            }
            for (int i = 0; i < 3; i++) {
                gfx.drawLine(i, 0, 64, 48 - i);
            }
            for (int i = 3; i > 0; i--) {
                gfx.drawLine(64 - i, 0, 0, 48 - i);
            }
            for (int i = 0; i < 3; i++) {
                gfx.drawLine(64, i, i, 48);
            }
            gfx.setColor(16777215);
            gfx.fillRect(0, 18, 64, 12);
            gfx.fillRect(24, 0, 16, 48);
            gfx.setColor(16711680);
            gfx.fillRect(0, 21, 64, 6);
            gfx.fillRect(28, 0, 8, 48);
        } else if (languageIndex == 1 || languageIndex == 4) {
            gfx.setColor(16777215);
            gfx.fillRect(0, 0, 64, 48);
            gfx.setColor(languageIndex == 1 ? 255 : 3184406);
            gfx.fillRect(0, 0, 21, 48);
            gfx.setColor(16711680);
            gfx.fillRect(43, 0, 32, 48);
        } else if (languageIndex == 2) {
            gfx.setColor(16711680);
            gfx.fillRect(0, 0, 64, 48);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 64, 16);
            gfx.setColor(16776960);
            gfx.fillRect(0, 32, 64, 16);
        } else if (languageIndex == 3) {
            gfx.setColor(16776960);
            gfx.fillRect(0, 0, 64, 48);
            gfx.setColor(16711680);
            gfx.fillRect(0, 0, 64, 12);
            gfx.fillRect(0, 36, 64, 12);
            drawSprite(21, 24, 1441792, gfx);
        }

        gfx.setColor(0);
        gfx.drawRect(0, 0, 63, 47);
        System.gc();
    }

    private void resetSaveState() {
        this.world = 0;
        this.levelInWorld = 0;
        this.tutorialShown = 0;
        this.nameFlag = 1;
    }

    // Maps a letter, digit or '.' to its glyph index in the font; anything else maps to 0.
    private static char toFontIndex(char c) {
        if ('A' <= c && c <= 'Z') {
            return (char)(c - 65 + 16);
        }
        if ('0' <= c && c <= '9') {
            return (char)(c - 48 + 6);
        }
        return c == '.' ? '\u0005' : '\0';
    }

    private void resetRecords() {
        this.unlockedWorld = 0;
        this.world = 0;
        this.levelInWorld = 0;
        this.savedCharacter = 0;
        this.allUnlocked = 0;
        this.nameFlag = 1;
        this.helpPage = 0;
        for (int i = 0; i < 39; i++) {
            this.levelRecordTimes[i] = 99999;
        }
        for (int i = 0; i < 12; i++) {
            this.worldRecordTimes[i] = 99999;
        }
        int shift = 0;
        for (int i = 0; i < 117; i++) {
            this.highScoreNames[i] = toFontIndex(this.letterSource[(i + shift) % 27]);
            if (i == 27) {
                shift += 3;
            }
        }
        for (int i = 0; i < 36; i++) {
            this.worldRecordNames[i] = toFontIndex(this.letterSource[(i + shift) % 27]);
            if (i == 27) {
                shift += 3;
            }
        }
        for (int i = 0; i < 3; i++) {
            this.playerName[i] = 'A';
        }
    }

    // Copies the requested section into saveData and writes it to the "S0" record.
    private void saveGame(int section) {
        if (section == 0) {
            this.saveData[5] = (byte)this.soundOn;
            this.saveData[6] = this.language;
        } else if (section == 1) {
            this.saveData[7] = this.tutorialShown;
            this.saveData[8] = (byte)this.allUnlocked;
            this.saveData[10] = (byte)this.world;
            this.saveData[9] = (byte)this.unlockedWorld;
            this.saveData[11] = (byte)this.levelInWorld;
            this.saveData[12] = (byte)this.savedCharacter;
            for (int i = 0; i < 3; i++) {
                this.saveData[13 + i] = (byte)this.playerName[i];
            }
            for (int i = 0; i < 117; i++) {
                this.saveData[220 + i] = (byte)this.highScoreNames[i];
            }
            for (int i = 0; i < 36; i++) {
                this.saveData[337 + i] = (byte)this.worldRecordNames[i];
            }
            for (int i = 0; i < 39; i++) {
                writeIntLE(this.levelRecordTimes[i], this.saveData, 16 + i * 4);
            }
            for (int i = 0; i < 12; i++) {
                writeIntLE(this.worldRecordTimes[i], this.saveData, 172 + i * 4);
            }
            this.saveData[373] = this.helpPage;
            this.saveData[375] = 0;
            this.saveData[374] = this.nameFlag;
        } else if (section == 2) {
            this.saveData[375] = 1;
        }
        writeIntLE(376, this.saveData, 0);
        String recordName = "S0";
        if (saveRecord(recordName, 0, 376, this.saveData) != 376) {
            // Incomplete write: store an empty header instead.
            writeIntLE(0, this.saveData, 0);
            saveRecord(recordName, 0, 4, this.saveData);
        }
    }

    private void applySaveData() {
        if (this.saveData[375] == 0) {
            this.helpPage = this.saveData[373];
            this.playerName = null;
            this.levelRecordTimes = null;
            this.worldRecordTimes = null;
            this.highScoreNames = null;
            this.worldRecordNames = null;
            this.levelRecordTimes = new int[39];
            this.worldRecordTimes = new int[12];
            this.highScoreNames = new char[117];
            this.worldRecordNames = new char[36];
            this.playerName = new char[3];
            this.tutorialShown = this.saveData[7];
            this.allUnlocked = this.saveData[8];
            this.unlockedWorld = this.saveData[9];
            this.world = this.saveData[10];
            this.levelInWorld = this.saveData[11];
            this.savedCharacter = this.saveData[12];
            for (int i = 0; i < 3; i++) {
                this.playerName[i] = (char)this.saveData[13 + i];
            }
            for (int i = 0; i < 117; i++) {
                this.highScoreNames[i] = (char)this.saveData[220 + i];
            }
            for (int i = 0; i < 36; i++) {
                this.worldRecordNames[i] = (char)this.saveData[337 + i];
            }
            for (int i = 0; i < 39; i++) {
                this.levelRecordTimes[i] = readIntLE(this.saveData, 16 + i * 4);
            }
            for (int i = 0; i < 12; i++) {
                this.worldRecordTimes[i] = readIntLE(this.saveData, 172 + i * 4);
            }
            this.helpPage = this.saveData[373];
            this.nameFlag = this.saveData[374];
            return;
        }
        resetSaveState();
    }

    // Loads the "S0" record, or creates a fresh one when it is missing or has the wrong size.
    private void loadSave() {
        byte[] record = loadRecord("S0", 0);
        if (record != null && readIntLE(record, 0) == 376) {
            this.soundOn = record[5];
            this.language = record[6];
            for (int i = 0; i < 376; i++) {
                this.saveData[i] = record[i];
            }
            applySaveData();
            return;
        }
        this.soundOn = 1;
        for (int i = 0; i < 376; i++) {
            this.saveData[i] = 0;
        }
        resetRecords();
        this.saveData[375] = 1;
        saveGame(1);
    }

    private void initData() {
        this.savedSelections = new int[29];
        this.titleImage = null;
        this.saveData = new byte[376];
        this.levelRecordTimes = null;
        this.worldRecordTimes = null;
        this.highScoreNames = null;
        this.worldRecordNames = null;
        this.playerName = null;
        this.levelRecordTimes = new int[39];
        this.worldRecordTimes = new int[12];
        this.highScoreNames = new char[117];
        this.worldRecordNames = new char[36];
        this.playerName = new char[3];
        this.nameScratch = new char[3];
        loadSave();
        ensureBank(13);
        ensureBank(0);
        this.stateFlagTable = new int[28];
        InputStream stream = openResource("D0");
        skipBytes(stream, 0);
        readInts(stream, this.stateFlagTable, 0, 28);
        closeStream(stream);
    }

    private void paintBackground(int height) {
        this.graphics.setColor(15916390);
        this.graphics.fillRect(0, 0, 128, height);
        if ((this.stateFlags & 4) == 0) {
            setClipRect(0, 0, screenWidth, screenHeight - 8);
            this.graphics.setClip(0, 0, screenWidth, screenHeight - 8);
            // Scrolling offset of the tiled pattern, wraps after 64 steps.
            if (this.backgroundScroll < 64) {
                this.backgroundScroll = this.backgroundScroll + 1;
            } else {
                this.backgroundScroll = 0;
            }
            for (int x = -64; x < screenWidth; x += 64) {
                for (int y = 0; y < screenHeight + 64; y += 64) {
                    drawSprite(x + this.backgroundScroll, y - this.backgroundScroll, 1179648 + (x & 1), this.graphics);
                }
            }
            setClipRect(0, 0, screenWidth, height);
            this.graphics.setClip(0, 0, screenWidth, height);
        }
    }

	/*
	 * Runs the menu side of a game canvas as a per-frame state machine: updateMenu is called once per
	 * frame, draws the screen picked by the integer screenId field and reacts to the actionFlags bitmask.
	 * A screen asks for a change by setting nextScreen. The change takes effect one frame later,
	 * through a leaving phase, and at that point previousScreen is recorded and the screen's selection
	 * is stored in savedSelections. Fields such as selection, messageId, confirmTargetScreen, textArgs and
	 * the score arrays are shared between screens and carry choices from one to the next. Reaching
	 * screenId 0 releases the menu resources and hands control to releaseTitleImage.
	 */
	// Runs one frame of the menu screens and switches between them
	private void updateMenu()
	{
		// Menu screens run at 83 ms per frame whatever delay gameplay used.
		frameTime = 83L;
		boolean entering = false;
		// A zero tick count forces the current screen to be treated as freshly entered.
		if (elapsed == 0)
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
				dirty = 1;
				// Flags are reloaded on entry because the shared clearing steps just below change
				// stateFlags for some screens.
				stateFlags = stateFlagTable[screenId];
			}
			// Input opens one frame after entry and any key still held from the previous screen is
			// cleared first, so a single press does not act on two screens.
			if (stateFrame == 1)
			{
				clearKeyQueue();
				transitionPhase = 1;
				actionFlags = 0;
			}
		}
		else if (transitionPhase == 2)
		{
			// While leaving, keys are discarded so the old screen cannot react again on its last
			// frame.
			actionFlags = 0;
		}
		if (entering && (screenId == 22 || screenId == 15))
		{
			ensureBank(18);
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
		setClipRect(0, 0, screenWidth, viewHeight);
		graphics.setClip(0, 0, screenWidth, viewHeight);
		paintBackground(viewHeight);
		if (screenId != 17 && (stateFlags & 1) != 0)
		{
			drawSprite(screenWidth >> 1, 10, 1179649, graphics);
		}

		if (screenId == 1)
		{
			// Splash screens
			if (entering)
			{
				// The 2000 ms timer starts on entry and restarts for each splash image.
				ensureBank(19);
				splashStartTime = System.currentTimeMillis();
			}
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Each image shows for at least 2000 ms; after images 0 and 1 splashIndex reaches 2,
			// and the next frame loads resources and moves to language selection.
			if (splashIndex == 2)
			{
				ensureBank(15);
				ensureBank(18);
				splashIndex = 0;
				nextScreen = 17;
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
		else if (screenId == 2)
		{
			// Title screen
			if (entering)
			{
				releaseBank(19);
				ensureBank(17);
				setText(getTextChunk(1), null);
			}
			if (entering)
			{
				soundPlayer.load(0);
				soundPlayer.play(0, 0, soundOn, 1);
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
			if ((actionFlags & 0x10) != 0 && transitionPhase == 1)
			{
				soundPlayer.stop(0);
				soundPlayer.release();
				nextScreen = 3;
			}
		}
		else if (screenId == 17)
		{
			// Language selection
			if (transitionPhase == 0 && stateFrame == 0)
			{
				// The list starts on the language now in use.
				selection = language;
				ensureBank(22);
				setText(getTextChunk(3), null);
			}
			if (stateFrame == 0)
			{
				drawLanguageFlag(selection);
				menuEntryCount = 5;
				titleImage = languageImage;
				titleHeight = 48;
			}
			if (transitionPhase == 1)
			{
				// Up and down wrap over five entries (0 to 4): 0 going up becomes 4, and 4 going
				// down becomes 0.
				if (actionFlags == 4)
				{
					if (--selection < 0)
					{
						selection = 4;
					}
					// Setting -1 makes the end-of-frame increment give 0, so the next frame
					// redraws the language image with the new choice.
					stateFrame = -1;
				}
				else if (actionFlags == 8)
				{
					if (++selection == 5)
					{
						selection = 0;
					}
					stateFrame = -1;
				}
				else if ((actionFlags & 0x10) != 0)
				{
					// The chosen language is applied and saved; from the options screen (screenId 5)
					// the menu returns there, otherwise it continues to the sound question.
					languageImage = null;
					language = (byte) selection;
					setLanguage(language);
					saveGame(0);
					nextScreen = 21;
					releaseBank(22);
					if (previousScreen == 5)
					{
						nextScreen = 5;
					}
				}
			}
		}
		else if (screenId == 20 || screenId == 21)
		{
			// Sound on / off question
			if (stateFrame == 0 && transitionPhase == 0)
			{
				// States 20 and 21 show the same question; 20 returns to the options screen and 21
				// goes on to the title.
				setText(getTextChunk(5), getTextChunk(6));
			}
			menuResult = updateMenuSelection(getMenuEntries(20), 0, getMenuEntries(20).length);
			// Mask 0x90 catches either soft key; the back bit turns sound off, and the confirm bit
			// alone leaves soundOn at 1.
			if ((actionFlags & 0x90) != 0)
			{
				soundOn = (actionFlags & 0x80) != 0 ? 0 : 1;
				if (screenId == 20)
				{
					nextScreen = 5;
				}
				else if (screenId == 21)
				{
					nextScreen = 2;
				}
				saveGame(0);
			}
		}
		else if (screenId == 3)
		{
			// Main menu, with an extra entry when a link is set
			int menuIndex = 0;
			// With a link set, menu 1 is used, which adds a link entry at index 1 and moves the
			// play-modes, options, info and exit choices one index up, so each branch below uses
			// different numbers.
			if (moreGamesUrl != null)
			{
				menuIndex = 1;
			}
			if (entering)
			{
				releaseBank(17);
				setText(getTextChunk(3), null);
			}
			menuResult = updateMenuSelection(getMenuEntries(menuIndex), 0, getMenuEntries(menuIndex).length);
			if (actionFlags != 0)
			{
				// Each new press is checked against the next code in order; any other key resets
				// progress to 0, so for example 2,4,2 ends at progress 0 and not 1.
				if (lastKey == cheatCode[cheatProgress])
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
					nextScreen = 4;
					applySaveData();
				}
				else if (menuResult == 2)
				{
					nextScreen = 6;
				}
				else if (menuResult == 1)
				{
					nextScreen = 5;
				}
				else if (menuResult == 3)
				{
					// Exit first asks for confirmation: screenId 15 shows messageId and on confirm
					// goes to confirmTargetScreen 27.
					messageId = 65593;
					nextScreen = 15;
					confirmTargetScreen = 27;
				}
			}
			else if (menuResult == 0)
			{
				nextScreen = 4;
				applySaveData();
			}
			else if (menuResult == 1)
			{
				if (moreGamesUrl != null)
				{
					try
					{
						// running is cleared before the platform request, and any exception from
						// the request is ignored.
						midlet.running = 0;
						((MIDlet) midlet).platformRequest(moreGamesUrl);
					}
					catch (Exception ignored)
					{
					}
				}
			}
			else if (menuResult == 3)
			{
				nextScreen = 6;
			}
			else if (menuResult == 2)
			{
				nextScreen = 5;
			}
			else if (menuResult == 4)
			{
				messageId = 65593;
				nextScreen = 15;
				confirmTargetScreen = 27;
			}
		}
		else if (screenId == 4)
		{
			if (entering)
			{
				setText(getTextChunk(3), getTextChunk(4));
			}
			menuResult = updateMenuSelection(getMenuEntries(2), 0, getMenuEntries(2).length);
			// updateMenuSelection returns -1 for back, and every screen treats it by going to the parent
			// screen.
			if (menuResult == -1)
			{
				nextScreen = 3;
			}
			else if (menuResult == 1)
			{
				careerMode = 1;
				applySaveData();
				// In mode 1 a set nameFlag sends the player to character selection first;
				// otherwise the level start menu opens directly.
				if (nameFlag == 1)
				{
					nextScreen = 25;
				}
				else
				{
					nextScreen = 12;
				}
			}
			else if (menuResult == 0)
			{
				careerMode = 0;
				nextScreen = 25;
			}
			else if (menuResult == 2)
			{
				nextScreen = 7;
			}
		}
		else if (screenId == 12)
		{
			if (entering)
			{
				setText(getTextChunk(3), getTextChunk(4));
			}
			// Entry 0 starts at the saved position after applySaveData; entry 1 goes to a confirmation
			// that resets progress.
			menuResult = updateMenuSelection(getMenuEntries(8), 0, getMenuEntries(8).length);
			if (menuResult == -1)
			{
				nextScreen = 4;
			}
			else if (menuResult == 0)
			{
				applySaveData();
				nextScreen = 23;
			}
			else if (menuResult == 1)
			{
				nextScreen = 13;
			}
		}
		else if (screenId == 13)
		{
			if (entering)
			{
				setText(getTextChunk(5), getTextChunk(6));
			}
			createTitleImage(65582, screenWidth, screenHeight - 8 - 8);
			if ((actionFlags & 0x80) != 0)
			{
				nextScreen = 12;
			}
			if ((actionFlags & 0x10) != 0)
			{
				// resetSaveState runs only on confirm, and the player then picks a character
				// again.
				resetSaveState();
				nextScreen = 25;
			}
		}
		else if (screenId == 15)
		{
			// Yes / no confirmation
			if (entering)
			{
				setText(getTextChunk(5), getTextChunk(6));
				savedSelections[screenId] = 0;
			}
			// The message is drawn only when dirty is set, not every frame.
			if (dirty == 1)
			{
				createTitleImage(messageId, screenWidth, screenHeight - 8 - 8);
			}
			if ((actionFlags & 0x80) != 0)
			{
				nextScreen = previousScreen;
			}
			else if ((actionFlags & 0x10) != 0)
			{
				// Back returns to whichever screen asked for confirmation, through previousScreen.
				if (previousScreen == 22)
				{
					setText(null, null);
				}
				if (confirmTargetScreen == 27)
				{
					// Setting screenId as well as nextScreen makes them equal at the end of this
					// frame, so no leaving phase starts and the next frame goes straight to the
					// exit branch.
					nextScreen = 27;
					screenId = 27;
				}
				else
				{
					// confirmTargetScreen 3, set by the pause menu's quit entry, clears the level before
					// the main menu opens.
					if (confirmTargetScreen == 3)
					{
						unloadLevel();
					}
					nextScreen = confirmTargetScreen;
				}
			}
		}
		else if (screenId == 27)
		{
			// Exit
			midlet.running = 0;
		}
		else if (screenId == 26)
		{
			// Paged message
			if (entering)
			{
				// Paging restarts at page 0 on every entry; message 65589 also clears the level.
				setText(getTextChunk(3), null);
				textPage = 0;
				nextTextPage = 0;
				if (messageId == 65589)
				{
					unloadLevel();
				}
			}
			if (dirty == 1)
			{
				createTitleImage(messageId, screenWidth, screenHeight - 8 - 8);
			}
			if ((actionFlags & 0x10) != 0)
			{
				// nextTextPage is what createTitleImage left for the following page; 0 means the last
				// page has been read and control returns to previousScreen.
				textPage = nextTextPage;
				if (textPage != 0)
				{
					dirty = 1;
				}
				else
				{
					nextScreen = previousScreen;
				}
				// Some message ids override the return target set just above, so these checks must
				// stay after that line.
				if (messageId == 65589)
				{
					nextScreen = careerMode == 0 ? 24 : 23;
				}
				if (messageId == 65580)
				{
					nextScreen = 3;
				}
				// After the message shown before the first game, when it was opened from a level
				// screen, play starts directly instead of going back.
				if (dirty == 0 && messageId == 65575 && (previousScreen == 23 || previousScreen == 24))
				{
					nextScreen = 0;
					releaseBank(16);
					releaseBank(0);
				}
			}
		}
		else if (screenId == 22)
		{
			// Pause menu
			if (entering)
			{
				setText(getTextChunk(3), null);
				confirmTargetScreen = 0;
				savedSelections[screenId] = 0;
				ensureBank(15);
				ensureBank(0);
			}
			textPage = 0;
			menuResult = updateMenuSelection(getMenuEntries(19), 0, getMenuEntries(19).length);
			// Resume restores the saved level data; restart clears the level and restarts it with
			// the same index, character, steering profile and world.
			if (menuResult == 0)
			{
				activeLayout = raceKeyLayout;
				nextScreen = 0;
				setText(null, getTextChunk(0));
			}
			else if (menuResult == 1)
			{
				unloadLevel();
				startLoading(selectedLevel, selectedCharacter, steeringProfile, levelTheme);
				nextScreen = 0;
			}
			else if (menuResult == 2)
			{
				messageId = 65592;
				nextScreen = 15;
				confirmTargetScreen = 3;
			}
			else if (menuResult == 3)
			{
				messageId = 65593;
				nextScreen = 15;
				confirmTargetScreen = 27;
			}
		}
		else if (screenId == 5)
		{
			if (entering)
			{
				setText(getTextChunk(3), getTextChunk(4));
			}
			// Options menu: entry 0 opens language selection and entry 1 the sound question in its
			// returning form.
			int length = getMenuEntries(9).length;
			menuResult = updateMenuSelection(getMenuEntries(9), 0, length);
			if (menuResult == -1)
			{
				nextScreen = 3;
			}
			else if (menuResult == 0)
			{
				nextScreen = 17;
			}
			else if (menuResult == 1)
			{
				nextScreen = 20;
			}
		}
		else if (screenId == 6)
		{
			if (entering)
			{
				setText(getTextChunk(3), getTextChunk(4));
			}
			menuResult = updateMenuSelection(getMenuEntries(4), 0, getMenuEntries(4).length);
			if (menuResult == -1)
			{
				nextScreen = 3;
			}
			else if (menuResult == 0)
			{
				messageId = 65575;
				nextScreen = 26;
			}
			else if (menuResult == 1)
			{
				messageId = 65557;
				nextScreen = 26;
			}
			else if (menuResult == 2)
			{
				messageId = 65583;
				textArgs[0] = null;
				System.gc();
				textArgs[0] = encodeText(new StringBuffer().append("1.2.3"));
				nextScreen = 26;
			}
		}
		else if (screenId == 18)
		{
			if (entering)
			{
				setText(getTextChunk(3), getTextChunk(4));
				// The sound menu starts on the current setting, and the chosen row index becomes
				// soundOn.
				savedSelections[18] = soundOn;
			}
			// Any result without bit 0x80, other than -1 which is handled first, counts as a
			// choice.
			menuResult = updateMenuSelection(getMenuEntries(20), 0, getMenuEntries(20).length);
			if (menuResult == -1)
			{
				nextScreen = 5;
			}
			else if ((menuResult & 0x80) == 0)
			{
				soundOn = selection;
				nextScreen = 5;
				saveGame(0);
			}
		}
		else if (screenId == 16 || screenId == 19)
		{
			if (entering)
			{
				if (messageId == 13)
				{
					setText(getTextChunk(3), null);
				}
				else
				{
					setText(null, getTextChunk(4));
				}
				// -1 is stored so that no earlier selection is restored for this screen.
				savedSelections[screenId] = -1;
			}
			if (messageId == 12)
			{
				textArgs[0] = encodeText(new StringBuffer().append("1.2.3"));
			}
			// Only the first entry of the chosen menu is passed to updateMenuSelection.
			menuResult = updateMenuSelection(getMenuEntries(messageId), 0, 1);
			if (messageId == 13)
			{
				if (menuResult == 1)
				{
					nextScreen = 26;
				}
			}
			else if (menuResult == -1)
			{
				if (screenId == 19)
				{
					nextScreen = 3;
				}
				else
				{
					nextScreen = previousScreen;
				}
			}
		}
		else if (screenId == 23)
		{
			// Level start screen
			if (entering)
			{
				// The record is saved each time the level start screen opens.
				saveGame(1);
				setText(getTextChunk(3), getTextChunk(4));
				lastSelection = -1;
				selection = savedSelections[screenId];
				ensureBank(16);
				shownCharacter = savedCharacter;
			}
			if (selection != lastSelection)
			{
				// The level number text is rebuilt only when the selection changes; levelInWorld 0
				// shows as 1.
				textArgs[0] = encodeText(new StringBuffer().append(levelInWorld + 1));
				lastSelection = selection;
			}
			int centerY = (screenHeight - 8) >> 1;
			drawSprite(screenWidth >> 1, centerY, 1048576 + world, graphics);
			drawSprite(screenWidth >> 1, centerY, 1048576 + world, graphics);
			titlePlacement = -2;
			createTitleImage(getMenuEntries(5)[world * 3 + levelInWorld], 128, 0);
			if ((actionFlags & 0x80) != 0)
			{
				nextScreen = 4;
				releaseBank(16);
			}
			else if ((actionFlags & 0x10) != 0)
			{
				if (tutorialShown == 1)
				{
					nextScreen = 0;
					setText(null, null);
					releaseBank(16);
					releaseBank(0);
				}
				else
				{
					tutorialShown = 1;
					messageId = 65575;
					nextScreen = 26;
					saveGame(1);
				}
				loadStep = 0;
				racePhase = 0;
				// Level index counts three levels per world, so world 2, level 1 gives 2*3+1 = 7.
				selectedLevel = world * 3 + levelInWorld;
				levelTheme = world;
				scoreWorld = levelTheme;
			}
		}
		else if (screenId == 24)
		{
			// Level selection
			if (entering)
			{
				setText(getTextChunk(3), getTextChunk(4));
				lastSelection = -1;
				selection = savedSelections[screenId];
				ensureBank(16);
				shownCharacter = savedCharacter;
			}
			// Selections 0 to 11 cover four worlds of three levels; higher selections use the
			// world 1 picture.
			boolean locked = false;
			if (selection != lastSelection)
			{
				textArgs[0] = encodeText(new StringBuffer().append(selection % 3 + 1));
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
			int count = allUnlocked == 1 ? getMenuEntries(5).length : getMenuEntries(5).length - 1;
			menuResult = updateMenuSelection(getMenuEntries(5), 0, count);
			if (menuResult == -1)
			{
				nextScreen = 4;
				releaseBank(16);
			}
			else if (menuResult != 128 && !locked)
			{
				// A result of 128 counts as no choice this frame, and a locked level ignores
				// confirm.
				loadStep = 0;
				racePhase = 0;
				if (tutorialShown == 1)
				{
					nextScreen = 0;
					setText(null, null);
				}
				else
				{
					tutorialShown = 1;
					messageId = 65575;
					nextScreen = 26;
					saveGame(1);
				}
				selectedLevel = selection;
				// The world of the chosen level is selection/3 for 0 to 11, and world 1 for higher
				// selections.
				levelTheme = selection < 12 ? selection / 3 : 1;
				releaseBank(16);
				releaseBank(0);
			}
		}
		else if (screenId == 25)
		{
			// Character selection
			if (entering)
			{
				setText(getTextChunk(3), getTextChunk(4));
				selection = savedSelections[screenId];
				ensureBank(21);
				shownCharacter = selection;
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
			shownCharacter = selection;
			menuResult = updateMenuSelection(getMenuEntries(7), 0, getMenuEntries(7).length);
			if (menuResult == -1)
			{
				nextScreen = 4;
				releaseBank(21);
			}
			else if (menuResult != 128)
			{
				loadStep = 0;
				racePhase = 0;
				savedCharacter = selection;
				// Mode 0 goes to level selection and the other mode to name entry; the choice is
				// also kept as savedCharacter for the level screens.
				nextScreen = careerMode == 0 ? 24 : 10;
				setText(null, null);
				selectedCharacter = selection;
				releaseBank(21);
			}
		}
		else if (screenId == 10)
		{
			// Player name entry
			if (entering)
			{
				setText(getTextChunk(3), getTextChunk(4));
			}
			textPage = 0;
			titlePlacement = -2;
			createTitleImage(65579, screenWidth, screenHeight - 8 - 8);
			// Name entry always starts from "AAA", not from the stored name, which stays until a
			// confirm.
			menuResult = editName(encodeText(new StringBuffer().append("AAA")), 3);
			setFont(graphics, 0, 0, 0);
			setTextLayout(8, 16777215, 0, 0, screenWidth, 0, 0);
			int centerY = (screenHeight - 8) >> 1;
			graphics.setColor(0);
			graphics.fillRect(0, centerY - 8, screenWidth, 16);
			for (int x = 0; x < screenWidth + 9; x += 9)
			{
				drawSprite(x + borderScroll, centerY - 8, 983040, graphics);
				drawSprite(x - borderScroll, centerY + 8, 983041, graphics);
			}
			layoutText(nameBuffer, screenWidth >> 1, centerY + 4, 33, 0);
			// Blinking underline below the edited letter
			if ((stateFrame & 2) == 2)
			{
				// The underline blinks, shown on two frames out of every four, and sits below the
				// character at cursor.
				for (int n = 0; n < cursor; n++)
				{
					nameScratch[n] = nameBuffer[n];
				}
				// nameScratch first holds the text before the cursor, to measure its width, and
				// then holds only the current character, to measure that character.
				int fullWidth = measureText(nameBuffer, 3);
				int prefixWidth = measureText(nameScratch, cursor);
				nameScratch[0] = nameBuffer[cursor];
				int charWidth = measureText(nameScratch, 1);
				// The name is centred, so the underline starts at half the screen minus half the
				// name width plus the prefix width: with width 128, name 24 and prefix 8, x =
				// 64-12+8 = 60.
				int underlineX = prefixWidth + ((screenWidth >> 1) - (fullWidth >> 1));
				graphics.setColor(16711680);
				graphics.fillRect(underlineX - 1, centerY + 4, charWidth + 2, 2);
			}
			if ((actionFlags & 0x80) != 0)
			{
				nextScreen = 4;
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
				saveGame(1);
				nextScreen = 23;
			}
		}
		else if (screenId == 7)
		{
			// High score tables
			if (entering)
			{
				setText(null, getTextChunk(4));
				lastSelection = -1;
				selection = savedSelections[screenId];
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
					textArgs[0] = encodeText(new StringBuffer().append(selection % 3 + 1));
					names = highScoreNames;
				}
				else if (selection >= 12 && selection < 16)
				{
					// Selections 12 to 15 read the extra tables from their own start: 13 gives
					// base 9.
					base = (selection - 12) * 3 * 3;
					textArgs[0] = encodeText(new StringBuffer().append(""));
					names = worldRecordNames;
				}
				else
				{
					// Higher selections go back to the main tables four entries earlier: 16 gives
					// base 108.
					base = (selection - 4) * 3 * 3;
					textArgs[0] = encodeText(new StringBuffer().append(""));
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
					drawTime(screenWidth - 15, 34 + 8 * row, levelRecordTimes[row + selection * 3]);
				}
				else if (selection >= 12 && selection < 16)
				{
					drawTime(screenWidth - 15, 34 + 8 * row, worldRecordTimes[row + (selection * 3 - 36)]);
				}
				else
				{
					drawTime(screenWidth - 15, 34 + 8 * row, levelRecordTimes[row + (selection - 4) * 3]);
				}
			}
			setFont(graphics, 0, 0, 0);
			setTextLayout(8, 16777215, 0, 0, screenWidth, 0, 0);
			for (int row = 0; row < 3; row++)
			{
				layoutText(getTextChunk(65564 + row), (screenWidth >> 3) + 6, 41 + 8 * row + 3, 33, 0);
			}
			// As in level selection, the last table is listed only once allUnlocked is 1.
			int count = allUnlocked == 1 ? getMenuEntries(6).length : getMenuEntries(6).length - 1;
			menuResult = updateMenuSelection(getMenuEntries(6), 0, count);
			if ((actionFlags & 0x80) != 0)
			{
				nextScreen = previousScreen;
			}
		}
		else if (screenId == 8)
		{
			if (entering)
			{
				setText(getTextChunk(3), null);
			}
			titlePlacement = -2;
			createTitleImage(65591, screenWidth, screenHeight - 8 - 8);
			int centerY = (screenHeight - 8) >> 1;
			graphics.setColor(0);
			graphics.fillRect(0, centerY - 8, screenWidth, 16);
			for (int x = 0; x < screenWidth + 9; x += 9)
			{
				drawSprite(x + borderScroll, centerY - 8, 983040, graphics);
				drawSprite(x - borderScroll, centerY + 8, 983041, graphics);
			}
			setFont(graphics, 0, 0, 0);
			setTextLayout(8, 16777215, 0, 0, screenWidth, 0, 0);
			layoutText(playerName, (screenWidth >> 3) + 6, centerY + 4, 33, 0);
			// The score shown is the extra score at world scoreWorld and rank scoreRank.
			drawTime(screenWidth - 15, centerY - 4, worldRecordTimes[scoreWorld * 3 + scoreRank]);
			if ((actionFlags & 0x10) != 0)
			{
				for (int n = 0; n < 3; n++)
				{
					// The player's name is written into the extra table at scoreWorld*9 +
					// scoreRank*3.
					worldRecordNames[scoreWorld * 3 * 3 + 3 * scoreRank + n] = playerName[n];
				}
				// After the third level of a world the menu moves to the next world; leaving world
				// 3 leads to the ending with levelInWorld set to 2.
				if (levelInWorld > 2)
				{
					levelInWorld = 0;
					world++;
					if (world == 4)
					{
						nextScreen = 14;
						levelInWorld = 2;
					}
					else
					{
						nextScreen = 9;
					}
				}
			}
		}
		else if (screenId == 11)
		{
			// High score name entry
			if (entering)
			{
				setText(getTextChunk(3), null);
			}
			titlePlacement = -2;
			textStartOffset = 0;
			textPage = 0;
			createTitleImage(65579, screenWidth, screenHeight - 8 - 8);
			// The record's name starts from "AAA" and leaves the career's playerName alone.
			menuResult = editName(encodeText(new StringBuffer().append("AAA")), 3);
			setFont(graphics, 0, 0, 0);
			setTextLayout(8, 16777215, 0, 0, screenWidth, 0, 0);
			int centerY = (screenHeight - 8) >> 1;
			graphics.setColor(0);
			graphics.fillRect(0, centerY - 4, screenWidth, 16);
			for (int x = 0; x < screenWidth + 9; x += 9)
			{
				drawSprite(x + borderScroll, centerY - 4, 983040, graphics);
				drawSprite(x - borderScroll, centerY + 8 + 4, 983041, graphics);
			}
			// The score shown is levelTimes for the level's position in its world, selectedLevel % 3.
			drawTime(screenWidth - 15, centerY, levelTimes[selectedLevel % 3]);
			layoutText(nameBuffer, (screenWidth >> 3) + 6, centerY + 8, 33, 0);
			// Blinking underline below the edited letter
			if ((stateFrame & 2) == 2)
			{
				font = Font.getFont(0, 0, 0);
				graphics.setFont(font);
				for (int n = 0; n < cursor; n++)
				{
					nameScratch[n] = nameBuffer[n];
				}
				int fullWidth = measureText(nameBuffer, 3);
				int prefixWidth = measureText(nameScratch, cursor);
				nameScratch[0] = nameBuffer[cursor];
				int charWidth = measureText(nameScratch, 1);
				// This name is centred on x = width/8+6, not on mid-screen, so the underline start
				// uses that centre.
				int underlineX = prefixWidth + ((screenWidth >> 3) + 6 - (fullWidth >> 1));
				graphics.setColor(16711680);
				graphics.fillRect(underlineX - 1, centerY + 8, charWidth + 2, 2);
			}
			if (menuResult == 1)
			{
				// The new score and name go to rank scoreRank of table selectedLevel, using the same
				// 3 and 9 strides as the high score screen.
				levelRecordTimes[selectedLevel * 3 + scoreRank] = levelTimes[selectedLevel % 3];
				for (int n = 0; n < 3; n++)
				{
					highScoreNames[selectedLevel * 3 * 3 + 3 * scoreRank + n] = nameBuffer[n];
				}
				saveGame(1);
				nextScreen = 24;
			}
		}
		else if (screenId == 9)
		{
			if (entering)
			{
				setText(getTextChunk(3), null);
				// unlockedWorld only grows, so replaying an earlier world does not lock later
				// ones.
				if (unlockedWorld < world)
				{
					unlockedWorld = world;
				}
				resultType = 1;
				saveGame(1);
			}
			createTitleImage(resultType == 1 ? 65576 : 65598, screenWidth, screenHeight - 8 - 8);
			if ((actionFlags & 0x10) != 0)
			{
				nextScreen = 23;
			}
		}
		else if (screenId == 14)
		{
			// Ending screen
			if (entering)
			{
				setText(getTextChunk(3), null);
				ensureBank(20);
			}
			graphics.setColor(9634283);
			graphics.fillRect(0, 0, screenWidth, screenHeight - 8);
			titlePlacement = -2;
			drawSprite(screenWidth >> 1, borderY - 48, 1310720, graphics);
			createTitleImage(65577, screenWidth, screenHeight - 8 - 8);
			// Confirm counts only while world is 4, then world goes back to 3.
			if ((actionFlags & 0x10) != 0 && world == 4)
			{
				releaseBank(20);
				world = 3;
				// The first ending shows message 65580, which later sends the player to the main
				// menu, and sets allUnlocked; later endings go to the title.
				if (allUnlocked == 0)
				{
					messageId = 65580;
					nextScreen = 26;
					allUnlocked = 1;
				}
				else
				{
					levelInWorld = 2;
					nextScreen = 2;
				}
				saveGame(1);
			}
		}

		// Soft keys are drawn after the screen body so the body does not cover them.
		drawTitle();
		// Scrolling border stripes
		if (screenId != 17 && titleImage != null)
		{
			// The offset cycles 0 to 9 with rows 9 pixels apart, and the two rows move in opposite
			// directions; the loop runs to width+9 so the shifted row leaves no gap.
			borderScroll = borderScroll < 9 ? borderScroll + 1 : 0;
			for (int x = 0; x < screenWidth + 9; x += 9)
			{
				drawSprite(x + borderScroll, borderY, 983040, graphics);
				drawSprite(x - borderScroll, borderY + imageHeight, 983041, graphics);
			}
		}
		// The switch is committed only at the end of the leaving frame: the old screenId becomes
		// previousScreen, and the new one is entered with stateFrame -1, which becomes 0 below.
		if (transitionPhase == 2)
		{
			previousScreen = screenId;
			screenId = nextScreen;
			stateFrame = -1;
			transitionPhase = 0;
			menuEntryCount = 0;
			titleImage = null;
			titlePlacement = -1;
		}
		stateFrame++;
		// State 0 releases the menu resources, restores the full clip and viewport, and starts
		// gameplay; it returns early so no menu bookkeeping runs afterwards.
		if (screenId == 0)
		{
			// Leave the menus and start playing
			releaseBank(18);
			releaseBank(15);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			setClipRect(0, 0, screenWidth, screenHeight);
			releaseTitleImage();
			soundPlayer.load(0);
			stateFrame = 0;
			clearKeyQueue();
			return;
		}
		// On the first frame that nextScreen differs, the selection is saved and the leaving phase
		// starts; the early return keeps stateFrame at 0, and the next frame draws once more with
		// keys ignored before committing.
		if (nextScreen != screenId)
		{
			savedSelections[screenId] = selection;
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
			dirty = 1;
		}
	}

	/*
	 * Builds and draws a looping pseudo-3D road level on a game canvas. Loading runs in numbered steps
	 * through startLoading and continueLoading: it reads a config table and a per-level record of
	 * generation parameters from resources, then fills the first two track segments, and unloadLevel
	 * later releases the same arrays and images. The track is held as two alternating segment slots,
	 * each with its own curve, hill and nine object entries in trackItems and trackItemState.
	 * generateSegment refills a slot from the level-seeded levelRandom through spawnObstacleGroup, spawnJumpRow
	 * and spawnJumpRowAndSlowZone. projectPoint leaves its result in projX, projY, projGroundY and projScale,
	 * which drawPlayer and drawTrackItem read right after each call.
	 */
	// Projects a track point into screen coordinates; returns false when it lies too far ahead.
	private boolean projectPoint(int lateral, int height, int position) {
		// Lateral offset and height are scaled to three quarters (times 192, shifted right by 8)
		// before projection.
		int scaledLateral = lateral * 192 >> 8;
		int scaledHeight = height * 192 >> 8;
		int segment = (position >> 16) % segmentCurves.length;
		// Hill height here: the profile entry for bits 8 to 15 of the position, times the
		// segment's hill value over 16, plus horizonBaseHeight.
		int hill = (sineTable[position >> 8 & 0xff] * segmentHills[segment] >> 4) + horizonBaseHeight;
		int depth;
		// Depth counts 256-unit steps ahead of cameraPos. A point at -16 or further behind is taken
		// to have wrapped past the end of the two-slot loop and is moved forward by the loop's
		// length, which keeps the divisor depth + 16 positive.
		if ((depth = (position >> 8) - (cameraPos >> 8)) <= -16) {
			depth += segmentCurves.length << 8;
		}
		// Points 96 or more steps ahead are culled, so the divisor runs from 1 up to 111.
		if (depth >= 96) {
			return false;
		}
		// At depth 0 the ground row is screenHeight - 7; it rises with depth by a growing share of
		// the hill height.
		projGroundY = 1 + (screenHeight - 8) - depth * hill / (depth + 16);
		// Same projection applied to the hill minus the object's height in pixels (scaledHeight >>
		// 8), then lifted by that height, so at depth 0 the top sits that many rows above the base
		// row.
		projY = screenHeight - 8 - depth * (hill - (scaledHeight >> 8)) / (depth + 16) - (scaledHeight >> 8);
		// Screen centre 64 plus the road's bend, minus the camera offset, plus the lateral offset
		// divided by 16 and by depth + 16. Up to stepsToSegmentEnd the bend grows as (depth + 1) * depth
		// * curve / 2. Past stepsToSegmentEnd it grows the same way from there on top of slopeBase and
		// slopeStep, and the whole bend term is shifted right by 10.
		projX = 64 + (((depth < stepsToSegmentEnd ? (depth + 1) * (depth * segmentCurves[segment]) >> 1
				: ((depth + 1 - stepsToSegmentEnd) * ((depth - stepsToSegmentEnd) * segmentCurves[segment]) >> 1) + slopeBase + slopeStep * (depth - stepsToSegmentEnd)) >> 10) - (cameraX >> 8)
				+ (scaledLateral * 16 >> 8) / (depth + 16));
		// Size factor for drawTrackItem: 65536 at depth 0 and 10922 at depth 80.
		projScale = 1048576 / (depth + 16);
		return true;
	}

	/**
	 * Resets the step counter and runs step 0 at once, so the next continueLoading call starts at
	 * step 1.
	 */
	private void startLoading(int level, int character, int steeringProfile, int theme) {
		loadStep = 0;
		racePhase = 0;
		continueLoading(level, character, steeringProfile, theme);
	}

	// Runs one step of level loading; returns the next step, or 100 when done.
	private int continueLoading(int level, int character, int steeringProfile, int theme) {
		// Every step resets score, energy and the player counters, so they hold these starting
		// values whichever step ran last.
		framesSinceJump = 0;
		framesSinceLanding = 5;
		timeUpFrames = 0;
		timeUpExitPending = 0;
		messageId = 0;
		scoreRank = 0;
		newRecord = 0;
		bonusBlinkFrames = 0;
		checkpointIndex = 0;
		blocked = 1;
		leanFrame = 0;
		stateFrame = 0;
		finishReached = 0;
		countdownPoseFrame = 0;
		releaseBank(0);
		GameView target;
		int palette;
		// Stages 7 and 8 use the alternate palette, which setupTheme reads for the sky of theme 2.
		if (selectedLevel != 7 && selectedLevel != 8) {
			target = this;
			palette = 0;
		} else {
			target = this;
			palette = 1;
		}
		target.themeVariant = palette;
		// Shows loadStep out of 5 as a bar in the bottom eight rows.
		drawProgressBar(0, screenHeight - 8, screenWidth, 8, loadStep, 5, 0, 16769109, graphics);
		if (loadStep == 0) {
			raceKeyLayout = new int[35];
			InputStream stream;
			// Reads 35 ints of the config table after skipping a fixed number of bytes of resource
			// D3.
			skipBytes(stream = openResource("D3"), 8694);
			readInts(stream, raceKeyLayout, 0, 35);
			closeStream(stream);
			raceFrame = -32;
			rowRoadLeft = new int[screenHeight - 8 + 1];
			rowRoadWidths = new int[screenHeight - 8 + 1];
			rowTrackPositions = new int[screenHeight - 8 + 1];
			tileTypes = new byte[128];
			int placedOnes = 0;
			// Each cell is chosen by drawing random indices from 0 to 127 until a free one turns
			// up; only 89 cells are placed in all, so free cells remain and the retries end.
			while (placedOnes < 38) {
				GameView self = this;
				while (true) {
					int cell = self.sceneryRandom.nextInt() & 0x7f;
					if (tileTypes[cell] == 0) {
						tileTypes[cell] = 1;
						placedOnes++;
						break;
					}
					self = this;
				}
			}
			int placedTwos = 0;
			while (placedTwos < 32) {
				GameView self = this;
				while (true) {
					int cell = self.sceneryRandom.nextInt() & 0x7f;
					if (tileTypes[cell] == 0) {
						tileTypes[cell] = 2;
						placedTwos++;
						break;
					}
					self = this;
				}
			}
			int placedThrees = 0;
			while (placedThrees < 19) {
				GameView self = this;
				while (true) {
					int cell = self.sceneryRandom.nextInt() & 0x7f;
					if (tileTypes[cell] == 0) {
						tileTypes[cell] = 3;
						placedThrees++;
						break;
					}
					self = this;
				}
			}
			sineTable = new byte[256];
			segmentCurves = new byte[2];
			segmentHills = new byte[2];
			lastScenerySegment = -1;
			sceneryPos = new int[12];
			sceneryOffset = new int[12];
			sceneryType = new int[12];
			trackItemState = new int[18];
			trackItems = new int[36];
			activeItemIndices = new int[18];
			genParams = new int[46];
			raceStatus = new int[12];
			for (int slot = 0; slot < 18; slot++) {
				trackItemState[slot] = 0;
			}
			this.levelNumber = level;
			boostLevel = 0;
			decorations = new int[360];
			InputStream levelStream = openResource("D4");
			// skip the records of the preceding levels, each terminated by 255
			int skipped = 0;
			while (skipped < level) {
				// The first byte of each record is read before the scan, so it cannot end the
				// record even if it is 255.
				readUnsignedByte(levelStream);
				int value = 0;
				while (true) {
					if (value == 255) {
						skipped++;
						break;
					}
					value = readUnsignedByte(levelStream);
				}
			}
			// Seeding from the level number makes the decorations and every generated segment come
			// out the same each time the level is played.
			levelRandom.seed = (level << 7) + 151293;
			int index = 0;
			while (index < decorations.length) {
				// Each decoration keeps the remainder of a random draw modulo 5 in its top byte.
				decorations[index++] = levelRandom.nextInt() % 5 << 24;
			}
			trackLength = 0;
			// The record continues with the halved road width, 14 and then 26 generation
			// parameters, a stat stored times ten, an event count followed by twice that many
			// bytes, and the segment count.
			roadWidth = readUnsignedByte(levelStream) << 1;
			nearRoadWidth = roadWidth * 192 >> 8;
			for (int k = 0; k <= 13; k++) {
				genParams[k] = readUnsignedByte(levelStream);
			}
			for (int k = 0; k <= 25; k++) {
				genParams[14 + k] = readUnsignedByte(levelStream);
			}
			raceStatus[2] = readUnsignedByte(levelStream);
			raceStatus[2] *= 10;
			eventSegments = new int[readUnsignedByte(levelStream) * 2];
			for (int k = 0; k < eventSegments.length; k++) {
				eventSegments[k] = readUnsignedByte(levelStream);
			}
			segmentCount = readUnsignedByte(levelStream);
			raceStatus[0] = 0;
			raceStatus[9] = 0;
			genParams[40] = 0;
			raceStatus[6] = 0;
			trackLength = 512;
			closeStream(levelStream);
			return ++loadStep;
		}
		if (loadStep == 1) {
			trackLength <<= 16;
			cameraX = 0;
			// Starts 6144 units before the end of the loop. With a length of 33554432 this gives
			// 33548288 and a cameraPos of 124928, which falls in slot 1.
			cameraY = (-6144 + trackLength) % trackLength;
			cameraPos = cameraY % (segmentCurves.length << 16);
			// setupTheme needs cameraPos and cameraY from the lines above and the arrays allocated
			// in step 0.
			setupTheme(theme);
			return ++loadStep;
		}
		if (loadStep == 2) {
			initGame(character, steeringProfile);
			return ++loadStep;
		}
		if (loadStep == 3) {
			ensureBank(12);
			ensureBank(14);
			return ++loadStep;
		}
		if (loadStep == 4) {
			return ++loadStep;
		}
		if (loadStep == 5) {
			objectRecords[3] = 0;
			System.gc();
			return ++loadStep;
		}
		// Forty entities of seven ints each.
		particleData = new int[280];
		for (int particle = 0; particle < 40; particle++) {
			resetParticle(particle, particleData);
		}
		flashCountdown = 0;
		// 100 marks completion; the earlier steps return 1 to 6.
		return 100;
	}

	/**
	 * Drops the level's arrays and the images loaded for it, then loads images 18 and 0 again.
	 */
	private void unloadLevel() {
		raceKeyLayout = null;
		driveGainTable = null;
		steeringTable = null;
		particleData = null;
		rowRoadLeft = null;
		rowRoadWidths = null;
		rowTrackPositions = null;
		sineTable = null;
		segmentCurves = null;
		segmentHills = null;
		objectRecords = null;
		sceneryPos = null;
		sceneryOffset = null;
		sceneryType = null;
		trackItemState = null;
		trackItems = null;
		activeItemIndices = null;
		decorations = null;
		laneHeights = null;
		releaseBank(1);
		GameView target;
		int bank;
		// Releases bank 3 when shownCharacter is 0 and bank 2 otherwise.
		if (shownCharacter == 0) {
			target = this;
			bank = 3;
		} else {
			target = this;
			bank = 2;
		}
		target.releaseBank(bank);
		// For theme 1 this releases images 6 and 7, the pair setupTheme loaded.
		releaseBank(4 + (themeSpriteOffset >> 16));
		releaseBank(5 + (themeSpriteOffset >> 16));
		releaseBank(12);
		releaseBank(14);
		midlet.setActive(false);
		tileTypes = null;
		System.gc();
		System.gc();
		ensureBank(18);
		ensureBank(0);
	}

	/**
	 * Loads the theme's two images, sets the sky, ground and road colours, then builds both
	 * segment slots; themes other than 0 to 3 load nothing and keep the previous colours.
	 */
	private void setupTheme(int theme) {
		int current = theme;
		GameView target;
		int color;
		if (theme == 1) {
			ensureBank(6);
			ensureBank(7);
			skyColor = 8699901;
			roadSurfaceColor = 11768922;
			target = this;
			color = 12821328;
			target.vergeColor = color;
			skyFillMargin = 8;
		} else if (current == 2) {
			ensureBank(8);
			ensureBank(9);
			GameView skyTarget;
			int sky;
			if (themeVariant == 1) {
				skyTarget = this;
				sky = 11386591;
			} else {
				skyTarget = this;
				sky = 10671615;
			}
			skyTarget.skyColor = sky;
			roadSurfaceColor = 12501707;
			target = this;
			color = 13619151;
			target.vergeColor = color;
			skyFillMargin = 8;
		} else if (current == 0) {
			ensureBank(4);
			ensureBank(5);
			skyColor = 9015946;
			roadSurfaceColor = 13282643;
			target = this;
			color = 11966525;
			target.vergeColor = color;
			skyFillMargin = 8;
		} else if (current == 3) {
			ensureBank(10);
			ensureBank(11);
			skyColor = 11057345;
			roadSurfaceColor = 13419160;
			target = this;
			color = 13610584;
			target.vergeColor = color;
			skyFillMargin = 8;
		}
		themeSpriteOffset = current << 17;
		backdropScroll = 0;
		// With lastFilledSlot at -1 the first generateSegment call below runs, and the second call
		// targets the other slot, so it runs too.
		lastFilledSlot = -1;
		raceStatus[11] = 0;
		// Fills the slot under the current position, then the other slot with the next segment,
		// wrapping at trackLength.
		generateSegment((cameraPos >> 16) % 2, cameraY % trackLength);
		generateSegment(((cameraPos >> 16) + 1) % 2, (cameraY + 65536) % trackLength);
		activeItemCount = 1;
	}

	/**
	 * Places a cluster starting 0 to 23 units past start, sometimes preceded by a row, and returns
	 * start unchanged.
	 */
	private int spawnObstacleGroup(int start) {
		int pos = start + Math.abs(levelRandom.nextInt() % 24);
		// When the last spawnJumpRow drew objects and genParams[39] is 1, the group is skipped and the
		// flag is cleared.
		if (genParams[40] == 1 && genParams[39] == 1) {
			genParams[40] = 0;
			return start;
		}
		// With chance genParams[19] percent, and only while the slot's hill value is below 7, a
		// row comes first and the group starts after it.
		if (Math.abs(levelRandom.nextInt() % 100) < genParams[19] && segmentHills[slotIndex] < 7) {
			pos = spawnJumpRow(pos, genParams[22], genParams[23]);
		}
		int count = Math.abs(levelRandom.nextInt() % (genParams[18] - genParams[17] + 1)) + genParams[17];
		int lateral = levelRandom.nextInt() % (roadWidth / 2);
		for (int n = 0; n < count && writeIndex < writeEnd; n++) {
			trackItems[writeIndex + 1] = 6684672;
			trackItems[writeIndex] = (pos << 8) + segmentBase;
			trackItems[writeIndex + 1] |= lateral << 24;
			trackItemState[writeIndex / 2] = 0;
			int wrapped;
			// Each object shifts sideways by (n + 1) sprite widths in a random direction, wrapping
			// around the road; with roadWidth 100, -60 becomes 40 and 55 becomes -45.
			if ((lateral = (levelRandom.nextInt() & 1) == 1 ? lateral + (n + 1) * getSpriteWidth(917520) : lateral - (n + 1) * getSpriteWidth(917520)) <= -roadWidth / 2) {
				wrapped = lateral + roadWidth;
				lateral = wrapped;
			} else if (lateral >= roadWidth / 2) {
				wrapped = lateral - roadWidth;
				lateral = wrapped;
			}
			int spacing = getSpriteHeight(917520);
			if ((levelRandom.nextInt() & 1) == 1) {
				spacing >>= 1;
			}
			// The gap to the next object is a random part of the sprite height, or of half of it
			// on a coin flip.
			pos += Math.abs(levelRandom.nextInt() % spacing);
			writeIndex += 2;
		}
		return start;
	}

	private int spawnJumpRowAndSlowZone(int start) {
		int rowEnd = spawnJumpRow(start, genParams[32], genParams[33]);
		if (writeIndex < writeEnd) {
			segmentHills[slotIndex] = 0;
			trackItems[writeIndex + 1] = 6750208;
			trackItems[writeIndex] = (rowEnd + 8 << 8) + segmentBase;
			trackItems[writeIndex + 1] |= 0;
			trackItemState[writeIndex >> 1] = 0;
			writeIndex += 2;
		}
		return start;
	}

	// Places a row of objects and returns the position after it.
	private int spawnJumpRow(int pos, int minCount, int maxCount) {
		int lateral = levelRandom.nextInt() % (roadWidth >> 1);
		int count = Math.abs(levelRandom.nextInt() % (maxCount - minCount + 1)) + minCount;
		for (int n = 0; n < count && writeIndex < writeEnd; n++) {
			// Positions past 255 wrap back by 255 so they fit the offset byte stored in bits 8 to
			// 15.
			if (pos > 255) {
				pos -= 255;
			}
			trackItems[writeIndex + 1] = 6619136;
			trackItems[writeIndex] = (pos << 8) + segmentBase;
			trackItems[writeIndex + 1] |= lateral << 24;
			trackItemState[writeIndex / 2] = 0;
			int wrapped;
			// Objects shift sideways by 38, 76, 114 and so on in a random direction, wrapping
			// around the road as in spawnObstacleGroup.
			if ((lateral = (levelRandom.nextInt() & 1) == 1 ? lateral + (n + 1) * 38 : lateral - (n + 1) * 38) <= -roadWidth / 2) {
				wrapped = lateral + roadWidth;
				lateral = wrapped;
			} else if (lateral >= roadWidth / 2) {
				wrapped = lateral - roadWidth;
				lateral = wrapped;
			}
			// The gap to the next object is 0 to 7 units, or 0 to 3 on a coin flip.
			int spacing = 8;
			if ((levelRandom.nextInt() & 1) == 1) {
				spacing = 4;
			}
			pos += Math.abs(levelRandom.nextInt() % spacing);
			writeIndex += 2;
		}
		// The flag follows the drawn count, even if the slot filled up before that many objects
		// were placed.
		genParams[40] = count != 0 ? 1 : 0;
		pos += 8;
		return pos;
	}

	// Fills the object slots of one track segment and advances the generation parameters.
	private void generateSegment(int slot, int position) {
		this.slotIndex = slot;
		// Slot 1 writes entries 18 to 35 of trackItems.
		this.writeIndex = this.slotIndex * 18;
		writeEnd = this.writeIndex + 18;
		segmentBase = position & ~0xffff;
		// A slot is rebuilt only when it differs from the last slot filled; repeated calls for the
		// same slot leave it untouched.
		if (slot != lastFilledSlot) {
			int base;
			// The first segment of the track gives -1 here.
			currentSegment = ((base = position & ~0xffff) >> 16) - 1;
			int curveRoll;
			// With chance genParams[0] out of 100, the slot gets a new curve drawn modulo
			// genParams[1]; otherwise it keeps the curve left by the segment that used the slot
			// before. Hills follow the same rule with genParams[7] and genParams[8].
			if ((curveRoll = Math.abs(levelRandom.nextInt() % 100)) <= genParams[0]) {
				int curve = levelRandom.nextInt() % genParams[1];
				segmentCurves[this.slotIndex] = (byte) curve;
			}
			int hillRoll;
			if ((hillRoll = Math.abs(levelRandom.nextInt() % 100)) <= genParams[7]) {
				int hill = Math.abs(levelRandom.nextInt() % genParams[8]);
				segmentHills[this.slotIndex] = (byte) hill;
			}
			int offset = 1;
			int event = 0;
			// Only the first pair that matches currentSegment adds a marker, and none is added
			// when currentSegment equals segmentCount; the pair's index goes to checkpointIndex.
			while (event < eventSegments.length) {
				if (eventSegments[event] != currentSegment || currentSegment == segmentCount) {
					event += 2;
					continue;
				}
				checkpointIndex = (byte) event;
				trackItems[this.writeIndex + 1] = 6881280;
				trackItems[this.writeIndex] = segmentBase;
				trackItemState[this.writeIndex >> 1] = 0;
				this.writeIndex += 2;
				offset += 64;
				break;
			}
			// The first segment and the one at segmentCount - 1 also get a marker at the segment
			// start.
			if (currentSegment < 0 || currentSegment == segmentCount - 1) {
				trackItems[this.writeIndex + 1] = 6553600;
				trackItems[this.writeIndex] = segmentBase;
				trackItemState[this.writeIndex >> 1] = 0;
				this.writeIndex += 2;
				offset += 64;
			}
			// A curve below genParams[6] makes the segment gentle: groups appear only on gentle
			// segments and rows only on the others.
			int gentle = segmentCurves[this.slotIndex] < genParams[6] ? 1 : 0;
			if (currentSegment != 0 && currentSegment < segmentCount - 1) {
				int specials = 0;
				// The segment is split into 64-unit blocks from offset 1, and each marker above
				// uses up one block, so with two markers only the blocks at 129 and 193 remain.
				for (; offset < 256; offset += 64) {
					int groupChance = genParams[14] * gentle;
					// With genParams[13] at 1, a hill of 4 or more blocks groups in the second
					// half of the segment.
					if (genParams[13] == 1 && segmentHills[this.slotIndex] >= 4 && offset >= 129) {
						groupChance = 0;
					}
					if (Math.abs(levelRandom.nextInt() % 100) < groupChance) {
						spawnObstacleGroup(offset);
					} else {
						int specialChance = genParams[34];
						if (currentSegment > 1) {
							// Specials and rows both need currentSegment above 1, and specials are
							// limited to one per segment.
							if (specials < 1 && Math.abs(levelRandom.nextInt() % 100) < specialChance) {
								spawnJumpRowAndSlowZone(offset);
								specials++;
							} else if (gentle == 0) {
								int rowChance = genParams[24];
								if (Math.abs(levelRandom.nextInt() % 100) < rowChance) {
									spawnJumpRow(offset + Math.abs(levelRandom.nextInt() % 40), genParams[27], genParams[28]);
								}
							}
						}
					}
				}
			}
			// Unused entries are filled with a placeholder position and Integer.MAX_VALUE state,
			// so all nine entries always hold data.
			for (int entry = this.writeIndex; entry < writeEnd; entry += 2) {
				trackItemState[entry >> 1] = Integer.MAX_VALUE;
				trackItems[entry + 1] = 6619136;
				trackItems[entry] = this.slotIndex * 256 + 255;
			}
			// Each parameter moves by its step while it is short of its limit and can pass the
			// limit on the last step; for example 40 with step 15 and limit 50 becomes 55 and then
			// stays there.
			if (genParams[14] < genParams[16]) {
				genParams[14] += genParams[15];
			}
			if (genParams[19] > genParams[21]) {
				genParams[19] -= genParams[20];
			}
			if (genParams[24] < genParams[26]) {
				genParams[24] += genParams[25];
			}
			if (genParams[29] > genParams[31]) {
				genParams[29] -= genParams[30];
			}
			if (genParams[34] < genParams[36]) {
				genParams[34] += genParams[35];
			}
			if (genParams[8] < genParams[12]) {
				genParams[8] += genParams[11];
			}
			if (genParams[7] < genParams[10]) {
				genParams[7] += genParams[9];
			}
			if (genParams[1] < genParams[5]) {
				genParams[1] += genParams[4];
			}
			if (genParams[0] < genParams[3]) {
				genParams[0] += genParams[2];
			}
			lastFilledSlot = slot;
			return;
		}
	}

	/**
	 * Draws a track object of the given type when it projects in view; only types below 4 or from
	 * 100 up are handled, and types 100 and 103 draw nothing.
	 */
	private void drawTrackItem(int lateral, int height, int position, int type) {
		if ((type < 4 || type >= 100) && projectPoint(lateral, height, position)) {
			int frame;
			int clamped;
			// Frames run 0 to 6 by distance: projScale 65536 (depth 0) clamps to 0, 32768 (depth
			// 16) gives 3, and 10922 (depth 80) gives 6.
			if ((frame = (55188 - projScale) / 6546) < 0) {
				clamped = 0;
				frame = clamped;
			} else if (frame >= 7) {
				clamped = 6;
				frame = clamped;
			}
			int spriteBase;
			int sprite;
			if (type == 101) {
				spriteBase = 917504;
				sprite = spriteBase;
			} else if (type == 102) {
				sprite = 917520;
				// Types 102 and 103 set passedFlag whenever they project in view.
				passedFlag = 1;
			} else {
				if (type == 100 || type == 103) {
					if (type == 103) {
						passedFlag = 1;
					}
					return;
				}
				if (type == 105) {
					// banner spanning the road, drawn with a checkered pattern
					if (projectPoint(-((roadWidth << 7) + 5888), 30720, position % (segmentCurves.length << 16))) {
						// Top-left corner of the banner; the right post is projected next at the
						// mirrored lateral offset.
						int leftX = this.projX;
						int topY = this.projY;
						if (projectPoint((roadWidth << 7) + 5888, 24576, position % (segmentCurves.length << 16))) {
							int width = this.projX - leftX;
							int bannerHeight = this.projY - topY;
							graphics.setColor(16777215);
							graphics.fillRect(leftX, topY, width, bannerHeight);
							graphics.setColor(0);
							graphics.drawLine(leftX, projGroundY, leftX, topY);
							graphics.drawLine(this.projX, projGroundY, this.projX, topY);
							// The banner is cut off at screenHeight - 8 so it stays above the
							// bottom strip.
							if (bannerHeight + topY >= screenHeight - 8) {
								bannerHeight -= bannerHeight + topY - (screenHeight - 8);
							}
							graphics.setClip(leftX, topY, width, bannerHeight);
							// Cells are (width + 6) / 12 pixels wide in 16.16 fixed point. Each
							// pass draws a top-half cell and a bottom-half cell one step to its
							// right, then moves on two steps; a width of 58 gives cells about 5.3
							// pixels wide.
							int step = (width + 6 << 16) / 12;
							int stripeX = leftX << 16;
							while (true) {
								int cellX = stripeX;
								if (stripeX >= this.projX << 16) {
									graphics.setClip(0, 0, 128, screenHeight - 8);
									return;
								}
								graphics.fillRect(cellX >> 16, topY, step >> 16, bannerHeight / 2);
								graphics.fillRect(cellX + step >> 16, topY + bannerHeight / 2, step >> 16, bannerHeight / 2 + 1);
								stripeX = cellX + (step << 1);
							}
						}
					}
					return;
				}
				// Other types take a block of 16 sprite ids per type, offset by themeSpriteOffset for the
				// theme, and the frame picks an id within the block.
				spriteBase = 327680 + type * 16 + themeSpriteOffset;
				sprite = spriteBase;
			}
			if (type != 105) {
				drawSprite(this.projX, this.projY, sprite + frame, graphics);
			}
		}
	}

    /*
     * Renders a scrolling track view on a MIDP GameCanvas and manages the resources it draws from.
     * drawTrackObjects draws striped rows, rebuilds seeded scenery for each track segment, and merges that
     * scenery with the track objects far to near under a switching clip. Sprite banks are cached in
     * slots: bankSlots maps each of 23 banks to a slot whose image and six per-sprite short arrays are
     * filled from resource D3 and BS<n>.png. Every sprite lookup loads into slot 0 on a miss. Text
     * tables come from resource D2, chosen by loadedLanguage, and are held in textChunks slots tracked by
     * textLayerSlots; glyphs are drawn through records in glyphRecords. hideNotify drops the text and pauses
     * the soundPlayer, and showNotify resets the incremental loaders.
     *
     * Game canvas: track rows, sprite banks, font and text handling.
     */
    /**
     * Draws the striped rows, then the scenery and track objects from back to front.
     */
    private void drawTrackObjects()
    {
        // Each row first draws a white line across rowRoadWidths pixels, then black over every other
        // eighth. rowTrackPositions/3 picks whether the black eighths are the even or the odd ones, so
        // the pattern flips each time the phase advances by 3.
        for (int row = this.finishLineFirstRow; row < finishLineEndRow; row++)
        {
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(rowRoadLeft[row], row, rowRoadLeft[row] + rowRoadWidths[row], row);
            graphics.setColor(0x000000);
            for (int j = rowTrackPositions[row] / 3 & 1; j < 8; j += 2)
            {
                // Eighth j spans rowRoadWidths*j/8 to rowRoadWidths*(j+1)/8; for example, width 40 and
                // j=2 draws pixels 10 to 15 from rowRoadLeft.
                graphics.drawLine(rowRoadLeft[row] + (rowRoadWidths[row] * j >> 3), row, rowRoadLeft[row] + (rowRoadWidths[row] * (j + 1) >> 3), row);
            }
        }

        // Regenerate the scenery when the camera enters a new segment
        int segment;
        // Segments are 18*256 position units long, and the track holds trackLength/(18*256) of
        // them. For example, trackLength 46080 gives 10 segments, and cameraY=5000 falls in segment 1.
        // lastScenerySegment caches the segment so the scenery is rebuilt only when it changes.
        if ((segment = (cameraY >> 8) / 18 % ((trackLength >> 8) / 18)) != lastScenerySegment)
        {
            lastScenerySegment = segment;
            for (int slot = 0; slot < 12; slot += 2)
            {
                // Reseeding from levelNumber and the segment number makes a segment's scenery
                // identical every time it is generated, whichever slot pair it lands in.
                sceneryRandom.seed = (levelNumber << 11) + segment;
                // The position lies 9 to 17 units into the segment, i.e. in its second half, and
                // is then scaled by 256 and wrapped to the track length.
                int leftPos = segment * 18 + 9 + Math.abs(sceneryRandom.nextInt() >> 11) % 9;
                sceneryPos[slot + 0] = (leftPos << 8) % trackLength;
                int leftOffset = Math.abs(sceneryRandom.nextInt() >> 17) % 96;
                // Addition binds tighter than the shift, so the whole sum is scaled: (0..95 +
                // roadWidth/2 + 60) * 256, always beyond half the lane span plus 60.
                sceneryOffset[slot + 0] = leftOffset + ((roadWidth >> 1) + 60) << 8;
                // Masking with 3 leaves a type from 0 to 3.
                int leftType = sceneryRandom.nextInt() >> 23 & 0x7f & 3;
                sceneryType[slot + 0] = leftType;
                int rightPos = segment * 18 + 9 + Math.abs(sceneryRandom.nextInt() >> 11) % 9;
                sceneryPos[slot + 1] = (rightPos << 8) % trackLength;
                int rightOffset = Math.abs(sceneryRandom.nextInt() >> 17) % 96;
                // Same magnitude as the left offset, but negated before the shift so this entry
                // sits on the opposite side.
                sceneryOffset[slot + 1] = -rightOffset - ((roadWidth >> 1) + 60) << 8;
                int rightType = sceneryRandom.nextInt() >> 23 & 0x7f & 3;
                sceneryType[slot + 1] = rightType;
                // The six pairs cover the current segment and the five after it, wrapping past the
                // last segment back to 0.
                segment = (segment + 1) % ((trackLength >> 8) / 18);
            }
        }

        extraCount = 0;
        activeItemCount = 0;
        // Collects the occupied object slots in ascending slot order, as indices into trackItems
        // (slot i starts at 2i).
        for (int i = 0; i < 18; i++)
        {
            if (trackItemState[i] != Integer.MAX_VALUE)
            {
                activeItemIndices[activeItemCount++] = i << 1;
            }
        }

        int objectIndex = activeItemCount - 1;
        int extraIndex = extraCount - 1;
        clipMode = 0;
        passedFlag = 0;

        // Merges the scenery list and the object list from their last entries downward, drawing
        // whichever current entry has the larger key first. Items farther ahead therefore come
        // first when each list is in ascending order.
        int sceneryIndex = 11;
        while (sceneryIndex >= 0 || objectIndex >= 0 || extraIndex >= 0)
        {
            int source = 0;
            int sceneryKey;
            if (sceneryIndex >= 0)
            {
                // Keys are measured from a point 4096 units (16*256) behind cameraY; positions before
                // that point are lifted by one lap, so key = threshold + distance ahead of it.
                // With trackLength 46080 and cameraY 1000, the threshold is 42984: position 500 becomes
                // 46580 and position 43000 stays 43000, so the latter counts as nearer.
                if ((sceneryKey = sceneryPos[sceneryIndex]) < (cameraY - 4096 + trackLength) % trackLength)
                {
                    sceneryKey += trackLength;
                }
            }
            else
            {
                // An exhausted scenery list gets the lowest key, so any remaining object wins the
                // comparison.
                sceneryKey = Integer.MIN_VALUE;
            }

            if (objectIndex >= 0)
            {
                int objectKey;
                if ((objectKey = trackItems[activeItemIndices[objectIndex]] % trackLength) < (cameraY - 4096 + trackLength) % trackLength)
                {
                    objectKey += trackLength;
                }
                // Ties go to the scenery entry.
                if (objectKey > sceneryKey)
                {
                    source = 1;
                }
            }

            int drawOffset;
            int drawHeight;
            int drawPos;
            int drawType;
            if (source == 0)
            {
                drawOffset = sceneryOffset[sceneryIndex];
                drawHeight = 0;
                // Positions are wrapped to the length of segmentCurves, in 1/65536 units, before
                // drawing.
                drawPos = sceneryPos[sceneryIndex] % (segmentCurves.length << 16);
                drawType = sceneryType[sceneryIndex];
                sceneryIndex--;
            }
            else if (source == 1)
            {
                // The arithmetic shift keeps the sign of the packed offset before it is scaled by
                // 256.
                drawOffset = trackItems[activeItemIndices[objectIndex] + 1] >> 24 << 8;
                drawHeight = (trackItems[activeItemIndices[objectIndex] + 1] >> 8 & 0xFF) << 8;
                drawPos = trackItems[activeItemIndices[objectIndex]] % (segmentCurves.length << 16);
                drawType = trackItems[activeItemIndices[objectIndex] + 1] >> 16 & 0xFF;
                objectIndex--;
            }
            else
            {
                drawOffset = 0;
                drawHeight = 0;
                drawPos = 0;
                drawType = 0;
                extraIndex--;
            }

            // Positions behind cameraPos are lifted by one lap of segmentCurves. Items then more than
            // crestDistance*256 ahead of cameraPos are drawn with the clip ending at crestRow, and
            // nearer ones use the full area above the bottom 8 rows.
            int limit = (crestDistance << 8) + cameraPos;
            int wrappedPos = drawPos;
            if (drawPos < cameraPos)
            {
                wrappedPos += segmentCurves.length << 16;
            }

            if (wrappedPos > limit && clipY != crestRow)
            {
                // clipMode only moves forward, from 0 to 1 to 2 or from 0 to 2, so once a near
                // item has widened the clip it is never narrowed again in this pass.
                if (clipMode == 0)
                {
                    // setClipRect keeps the fields drawSprite clips against in step with the
                    // Graphics clip.
                    setClipRect(0, 0, screenWidth, crestRow);
                    graphics.setClip(0, 0, screenWidth, crestRow);
                    clipMode = 1;
                }
            }
            else if (clipY != screenHeight - 8 && (clipMode == 1 || clipMode == 0))
            {
                setClipRect(0, 0, screenWidth, screenHeight - 8);
                graphics.setClip(0, 0, screenWidth, screenHeight - 8);
                clipMode = 2;
            }

            if (source != 0 && source != 1)
                continue;

            drawTrackItem(drawOffset, drawHeight, drawPos, drawType);
        }

        if (clipMode == 2 && passedFlag == 1)
            drawSprite(screenWidth >> 1, (screenHeight - 8 >> 2) + 2, 786474, graphics);

        // Resets the sprite clip to the full drawing area before drawPlayer(0).
        setClipRect(0, 0, screenWidth, screenHeight - 8);
        drawPlayer(0);
    }

    /**
     * Number of sprite banks; it bounds the bankSlots scans, the D3 header and menuEntryTextIds.
     */
    private static int getBankCount()
    {
        return 23;
    }

    /**
     * Reloads one bank per call, starting at bankLoadIndex, so loading can be spread across
     * frames. It returns true once all 23 have been visited; the caller must stop then, since
     * another call would read past bankSlots.
     */
    private boolean advanceBankLoader()
    {
        if (bankSlots[bankLoadIndex] >= 0)
        {
            loadBank(bankLoadIndex, bankSlots[bankLoadIndex]);
        }
        bankLoadIndex++;
        if (bankLoadIndex == getBankCount())
            return true;
        return false;
    }

    /**
     * Frees the slot held by bank index and marks the bank not resident; a bank that is not
     * resident is left alone.
     */
    private void releaseBank(int index)
    {
        byte slot;
        if ((slot = bankSlots[index]) >= 0)
        {
            bankImages[slot] = null;
            spriteAnchorY[slot] = null;
            spriteAnchorX[slot] = null;
            spriteHeight[slot] = null;
            spriteWidth[slot] = null;
            spriteSrcY[slot] = null;
            spriteSrcX[slot] = null;
            bankSlots[index] = -1;
            System.gc();
        }
    }

    /**
     * Returns a slot for bank index: its current slot if positive, else the first slot from 1 up
     * with no image, else slot 0, whose occupant loadBank evicts. Only the first 23 slots are
     * searched.
     */
    private int ensureBank(int index)
    {
        if (bankSlots[index] > 0)
            return bankSlots[index];
        for (int i = 1; i < getBankCount(); i++)
        {
            if (bankImages[i] == null)
                return loadBank(index, i);
        }
        return loadBank(index, 0);
    }

    /**
     * Loads sprite bank {@code index} into cache slot {@code cacheSlot} and returns the slot.
     */
    private int loadBank(int index, int cacheSlot)
    {
        // Already resident in this slot
        if (bankSlots[index] == (byte) cacheSlot && bankImages[cacheSlot] != null)
        {
            return cacheSlot;
        }

        // Unregister whatever bank currently occupies the slot
        for (int i = 0; i < getBankCount(); i++)
        {
            // Any bank mapped to this slot loses it, so a slot never serves two banks.
            if (bankSlots[i] == cacheSlot)
            {
                bankSlots[i] = -1;
            }
        }

        bankImages[cacheSlot] = null;
        spriteAnchorY[cacheSlot] = null;
        spriteAnchorX[cacheSlot] = null;
        spriteHeight[cacheSlot] = null;
        spriteWidth[cacheSlot] = null;
        spriteSrcY[cacheSlot] = null;
        spriteSrcX[cacheSlot] = null;
        // Dropping the old arrays and collecting before allocating keeps the old and new bank data
        // from being held at the same time.
        System.gc();

        InputStream stream;
        skipBytes(stream = openResource("D3"), 0);

        // Sum the sprite counts of the preceding banks to find this bank's records
        int offset = 0;
        // D3 starts with one short per bank giving its sprite count. Summing the counts before
        // index gives the number of records to skip; for example, counts 10 and 5 for banks 0 and
        // 1 give offset 15 for bank 2, so 180 bytes are skipped after the header.
        for (int i = 0; i < index; i++)
            offset += readShort(stream);

        short spriteCount = readShort(stream);
        // Skips the remaining banks' counts, two bytes each, to reach the end of the header.
        for (int i = 0; i < (getBankCount() - index - 1) * 2; i++)
            readUnsignedByte(stream);

        // Each record holds six shorts
        skipBytes(stream, offset * 12);

        spriteSrcX[cacheSlot] = new short[spriteCount];
        spriteSrcY[cacheSlot] = new short[spriteCount];
        spriteWidth[cacheSlot] = new short[spriteCount];
        spriteHeight[cacheSlot] = new short[spriteCount];
        spriteAnchorX[cacheSlot] = new short[spriteCount];
        spriteAnchorY[cacheSlot] = new short[spriteCount];

        for (int i = 0; i < spriteCount; i++)
        {
            spriteSrcX[cacheSlot][i] = readShort(stream);
            spriteSrcY[cacheSlot][i] = readShort(stream);
            spriteWidth[cacheSlot][i] = readShort(stream);
            spriteHeight[cacheSlot][i] = readShort(stream);
            spriteAnchorX[cacheSlot][i] = readShort(stream);
            spriteAnchorY[cacheSlot][i] = readShort(stream);
        }

        closeStream(stream);

        // The bank image comes from BS<index>.png; the slot is registered only after both reads
        // finish.
        bankImages[cacheSlot] = loadImage("BS" + index + ".png");

        bankSlots[index] = (byte) cacheSlot;
        return cacheSlot;
    }

    /**
     * Sprite ids pack the bank in the upper 16 bits and the sprite index in the lower 16. A bank
     * that is not resident is loaded into slot 0, evicting its occupant; the other getters below
     * follow the same pattern.
     */
    private int getSpriteAnchorX(int spriteId)
    {
        int bankIndex = spriteId >> 16;
        int index = spriteId & 65535;
        int slot;
        if ((slot = bankSlots[bankIndex]) < 0)
        {
            slot = loadBank(bankIndex, 0);
        }
        return spriteAnchorX[slot][index];
    }

    private int getSpriteAnchorY(int spriteId)
    {
        int bankIndex = spriteId >> 16;
        int index = spriteId & 65535;
        int slot;
        if ((slot = bankSlots[bankIndex]) < 0)
        {
            slot = loadBank(bankIndex, 0);
        }
        return spriteAnchorY[slot][index];
    }

    private int getSpriteWidth(int spriteId)
    {
        int bankIndex = spriteId >> 16, index = spriteId & 65535;
        int slot;
        if ((slot = bankSlots[bankIndex]) < 0) slot = loadBank(bankIndex, 0);
        // Bit 15 is the mirror flag
        return spriteWidth[slot][index] & 32767;
    }

    private int getSpriteHeight(int spriteId)
    {
        int bankIndex = spriteId >> 16, index = spriteId & 65535;
        int slot;
        if ((slot = bankSlots[bankIndex]) < 0) slot = loadBank(bankIndex, 0);
        return spriteHeight[slot][index] & 32767;
    }

    /**
     * Records the rectangle drawSprite clips against without changing any Graphics clip, so
     * callers set both.
     */
    private void setClipRect(int x, int y, int w, int h)
    {
        this.clipX = x;
        this.clipY = y;
        this.clipW = w;
        this.clipH = h;
    }

    /**
     * Draws a sub-rectangle of a sprite: the source is shifted by the offsets and the size
     * capped, then the sprite's stored values are restored.
     */
    private void drawSpriteCropped(int drawX, int drawY, int spriteId, Graphics graphics, Graphics unusedBackGraphics, int offsetX, int offsetY, int maxWidth, int maxHeight)
    {
        int bankIndex = spriteId >> 16, index = spriteId & 65535;
        int slot;
        if ((slot = bankSlots[bankIndex]) < 0) slot = loadBank(bankIndex, 0);

        // Negative offsets are clamped to 0, so the source never moves left of or above the
        // sprite's stored origin.
        if (offsetX < 0) offsetX = 0;
        if (offsetY < 0) offsetY = 0;

        // Width and height are saved whole, mirror bit included, and restored after drawing;
        // source x and y are restored by subtracting the offsets.
        short savedWidth = spriteWidth[slot][index];
        short savedHeight = spriteHeight[slot][index];

        spriteSrcX[slot][index] += offsetX;
        spriteSrcY[slot][index] += offsetY;
        // The mirror bit is kept while the low 15 bits shrink by the offset; for example, width 64
        // with offsetX 30 gives 34, which is then capped by maxWidth.
        spriteWidth[slot][index] = (short) (spriteWidth[slot][index] & 0x8000 | (spriteWidth[slot][index] & 0x7fff) - offsetX);
        spriteHeight[slot][index] = (short) (spriteHeight[slot][index] & 0x8000 | (spriteHeight[slot][index] & 0x7fff) - offsetY);

        if ((spriteWidth[slot][index] & 0x7fff) > maxWidth)
            spriteWidth[slot][index] = (short) (spriteWidth[slot][index] & 0x8000 | maxWidth);
        if ((spriteHeight[slot][index] & 0x7fff) > maxHeight)
            spriteHeight[slot][index] = (short) (spriteHeight[slot][index] & 0x8000 | maxHeight);

        // drawSprite reads the altered entries, so this draw uses the reduced rectangle with the
        // sprite's original anchor.
        drawSprite(drawX, drawY, spriteId, graphics);

        spriteSrcX[slot][index] -= offsetX;
        spriteSrcY[slot][index] -= offsetY;
        spriteWidth[slot][index] = savedWidth;
        spriteHeight[slot][index] = savedHeight;
    }

    /**
     * Draws a sprite at its anchor, clipped to the current clip rectangle.
     */
    private void drawSprite(int drawX, int drawY, int spriteId, Graphics graphics)
    {
        int bankIndex = spriteId >> 16, index = spriteId & 65535;
        int slot;
        if ((slot = bankSlots[bankIndex]) < 0) slot = loadBank(bankIndex, 0);
        // 2 is the MIDP Sprite.TRANS_MIRROR transform, chosen when bit 15 of the width is set.
        int transform = 0;
        if ((spriteWidth[slot][index] & 32768) != 0) transform = 2;

        int left = drawX - spriteAnchorX[slot][index];
        int top = drawY - spriteAnchorY[slot][index];
        int cx = left;
        int cy = top;
        int w = spriteWidth[slot][index] & 32767;
        int h = spriteHeight[slot][index] & 32767;
        // Trims the right and bottom edges to the clip first, then the left and top, moving the
        // destination corner to the clip edge; if nothing remains, nothing is drawn.
        if (cx + w > clipX + clipW) w = (clipX + clipW) - cx;
        if (cy + h > clipY + clipH) h = (clipY + clipH) - cy;
        if (cx < clipX) { w -= clipX - cx; cx = clipX; }
        if (cy < clipY) { h -= clipY - cy; cy = clipY; }

        if (w > 0 && h > 0)
        {
            if (transform != 0)
            {
                // A mirrored region shows source columns right to left, so columns cut on the
                // screen's left come off the source's right. For example, width 20, left 5 and
                // clipX 10 give w 15 and source x srcX + (20 - 10 + 5) - 15 = srcX, keeping
                // columns 0 to 14.
                graphics.drawRegion(bankImages[slot], spriteSrcX[slot][index] + ((spriteWidth[slot][index] & 32767) - cx + left) - w, spriteSrcY[slot][index] + cy - top, w, h, transform, cx, cy, 0);
            }
            else
            {
                // Unmirrored, the source start moves right by as much as the destination was
                // clipped; anchor 0 places cx, cy at the region's top-left.
                graphics.drawRegion(bankImages[slot], spriteSrcX[slot][index] + cx - left, spriteSrcY[slot][index] + cy - top, w, h, transform, cx, cy, 0);
            }
        }
    }

    /**
     * Reads resource D1: a short length, two skipped bytes, then that many bytes into glyphRecords,
     * which measureText and drawGlyph read as 5-byte glyph records.
     */
    private void loadGlyphTable()
    {
        InputStream stream = openResource("D" + 1);
        short glyphDataLength = readShort(stream);
        readByte(stream);
        readByte(stream);

        glyphRecords = new byte[glyphDataLength];
        readBytes(stream, glyphRecords, 0, glyphDataLength);
        closeStream(stream);
    }

    /**
     * Maps letters, digits and '.' to glyph indices; anything else becomes a space.
     */
    private char[] encodeText(StringBuffer buffer)
    {
        int length = buffer.length();
        char[] atext = new char[length];
        buffer.getChars(0, length, atext, 0);
        for (int i = 0; i < length; i++)
        {
            int c = atext[i];
            // Letters map to 16..41 and digits to 6..15; for example, "A1." becomes 16, 7, 5,
            // while lowercase letters and spaces become 0.
            if ('A' <= c && c <= 'Z')
            {
                c -= 'A';
                c += 16;
            }
            else if ('0' <= c && c <= '9')
            {
                c -= '0';
                c += 6;
            }
            else
            {
                c = (c == '.') ? 5 : 0;
            }
            atext[i] = (char) c;
        }
        return atext;
    }

    /**
     * Returns the pixel width of the first count glyph indices, using drawGlyph's advance rule:
     * record width plus 1, plus 3 more for glyph 0.
     */
    private int measureText(char[] text, int count)
    {
        int totalWidth = 0;
        for (int i = 0; i < count; i++)
        {
            totalWidth += 1 + glyphRecords[text[i] * 5 + 2];
            if (text[i] == 0) totalWidth += 3;
        }
        return totalWidth;
    }

    /**
     * Draws one glyph and returns its advance.
     */
    private int drawGlyph(int drawX, int drawY, int index, Graphics g)
    {
        // Each glyph record holds source x and y as unsigned bytes, then width, height, and a
        // vertical shift subtracted from drawY.
        int base = index * 5;
        int sourceX = glyphRecords[base + 0];
        int sourceY = glyphRecords[base + 1];
        if (sourceX < 0) sourceX += 256;
        if (sourceY < 0) sourceY += 256;
        int glyphWidth = glyphRecords[base + 2];
        byte glyphHeight = glyphRecords[base + 3];

        // Sprite id 0 is bank 0, sprite 0; the glyph is cut from it using the record's source
        // offsets and size.
        drawSpriteCropped(drawX, drawY - glyphRecords[base + 4], 0, g, backGraphics, sourceX, sourceY, glyphWidth, glyphHeight);

        // Spaces are wider
        if (index == 0) glyphWidth += 3;
        return (glyphWidth + 1);
    }

    /**
     * Draws len glyph indices left to right, each placed after the previous glyph's advance; the
     * text must already be encoded by encodeText.
     */
    private void drawText(int sx, int sy, char[] glyphs, int len, Graphics g)
    {
        int offs = 0;
        for (int i = 0; i < len; i++)
        {
            offs += drawGlyph(sx + offs, sy, glyphs[i], g);
        }
    }

    /**
     * Changing loadedLanguage drops all loaded text and reloads each layer from the table set for the
     * new index; passing the current index does nothing.
     */
    private void setLanguage(int newLanguage)
    {
        if (loadedLanguage != newLanguage)
        {
            releaseTextChunks();
            loadedLanguage = (byte) newLanguage;
            reloadLayers();
        }
    }

    /**
     * Number of text layers; it bounds the textLayerSlots scans and sizes textChunks.
     */
    private static int getLayerCount()
    {
        return 3;
    }

    /**
     * Loads one text layer per call, plus the special table after layer 0 when flagged. It returns
     * true once all three layers are visited, after which the caller must stop.
     */
    private boolean advanceLayer()
    {
        if (textLayerSlots[textLayerLoadIndex] >= 0)
            loadLayer(textLayerLoadIndex, textLayerSlots[textLayerLoadIndex]);
        if (textLayerLoadIndex == 0 && textLayerSlots[0] == -2)
            loadSpecialTable();
        textLayerLoadIndex++;
        if (textLayerLoadIndex == getLayerCount())
            return true;
        return false;
    }

    /**
     * Drops every loaded text table and the textChunks array itself, so the next loadLayer
     * allocates a fresh one.
     */
    private void releaseTextChunks()
    {
        if (textChunks == null)
            return;
        for (int i = 0; i < getLayerCount(); i++)
        {
            if (textChunks[i] != null)
            {
                for (int j = 0; j < textChunks[i].length; j++)
                    textChunks[i][j] = null;
                textChunks[i] = null;
            }
        }
        textChunks = null;
        System.gc();
    }

    private void reloadLayers()
    {
        for (int i = 0; i < getLayerCount(); i++)
        {
            if (textLayerSlots[i] >= 0)
                loadLayer(i, textLayerSlots[i]);
        }

        if (textLayerSlots[0] == -2)
            loadSpecialTable();
    }

    /**
     * Loads the special table into slot 0 without registering it in textLayerSlots.
     */
    private int loadSpecialTable()
    {
        loadLayer(-2, 0);
        return 5;
    }

    /**
     * Text ids pack the layer in the upper 16 bits and the string index in the lower 16; a layer
     * that is not loaded goes into slot 0.
     */
    private char[] getTextChunk(int textId)
    {
        int i = textId >> 16;
        int idx = textLayerSlots[i];
        if (idx < 0)
            idx = loadLayer(i, 0);
        return textChunks[idx][textId & 65535];
    }

    private static String toStringValue(char[] text)
    {
        return new String(text);
    }

    /**
     * Loads text table {@code layer} (or the special table for -2) into slot {@code slot}.
     */
    private int loadLayer(int layer, int slot)
    {
        // textChunks is created lazily and is null again after releaseTextChunks.
        if (textChunks == null) textChunks = new char[getLayerCount()][][];

        // Unregisters any layer that held this slot before the slot is overwritten.
        for (int i = 0; i < getLayerCount(); i++) if (textLayerSlots[i] == slot) textLayerSlots[i] = -1;

        if (textChunks[slot] != null)
        {
            for (int i = 0; i < textChunks[slot].length; i++)
                textChunks[slot][i] = null;
            textChunks[slot] = null;
            System.gc();
        }

        short offset = 0;
        int resourceNumber = 0;
        int stringCount = 5;

        InputStream stream;
        skipBytes(stream = openResource("D2"), 5308);

        if (layer != -2)
        {
            // The directory holds one skipped byte, then for each layer a string count and five
            // (resource number, byte offset) pairs, one per loadedLanguage value. Reading layers 0
            // through layer leaves stringCount, resourceNumber and offset holding the target layer's pair; for example,
            // loadedLanguage 1 keeps the second pair.
            readUnsignedByte(stream);
            for (int i = 0; i <= layer; i++)
            {
                stringCount = readUnsignedByte(stream);
                int j = 0;
                for (; j <= loadedLanguage; j++)
                {
                    resourceNumber = readUnsignedByte(stream);
                    offset = readShort(stream);
                }

                for (; j < 5; j++)
                {
                    readUnsignedByte(stream);
                    readShort(stream);
                }
            }
        }
        else
        {
            // The special table reads only a resource number; offset stays 0 and the count stays
            // 5.
            resourceNumber = readUnsignedByte(stream);
        }
        closeStream(stream);

        InputStream data;
        // The strings are read from resource D<resourceNumber>, starting offset bytes in.
        skipBytes(data = openResource("D" + Integer.toString(resourceNumber)), offset);
        textChunks[slot] = new char[stringCount][];

        for (int i = 0; i < stringCount; i++)
        {
            // Length is stored as a variable-length number of up to three bytes
            int b = readUnsignedByte(data);
            // Seven bits per byte, low bits first, while bit 7 is set; a third byte adds all eight
            // of its bits. For example, 0x85 0x01 gives 5 | 1<<7 = 133.
            int len = (b & 127);
            if ((b & 128) != 0)
            {
                int b2 = readUnsignedByte(data);
                len |= ((b2 & 127) << 7);
                if ((b2 & 128) != 0)
                {
                    len |= (readUnsignedByte(data) << 14);
                }
            }
            byte[] bytes = new byte[len];
            textChunks[slot][i] = new char[len];
            readBytes(data, bytes, 0, len);
            // Each byte is cast directly to char, so bytes 0x80 to 0xFF are sign-extended to
            // 0xFF80 to 0xFFFF.
            for (int j = 0; j < len; j++)
                textChunks[slot][i][j] = (char) bytes[j];
        }

        closeStream(data);

        // Only real layers are registered; the special table (layer -2) is reachable only through
        // its textChunks slot.
        if (layer >= 0)
            textLayerSlots[layer] = (byte) slot;
        return slot;
    }

    /**
     * On the first call, reads one table per bank from D2: a short count followed by that many
     * packed shorts.
     */
    private int[] getMenuEntries(int menuIndex)
    {
        if (menuEntryTextIds == null)
        {
            menuEntryTextIds = new int[getBankCount()][];
            InputStream stream;
            skipBytes(stream = openResource("D2"), 5341);
            for (int i = 0; i < getBankCount(); i++)
            {
                short entryCount = readShort(stream);
                menuEntryTextIds[i] = new int[entryCount];
                for (int j = 0; j < entryCount; j++)
                {
                    short packedEntry = readShort(stream);
                    // The top six bits of each short move to bits 16 to 21 and the low ten bits
                    // stay; for example, 0x0C05 becomes 0x30005.
                    menuEntryTextIds[i][j] = ((packedEntry & 64512) << 6) | (packedEntry & 1023);
                }
            }
            closeStream(stream);
        }
        return menuEntryTextIds[menuIndex];
    }

    public GameView(GameHost midlet)
    {
        // false leaves key events flowing to the canvas's key methods.
        super(false);
        // Both incremental loaders start from their first item.
        bankLoadIndex = 0;
        textLayerLoadIndex = 0;
        interruptedByHide = false;
        hideCount = 0;
        this.midlet = midlet;
    }

    public final void hideNotify()
    {
        hidden = true;

        // soundPlayer must already be set, or this throws a NullPointerException.
        soundPlayer.pause();

        loadedStages &= ~4;

        // Text tables are freed while hidden; a later load rebuilds them from D2.
        releaseTextChunks();
        loadingBarProgress = 0;
        interruptedByHide = true;
        elapsed = 0;
        // hideCount goes up by one on every hide.
        hideCount++;
    }

    public final void showNotify()
    {
        loadedStages &= ~4;
        // Resetting textLayerLoadIndex restarts the layer loader, so advanceLayer can bring back the text
        // dropped by hideNotify; the soundPlayer is not resumed here.
        textLayerLoadIndex = 0;
        loadingBarProgress = 0;
        elapsed = 0;
        hidden = false;
    }

    /*
     * A fixed 128x128 MIDP game canvas. It starts a background GameLoop thread, builds its lookup
     * tables, loads resources in stages, and then hands each frame to key handling. initialize must
     * run first, with midlet already set, because it fills every table the other methods read. update
     * moves through three loading stages, one bit of loadedStages each, until loadedStages reaches 7. Only after
     * that do update and updatePendingSound do game work.
     */
    public final void initialize() {
        soundPlayer = new GameLoop(this);
        soundThread = new Thread(soundPlayer);
        soundThread.start();

        keyPressQueue = new int[16];
        keyReleaseQueue = new int[16];
        clearKeyQueue();
        // The clip is set to the same 128x128 size that screenWidth and screenHeight start with.
        this.setClipRect(0, 0, 128, 128);
        bankSlots = new byte[23];
        spriteSrcX = new short[23][];
        spriteSrcY = new short[23][];
        spriteWidth = new short[23][];
        spriteHeight = new short[23][];
        spriteAnchorX = new short[23][];
        spriteAnchorY = new short[23][];
        bankImages = new Image[23];
        // Each of the 23 slots starts at -1 rather than the array default of 0.
        for (int i =0; i < 23; ++i) {
            bankSlots[i] = -1;
        }
        textLayerSlots = new byte[3];
        loadedLanguage = 0;
        for (int i =0; i < 3; ++i) {
            textLayerSlots[i] = -1;
        }
        loadGlyphTable();
        textArgs = new char[20][];
        sceneryRandom = new RandomSource();
        effectsRandom = new RandomSource();
        levelRandom = new RandomSource();
        levelTimes = new int[3];
        initData();
        menuKeyLayout = new int[35];
        nameEntryKeyLayout = new int[35];
        InputStream inputstream;
        // Both tables come from one stream, so the read order matters. The stream skips 719 bytes,
        // then menuKeyLayout is read, then nameEntryKeyLayout.
        skipBytes(inputstream = openResource("D4"), 719);
        readInts(inputstream, menuKeyLayout, 0, 35);
        readInts(inputstream, nameEntryKeyLayout, 0, 35);
        closeStream(inputstream);
        // activeLayout is the same array object as menuKeyLayout, not a copy, so writes through one
        // show in the other.
        activeLayout = menuKeyLayout;

        // The cast needs midlet to be a non-null MIDlet. If the property is absent, getAppProperty
        // returns null and the line below prints "null".
        moreGamesUrl = ((MIDlet) midlet).getAppProperty("UNITYGAMECATALOGURL");
        System.out.println(new StringBuffer().append("GMG: get more games at url:<").append(moreGamesUrl).append(">").toString());
    }

    private void update() {
        if (loadedStages == 7) {
            // hideCount is saved here. If key handling leaves it unchanged, interruptedByHide is cleared,
            // so interruptedByHide lasts past a frame only while hideCount keeps changing.
            int i = hideCount;
            try {
                if (interruptedByHide) {
                    // A finish on screen 0 restores menuKeyLayout as the layout and moves both screen
                    // fields to 22.
                    if (screenId == 0) {
                        paused = false;
                        activeLayout = menuKeyLayout;
                        screenId = 22;
                        nextScreen = 22;
                    }
                }
                if (screenId == 0) {
                    updateKeyState();
                } else {
                    advanceKeyQueue();
                }
            } catch (Exception exception) {
                System.out.println("************* Exception during run!!! *****************");
                exception.printStackTrace();
                midlet.running = 0;
            }
            if (i == hideCount) {
                interruptedByHide = false;
            }
            return;
        }
        frameTime = 0;
        int bankAndLayerCount = getBankCount() + getLayerCount();
        int totalLoadCount = bankAndLayerCount + soundPlayer.getLoadCount();

        // Loading runs in three stages, each marked by one bit of loadedStages (1, 2, 4).
        if ((loadedStages & 1) == 0) {
            if (soundPlayer.areSoundsLoaded()) {
                loadingBarProgress = soundPlayer.getLoadCount() - 1;
                loadedStages |= 1;
            }
        } else if ((loadedStages & 2) == 0) {
            if (loadingBarProgress < soundPlayer.getLoadCount()) {
                loadingBarProgress = soundPlayer.getLoadCount();
            }
            if (advanceBankLoader()) {
                // With 5 banks and tick 10, loadingBarProgress becomes 14.
                loadingBarProgress = getBankCount() - 1;
                loadingBarProgress += soundPlayer.getLoadCount();
                loadedStages |= 2;
            }
        } else if ((loadedStages & 4) == 0) {
            // During the layer stage, loadingBarProgress never falls below tick plus bankCount.
            if (loadingBarProgress < soundPlayer.getLoadCount() + getBankCount()) {
                loadingBarProgress = soundPlayer.getLoadCount() + getBankCount();
            }
            if (advanceLayer()) {
                loadedStages |= 4;
            }
        }
        // This also fires in the same call that sets bit 4, so the final loadingBarProgress and elapsed are
        // set at once.
        if (loadedStages == 7) {
            loadingBarProgress = totalLoadCount - 1;
            elapsed = 0;
        }
    }

    private void updatePendingSound() {
        if (loadedStages == 7) {
            if (soundOn == 1 && soundRequest != -1 && inputPrev != 1 && hudBlocked == 0 && soundRequest == previousSoundRequest) {
                // A bonusScore of exactly 400 stops play, and in the branch below it resets
                // the ticks instead.
                if (bonusScore != 400) {
                    soundPlayer.play(soundRequest, 0, soundOn, 1);
                }
            } else {
                if (bonusScore == 400) {
                    soundPlayer.stopAndRewindAll();
                }
                previousSoundRequest = soundRequest;
            }
        }
    }

    /*
     * Draws one frame into the Graphics it is given. While loadedStages is not 7 it shows a loading progress
     * bar. When loadedStages is 7 and screenId is 0, it projects the track into the per-row arrays rowRoadWidths,
     * rowRoadLeft and rowTrackPositions, then paints the backdrop, road, start lights, gauge and timer from
     * those arrays, moves the camera and picks the next screen once the race ends. Any other screen is
     * handled by updateMenu. Every frame then ends the same way: the bottom 8-pixel text strip is
     * painted when requested, the Graphics references are dropped, elapsed is incremented and the
     * thread sleeps 30 ms.
     *
     * Main game canvas: renders the loading screen, the race view and the HUD.
     */
    /**
     * Uses g only for this call; graphics and backGraphics are set to null before returning, so g
     * is never kept between frames.
     */
    private void renderFrame(Graphics g) {
        // Update references for this frame
        this.graphics = g;
        this.backGraphics = g;
        // Resets the clip to the full screen, because the previous frame may have left it narrowed
        // to the track area or the text strip.
        this.graphics.setClip(0, 0, screenWidth, screenHeight);

        // Render loading screen if not in game state
        if (this.loadedStages != 7) {
            // Only the first loading frame clears to white (-1); later frames draw over it, so the
            // bar builds up progressively.
            if (this.elapsed == 0) {
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            // The bank, layer and soundPlayer load counts are summed and passed with loadingBarProgress to
            // drawProgressBar, which draws a 10-pixel strip along the bottom edge.
            int bankAndLayerCount = getBankCount() + getLayerCount();
            int totalLoadCount = bankAndLayerCount + this.soundPlayer.getLoadCount();
            this.loadingBarProgress++;
            drawProgressBar(0, screenHeight - 10, screenWidth, 10, this.loadingBarProgress, totalLoadCount, 0, 0, this.graphics);
        }
        else {
            // Game running
            if (this.interruptedByHide) {
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.clearKeyQueue();
                this.elapsed = 0;
            }
            try {
                // Screen 0: race view
                if (this.screenId == 0) {
                    // Setting paused here sends the race to screen 22 at the check below, but only
                    // after racePhase has left 0.
                    if (this.interruptedByHide) {
                        this.paused = true;
                    }

                    // frameTime is 33 while continueLoading is still working through the stage.
                    this.frameTime = 33L;
                    if (this.racePhase == 0) {
                        // continueLoading reports progress. At 100 or more the stage is ready: racePhase
                        // becomes 1 and chunk 0 is shown as the left-hand text.
                        if (continueLoading(this.selectedLevel, 0, 0, this.levelTheme) >= 100) {
                            this.racePhase = 1;
                            this.activeLayout = this.raceKeyLayout;
                            setText((char[])null, getTextChunk(0));
                        }

                        // Set to -1 so the first comparison with raceFrame % 60 always registers
                        // a new value.
                        this.lastSecond = -1;
                    }
                    else {
                        // On a reset frame the text depends on the finished bit: chunk 0 on the
                        // left during the race, chunk 3 on the right after it.
                        if (this.elapsed == 0) {
                            if ((this.objectRecords[15] & 0x20000) == 0) {
                                setText((char[])null, getTextChunk(0));
                                this.activeLayout = this.raceKeyLayout;
                            }
                            else {
                                setText(getTextChunk(3), (char[])null);
                                this.activeLayout = this.menuKeyLayout;
                            }
                        }

                        // On the first two frames after a reset, both the Graphics clip and
                        // setClipRect are narrowed to the 128-wide track area above the text
                        // strip.
                        if (this.elapsed == 0 || this.elapsed == 1) {
                            this.activeLayout = this.raceKeyLayout;
                            this.graphics.setClip(0, 0, 128, screenHeight - 8);
                            setClipRect(0, 0, 128, screenHeight - 8);
                        }

                        // By operator precedence this is paused OR (action bit 0x80 AND not
                        // finished). Either case leaves the race for screen 22.
                        if (this.paused || (this.actionFlags & 0x80) != 0 && (this.objectRecords[15] & 0x20000) == 0) {
                            this.paused = false;
                            this.activeLayout = this.menuKeyLayout;
                            this.screenId = 22;
                            this.nextScreen = 22;
                        }

                        this.frameTime = 100L;
                        this.raceFrame++;
                        // backdropScroll falls by objectRecords[6] each frame. Shifted right by 9, 8 and 7,
                        // it scrolls the three backdrop layers at different speeds.
                        this.backdropScroll = this.backdropScroll - this.objectRecords[6];

                        // Zeroing the widths marks every row as unfilled, so the projection and
                        // the interpolation pass can tell which rows were reached.
                        for (int clearRow = 0; clearRow < screenHeight - 8; this.rowRoadWidths[clearRow++] = 0) {
                        }

                        // roadTopRow starts one row below the track area and ends as the topmost
                        // row written. crestSearchRow tracks the smallest row seen so far. Once a
                        // farther sample lands lower than that minimum, crestSearchRow becomes -10000,
                        // so crestDistance and crestRow freeze at the last rising sample.
                        this.roadTopRow = screenHeight - 8 + 1;
                        this.crestDistance = 106;
                        this.crestSearchRow = this.crestRow = this.roadTopRow;
                        // horizonBaseHeight is 54 minus the camera's own sineTable height, so sampleHeight at each
                        // distance is measured relative to the camera. For example, a sineTable value
                        // of 0 at the camera gives horizonBaseHeight = 54.
                        this.horizonBaseHeight = 54 - ((this.sineTable[this.cameraPos >> 8 & 255] * this.segmentHills[(this.cameraPos >> 16) % this.segmentCurves.length]) >> 4);

                        // base is the camera's track position in units, and base >> 8 is its
                        // segment. For example, base & 255 = 200 gives stepsToSegmentEnd 56; with a
                        // segment value of 2 that gives slopeStep 112 and slopeBase 57 * 112 >> 1
                        // = 3192.
                        int base = this.cameraPos >> 8;
                        this.stepsToSegmentEnd = 256 - (base & 255);
                        this.slopeStep = this.stepsToSegmentEnd * this.segmentCurves[(base >> 8) % this.segmentCurves.length];
                        this.slopeBase = (this.stepsToSegmentEnd + 1) * (this.stepsToSegmentEnd * this.segmentCurves[(base >> 8) % this.segmentCurves.length]) >> 1;

                        // Project track rows from near to far, with coarser steps further away
                        int segment;
                        int curveIndex;
                        int rowY;
                        int offset;
                        int dist;
                        // Near samples use every distance from 0 to 23. rowY = 120 - dist *
                        // sampleHeight / (dist + 16) for a 128-high screen. For example, dist 0 gives
                        // row 120, and dist 16 with sampleHeight 54 gives 120 - 27 = 93. Rows
                        // approach 120 - sampleHeight as distance grows.
                        for (dist = 0; dist < 24; ++dist) {
                            segment = dist + base >> 8;
                            curveIndex = dist + base & 255;
                            this.sampleHeight = this.horizonBaseHeight + (this.sineTable[curveIndex] * this.segmentHills[segment % this.segmentCurves.length] >> 4);
                            if ((rowY = screenHeight - 8 - dist * this.sampleHeight / (dist + 16)) < this.crestSearchRow) {
                                this.crestDistance = dist;
                                this.crestRow = rowY;
                                this.crestSearchRow = rowY;
                            }
                            else if (rowY > this.crestSearchRow) {
                                this.crestSearchRow = -10000;
                            }

                            // A sample is stored only when it lies above every row stored so far.
                            // Nearer samples win, samples hidden behind a rise are dropped, and
                            // negative rows are ignored.
                            if (rowY >= 0 && this.roadTopRow > rowY) {
                                this.roadTopRow = rowY;
                                // The offset is a triangular sum of the segment value over the
                                // distance. Past stepsToSegmentEnd it continues from slopeBase plus
                                // slopeStep per extra step, using the next segment's value, so the
                                // offset keeps growing across the boundary.
                                offset = dist < this.stepsToSegmentEnd ? (dist + 1) * (dist * this.segmentCurves[segment % this.segmentCurves.length]) >> 1 : ((dist + 1 - this.stepsToSegmentEnd) * ((dist - this.stepsToSegmentEnd) * this.segmentCurves[segment % this.segmentCurves.length]) >> 1) + this.slopeBase + this.slopeStep * (dist - this.stepsToSegmentEnd);
                                // Width falls with distance: nearRoadWidth at dist 0 and half of it at
                                // dist 16.
                                this.rowRoadWidths[rowY] = this.nearRoadWidth * 16 / (dist + 16);
                                // Centres the road on x 64, shifted by the offset (>> 10) and by
                                // the camera x (>> 8).
                                this.rowRoadLeft[rowY] = 64 + ((offset >> 10) - (this.cameraX >> 8) - (this.rowRoadWidths[rowY] >> 1));
                                this.rowTrackPositions[rowY] = dist + base;
                            }
                        }

                        // Farther distances are sampled every 2, then every 3, then every 4 units.
                        // The rows in between are filled by the interpolation pass further down.
                        for (dist = 24; dist < 36; dist += 2) {
                            segment = dist + base >> 8;
                            curveIndex = dist + base & 255;
                            this.sampleHeight = this.horizonBaseHeight + (this.sineTable[curveIndex] * this.segmentHills[segment % this.segmentCurves.length] >> 4);
                            if ((rowY = screenHeight - 8 - dist * this.sampleHeight / (dist + 16)) < this.crestSearchRow) {
                                this.crestDistance = dist;
                                this.crestRow = rowY;
                                this.crestSearchRow = rowY;
                            }
                            else if (rowY > this.crestSearchRow) {
                                this.crestSearchRow = -10000;
                            }

                            if (rowY >= 0 && this.roadTopRow > rowY) {
                                this.roadTopRow = rowY;
                                offset = dist < this.stepsToSegmentEnd ? (dist + 1) * (dist * this.segmentCurves[segment % this.segmentCurves.length]) >> 1 : ((dist + 1 - this.stepsToSegmentEnd) * ((dist - this.stepsToSegmentEnd) * this.segmentCurves[segment % this.segmentCurves.length]) >> 1) + this.slopeBase + this.slopeStep * (dist - this.stepsToSegmentEnd);
                                this.rowRoadWidths[rowY] = this.nearRoadWidth * 16 / (dist + 16);
                                this.rowRoadLeft[rowY] = 64 + ((offset >> 10) - (this.cameraX >> 8) - (this.rowRoadWidths[rowY] >> 1));
                                this.rowTrackPositions[rowY] = dist + base;
                            }
                        }

                        // Same projection as the near loop, with step 3.
                        for (dist = 36; dist < 48; dist += 3) {
                            segment = dist + base >> 8;
                            curveIndex = dist + base & 255;
                            this.sampleHeight = this.horizonBaseHeight + (this.sineTable[curveIndex] * this.segmentHills[segment % this.segmentCurves.length] >> 4);
                            if ((rowY = screenHeight - 8 - dist * this.sampleHeight / (dist + 16)) < this.crestSearchRow) {
                                this.crestDistance = dist;
                                this.crestRow = rowY;
                                this.crestSearchRow = rowY;
                            }
                            else if (rowY > this.crestSearchRow) {
                                this.crestSearchRow = -10000;
                            }

                            if (rowY >= 0 && this.roadTopRow > rowY) {
                                this.roadTopRow = rowY;
                                offset = dist < this.stepsToSegmentEnd ? (dist + 1) * (dist * this.segmentCurves[segment % this.segmentCurves.length]) >> 1 : ((dist + 1 - this.stepsToSegmentEnd) * ((dist - this.stepsToSegmentEnd) * this.segmentCurves[segment % this.segmentCurves.length]) >> 1) + this.slopeBase + this.slopeStep * (dist - this.stepsToSegmentEnd);
                                this.rowRoadWidths[rowY] = this.nearRoadWidth * 16 / (dist + 16);
                                this.rowRoadLeft[rowY] = 64 + ((offset >> 10) - (this.cameraX >> 8) - (this.rowRoadWidths[rowY] >> 1));
                                this.rowTrackPositions[rowY] = dist + base;
                            }
                        }

                        // Same projection with step 4, reaching distance 92.
                        for (dist = 48; dist < 96; dist += 4) {
                            segment = dist + base >> 8;
                            curveIndex = dist + base & 255;
                            this.sampleHeight = this.horizonBaseHeight + (this.sineTable[curveIndex] * this.segmentHills[segment % this.segmentCurves.length] >> 4);
                            if ((rowY = screenHeight - 8 - dist * this.sampleHeight / (dist + 16)) < this.crestSearchRow) {
                                this.crestDistance = dist;
                                this.crestRow = rowY;
                                this.crestSearchRow = rowY;
                            }
                            else if (rowY > this.crestSearchRow) {
                                this.crestSearchRow = -10000;
                            }

                            if (rowY >= 0 && this.roadTopRow > rowY) {
                                this.roadTopRow = rowY;
                                offset = dist < this.stepsToSegmentEnd ? (dist + 1) * (dist * this.segmentCurves[segment % this.segmentCurves.length]) >> 1 : ((dist + 1 - this.stepsToSegmentEnd) * ((dist - this.stepsToSegmentEnd) * this.segmentCurves[segment % this.segmentCurves.length]) >> 1) + this.slopeBase + this.slopeStep * (dist - this.stepsToSegmentEnd);
                                this.rowRoadWidths[rowY] = this.nearRoadWidth * 16 / (dist + 16);
                                this.rowRoadLeft[rowY] = 64 + ((offset >> 10) - (this.cameraX >> 8) - (this.rowRoadWidths[rowY] >> 1));
                                this.rowTrackPositions[rowY] = dist + base;
                            }
                        }

                        // A final sample at distance 95, with divisor 95 + 16 = 111. Its row
                        // becomes the horizon row whether or not it was stored.
                        segment = base + 95 >> 8;
                        curveIndex = base + 95 & 255;
                        this.sampleHeight = this.horizonBaseHeight + (this.sineTable[curveIndex] * this.segmentHills[segment % this.segmentCurves.length] >> 4);
                        if ((rowY = screenHeight - 8 - 95 * this.sampleHeight / 111) < this.crestSearchRow) {
                            this.crestDistance = 95;
                            this.crestRow = rowY;
                            this.crestSearchRow = rowY;
                        }
                        else if (rowY > this.crestSearchRow) {
                            this.crestSearchRow = -10000;
                        }

                        if (rowY >= 0 && this.roadTopRow > rowY) {
                            this.roadTopRow = rowY;
                            offset = 95 < this.stepsToSegmentEnd ? 96 * (95 * this.segmentCurves[segment % this.segmentCurves.length]) >> 1 : ((96 - this.stepsToSegmentEnd) * ((95 - this.stepsToSegmentEnd) * this.segmentCurves[segment % this.segmentCurves.length]) >> 1) + this.slopeBase + this.slopeStep * (95 - this.stepsToSegmentEnd);
                            this.rowRoadWidths[rowY] = this.nearRoadWidth * 16 / 111;
                            this.rowRoadLeft[rowY] = 64 + ((offset >> 10) - (this.cameraX >> 8) - (this.rowRoadWidths[rowY] >> 1));
                            this.rowTrackPositions[rowY] = 95 + base;
                        }

                        // May be negative or hidden behind a rise, because it comes straight from
                        // the last sample.
                        int horizonRow = rowY;

                        // Fill rows skipped by the projection by interpolating between their neighbours
                        int row;
                        // Each run of zero-width rows is filled linearly between the row above it
                        // and the first filled row below it. For example, widths 20 and 26 around
                        // a two-row gap give span 3, so the gap rows get 20 + 6/3 = 22 and 20 +
                        // 12/3 = 24.
                        for (row = this.roadTopRow; row < screenHeight - 8; ++row) {
                            if (this.rowRoadWidths[row] == 0) {
                                int gapEnd;
                                for (gapEnd = row + 1; gapEnd < screenHeight - 8 && this.rowRoadWidths[gapEnd] == 0; ++gapEnd) {
                                }
                                int span = gapEnd - row + 1;
                                int widthDelta = this.rowRoadWidths[gapEnd] - this.rowRoadWidths[row - 1];
                                int widthStart = this.rowRoadWidths[row - 1];
                                int leftDelta = this.rowRoadLeft[gapEnd] - this.rowRoadLeft[row - 1];
                                int depthDelta = this.rowTrackPositions[gapEnd] - this.rowTrackPositions[row - 1];
                                int leftStart = this.rowRoadLeft[row - 1];
                                int depthStart = this.rowTrackPositions[row - 1];
                                int step = 1;
                                int fill = row;
                                while (fill < gapEnd) {
                                    this.rowTrackPositions[fill] = depthStart + depthDelta * step / span;
                                    this.rowRoadLeft[fill] = leftStart + leftDelta * step / span;
                                    this.rowRoadWidths[fill] = widthStart + widthDelta * step / span;
                                    fill++;
                                    step++;
                                }
                                // Jumps back to the last filled row so that the outer ++ resumes
                                // at gapEnd.
                                row = fill - 1;
                            }
                        }

                        // Left starts past right, which is an empty range, so no rows are excluded
                        // unless an object is matched below.
                        this.slowZoneFirstRow = screenHeight - 8;
                        this.slowZoneLastRow = -1;
                        this.finishLineFirstRow = screenHeight - 8;
                        this.finishLineEndRow = -1;

                        // activeItemIndices holds indices into trackItems. trackItems[i] is the object's position and
                        // bits 16-23 of trackItems[i + 1] are its kind; only kinds 103 and 100 are
                        // handled.
                        for (int index = 0; index < this.activeItemCount; ++index) {
                            int kind;
                            if ((kind = this.trackItems[this.activeItemIndices[index] + 1] >> 16 & 255) == 103 || kind == 100) {
                                int start;
                                int length;
                                if (kind == 103) {
                                    // The position is shifted back, wrapped to the track length in
                                    // 16-bit units and reduced to the same units as rowTrackPositions.
                                    // Kind 103 spans 12 units and also sets slowZoneColor as the base
                                    // colour for its lines.
                                    start = (this.trackItems[this.activeItemIndices[index]] - 3072) % (this.segmentCurves.length << 16) >> 8;
                                    length = 12;
                                    this.slowZoneColor = 8042191;
                                }
                                else {
                                    start = (this.trackItems[this.activeItemIndices[index]] - 3584) % (this.segmentCurves.length << 16) >> 8;
                                    length = 14;
                                }

                                // Rows hold larger positions near the top. The first loop skips
                                // rows beyond the object's far end, and the while loop then
                                // advances through rows at or past its start, so the range ends
                                // one row past the object.
                                if (start < this.rowTrackPositions[this.roadTopRow] && start + length > this.rowTrackPositions[screenHeight - 8 - 2]) {
                                    for (row = this.roadTopRow; row < screenHeight - 8 - 1 && this.rowTrackPositions[row] > start + length; ++row) {
                                    }

                                    if (kind == 100) {
                                        this.finishLineFirstRow = row;
                                    }
                                    else {
                                        this.slowZoneFirstRow = row;
                                    }

                                    while (row < screenHeight - 8 && this.rowTrackPositions[row] >= start) {
                                        ++row;
                                    }

                                    if (kind == 100) {
                                        this.finishLineEndRow = row;
                                    }
                                    else {
                                        this.slowZoneLastRow = row;
                                    }
                                }
                                else if (start + (this.segmentCurves.length << 8) < this.rowTrackPositions[this.roadTopRow] && start + length + (this.segmentCurves.length << 8) > this.rowTrackPositions[screenHeight - 8 - 1]) {
                                    for (row = this.roadTopRow; row < screenHeight - 8 - 1 && this.rowTrackPositions[row] > start + length + (this.segmentCurves.length << 8); ++row) {
                                    }

                                    if (kind == 100) {
                                        this.finishLineFirstRow = row;
                                    }
                                    else {
                                        this.slowZoneFirstRow = row;
                                    }

                                    while (row < screenHeight - 8 && this.rowTrackPositions[row] >= start + (this.segmentCurves.length << 8)) {
                                        ++row;
                                    }

                                    if (kind == 100) {
                                        this.finishLineEndRow = row;
                                    }
                                    else {
                                        this.slowZoneLastRow = row;
                                    }
                                }

                                // Paints every row in the kind-103 range as a full-width line in
                                // slowZoneColor plus a grey shade. The shade is half the distance from
                                // the camera, repeated in all three colour bytes; a row 40 units
                                // ahead adds 20 to each channel.
                                if (kind == 103 && this.slowZoneLastRow != -1) {
                                    this.graphics.setClip(0, 0, 128, screenHeight - 8);

                                    for (int line = this.slowZoneFirstRow; line <= this.slowZoneLastRow; ++line) {
                                        int shade = this.rowTrackPositions[line] - (this.cameraPos >> 8);
                                        shade = (shade >> 1) << 16 | (shade >> 1) << 8 | shade >> 1;
                                        this.graphics.setColor(this.slowZoneColor + shade);
                                        this.graphics.drawLine(0, line, screenWidth, line);
                                    }
                                }
                            }
                        }

                        // Fills the sky down to the horizon row, adjusted by skyFillMargin.
                        this.graphics.setColor(this.skyColor);
                        this.graphics.fillRect(0, 0, screenWidth, horizonRow - this.skyFillMargin + 1);

                        // Each backdrop layer is drawn four times, 132 pixels apart. Java's %
                        // keeps the sign of backdropScroll, so offsets fall in (-132, 132), and copies
                        // from -132 to 264 plus that offset cover the screen either way. The first
                        // layer uses one fixed sprite value when themeVariant is 1 and a
                        // themeSpriteOffset-based one otherwise.
                        if (this.themeVariant == 1) {
                            drawSprite(-132 + (this.backdropScroll >> 9) % 132, horizonRow, 524292, this.graphics);
                            drawSprite((this.backdropScroll >> 9) % 132, horizonRow, 524292, this.graphics);
                            drawSprite(132 + (this.backdropScroll >> 9) % 132, horizonRow, 524292, this.graphics);
                            drawSprite(264 + (this.backdropScroll >> 9) % 132, horizonRow, 524292, this.graphics);
                        }
                        else {
                            drawSprite(-132 + (this.backdropScroll >> 9) % 132, horizonRow, 262144 + this.themeSpriteOffset, this.graphics);
                            drawSprite((this.backdropScroll >> 9) % 132, horizonRow, 262144 + this.themeSpriteOffset, this.graphics);
                            drawSprite(132 + (this.backdropScroll >> 9) % 132, horizonRow, 262144 + this.themeSpriteOffset, this.graphics);
                            drawSprite(264 + (this.backdropScroll >> 9) % 132, horizonRow, 262144 + this.themeSpriteOffset, this.graphics);
                        }

                        drawSprite(-132 + (this.backdropScroll >> 8) % 132, horizonRow, 262145 + this.themeSpriteOffset, this.graphics);
                        drawSprite((this.backdropScroll >> 8) % 132, horizonRow, 262145 + this.themeSpriteOffset, this.graphics);
                        drawSprite(132 + (this.backdropScroll >> 8) % 132, horizonRow, 262145 + this.themeSpriteOffset, this.graphics);
                        drawSprite(264 + (this.backdropScroll >> 8) % 132, horizonRow, 262145 + this.themeSpriteOffset, this.graphics);
                        drawSprite(-132 + (this.backdropScroll >> 7) % 132, horizonRow + 1, 262146 + this.themeSpriteOffset, this.graphics);
                        drawSprite((this.backdropScroll >> 7) % 132, horizonRow + 1, 262146 + this.themeSpriteOffset, this.graphics);
                        drawSprite(132 + (this.backdropScroll >> 7) % 132, horizonRow + 1, 262146 + this.themeSpriteOffset, this.graphics);
                        drawSprite(264 + (this.backdropScroll >> 7) % 132, horizonRow + 1, 262146 + this.themeSpriteOffset, this.graphics);

                        // Only in levelTheme 0. When idle, each frame rolls 0..99: below 3 sets
                        // flashCountdown to 3 and 3..6 sets it to 1. The value 3 gives two flashes with
                        // a blank frame between them (3 draws, 2 skips, 1 draws); the value 1
                        // gives a single flash.
                        if (this.levelTheme == 0) {
                            if (this.flashCountdown == 0) {
                                int roll = Math.abs(this.sceneryRandom.nextInt() % 100);
                                if (roll < 3) {
                                    this.flashCountdown = 3;
                                }

                                if (roll >= 3 && roll < 7) {
                                    this.flashCountdown = 1;
                                }
                            }

                            if ((this.flashCountdown & 1) != 0) {
                                drawSprite(-132 + (this.backdropScroll >> 8) % 132, horizonRow, 262147, this.graphics);
                                drawSprite((this.backdropScroll >> 8) % 132, horizonRow, 262147, this.graphics);
                                drawSprite(132 + (this.backdropScroll >> 8) % 132, horizonRow, 262147, this.graphics);
                                drawSprite(264 + (this.backdropScroll >> 8) % 132, horizonRow, 262147, this.graphics);
                            }

                            if (this.flashCountdown > 0) {
                                --this.flashCountdown;
                            }
                        }

                        // Draw the road row by row, grouped into bands of the same segment
                        int band = this.rowTrackPositions[this.roadTopRow] & -256;
                        int bandStart = this.roadTopRow;
                        int done = 0;
                        row = this.roadTopRow;

                        while (done == 0) {
                            // At the bottom of the track area, row steps back and done is set, so
                            // the final group includes the last row through row + done.
                            if (row >= screenHeight - 8) {
                                --row;
                                done = 1;
                            }

                            if (done != 0 || band != (this.rowTrackPositions[row] & -256)) {
                                for (int line = bandStart; line < row + done; ++line) {
                                    // Rows covered by the kind-103 range were already painted and
                                    // are skipped.
                                    if (line < this.slowZoneFirstRow || line > this.slowZoneLastRow) {
                                        // Reseeds sceneryRandom from the row's position before drawing
                                        // it, so that the jitter and mark depend on the track
                                        // position rather than the frame, given that nextInt
                                        // derives from seed. Note that roadWidth is a divisor
                                        // here.
                                        this.sceneryRandom.seed = this.rowTrackPositions[line] / 2;
                                        int jitter = this.sceneryRandom.nextInt() % 10 * this.rowRoadWidths[line] / this.roadWidth;
                                        int shade = this.rowTrackPositions[line] - (this.cameraPos >> 8);
                                        shade = (shade >> 1) << 16 | (shade >> 1) << 8 | shade >> 1;
                                        int left = this.rowRoadLeft[line] + jitter;
                                        int width = this.rowRoadWidths[line];
                                        // The road span is drawn in roadSurfaceColor plus the distance
                                        // shade, and both verges in vergeColor plus the same
                                        // shade.
                                        this.graphics.setColor(this.roadSurfaceColor + shade);
                                        this.graphics.drawLine(left, line, left + width, line);
                                        this.graphics.setColor(this.vergeColor + shade);
                                        this.graphics.drawLine(0, line, left, line);
                                        this.graphics.drawLine(left + width, line, screenWidth, line);
                                        // Track positions with bit 2 clear get a short mark in a
                                        // shifted colour. It is placed randomly across the width
                                        // and is width >> 6 pixels long.
                                        if ((this.rowTrackPositions[line] & 4) == 0) {
                                            this.graphics.setColor(this.roadSurfaceColor + shade - 2105376);
                                            int mark = Math.abs(this.sceneryRandom.nextInt()) % this.roadWidth * width / this.roadWidth;
                                            this.graphics.drawLine(left + mark, line, left + mark + (width >> 6), line);
                                        }
                                    }
                                }

                                // Starts the next group at the row where the segment changed. That
                                // row is drawn with the next group.
                                band = this.rowTrackPositions[row] & -256;
                                bandStart = row;
                            }

                            ++row;
                        }

                        // Runs after the road pass so that objects are painted over it.
                        this.drawTrackObjects();

                        // Start lights
                        if (this.raceFrame < 10) {
                            drawSprite(64, 64, 786434, this.graphics);
                            int firstLamp;
                            int secondLamp;
                            int thirdLamp;
                            if (this.raceFrame < -24) {
                                firstLamp = 0;
                                secondLamp = 0;
                                thirdLamp = 0;
                            }
                            else if (this.raceFrame == -24) {
                                firstLamp = 2;
                                secondLamp = 0;
                                thirdLamp = 0;
                            }
                            else if (this.raceFrame < -16) {
                                firstLamp = 2;
                                secondLamp = 0;
                                thirdLamp = 0;
                            }
                            else if (this.raceFrame == -16) {
                                firstLamp = 2;
                                secondLamp = 2;
                                thirdLamp = 0;
                            }
                            else if (this.raceFrame < -8) {
                                firstLamp = 2;
                                secondLamp = 2;
                                thirdLamp = 0;
                            }
                            else if (this.raceFrame != -8 && this.raceFrame >= 0) {
                                firstLamp = 1;
                                secondLamp = 1;
                                thirdLamp = 1;
                            }
                            else {
                                firstLamp = 2;
                                secondLamp = 2;
                                thirdLamp = 2;
                            }

                            // Pressing action bit 4 on the frame where raceFrame is -1 or 0 sets
                            // boostLevel to 1 and objectRecords[9] to 3072.
                            if ((this.raceFrame == -1 || this.raceFrame == 0) && (this.actionFlags & 4) != 0) {
                                this.boostLevel = 1;
                                this.objectRecords[9] = 3072;
                            }

                            if (firstLamp == 2) {
                                drawSprite(64, 64, 786435, this.graphics);
                            }

                            if (secondLamp == 2) {
                                drawSprite(64, 64, 786436, this.graphics);
                            }

                            if (thirdLamp == 2) {
                                drawSprite(64, 64, 786437, this.graphics);
                            }

                            // Once all three lamps are in state 1, the three sprites are drawn and
                            // blocked is cleared.
                            if (firstLamp == 1 && secondLamp == 1 && thirdLamp == 1) {
                                drawSprite(64, 64, 786438, this.graphics);
                                drawSprite(64, 64, 786439, this.graphics);
                                drawSprite(64, 64, 786440, this.graphics);
                                this.blocked = 0;
                            }
                        }

                        int barLength = 0;

                        // When finishReached is non-zero, the gauge is replaced by chunk 3 text and the
                        // menuKeyLayout layout on every frame.
                        if (this.finishReached == 0) {
                            drawSprite(2, 0, 786441, this.graphics);
                            // With boostLevel 0 and objectRecords[9] at 1536 or more, the gauge
                            // sprite shows only on even frames, so it blinks.
                            if (this.boostLevel != 0 || this.objectRecords[9] < 1536 || (this.elapsed & 1) == 0) {
                                drawSprite(2, 0, 786442 + this.boostLevel, this.graphics);
                            }

                            // Normal bar length is objectRecords[9] / 110, so 1320 gives 12 pieces.
                            // Boosted length is (objectRecords[9] - 1632) / 100, so 3072 gives 14.
                            if (this.boostLevel == 0) {
                                barLength = this.objectRecords[9] / 110;
                            }
                            else if (this.objectRecords[9] - 1632 > 0) {
                                barLength = (this.objectRecords[9] - 1632) / 100;
                            }

                            if (barLength < 0) {
                                barLength = 0;
                            }

                            // Both boost levels cap the bar at 14 pieces, which matches the 14
                            // sprite values reserved per level below.
                            if (barLength >= 14 && this.boostLevel == 0) {
                                barLength = 14;
                            }

                            if (barLength >= 14 && this.boostLevel == 1) {
                                barLength = 14;
                            }

                            // The pieces follow the same blink rule as the gauge sprite.
                            if (this.boostLevel != 0 || this.objectRecords[9] < 1536) {
                                for (int piece = 0; piece < barLength; ++piece) {
                                    drawSprite(2, 0, 786444 + this.boostLevel * 14 + piece, this.graphics);
                                }
                            }
                            else if ((this.elapsed & 1) == 0) {
                                for (int piece = 0; piece < barLength; ++piece) {
                                    drawSprite(2, 0, 786444 + this.boostLevel * 14 + piece, this.graphics);
                                }
                            }
                        }
                        else {
                            this.activeLayout = this.menuKeyLayout;
                            this.setText(this.getTextChunk(3), (char[])null);
                        }

                        // bonusBlinkFrames counts down each frame and the number is shown only on even
                        // values, so it blinks. For example, bonusSeconds 37 is drawn as 3 then 7 at
                        // the right edge.
                        if (this.bonusBlinkFrames > 0) {
                            if ((this.bonusBlinkFrames & 1) == 0) {
                                int tens = this.bonusSeconds / 10;
                                int ones = this.bonusSeconds - tens * 10;
                                drawSprite(screenWidth - 14 - 7, 35, 851982, this.graphics);
                                drawSprite(screenWidth - 14, 35, 851968 + tens, this.graphics);
                                drawSprite(screenWidth - 14 + 7, 35, 851968 + ones, this.graphics);
                            }

                            --this.bonusBlinkFrames;
                        }

                        drawSprite(screenWidth, 0, 786432 + this.shownCharacter, this.graphics);

                        int timerX;
                        // After the finish, while raceStatus[0] is still 0, the timer is moved left
                        // (89 on a 128-wide screen) and shows levelTimes[selectedLevel % 3]. Otherwise
                        // it is right-aligned.
                        if ((this.objectRecords[15] & 0x20000) != 0 && this.raceStatus[0] == 0) {
                            timerX = (screenWidth >> 1) + 7 + 4 + 7 + 7;
                            this.raceStatus[2] = this.levelTimes[this.selectedLevel % 3];
                        }
                        else {
                            timerX = screenWidth;
                        }

                        // Race timer, drawn right to left
                        if (this.raceFrame > 0) {
                            int tenths = this.raceStatus[2] % 10;
                            int totalSeconds = this.raceStatus[2] / 10;
                            if (tenths > 10) {
                                tenths /= 10;
                            }

                            int secondOnes = totalSeconds % 60 % 10;
                            int secondTens = totalSeconds % 60 / 10;
                            int minuteOnes = totalSeconds / 60 % 10;
                            int minuteTens = totalSeconds / 60 / 10;
                            // At 100 minutes or more, every digit is shown as 9.
                            int minuteHundreds = totalSeconds / 60 / 100;
                            if (minuteHundreds != 0) {
                                minuteTens = 9;
                                minuteOnes = 9;
                                secondTens = 9;
                                secondOnes = 9;
                                tenths = 9;
                            }

                            boolean visible;
                            // Under 40 tenths (4 seconds), the timer blinks on the parity of
                            // raceFrame.
                            if (this.raceStatus[2] < 40) {
                                visible = (this.raceFrame & 1) == 0;
                            }
                            else {
                                visible = true;
                            }

                            // Drawn right to left: a fixed 0 digit, tenths, a separator, seconds
                            // ones and tens, a 4-pixel separator, then minutes ones and tens.
                            if (visible) {
                                timerX -= 7;
                                drawSprite(timerX, 24, 851968, this.graphics);
                                timerX -= 7;
                                drawSprite(timerX, 24, 851968 + tenths, this.graphics);
                                timerX -= 7;
                                drawSprite(timerX, 24, 851980, this.graphics);
                                timerX -= 7;
                                drawSprite(timerX, 24, 851968 + secondOnes, this.graphics);
                                timerX -= 7;
                                drawSprite(timerX, 24, 851968 + secondTens, this.graphics);
                                timerX -= 4;
                                drawSprite(timerX, 24, 851981, this.graphics);
                                timerX -= 7;
                                drawSprite(timerX, 24, 851968 + minuteOnes, this.graphics);
                                timerX -= 7;
                                drawSprite(timerX, 24, 851968 + minuteTens, this.graphics);
                            }

                            // raceFrame is incremented at the start of every race frame, so this
                            // value changes each frame. While the race runs, the countdown
                            // therefore drops one tenth per 100 ms frame.
                            int second = this.raceFrame % 60;
                            if ((this.objectRecords[15] & 0x20000) == 0 && second != this.lastSecond) {
                                if (this.raceStatus[2] > 0) {
                                    this.raceStatus[2]--;
                                }
                                else {
                                    // When the countdown reaches zero, raceStatus[0] is set and the
                                    // finished bit is raised, which starts the end-of-race
                                    // handling below.
                                    this.raceStatus[0] = 1;
                                    this.objectRecords[15] |= 0x20000;
                                }

                                this.lastSecond = second;
                            }
                        }

                        this.updateObject(0);
                        // Particles are drawn in levelTheme 0, or in levelTheme 2 only when themeVariant
                        // is 1.
                        if (this.levelTheme == 0 || this.levelTheme == 2 && this.themeVariant == 1) {
                            this.drawParticles(screenWidth >> 1);
                        }

                        // Camera follows the player
                        this.cameraX = this.objectRecords[2] >> 1;
                        // delta is the target position (objectRecords[5] - 768, wrapped) minus
                        // cameraY. A delta below -29184 is treated as a wrap and trackLength is
                        // added back.
                        int delta = (this.objectRecords[5] - 768 + this.trackLength) % this.trackLength - this.cameraY;
                        if (delta < -29184) {
                            delta += this.trackLength;
                        }

                        // Gaps up to 3072 are closed in one frame; beyond that only a quarter of
                        // the excess is added. For example, delta 5120 moves the camera 3072 + 512
                        // = 3584.
                        if (delta > 3072) {
                            this.cameraY = this.cameraY + (3072 + (delta - 3072 >> 2));
                        }
                        else {
                            this.cameraY = this.cameraY + delta;
                        }

                        // cameraY is wrapped into [0, trackLength). cameraPos is wrapped to the
                        // track length (segments << 16). The column one segment ahead is then
                        // loaded into alternating slot 0 or 1.
                        this.cameraY = (this.cameraY + this.trackLength) % this.trackLength;
                        this.cameraPos = this.cameraY % (this.segmentCurves.length << 16);
                        this.generateSegment(((this.cameraPos >> 16) + 1) % 2, (this.cameraY + 65536) % this.trackLength);
                        // On the first finished frame, racePhase moves from 1 to 2. On later
                        // finished frames, screen 26 or action bit 0x10 releases the buffers and
                        // switches to the menuKeyLayout layout.
                        if ((this.objectRecords[15] & 0x20000) != 0 && this.racePhase == 1) {
                            ++this.racePhase;
                        }
                        else if ((this.objectRecords[15] & 0x20000) != 0 && this.screenId == 26) {
                            this.unloadLevel();
                            this.activeLayout = this.menuKeyLayout;
                        }
                        else if ((this.objectRecords[15] & 0x20000) != 0 && (this.actionFlags & 0x10) != 0) {
                            this.unloadLevel();
                            this.activeLayout = this.menuKeyLayout;
                            // With attempts left and newRecord 0, a levelInWorld above 2 goes to
                            // screen 9, counts a bonus and goes to screen 14 at the fourth;
                            // otherwise it goes to screen 23. A non-zero newRecord goes to screen
                            // 8. With no attempts left, the target is screen 24 or 11. screenId
                            // and nextScreen are always set together.
                            if (this.careerMode != 0) {
                                if (this.newRecord == 0) {
                                    if (this.levelInWorld > 2) {
                                        this.screenId = 9;
                                        this.nextScreen = 9;
                                        this.levelInWorld = 0;
                                        ++this.world;
                                        if (this.world == 4) {
                                            this.screenId = 14;
                                            this.nextScreen = 14;
                                        }
                                    }
                                    else {
                                        this.screenId = 23;
                                        this.nextScreen = 23;
                                    }
                                }
                                else {
                                    this.screenId = 8;
                                    this.nextScreen = 8;
                                }
                            }
                            else if (this.newRecord == 0) {
                                this.screenId = 24;
                                this.nextScreen = 24;
                            }
                            else {
                                this.screenId = 11;
                                this.nextScreen = 11;
                            }
                        }
                    }
                }
                else {
                    // Other screens
                    updateMenu();
                }
            }
            catch (Exception e) {
                // Any exception in the game branch, including a division by zero, ends up here. It
                // clears midlet.running, and the frame still goes on to the text strip and the
                // sleep.
                e.printStackTrace();
                this.midlet.running = 0;
            }
        }

        if (this.bottomTextPending == 1 && this.hudBlocked == 0) {
            this.bottomTextPending = 0;
            // Clips to the bottom 8 rows, fills them black and selects the small plain system font
            // for the text.
            this.graphics.setClip(0, screenHeight - 8, screenWidth, 8);
            this.graphics.setColor(0);
            this.graphics.fillRect(0, screenHeight - 8, screenWidth, 8);
            this.graphics.setColor(0);
            font = Font.getFont(0, 0, 8);
            this.graphics.setFont(font);
            // drawText works within the clip rectangle held by setClipRect, so that rectangle is
            // widened to the whole screen first.
            setClipRect(0, 0, screenWidth, screenHeight);
            if (this.bottomRightText != null) {
                // Right-aligned with a 2-pixel margin, using the width returned by measureText.
                drawText(screenWidth - measureText(toStringValue(this.bottomRightText).toCharArray(), toStringValue(this.bottomRightText).length()) - 2, screenHeight - 8 + 2, toStringValue(this.bottomRightText).toCharArray(), toStringValue(this.bottomRightText).length(), this.graphics);
            }
            if (this.bottomText != null) {
                drawText(2, screenHeight - 8 + 2, toStringValue(this.bottomText).toCharArray(), toStringValue(this.bottomText).length(), this.graphics);
            }
        }
        // Requests a collection on every frame, after the frame's drawing is done.
        System.gc();
        this.graphics = null;
        this.backGraphics = null;
        // elapsed is incremented last, so a reset to 0 earlier in this frame becomes 1 and the
        // elapsed == 1 branch runs on the next frame.
        ++this.elapsed;

        try {
            // Sleeps a fixed 30 ms whatever frameTime says; an interrupt is ignored and the frame
            // still returns normally.
            Thread.sleep(30L);
        } catch (Exception e) {
        }
    }
}
