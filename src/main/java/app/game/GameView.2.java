/*
 * Advances one frame of game state: updateObject moves one 19-int object in layerTileData using
 * key bits, track items and a heightmap, and drawParticles moves, respawns and draws 40 particles
 * kept in moveDx. Both read object 0's slot 9 as a speed, so the particle mode depends on whatever
 * value updateObject last left there. The methods share state only through public fields such as
 * counters2, rewards, bestScores, screenId and actionCode, which other game code also reads and
 * writes. All motion is fixed-point int arithmetic, and item contact, speed change, gravity and
 * the lateral limits are each applied once per call.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Keeps all state in public fields; the methods here change them in place and return nothing.
 */
public final class GameView extends GameCanvas implements Runnable {

    /**
     * Static and mutable, so every instance shares one screen size; particle bounds and the
     * type-103 row check read it.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public long frameStartTime;
    public long startTime = 0L;
    public int showHud = 0;
    public int elapsed = 0;
    public Graphics graphics;
    public int keyFlags;
    public int actionFlags;
    public int lastKey;
    public RandomSource layerBack;
    public RandomSource layerMid;
    /**
     * Slot 15 of each object holds flag bits (0x10 airborne, 0x200 brake, 0x400 drive, 0x8000
     * tests items, 0x20000 stopping); object 0's slots 2, 3, 8, 9, 12, 15 and 16 are also read as
     * shared state by every object's update.
     */
    public int layerTileData[];
    public int counters[];
    public int animFrame;
    public int direction;
    public int frameTimer;
    public int entityCount;
    public int entityIndex;
    public int hitCount;
    public int boostLevel;
    public int animFrame2;
    public int animTicks;
    public byte flag;
    public byte fadeState;
    public byte enemyState;
    public byte active;
    /**
     * Read in pairs indexed by object slot 1 times two: the first entry is the normal steering
     * step, the second an extra step added while steering against the current heading.
     */
    public int accelTable[];
    public int frictionTable[];
    public int blinkTimer;
    public int screenId = 1;
    public int nextScreen = 1;
    public int actionCode = 0;
    public int fireHeld;
    public int demoMode;
    public int currentTile;
    public int bestSlot;
    public int attemptsLeft;
    public int bonusValues[];
    public int bestScores[];
    public int bonusTotal;
    public int levelIndex;
    /**
     * Signed per-cell values indexed by the integer part (>>16) of a track position; the array
     * length also sets where that position wraps.
     */
    public byte heightmapData[];
    public int clipLeftRow;
    public int clipRightRow;
    public int bufferSize;
    public int rewards[];
    public int counters2[];
    public byte blocked;
    public byte fogEnabled;
    /**
     * Particle slots: 0 and 1 are the unprojected position, 2 the depth, 3 and 4 this frame's end
     * point, 5 and 6 its start point.
     */
    public int moveDx[];
    public int bonusState;
    /**
     * Each track item takes two ints: its track position, then a packed word with the type in bits
     * 16 to 23 and a signed lateral position in the top byte.
     */
    public int enemyX[];
    public byte enemyTimer;
    /**
     * Starts at -1; a type-100 item only ends a run once this exceeds 4.
     */
    public int comboCount = -1;
    /**
     * The first bossState entries are indices into enemyX naming the items tested for contact.
     */
    public int bossX[];
    public int bossState;

    // Particles are stored 7 ints apiece in moveDx.
    private void drawParticles(int j) {
        // Line particles are always white; sprite particles are drawn by drawSprite instead.
        graphics.setColor(0xffffff);
        for(int i = 0; i < 40; i++)
        {
            // Object 0's speed below 50 selects slow mode, where particles fall as vertical
            // streaks in screen space; otherwise they spread outward by perspective division,
            // shifted right by j.
            if(layerTileData[9] < 50)
            {
                // Caps slow-mode depth at 20, which is also the streak length.
                if(moveDx[2 + i * 7] > 20)
                    moveDx[2 + i * 7] = 20;
                moveDx[5 + i * 7] = moveDx[0 + i * 7] + j;
                moveDx[6 + i * 7] = moveDx[1 + i * 7];
            } else
            {
                // Guards the division below, since depth 0 would throw ArithmeticException.
                if(moveDx[2 + i * 7] <= 0)
                    moveDx[2 + i * 7] = 1;
                // Example: x 32 at depth 64 gives (32<<8)/64 = 128 before adding j, so smaller
                // depth pushes particles further out.
                moveDx[5 + i * 7] = (moveDx[0 + i * 7] << 8) / moveDx[2 + i * 7] + j;
                moveDx[6 + i * 7] = (moveDx[1 + i * 7] << 8) / moveDx[2 + i * 7];
            }
            // Vertical drift per call is smaller in demoMode 2 in both modes.
            if(layerTileData[9] < 50)
            {
                if(demoMode == 2)
                    moveDx[1 + i * 7] += 10;
                else
                    moveDx[1 + i * 7] += 40;
            } else
            {
                if(demoMode == 2)
                    moveDx[1 + i * 7] += 2;
                else
                    moveDx[1 + i * 7] += 10;
                // Depth shrinks faster at higher speed: speed 640 removes 640>>6 = 10 per call.
                moveDx[2 + i * 7] -= layerTileData[9] >> 6;
            }
            // Rechecked after the decrement so the projection below never divides by zero.
            if(moveDx[2 + i * 7] <= 0)
                moveDx[2 + i * 7] = 1;
            if(layerTileData[9] < 50)
            {
                moveDx[3 + i * 7] = moveDx[5 + i * 7];
                moveDx[4 + i * 7] = moveDx[6 + i * 7] + moveDx[2 + i * 7];
            } else
            {
                // Reprojecting after the move makes the start and end points a streak from the
                // previous projection to the current one.
                moveDx[3 + i * 7] = (moveDx[0 + i * 7] << 8) / moveDx[2 + i * 7] + j;
                moveDx[4 + i * 7] = (moveDx[1 + i * 7] << 8) / moveDx[2 + i * 7];
            }
            // A particle off screen (the bottom 8 rows count as off) or without depth is respawned
            // instead of drawn.
            if(moveDx[3 + i * 7] <= screenWidth && moveDx[4 + i * 7] <= screenHeight - 8 && moveDx[3 + i * 7] >= 0 && moveDx[4 + i * 7] >= 0 && moveDx[2 + i * 7] > 0)
            {
                if(demoMode == 2)
                {
                    // Sprite id cycles through three frames by depth modulo 3.
                    drawSprite(moveDx[5 + i * 7], moveDx[6 + i * 7], 0x80005 + moveDx[2 + i * 7] % 3, graphics);
                } else
                {
                    // k is the on-screen streak height; longer streaks have their end pulled up
                    // more, so a 50-pixel streak is drawn 15 pixels long.
                    int k = moveDx[4 + i * 7] - moveDx[6 + i * 7];
                    byte lineOffset;
                    if(k > 20 && k < 40)
                        lineOffset = -20;
                    else
                    if(k >= 40)
                        lineOffset = -35;
                    else
                        lineOffset = -10;
                    graphics.drawLine(moveDx[5 + i * 7], moveDx[6 + i * 7], moveDx[3 + i * 7], moveDx[4 + i * 7] + lineOffset);
                }
            } else
            {
                resetParticle(i, moveDx);
            }
        }
    }

    /**
     * Respawns particle i; a new position and slow-mode depth are drawn only when p is moveDx
     * itself, otherwise just slots 5, 6 and, in fast mode, 2 are set.
     */
    private void resetParticle(int i, int p[]) {
        if(p == moveDx)
        {
            // Math.abs of a remainder in -w..w gives 0..w, so with width 128 the value lands in
            // -64..64 around the centre.
            p[0 + i * 7] = Math.abs(layerMid.nextInt() % (screenWidth + 1)) - (screenWidth >> 1);
            p[1 + i * 7] = Math.abs(layerMid.nextInt() % (screenHeight + 1)) - (screenHeight >> 1);
            // Slow mode draws depth 0 to 19; fast mode gets 255 below, so the particle starts far
            // away.
            if(layerTileData[9] < 50)
                p[2 + i * 7] = Math.abs(layerBack.nextInt() % 20);
        }
        // Any int modulo 1 is 0, so the start point becomes 0,0, while each call still advances
        // layerMid twice.
        p[5 + i * 7] = layerMid.nextInt() % 1;
        p[6 + i * 7] = layerMid.nextInt() % 1;
        if(layerTileData[9] >= 50)
            p[2 + i * 7] = 255;
    }

    // Objects are stored 19 ints apiece in layerTileData.
    private void updateObject(int off) {
        // off becomes the base index of this object's 19-int block.
        off *= 19;
        // Stopping on object 0: speed drops 48 per call, or 12 once at or below zero, so it goes
        // negative and the clamp branch below fires.
        if((layerTileData[15] & 0x20000) != 0)
        {
            if(layerTileData[9] > 0)
                layerTileData[9] -= 48;
            else
                layerTileData[9] -= 12;
            if(counters2[0] == 0)
            {
                drawSprite(69, 64, 0xc0028, graphics);
                drawSprite(59, 64, 0xc0029, graphics);
            }
            if(layerTileData[9] < 0)
            {
                layerTileData[9] = 0;
                // With counters2[0] at 1 the stop sets actionCode 65589 and starts the countdown
                // below; otherwise it sets blocked, which locks the drive, steering and boost
                // keys.
                if(counters2[0] == 1)
                {
                    actionCode = 65589;
                    fogEnabled = 1;
                } else
                {
                    blocked = 1;
                }
            }
        }
        // Counts enemyState up to 10, then every later call switches both screen ids to 26 and
        // clears actionFlags.
        if(fogEnabled == 1)
            if(enemyState < 10)
                enemyState++;
            else
            {
                nextScreen = screenId = 26;
                actionFlags = 0;
            }
        // The mask clears 0x1, 0x4, 0x8 and 0x200, flags that are set fresh each call further
        // down.
        layerTileData[15 + off] = layerTileData[15 + off] & 0xfffffdf2;
        frameTimer++;
        // A negative entityCount pauses this counter until the object lands.
        if(entityCount >= 0)
            entityCount++;
        if((layerTileData[15 + off] & 0x8000) != 0)
        {
            // Window of 768 either side of the object's track position, wrapped into
            // 0..bufferSize-1; above forward speed 3584 the front edge is pulled back 512.
            int ahead = (layerTileData[5 + off] + 768) % bufferSize;
            if(layerTileData[8 + off] > 3584)
                ahead -= 512;
            int behind = ((layerTileData[5 + off] - 768) + bufferSize) % bufferSize;
            for(int n = 0; n < bossState; n++)
            {
                int type = (enemyX[bossX[n] + 1] & 0xff0000) >> 16;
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
                int front = (enemyX[bossX[n]] + frontPad) % bufferSize;
                int back = ((enemyX[bossX[n]] - backPad) + bufferSize) % bufferSize;
                if(type == 103)
                    back = ((enemyX[bossX[n]] - 768) - backPad + bufferSize) % bufferSize;
                // Overlap test of the object's window behind..ahead against the item range
                // back..front, with separate cases for either range wrapping past bufferSize.
                if((back < front && behind < ahead && ahead > back && behind < front) || (back > front && behind < ahead && ahead > back && behind > front) || (back > front && behind > ahead && ahead < back && behind > front) || (back < front && behind > ahead && ahead > back && behind > front))
                {
                    // The item's top byte times 256 is its lateral position; the object must lie
                    // within 5120 plus sidePad of it, and type 103 never passes here.
                    if(layerTileData[2 + off] - 5120 < ((enemyX[bossX[n] + 1] >> 24) << 8) + sidePad && layerTileData[2 + off] + 5120 > ((enemyX[bossX[n] + 1] >> 24) << 8) - sidePad && type != 103)
                    {
                        layerTileData[15] = layerTileData[15] | 8;
                        // Slot 16 remembers the last item hit so an item acts once while contact
                        // lasts; it returns to -1 once bit 8 is clear.
                        if(layerTileData[16] != bossX[n])
                        {
                            if(type != 103)
                                layerTileData[16] = bossX[n];
                            // Type 101 launches: speed rises 384 if under 1536 (3072 in boost),
                            // vertical velocity becomes 6400, and the airborne flag prevents a
                            // second launch before landing.
                            if(type == 101)
                            {
                                if((layerTileData[off + 15] & 0x10) == 0)
                                {
                                    if(boostLevel == 0)
                                    {
                                        if(layerTileData[9] < 1536)
                                            layerTileData[9] += 384;
                                    } else
                                    if(layerTileData[9] < 3072)
                                        layerTileData[9] += 384;
                                    layerTileData[off + 7] = 6400;
                                    layerTileData[off + 15] = layerTileData[off + 15] | 0x10;
                                    frameTimer = 0;
                                    entityCount = -1;
                                }
                            } else
                            if(type == 102)
                            {
                                if((layerTileData[off + 15] & 0x10) == 0)
                                {
                                    // Type 102 pushes the object away from the item's side:
                                    // lateral position jumps 10240, lateral velocity becomes 5120
                                    // and heading shifts by forward speed, all on object 0, while
                                    // this object's speed halves.
                                    if(layerTileData[off + 2] > ((enemyX[bossX[n] + 1] >> 24) << 8))
                                        layerTileData[15 + off] |= 0x80000;
                                    else
                                        layerTileData[15 + off] |= 0x40000;
                                    if((layerTileData[15 + off] & 0x80000) != 0)
                                    {
                                        layerTileData[6] = 5120;
                                        layerTileData[2] += 10240;
                                        layerTileData[12] -= layerTileData[8];
                                    } else
                                    {
                                        layerTileData[6] = -5120;
                                        layerTileData[2] -= 10240;
                                        layerTileData[12] += layerTileData[8];
                                    }
                                    blinkTimer = 3;
                                    layerTileData[9 + off] = layerTileData[9 + off] >> 1;
                                }
                            } else
                            if(type == 105)
                            {
                                // Type 105 credits rewards[enemyTimer+1] times 10 and zeroes the
                                // entry so it pays once; it also cancels a pending stop.
                                if(actionCode != 65589)
                                {
                                    counters2[2] += rewards[enemyTimer + 1] * 10;
                                    animTicks = rewards[enemyTimer + 1];
                                    counters2[3] = rewards[enemyTimer + 1] * 10;
                                    rewards[enemyTimer + 1] = 0;
                                    animFrame2 = 20;
                                    counters2[0] = 0;
                                    layerTileData[15] &= 0xfffdffff;
                                    setText(null, getTextChunk(0));
                                }
                            } else
                            if(type == 100 && actionCode != 65589 && comboCount > 4)
                            {
                                // Type 100 ends a run: bonusState minus 20 is stored as this
                                // tile's result and then ranked.
                                counters2[0] = 0;
                                counters[currentTile % 3] = bonusState - 20;
                                // With no attempts left, flag gets the first of three bonusValues
                                // thresholds the result beats and fadeState becomes 1; no
                                // threshold is changed.
                                if(attemptsLeft == 0)
                                {
                                    active = 1;
                                    for(int l = 0; l < 3; l++)
                                        if(counters[currentTile % 3] < bonusValues[currentTile * 3 + l])
                                        {
                                            flag = (byte)l;
                                            fadeState = 1;
                                            break;
                                        } else
                                        {
                                            fadeState = 0;
                                        }

                                } else
                                {
                                    active = 1;
                                    // Only when bonusTotal is 2 is the three-result sum ranked:
                                    // results 30, 40 and 50 sum to 120, and against bestScores
                                    // 100, 150, 200 rank 0 fails and rank 1 stores 120 with flag
                                    // 1.
                                    if(bonusTotal == 2)
                                    {
                                        search:
                                        {
                                            found:
                                            {
                                                int sum = 0;
                                                for(int s = 0; s < 3; s++)
                                                    sum += counters[s];

                                                int rank = 0;
                                                do
                                                {
                                                    // break search leaves fadeState 0 when no rank is
                                                    // beaten; break found exits right after storing one.
                                                    if(rank >= 3)
                                                        break search;
                                                    if(sum < bestScores[bestSlot * 3 + rank])
                                                    {
                                                        bestScores[bestSlot * 3 + rank] = sum;
                                                        flag = (byte)rank;
                                                        fadeState = 1;
                                                        break found;
                                                    }
                                                    fadeState = 0;
                                                    rank++;
                                                } while(true);
                                            }
                                        }
                                    } else
                                    {
                                        fadeState = 0;
                                    }
                                    bonusTotal++;
                                }
                                // Starts the stopping sequence handled at the top of later calls.
                                layerTileData[15] |= 0x20000;
                            }
                        }
                        // Leaves the item loop after the first item that passes the lateral test,
                        // new or not, so later bossX items go unchecked that call.
                        break;
                    }
                    // On the ground inside a type-103 range, unless clipLeftRow equals
                    // screenHeight-8 or clipRightRow equals -1, speed is capped at 592 and bits
                    // 0x60 set on object 0.
                    if(type == 103 && layerTileData[3 + off] == 0 && (layerTileData[15 + off] & 0x8000) != 0 && clipLeftRow != screenHeight - 8 && clipRightRow != -1)
                    {
                        if(layerTileData[9] > 592)
                            layerTileData[9] = 592;
                        layerTileData[15] = layerTileData[15] | 0x60;
                    }
                }
            }

            if((layerTileData[15 + off] & 8) == 0)
                layerTileData[16 + off] = -1;
        }
        // Base animation frame is 9, or 0 when direction is 1; steering overrides it with 18.
        animFrame = direction != 1 ? 9 : 0;
        // Flag 0x80 on object 0 skips all input handling below.
        if((layerTileData[15] & 0x80) == 0)
        {
            // Key 48 with fireHeld ends the run at once through the stop sequence; zeroing lastKey
            // makes it act once.
            if(lastKey == 48 && fireHeld == 1)
            {
                flag = 0;
                fadeState = 1;
                layerTileData[15] |= 0x20000;
                if(attemptsLeft != 0)
                {
                    if(bonusTotal != 2)
                        fadeState = 0;
                    bonusTotal++;
                }
                lastKey = 0;
            }
            // Key bit 4 drives; bit 8 brakes only when bit 4 is not taken.
            if((keyFlags & 4) != 0 && blocked == 0)
            {
                layerTileData[15] = layerTileData[15] | 0x400;
                direction = 0;
            } else
            if((keyFlags & 8) != 0)
                layerTileData[15] = layerTileData[15] | 0x200;
            // Bit 1 steers: heading drops by the first table step, and by the second too while
            // still positive, so reversing a turn is quicker; heading is clamped to ±28672.
            if((keyFlags & 1) != 0 && blocked == 0)
            {
                animFrame = 18;
                if(entityIndex < 4)
                    entityIndex++;
                layerTileData[15] = layerTileData[15] | 0x400;
                layerTileData[12] -= accelTable[layerTileData[1] << 1];
                if(layerTileData[12] > 0)
                    layerTileData[12] -= accelTable[(layerTileData[1] << 1) + 1];
                if(layerTileData[12] < -28672)
                    layerTileData[12] = -28672;
            } else
            if((keyFlags & 2) != 0 && blocked == 0)
            {
                if(entityIndex > -4)
                    entityIndex--;
                animFrame = 18;
                layerTileData[15] = layerTileData[15] | 0x400;
                layerTileData[12] += accelTable[layerTileData[1] << 1];
                if(layerTileData[12] < 0)
                    layerTileData[12] += accelTable[(layerTileData[1] << 1) + 1];
                if(layerTileData[12] > 28672)
                    layerTileData[12] = 28672;
            } else
            {
                // With no steering, entityIndex eases one step toward hitCount unless hitCount is
                // ±5, and heading returns one step toward 0 without overshooting.
                if(hitCount != 5 && hitCount != -5)
                {
                    if(entityIndex < hitCount)
                        entityIndex++;
                    if(entityIndex > hitCount)
                        entityIndex--;
                }
                if(layerTileData[12] > 0)
                {
                    layerTileData[12] -= accelTable[layerTileData[1] << 1];
                    if(layerTileData[12] < 0)
                        layerTileData[12] = 0;
                } else
                if(layerTileData[12] < 0)
                {
                    layerTileData[12] += accelTable[layerTileData[1] << 1];
                    if(layerTileData[12] > 0)
                        layerTileData[12] = 0;
                }
            }
            if((actionFlags & 0x10) != 0 && blocked == 0)
                boostLevel = boostLevel != 1 ? 1 : 0;
        }
        // Stopping cancels drive on this object.
        if((layerTileData[15] & 0x20000) != 0)
            layerTileData[15 + off] &= 0xfffffbff;
        // In boost, speed above 3072 decays 48 per call and drive is forced on, except on the call
        // that first finds speed under 1536, which records bonusState+1 in counters2[8] so the
        // gain below waits.
        if(boostLevel == 1)
        {
            if(layerTileData[9 + off] > 3072)
                layerTileData[9 + off] -= 48;
            if(layerTileData[9 + off] < 1536 && counters2[8] == 0)
                counters2[8] = bonusState + 1;
            else
                layerTileData[15 + off] |= 0x400;
        } else
        if(layerTileData[9 + off] > 1632)
        {
            // Out of boost, speed above 1632 loses drive and decays 48 per call toward that level.
            layerTileData[15 + off] &= 0xfffffbff;
            layerTileData[9 + off] -= 48;
        }

        if(layerTileData[10 + off] != 0)
            layerTileData[10 + off]--;
        // Saved so landing is flagged only if the object was above ground before this call.
        int lastHeight = layerTileData[3 + off];
        // Gravity of 1536 per call on vertical velocity, which height then integrates.
        layerTileData[7 + off] -= 1536;
        layerTileData[3 + off] += layerTileData[7 + off];
        if(layerTileData[3 + off] < 0)
        {
            layerTileData[3 + off] = 0;
            // A bounce keeps 100/256 of the impact: -8000 gives 800000>>8 = 3125 and bounces
            // again, while -3000 gives 1171, under 1536, so the object settles and clears its
            // airborne flag.
            layerTileData[7 + off] = -(layerTileData[7 + off] * 100) >> 8;
            if(layerTileData[7 + off] < 1536)
            {
                layerTileData[7 + off] = 0;
                if(entityCount < 0)
                    entityCount = 0;
                layerTileData[15 + off] &= 0xffffffef;
            } else
            {
                entityCount = 1;
            }
            if(lastHeight != 0)
                layerTileData[15 + off] = layerTileData[15 + off] | 4;
        }
        // Object 0 being in the air marks this object airborne too.
        if(layerTileData[3] > 0)
            layerTileData[15 + off] = layerTileData[15 + off] | 0x10;
        // Speed changes only on the ground, and j stays 0 when no force applies.
        if(layerTileData[3 + off] <= 0)
        {
            int j = 0;
            if((layerTileData[15 + off] & 0x200) != 0)
            {
                // Braking at speed 2048 gives -1024/(8+1) = -113; the loss shrinks as speed grows.
                j = -1024 / ((layerTileData[9 + off] >> 8) + 1);
            } else
            {
                if((layerTileData[15] & 0x20000) != 0)
                {
                    // Stopping decays more gently: speed 2048 gives -1024/65 = -15.
                    j = -1024 / ((layerTileData[9 + off] >> 5) + 1);
                } else
                {
                    if((layerTileData[15 + off] & 0x400) != 0)
                    {
                        // Drive gain comes from frictionTable indexed by object 0's forward
                        // velocity over 64, moved 16 entries down in boost when possible.
                        int k = layerTileData[8] >> 6;
                        if(boostLevel == 1 && k - 16 > 0)
                            k -= 16;

                        // A pending counters2[8] stamp withholds the gain until bonusState passes
                        // it, then clears itself.
                        if(counters2[8] > 0)
                        {
                            if(bonusState > counters2[8])
                            {
                                j = frictionTable[k];
                                counters2[8] = 0;
                            }
                        } else
                        {
                            j = frictionTable[k];
                        }
                    }
                }
            }
            layerTileData[11 + off] = j;
            layerTileData[9 + off] += j;
            // Speed never goes below 0, and reaching 0 also drops drive.
            if(layerTileData[9 + off] < 0)
            {
                layerTileData[9 + off] = 0;
                layerTileData[11 + off] = 0;
                layerTileData[15 + off] &= 0xfffffbff;
            }
        }
        layerTileData[15 + off] &= 0xffffefff;
        // Equivalent to copying slot 12 into slot 13.
        layerTileData[13 + off] -= layerTileData[13 + off] - layerTileData[12 + off];
        // Heading bits from 8 up, masked to 0..511, pick the angle; speed times the table value
        // shifted down 16 gives lateral and forward velocity.
        layerTileData[6 + off] = (layerTileData[9 + off] * cosValue((layerTileData[13 + off] >> 8) & 0x1ff)) >> 16;
        layerTileData[8 + off] = (layerTileData[9 + off] * sinValue((layerTileData[13 + off] >> 8) & 0x1ff)) >> 16;
        // Forward motion over a cell drags the object sideways by the heightmap value times
        // forward velocity over 16.
        int slope = ((int)heightmapData[(layerTileData[4 + off] >> 16) % heightmapData.length] * layerTileData[8 + off]) / 16;
        layerTileData[2 + off] -= slope;
        layerTileData[2 + off] += layerTileData[6 + off] << 2;
        layerTileData[5 + off] += layerTileData[8 + off];
        // Slot 5 never wraps; slot 4 is its copy wrapped into 0..length<<16, which holds while
        // slot 5 stays above -(length<<16).
        layerTileData[4 + off] = (layerTileData[5 + off] + (heightmapData.length << 16)) % (heightmapData.length << 16);
        // The lateral limit grows 128 per level, so levelIndex 10 allows ±10752, and velocity
        // toward the wall is zeroed there.
        if(layerTileData[2 + off] > 9472 + (levelIndex << 7))
        {
            layerTileData[2 + off] = 9472 + (levelIndex << 7);
            if(layerTileData[6 + off] > 0)
                layerTileData[6 + off] = 0;
        } else
        if(layerTileData[2 + off] < -(9472 + (levelIndex << 7)))
        {
            layerTileData[2 + off] = -(9472 + (levelIndex << 7));
            if(layerTileData[6 + off] < 0)
                layerTileData[6 + off] = 0;
        }
        // Past levelIndex*128-5120 from centre the edge flag is set and speed over 896 loses
        // 336/3072 of itself per call, so 3072 drops to 2736.
        if(Math.abs(layerTileData[2 + off]) > (levelIndex << 7) - 5120)
        {
            layerTileData[15 + off] |= 1;
            if(layerTileData[9 + off] > 896)
                layerTileData[9 + off] -= (336 * layerTileData[9 + off]) / 3072;
        }
    }

}
