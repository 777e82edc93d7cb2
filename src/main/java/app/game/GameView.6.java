/*
 * Builds and draws a looping pseudo-3D road level on a game canvas. Loading runs in numbered steps
 * through startLoading and continueLoading: it reads a config table and a per-level record of
 * generation parameters from resources, then fills the first two track segments, and unloadLevel
 * later releases the same arrays and images. The track is held as two alternating segment slots,
 * each with its own curve, hill and nine object entries in objectSlots and objectState.
 * generateSegment refills a slot from the level-seeded levelRandom through spawnGroup, spawnRow
 * and spawnSpecial. projectPoint leaves its result in projX, projY, projGroundY and projScale,
 * which drawObject reads right after each call.
 */
package app.game;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {
	public static int screenWidth = 128;
	public static int screenHeight = 128;
	public char[] charTable = null;
	public Graphics g;
	public GameMidlet midlet;
	public Thread gameThread;
	public static Font font;
	public static int globalTimer;
	public static int globalKeys;
	public static int globalMode;
	public static char[] textBuffer = new char[64];
	public RandomGenerator layoutRandom;
	public RandomGenerator levelRandom;
	public int cameraX;
	public int trackPos;
	public int worldPos;
	public int scrollZ;
	public int skyColor;
	public int groundColor;
	public int roadColor;
	public int[] stateValues;
	public int[] auxData;
	public int[] frameData;
	public int points;
	public int energy;
	public int bonusCount;
	public int levelCounter;
	public int comboCount;
	public byte playerState;
	public byte hitState;
	public byte bonusState;
	public int timer;
	public int[] effectData;
	public int[] effectState;
	public int frameCount = 0;
	public byte menuFlag = 0;
	public int characterIndex = 0;
	public int[] cheatKeys = {50, 52, 51, 50, 56};
	public int stageId;
	public int roadWidth;
	public int roadWidthScaled;
	public int baseHeight;
	/**
	 * Curve value for each of the two segment slots; a track position picks its slot with
	 * (position >> 16) % length, so the slots alternate every 65536 units.
	 */
	public byte[] segmentCurves;
	/**
	 * Hill scale per segment slot, multiplied into hillShape by projectPoint; spawnSpecial sets it
	 * to zero for the slot it fills.
	 */
	public byte[] segmentHills;
	/**
	 * Height profile over one segment, indexed by bits 8 to 15 of a track position.
	 */
	public byte[] hillShape;
	/**
	 * One entry for each screen row from 0 to screenHeight - 8.
	 */
	public int[] scanlineX;
	public int[] scanlineWidth;
	public int[] scanlineColor;
	public int curveStart;
	public int curveSlope;
	public int curveOffset;
	public int projX;
	public int projY;
	public int projGroundY;
	public int projScale;
	public int levelNumber;
	/**
	 * Set to 512 while reading the level record and shifted left by 16 in loading step 1, so it
	 * ends as 512 segments of 65536 units.
	 */
	public int trackLength;
	public int[] decorations;
	/**
	 * 128 cells, filled in loading step 0 with 38 ones, 32 twos and 19 threes at random free
	 * cells; the other 39 stay zero.
	 */
	public byte[] tileTypes;
	/**
	 * Entries 0 to 39 come from the level record; entry 40 records whether the last spawnRow drew
	 * a nonzero count. generateSegment ramps several entries after each new segment.
	 */
	public int[] genParams;
	/**
	 * Pairs from the level record; the first value of each pair is the segment index at which
	 * generateSegment places an event marker.
	 */
	public int[] eventSegments;
	public int[] levelStats;
	public int segmentCount;
	public byte speedLevel;
	public byte steerState;
	public int altPalette;
	public int spawnTimer;
	public int[] entityData;
	public int loadStep;
	public int[] configTable;
	public int scrollOffset;
	/**
	 * Holds theme << 17; it is added to sprite ids in drawObject, and themeBase >> 16 (twice the
	 * theme) picks the theme images that unloadLevel releases.
	 */
	public int themeBase;
	public int decorSpacing;
	public int[] enemyX;
	public int[] enemyY;
	public int[] enemyZ;
	public int selectedEnemy;
	/**
	 * Two ints per object, a position and then packed data, with 18 ints (nine objects) per
	 * segment slot.
	 */
	public int[] objectSlots;
	/**
	 * One entry per object at index writeIndex / 2; unused entries hold Integer.MAX_VALUE.
	 */
	public int[] objectState;
	public int segmentBase;
	public byte passedFlag;
	public byte checkpointIndex;
	public int currentSegment = -1;
	public int[] objectExtra;
	public int segmentsReady;
	/**
	 * Slot last filled by generateSegment; -1 forces the next call to run.
	 */
	public int lastSegment;
	/**
	 * The slot being generated and its write range [slot * 18, slot * 18 + 18) in objectSlots,
	 * shared by generateSegment and the spawn methods.
	 */
	public int slotIndex = 0;
	public int writeIndex = 0;
	public int writeEnd = 0;
	public int loadCounter = 0;

	// Projects a track point into screen coordinates; returns false when it lies too far ahead.
	private boolean projectPoint(int lateral, int height, int position) {
		// Lateral offset and height are scaled to three quarters (times 192, shifted right by 8)
		// before projection.
		int scaledLateral = lateral * 192 >> 8;
		int scaledHeight = height * 192 >> 8;
		int segment = (position >> 16) % segmentCurves.length;
		// Hill height here: the profile entry for bits 8 to 15 of the position, times the
		// segment's hill value over 16, plus baseHeight.
		int hill = (hillShape[position >> 8 & 0xff] * segmentHills[segment] >> 4) + baseHeight;
		int depth;
		// Depth counts 256-unit steps ahead of trackPos. A point at -16 or further behind is taken
		// to have wrapped past the end of the two-slot loop and is moved forward by the loop's
		// length, which keeps the divisor depth + 16 positive.
		if ((depth = (position >> 8) - (trackPos >> 8)) <= -16) {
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
		// divided by 16 and by depth + 16. Up to curveStart the bend grows as (depth + 1) * depth
		// * curve / 2. Past curveStart it grows the same way from there on top of curveOffset and
		// curveSlope, and the whole bend term is shifted right by 10.
		projX = 64 + (((depth < curveStart ? (depth + 1) * (depth * segmentCurves[segment]) >> 1
				: ((depth + 1 - curveStart) * ((depth - curveStart) * segmentCurves[segment]) >> 1) + curveOffset + curveSlope * (depth - curveStart)) >> 10) - (cameraX >> 8)
				+ (scaledLateral * 16 >> 8) / (depth + 16));
		// Size factor for drawObject: 65536 at depth 0 and 10922 at depth 80.
		projScale = 1048576 / (depth + 16);
		return true;
	}

	/**
	 * Resets the step counter and runs step 0 at once, so the next continueLoading call starts at
	 * step 1.
	 */
	private void startLoading(int level, int startLane, int startOffset, int theme) {
		loadStep = 0;
		loadCounter = 0;
		continueLoading(level, startLane, startOffset, theme);
	}

	// Runs one step of level loading; returns the next step, or 100 when done.
	private int continueLoading(int level, int startLane, int startOffset, int theme) {
		// Every step resets score, energy and the player counters, so they hold these starting
		// values whichever step ran last.
		points = 0;
		energy = 5;
		hitState = 0;
		steerState = 0;
		playerState = 0;
		comboCount = 0;
		checkpointIndex = 0;
		speedLevel = 1;
		bonusCount = 0;
		frameCount = 0;
		bonusState = 0;
		timer = 0;
		unloadImage(0);
		GameView target;
		int palette;
		// Stages 7 and 8 use the alternate palette, which setupTheme reads for the sky of theme 2.
		if (stageId != 7 && stageId != 8) {
			target = this;
			palette = 0;
		} else {
			target = this;
			palette = 1;
		}
		target.altPalette = palette;
		// Shows loadStep out of 5 as a bar in the bottom eight rows.
		drawProgressBar(0, screenHeight - 8, screenWidth, 8, loadStep, 5, 0, 16769109, g);
		if (loadStep == 0) {
			configTable = new int[35];
			InputStream stream;
			// Reads 35 ints of the config table after skipping a fixed number of bytes of resource
			// D3.
			skipBytes(stream = openResource("D3"), 8694);
			readInts(stream, configTable, 0, 35);
			closeStream(stream);
			scrollOffset = -32;
			scanlineX = new int[screenHeight - 8 + 1];
			scanlineWidth = new int[screenHeight - 8 + 1];
			scanlineColor = new int[screenHeight - 8 + 1];
			tileTypes = new byte[128];
			int placedOnes = 0;
			// Each cell is chosen by drawing random indices from 0 to 127 until a free one turns
			// up; only 89 cells are placed in all, so free cells remain and the retries end.
			while (placedOnes < 38) {
				GameView self = this;
				while (true) {
					int cell = self.layoutRandom.next() & 0x7f;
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
					int cell = self.layoutRandom.next() & 0x7f;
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
					int cell = self.layoutRandom.next() & 0x7f;
					if (tileTypes[cell] == 0) {
						tileTypes[cell] = 3;
						placedThrees++;
						break;
					}
					self = this;
				}
			}
			hillShape = new byte[256];
			segmentCurves = new byte[2];
			segmentHills = new byte[2];
			selectedEnemy = -1;
			enemyX = new int[12];
			enemyY = new int[12];
			enemyZ = new int[12];
			objectState = new int[18];
			objectSlots = new int[36];
			objectExtra = new int[18];
			genParams = new int[46];
			levelStats = new int[12];
			for (int slot = 0; slot < 18; slot++) {
				objectState[slot] = 0;
			}
			this.levelNumber = level;
			levelCounter = 0;
			decorations = new int[360];
			InputStream levelStream = openResource("D4");
			// skip the records of the preceding levels, each terminated by 255
			int skipped = 0;
			while (skipped < level) {
				// The first byte of each record is read before the scan, so it cannot end the
				// record even if it is 255.
				readByte(levelStream);
				int value = 0;
				while (true) {
					if (value == 255) {
						skipped++;
						break;
					}
					value = readByte(levelStream);
				}
			}
			// Seeding from the level number makes the decorations and every generated segment come
			// out the same each time the level is played.
			levelRandom.seed = (level << 7) + 151293;
			int index = 0;
			while (index < decorations.length) {
				// Each decoration keeps the remainder of a random draw modulo 5 in its top byte.
				decorations[index++] = levelRandom.next() % 5 << 24;
			}
			trackLength = 0;
			// The record continues with the halved road width, 14 and then 26 generation
			// parameters, a stat stored times ten, an event count followed by twice that many
			// bytes, and the segment count.
			roadWidth = readByte(levelStream) << 1;
			roadWidthScaled = roadWidth * 192 >> 8;
			for (int k = 0; k <= 13; k++) {
				genParams[k] = readByte(levelStream);
			}
			for (int k = 0; k <= 25; k++) {
				genParams[14 + k] = readByte(levelStream);
			}
			levelStats[2] = readByte(levelStream);
			levelStats[2] *= 10;
			eventSegments = new int[readByte(levelStream) * 2];
			for (int k = 0; k < eventSegments.length; k++) {
				eventSegments[k] = readByte(levelStream);
			}
			segmentCount = readByte(levelStream);
			levelStats[0] = 0;
			levelStats[9] = 0;
			genParams[40] = 0;
			levelStats[6] = 0;
			trackLength = 512;
			closeStream(levelStream);
			return ++loadStep;
		}
		if (loadStep == 1) {
			trackLength <<= 16;
			cameraX = 0;
			// Starts 6144 units before the end of the loop. With a length of 33554432 this gives
			// 33548288 and a trackPos of 124928, which falls in slot 1.
			worldPos = (-6144 + trackLength) % trackLength;
			trackPos = worldPos % (segmentCurves.length << 16);
			// setupTheme needs trackPos and worldPos from the lines above and the arrays allocated
			// in step 0.
			setupTheme(theme);
			return ++loadStep;
		}
		if (loadStep == 2) {
			initLevel(startLane, startOffset);
			return ++loadStep;
		}
		if (loadStep == 3) {
			loadImage(12);
			loadImage(14);
			return ++loadStep;
		}
		if (loadStep == 4) {
			return ++loadStep;
		}
		if (loadStep == 5) {
			stateValues[3] = 0;
			System.gc();
			return ++loadStep;
		}
		// Forty entities of seven ints each.
		entityData = new int[280];
		for (int entity = 0; entity < 40; entity++) {
			initEntity(entity, entityData);
		}
		spawnTimer = 0;
		// 100 marks completion; the earlier steps return 1 to 6.
		return 100;
	}

	/**
	 * Drops the level's arrays and the images loaded for it, then loads images 18 and 0 again.
	 */
	private void unloadLevel() {
		configTable = null;
		effectState = null;
		effectData = null;
		entityData = null;
		scanlineX = null;
		scanlineWidth = null;
		scanlineColor = null;
		hillShape = null;
		segmentCurves = null;
		segmentHills = null;
		stateValues = null;
		enemyX = null;
		enemyY = null;
		enemyZ = null;
		objectState = null;
		objectSlots = null;
		objectExtra = null;
		decorations = null;
		auxData = null;
		unloadImage(1);
		GameView target;
		int image;
		// Releases image 3 when characterIndex is 0 and image 2 otherwise.
		if (characterIndex == 0) {
			target = this;
			image = 3;
		} else {
			target = this;
			image = 2;
		}
		target.unloadImage(image);
		// For theme 1 this releases images 6 and 7, the pair setupTheme loaded.
		unloadImage(4 + (themeBase >> 16));
		unloadImage(5 + (themeBase >> 16));
		unloadImage(12);
		unloadImage(14);
		midlet.setActive(false);
		tileTypes = null;
		System.gc();
		System.gc();
		loadImage(18);
		loadImage(0);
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
			loadImage(6);
			loadImage(7);
			skyColor = 8699901;
			groundColor = 11768922;
			target = this;
			color = 12821328;
			target.roadColor = color;
			decorSpacing = 8;
		} else if (current == 2) {
			loadImage(8);
			loadImage(9);
			GameView skyTarget;
			int sky;
			if (altPalette == 1) {
				skyTarget = this;
				sky = 11386591;
			} else {
				skyTarget = this;
				sky = 10671615;
			}
			skyTarget.skyColor = sky;
			groundColor = 12501707;
			target = this;
			color = 13619151;
			target.roadColor = color;
			decorSpacing = 8;
		} else if (current == 0) {
			loadImage(4);
			loadImage(5);
			skyColor = 9015946;
			groundColor = 13282643;
			target = this;
			color = 11966525;
			target.roadColor = color;
			decorSpacing = 8;
		} else if (current == 3) {
			loadImage(10);
			loadImage(11);
			skyColor = 11057345;
			groundColor = 13419160;
			target = this;
			color = 13610584;
			target.roadColor = color;
			decorSpacing = 8;
		}
		themeBase = current << 17;
		scrollZ = 0;
		// With lastSegment at -1 the first generateSegment call below runs, and the second call
		// targets the other slot, so it runs too.
		lastSegment = -1;
		levelStats[11] = 0;
		// Fills the slot under the current position, then the other slot with the next segment,
		// wrapping at trackLength.
		generateSegment((trackPos >> 16) % 2, worldPos % trackLength);
		generateSegment(((trackPos >> 16) + 1) % 2, (worldPos + 65536) % trackLength);
		segmentsReady = 1;
	}

	/**
	 * Places a cluster starting 0 to 23 units past start, sometimes preceded by a row, and returns
	 * start unchanged.
	 */
	private int spawnGroup(int start) {
		int pos = start + Math.abs(levelRandom.next() % 24);
		// When the last spawnRow drew objects and genParams[39] is 1, the group is skipped and the
		// flag is cleared.
		if (genParams[40] == 1 && genParams[39] == 1) {
			genParams[40] = 0;
			return start;
		}
		// With chance genParams[19] percent, and only while the slot's hill value is below 7, a
		// row comes first and the group starts after it.
		if (Math.abs(levelRandom.next() % 100) < genParams[19] && segmentHills[slotIndex] < 7) {
			pos = spawnRow(pos, genParams[22], genParams[23]);
		}
		int count = Math.abs(levelRandom.next() % (genParams[18] - genParams[17] + 1)) + genParams[17];
		int lateral = levelRandom.next() % (roadWidth / 2);
		for (int n = 0; n < count && writeIndex < writeEnd; n++) {
			objectSlots[writeIndex + 1] = 6684672;
			objectSlots[writeIndex] = (pos << 8) + segmentBase;
			objectSlots[writeIndex + 1] |= lateral << 24;
			objectState[writeIndex / 2] = 0;
			int wrapped;
			// Each object shifts sideways by (n + 1) sprite widths in a random direction, wrapping
			// around the road; with roadWidth 100, -60 becomes 40 and 55 becomes -45.
			if ((lateral = (levelRandom.next() & 1) == 1 ? lateral + (n + 1) * spriteWidth(917520) : lateral - (n + 1) * spriteWidth(917520)) <= -roadWidth / 2) {
				wrapped = lateral + roadWidth;
				lateral = wrapped;
			} else if (lateral >= roadWidth / 2) {
				wrapped = lateral - roadWidth;
				lateral = wrapped;
			}
			int spacing = spriteHeight(917520);
			if ((levelRandom.next() & 1) == 1) {
				spacing >>= 1;
			}
			// The gap to the next object is a random part of the sprite height, or of half of it
			// on a coin flip.
			pos += Math.abs(levelRandom.next() % spacing);
			writeIndex += 2;
		}
		return start;
	}

	private int spawnSpecial(int start) {
		int rowEnd = spawnRow(start, genParams[32], genParams[33]);
		if (writeIndex < writeEnd) {
			segmentHills[slotIndex] = 0;
			objectSlots[writeIndex + 1] = 6750208;
			objectSlots[writeIndex] = (rowEnd + 8 << 8) + segmentBase;
			objectSlots[writeIndex + 1] |= 0;
			objectState[writeIndex >> 1] = 0;
			writeIndex += 2;
		}
		return start;
	}

	// Places a row of objects and returns the position after it.
	private int spawnRow(int pos, int minCount, int maxCount) {
		int lateral = levelRandom.next() % (roadWidth >> 1);
		int count = Math.abs(levelRandom.next() % (maxCount - minCount + 1)) + minCount;
		for (int n = 0; n < count && writeIndex < writeEnd; n++) {
			// Positions past 255 wrap back by 255 so they fit the offset byte stored in bits 8 to
			// 15.
			if (pos > 255) {
				pos -= 255;
			}
			objectSlots[writeIndex + 1] = 6619136;
			objectSlots[writeIndex] = (pos << 8) + segmentBase;
			objectSlots[writeIndex + 1] |= lateral << 24;
			objectState[writeIndex / 2] = 0;
			int wrapped;
			// Objects shift sideways by 38, 76, 114 and so on in a random direction, wrapping
			// around the road as in spawnGroup.
			if ((lateral = (levelRandom.next() & 1) == 1 ? lateral + (n + 1) * 38 : lateral - (n + 1) * 38) <= -roadWidth / 2) {
				wrapped = lateral + roadWidth;
				lateral = wrapped;
			} else if (lateral >= roadWidth / 2) {
				wrapped = lateral - roadWidth;
				lateral = wrapped;
			}
			// The gap to the next object is 0 to 7 units, or 0 to 3 on a coin flip.
			int spacing = 8;
			if ((levelRandom.next() & 1) == 1) {
				spacing = 4;
			}
			pos += Math.abs(levelRandom.next() % spacing);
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
		// Slot 1 writes entries 18 to 35 of objectSlots.
		this.writeIndex = this.slotIndex * 18;
		writeEnd = this.writeIndex + 18;
		segmentBase = position & ~0xffff;
		// A slot is rebuilt only when it differs from the last slot filled; repeated calls for the
		// same slot leave it untouched.
		if (slot != lastSegment) {
			int base;
			// The first segment of the track gives -1 here.
			currentSegment = ((base = position & ~0xffff) >> 16) - 1;
			int curveRoll;
			// With chance genParams[0] out of 100, the slot gets a new curve drawn modulo
			// genParams[1]; otherwise it keeps the curve left by the segment that used the slot
			// before. Hills follow the same rule with genParams[7] and genParams[8].
			if ((curveRoll = Math.abs(levelRandom.next() % 100)) <= genParams[0]) {
				int curve = levelRandom.next() % genParams[1];
				segmentCurves[this.slotIndex] = (byte) curve;
			}
			int hillRoll;
			if ((hillRoll = Math.abs(levelRandom.next() % 100)) <= genParams[7]) {
				int hill = Math.abs(levelRandom.next() % genParams[8]);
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
				objectSlots[this.writeIndex + 1] = 6881280;
				objectSlots[this.writeIndex] = segmentBase;
				objectState[this.writeIndex >> 1] = 0;
				this.writeIndex += 2;
				offset += 64;
				break;
			}
			// The first segment and the one at segmentCount - 1 also get a marker at the segment
			// start.
			if (currentSegment < 0 || currentSegment == segmentCount - 1) {
				objectSlots[this.writeIndex + 1] = 6553600;
				objectSlots[this.writeIndex] = segmentBase;
				objectState[this.writeIndex >> 1] = 0;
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
					if (Math.abs(levelRandom.next() % 100) < groupChance) {
						spawnGroup(offset);
					} else {
						int specialChance = genParams[34];
						if (currentSegment > 1) {
							// Specials and rows both need currentSegment above 1, and specials are
							// limited to one per segment.
							if (specials < 1 && Math.abs(levelRandom.next() % 100) < specialChance) {
								spawnSpecial(offset);
								specials++;
							} else if (gentle == 0) {
								int rowChance = genParams[24];
								if (Math.abs(levelRandom.next() % 100) < rowChance) {
									spawnRow(offset + Math.abs(levelRandom.next() % 40), genParams[27], genParams[28]);
								}
							}
						}
					}
				}
			}
			// Unused entries are filled with a placeholder position and Integer.MAX_VALUE state,
			// so all nine entries always hold data.
			for (int entry = this.writeIndex; entry < writeEnd; entry += 2) {
				objectState[entry >> 1] = Integer.MAX_VALUE;
				objectSlots[entry + 1] = 6619136;
				objectSlots[entry] = this.slotIndex * 256 + 255;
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
			lastSegment = slot;
			return;
		}
	}

	/**
	 * Draws a track object of the given type when it projects in view; only types below 4 or from
	 * 100 up are handled, and types 100 and 103 draw nothing.
	 */
	private void drawObject(int lateral, int height, int position, int type) {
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
							g.setColor(16777215);
							g.fillRect(leftX, topY, width, bannerHeight);
							g.setColor(0);
							g.drawLine(leftX, projGroundY, leftX, topY);
							g.drawLine(this.projX, projGroundY, this.projX, topY);
							// The banner is cut off at screenHeight - 8 so it stays above the
							// bottom strip.
							if (bannerHeight + topY >= screenHeight - 8) {
								bannerHeight -= bannerHeight + topY - (screenHeight - 8);
							}
							g.setClip(leftX, topY, width, bannerHeight);
							// Cells are (width + 6) / 12 pixels wide in 16.16 fixed point. Each
							// pass draws a top-half cell and a bottom-half cell one step to its
							// right, then moves on two steps; a width of 58 gives cells about 5.3
							// pixels wide.
							int step = (width + 6 << 16) / 12;
							int stripeX = leftX << 16;
							while (true) {
								int cellX = stripeX;
								if (stripeX >= this.projX << 16) {
									g.setClip(0, 0, 128, screenHeight - 8);
									return;
								}
								g.fillRect(cellX >> 16, topY, step >> 16, bannerHeight / 2);
								g.fillRect(cellX + step >> 16, topY + bannerHeight / 2, step >> 16, bannerHeight / 2 + 1);
								stripeX = cellX + (step << 1);
							}
						}
					}
					return;
				}
				// Other types take a block of 16 sprite ids per type, offset by themeBase for the
				// theme, and the frame picks an id within the block.
				spriteBase = 327680 + type * 16 + themeBase;
				sprite = spriteBase;
			}
			if (type != 105) {
				drawSprite(this.projX, this.projY, sprite + frame, g);
			}
		}
	}
}
