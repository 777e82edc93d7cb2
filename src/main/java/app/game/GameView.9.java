/*
 * Draws one frame into the Graphics it is given. While state is not 7 it shows a loading progress
 * bar. When state is 7 and screenId is 0, it projects the track into the per-row arrays cellTypes,
 * cellFlags and cellTimers, then paints the backdrop, road, start lights, gauge and timer from
 * those arrays, moves the camera and picks the next screen once the race ends. Any other screen is
 * handled by updateAndRender. Every frame then ends the same way: the bottom 8-pixel text strip is
 * painted when requested, the Graphics references are dropped, elapsed is incremented and the
 * thread sleeps 30 ms.
 */
package app.game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas: renders the loading screen, the race view and the HUD.
 */
public final class GameView extends GameCanvas implements Runnable {
    /** Screen dimensions */
    public static int screenWidth = 128;
    /**
     * The bottom 8 rows hold the text strip, so the track area covers rows 0 to screenHeight - 9;
     * with 128 that is rows 0..119.
     */
    public static int screenHeight = 128;
    /**
     * Set here to 33 while the stage is still being set up and to 100 on every race frame after
     * that.
     */
    public long frameTime;
    public boolean initialized = false;
    public long startTime = 0L;
    /**
     * When it is 1 and hudBlocked is 0, the next frame repaints the bottom text strip and sets
     * this back to 0.
     */
    public int showHud = 0;
    /**
     * Drawn right-aligned in the bottom strip; bottomText is drawn left-aligned.
     */
    public char[] firstCharTable = null;
    public char[] bottomText = null;
    /**
     * Frame counter, incremented at the end of every renderFrame. A value of 0 triggers the full
     * clear and the text refresh. Its low bit drives the blinking of the gauge.
     */
    public int elapsed = 0;
    public Graphics graphics;
    public Graphics backGraphics;
    /**
     * The value 7 selects the game branch; every other value shows the loading bar.
     */
    public int state = 0;
    /**
     * Advanced once per loading frame and passed to drawProgressBar as the current progress.
     */
    public int cursor2 = 0;
    public GameLoop ticker;
    public Thread gameThread;
    public static Font font;
    public static Graphics sharedGraphics;
    public static int globalState;
    public static int globalMode;
    public int horizonY;
    public int actionFlags;
    public int[] activeLayout;
    public RandomSource layerBack;
    public int cameraX;
    public int cameraPos;
    public int cameraY;
    public int cameraZ;
    public int bgColor;
    public int colorLeft;
    public int colorRight;
    public int lastSecond;
    public boolean paused = false;
    /**
     * Indices read here: 2 is the player x (halved into cameraX), 5 the player's track position, 6
     * is subtracted from cameraZ, and 9 is compared against 1536 for the gauge. Bit 0x20000 of
     * index 15 marks the finished state; it is set here when the countdown reaches zero.
     */
    public int[] playerState;
    public int[] counters;
    public int boostLevel;
    public int animFrame2;
    public int animTicks;
    public byte stageType;
    public byte fadeState;
    public byte active;
    public int screenId = 1;
    public int nextScreen = 1;
    public int menuCount = 0;
    public int demoMode;
    public int currentTile;
    public int attemptsLeft;
    public int bonusCount;
    public int bonusTotal;
    public int levelIndex;
    public int baseDepth;
    public int baseY2;
    public int stepValue;
    public int loadProgress;
    public int loadTotal;
    /**
     * Indexed by segment number modulo its length, so the track repeats. Each entry is multiplied
     * into the triangular sums that give each row's horizontal offset.
     */
    public byte[] heightmapData;
    /**
     * Indexed per segment like heightmapData. It scales the curve value in the vertical
     * projection.
     */
    public byte[] columnWidths;
    public int dataOffset;
    public int dataLength;
    /**
     * Indexed by position within a segment (position & 255), so it needs at least 256 entries.
     */
    public byte[] curve;
    /**
     * Per track-area row: the x where the road starts, derived from the horizontal offset, cameraX
     * and half the width.
     */
    public int[] cellFlags;
    /**
     * Per track-area row: the road width in pixels. It is cleared to 0 at the start of each frame,
     * and a 0 marks a row that still needs interpolation.
     */
    public int[] cellTypes;
    /**
     * Per track-area row: the absolute track position (distance plus base). Lower rows hold
     * smaller values. It is used for banding, shading and matching objects to rows.
     */
    public int[] cellTimers;
    /**
     * Number of position units left before the next segment boundary, counted from the camera
     * position.
     */
    public int cellCount;
    /**
     * slopeStep and slopeBase carry the horizontal offset built up at the segment boundary into
     * the next segment.
     */
    public int slopeStep;
    public int slopeBase;
    /**
     * Inclusive row range covered by a kind-103 object; those rows are drawn as plain lines and
     * skipped by the road pass. A right value of -1 means no range this frame.
     */
    public int clipLeftRow;
    public int clipRightRow;
    public int slotCount;
    /**
     * Row range matched for a kind-100 object; it is computed here but not drawn in this method.
     */
    public int markerLeft;
    public int markerRight;
    /**
     * cameraY is kept in [0, bufferSize) and wraps around modulo it.
     */
    public int bufferSize;
    public int[] counters2;
    public byte blocked;
    public int jumpHeight;
    public int fallSpeed;
    public int[] defaultStateTable;
    public int bonusState;
    public int bgVariant;
    public int hitBoxFlag;
    public int[] enemyX;
    public int[] bossX;
    public int bossState;
    /**
     * Stays 0 while initStage is still loading. It becomes 1 once loading reaches 100, and 2 on
     * the first finished frame after that.
     */
    public int holdTicks = 0;
    public int hudBlocked = 0;
    public int[] indexTable;
    public GameMidlet midlet;
    public boolean finishing;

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
        if (this.state != 7) {
            // Only the first loading frame clears to white (-1); later frames draw over it, so the
            // bar builds up progressively.
            if (this.elapsed == 0) {
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            // The bank, layer and ticker load counts are summed and passed with cursor2 to
            // drawProgressBar, which draws a 10-pixel strip along the bottom edge.
            int totalResources = getBankCount() + getLayerCount();
            int loadedResources = totalResources + this.ticker.getLoadCount();
            this.cursor2++;
            drawProgressBar(0, screenHeight - 10, screenWidth, 10, this.cursor2, loadedResources, 0, 0, this.graphics);
        }
        else {
            // Game running
            if (this.finishing) {
                this.graphics.setColor(-1);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.clearKeyQueue();
                this.elapsed = 0;
            }
            try {
                // Screen 0: race view
                if (this.screenId == 0) {
                    // Setting paused here sends the race to screen 22 at the check below, but only
                    // after holdTicks has left 0.
                    if (this.finishing) {
                        this.paused = true;
                    }

                    // frameTime is 33 while initStage is still working through the stage.
                    this.frameTime = 33L;
                    if (this.holdTicks == 0) {
                        // initStage reports progress. At 100 or more the stage is ready: holdTicks
                        // becomes 1 and chunk 0 is shown as the left-hand text.
                        if (initStage(this.currentTile, 0, 0, this.demoMode) >= 100) {
                            this.holdTicks = 1;
                            this.activeLayout = this.defaultStateTable;
                            setText((char[])null, getTextChunk(0));
                        }

                        // Set to -1 so the first comparison with bonusState % 60 always registers
                        // a new value.
                        this.lastSecond = -1;
                    }
                    else {
                        // On a reset frame the text depends on the finished bit: chunk 0 on the
                        // left during the race, chunk 3 on the right after it.
                        if (this.elapsed == 0) {
                            if ((this.playerState[15] & 0x20000) == 0) {
                                setText((char[])null, getTextChunk(0));
                                this.activeLayout = this.defaultStateTable;
                            }
                            else {
                                setText(getTextChunk(3), (char[])null);
                                this.activeLayout = this.indexTable;
                            }
                        }

                        // On the first two frames after a reset, both the Graphics clip and
                        // setClipRect are narrowed to the 128-wide track area above the text
                        // strip.
                        if (this.elapsed == 0 || this.elapsed == 1) {
                            this.activeLayout = this.defaultStateTable;
                            this.graphics.setClip(0, 0, 128, screenHeight - 8);
                            setClipRect(0, 0, 128, screenHeight - 8);
                        }

                        // By operator precedence this is paused OR (action bit 0x80 AND not
                        // finished). Either case leaves the race for screen 22.
                        if (this.paused || (this.actionFlags & 0x80) != 0 && (this.playerState[15] & 0x20000) == 0) {
                            this.paused = false;
                            this.activeLayout = this.indexTable;
                            this.screenId = 22;
                            this.nextScreen = 22;
                        }

                        this.frameTime = 100L;
                        this.bonusState++;
                        // cameraZ falls by playerState[6] each frame. Shifted right by 9, 8 and 7,
                        // it scrolls the three backdrop layers at different speeds.
                        this.cameraZ = this.cameraZ - this.playerState[6];

                        // Zeroing the widths marks every row as unfilled, so the projection and
                        // the interpolation pass can tell which rows were reached.
                        for (int clearRow = 0; clearRow < screenHeight - 8; this.cellTypes[clearRow++] = 0) {
                        }

                        // loadProgress starts one row below the track area and ends as the topmost
                        // row written. dataLength tracks the smallest row seen so far. Once a
                        // farther sample lands lower than that minimum, dataLength becomes -10000,
                        // so loadTotal and dataOffset freeze at the last rising sample.
                        this.loadProgress = screenHeight - 8 + 1;
                        this.loadTotal = 106;
                        this.dataLength = this.dataOffset = this.loadProgress;
                        // baseY2 is 54 minus the camera's own curve height, so stepValue at each
                        // distance is measured relative to the camera. For example, a curve value
                        // of 0 at the camera gives baseY2 = 54.
                        this.baseY2 = 54 - ((this.curve[this.cameraPos >> 8 & 255] * this.columnWidths[(this.cameraPos >> 16) % this.heightmapData.length]) >> 4);

                        // base is the camera's track position in units, and base >> 8 is its
                        // segment. For example, base & 255 = 200 gives cellCount 56; with a
                        // segment value of 2 that gives slopeStep 112 and slopeBase 57 * 112 >> 1
                        // = 3192.
                        int base = this.cameraPos >> 8;
                        this.cellCount = 256 - (base & 255);
                        this.slopeStep = this.cellCount * this.heightmapData[(base >> 8) % this.heightmapData.length];
                        this.slopeBase = (this.cellCount + 1) * (this.cellCount * this.heightmapData[(base >> 8) % this.heightmapData.length]) >> 1;

                        // Project track rows from near to far, with coarser steps further away
                        int segment;
                        int curveIndex;
                        int rowY;
                        int offset;
                        int dist;
                        // Near samples use every distance from 0 to 23. rowY = 120 - dist *
                        // stepValue / (dist + 16) for a 128-high screen. For example, dist 0 gives
                        // row 120, and dist 16 with stepValue 54 gives 120 - 27 = 93. Rows
                        // approach 120 - stepValue as distance grows.
                        for (dist = 0; dist < 24; ++dist) {
                            segment = dist + base >> 8;
                            curveIndex = dist + base & 255;
                            this.stepValue = this.baseY2 + (this.curve[curveIndex] * this.columnWidths[segment % this.heightmapData.length] >> 4);
                            if ((rowY = screenHeight - 8 - dist * this.stepValue / (dist + 16)) < this.dataLength) {
                                this.loadTotal = dist;
                                this.dataOffset = rowY;
                                this.dataLength = rowY;
                            }
                            else if (rowY > this.dataLength) {
                                this.dataLength = -10000;
                            }

                            // A sample is stored only when it lies above every row stored so far.
                            // Nearer samples win, samples hidden behind a rise are dropped, and
                            // negative rows are ignored.
                            if (rowY >= 0 && this.loadProgress > rowY) {
                                this.loadProgress = rowY;
                                // The offset is a triangular sum of the segment value over the
                                // distance. Past cellCount it continues from slopeBase plus
                                // slopeStep per extra step, using the next segment's value, so the
                                // offset keeps growing across the boundary.
                                offset = dist < this.cellCount ? (dist + 1) * (dist * this.heightmapData[segment % this.heightmapData.length]) >> 1 : ((dist + 1 - this.cellCount) * ((dist - this.cellCount) * this.heightmapData[segment % this.heightmapData.length]) >> 1) + this.slopeBase + this.slopeStep * (dist - this.cellCount);
                                // Width falls with distance: baseDepth at dist 0 and half of it at
                                // dist 16.
                                this.cellTypes[rowY] = this.baseDepth * 16 / (dist + 16);
                                // Centres the road on x 64, shifted by the offset (>> 10) and by
                                // the camera x (>> 8).
                                this.cellFlags[rowY] = 64 + ((offset >> 10) - (this.cameraX >> 8) - (this.cellTypes[rowY] >> 1));
                                this.cellTimers[rowY] = dist + base;
                            }
                        }

                        // Farther distances are sampled every 2, then every 3, then every 4 units.
                        // The rows in between are filled by the interpolation pass further down.
                        for (dist = 24; dist < 36; dist += 2) {
                            segment = dist + base >> 8;
                            curveIndex = dist + base & 255;
                            this.stepValue = this.baseY2 + (this.curve[curveIndex] * this.columnWidths[segment % this.heightmapData.length] >> 4);
                            if ((rowY = screenHeight - 8 - dist * this.stepValue / (dist + 16)) < this.dataLength) {
                                this.loadTotal = dist;
                                this.dataOffset = rowY;
                                this.dataLength = rowY;
                            }
                            else if (rowY > this.dataLength) {
                                this.dataLength = -10000;
                            }

                            if (rowY >= 0 && this.loadProgress > rowY) {
                                this.loadProgress = rowY;
                                offset = dist < this.cellCount ? (dist + 1) * (dist * this.heightmapData[segment % this.heightmapData.length]) >> 1 : ((dist + 1 - this.cellCount) * ((dist - this.cellCount) * this.heightmapData[segment % this.heightmapData.length]) >> 1) + this.slopeBase + this.slopeStep * (dist - this.cellCount);
                                this.cellTypes[rowY] = this.baseDepth * 16 / (dist + 16);
                                this.cellFlags[rowY] = 64 + ((offset >> 10) - (this.cameraX >> 8) - (this.cellTypes[rowY] >> 1));
                                this.cellTimers[rowY] = dist + base;
                            }
                        }

                        // Same projection as the near loop, with step 3.
                        for (dist = 36; dist < 48; dist += 3) {
                            segment = dist + base >> 8;
                            curveIndex = dist + base & 255;
                            this.stepValue = this.baseY2 + (this.curve[curveIndex] * this.columnWidths[segment % this.heightmapData.length] >> 4);
                            if ((rowY = screenHeight - 8 - dist * this.stepValue / (dist + 16)) < this.dataLength) {
                                this.loadTotal = dist;
                                this.dataOffset = rowY;
                                this.dataLength = rowY;
                            }
                            else if (rowY > this.dataLength) {
                                this.dataLength = -10000;
                            }

                            if (rowY >= 0 && this.loadProgress > rowY) {
                                this.loadProgress = rowY;
                                offset = dist < this.cellCount ? (dist + 1) * (dist * this.heightmapData[segment % this.heightmapData.length]) >> 1 : ((dist + 1 - this.cellCount) * ((dist - this.cellCount) * this.heightmapData[segment % this.heightmapData.length]) >> 1) + this.slopeBase + this.slopeStep * (dist - this.cellCount);
                                this.cellTypes[rowY] = this.baseDepth * 16 / (dist + 16);
                                this.cellFlags[rowY] = 64 + ((offset >> 10) - (this.cameraX >> 8) - (this.cellTypes[rowY] >> 1));
                                this.cellTimers[rowY] = dist + base;
                            }
                        }

                        // Same projection with step 4, reaching distance 92.
                        for (dist = 48; dist < 96; dist += 4) {
                            segment = dist + base >> 8;
                            curveIndex = dist + base & 255;
                            this.stepValue = this.baseY2 + (this.curve[curveIndex] * this.columnWidths[segment % this.heightmapData.length] >> 4);
                            if ((rowY = screenHeight - 8 - dist * this.stepValue / (dist + 16)) < this.dataLength) {
                                this.loadTotal = dist;
                                this.dataOffset = rowY;
                                this.dataLength = rowY;
                            }
                            else if (rowY > this.dataLength) {
                                this.dataLength = -10000;
                            }

                            if (rowY >= 0 && this.loadProgress > rowY) {
                                this.loadProgress = rowY;
                                offset = dist < this.cellCount ? (dist + 1) * (dist * this.heightmapData[segment % this.heightmapData.length]) >> 1 : ((dist + 1 - this.cellCount) * ((dist - this.cellCount) * this.heightmapData[segment % this.heightmapData.length]) >> 1) + this.slopeBase + this.slopeStep * (dist - this.cellCount);
                                this.cellTypes[rowY] = this.baseDepth * 16 / (dist + 16);
                                this.cellFlags[rowY] = 64 + ((offset >> 10) - (this.cameraX >> 8) - (this.cellTypes[rowY] >> 1));
                                this.cellTimers[rowY] = dist + base;
                            }
                        }

                        // A final sample at distance 95, with divisor 95 + 16 = 111. Its row
                        // becomes the horizon row whether or not it was stored.
                        segment = base + 95 >> 8;
                        curveIndex = base + 95 & 255;
                        this.stepValue = this.baseY2 + (this.curve[curveIndex] * this.columnWidths[segment % this.heightmapData.length] >> 4);
                        if ((rowY = screenHeight - 8 - 95 * this.stepValue / 111) < this.dataLength) {
                            this.loadTotal = 95;
                            this.dataOffset = rowY;
                            this.dataLength = rowY;
                        }
                        else if (rowY > this.dataLength) {
                            this.dataLength = -10000;
                        }

                        if (rowY >= 0 && this.loadProgress > rowY) {
                            this.loadProgress = rowY;
                            offset = 95 < this.cellCount ? 96 * (95 * this.heightmapData[segment % this.heightmapData.length]) >> 1 : ((96 - this.cellCount) * ((95 - this.cellCount) * this.heightmapData[segment % this.heightmapData.length]) >> 1) + this.slopeBase + this.slopeStep * (95 - this.cellCount);
                            this.cellTypes[rowY] = this.baseDepth * 16 / 111;
                            this.cellFlags[rowY] = 64 + ((offset >> 10) - (this.cameraX >> 8) - (this.cellTypes[rowY] >> 1));
                            this.cellTimers[rowY] = 95 + base;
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
                        for (row = this.loadProgress; row < screenHeight - 8; ++row) {
                            if (this.cellTypes[row] == 0) {
                                int gapEnd;
                                for (gapEnd = row + 1; gapEnd < screenHeight - 8 && this.cellTypes[gapEnd] == 0; ++gapEnd) {
                                }
                                int span = gapEnd - row + 1;
                                int widthDelta = this.cellTypes[gapEnd] - this.cellTypes[row - 1];
                                int widthStart = this.cellTypes[row - 1];
                                int leftDelta = this.cellFlags[gapEnd] - this.cellFlags[row - 1];
                                int depthDelta = this.cellTimers[gapEnd] - this.cellTimers[row - 1];
                                int leftStart = this.cellFlags[row - 1];
                                int depthStart = this.cellTimers[row - 1];
                                int step = 1;
                                int fill = row;
                                while (fill < gapEnd) {
                                    this.cellTimers[fill] = depthStart + depthDelta * step / span;
                                    this.cellFlags[fill] = leftStart + leftDelta * step / span;
                                    this.cellTypes[fill] = widthStart + widthDelta * step / span;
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
                        this.clipLeftRow = screenHeight - 8;
                        this.clipRightRow = -1;
                        this.markerLeft = screenHeight - 8;
                        this.markerRight = -1;

                        // bossX holds indices into enemyX. enemyX[i] is the object's position and
                        // bits 16-23 of enemyX[i + 1] are its kind; only kinds 103 and 100 are
                        // handled.
                        for (int index = 0; index < this.bossState; ++index) {
                            int kind;
                            if ((kind = this.enemyX[this.bossX[index] + 1] >> 16 & 255) == 103 || kind == 100) {
                                int start;
                                int length;
                                if (kind == 103) {
                                    // The position is shifted back, wrapped to the track length in
                                    // 16-bit units and reduced to the same units as cellTimers.
                                    // Kind 103 spans 12 units and also sets slotCount as the base
                                    // colour for its lines.
                                    start = (this.enemyX[this.bossX[index]] - 3072) % (this.heightmapData.length << 16) >> 8;
                                    length = 12;
                                    this.slotCount = 8042191;
                                }
                                else {
                                    start = (this.enemyX[this.bossX[index]] - 3584) % (this.heightmapData.length << 16) >> 8;
                                    length = 14;
                                }

                                // Rows hold larger positions near the top. The first loop skips
                                // rows beyond the object's far end, and the while loop then
                                // advances through rows at or past its start, so the range ends
                                // one row past the object.
                                if (start < this.cellTimers[this.loadProgress] && start + length > this.cellTimers[screenHeight - 8 - 2]) {
                                    for (row = this.loadProgress; row < screenHeight - 8 - 1 && this.cellTimers[row] > start + length; ++row) {
                                    }

                                    if (kind == 100) {
                                        this.markerLeft = row;
                                    }
                                    else {
                                        this.clipLeftRow = row;
                                    }

                                    while (row < screenHeight - 8 && this.cellTimers[row] >= start) {
                                        ++row;
                                    }

                                    if (kind == 100) {
                                        this.markerRight = row;
                                    }
                                    else {
                                        this.clipRightRow = row;
                                    }
                                }
                                else if (start + (this.heightmapData.length << 8) < this.cellTimers[this.loadProgress] && start + length + (this.heightmapData.length << 8) > this.cellTimers[screenHeight - 8 - 1]) {
                                    for (row = this.loadProgress; row < screenHeight - 8 - 1 && this.cellTimers[row] > start + length + (this.heightmapData.length << 8); ++row) {
                                    }

                                    if (kind == 100) {
                                        this.markerLeft = row;
                                    }
                                    else {
                                        this.clipLeftRow = row;
                                    }

                                    while (row < screenHeight - 8 && this.cellTimers[row] >= start + (this.heightmapData.length << 8)) {
                                        ++row;
                                    }

                                    if (kind == 100) {
                                        this.markerRight = row;
                                    }
                                    else {
                                        this.clipRightRow = row;
                                    }
                                }

                                // Paints every row in the kind-103 range as a full-width line in
                                // slotCount plus a grey shade. The shade is half the distance from
                                // the camera, repeated in all three colour bytes; a row 40 units
                                // ahead adds 20 to each channel.
                                if (kind == 103 && this.clipRightRow != -1) {
                                    this.graphics.setClip(0, 0, 128, screenHeight - 8);

                                    for (index = this.clipLeftRow; index <= this.clipRightRow; ++index) {
                                        int shade = this.cellTimers[index] - (this.cameraPos >> 8);
                                        shade = (shade >> 1) << 16 | (shade >> 1) << 8 | shade >> 1;
                                        this.graphics.setColor(this.slotCount + shade);
                                        this.graphics.drawLine(0, index, screenWidth, index);
                                    }
                                }
                            }
                        }

                        // Fills the sky down to the horizon row, adjusted by hitBoxFlag.
                        this.graphics.setColor(this.bgColor);
                        this.graphics.fillRect(0, 0, screenWidth, horizonRow - this.hitBoxFlag + 1);

                        // Each backdrop layer is drawn four times, 132 pixels apart. Java's %
                        // keeps the sign of cameraZ, so offsets fall in (-132, 132), and copies
                        // from -132 to 264 plus that offset cover the screen either way. The first
                        // layer uses one fixed sprite value when jumpHeight is 1 and a
                        // bgVariant-based one otherwise.
                        if (this.jumpHeight == 1) {
                            drawSprite(-132 + (this.cameraZ >> 9) % 132, horizonRow, 524292, this.graphics);
                            drawSprite((this.cameraZ >> 9) % 132, horizonRow, 524292, this.graphics);
                            drawSprite(132 + (this.cameraZ >> 9) % 132, horizonRow, 524292, this.graphics);
                            drawSprite(264 + (this.cameraZ >> 9) % 132, horizonRow, 524292, this.graphics);
                        }
                        else {
                            drawSprite(-132 + (this.cameraZ >> 9) % 132, horizonRow, 262144 + this.bgVariant, this.graphics);
                            drawSprite((this.cameraZ >> 9) % 132, horizonRow, 262144 + this.bgVariant, this.graphics);
                            drawSprite(132 + (this.cameraZ >> 9) % 132, horizonRow, 262144 + this.bgVariant, this.graphics);
                            drawSprite(264 + (this.cameraZ >> 9) % 132, horizonRow, 262144 + this.bgVariant, this.graphics);
                        }

                        drawSprite(-132 + (this.cameraZ >> 8) % 132, horizonRow, 262145 + this.bgVariant, this.graphics);
                        drawSprite((this.cameraZ >> 8) % 132, horizonRow, 262145 + this.bgVariant, this.graphics);
                        drawSprite(132 + (this.cameraZ >> 8) % 132, horizonRow, 262145 + this.bgVariant, this.graphics);
                        drawSprite(264 + (this.cameraZ >> 8) % 132, horizonRow, 262145 + this.bgVariant, this.graphics);
                        drawSprite(-132 + (this.cameraZ >> 7) % 132, horizonRow + 1, 262146 + this.bgVariant, this.graphics);
                        drawSprite((this.cameraZ >> 7) % 132, horizonRow + 1, 262146 + this.bgVariant, this.graphics);
                        drawSprite(132 + (this.cameraZ >> 7) % 132, horizonRow + 1, 262146 + this.bgVariant, this.graphics);
                        drawSprite(264 + (this.cameraZ >> 7) % 132, horizonRow + 1, 262146 + this.bgVariant, this.graphics);

                        // Only in demoMode 0. When idle, each frame rolls 0..99: below 3 sets
                        // fallSpeed to 3 and 3..6 sets it to 1. The value 3 gives two flashes with
                        // a blank frame between them (3 draws, 2 skips, 1 draws); the value 1
                        // gives a single flash.
                        if (this.demoMode == 0) {
                            if (this.fallSpeed == 0) {
                                int roll = Math.abs(this.layerBack.nextInt() % 100);
                                if (roll < 3) {
                                    this.fallSpeed = 3;
                                }

                                if (roll >= 3 && roll < 7) {
                                    this.fallSpeed = 1;
                                }
                            }

                            if ((this.fallSpeed & 1) != 0) {
                                drawSprite(-132 + (this.cameraZ >> 8) % 132, horizonRow, 262147, this.graphics);
                                drawSprite((this.cameraZ >> 8) % 132, horizonRow, 262147, this.graphics);
                                drawSprite(132 + (this.cameraZ >> 8) % 132, horizonRow, 262147, this.graphics);
                                drawSprite(264 + (this.cameraZ >> 8) % 132, horizonRow, 262147, this.graphics);
                            }

                            if (this.fallSpeed > 0) {
                                --this.fallSpeed;
                            }
                        }

                        // Draw the road row by row, grouped into bands of the same segment
                        int band = this.cellTimers[this.loadProgress] & -256;
                        int bandStart = this.loadProgress;
                        int done = 0;
                        row = this.loadProgress;

                        while (done == 0) {
                            // At the bottom of the track area, row steps back and done is set, so
                            // the final group includes the last row through row + done.
                            if (row >= screenHeight - 8) {
                                --row;
                                done = 1;
                            }

                            if (done != 0 || band != (this.cellTimers[row] & -256)) {
                                for (int line = bandStart; line < row + done; ++line) {
                                    // Rows covered by the kind-103 range were already painted and
                                    // are skipped.
                                    if (line < this.clipLeftRow || line > this.clipRightRow) {
                                        // Reseeds layerBack from the row's position before drawing
                                        // it, so that the jitter and mark depend on the track
                                        // position rather than the frame, given that nextInt
                                        // derives from seed. Note that levelIndex is a divisor
                                        // here.
                                        this.layerBack.seed = this.cellTimers[line] / 2;
                                        int jitter = this.layerBack.nextInt() % 10 * this.cellTypes[line] / this.levelIndex;
                                        int shade = this.cellTimers[line] - (this.cameraPos >> 8);
                                        shade = (shade >> 1) << 16 | (shade >> 1) << 8 | shade >> 1;
                                        int left = this.cellFlags[line] + jitter;
                                        int width = this.cellTypes[line];
                                        // The road span is drawn in colorLeft plus the distance
                                        // shade, and both verges in colorRight plus the same
                                        // shade.
                                        this.graphics.setColor(this.colorLeft + shade);
                                        this.graphics.drawLine(left, line, left + width, line);
                                        this.graphics.setColor(this.colorRight + shade);
                                        this.graphics.drawLine(0, line, left, line);
                                        this.graphics.drawLine(left + width, line, screenWidth, line);
                                        // Track positions with bit 2 clear get a short mark in a
                                        // shifted colour. It is placed randomly across the width
                                        // and is width >> 6 pixels long.
                                        if ((this.cellTimers[line] & 4) == 0) {
                                            this.graphics.setColor(this.colorLeft + shade - 2105376);
                                            int mark = Math.abs(this.layerBack.nextInt()) % this.levelIndex * width / this.levelIndex;
                                            this.graphics.drawLine(left + mark, line, left + mark + (width >> 6), line);
                                        }
                                    }
                                }

                                // Starts the next group at the row where the segment changed. That
                                // row is drawn with the next group.
                                band = this.cellTimers[row] & -256;
                                bandStart = row;
                            }

                            ++row;
                        }

                        // Runs after the road pass so that objects are painted over it.
                        this.drawTrackObjects();

                        // Start lights
                        if (this.bonusState < 10) {
                            drawSprite(64, 64, 786434, this.graphics);
                            int firstLamp;
                            int secondLamp;
                            int thirdLamp;
                            if (this.bonusState < -24) {
                                firstLamp = 0;
                                secondLamp = 0;
                                thirdLamp = 0;
                            }
                            else if (this.bonusState == -24) {
                                firstLamp = 2;
                                secondLamp = 0;
                                thirdLamp = 0;
                            }
                            else if (this.bonusState < -16) {
                                firstLamp = 2;
                                secondLamp = 0;
                                thirdLamp = 0;
                            }
                            else if (this.bonusState == -16) {
                                firstLamp = 2;
                                secondLamp = 2;
                                thirdLamp = 0;
                            }
                            else if (this.bonusState < -8) {
                                firstLamp = 2;
                                secondLamp = 2;
                                thirdLamp = 0;
                            }
                            else if (this.bonusState != -8 && this.bonusState >= 0) {
                                firstLamp = 1;
                                secondLamp = 1;
                                thirdLamp = 1;
                            }
                            else {
                                firstLamp = 2;
                                secondLamp = 2;
                                thirdLamp = 2;
                            }

                            // Pressing action bit 4 on the frame where bonusState is -1 or 0 sets
                            // boostLevel to 1 and playerState[9] to 3072.
                            if ((this.bonusState == -1 || this.bonusState == 0) && (this.actionFlags & 4) != 0) {
                                this.boostLevel = 1;
                                this.playerState[9] = 3072;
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

                        // When active is non-zero, the gauge is replaced by chunk 3 text and the
                        // indexTable layout on every frame.
                        if (this.active == 0) {
                            drawSprite(2, 0, 786441, this.graphics);
                            // With boostLevel 0 and playerState[9] at 1536 or more, the gauge
                            // sprite shows only on even frames, so it blinks.
                            if (this.boostLevel != 0 || this.playerState[9] < 1536 || (this.elapsed & 1) == 0) {
                                drawSprite(2, 0, 786442 + this.boostLevel, this.graphics);
                            }

                            // Normal bar length is playerState[9] / 110, so 1320 gives 12 pieces.
                            // Boosted length is (playerState[9] - 1632) / 100, so 3072 gives 14.
                            if (this.boostLevel == 0) {
                                barLength = this.playerState[9] / 110;
                            }
                            else if (this.playerState[9] - 1632 > 0) {
                                barLength = (this.playerState[9] - 1632) / 100;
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
                            if (this.boostLevel != 0 || this.playerState[9] < 1536) {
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
                            this.activeLayout = this.indexTable;
                            this.setText(this.getTextChunk(3), (char[])null);
                        }

                        // animFrame2 counts down each frame and the number is shown only on even
                        // values, so it blinks. For example, animTicks 37 is drawn as 3 then 7 at
                        // the right edge.
                        if (this.animFrame2 > 0) {
                            if ((this.animFrame2 & 1) == 0) {
                                int tens = this.animTicks / 10;
                                int ones = this.animTicks - tens * 10;
                                drawSprite(screenWidth - 14 - 7, 35, 851982, this.graphics);
                                drawSprite(screenWidth - 14, 35, 851968 + tens, this.graphics);
                                drawSprite(screenWidth - 14 + 7, 35, 851968 + ones, this.graphics);
                            }

                            --this.animFrame2;
                        }

                        drawSprite(screenWidth, 0, 786432 + this.menuCount, this.graphics);

                        int timerX;
                        // After the finish, while counters2[0] is still 0, the timer is moved left
                        // (89 on a 128-wide screen) and shows counters[currentTile % 3]. Otherwise
                        // it is right-aligned.
                        if ((this.playerState[15] & 0x20000) != 0 && this.counters2[0] == 0) {
                            timerX = (screenWidth >> 1) + 7 + 4 + 7 + 7;
                            this.counters2[2] = this.counters[this.currentTile % 3];
                        }
                        else {
                            timerX = screenWidth;
                        }

                        // Race timer, drawn right to left
                        if (this.bonusState > 0) {
                            int tenths = this.counters2[2] % 10;
                            int totalSeconds = this.counters2[2] / 10;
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
                            // bonusState.
                            if (this.counters2[2] < 40) {
                                visible = (this.bonusState & 1) == 0;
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

                            // bonusState is incremented at the start of every race frame, so this
                            // value changes each frame. While the race runs, the countdown
                            // therefore drops one tenth per 100 ms frame.
                            int second = this.bonusState % 60;
                            if ((this.playerState[15] & 0x20000) == 0 && second != this.lastSecond) {
                                if (this.counters2[2] > 0) {
                                    this.counters2[2]--;
                                }
                                else {
                                    // When the countdown reaches zero, counters2[0] is set and the
                                    // finished bit is raised, which starts the end-of-race
                                    // handling below.
                                    this.counters2[0] = 1;
                                    this.playerState[15] |= 0x20000;
                                }

                                this.lastSecond = second;
                            }
                        }

                        this.updateObject(0);
                        // Particles are drawn in demoMode 0, or in demoMode 2 only when jumpHeight
                        // is 1.
                        if (this.demoMode == 0 || this.demoMode == 2 && this.jumpHeight == 1) {
                            this.drawParticles(screenWidth >> 1);
                        }

                        // Camera follows the player
                        this.cameraX = this.playerState[2] >> 1;
                        // delta is the target position (playerState[5] - 768, wrapped) minus
                        // cameraY. A delta below -29184 is treated as a wrap and bufferSize is
                        // added back.
                        int delta = (this.playerState[5] - 768 + this.bufferSize) % this.bufferSize - this.cameraY;
                        if (delta < -29184) {
                            delta += this.bufferSize;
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

                        // cameraY is wrapped into [0, bufferSize). cameraPos is wrapped to the
                        // track length (segments << 16). The column one segment ahead is then
                        // loaded into alternating slot 0 or 1.
                        this.cameraY = (this.cameraY + this.bufferSize) % this.bufferSize;
                        this.cameraPos = this.cameraY % (this.heightmapData.length << 16);
                        this.loadColumn(((this.cameraPos >> 16) + 1) % 2, (this.cameraY + 65536) % this.bufferSize);
                        // On the first finished frame, holdTicks moves from 1 to 2. On later
                        // finished frames, screen 26 or action bit 0x10 releases the buffers and
                        // switches to the indexTable layout.
                        if ((this.playerState[15] & 0x20000) != 0 && this.holdTicks == 1) {
                            ++this.holdTicks;
                        }
                        else if ((this.playerState[15] & 0x20000) != 0 && this.screenId == 26) {
                            this.releaseBuffers();
                            this.activeLayout = this.indexTable;
                        }
                        else if ((this.playerState[15] & 0x20000) != 0 && (this.actionFlags & 0x10) != 0) {
                            this.releaseBuffers();
                            this.activeLayout = this.indexTable;
                            // With attempts left and fadeState 0, a bonusTotal above 2 goes to
                            // screen 9, counts a bonus and goes to screen 14 at the fourth;
                            // otherwise it goes to screen 23. A non-zero fadeState goes to screen
                            // 8. With no attempts left, the target is screen 24 or 11. screenId
                            // and nextScreen are always set together.
                            if (this.attemptsLeft != 0) {
                                if (this.fadeState == 0) {
                                    if (this.bonusTotal > 2) {
                                        this.screenId = 9;
                                        this.nextScreen = 9;
                                        this.bonusTotal = 0;
                                        ++this.bonusCount;
                                        if (this.bonusCount == 4) {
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
                            else if (this.fadeState == 0) {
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
                    updateAndRender();
                }
            }
            catch (Exception e) {
                // Any exception in the game branch, including a division by zero, ends up here. It
                // clears midlet.initialized, and the frame still goes on to the text strip and the
                // sleep.
                e.printStackTrace();
                this.midlet.initialized = 0;
            }
        }

        if (this.showHud == 1 && this.hudBlocked == 0) {
            this.showHud = 0;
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
            if (this.firstCharTable != null) {
                // Right-aligned with a 2-pixel margin, using the width returned by measureText.
                drawText(screenWidth - measureText(toStringValue(this.firstCharTable).toCharArray(), toStringValue(this.firstCharTable).length()) - 2, screenHeight - 8 + 2, toStringValue(this.firstCharTable).toCharArray(), toStringValue(this.firstCharTable).length(), this.graphics);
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
