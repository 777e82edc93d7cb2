package app.game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView
extends GameCanvas
implements Runnable {
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public long startTime = 0L;
    public char[] firstCharTable = null;
    public Graphics graphics;
    public int cursor2 = 0;
    public int activeLevel = 1;
    public static int frameCounter;
    public static int cursorX;
    public static int cursorY;
    public static int cursorW;
    public int[] counters;
    public int lives;
    public byte saveFlag = (byte)0;
    public Image titleImage;
    public int[] savedSelections;
    public int drawFlags = 0;
    public int[] dataTable;
    public char[] messageText;
    public Image messageImage = null;
    public char[] creditsText;
    public char[] altPresetGrids;
    public byte helpPage;
    public byte hasExtras;
    public byte completed;
    public int[] bonusValues;
    public int[] bestScores;
    public int bonusIndex;
    public int bonusCount;
    public int bonusTotal;
    public int bonusTimer;
    public char[] inputCode;
    public int hintShown;
    // Default three-letter entries used to fill the name tables.
    public char[] letterSource = new char[]{'A', 'A', 'A', 'B', 'B', 'B', 'C', 'C', 'C', 'D', 'D', 'D', 'E', 'E', 'E', 'F', 'F', 'F', 'G', 'G', 'G', 'H', 'H', 'H', 'I', 'I', 'I'};
    public byte[] saveData;
    public int bonusScore;

    // Draws the 64x48 picture for the given index into messageImage.
    private void drawStageImage(int stage) {
        if (this.messageImage == null) {
            this.messageImage = Image.createImage(64, 48);
        }
        Graphics gfx = this.messageImage.getGraphics();

        if (stage == 0) {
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
        } else if (stage == 1 || stage == 4) {
            gfx.setColor(16777215);
            gfx.fillRect(0, 0, 64, 48);
            gfx.setColor(stage == 1 ? 255 : 3184406);
            gfx.fillRect(0, 0, 21, 48);
            gfx.setColor(16711680);
            gfx.fillRect(43, 0, 32, 48);
        } else if (stage == 2) {
            gfx.setColor(16711680);
            gfx.fillRect(0, 0, 64, 48);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 64, 16);
            gfx.setColor(16776960);
            gfx.fillRect(0, 32, 64, 16);
        } else if (stage == 3) {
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
        this.bonusCount = 0;
        this.bonusTotal = 0;
        this.completed = 0;
        this.hasExtras = 1;
    }

    // Maps a letter, digit or '.' to its glyph index in the font; anything else maps to 0.
    private static char toFontIndex(char c) {
        if ('A' <= c && c <= 'Z') {
            return (char)((char)(c - 65) + 16);
        }
        if ('0' <= c && c <= '9') {
            return (char)((char)(c - 48) + 6);
        }
        return c == '.' ? '\u0005' : '\0';
    }

    private void resetRecords() {
        this.bonusIndex = 0;
        this.bonusCount = 0;
        this.bonusTotal = 0;
        this.bonusTimer = 0;
        this.hintShown = 0;
        this.hasExtras = 1;
        this.helpPage = 0;
        for (int i = 0; i < 39; i++) {
            this.bonusValues[i] = 99999;
        }
        for (int i = 0; i < 12; i++) {
            this.bestScores[i] = 99999;
        }
        int shift = 0;
        for (int i = 0; i < 117; i++) {
            this.creditsText[i] = toFontIndex(this.letterSource[(i + shift) % 27]);
            if (i == 27) {
                shift += 3;
            }
        }
        for (int i = 0; i < 36; i++) {
            this.altPresetGrids[i] = toFontIndex(this.letterSource[(i + shift) % 27]);
            if (i == 27) {
                shift += 3;
            }
        }
        for (int i = 0; i < 3; i++) {
            this.inputCode[i] = 'A';
        }
    }

    // Copies the requested section into saveData and writes it to the "S0" record.
    private void saveGame(int section) {
        if (section == 0) {
            this.saveData[5] = (byte)this.activeLevel;
            this.saveData[6] = this.saveFlag;
        } else if (section == 1) {
            this.saveData[7] = this.completed;
            this.saveData[8] = (byte)this.hintShown;
            this.saveData[10] = (byte)this.bonusCount;
            this.saveData[9] = (byte)this.bonusIndex;
            this.saveData[11] = (byte)this.bonusTotal;
            this.saveData[12] = (byte)this.bonusTimer;
            for (int i = 0; i < 3; i++) {
                this.saveData[13 + i] = (byte)this.inputCode[i];
            }
            for (int i = 0; i < 117; i++) {
                this.saveData[220 + i] = (byte)this.creditsText[i];
            }
            for (int i = 0; i < 36; i++) {
                this.saveData[337 + i] = (byte)this.altPresetGrids[i];
            }
            for (int i = 0; i < 39; i++) {
                putInt(this.bonusValues[i], this.saveData, 16 + i * 4);
            }
            for (int i = 0; i < 12; i++) {
                putInt(this.bestScores[i], this.saveData, 172 + i * 4);
            }
            this.saveData[373] = this.helpPage;
            this.saveData[375] = 0;
            this.saveData[374] = this.hasExtras;
        } else if (section == 2) {
            this.saveData[375] = 1;
        }
        putInt(376, this.saveData, 0);
        String recordName = "S0";
        if (writeRecord(recordName, 0, 376, this.saveData) != 376) {
            // Incomplete write: store an empty header instead.
            putInt(0, this.saveData, 0);
            writeRecord(recordName, 0, 4, this.saveData);
        }
    }

    private void applySaveData() {
        if (this.saveData[375] == 0) {
            this.helpPage = this.saveData[373];
            this.inputCode = null;
            this.bonusValues = null;
            this.bestScores = null;
            this.creditsText = null;
            this.altPresetGrids = null;
            this.bonusValues = new int[39];
            this.bestScores = new int[12];
            this.creditsText = new char[117];
            this.altPresetGrids = new char[36];
            this.inputCode = new char[3];
            this.completed = this.saveData[7];
            this.hintShown = this.saveData[8];
            this.bonusIndex = this.saveData[9];
            this.bonusCount = this.saveData[10];
            this.bonusTotal = this.saveData[11];
            this.bonusTimer = this.saveData[12];
            for (int i = 0; i < 3; i++) {
                this.inputCode[i] = (char)this.saveData[13 + i];
            }
            for (int i = 0; i < 117; i++) {
                this.creditsText[i] = (char)this.saveData[220 + i];
            }
            for (int i = 0; i < 36; i++) {
                this.altPresetGrids[i] = (char)this.saveData[337 + i];
            }
            for (int i = 0; i < 39; i++) {
                this.bonusValues[i] = getInt(this.saveData, 16 + i * 4);
            }
            for (int i = 0; i < 12; i++) {
                this.bestScores[i] = getInt(this.saveData, 172 + i * 4);
            }
            this.helpPage = this.saveData[373];
            this.hasExtras = this.saveData[374];
            return;
        }
        resetSaveState();
    }

    // Loads the "S0" record, or creates a fresh one when it is missing or has the wrong size.
    private void loadSave() {
        byte[] record = readRecord("S0", 0);
        if (record != null && getInt(record, 0) == 376) {
            this.activeLevel = record[5];
            this.saveFlag = record[6];
            for (int i = 0; i < 376; i++) {
                this.saveData[i] = record[i];
            }
            applySaveData();
            return;
        }
        this.activeLevel = 1;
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
        this.bonusValues = null;
        this.bestScores = null;
        this.creditsText = null;
        this.altPresetGrids = null;
        this.inputCode = null;
        this.bonusValues = new int[39];
        this.bestScores = new int[12];
        this.creditsText = new char[117];
        this.altPresetGrids = new char[36];
        this.inputCode = new char[3];
        this.messageText = new char[3];
        loadSave();
        initPart(13);
        initPart(0);
        this.dataTable = new int[28];
        InputStream stream = openResource("D0");
        skipTo(stream, 0);
        readInts(stream, this.dataTable, 0, 28);
        closeStream(stream);
    }

    private void paintBackground(int height) {
        this.graphics.setColor(15916390);
        this.graphics.fillRect(0, 0, 128, height);
        if ((this.drawFlags & 4) == 0) {
            setViewport(0, 0, screenWidth, screenHeight - 8);
            this.graphics.setClip(0, 0, screenWidth, screenHeight - 8);
            // Scrolling offset of the tiled pattern, wraps after 64 steps.
            if (this.lives < 64) {
                this.lives = this.lives + 1;
            } else {
                this.lives = 0;
            }
            for (int x = -64; x < screenWidth; x += 64) {
                for (int y = 0; y < screenHeight + 64; y += 64) {
                    drawSprite(x + this.lives, y - this.lives, 1179648 + (x & 1), this.graphics);
                }
            }
            setViewport(0, 0, screenWidth, height);
            this.graphics.setClip(0, 0, screenWidth, height);
        }
    }
}
