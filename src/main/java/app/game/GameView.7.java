/*
 * Renders a scrolling track view on a MIDP GameCanvas and manages the resources it draws from.
 * drawSky draws striped rows, rebuilds seeded scenery for each track segment, and merges that
 * scenery with the track objects far to near under a switching clip. Sprite banks are cached in
 * slots: bankSlots maps each of 23 banks to a slot whose image and six per-sprite short arrays are
 * filled from resource D3 and BS<n>.png. Every sprite lookup loads into slot 0 on a miss. Text
 * tables come from resource D2, chosen by colorIndex, and are held in textChunks slots tracked by
 * channelFlags; glyphs are drawn through records in dataPool. hideNotify drops the text and pauses
 * the ticker, and showNotify resets the incremental loaders.
 */
package app.game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas: track rows, sprite banks, font and text handling.
 */
public final class GameView extends GameCanvas implements Runnable
{
    /**
     * Default screen size; drawSky keeps its drawing above the bottom 8 rows.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public long frameTime;
    public boolean hidden = false;
    public long startTime = 0L;
    public char[] actionText = null;
    public char[] previousText = null;
    public int elapsed = 0;
    public Graphics screenGraphics;
    public Graphics fontGraphics;
    public int state = 0;
    public int cursor2 = 0;
    public GameLoop ticker;
    public static char[][] sharedTexts;
    public static Graphics sharedGraphics;
    public static int pageW;
    public static int pageH;
    public int counter;
    public int step;
    public int phase;
    public int progress;
    public int[] rowValues;
    public int[] rowOffsets;
    public RandomSource rng;
    public int x;
    public int y;
    public int[] pathX;
    public int[] pathY;
    public byte selection;
    public int[] rowStarts;
    public int[] rowEnds;
    public byte subState = 0;
    public Image titleImage;
    public int[] digitCodes = {50, 52, 51, 50, 56};
    public int laneSpan;
    public int viewDepth;
    public byte[] trackData;
    public int upperClipHeight;
    public int[] stripeStart;
    public int[] stripeWidth;
    public int[] stripePhase;
    public int stripeFirstRow;
    public int stripeEndRow;
    public int seedBase;
    public int trackLength;
    /**
     * Twelve scenery entries, filled in pairs by drawSky: even slots get positive offsets and odd
     * slots negative ones. Positions are in the same 1/256 units as y and trackLength.
     */
    public int[] sceneryPos;
    public int[] sceneryOffset;
    public int[] sceneryType;
    public int lastColumn;
    /**
     * Two ints per object: objectData[2i] holds the track position, and objectData[2i+1] packs a
     * signed offset in bits 24 to 31, a type in bits 16 to 23 and a height in bits 8 to 15.
     * objectState[i] equal to Integer.MAX_VALUE marks slot i as empty.
     */
    public int[] objectData;
    public int[] objectState;
    public byte clipMode;
    public byte overlayFlag;
    public int extraCount;
    public int[] visibleObjects;
    public int visibleCount;
    public int loadState;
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
    public byte colorIndex;
    /**
     * Maps each of the three text layers to its textChunks slot. -1 means not loaded, and -2 in
     * entry 0 also asks for the special table.
     */
    public byte[] channelFlags;
    public char[][][] textChunks;
    public int itemIndex;
    public byte[] dataPool;
    public int[][] rowTable;
    public GameHost midlet;
    public boolean lostFocus;
    public int gameTimer;

    /**
     * Draws the striped rows, then the scenery and track objects from back to front.
     */
    private void drawSky()
    {
        // Each row first draws a white line across stripeWidth pixels, then black over every other
        // eighth. stripePhase/3 picks whether the black eighths are the even or the odd ones, so
        // the pattern flips each time the phase advances by 3.
        for (int row = this.stripeFirstRow; row < stripeEndRow; row++)
        {
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawLine(stripeStart[row], row, stripeStart[row] + stripeWidth[row], row);
            screenGraphics.setColor(0x000000);
            for (int j = stripePhase[row] / 3 & 1; j < 8; j += 2)
            {
                // Eighth j spans stripeWidth*j/8 to stripeWidth*(j+1)/8; for example, width 40 and
                // j=2 draws pixels 10 to 15 from stripeStart.
                screenGraphics.drawLine(stripeStart[row] + (stripeWidth[row] * j >> 3), row, stripeStart[row] + (stripeWidth[row] * (j + 1) >> 3), row);
            }
        }

        // Regenerate the scenery when the camera enters a new segment
        int segment;
        // Segments are 18*256 position units long, and the track holds trackLength/(18*256) of
        // them. For example, trackLength 46080 gives 10 segments, and y=5000 falls in segment 1.
        // lastColumn caches the segment so the scenery is rebuilt only when it changes.
        if ((segment = (y >> 8) / 18 % ((trackLength >> 8) / 18)) != lastColumn)
        {
            lastColumn = segment;
            for (int slot = 0; slot < 12; slot += 2)
            {
                // Reseeding from seedBase and the segment number makes a segment's scenery
                // identical every time it is generated, whichever slot pair it lands in.
                rng.seed = (seedBase << 11) + segment;
                // The position lies 9 to 17 units into the segment, i.e. in its second half, and
                // is then scaled by 256 and wrapped to the track length.
                int leftPos = segment * 18 + 9 + Math.abs(rng.next() >> 11) % 9;
                sceneryPos[slot + 0] = (leftPos << 8) % trackLength;
                int leftOffset = Math.abs(rng.next() >> 17) % 96;
                // Addition binds tighter than the shift, so the whole sum is scaled: (0..95 +
                // laneSpan/2 + 60) * 256, always beyond half the lane span plus 60.
                sceneryOffset[slot + 0] = leftOffset + ((laneSpan >> 1) + 60) << 8;
                // Masking with 3 leaves a type from 0 to 3.
                int leftType = rng.next() >> 23 & 0x7f & 3;
                sceneryType[slot + 0] = leftType;
                int rightPos = segment * 18 + 9 + Math.abs(rng.next() >> 11) % 9;
                sceneryPos[slot + 1] = (rightPos << 8) % trackLength;
                int rightOffset = Math.abs(rng.next() >> 17) % 96;
                // Same magnitude as the left offset, but negated before the shift so this entry
                // sits on the opposite side.
                sceneryOffset[slot + 1] = -rightOffset - ((laneSpan >> 1) + 60) << 8;
                int rightType = rng.next() >> 23 & 0x7f & 3;
                sceneryType[slot + 1] = rightType;
                // The six pairs cover the current segment and the five after it, wrapping past the
                // last segment back to 0.
                segment = (segment + 1) % ((trackLength >> 8) / 18);
            }
        }

        extraCount = 0;
        visibleCount = 0;
        // Collects the occupied object slots in ascending slot order, as indices into objectData
        // (slot i starts at 2i).
        for (int i = 0; i < 18; i++)
        {
            if (objectState[i] != Integer.MAX_VALUE)
            {
                visibleObjects[visibleCount++] = i << 1;
            }
        }

        int objectIndex = visibleCount - 1;
        int extraIndex = extraCount - 1;
        clipMode = 0;
        overlayFlag = 0;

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
                // Keys are measured from a point 4096 units (16*256) behind y; positions before
                // that point are lifted by one lap, so key = threshold + distance ahead of it.
                // With trackLength 46080 and y 1000, the threshold is 42984: position 500 becomes
                // 46580 and position 43000 stays 43000, so the latter counts as nearer.
                if ((sceneryKey = sceneryPos[sceneryIndex]) < (y - 4096 + trackLength) % trackLength)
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
                if ((objectKey = objectData[visibleObjects[objectIndex]] % trackLength) < (y - 4096 + trackLength) % trackLength)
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
                // Positions are wrapped to the length of trackData, in 1/65536 units, before
                // drawing.
                drawPos = sceneryPos[sceneryIndex] % (trackData.length << 16);
                drawType = sceneryType[sceneryIndex];
                sceneryIndex--;
            }
            else if (source == 1)
            {
                // The arithmetic shift keeps the sign of the packed offset before it is scaled by
                // 256.
                drawOffset = objectData[visibleObjects[objectIndex] + 1] >> 24 << 8;
                drawHeight = (objectData[visibleObjects[objectIndex] + 1] >> 8 & 0xFF) << 8;
                drawPos = objectData[visibleObjects[objectIndex]] % (trackData.length << 16);
                drawType = objectData[visibleObjects[objectIndex] + 1] >> 16 & 0xFF;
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

            // Positions behind x are lifted by one lap of trackData. Items then more than
            // viewDepth*256 ahead of x are drawn with the clip ending at upperClipHeight, and
            // nearer ones use the full area above the bottom 8 rows.
            int limit = (viewDepth << 8) + x;
            int wrappedPos = drawPos;
            if (drawPos < x)
            {
                wrappedPos += trackData.length << 16;
            }

            if (wrappedPos > limit && clipY != upperClipHeight)
            {
                // clipMode only moves forward, from 0 to 1 to 2 or from 0 to 2, so once a near
                // item has widened the clip it is never narrowed again in this pass.
                if (clipMode == 0)
                {
                    // setClipRect keeps the fields drawSprite clips against in step with the
                    // Graphics clip.
                    setClipRect(0, 0, screenWidth, upperClipHeight);
                    screenGraphics.setClip(0, 0, screenWidth, upperClipHeight);
                    clipMode = 1;
                }
            }
            else if (clipY != screenHeight - 8 && (clipMode == 1 || clipMode == 0))
            {
                setClipRect(0, 0, screenWidth, screenHeight - 8);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight - 8);
                clipMode = 2;
            }

            if (source != 0 && source != 1)
                continue;

            drawColumn(drawOffset, drawHeight, drawPos, drawType);
        }

        if (clipMode == 2 && overlayFlag == 1)
            drawSprite(screenWidth >> 1, (screenHeight - 8 >> 2) + 2, 786474, screenGraphics);

        // Resets the sprite clip to the full drawing area before drawObject(0).
        setClipRect(0, 0, screenWidth, screenHeight - 8);
        drawObject(0);
    }

    /**
     * Number of sprite banks; it bounds the bankSlots scans, the D3 header and rowTable.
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

        short totalImages = readShort(stream);
        // Skips the remaining banks' counts, two bytes each, to reach the end of the header.
        for (int i = 0; i < (getBankCount() - index - 1) * 2; i++)
            readUnsignedByte(stream);

        // Each record holds six shorts
        skipBytes(stream, offset * 12);

        spriteSrcX[cacheSlot] = new short[totalImages];
        spriteSrcY[cacheSlot] = new short[totalImages];
        spriteWidth[cacheSlot] = new short[totalImages];
        spriteHeight[cacheSlot] = new short[totalImages];
        spriteAnchorX[cacheSlot] = new short[totalImages];
        spriteAnchorY[cacheSlot] = new short[totalImages];

        for (int i = 0; i < totalImages; i++)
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
    private int getOffsetX(int spriteId)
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

    private int getOffsetY(int spriteId)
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
    private void drawSpriteScaled(int drawX, int drawY, int spriteId, Graphics graphics, Graphics graphics1, int offsetX, int offsetY, int maxWidth, int maxHeight)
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
     * Reads resource D1: a short length, two skipped bytes, then that many bytes into dataPool,
     * which measureText and drawGlyph read as 5-byte glyph records.
     */
    private void loadTerrain()
    {
        InputStream stream = openResource("D" + 1);
        short s = readShort(stream);
        readByte(stream);
        readByte(stream);

        dataPool = new byte[s];
        readBytes(stream, dataPool, 0, s);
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
            if (((int) 'A') <= c && c <= ((int) 'Z'))
            {
                c -= ((int) 'A');
                c += 16;
            }
            else if (((int) '0') <= c && c <= ((int) '9'))
            {
                c -= ((int) '0');
                c += 6;
            }
            else
            {
                c = (c == ((int) '.')) ? 5 : 0;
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
        int offs = 0;
        for (int i = 0; i < count; i++)
        {
            offs += 1 + dataPool[text[i] * 5 + 2];
            if (text[i] == 0) offs += 3;
        }
        return offs;
    }

    /**
     * Draws one glyph and returns its advance.
     */
    private int drawGlyph(int drawX, int drawY, int index, Graphics g)
    {
        // Each glyph record holds source x and y as unsigned bytes, then width, height, and a
        // vertical shift subtracted from drawY.
        int base = index * 5;
        int ex = dataPool[base + 0];
        int ey = dataPool[base + 1];
        if (ex < 0) ex += 256;
        if (ey < 0) ey += 256;
        int dx = dataPool[base + 2];
        byte dy = dataPool[base + 3];

        // Sprite id 0 is bank 0, sprite 0; the glyph is cut from it using the record's source
        // offsets and size.
        drawSpriteScaled(drawX, drawY - dataPool[base + 4], 0, g, fontGraphics, ex, ey, dx, dy);

        // Spaces are wider
        if (index == 0) dx += 3;
        return (dx + 1);
    }

    /**
     * Draws len glyph indices left to right, each placed after the previous glyph's advance; the
     * text must already be encoded by encodeText.
     */
    private void drawText(int sx, int sy, char[] atext, int len, Graphics g)
    {
        int offs = 0;
        for (int i = 0; i < len; i++)
        {
            offs += drawGlyph(sx + offs, sy, atext[i], g);
        }
    }

    /**
     * Changing colorIndex drops all loaded text and reloads each layer from the table set for the
     * new index; passing the current index does nothing.
     */
    private void setMode(int id)
    {
        if (colorIndex != id)
        {
            releaseTextChunks();
            colorIndex = (byte) id;
            reloadLayers();
        }
    }

    /**
     * Number of text layers; it bounds the channelFlags scans and sizes textChunks.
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
        if (channelFlags[itemIndex] != -1)
            loadLayer(itemIndex, channelFlags[itemIndex]);
        if (itemIndex == 0 && channelFlags[0] == -2)
            loadSpecialLayer();
        itemIndex++;
        if (itemIndex == getLayerCount())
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
            if (channelFlags[i] != -1)
                loadLayer(i, channelFlags[i]);
        }

        if (channelFlags[0] == -2)
            loadSpecialLayer();
    }

    /**
     * Loads the special table into slot 0 without registering it in channelFlags.
     */
    private int loadSpecialLayer()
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
        int idx = channelFlags[i];
        if (idx < 0)
            idx = loadLayer(i, 0);
        return textChunks[idx][textId & 65535];
    }

    private static String toStringValue(char[] text)
    {
        return new String(text);
    }

    /**
     * Loads text table {@code index} (or the special table for -2) into slot {@code atlasIds}.
     */
    private int loadLayer(int index, int atlasIds)
    {
        // textChunks is created lazily and is null again after releaseTextChunks.
        if (textChunks == null) textChunks = new char[getLayerCount()][][];

        // Unregisters any layer that held this slot before the slot is overwritten.
        for (int i = 0; i < getLayerCount(); i++) if (channelFlags[i] == atlasIds) channelFlags[i] = -1;

        if (textChunks[atlasIds] != null)
        {
            for (int i = 0; i < textChunks[atlasIds].length; i++)
                textChunks[atlasIds][i] = null;
            textChunks[atlasIds] = null;
            System.gc();
        }

        short offset = 0;
        int idx = 0;
        int n = 5;

        InputStream stream;
        skipBytes(stream = openResource("D2"), 5308);

        if (index != -2)
        {
            // The directory holds one skipped byte, then for each layer a string count and five
            // (resource number, byte offset) pairs, one per colorIndex value. Reading layers 0
            // through index leaves n, idx and offset holding the target layer's pair; for example,
            // colorIndex 1 keeps the second pair.
            readUnsignedByte(stream);
            for (int i = 0; i <= index; i++)
            {
                n = readUnsignedByte(stream);
                int j = 0;
                for (; j <= colorIndex; j++)
                {
                    idx = readUnsignedByte(stream);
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
            idx = readUnsignedByte(stream);
        }
        closeStream(stream);

        InputStream data;
        // The strings are read from resource D<idx>, starting offset bytes in.
        skipBytes(data = openResource("D" + Integer.toString(idx)), offset);
        textChunks[atlasIds] = new char[n][];

        for (int i = 0; i < n; i++)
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
            textChunks[atlasIds][i] = new char[len];
            readBytes(data, bytes, 0, len);
            // Each byte is cast directly to char, so bytes 0x80 to 0xFF are sign-extended to
            // 0xFF80 to 0xFFFF.
            for (int j = 0; j < len; j++)
                textChunks[atlasIds][i][j] = (char) bytes[j];
        }

        closeStream(data);

        // Only real layers are registered; the special table (index -2) is reachable only through
        // its textChunks slot.
        if (index >= 0)
            channelFlags[index] = (byte) atlasIds;
        return atlasIds;
    }

    /**
     * On the first call, reads one table per bank from D2: a short count followed by that many
     * packed shorts.
     */
    private int[] getRowLengths(int index)
    {
        if (rowTable == null)
        {
            rowTable = new int[getBankCount()][];
            InputStream stream;
            skipBytes(stream = openResource("D2"), 5341);
            for (int i = 0; i < getBankCount(); i++)
            {
                short s = readShort(stream);
                rowTable[i] = new int[s];
                for (int j = 0; j < s; j++)
                {
                    short s1 = readShort(stream);
                    // The top six bits of each short move to bits 16 to 21 and the low ten bits
                    // stay; for example, 0x0C05 becomes 0x30005.
                    rowTable[i][j] = ((s1 & 64512) << 6) | (s1 & 1023);
                }
            }
            closeStream(stream);
        }
        return rowTable[index];
    }

    public GameView(GameHost midlet)
    {
        // false leaves key events flowing to the canvas's key methods.
        super(false);
        StringBuffer[] buffers = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
                new StringBuffer("...")};
        // Both incremental loaders start from their first item.
        bankLoadIndex = 0;
        itemIndex = 0;
        lostFocus = false;
        gameTimer = 0;
        this.midlet = midlet;
    }

    public final void hideNotify()
    {
        hidden = true;

        // ticker must already be set, or this throws a NullPointerException.
        ticker.pause();

        state &= ~4;

        // Text tables are freed while hidden; a later load rebuilds them from D2.
        releaseTextChunks();
        cursor2 = 0;
        lostFocus = true;
        elapsed = 0;
        // gameTimer goes up by one on every hide.
        gameTimer++;
    }

    public final void showNotify()
    {
        state &= ~4;
        // Resetting itemIndex restarts the layer loader, so advanceLayer can bring back the text
        // dropped by hideNotify; the ticker is not resumed here.
        itemIndex = 0;
        cursor2 = 0;
        elapsed = 0;
        hidden = false;
    }
}
