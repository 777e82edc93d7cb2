/*
 * A fixed 128x128 MIDP game canvas. It starts a background GameLoop thread, builds its lookup
 * tables, loads resources in stages, and then hands each frame to key handling. initialize must
 * run first, with midlet already set, because it fills every table the other methods read. update
 * moves through three loading stages, one bit of state each, until state reaches 7. Only after
 * that do update and processKeyInput do game work.
 */
package app.game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameView extends GameCanvas implements Runnable {
    public Thread gameThread;
    public GameLoop ticker;
    public boolean initialized = false;
    public GameHost midlet;
    /**
     * Bit mask of finished loading stages (1, 2, 4). The value 7 means loading is done, and only
     * then do the gameplay branches run.
     */
    public int state = 0;
    public long startTime = 0L;
    public long frameTime;
    public int cursor2 = 0;
    public int screenId = 1;
    public int nextScreen = 1;
    public int activeLevel = 1;
    public int[] counters;
    public boolean paused = false;
    public boolean finishing;
    public int gameTimer;
    public byte channelFlags[];
    public int keyQueueHead;
    public int keyQueueTail;
    public int keyFlags;
    public int[] keyPressQueue;
    public int[] keyReleaseQueue;
    public int bonusScore;
    public int hudBlocked = 0;
    /**
     * The value -1 means no input has been chosen. processKeyInput copies inputStart into
     * inputSelect, so a start that repeats on the next call can trigger a stage.
     */
    public int inputStart = -1;
    public int inputSelect = -1;
    public int inputPrev = 0;
    public static char[][] fontGlyphs;
    public int[] indexTable;
    public int[] defaultSet;
    public int[] activeLayout;
    public byte[] bankIndex;
    public short[][] mapLayerA;
    public short[][] mapLayerB;
    public short[][] mapLayerC;
    public short[][] heights;
    public short[][] anchorsX;
    public short[][] anchorsY;
    public Image[] bankImages;
    public int elapsed = 0;
    public RandomSource layerBack;
    public RandomSource layerMid;
    public RandomSource layerFront;
    public static Graphics sharedGraphics;
    public static int cursorW;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public byte[] heightmapData;
    public char[] firstCharTable = null;
    public char[] bottomText = null;
    public byte colorIndex;
    public String moreGamesUrl = null;
    public Graphics g;

    public final void initialize() {
        ticker = new GameLoop(this);
        gameThread = new Thread(ticker);
        gameThread.start();

        keyPressQueue = new int[16];
        keyReleaseQueue = new int[16];
        clearKeyQueue();
        // The clip is set to the same 128x128 size that screenWidth and screenHeight start with.
        this.setClipRect(0, 0, 128, 128);
        bankIndex = new byte[23];
        mapLayerA = new short[23][];
        mapLayerB = new short[23][];
        mapLayerC = new short[23][];
        heights = new short[23][];
        anchorsX = new short[23][];
        anchorsY = new short[23][];
        bankImages = new Image[23];
        // Each of the 23 slots starts at -1 rather than the array default of 0.
        for (int i =0; i < 23; ++i) {
            bankIndex[i] = (byte) -1;
        }
        channelFlags = new byte[3];
        colorIndex = (byte) 0;
        for (int i =0; i < 3; ++i) {
            channelFlags[i] = (byte) -1;
        }
        loadTerrain();
        fontGlyphs = new char[20][];
        layerBack = new RandomSource();
        layerMid = new RandomSource();
        layerFront = new RandomSource();
        counters = new int[3];
        initResources();
        indexTable = new int[35];
        defaultSet = new int[35];
        InputStream inputstream;
        // Both tables come from one stream, so the read order matters. The stream skips 719 bytes,
        // then indexTable is read, then defaultSet.
        skipBytes(inputstream = openResource("D4"), 719);
        readInts(inputstream, indexTable, 0, 35);
        readInts(inputstream, defaultSet, 0, 35);
        closeStream(inputstream);
        // activeLayout is the same array object as indexTable, not a copy, so writes through one
        // show in the other.
        activeLayout = indexTable;

        // The cast needs midlet to be a non-null MIDlet. If the property is absent, getAppProperty
        // returns null and the line below prints "null".
        moreGamesUrl = ((MIDlet) midlet).getAppProperty("UNITYGAMECATALOGURL");
        System.out.println(new StringBuffer().append("GMG: get more games at url:<").append(moreGamesUrl).append(">").toString());
    }

    private void update() {
        if (state == 7) {
            // gameTimer is saved here. If key handling leaves it unchanged, finishing is cleared,
            // so finishing lasts past a frame only while gameTimer keeps changing.
            int i = gameTimer;
            try {
                if (finishing) {
                    // A finish on screen 0 restores indexTable as the layout and moves both screen
                    // fields to 22.
                    if (screenId == 0) {
                        paused = false;
                        activeLayout = indexTable;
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
                midlet.runState = 0;
            }
            if (i == gameTimer) {
                finishing = false;
            }
            return;
        }
        frameTime = 0;
        int i = getBankCount() + getLayerCount();
        int j = i + ticker.getTick();

        // Loading runs in three stages, each marked by one bit of state (1, 2, 4).
        if ((state & 1) == 0) {
            if (ticker.hasPendingTick()) {
                cursor2 = ticker.getTick() - 1;
                state |= 1;
            }
        } else if ((state & 2) == 0) {
            if (cursor2 < ticker.getTick()) {
                cursor2 = ticker.getTick();
            }
            if (advanceBankLoader()) {
                // With 5 banks and tick 10, cursor2 becomes 14.
                cursor2 = getBankCount() - 1;
                cursor2 += ticker.getTick();
                state |= 2;
            }
        } else if ((state & 4) == 0) {
            // During the layer stage, cursor2 never falls below tick plus bankCount.
            if (cursor2 < ticker.getTick() + getBankCount()) {
                cursor2 = ticker.getTick() + getBankCount();
            }
            if (advanceLayer()) {
                state |= 4;
            }
        }
        // This also fires in the same call that sets bit 4, so the final cursor2 and elapsed are
        // set at once.
        if (state == 7) {
            cursor2 = j - 1;
            elapsed = 0;
        }
    }

    private void processKeyInput() {
        if (state == 7) {
            if (activeLevel == 1 && inputStart != -1 && inputPrev != 1 && hudBlocked == 0 && inputStart == inputSelect) {
                // A bonusScore of exactly 400 stops runStage, and in the branch below it resets
                // the ticks instead.
                if (bonusScore != 400) {
                    ticker.runStage(inputStart, 0, activeLevel, 1);
                }
            } else {
                if (bonusScore == 400) {
                    ticker.resetTicks();
                }
                inputSelect = inputStart;
            }
        }
    }
}
