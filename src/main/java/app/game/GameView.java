package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameView extends GameCanvas implements Runnable {
   public static int screenWidth = 128;
   public static int screenHeight = 128;
   public long frameTime;
   public long frameStartTime;
   public boolean initialized = false;
   public long startTime = 0L;
   public int showHud = 0;
   public char[] firstCharTable = null;
   public char[] bottomText = null;
   public int elapsed = 0;
   public Graphics graphics;
   public String moreGamesUrl = null;
   public Graphics backGraphics;
   public int gameTimer = 0;
   public int frameCounter = 0;
   public GameLoop ticker;
   public Thread gameThread;
   public int gameMode = 1;
   public static Font font;
   public static int textWidth;
   public static char[][] charTable;
   public static Graphics g;
   public static int cursorX;
   public static int cursorY;
   public static int cursorW;
   public static int cursor2;
   public static int wrapLeft;
   public static char[] wrapBuf = new char[64];
   public static char[] printBuf = new char[64];
   public int horizonY;
   public int keyQueueTail;
   public int keyHeldMask;
   public int keyStateMask;
   public int[] keyPressQueue;
   public int[] keyReleaseQueue;
   public int keyFlags;
   public int colCount;
   public int actionFlags;
   public int lastKey;
   public int charIndex;
   public int[] keyMaps;
   public RandomSource layerBack;
   public RandomSource layerMid;
   public RandomSource layerFront;
   public int tileBaseWorld;
   public int cameraX;
   public int cameraY;
   public int cameraZ;
   public int cameraPos;
   public int bgColor;
   public int colorLeft;
   public int colorRight;
   public boolean paused = false;
   public int[] layerTileData;
   public int[] laneHeights;
   public int[] counters;
   public int animFrame;
   public int direction;
   public int grounded;
   public int speed;
   public int vSpeed;
   public int health;
   public int frameTimer;
   public int entityCount;
   public int entityIndex;
   public int hitCount;
   public byte hasShield;
   public byte spawnFlag;
   public byte iframes;
   public byte active;
   public int boostLevel;
   public int[] accelTable;
   public int[] frictionTable;
   public int blinkTimer;
   public int lives;
   public int maxStep;
   public int centerX;
   public int baseY;
   public byte fadeDir = 0;
   public byte dirty = 0;
   public int fadeLevel = 0;
   public int fadeTarget = 0;
   public long randomSeed;
   public int shieldMax = 1;
   public int shieldTimer = 1;
   public int maxZ;
   public byte active2 = 0;
   public byte saveFlag = 0;
   public int screenId = 0;
   public int nextScreen = 0;
   public int previousScreen = 0;
   public int idleTicks = 0;
   public byte menuSel = 0;
   public int menuCount = 0;
   public int menuFirst = 0;
   public int selection = 0;
   public int lastSelection = 0;
   public int animFrames = 0;
   public Image titleImage;
   public int dragState;
   public int[] savedSelections;
   public int codePos = -1;
   public int[] digitCodes = {50, 52, 51, 50, 56};
   public int optionFirst;
   public int fireHeld;
   public int drawFlags = 0;
   public int[] dataTable;
   public int cursor3;
   public char[] inputText;
   public int lastIdleTicks;
   public int lastChar;
   public int[] rankScores;
   public int rankCount;
   public int rankSlot;
   public int demoMode;
   public int currentTile;
   public int bestSlot;
   public int attemptsLeft;
   public char[] rankInitials;
   public Image messageImage = null;
   public char[] messageText;
   public char[] loadingText;
   public byte hasExtras;
   public byte completed;
   public byte extraFlag;
   public int[] bonusValues;
   public int[] bestScores;
   public int bonusIndex;
   public int bonusCount;
   public int bonusTotal;
   public int bonusTimer;
   public char[] inputCode;
   public int hintShown;
   public char[] letterSource = {'A', 'A', 'A', 'B', 'B', 'B', 'C', 'C', 'C', 'D', 'D', 'D', 'E', 'E', 'E', 'F', 'F', 'F', 'G',
         'G', 'G', 'H', 'H', 'H', 'I', 'I', 'I'};
   public int levelIndex;
   public int baseDepth;
   public int baseY2;
   public int stepValue;
   public int loadProgress;
   public int loadTotal;
   public byte[] heightmapData;
   public byte[] columnWidths;
   public int dataOffset;
   public int dataLength;
   public byte[] curve;
   public int[] cellFlags;
   public int[] cellTypes;
   public int[] cellTimers;
   public int cellCount;
   public int slopeStep;
   public int slopeBase;
   public int cellHeight;
   public int baseY3;
   public int baseX;
   public int edgeIndex;
   public int clipLeftRow;
   public int clipRightRow;
   public int slotCount;
   public int markerLeft;
   public int markerRight;
   public int seedStage;
   public int bufferSize;
   public int[] sinTable;
   public byte[] laneTypes;
   public int[] tileX;
   public int[] rewards;
   public int[] counters2;
   public int laneCountX;
   public byte blocked;
   public byte fogEnabled;
   public int jumpHeight;
   public int fallSpeed;
   public int[] moveDx;
   public int loadStep;
   public int[] defaultStateTable;
   public int bonusState;
   public int bgVariant;
   public int hitBoxFlag;
   public int[] shotX;
   public int[] shotY;
   public int[] shotSpeed;
   public int lastColumn;
   public int[] enemyX;
   public int[] enemyY;
   public int baseKey;
   public byte enemyDir;
   public byte enemyPhase;
   public byte enemyTimer;
   public int comboCount = -1;
   public int bossHp;
   public int[] bossX;
   public int bossState;
   public int bossTimer;
   public int isPressed = 0;
   public int width = 0;
   public int height = 0;
   public byte[] saveData;
   public int holdTicks = 0;
   public int hudBlocked = 0;
   public int inputStart = -1;
   public int inputSelect = -1;
   public int inputPrev = 0;
   public int bonusScore;
   public int[] indexTable;
   public int[] defaultSet;
   public byte[] bankIndex;
   public short[][] mapLayerA;
   public short[][] mapLayerB;
   public short[][] mapLayerC;
   public short[][] heights;
   public short[][] anchorsX;
   public short[][] anchorsY;
   public Image[] bankImages;
   public int tileImageCount;
   public int tileImageIndex;
   public int tileImageFlag;
   public int tileImageTimer;
   public int tileImageOffset;
   public byte colorIndex;
   public byte[] channelFlags;
   public char[][][] textChunks;
   public int textIndex;
   public byte[] terrainData;
   public int[][] spawnTable;
   public GameApp midlet;
   public boolean finishing;
   public int modeId;

   public final void run() {
      Thread.currentThread();
      this.removeCommand(null);
      this.setFullScreenMode(true);
      Graphics g = ((GameCanvas)this).getGraphics();

      while (this.midlet.running != 0) {
         if (this.isShown()) {
            this.frameStartTime = System.currentTimeMillis();
            this.update();
            this.renderFrame((Graphics)g);
            this.processKeyInput();
            ((GameCanvas)this).flushGraphics();

            // wait until the frame time has elapsed
            do {
               this.startTime = System.currentTimeMillis() - this.frameStartTime;
               if (this.startTime > this.frameTime) {
                  this.startTime = System.currentTimeMillis() - this.frameStartTime;
                  break;
               }

               Thread.yield();
            } while(true);
         }

         Thread.yield();
      }

      this.ticker.stop();
      this.ticker.running = false;
      this.midlet.destroyApp(false);
      this.midlet.notifyDestroyed();
   }

   private void setText(char[] bottom, char[] first) {
      this.showHud = 1;
      this.bottomText = bottom;
      this.firstCharTable = first;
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
         value = (short)((value | stream.read()) << 0);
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
         return (int)stream.skip((long)count);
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

   // record ids in the store are 1-based
   private static int saveRecord(String name, int recordId, int size, byte[] data) {
      RecordStore store = null;
      int maxRequired = recordId + 1;

      int result;
      try {
         store = RecordStore.openRecordStore(name, true);
         int numRecords = store.getNumRecords();

         while(numRecords < maxRequired) {
            store.addRecord((byte[])null, 0, 0);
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
            return null;
         }

         record = store.getRecord(storeId);
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         record = null;
      }

      return record;
   }

   private static void setFont(Graphics graphics, int face, int style, int size) {
      font = Font.getFont(face, style, size);
      if (graphics != null) {
         graphics.setFont(font);
      }

      font.charWidth(' ');
      g = graphics;
   }

   private static void setViewport(int posX, int posY, int unusedX, int unusedY, int valX, int valY, int valW) {
      cursorX = posX;
      cursorY = valX;
      cursorW = valY;
      cursor2 = valW;
   }

   private static int getTextOverflowOffset() {
      return wrapLeft;
   }

   // Word-wraps text; control chars: 0 ends a word, 1 is a non-breaking blank,
   // 2 and 3 break the line, 4 inserts an entry of charTable.
   private int layoutText(char[] text, int x, int y, int flags, int mode) {
      int textLength = text.length;
      int wordStart = 0;
      if (cursor2 != 0) {
         wordStart = cursor2;
      }

      int scanIndex = wordStart;
      int bufferLen = 0;
      int scanArg = 0;
      int lineWidth = 0;
      int state = 0;
      int glyphCount = 0;
      textWidth = 0;

      do {
         if ((state & 7) == 0) {
            char ch = text[scanIndex++];
            if (ch == 0) {
               state |= 1;
            } else if (ch == 1) {
               printBuf[scanArg++] = '\u0000';
            } else if (ch == 2) {
               state |= 7;
            } else if (ch == 3) {
               state |= 3;
            } else if (ch == 4) {
               int tableIndex = text[scanIndex++] - 7;
               int codeLen = charTable[tableIndex].length;
               System.arraycopy(charTable[tableIndex], 0, printBuf, scanArg, codeLen);
               scanArg += codeLen;
               wordStart = scanIndex;
            } else {
               printBuf[scanArg++] = ch;
            }

            if (scanIndex >= textLength) {
               state |= 3;
            }
         }

         if ((state & 1) != 0) {
            if (scanArg != 0) {
               int measured = this.measureText(printBuf, scanArg);
               if (lineWidth + measured >= cursorY) {
                  state |= 2;
               } else {
                  if (bufferLen != 0) {
                     wrapBuf[bufferLen++] = '\u0000';
                     lineWidth += 4;
                  }

                  if ((mode & 34) == 0 && g != null) {
                     System.arraycopy(printBuf, 0, wrapBuf, bufferLen, scanArg);
                  }

                  wordStart = scanIndex;
                  lineWidth += measured;
                  bufferLen += scanArg;
                  scanArg = 0;
                  state &= -2;
                  if (scanIndex == textLength) {
                     state |= 2;
                  }
               }
            } else {
               wordStart = scanIndex;
               state &= -2;
            }
         }

         if ((state & 6) != 0) {
            if (lineWidth > textWidth) {
               textWidth = lineWidth;
            }

            if (g != null && (mode & 16) == 0 && bufferLen != 0 && (mode & 34) == 0) {
               int alignOffset = 0;
               if ((flags & 1) != 0) {
                  alignOffset = lineWidth >> 1;
               } else if ((flags & 8) != 0) {
                  alignOffset = lineWidth;
               }

               int baselineOffset = 0;
               if ((flags & 32) != 0) {
                  baselineOffset = cursorX;
               }

               drawText(x - alignOffset, y - baselineOffset, wrapBuf, bufferLen, g);
            }

            bufferLen = 0;
            lineWidth = 0;
            y += cursorX;
            glyphCount += cursorX;
            state &= -3;
            if ((mode & 4) != 0 && (glyphCount + cursorX > cursorW || state == 4)) {
               break;
            }
         }
      } while(wordStart < textLength || state != 0);

      // vertical centering or bottom alignment: measure first, then lay out again
      if ((mode & 34) != 0) {
         int measured = y - (glyphCount << 1);
         if ((mode & 2) != 0) {
            measured += glyphCount >> 1;
         } else {
            measured += cursorX;
         }

         return this.layoutText(text, x, measured, flags, mode & -35);
      } else {
         wrapLeft = (mode & 4) != 0 && wordStart < textLength ? wordStart : 0;
         return y;
      }
   }

   private static Image loadImage(String name) {
      String path = "/AR2/".concat(String.valueOf(name));

      try {
         Image image = Image.createImage(path);
         image.getWidth();
         image.getHeight();
         return image;
      } catch (Exception e) {
         return null;
      }
   }

   private static void drawProgressBar(int x, int y, int width, int height, int progress, int maximum, int bgColor, int fgColor, Graphics graphics) {
      int innerWidth = width - 4;
      graphics.setColor(16777215);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(bgColor);
      graphics.drawRect(x, y, width - 1, height - 1);
      int fillWidth = progress * innerWidth / maximum;
      graphics.setColor(fgColor);
      graphics.fillRect(x + 2, y + 2, fillWidth, height - 4);
   }

   private int mapKeyCode(int keyCode) {
      if (keyCode == 48) {
         return 0;
      } else if (keyCode == 49) {
         return 1;
      } else if (keyCode == 50) {
         return 2;
      } else if (keyCode == 51) {
         return 3;
      } else if (keyCode == 52) {
         return 4;
      } else if (keyCode == 53) {
         return 5;
      } else if (keyCode == 54) {
         return 6;
      } else if (keyCode == 55) {
         return 7;
      } else if (keyCode == 56) {
         return 8;
      } else if (keyCode == 57) {
         return 9;
      } else if (keyCode == 42) {
         return 10;
      } else if (keyCode == 35) {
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
         int keyAction = ((Canvas)this).getGameAction(keyCode);
         if (keyAction == 1) {
            return 23;
         } else if (keyAction == 6) {
            return 24;
         } else if (keyAction == 2) {
            return 25;
         } else if (keyAction == 5) {
            return 26;
         } else if (keyAction == 8) {
            return 27;
         } else if (keyAction == 9) {
            return 28;
         } else if (keyAction == 10) {
            return 29;
         } else if (keyAction == 11) {
            return 30;
         } else if (keyAction == 12) {
            return 31;
         } else {
            return 34;
         }
      }
   }

   public final void keyReleased(int key) {
      int idx = this.mapKeyCode(key);
      this.releaseKeys(this.keyMaps[idx]);
   }

   public final void keyPressed(int key) {
      // counts repeated presses of the same key
      if (this.lastKey == key) {
         ++this.charIndex;
      } else {
         this.charIndex = 1;
      }

      this.lastKey = key;
      int idx = this.mapKeyCode(key);
      this.pressKeys(this.keyMaps[idx]);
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
      int changed = this.colCount;
      this.actionFlags = this.keyFlags & changed ^ this.keyFlags;
      this.colCount = this.keyFlags;
   }

   private void advanceKeyQueue() {
      this.keyStateMask &= ~this.keyReleaseQueue[this.horizonY];
      this.keyStateMask |= this.keyPressQueue[this.horizonY];
      this.keyReleaseQueue[this.horizonY] = this.keyPressQueue[this.horizonY] = 0;
      if (this.horizonY != this.keyQueueTail) {
         this.horizonY = this.horizonY + 1 & 15;
      }

      this.keyFlags = this.keyStateMask;
      int changed = this.colCount;
      this.actionFlags = this.keyFlags & changed ^ this.keyFlags;
      this.colCount = this.keyFlags;
   }

   private void clearKeyQueue() {
      for(this.horizonY = 0; this.horizonY < 16; ++this.horizonY) {
         this.keyPressQueue[this.horizonY] = this.keyReleaseQueue[this.horizonY] = 0;
      }

      this.charIndex = this.lastKey = this.actionFlags = this.colCount = this.keyFlags = this.keyStateMask = this.keyHeldMask = this.keyQueueTail = 0;
      this.horizonY = 15;
   }

   private int sinValue(int angle) {
      int value = this.curve[angle + 128 & 255];
      if (angle > 128 && angle < 384) {
         value = -value;
      }

      return value * 655;
   }

   private int cosValue(int angle) {
      int value = this.curve[angle & 255];
      if (angle > 256) {
         value = -value;
      }

      return value * 655;
   }

   private void initGame(int seedA, int seedB) {
      this.accelTable = new int[8];
      this.frictionTable = new int[64];
      InputStream stream = this.openResource("D3");
      skipBytes(stream, 8146);
      readInts(stream, this.accelTable, 0, 8);
      readInts(stream, this.frictionTable, 0, 65);
      closeStream(stream);
      this.layerTileData = new int[19];
      this.laneHeights = new int[1];
      stream = this.openResource("D3");
      skipBytes(stream, 8438);
      readBytes(stream, this.curve, 0, 256);
      closeStream(stream);
      int laneWidth = 0;
      int tileHeight = (this.cameraY + 768) % this.bufferSize;
      int laneIndex = 0;

      for(int i = 0; laneIndex < 1; ++laneIndex) {
         this.layerTileData[i + 0] = -1;
         this.layerTileData[i + 1] = -1;
         this.layerTileData[i + 2] = -1;
         this.layerTileData[i + 3] = -1;
         this.layerTileData[i + 4] = -1;
         this.layerTileData[i + 5] = -1;
         this.layerTileData[i + 6] = -1;
         this.layerTileData[i + 7] = -1;
         this.layerTileData[i + 8] = -1;
         this.layerTileData[i + 9] = -1;
         this.layerTileData[i + 10] = -1;
         this.layerTileData[i + 11] = -1;
         this.layerTileData[i + 12] = -1;
         this.layerTileData[i + 13] = -1;
         this.layerTileData[i + 16] = -1;
         this.layerTileData[i + 15] = 32768;
         this.layerTileData[i + 5] = -1;
         this.layerTileData[i + 4] = -1;
         i += 19;
      }

      int lane = 0;

      for(int offset = 0; lane < 1; ++lane) {
         this.laneHeights[lane] = 0 - lane;
         this.layerTileData[offset + 0] = seedA;
         this.layerTileData[offset + 1] = seedB;
         this.layerTileData[offset + 2] = laneWidth << 8;
         this.layerTileData[offset + 5] = tileHeight;
         this.layerTileData[offset + 4] = (this.layerTileData[offset + 5] + (this.heightmapData.length << 16)) % (this.heightmapData.length << 16);
         laneWidth += this.levelIndex / 2;
         if (laneWidth > this.levelIndex / 2) {
            laneWidth = -this.levelIndex / 4;
            tileHeight += 4096;
         }

         seedA = (seedA + 1) % 4;
         seedB = (seedB + 1) % 4;
         offset += 19;
      }

      this.blinkTimer = 0;
      this.ensureBank(1);
      if (this.menuCount == 0) {
         this.ensureBank(3);
      } else {
         this.ensureBank(2);
      }

   }

}
