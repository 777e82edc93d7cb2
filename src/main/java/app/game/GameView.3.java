/*
 * Draws a game canvas and runs its menu and text-entry logic, with all state kept in public fields
 * that the methods share. drawObject reads one 19-int record from layerTileData and projects two
 * points from it. It picks a tilt frame from their height difference, then stacks body-part
 * sprites, foot sprites and hand sprites. handleKey and updateMenu read actionFlags each tick and
 * return 128 when nothing was decided. When idleTicks and active2 are both zero, they treat the
 * call as a fresh entry and reset their state. updateMenu rebuilds the title image through
 * createTitleImage when dirty is 1, and drawTitle places that image according to dragState.
 */
package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game canvas.
 */
public final class GameView extends GameCanvas implements Runnable {

	/** Display constants. */
	public static int screenWidth  = 128;
	public static int screenHeight = 128;
	/**
	 * Its low bits drive the two-frame alternations in drawObject and drawTime callers; drawObject
	 * also advances hitCount2 only on odd values.
	 */
	public int elapsed   = 0;

	/** Graphic objects. */
	public Graphics graphics;
	public Graphics backGraphics;
	public int state     = 0;
	public int cursor2   = 0;

	public GameLoop ticker;

	/** State variables. */
	public int actionFlags;
	public int lastKey;
	public int charIndex;
	public int[] activeLayout;

	/** Other variables. */
	public RandomSource layerMid;
	/**
	 * Holds 19 consecutive ints per object; drawObject reads offsets 2, 3, 4, 8, 9, 12 and 15 of a
	 * record.
	 */
	public int[] layerTileData;

	public int animFrame;
	public int direction;
	public int grounded;
	public int frameTimer;
	public int entityCount;
	public int entityIndex;
	public int hitCount;
	public byte modeFlag;
	public int hitCount2;
	public int[] accelTable;
	public int[] frictionTable;
	public int blinkTimer;
	public int baseY;
	public int imageHeight;

	/**
	 * Set to 1 to make updateMenu rebuild the title image on its next call.
	 */
	public byte dirty    = 0;
	public int fadeLevel = 0;
	public int fadeTarget = 0;
	public int screenId = 1;
	public byte active2 = 0;
	public int idleTicks   = 0;
	public byte menuSel = 0;
	public int menuCount = 0;
	public int selection  = 0;
	public int animFrames = 0;

	/** Other graphic objects. */
	public Image titleImage;
	public int   titleHeight;
	public int[] savedSelections;

	/**
	 * -1 centres the title vertically, -2 and -4 bottom-align it, -3 pins it to the top, and any
	 * other value is used directly as its y.
	 */
	public int   dragState    = -1;
	public int[] digitCodes      = { 50, 52, 51, 50, 56 };

	/** Input keys management. */
	public int     cursor;
	public char[] inputText;
	public int lastIdleTicks;
	public int lastChar;
	public int[] rankScores;

	public int demoMode;
	public byte[] heightmapData;

	public int cellHeight;
	public int baseY3;
	public int baseX;
	public int bonusState;
	public int[] defaultSet;

	/**
	 * Draws an object.
	 */
	private void drawObject(int id){
		// Record start: for example, id 2 reads from index 38.
		int q=id*19;
		// If this first projection fails, nothing is drawn, but the flag clearing at the end still
		// runs. The cellHeight left by this call becomes u, the comparison point for the tilt.
		if(projectColumn(layerTileData[q+2]+(layerTileData[q+12]>>3),layerTileData[q+3],layerTileData[q+4]+2048)){
			int u=cellHeight;
			//correct logical Z pos
			projectColumn(layerTileData[q+2],layerTileData[q+3],(layerTileData[q+4]+0+heightmapData.length*65536)%(heightmapData.length*65536));
			// v is the first argument of every drawSprite below, and the u-named values and t are
			// the second.
			int v=cellHeight;
			int w=baseX;
			int u2,u3,u4,u5,u6,u7,u10,u11,t;
			// Every part starts at the same base and is only nudged by the animation branches
			// below.
			u2=baseY3;
			u3=baseY3;
			u4=baseY3;
			u5=baseY3;
			u6=baseY3;
			u7=baseY3;
			u10=baseY3;
			u11=baseY3;
			t=baseY3;
			// limit the height change and pick the tilt frame from it
			if(u>v+18){
				u=v+18;
			}else if(u<v-18){
				u=v-18;
			}
			// Worked example: v = 100 and u = 85 give v - u = 15, so hitCount becomes 2; u = 115
			// gives -2.
			hitCount=0;
			if(v-u>0){
				if(v-u>=22){
					hitCount=4;
				}else if (v-u>=18) {
					hitCount=3;
				}else if (v-u>=12) {
					hitCount=2;
				}else if (v-u>=6) {
					hitCount=1;
				}
			}else {
				if(u-v>=22){
					hitCount=-4;
				}else if (u-v>=18) {
					hitCount=-3;
				}else if (u-v>=12) {
					hitCount=-2;
				}else if (u-v>=6) {
					hitCount=-1;
				}
			}
			if(hitCount>4){
				hitCount=4;
			}
			if(hitCount<-4){
				hitCount=-4;
			}
			// Bit 18 is tested first, so with both side bits set, the frame is -5.
			if((layerTileData[q+15]&262144)!=0){
				//side
				hitCount=-5;
			}else if ((layerTileData[q+15]&524288)!=0) {
				hitCount=5;
			}
			// Each part's sprite base lies 11 above the previous one, so every part has one frame
			// for each hitCount from -5 to 5.
			drawSprite(v, w, 65541 + hitCount, graphics);
			direction = 1;
			grounded = 1;
			int n;
			// n keeps this value for the jitter branch below. For example, a field 9 value of 1536
			// gives n = 3, which clears direction.
			if((n=layerTileData[q+9]>>9)>2){
				direction = 0;
			}
			// Only one of these three branches runs. A positive field 3 uses frameTimer, an
			// entityCount from 0 to 4 uses fixed offsets, and anything else uses random jitter
			// scaled by n.
			if (layerTileData[q+3] > 0) {
				// animation frames for layerTileData[q+3]
				if (frameTimer == 0) {
					u2++;
					u6++;
					t = t+2;
					u5 = u5+2;
					u3 = u3+2;
					u4 = u4+2;
				} else if (frameTimer == 1) {
					u2 = u2+2;
					u6 = u6+2;
					t = t+3;
					u5 = u5+3;
					u3 = u3+3;
					u4 = u4+3;
				} else if (frameTimer == 2) {
					u2 = u2+3;
					u6 = u6+3;
					t = t-2 + 4;
					u5 = u5-2 + 4;
					u3 = u3+4;
					u4 = u4+4;
				} else if (frameTimer >= 3) {
					u2 = u2+3;
					u6 = u6+3;
					t = t-2;
					u5 = u5-2;
				}
			} else if (entityCount >= 0 && entityCount < 5) {
				// animation frames for entityCount
				if (entityCount == 0) {
					u5++;
					t++;
					u3++;
					u4++;

					direction = 1;
				} else if (entityCount == 1) {
					u5 = u5+2;
					t++;
					u3 = u3+2;
					u4 = u4+2;
				} else if (entityCount == 2) {
					u5 = u5+4;
					t = t+2;
					u3 = u3+4;
					u4 = u4+4;
				}
			} else {
				if(n>2){
					grounded=0;
					// grounded drops to 0 only when bits 0 and 2 of the random value are both
					// clear.
					if((layerMid.nextInt()&5)!=0){
						grounded=1;
					}
				}else{
					grounded=1;
				}

				if(grounded==0){
					u5++;
					u3++;
					u4++;
					t--;
				}
				if(n>0){
					// This reads absolute index 15, the flags of record 0, whatever id is.
					if((layerTileData[15]&512)!=0){
						u5++;
						u4--;
						u3--;
					}
				}
				if(n>3){
					// Java's % keeps the sign, so each term is -1, 0 or 1 and the part can move
					// either way. The else path uses &1 with n capped at 1, so it only ever raises
					// the value by 0 or 1.
					u2-=1*(layerMid.nextInt()%2);
					u6-=1*(layerMid.nextInt()%2);
				}else {
					if(n>1){
						n=1;
					}
					u2-=n*(layerMid.nextInt()&1);
					u6-=n*(layerMid.nextInt()&1);
				}
			}

			drawSprite(v, u11, 65552 + hitCount, graphics);
			drawSprite(v, u10, 65563 + hitCount, graphics);
			drawSprite(v, u5, 65574 + hitCount, graphics);
			// The side frames and the normal frames each come in two sprite ranges, chosen by
			// whether menuCount is 1.
			if(hitCount==5||hitCount==-5){
				//body
				if(menuCount==1){
					if(hitCount==-5){
						drawSprite(v, t, 131110, graphics);
					}else{
						drawSprite(v, t, 131111, graphics);
					}
				}else {
					if(hitCount==-5){
						drawSprite(v, t, 196646, graphics);
					}else{
						drawSprite(v, t, 196647, graphics);
					}
				}
			}else {
				if(bonusState<0){
					if(menuCount==1){
						drawSprite(v, t, 131099+hitCount2, graphics);
					}else {
						drawSprite(v, t, 196635+hitCount2, graphics);
					}
				}
				if(bonusState>=0){
					if(menuCount==1){
						drawSprite(v, t, 131076+(animFrame)+entityIndex, graphics);
					}else {
						drawSprite(v, t, 196612+(animFrame)+entityIndex, graphics);
					}
				}
			}

			if(menuCount==0){
				//body
				if(hitCount==-5||hitCount==5){
					if(hitCount==-5){
						if(layerTileData[9]>0){
							drawSprite(v, t, 196713+(elapsed&1), graphics);
						}else {
							drawSprite(v, t, 196713, graphics);
						}
					}else{
						if(layerTileData[9]>0){
							drawSprite(v, t, 196715+(elapsed&1), graphics);
						}else {
							drawSprite(v, t, 196715, graphics);
						}
					}
				}else{
					if(bonusState<0){
						drawSprite(v, t, 196702+hitCount2, graphics);
					}else {
						if(layerTileData[9]>0){
							// With field 9 of record 0 positive, elapsed parity adds 0 or 9 to the
							// frame, so it alternates between two frame sets.
							drawSprite(v, t, 196652+(9*(elapsed&1))+(animFrame<<1)+entityIndex, graphics);
						}else {
							drawSprite(v, t, 196652+(animFrame<<1)+entityIndex, graphics);
						}
					}
				}
			}

			// Starting from 0, hitCount2 reaches 10 after about 20 calls, since it steps only on
			// odd elapsed values, and then holds.
			if(bonusState<0){
				if(hitCount2<10&&(elapsed&1)!=0)hitCount2++;
			}

			drawSprite(v, u7, 65585 + hitCount, graphics);
			drawSprite(v, u3, 65596 + hitCount, graphics);
			if((layerTileData[15]&512)!=0){
				drawSprite(v, u4, 65607 + hitCount, graphics);
			}
			// blink mask: the higher the value, the more often the alternate frames show
			int rotXR12=0;
			// For example, field 9 = 256 gives n = 2 and a mask of 2, so each frame set shows for
			// two ticks in turn. With n = 0 the mask is 0, the test is always true, and the first
			// set always shows.
			if((n=layerTileData[q+9]>>7)>3){
				n=3;
			}
			if(n!=0)rotXR12=1<<(3-n);
			if((elapsed&rotXR12)==rotXR12){
				drawSprite(v, u6, 65618 + hitCount, graphics);
				drawSprite(v, u2, 65640 + hitCount, graphics);
			}else {
				drawSprite(v, u6, 65629 + hitCount, graphics);
				drawSprite(v, u2, 65651 + hitCount, graphics);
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
			if(bonusState>=0){
				//equip
				int w1t=65618+hitCount;
				if(hitCount>=0){
					leftFootX=v-getOffsetX(w1t);
				}else {
					leftFootX=v-getOffsetX(w1t)+getSpriteWidth(w1t);
				}
				leftFootY=u6-getOffsetY(w1t)+getSpriteHeight(w1t);
				w1t=65640+hitCount;
				if(hitCount>=0){
					rightFootX=v-getOffsetX(w1t)+getSpriteWidth(w1t);
				}else {
					rightFootX=v-getOffsetX(w1t);
				}
				rightFootY=u2-getOffsetY(w1t)+getSpriteHeight(w1t);
				w1t=65552+hitCount;
				if(hitCount>=0){
					leftHandX=v-getOffsetX(w1t);
				}else {
					leftHandX=v-getOffsetX(w1t)+getSpriteWidth(w1t);
				}
				leftHandY=u11-getOffsetY(w1t)+getSpriteHeight(w1t);
				// this sprite's anchor is queried but its values are not used
				w1t=65563+hitCount;
				if(hitCount>=0){
					getOffsetX(w1t);
				}else {
					getOffsetX(w1t);
					getSpriteWidth(w1t);
				}
				getOffsetY(w1t);
				getSpriteHeight(w1t);
				// A locked foot uses its own sprite pair. Its offset is the full sprite height
				// when field 9 of record 0 is zero, and 0 otherwise. An unlocked foot subtracts
				// field 8 >> 6 from the height, and the result is clamped to zero below.
				if((layerTileData[q+15]&(1<<5))!=0){
					//lock left foot
					leftFootIndex=65667+(elapsed&1);
					if(layerTileData[9]==0){
						leftFootOffset=getSpriteHeight(leftFootIndex);
					}else{
						leftFootOffset=0;
					}
				}else{
					leftFootIndex=(demoMode==2?65662:65657)+(elapsed&1);
					leftFootOffset=getSpriteHeight(leftFootIndex)-(layerTileData[8]>>6);
				}
				if((layerTileData[q+15]&(1<<6))!=0){
					//lock right foot
					rightFootIndex=65667+(elapsed&1);
					if(layerTileData[9]==0){
						rightFootOffset=getSpriteHeight(rightFootIndex);
					}else{
						rightFootOffset=0;
					}
				}else{
					rightFootIndex=(demoMode==2?65662:65657)+(elapsed&1);
					rightFootOffset=getSpriteHeight(rightFootIndex)-(layerTileData[8]>>6);
				}
				if((layerTileData[q+15]&(1<<18))!=0){
					rightFootOffset=getSpriteHeight(rightFootIndex);
				}
				if((layerTileData[q+15]&(1<<19))!=0){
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
			// left-foot sprite. The hand sprite is drawn only when hitCount is non-zero.
			if(bonusState>=0&&layerTileData[3]<=0){
				if(hitCount>=0){
					drawSpriteScaled(rightFootX, rightFootY+rightFootOffset, rightFootIndex+2, graphics,backGraphics, 0, rightFootOffset, 0xFF, 0xFF);
				}else{
					drawSpriteScaled(rightFootX, rightFootY+leftFootOffset, leftFootIndex, graphics,backGraphics, 0, leftFootOffset, 0xFF, 0xFF);
				}
				if(hitCount>=0){
					drawSpriteScaled(leftFootX, leftFootY+leftFootOffset, leftFootIndex, graphics,backGraphics, 0, leftFootOffset, 0xFF, 0xFF);
				}else{
					drawSpriteScaled(leftFootX, leftFootY+rightFootOffset, rightFootIndex+2, graphics,backGraphics, 0, rightFootOffset, 0xFF, 0xFF);
				}
				if(hitCount>0){
					drawSpriteScaled(leftHandX, leftHandY+leftFootOffset, leftFootIndex, graphics,backGraphics, 0, leftFootOffset, 0xFF, 0xFF);
				}else if(hitCount<0){
					drawSpriteScaled(leftHandX, leftHandY+rightFootOffset, rightFootIndex+2, graphics,backGraphics, 0, rightFootOffset, 0xFF, 0xFF);
				}
			}
			// Once blinkTimer reaches zero, bits 18 and 19 are cleared each call, which ends the
			// side pose set in the record flags.
			if(blinkTimer>0){
				blinkTimer--;
			}else{
				layerTileData[q+15]&=~0xc0000;
			}
		}
		// This clears bits 5 and 6 of record 0's flags, the foot locks, on every call, even when
		// projection failed.
		layerTileData[15]&=~96;
	}

	/**
	 * Releases image.
	 */
	private void releaseImage(){
		// Drops the title image reference so drawTitle falls back to centring by titleHeight, then
		// asks the VM to collect.
		titleImage=null;
		System.gc();
	}

	/**
	 * Handles key input.
	 */
	private int handleKey( char name[], int size ){
		Object image = null;

		// The else branch is the fresh-entry case. It copies size chars of name into a new
		// inputText and parks the previous activeLayout in rankScores so a confirm can restore it.
		if (idleTicks != 0 || active2 != 0) {
			// Inputs cursor position and character indexes.
			if(actionFlags!=0){
				lastIdleTicks = idleTicks;
				// Sets new character.
				if (lastKey >= 48 && lastKey <= 57) {
					char[] numberChunk = getTextChunk(65544 + (lastKey - 48));

					if (lastChar != lastKey) {
						if (lastChar != 0 && cursor < size - 1)
							cursor++;

						charIndex = 0;
						lastChar = lastKey;
					}
					inputText[cursor] = numberChunk[charIndex
							% numberChunk.length];
					return 0;
				}

				// Inputs key's validation.
				lastChar = 0;
				// A confirm (bit 16) clears the key queue, restores the parked layout and returns
				// 1. Other handled paths return 0.
				if ((actionFlags & 16) != 0) {
					clearKeyQueue();
					activeLayout = rankScores;
					return 1;
				} else {
					// Sets new cursor position.
					if (cursor > 0 && (actionFlags & 1) != 0)
						cursor--;
					if (cursor < size - 1 && (actionFlags & 2) != 0)
						cursor++;
					// Bits 4 and 8 step the current character through one shared set. Exactly 4
					// nets -1 and otherwise +1, wrapping at both ends. A character not in the set
					// goes to index 0 forwards, or from -1 + 1 - 2 = -2 to the last entry
					// backwards.
					if ((actionFlags & 12) != 0) {
						// Sets new character.
						final char[] lowerChunk = getTextChunk(65543);
						int upperIdx = new String(lowerChunk).indexOf(
								inputText[cursor]);
						upperIdx++;
						if (actionFlags == 4)
							upperIdx -= 2;
						if (upperIdx >= lowerChunk.length)
							upperIdx = 0;
						if (upperIdx < 0)
							upperIdx = lowerChunk.length - 1;
						inputText[cursor] = lowerChunk[upperIdx];
						return 0;
					}
				}
			}else{
				// More than 15 ticks without a key after a digit commits that character and moves
				// to the next slot.
				if (idleTicks-lastIdleTicks>15&&cursor<size-1&&lastChar!=0){
					lastChar=0;
					charIndex=0;
					cursor++;
				}
			}
		} else {
			// Not ready.
			lastIdleTicks = 0;
			cursor = 0;
			inputText = new char[size];
			System.arraycopy(name, 0, inputText, 0, size);
			if (activeLayout != defaultSet) {
				clearKeyQueue();
				rankScores = activeLayout;
				activeLayout = defaultSet;
			}
			return 0;
		}
		return 128;
	}

	/**
	 * Draws time.
	 */
	private void drawTime( int x, int y, int time ){
		// time appears to be counted in tenths. For example, 1234 gives d = 4, and time becomes
		// 123 whole units, so f = 3, s1 = 3, s2 = 0, m = 2, m1 = 2 and m2 = 0.
		int d   = time%10;
		time /= 10;

		if( d>10 ){
			d/=10;
		}

		int f   = time%60;
		int s1  = f%10;
		int s2  = f/10;
		int m   = time/60;
		int m1  = m%10;
		int m2  = m/10;
		int m3  = m/100;

		// From 100 minutes up, every shown digit is forced to 9.
		if( m3 != 0 ){
			m2 = m1 = s2 = d = s1 = 9;
		}

		// Sprites are placed right to left, 7 pixels apart. There is only a 4-pixel step before
		// the separator frame 13, and frame 12 sits between d and s1.
		x -= 7;
		drawSprite( x, y, 13<<16, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+d, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+12, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+s1, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+s2, graphics );
		x -= 4;
		drawSprite( x, y, (13<<16)+13, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+m1, graphics );
		x -= 7;
		drawSprite( x, y, (13<<16)+m2, graphics );
	}

	/**
	 * Renders a text chunk into the title image.
	 */
	private void createTitleImage(int index,int width,int extra_height){
		// Sets calculation.
		int ascent;

		// The first layoutText pass, with no Graphics, is used only for its return value. That
		// value plus 4 sets the image height.
		setFont(null, 0, 0, 0);
		setViewport(8, 0xB8B8DE, 0x313170, 0, width-3-2, extra_height, fadeLevel);
		ascent=layoutText(getTextChunk(index), 0, 0, 17, 5);
		ascent += 4;
		// Creates title image.
		titleImage = Image.createImage( width, ascent );
		Graphics ig;
		(ig=titleImage.getGraphics()).setColor(0);
		ig.fillRect( 0, 0, width, ascent );
		// Draws title.
		int ascent2 = 0;
		int extra_top = ascent>>1;
		setFont(ig, 0, 0, 0);
		layoutText( getTextChunk(index), width>>1, extra_top, 17, 7 );
		// fadeTarget takes whatever overflow the second layout reports, and titleHeight records
		// the final image height that drawTitle centres on.
		fadeTarget=getTextOverflowOffset();
		titleHeight = ascent;
		dirty=0;
	}

	/**
	 * Draws title.
	 */
	private void drawTitle(){
		int menuH=0;
		if( titleImage != null ){
			// The 13 extra rows make the bottom-aligned cases sit above the bottom margin. For
			// example, a 20-pixel image gives 128 - 8 - 33 = 87.
			int imgH=titleImage.getHeight()+13;
			switch( dragState ){
				case -4:
					menuH=screenHeight-8-imgH;
					break;
				case -3:
					menuH=0;
					break;
				case -2:
					menuH=screenHeight-8-imgH;
					break;
				case -1:
					// Shift binds looser than minus, so this is (screenHeight - 8 - titleHeight)
					// >> 1. A 40-pixel title gives 40.
					menuH=screenHeight-8-titleHeight >> 1;
					break;
				default:
					menuH=dragState;
					break;
			}
			// Draws title image.
			int posX=128 - titleImage.getWidth() >> 1;
			graphics.drawImage( titleImage, posX, menuH, 0 );
			// baseY and imageHeight record where the image landed, for use outside this method.
			baseY=menuH;
			imageHeight=titleImage.getHeight();
		} else{
			menuH=screenHeight-8-titleHeight >> 1;
		}
		// Draws top and bottom arrows.
		if( screenId != 23 && active2==1 && screenId != 25 && animFrames>1 ){
			drawSprite( 64, menuH - 3 - ( ( idleTicks>>2 )&1 ), 240<<12|2, graphics );
			drawSprite( 64, menuH + titleHeight + ( ( idleTicks>>2 )&1 ), 240<<12|3, graphics );
		}
	}

	/**
	 * Updates menu functions.
	 */
	private int updateMenu( int[] nameIndex, int pageIndex,int pageSize){
		if(idleTicks==0&&active2==0){
			// On a fresh entry the per-screen selection saved in savedSelections is restored.
			selection = savedSelections[screenId];
		}
		// Creates menu image.
		if( dirty == 1 ){
			dragState = -2;
			// Creates title image.
			createTitleImage(nameIndex[selection + pageIndex], 128, 0);
			fadeLevel=0;
			dirty = 0;
		}
		animFrames=pageSize;
		if( active2 == 1 ){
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
					return selection+pageIndex;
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
					return selection+pageIndex;
				}
			}
			// Each call moves at most one step, so wrapping from -1 to pageSize - 1, and from
			// pageSize to 0, covers every case.
			if( selection < 0 ){
				selection = animFrames - 1;
			}
			if( selection == animFrames ){
				selection = 0;
			}
		}
		return 128;
	}
}
