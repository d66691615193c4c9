/*
 * Runs one fighting level. It reads a level description from a text resource into a tile map,
 * moves the player fighter and up to ten enemies through per-tick update methods, resolves
 * punches, kicks and enemy strikes through collision boxes, and draws everything ordered by bottom
 * edge beneath a health and score HUD. Enemies, platforms with the items they drop, and hit
 * effects live in parallel arrays indexed by slot. loadEnemyFrame writes one enemy's screen
 * position into shared scratch fields, and its callers read those fields right after calling it.
 * Player world coordinates turn into screen coordinates only inside clampCamera, so every player
 * move is followed by a call to it. Each part is set up in a fixed order (resetCombat,
 * updateTiles, loadEnemySheets, clampCamera, checkSpawns), which is the order checkLevelEnd uses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is reused across level parts. checkLevelEnd rebuilds its state in place through
 * clearLevel and the reset methods rather than creating a new object.
 */
public final class GameLevel {
	/**
	 * Supplies key state, play state, input mode, the chapter number and the HUD number displays
	 * that the methods below read and write.
	 */
	private GameScreen canvas = null;
	private StageScene scene = null;
	/**
	 * The player's collision box. Its x and y are screen coordinates, computed in clampCamera as
	 * world position plus camera offset. Each attack frame replaces its hit region through setBox
	 * before it is tested against enemies.
	 */
	private CollisionBox jack = null;
	/**
	 * A second box on the same sheet, used only by isBlocked. Testing a move with it leaves the
	 * player's own box, set by the current attack frame, unchanged.
	 */
	private CollisionBox jackProbe = null;
	private Image jackImage = null;
	private SpriteSheet jackSheet = null;
	private Image barImage = null;
	private SpriteSheet hudSheet = null;
	private Image shadowImage = null;
	/**
	 * Source rectangles {x, y, width, height} in the player sheet, one per pose. There are 28
	 * entries, and the poses set below run from 0 to 27.
	 */
	private static final short[][] jackFrames = {
		{ 0, 0, 32, 55 },
		{ 0, 55, 32, 56 },
		{ 32, 58, 32, 54 },
		{ 32, 0, 27, 55 },
		{ 59, 0, 27, 58 },
		{ 86, 0, 27, 58 },
		{ 64, 58, 30, 54 },
		{ 94, 58, 34, 54 },
		{ 0, 111, 30, 58 },
		{ 30, 112, 30, 53 },
		{ 60, 112, 53, 49 },
		{ 114, 112, 36, 25 },
		{ 100, 151, 51, 28 },
		{ 0, 169, 28, 52 },
		{ 29, 169, 35, 51 },
		{ 64, 179, 59, 55 },
		{ 123, 179, 22, 60 },
		{ 0, 221, 24, 73 },
		{ 24, 221, 39, 41 },
		{ 64, 234, 57, 48 },
		{ 0, 294, 39, 40 },
		{ 39, 270, 36, 46 },
		{ 75, 282, 38, 27 },
		{ 75, 309, 43, 21 },
		{ 83, 330, 43, 40 },
		{ 29, 317, 46, 46 },
		{ 113, 0, 38, 46 },
		{ 122, 239, 29, 71 },
	};
	// x/y offsets per frame (pairs); mirrored x offsets start at index 56
	private static final byte[] jackOffsets = { -1, 1, 0, 0, -1, 2, 5, 0, 5, 0,
			5, 0, -2, 1, -6, 2, -2, -2, -2, 3, -2, 6, 0, 31, 0, 28, -2, 3, -9, 4,
			0, 0, 15, -4, 7, -18, 0, -10, -5, -12, 1, 16, 0, 9, 0, 28, 0, 41, -15,
			20, -14, 14, -9, 10, 1, -12, 1, 0, 1, 0, 0, 0, 4, 4, 4, 4, -19, -4,
			-19, 6, 6, -27, -5, 1, -7, -20, -8, -4, -6, -11, 4, 0, 3, 2, };
	/**
	 * Index into jackFrames. Facing right, x and y offsets come from jackOffsets[pose*2] and
	 * [pose*2+1]. For pose 3 that is indices 6 and 7; facing left, x comes from index 59 instead.
	 */
	public byte pose;
	/**
	 * Player health. render clamps it to 0..33 because the black cover over the bar is drawn 33 -
	 * meter pixels wide.
	 */
	public byte meter;
	public byte lives;
	public int score;
	/**
	 * phase is the step of the running action script and subTimer counts ticks within a step. Most
	 * steps move on after two ticks; the knockdown steps wait three or six.
	 */
	private byte phase;
	private byte subTimer;
	private byte step;
	/**
	 * World coordinates in pixels, before the camera offset is added.
	 */
	private int jackX;
	private int jackY;
	/**
	 * The player's floor line. clampCamera copies jackY into it except while jumping or knocked
	 * down, so shadows, depth checks and draw order keep using the floor during those airborne
	 * moves.
	 */
	private int groundY;
	/**
	 * True for the whole of any action script (combo, jump or kick). handleMovementInput will not
	 * walk while it is set.
	 */
	public boolean attacking;
	public boolean kicking;
	public boolean jumping;
	/**
	 * Combined with attacking, this selects the multi-hit combo script in updateCombo. clearHurt
	 * can cancel it only once the combo is past phase 3.
	 */
	public boolean hurt;
	/**
	 * Makes sure the kick's 5-point meter cost is taken at most once per kick, even when several
	 * kick phases connect.
	 */
	private boolean hitBonus;
	/**
	 * Respawn state after a lost life. updateRecovery blinks the player and counts step up to 6
	 * and then to 10 while this is set.
	 */
	private boolean knocked;
	private boolean blinking;
	/**
	 * Knockdown state run by updateRecovery. While it is set, clampCamera stops moving groundY and
	 * resetEnemy refuses to start new enemy attacks.
	 */
	private boolean dead;
	private boolean visible;
	/**
	 * False while waiting to respawn. updateCombo does nothing until updateRecovery sets it again.
	 */
	private boolean active;
	private boolean facingRight;
	/**
	 * Plays the short flinch poses 6 to 7 after a light enemy hit, then hands control back to the
	 * player.
	 */
	private boolean retreating;
	/**
	 * While set, tryAttackFrame skips damaging the player. It stays set through action scripts,
	 * flinches and the respawn blink, which makes those moments invulnerable.
	 */
	private boolean busy;
	/**
	 * Selects the walk cycle, poses 3 to 5, in updateCombo. It is set whenever a direction key is
	 * applied and cleared when opposite keys are held together or the player is hit.
	 */
	public boolean paused;
	/**
	 * Direction flags in the order left, right, up, down, as set by handleMovementInput.
	 * hitsPlatform reads them to choose the height of the platform test strip.
	 */
	public boolean[] inputHeld = null;
	/**
	 * Scratch x/y offsets that the action scripts pass to jack.setBox for the frame being tested.
	 */
	private int drawX;
	private int drawY;
	private Image enemyImage = null;
	/**
	 * One sheet per enemy type listed for the part, found through sheetIndex[type] rather than by
	 * the type number itself.
	 */
	private SpriteSheet[] enemySprites = null;
	private Image barEndImage = null;
	/**
	 * Reused for three jobs: an enemy's strike box in animateEnemies, an enemy's body box in
	 * tryHit, and a tumbling enemy's box in checkPlatforms.
	 */
	private CollisionBox attackProbe = null;
	/**
	 * Enemy foot probe used by tryMove.
	 */
	private CollisionBox kickProbe = null;
	/**
	 * Number of enemy types read from the level file, up to 20. spawnEnemy divides a random number
	 * by it, so a part with no types cannot spawn.
	 */
	private byte enemyCount;
	private byte[] enemyTypes = null;
	/**
	 * Maps an enemy type number to its slot in enemySprites. It is filled by loadEnemySheets, so
	 * that method must run before any enemy is drawn or positioned.
	 */
	private byte[] sheetIndex = null;
	/**
	 * Full health per type (33 for each shown type). It is also the widest the black cover on the
	 * enemy bar can be.
	 */
	private short[] enemyPower = null;
	/**
	 * spawnCount tracks enemies currently on the field in the stage. spawnIndex counts how many
	 * the stage has spawned, and updateEnemyDeath compares that count with spawnLimit to decide
	 * when the stage is cleared.
	 */
	private byte spawnCount;
	private byte spawnIndex;
	private boolean spawning;
	/**
	 * Shows the second health bar for the enemy hit last. It is turned on by spawnEffect and off
	 * when any enemy finishes dying.
	 */
	public boolean bonusActive;
	private byte bonusType;
	/**
	 * Width of the black cover drawn over the enemy bar starting at barX, equal to the damage
	 * taken.
	 */
	private short bonusWidth;
	private short barEndX;
	private short barX;
	private Random random = null;
	private byte[] enemyFrame = null;
	private byte[] enemyKind = null;
	/**
	 * Remaining health per enemy slot. It can drop below zero, and spawnEffect treats a negative
	 * value as a fully emptied bar.
	 */
	private short[] enemyHealth = null;
	private byte[] enemyTick = null;
	private byte[] enemyStep = null;
	private byte[] enemyPhase = null;
	private byte[] enemySub = null;
	private short[] enemyX = null;
	private short[] enemyY = null;
	/**
	 * The enemy's floor line. Its depth, draw order and hit checks come from this value, so the
	 * leap and the knockdown arc, which change only enemyY, do not move the enemy in depth.
	 */
	private short[] enemyBaseY = null;
	/**
	 * World point the enemy is wandering toward. updateEnemyAI picks it and knockEnemy checks for
	 * arrival within 3 px.
	 */
	private short[] enemyTargetX = null;
	private short[] enemyTargetY = null;
	private boolean[] enemyFacingRight = null;
	private boolean[] enemyAlive = null;
	private boolean[] enemyDying = null;
	private boolean[] enemyVisible = null;
	private boolean[] enemyIdle = null;
	/**
	 * Movement requests that reuse the player's direction key masks. updateEnemyAI sets them and
	 * updateEnemyFlags carries them out one step per call.
	 */
	private int[] enemyFlags = null;
	private boolean[] enemyAttacking = null;
	private boolean[] enemyHit = null;
	private boolean[] enemyKnocked = null;
	/**
	 * Arrival flags. enemyNear marks the horizontal goal as met and enemyFar the vertical one;
	 * once both are met, the enemy either goes idle or starts an attack.
	 */
	private boolean[] enemyNear = null;
	private boolean[] enemyFar = null;
	/**
	 * Set at spawn. When a flagged enemy finishes dying, the game ends as a win instead of
	 * refilling the stage.
	 */
	private boolean[] enemyBoss = null;
	/**
	 * Makes tryHit skip the enemy. It is set while the enemy is reeling from a knockdown, during
	 * the leaping attack, and while dying.
	 */
	private boolean[] enemyDone = null;
	/**
	 * Source rectangles for enemy type 0, fifteen frames of {x, y, width, height}.
	 */
	private static final short[][] enemyFramesA = {
		{ 0, 0, 37, 55 },
		{ 113, 57, 40, 56 },
		{ 165, 113, 35, 58 },
		{ 37, 0, 39, 58 },
		{ 76, 0, 54, 55 },
		{ 0, 59, 40, 57 },
		{ 40, 58, 35, 56 },
		{ 75, 58, 38, 58 },
		{ 132, 0, 61, 57 },
		{ 0, 116, 35, 54 },
		{ 35, 116, 28, 55 },
		{ 154, 57, 43, 48 },
		{ 125, 116, 39, 41 },
		{ 63, 140, 54, 36 },
		{ 63, 116, 60, 24 }, };
	/**
	 * Laid out like jackOffsets: an x/y pair for each of the 15 frames, followed by mirrored x
	 * offsets starting at enemyBaseOffset[0] = 30.
	 */
	private static final byte[] enemyOffsetsA = { 0, 0, -4, 0, 0, -2, -4, -2, -3,
			7, -15, -3, -10, 0, -8, -3, -16, -1, -11, 2, -9, 0, -17, 7, -17, 14,
			-21, 22, -21, 38, -12, -10, -10, -10, -26, 0, 0, -5, -19, 2, 7, -3, 1,
			-9, -18, };
	private static final short[][] enemyFramesB = {
		{ 0, 0, 27, 56 },
		{ 27, 0, 29, 53 },
		{ 56, 0, 24, 54 },
		{ 80, 0, 32, 55 },
		{ 112, 0, 32, 57 },
		{ 0, 56, 45, 54 },
		{ 45, 55, 53, 50 },
		{ 98, 57, 26, 52 },
		{ 124, 57, 24, 53 },
		{ 0, 110, 33, 43 },
		{ 33, 105, 47, 60 },
		{ 80, 109, 23, 54 },
		{ 103, 110, 41, 44 },
		{ 0, 153, 35, 33 },
		{ 109, 154, 37, 24 },
		{ 56, 166, 38, 19 }, };
	/**
	 * Offsets for type 1: 16 pairs, then mirrored x offsets from index 32.
	 */
	private static final byte[] enemyOffsetsB = { 3, 0, -2, 2, 2, 2, -4, 2, -11,
			0, -3, 2, -3, 6, -5, 5, -7, 7, -10, 13, -4, -4, 13, 1, -19, 13, -18,
			23, -18, 33, -18, 43, -5, -4, -1, -3, 4, -16, -26, 4, 9, 6, -17, -7,
			3, 4, 4, 4, };
	private static final short[][] enemyFramesC = {
		{ 0, 0, 34, 53 },
		{ 34, 0, 35, 54 },
		{ 69, 0, 32, 55 },
		{ 101, 0, 33, 56 },
		{ 137, 52, 36, 58 },
		{ 53, 56, 38, 60 },
		{ 134, 0, 54, 52 },
		{ 91, 57, 46, 52 },
		{ 0, 133, 45, 51 },
		{ 2, 54, 51, 50 },
		{ 0, 104, 51, 29 },
		{ 51, 116, 42, 50 },
		{ 94, 110, 55, 36 },
		{ 47, 166, 41, 34 },
		{ 150, 110, 37, 54 },
		{ 94, 146, 65, 46 }, };
	/**
	 * Offsets for type 2: 16 pairs, then mirrored x offsets from index 32.
	 */
	private static final byte[] enemyOffsetsC = { -5, 0, -4, 0, 0, 0, -4, -3, -7,
			-5, -10, -7, 3, 1, 0, 1, 0, 2, -22, 3, -22, 31, 0, 3, 3, 17, -2, 19,
			-10, -1, -14, -11, 0, -1, -2, 0, 0, 1, -27, -17, -17, 1, 0, -13, -29,
			-9, 3, -21, };
	/**
	 * Per-type step sizes in pairs (horizontal, vertical). Type 0 steps 3 px sideways and 2 px in
	 * depth; type 2 steps 6 and 3.
	 */
	private static final byte[] kickReach = { 3, 2, 3, 2, 6, 3, };
	/**
	 * Where each type's mirrored x offsets begin, twice that type's frame count.
	 */
	private static final byte[] enemyBaseOffset = { 30, 32, 32, };
	/**
	 * Four knockdown frames per type, read at kind*4 through kind*4+3. Type 0 uses frames 11 to
	 * 14.
	 */
	private static final byte[] enemyAnimSeq = { 11, 12, 13, 14, 12, 13, 14, 15, 9, 10,
			10, 10, };
	/**
	 * Squared engage distance per type. 2500 is a 50 px radius, so an enemy 30 px away on both
	 * axes (900 + 900 = 1800) engages.
	 */
	private static final short[] enemyRangeSq = { 2500, 2500, 3600, };
	/**
	 * Subtracted from every hit on the type. A type 2 enemy takes 8 - 7 = 1 from a light punch.
	 */
	private static final byte[] enemyMargin = { 3, 3, 7, };
	/**
	 * Largest floor-line difference in pixels at which the type's attacks connect and at which it
	 * counts as lined up with the player.
	 */
	private static final byte[] enemyHitRange = { 10, 10, 15, };
	/**
	 * Scratch results of loadEnemyFrame: the type's offset and frame tables, the chosen offset
	 * index, and the enemy's screen x, screen y and screen floor line.
	 */
	private byte[] curOffsets = null;
	private short[][] curFrames = null;
	private int frameIndex;
	private int probeX;
	private int probeY;
	private int probeBottom;
	/**
	 * The tile map for the current part. Its offsetX and offsetY are the camera, and render cannot
	 * run while it is null.
	 */
	private TileMap level = null;
	private Image tileImage = null;
	private SpriteSheet tileSheet = null;
	/**
	 * Map size in pixels, cols times tile width and rows times tile height, set by loadLevel.
	 */
	private int levelWidth;
	private int levelHeight;
	private byte rows;
	private byte cols;
	private byte[] pathX = null;
	/**
	 * Tile indices that updateTiles gives the blockingBox region to. The array holds 11, and
	 * loadLevel appends without resetting blockingCount.
	 */
	private byte[] blockingTiles = null;
	private byte pathCount;
	private byte blockingCount;
	/**
	 * Three parallax bands with up to three copy positions each. scrollBands and updateBossPattern
	 * slide them left and wrap them.
	 */
	private short[][] bandFrames = { new short[3], new short[3], new short[3] };
	private short[] bandWidth = new short[3];
	/**
	 * The single four-value region read from the level file and applied to every blocking tile.
	 */
	private int[][] blockingBox = null;
	/**
	 * Byte offset into the level file where the next part starts. loadLevel skips to it and
	 * advances it past everything it reads, so successive calls read successive parts.
	 */
	public int levelPos;
	/**
	 * Counts parts loaded. spawnEnemy marks enemies as the boss once this reaches 3 in chapter 3
	 * or later.
	 */
	public byte levelTicks;
	private byte[] drawIndex = null;
	private byte[] drawKind = null;
	private byte drawCount = 0;
	/**
	 * scrolling is true while a stage fight is on; it stops the camera following and pins the
	 * player inside the screen. scrollBack makes scrollToStart pan the camera forward after a
	 * stage is cleared.
	 */
	private boolean scrolling;
	private boolean scrollBack;
	private byte stage;
	/**
	 * Target camera offset for the pan in scrollToStart.
	 */
	private int scrollMin;
	private int[] stageX = null;
	private byte stageCount;
	/**
	 * Per stage: enemyLimit is how many enemy slots may be in use at once, and spawnLimit is how
	 * many spawns clear the stage.
	 */
	private byte[] enemyLimit = null;
	private byte[] spawnLimit = null;
	private boolean[] stageDone = null;
	/**
	 * Screen x where the camera starts following the player (72) and screen y the camera keeps the
	 * player at (90), both from setBounds.
	 */
	private short scrollStart;
	private short scrollEnd;
	/**
	 * Stops vertical camera follow during jumps and knockdowns, so the view does not bounce with
	 * the arc.
	 */
	private boolean cameraFixed;
	/**
	 * Drives a blinking overlay of pack frame 0 shown when a stage starts, toggled by
	 * updateBanners for seven ticks.
	 */
	private boolean flashing;
	private boolean flashOn;
	private byte flashTick;
	/**
	 * Screen x that centres the 38 px pack frame 0. On a 240 px wide screen it is 101.
	 */
	private byte shadowX;
	/**
	 * Banner of pack frames 1 and 2, cycled at the right edge for seven ticks after a stage is
	 * cleared.
	 */
	private boolean bannerOn;
	private byte bannerFrame;
	private short bannerX;
	private short bannerTick;
	/**
	 * Shared test box for items and platforms. Each user positions and sizes it right before
	 * testing, so its earlier contents do not matter.
	 */
	public CollisionBox shakeProbe = null;
	private Image packImage = null;
	private SpriteSheet packSheet = null;
	/**
	 * Pack frames: 0 is the stage-start overlay, 1 and 2 the banner, 3 and 4 the hit effect
	 * (fxTick runs 3 to 4), 5 an intact platform and 6 a broken one.
	 */
	private static final short[][] packFrames = {
		{ 0, 0, 38, 37 },
		{ 0, 37, 27, 22 },
		{ 27, 37, 27, 22 },
		{ 38, 0, 26, 25 },
		{ 54, 26, 26, 23 },
		{ 0, 59, 38, 29 },
		{ 38, 59, 47, 34 }, };
	private Image mapImage = null;
	private SpriteSheet mapSheet = null;
	/**
	 * Item frames, chosen by itemType: 0 restores meter and 1 gives score in checkHits.
	 */
	private static final short[][] mapFrames = {
		{ 0, 0, 29, 22 },
		{ 0, 22, 29, 21 }, };
	/**
	 * Number of platforms in the part. Item loops also stop at it, because item i is dropped by
	 * platform i.
	 */
	private byte platformCount = 0;
	private short[] platformXs = null;
	private short[] platformYs = null;
	private byte[] platformFrame = null;
	private boolean[] platformActive = null;
	private boolean[] platformHit = null;
	private boolean[] platformDone = null;
	private byte[] platformTick = null;
	/**
	 * Dropped items share the platform index. updateTimers places item i 10 px inside broken
	 * platform i.
	 */
	private short[] itemX = null;
	private short[] itemY = null;
	private byte[] itemType = null;
	private boolean[] itemActive = null;
	/**
	 * Hit effect slots. fxTarget is -1 for an effect on the player or an enemy slot otherwise, and
	 * render draws each effect just after its owner.
	 */
	private short[] fxX = null;
	private short[] fxY = null;
	private byte[] fxTick = null;
	private byte[] fxTarget = null;
	private boolean[] fxActive = null;
	/**
	 * Fills the screen white for two render calls after a kick lands.
	 */
	private boolean flashScreen;
	private byte flashStep;
	/**
	 * Camera shake after a kick lands. bobCamera alternates 4 px down and up for six ticks.
	 */
	private boolean bobDown;
	private boolean bobbing;
	private byte bobTick;

	/**
	 * Fixed capacities are set here: 20 enemy types, 10 enemy slots, 10 stages, 20 platforms and
	 * items, and 10 effects. A level file with more entries throws ArrayIndexOutOfBoundsException
	 * in loadLevel. The canvas's stageScene must already exist, because its head sprite is taken
	 * as the HUD sheet.
	 */
	public GameLevel(GameScreen canvas) {
		this.canvas = canvas;
		this.scene = canvas.stageScene;
		this.hudSheet = scene.headSprite;
		inputHeld = new boolean[4];
		enemyTypes = new byte[20];
		enemyPower = new short[20];
		sheetIndex = new byte[20];
		random = new Random();
		enemyKind = new byte[10];
		enemyHealth = new short[10];
		enemyFrame = new byte[10];
		enemyTick = new byte[10];
		enemyStep = new byte[10];
		enemyPhase = new byte[10];
		enemySub = new byte[10];
		enemyX = new short[10];
		enemyY = new short[10];
		enemyBaseY = new short[10];
		enemyTargetX = new short[10];
		enemyTargetY = new short[10];
		enemyFacingRight = new boolean[10];
		enemyAlive = new boolean[10];
		enemyDying = new boolean[10];
		enemyVisible = new boolean[10];
		enemyIdle = new boolean[10];
		enemyFlags = new int[10];
		enemyAttacking = new boolean[10];
		enemyHit = new boolean[10];
		enemyKnocked = new boolean[10];
		enemyNear = new boolean[10];
		enemyFar = new boolean[10];
		enemyBoss = new boolean[10];
		enemyDone = new boolean[10];
		stageX = new int[10];
		enemyLimit = new byte[10];
		spawnLimit = new byte[10];
		stageDone = new boolean[10];
		pathX = new byte[2];
		blockingTiles = new byte[11];
		blockingBox = new int[1][4];
		platformXs = new short[20];
		platformYs = new short[20];
		platformFrame = new byte[20];
		platformActive = new boolean[20];
		platformHit = new boolean[20];
		platformTick = new byte[20];
		platformDone = new boolean[20];
		itemX = new short[20];
		itemY = new short[20];
		itemType = new byte[20];
		itemActive = new boolean[20];
		fxX = new short[10];
		fxY = new short[10];
		fxTick = new byte[10];
		fxTarget = new byte[10];
		fxActive = new boolean[10];
		drawIndex = new byte[51];		// draw list: 10 enemies, the hero, 20 crates, 20 items
		drawKind = new byte[51];
		// Camera follows from screen x 72 and holds the player at screen y 90.
		setBounds(72, 90);
	}

	/**
	 * Must run before resetPlayer and the update methods, since it creates the collision boxes
	 * they use.
	 */
	public final void loadAssets() {
		jackImage = GameUtil.loadImage("other/jack.png");
		jackSheet = new SpriteSheet(jackImage, jackFrames);
		GameUtil.unloadImage("other/jack.png");
		jackImage = null;
		barImage = GameUtil.loadImage("other/bar.png");
		barEndImage = GameUtil.loadImage("other/ebar.png");
		barEndX = (short) (GameCore.screenWidth - barEndImage.getWidth());
		jack = new CollisionBox(jackSheet);
		jackProbe = new CollisionBox(jackSheet);
		// The player's base box matches frame 0 (32 by 55). resetPlayer, clampCamera and the
		// foot-strip probes are all measured from it.
		jack.width = 32;
		jack.height = 55;
		packImage = GameUtil.loadImage("other/pack.png");
		packSheet = new SpriteSheet(packImage, packFrames);
		GameUtil.unloadImage("other/pack.png");
		packImage = null;
		// Centres pack frame 0 horizontally, for example (240 - 38) / 2 = 101.
		shadowX = (byte) ((GameCore.screenWidth - packFrames[0][2]) / 2);
		// Puts the 27 px banner frame flush against the right screen edge.
		bannerX = (short) (GameCore.screenWidth - packFrames[1][2]);
		mapImage = GameUtil.loadImage("other/bm.png");
		mapSheet = new SpriteSheet(mapImage, mapFrames);
		GameUtil.unloadImage("other/bm.png");
		mapImage = null;
		shadowImage = GameUtil.loadImage("other/shadow.png");
		attackProbe = new CollisionBox(packSheet);
		kickProbe = new CollisionBox(packSheet);
		shakeProbe = new CollisionBox(packSheet);
	}

	/**
	 * Reads the next part of the chapter's level file at levelPos, then gives blockingBox to each
	 * listed blocking tile. resetCombat must run first, because loadLevel adds to pathCount and
	 * blockingCount, which only resetCombat zeroes, and both arrays are small.
	 */
	public final void updateTiles() {
		loadLevel(canvas.globalChapter);
		int i = 0;
		while (i < blockingCount) {
			level.setTile(blockingTiles[i], blockingBox);
			i++;
		}
		// The boss check in spawnEnemy relies on this count of loaded parts.
		levelTicks++;
	}

	/**
	 * Drops the map. render calls level.paint, so updateTiles has to run again before the next
	 * frame is drawn.
	 */
	public final void clearLevel() {
		level = null;
		tileSheet = null;
	}

	/**
	 * Builds one sheet per type listed for the part. loadLevel must have filled enemyTypes and
	 * enemyCount first.
	 */
	public final void loadEnemySheets() {
		enemySprites = new SpriteSheet[enemyCount];
		int i = 0;
		while (i < enemyCount) {
			// The image path comes from the type number, for example type 2 loads "other/2.png".
			enemyImage = GameUtil
					.loadImage("other/" + enemyTypes[i] + ".png");
			switch (enemyTypes[i]) {
			case 0:
				enemySprites[i] = new SpriteSheet(enemyImage, enemyFramesA);
				enemySprites[i].tileWidth = 20;
				enemySprites[i].tileHeight = 55;
				enemySprites[i].cellTotal = 50;
				// The power entry is written by type number, not by loop index, so every later use
				// reads enemyPower[type].
				enemyPower[0] = 33;
				break;
			case 1:
				enemySprites[i] = new SpriteSheet(enemyImage, enemyFramesB);
				enemySprites[i].tileWidth = 18;
				enemySprites[i].tileHeight = 55;
				enemySprites[i].cellTotal = 50;
				enemyPower[1] = 33;
				break;
			case 2:
				enemySprites[i] = new SpriteSheet(enemyImage, enemyFramesC);
				enemySprites[i].tileWidth = 34;
				enemySprites[i].tileHeight = 53;
				enemySprites[i].cellTotal = 54;
				enemyPower[2] = 33;
				break;
			default:
				break;
			}
			GameUtil.unloadImage("other/" + enemyTypes[i] + ".png");
			enemyImage = null;
			// Records where this type's sheet sits. With types {2, 0}, sheetIndex[2] = 0 and
			// sheetIndex[0] = 1.
			sheetIndex[enemyTypes[i]] = (byte) i;
			i++;
		}
	}

	public final void releaseEnemySheets() {
		enemySprites = null;
	}

	/**
	 * Puts the player back at the part's left edge, 20 px above the bottom. With levelHeight 160
	 * that gives jackY = 160 - 75 = 85. jack.x gets a provisional value until clampCamera
	 * recomputes it from the camera.
	 */
	public final void resetPlayer() {
		jackX = 18;
		jackY = levelHeight - (jack.height + 20);
		groundY = jackY;
		jack.x = scrollStart;
		paused = false;
		visible = true;
		active = true;
		attacking = false;
		kicking = false;
		jumping = false;
		hurt = false;
		hitBonus = false;
		knocked = false;
		dead = false;
		busy = false;
		facingRight = true;
		retreating = false;
		pose = 0;
		phase = 0;
		subTimer = 0;
		step = 0;
	}

	/**
	 * Clears stage progress, platforms, items and effects for a new part. The effect loop reuses
	 * the 10-slot stage loop because both arrays hold 10.
	 */
	public final void resetCombat() {
		stage = 0;
		pathCount = 0;
		blockingCount = 0;
		scrolling = false;
		scrollBack = false;
		cameraFixed = false;
		bonusActive = false;
		flashing = false;
		flashOn = false;
		flashTick = 0;
		bannerOn = false;
		bannerTick = 0;
		bobbing = false;
		bobDown = false;
		bobTick = 0;
		int i = 0;
		while (i < 10) {
			stageDone[i] = false;
			enemyLimit[i] = 0;
			spawnLimit[i] = 0;
			fxActive[i] = false;
			i++;
		}
		i = 0;
		while (i < 20) {
			platformActive[i] = false;
			platformHit[i] = false;
			platformTick[i] = 0;
			platformDone[i] = false;
			itemActive[i] = false;
			i++;
		}
	}

	/**
	 * Frees all ten enemy slots and zeroes the spawn counters, so spawnEnemy starts from slot 0 in
	 * the next stage.
	 */
	public final void resetEnemies() {
		spawnCount = 0;
		spawnIndex = 0;
		spawning = false;
		int i = 0;
		while (i < 10) {
			enemyAlive[i] = false;
			enemyAttacking[i] = false;
			enemyHit[i] = false;
			enemyDone[i] = false;
			enemyDying[i] = false;
			enemyVisible[i] = false;
			enemyKnocked[i] = false;
			enemyIdle[i] = false;
			enemyTick[i] = 0;
			enemyStep[i] = 0;
			enemyPhase[i] = 0;
			i++;
		}
	}

	/**
	 * Draws in layers: map, optional white flash, depth-sorted sprites, overlays, then HUD.
	 * Sprites drawn later cover earlier ones, which is why sortDrawables runs first.
	 */
	public final void render(Graphics g, int layer) {
		level.paint(g, layer);
		if (flashScreen) {
			g.setColor(16777215);
			g.fillRect(0, 0, GameCore.screenWidth,
					GameCore.screenHeight);
			// The flash lasts exactly two render calls: flashStep goes 1, then 2, and clears it.
			flashStep++;
			if (flashStep >= 2) {
				flashScreen = false;
			}
		}
		sortDrawables();
		int n = 0;
		while (n < drawCount) {
			byte index = drawIndex[n];
			switch (drawKind[n]) {
			case 1: {
				loadEnemyFrame(index);
				if (enemyVisible[index]) {
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					g.drawImage(shadowImage, probeX, probeBottom - 2, 20);
					if (enemyFacingRight[index]) {
						enemySprites[sheetIndex[enemyKind[index]]].drawRegion(
								g, enemyFrame[index], probeX, probeY);
					} else {
						enemySprites[sheetIndex[enemyKind[index]]].drawMirrored(
								g, enemyFrame[index], probeX, probeY);
					}
				}
				int i3 = 0;
				while (i3 < 10) {
					// Only the first active effect aimed at this enemy is drawn, directly over the
					// enemy.
					if (fxActive[i3] && fxTarget[i3] == index) {
						packSheet.drawRegion(g, fxTick[i3], fxX[i3], fxY[i3]);
						break;
					}
					i3++;
				}
				break;
			}
			case 2:
				if (visible) {
					if (facingRight) {
						int sx = jack.x + jackOffsets[pose * 2];
						int sy = jack.y + jackOffsets[pose * 2 + 1];
						// The shadow uses groundY rather than jackY, so during a jump it stays on
						// the floor while the sprite rises.
						int shadowY = (groundY + level.offsetY + jack.height) - 2;
						g.drawImage(shadowImage, sx, shadowY, 20);
						jackSheet.drawRegion(g, pose, sx, sy);
					} else {
						// Left-facing x offsets start at index 56. Pose 3 facing left reads index
						// 59, and the y offset still comes from the pair at index 7.
						int sx = jack.x + jackOffsets[56 + pose];
						int sy = jack.y + jackOffsets[pose * 2 + 1];
						int shadowY = (groundY + level.offsetY + jack.height) - 2;
						g.drawImage(shadowImage, sx, shadowY, 20);
						jackSheet.drawMirrored(g, pose, sx, sy);
					}

					// hit effect attached to the player
					int i3 = 0;
					while (i3 < 10) {
						if (fxActive[i3] && fxTarget[i3] == -1) {
							packSheet.drawRegion(g, fxTick[i3], fxX[i3], fxY[i3]);
							break;
						}
						i3++;
					}
				}
				break;
			case 3:
				// Platforms are stored in world coordinates, so the camera offsets are added only
				// here at draw time.
				packSheet.drawRegion(g, platformFrame[index], platformXs[index]
						+ level.offsetX, platformYs[index] + level.offsetY);
				break;
			case 4:
				mapSheet.drawRegion(g, itemType[index], itemX[index] + level.offsetX,
						itemY[index] + level.offsetY);
				break;
			default:
				break;
			}
			n++;
		}
		if (flashing && flashOn) {
			packSheet.drawRegion(g, 0, shadowX, 50);
		}
		if (bannerOn) {
			packSheet.drawRegion(g, bannerFrame, bannerX, 100);
		}
		g.drawImage(barImage, 0, 3, 20);
		hudSheet.drawFrame(g, 3, 6, 0);
		canvas.livesDisplay.draw(g, 60, 12);
		canvas.scoreDisplay.draw(g, 23, 34);
		g.setColor(0);
		// The clamp keeps the cover width within 0..33. At meter 20 the black strip starts at x 62
		// and is 13 px wide, hiding the lost part of the bar.
		if (this.meter < 0) {
			this.meter = 0;
		}
		if (this.meter > 33) {
			this.meter = 33;
		}
		g.fillRect(42 + this.meter, 24, 33 - this.meter, 3);
		if (bonusActive) {
			g.drawImage(barEndImage, barEndX, 3, 20);
			hudSheet.drawFrame(g, bonusType, GameCore.screenWidth - 33, 0);
			g.setColor(0);
			// Covers bonusWidth pixels of the enemy bar, the damage that enemy has taken.
			g.fillRect(barX, 24, bonusWidth, 3);
		}
	}

	/**
	 * True when none of the four direction flags is set.
	 */
	public final boolean noInputHeld() {
		for (int i = 0; i < 4; i++) {
			if (inputHeld[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns one tick of key bits into action starts. Direction keys only start the walk pose and
	 * set facing here; the actual movement happens in handleMovementInput. Combo, jump and kick
	 * each need attacking to be false, so a running action cannot be restarted.
	 */
	public final void handleActions() {
		// key bits come from the canvas key state
		int input = canvas.keyState;
		if ((input & 0x4000040) != 0 && !attacking
				&& !paused) {
			pose = 3;
			paused = true;
		}
		if ((input & 0x100002) != 0 && !attacking && !paused) {
			pose = 3;
			paused = true;
		}
		// Turning round while in the combo calls clearHurt, which ends the combo only if it is
		// past phase 3.
		if ((input & 0x400004) != 0) {
			if (facingRight) {
				clearHurt();
			}
			facingRight = false;
			if (!attacking && !paused) {
				pose = 3;
				paused = true;
			}
		}

		if ((input & 0x1000020) != 0) {
			if (!facingRight) {
				clearHurt();
			}
			facingRight = true;
			if (!attacking && !paused) {
				pose = 3;
				paused = true;
			}
		}

		// Starts the combo only when no action or kick is running. setSlotTime is still called on
		// every tick the key is held.
		if ((input & 0x800100) != 0) {
			if (!attacking && !hurt && !kicking) {
				attacking = true;
				hurt = true;
				phase = 0;
				subTimer = 0;
			}
			canvas.setSlotTime(null, 8);
		}
		// Jump left. Setting inputMode to 2 stops handleMovementInput, which requires mode 1,
		// until the jump's last phase restores it. cameraFixed holds the camera steady in depth
		// during the arc.
		if ((input & 0x80000) != 0 && !attacking) {
			clearHurt();
			facingRight = false;
			attacking = true;
			jumping = true;
			busy = true;
			cameraFixed = true;
			phase = 0;
			subTimer = 0;
			canvas.inputMode = 2;
		}
		if ((input & 0x200000) != 0 && !attacking) {
			clearHurt();
			facingRight = true;
			attacking = true;
			jumping = true;
			busy = true;
			cameraFixed = true;
			phase = 0;
			subTimer = 0;
			canvas.inputMode = 2;
		}
	}

	/**
	 * Starts a kick only when not jumping, not in the combo and with meter above 5. The kick
	 * itself costs 5 only if it connects, in updateAttack.
	 */
	public final void handleKick() {
		int input = canvas.keyState;
		if ((input & 0x40000) != 0 && !jumping
				&& !hurt && meter > 5) {
			canvas.inputMode = 2;
			clearHurt();
			attacking = true;
			kicking = true;
			busy = true;
			phase = 0;
			subTimer = 0;
		}
	}

	/**
	 * Walks only in play state 1 and input mode 1. Each axis is checked on its own, so diagonal
	 * moves apply both steps. Every step goes through isBlocked and is followed by clampCamera, so
	 * the next check uses up-to-date screen coordinates.
	 */
	public final void handleMovementInput() {
		if (canvas.playState == 1
				&& canvas.inputMode == 1) {
			int input = canvas.keyState;
			// left
			if ((input & 0x400004) != 0) {
				inputHeld[0] = true;
				facingRight = false;
				if (!attacking && !isBlocked(1)) {
					paused = true;
					jackX -= 4;
					clampCamera();
					updateFacing();
					checkHits();
				}
			}
			// right
			if ((input & 0x1000020) != 0) {
				inputHeld[1] = true;
				facingRight = true;
				if (!attacking && !isBlocked(2)) {
					paused = true;
					// Only rightward steps scroll the bands, trigger stage spawns and can end the
					// part, because the level advances to the right.
					jackX += 4;
					scrollBands();
					clampCamera();
					updateFacing();
					checkSpawns();
					checkLevelEnd();
					checkHits();
				}
			}
			// up
			if ((input & 0x100002) != 0) {
				inputHeld[2] = true;
				if (!attacking && !isBlocked(3)) {
					paused = true;
					// Depth moves are 2 px, half the 4 px horizontal step.
					jackY -= 2;
					clampCamera();
					checkHits();
				}
			}
			// down
			if ((input & 0x4000040) != 0) {
				inputHeld[3] = true;
				if (!attacking && !isBlocked(4)) {
					paused = true;
					jackY += 2;
					clampCamera();
					checkHits();
				}
			}
			int i = 0;
			while (i < 4) {
				// Holding opposite keys together stops the walk animation. Those steps may still
				// cancel each other out in position.
				if ((inputHeld[0] && inputHeld[1])
						|| (inputHeld[2] && inputHeld[3])) {
					paused = false;
				}
				i++;
			}
		}
	}

	// scrolls the background bands while the camera follows the player
	private final void scrollBands() {
		// Bands scroll only while the camera is free and the player has reached scrollStart. Each
		// copy moves left by the band's speed, and a copy at or past -width jumps behind another
		// copy at that copy's x + width - speed. Chapter 2 band 1 with width 100 and speed 2: a
		// copy at -100 moves to 98 past the other copy.
		if (scrolling || jack.x < scrollStart) {
			return;
		} else {
			switch (canvas.globalChapter) {
			case 1:
				bandFrames[0][0] = (short) (bandFrames[0][0] <= -bandWidth[0] ? bandFrames[0][2]
						+ bandWidth[0] - 1
						: bandFrames[0][0] - 1);
				bandFrames[0][1] = (short) (bandFrames[0][1] <= -bandWidth[0] ? bandFrames[0][0]
						+ bandWidth[0] - 1
						: bandFrames[0][1] - 1);
				bandFrames[0][2] = (short) (bandFrames[0][2] <= -bandWidth[0] ? bandFrames[0][1]
						+ bandWidth[0] - 1
						: bandFrames[0][2] - 1);
				break;
			case 2:
				bandFrames[0][0] = (short) (bandFrames[0][0] <= -bandWidth[0] ? bandFrames[0][1]
						+ bandWidth[0] - 1
						: bandFrames[0][0] - 1);
				bandFrames[0][1] = (short) (bandFrames[0][1] <= -bandWidth[0] ? bandFrames[0][0]
						+ bandWidth[0] - 1
						: bandFrames[0][1] - 1);

				bandFrames[1][0] = (short) (bandFrames[1][0] <= -bandWidth[1] ? bandFrames[1][1]
						+ bandWidth[1] - 2
						: bandFrames[1][0] - 2);
				bandFrames[1][1] = (short) (bandFrames[1][1] <= -bandWidth[1] ? bandFrames[1][0]
						+ bandWidth[1] - 2
						: bandFrames[1][1] - 2);
				break;
			case 3:
				bandFrames[0][0] = (short) (bandFrames[0][0] <= -bandWidth[0] ? bandFrames[0][1]
						+ bandWidth[0] - 4
						: bandFrames[0][0] - 4);
				bandFrames[0][1] = (short) (bandFrames[0][1] <= -bandWidth[0] ? bandFrames[0][0]
						+ bandWidth[0] - 4
						: bandFrames[0][1] - 4);

				bandFrames[1][0] = (short) (bandFrames[1][0] <= -bandWidth[1] ? bandFrames[1][2]
						+ bandWidth[1] - 1
						: bandFrames[1][0] - 1);
				bandFrames[1][1] = (short) (bandFrames[1][1] <= -bandWidth[1] ? bandFrames[1][0]
						+ bandWidth[1] - 1
						: bandFrames[1][1] - 1);
				bandFrames[1][2] = (short) (bandFrames[1][2] <= -bandWidth[1] ? bandFrames[1][1]
						+ bandWidth[1] - 1
						: bandFrames[1][2] - 1);

				bandFrames[2][0] = (short) (bandFrames[2][0] <= -bandWidth[2] ? bandFrames[2][2]
						+ bandWidth[2] - 3
						: bandFrames[2][0] - 3);
				bandFrames[2][1] = (short) (bandFrames[2][1] <= -bandWidth[2] ? bandFrames[2][0]
						+ bandWidth[2] - 3
						: bandFrames[2][1] - 3);
				bandFrames[2][2] = (short) (bandFrames[2][2] <= -bandWidth[2] ? bandFrames[2][1]
						+ bandWidth[2] - 3
						: bandFrames[2][2] - 3);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Ends the combo, but only once it has passed phase 3; turning round earlier does nothing.
	 */
	public final void clearHurt() {
		if (hurt && phase > 3) {
			hurt = false;
			attacking = false;
			phase = 0;
			subTimer = 0;
		}
	}

	/**
	 * The camera offset reaches its minimum when the map's right edge meets the screen edge. For
	 * example 240 - 960 = -720. Then either the release branch switches the scene to state 6 (for
	 * chapters below 3), or the next part of the same file is loaded and the player restarts at
	 * its left edge.
	 */
	private final void checkLevelEnd() {
		if (level.offsetX <= GameCore.screenWidth - levelWidth) {
			if (canvas.release) {
				if (canvas.globalChapter < 3) {
					canvas.playState = 3;
					canvas.release = false;
					scene.state = 6;
					scene.enterState();
				}
			} else {
				// Rebuilds the part in the required order: drop the old map and sheets, reset
				// state, read the next part (which sets levelWidth and levelHeight), rebuild the
				// sheets, then place the camera and trigger spawns.
				canvas.playState = 3;
				scene.state = 3;
				scene.enterState();
				clearLevel();
				releaseEnemySheets();
				resetPlayer();
				resetCombat();
				resetEnemies();
				updateTiles();
				loadEnemySheets();
				clampCamera();
				checkSpawns();
			}
		}
	}

	/**
	 * Runs the kick or jump script one tick per call; the combo lives in updateCombo. Kick: poses
	 * 25 and 26 for two ticks each, moving 5 px a tick, then pose 27 for one tick. That is 20 px
	 * of travel, with a hit test every tick.
	 */
	public final void updateAttack() {
		if (attacking) {
			if (kicking) {
				switch (phase) {
				case 0:
					pose = 25;
					if (facingRight) {
						drawX = jackOffsets[50];
						jackX += 5;
						scrollBands();
					} else {
						drawX = jackOffsets[56 + pose];
						jackX -= 5;
					}
					drawY = jackOffsets[51];
					clampCamera();
					checkSpawns();
					jack.setBox(drawX, drawY, 43, 40);
					// Kick hits use depth reach 20 and both flags, the heaviest damage in tryHit.
					// The flash and shake start only if a flash is not already running.
					if (tryHit(20, true, true)) {
						if (!flashScreen) {
							flashScreen = true;
							flashStep = 0;
							bobbing = true;
							bobTick = 0;
							bobDown = true;
						}
						if (!hitBonus) {
							hitBonus = true;
							meter -= 5;
						}
					}
					subTimer++;
					if (subTimer >= 2) {
						subTimer = 0;
						phase = 1;
					}
					break;
				case 1:
					pose = 26;
					if (facingRight) {
						drawX = jackOffsets[52];
						jackX += 5;
						scrollBands();
					} else {
						drawX = jackOffsets[56 + pose];
						jackX -= 5;
					}
					drawY = jackOffsets[53];
					clampCamera();
					checkSpawns();
					jack.setBox(drawX, drawY, 46, 46);
					if (tryHit(20, true, true)) {
						if (!flashScreen) {
							flashScreen = true;
							flashStep = 0;
							bobbing = true;
							bobTick = 0;
							bobDown = true;
						}
						if (!hitBonus) {
							hitBonus = true;
							meter -= 5;
						}
					}
					subTimer++;
					if (subTimer >= 2) {
						subTimer = 0;
						phase = 2;
					}
					break;

				case 2:
					pose = 27;
					if (facingRight) {
						drawX = jackOffsets[54];
					} else {
						drawX = jackOffsets[56 + pose];
					}
					drawY = jackOffsets[55];
					jack.setBox(drawX, drawY, 30, 55);
					if (tryHit(20, true, true)) {
						if (!flashScreen) {
							flashScreen = true;
							flashStep = 0;
							bobbing = true;
							bobTick = 0;
							bobDown = true;
						}
						if (!hitBonus) {
							hitBonus = true;
							meter -= 5;
						}
					}
					// This hit frame lasts one tick; the next call ends the kick and gives control
					// back with inputMode 1.
					phase = 3;
					break;
				case 3:
					attacking = false;
					kicking = false;
					busy = false;
					hitBonus = false;
					phase = 0;
					canvas.inputMode = 1;
					break;
				default:
					break;
				}
			} else if (jumping) {
				// Jump: rise 5 px for two ticks, hang two ticks, then fall 5 px for two ticks
				// while moving 10 px a tick and hitting. Net rise is 0 and net travel 20 px.
				// groundY does not change meanwhile because clampCamera skips it while jumping.
				switch (phase) {
				case 0:
					pose = 17;
					jackY -= 5;
					subTimer++;
					if (subTimer >= 2) {
						subTimer = 0;
						phase = 1;
					}
					clampCamera();
					break;
				case 1:
					pose = 18;
					subTimer++;
					if (subTimer >= 2) {
						subTimer = 0;
						phase = 2;
					}
					break;
				case 2:
					pose = 19;
					jackY += 5;
					if (facingRight) {
						drawX = jackOffsets[pose * 2] + 7;
						jackX += 10;
						checkSpawns();
						scrollBands();
					} else {
						drawX = jackOffsets[56 + pose];
						jackX -= 10;
					}

					drawY = jackOffsets[pose * 2 + 1] + 17;
					jack.setBox(drawX, drawY, 50, 30);
					// The landing hit uses depth reach 15 and knocks enemies down without the
					// kick's extra damage.
					tryHit(15, true, false);
					clampCamera();
					updateFacing();
					subTimer++;
					if (subTimer >= 2) {
						subTimer = 0;
						phase = 3;
					}
					break;
				case 3:
					pose = 0;
					jumping = false;
					attacking = false;
					busy = false;
					cameraFixed = false;
					phase = 0;
					canvas.inputMode = 1;
					break;
				default:
					break;
				}
			}
		}
	}

	// picks up items the player walks over
	private final void checkHits() {
		int i = 0;
		while (i < platformCount) {
			if (itemActive[i]) {
				int ix = itemX[i] + level.offsetX;
				int iy = itemY[i] + level.offsetY;
				int i4 = groundY + level.offsetY + jack.height - iy - 17;
				if ((i4 >= 0 && i4 <= 10) || (-i4 >= 0 && -i4 <= 10)) {
					shakeProbe.setBox(3, 0, 24, 17);
					shakeProbe.x = ix;
					shakeProbe.y = iy;
					if (facingRight) {
						// The player's box is cut down to a 5 px strip along the feet, 5 px in
						// from each side, so only standing on the item picks it up.
						jack.setBox(jackOffsets[pose * 2],
								jack.height - 5, jack.width - 10, 5);
					} else {
						jack.setBox(jackOffsets[56 + pose] + 5,
								jack.height - 5, jack.width - 10, 5);
					}

					if (jack.collides(shakeProbe, false)) {
						itemActive[i] = false;
						switch (itemType[i]) {
						case 0:
							// Meter gain is capped at the bar's 33.
							meter += 10;
							if (meter > 33) {
								meter = 33;
							}
							break;
						case 1:
							score += 200;
							canvas.scoreDisplay.setValue(score);
							break;
						default:
							break;
						}
					}
				}
			}
			i++;
		}
	}

	/**
	 * Animates the player when no action script is running, otherwise steps the combo. Idle cycles
	 * poses 0 to 2, walking cycles 3 to 5, and a flinch plays 6 and 7 before handing control back.
	 * Nothing happens while waiting to respawn.
	 */
	public final void updateCombo() {
		if (!active) {
			return;
		}
		if (!attacking) {
			if (paused) {
				pose = (byte) (pose >= 5 ? 3 : pose + 1);
				return;
			} else if (!retreating) {
				pose = (byte) (pose >= 2 ? 0 : pose + 1);
			} else if (!dead) {
				if (pose >= 7) {
					retreating = false;
					busy = false;
					canvas.inputMode = 1;
				} else {
					pose++;
				}
			}
		} else if (hurt) {
			// The combo takes 13 ticks over phases 0 to 9 (poses 8 to 16). Phases 2 and 4 are
			// light hits at depth 10 held for two ticks. Phase 7 is a knockdown hit at depth 15,
			// also held for two ticks.
			switch (phase) {
			case 0:
				pose = 8;
				phase = 1;
				break;
			case 1:
				pose = 9;
				phase = 2;
				break;
			case 2:
				pose = 10;
				if (facingRight) {
					drawX = jackOffsets[pose * 2] + 25;
				} else {
					drawX = jackOffsets[56 + pose];
				}
				drawY = jackOffsets[pose * 2 + 1] + 9;
				jack.setBox(drawX, drawY, 28, 22);
				// Light combo hits only knock an enemy down once its health reaches 0 (see
				// tryHit).
				tryHit(10, false, false);
				subTimer++;
				if (subTimer >= 2) {
					subTimer = 0;
					phase = 3;
				}
				break;
			case 3:
				pose = 11;
				phase = 4;
				break;
			case 4:
				pose = 12;
				if (facingRight) {
					drawX = jackOffsets[pose * 2] + 25;
				} else {
					drawX = jackOffsets[56 + pose];
				}
				drawY = jackOffsets[pose * 2 + 1] + 6;
				jack.setBox(drawX, drawY, 26, 16);
				tryHit(10, false, false);
				subTimer++;
				if (subTimer >= 2) {
					subTimer = 0;
					phase = 5;
				}
				break;
			case 5:
				pose = 13;
				phase = 6;
				break;
			case 6:
				pose = 14;
				phase = 7;
				break;
			case 7:
				pose = 15;
				if (facingRight) {
					drawX = jackOffsets[pose * 2] + 20;
				} else {
					drawX = jackOffsets[56 + pose];
				}
				drawY = jackOffsets[pose * 2 + 1];
				jack.setBox(drawX, drawY, 39, 26);
				tryHit(15, true, false);
				subTimer++;
				if (subTimer >= 2) {
					subTimer = 0;
					phase = 8;
				}
				break;
			case 8:
				pose = 16;
				phase = 9;
				break;
			case 9:
				phase = 0;
				hurt = false;
				attacking = false;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Knockdown: two arcs of three ticks each carry the player 8 px a tick away from the facing
	 * direction, up 10 then down 10. That is 48 px back and no net rise. Then the player lies for
	 * 3 and 6 ticks. Platforms struck on the way are broken.
	 */
	public final void updateRecovery() {
		if (dead) {
			switch (phase) {
			case 0:
				pose = 21;
				if (facingRight) {
					jackX -= 8;
					drawX = jackOffsets[pose * 2];
				} else {
					jackX += 8;
					drawX = jackOffsets[56 + pose] + 12;
				}
				jackY -= 10;
				updateFacing();
				clampCamera();
				drawY = jackOffsets[pose * 2 + 1];
				jack.setBox(drawX, drawY, 25, 45);
				checkPlatforms(-1, jack);
				subTimer++;
				if (subTimer >= 3) {
					subTimer = 0;
					phase = 1;
				}
				break;
			case 1:
				pose = 20;
				if (facingRight) {
					jackX -= 8;
					drawX = jackOffsets[pose * 2];
				} else {
					jackX += 8;
					drawX = jackOffsets[56 + pose];
				}
				jackY += 10;
				updateFacing();
				clampCamera();
				drawY = jackOffsets[pose * 2 + 1];
				jack.setBox(drawX, drawY, 40, 40);
				checkPlatforms(-1, jack);
				subTimer++;
				if (subTimer >= 3) {
					subTimer = 0;
					phase = 2;
				}
				break;
			case 2:
				pose = 22;
				subTimer++;
				if (subTimer >= 3) {
					subTimer = 0;
					phase = 3;
				}
				break;
			case 3:
				pose = 23;
				subTimer++;
				if (subTimer >= 6) {
					subTimer = 0;
					phase = 0;
					// A life is lost only if the meter is empty once the player is down. Otherwise
					// the player stands up and control returns.
					if (meter <= 0) {
						meter = 0;
						lives--;
						retreating = false;
						busy = false;
						dead = false;
						// The lives display shows one fewer than the lives field.
						canvas.livesDisplay.setValue(lives - 1);
						if (lives <= 0) {
							canvas.won = false;
							canvas.endGame();
						} else {
							// With lives left, respawn starts: the player is inactive and the
							// blink below takes over.
							knocked = true;
							busy = true;
							active = false;
						}
					} else {
						retreating = false;
						busy = false;
						dead = false;
						phase = 0;
						cameraFixed = false;
						pose = 0;
						canvas.inputMode = 1;
					}
				}
				break;
			default:
				break;
			}
		} else if (knocked) {
			// blink while respawning
			visible = !visible;
			if (!blinking) {
				step++;
				if (step == 6) {
					step = 0;
					active = true;
					pose = 0;
					meter = 33;
					blinking = true;
					cameraFixed = false;
					canvas.inputMode = 1;
				}
			} else {
				step++;
				if (step == 10) {
					step = 0;
					knocked = false;
					busy = false;
					blinking = false;
					visible = true;
				}
			}
		}
	}

	/**
	 * Turns the world position into screen position and moves the camera. Example: scrollStart 72
	 * and jackX 200 give offsetX -128, floored at -(levelWidth - screenWidth). The vertical offset
	 * keeps the player at screen y 90 and is floored only at the bottom of the map. Afterwards the
	 * player is pushed back inside the left edge and, during a stage fight, inside the right edge.
	 */
	public final void clampCamera() {
		jackX = (jackX <= 0 ? 0 : jackX);
		jackY = jackY > (levelHeight - jack.height) ? (levelHeight - jack.height)
				: jackY;
		jack.x = jackX + level.offsetX;
		// Horizontal follow happens only while walking right with no fight or pan running.
		if (!scrolling && facingRight && jack.x >= scrollStart
				&& !scrollBack) {
			int follow = -(jackX - scrollStart);
			level.offsetX = (follow <= 0 ? follow : 0);
			int minX = -(levelWidth - GameCore.screenWidth);
			level.offsetX = (level.offsetX < minX ? minX : level.offsetX);
		}

		if (!cameraFixed) {
			level.offsetY = -(jackY - scrollEnd);
			int minY = -(levelHeight - GameCore.screenHeight);
			level.offsetY = (level.offsetY < minY ? minY : level.offsetY);
		}

		jack.x = jackX + level.offsetX;
		jack.y = jackY + level.offsetY;

		// Keeps the player from walking off the left of the screen by moving the world x to the
		// camera edge.
		if (jack.x <= 0) {
			jackX = -level.offsetX;
			jack.x = jackX + level.offsetX;
		}

		if (scrolling && jack.x >= GameCore.screenWidth - jack.width) {
			jackX = (GameCore.screenWidth - jack.width) - level.offsetX;
			jack.x = jackX + level.offsetX;
		}

		// Jumps and knockdowns keep the floor line fixed, so shadows and depth checks use the
		// floor.
		if (!jumping && !dead) {
			groundY = jackY;
		}
	}

	/**
	 * After a stage is cleared, pans the camera right 12 px per call toward where follow would put
	 * it. From -300 toward -340: -312, -324, -336, then clamped to -340, and the following call
	 * ends the pan. Each step checks spawns so the next stage and platforms can trigger.
	 */
	public final void scrollToStart() {
		if (scrollBack) {
			int follow = -(jackX - scrollStart);
			scrollMin = (follow <= 0 ? follow : 0);
			int minX = -(levelWidth - GameCore.screenWidth);
			scrollMin = (scrollMin < minX ? minX : scrollMin);
			if (level.offsetX > scrollMin) {
				level.offsetX -= 12;
				if (level.offsetX < scrollMin) {
					level.offsetX = scrollMin;
				}
				jack.x = jackX + level.offsetX;
				checkSpawns();
			} else {
				scrollBack = false;
			}
		}
	}

	/**
	 * Starts the current stage's fight once the player's world x reaches its trigger: the camera
	 * locks, the start overlay blinks and the first wave spawns. It also turns platforms on when
	 * they come within the view plus a 35 px margin on the left, and off when they leave it.
	 */
	public final void checkSpawns() {
		if (!scrolling && !stageDone[stage]
				&& jackX >= stageX[stage]
				&& stage < stageCount) {
			stageDone[stage] = true;
			scrolling = true;
			flashing = true;
			flashTick = 0;
			spawning = true;
			spawnEnemy();
		}

		int i = 0;
		while (i < platformCount) {
			int screenX = platformXs[i] + level.offsetX;
			if (screenX >= -35 && screenX <= GameCore.screenWidth) {
				if (!platformActive[i] && !platformHit[i]) {
					platformActive[i] = true;
					// On activation the stored y is rewritten as levelHeight - y - 40, a top edge
					// for the 40 px tall platform. With levelHeight 160 and a stored 20 the result
					// is 100.
					platformYs[i] = (short) (levelHeight - platformYs[i] - 40);
					platformFrame[i] = 5;
				}
			} else {
				platformActive[i] = false;
			}
			i++;
		}
	}

	/**
	 * Shakes the view 4 px down and up for six ticks (three each way, net zero), then clampCamera
	 * recomputes exact positions.
	 */
	public final void bobCamera() {
		if (bobbing) {
			jack.y = (bobDown ? jack.y + 4 : jack.y - 4);
			level.offsetY = (bobDown ? level.offsetY + 4 : level.offsetY - 4);
			bobDown = !bobDown;
			bobTick++;
			if (bobTick >= 6) {
				clampCamera();
				bobTick = 0;
				bobbing = false;
				bobDown = false;
			}
		}
	}

	/**
	 * Carries out the movement bits that updateEnemyAI set, one step per call, for enemies that
	 * are not attacking, reeling or dying. Horizontal steps also turn the enemy toward the player.
	 */
	public final void updateEnemyFlags() {
		if (!scrolling) {
			return;
		}
		int i = 0;
		while (i < enemyLimit[stage]) {
			if (enemyAlive[i] && !enemyAttacking[i] && !enemyHit[i]
					&& !enemyDying[i]) {
				int flags = enemyFlags[i];
				if ((flags & 0x400004) != 0) {
					advanceEnemyFrame(i);
					knockEnemy(i, 1);
					if (enemyX[i] > jackX) {
						enemyFacingRight[i] = false;
					} else {
						enemyFacingRight[i] = true;
					}
				} else if ((flags & 0x1000020) != 0) {
					advanceEnemyFrame(i);
					knockEnemy(i, 2);
					if (enemyX[i] > jackX) {
						enemyFacingRight[i] = false;
					} else {
						enemyFacingRight[i] = true;
					}
				}

				if ((flags & 0x100002) != 0) {
					advanceEnemyFrame(i);
					knockEnemy(i, 3);
				} else if ((flags & 0x4000040) != 0) {
					advanceEnemyFrame(i);
					// A downward step is taken only while the enemy's feet stay above the map
					// bottom. At the bottom the vertical goal counts as reached and the down bit
					// is cleared (0xfbffffbf is ~0x4000040).
					if (enemyBaseY[i]
							+ enemySprites[sheetIndex[enemyKind[i]]].tileHeight < levelHeight) {
						knockEnemy(i, 4);
					} else {
						enemyFar[i] = true;
						if (enemyNear[i]) {
							enemyNear[i] = false;
							enemyFar[i] = false;
							enemyIdle[i] = true;
						}
						enemyFlags[i] &= 0xfbffffbf;
					}
				}
			}
			i++;
		}
	}

	/**
	 * Plans idle enemies within their engage radius. Horizontally, an enemy steps until the gap to
	 * the player's sprite edge is within the sheet's cellTotal; it backs away from an attacking or
	 * kicking player. Vertically it steps until the floor lines are within enemyHitRange. Once
	 * both are lined up, resetEnemy starts an attack. Enemies out of range wander toward a random
	 * point near the player.
	 */
	public final void updateEnemyAI() {
		if (!scrolling) {
			return;
		}
		int i = 0;
		while (i < enemyLimit[stage]) {
			if (enemyAlive[i] && enemyIdle[i]) {
				if (((jackX - enemyX[i]) * (jackX - enemyX[i]))
						+ ((jackY - enemyBaseY[i]) * (jackY - enemyBaseY[i])) <= enemyRangeSq[enemyKind[i]]) {
					// close enough: approach horizontally or start an attack
					enemyFlags[i] = 0;
					loadEnemyFrame(i);
					int range = enemyHitRange[enemyKind[i]];
					int reach = enemySprites[sheetIndex[enemyKind[i]]].cellTotal;
					// The four branches cover the four facing combinations. Each measures the gap
					// from the side of the player sprite that faces the enemy.
					if (!facingRight && enemyFacingRight[i]) {
						if (jack.x + jackOffsets[56 + pose] - probeX > reach) {
							if (attacking) {
								enemyFlags[i] |= 0x400004;
							} else {
								enemyFlags[i] |= 0x1000020;
							}
						} else {
							enemyNear[i] = true;
							if (enemyFar[i]) {
								resetEnemy(i);
							}
						}
					} else if (facingRight && !enemyFacingRight[i]) {
						if (probeX - jack.x - jackOffsets[2 * pose] > reach) {
							if (attacking) {
								enemyFlags[i] |= 0x1000020;
							} else {
								enemyFlags[i] |= 0x400004;
							}
						} else {
							enemyNear[i] = true;
							if (enemyFar[i]) {
								resetEnemy(i);
							}
						}
					} else if (facingRight && enemyFacingRight[i]) {
						if (jack.x + jackOffsets[pose * 2] - probeX > reach) {
							if (kicking) {
								enemyFlags[i] |= 0x400004;
							} else {
								enemyFlags[i] |= 0x1000020;
							}
						} else {
							enemyNear[i] = true;
							if (enemyFar[i]) {
								resetEnemy(i);
							}
						}
					} else if (!facingRight && !enemyFacingRight[i]) {
						if (probeX - jack.x - jackOffsets[56 + pose] > reach) {
							if (kicking) {
								enemyFlags[i] |= 0x1000020;
							} else {
								enemyFlags[i] |= 0x400004;
							}
						} else {
							enemyNear[i] = true;
							if (enemyFar[i]) {
								resetEnemy(i);
							}
						}
					}

					int dy;
					// dy is the player's floor line minus the enemy's. A positive dy beyond range
					// means the enemy is above the player, so it steps down.
					if ((dy = groundY + level.offsetY + jack.height
							- probeBottom) > 0 && dy > range) {
						enemyFlags[i] |= 0x4000040;
					} else if (-dy > 0 && -dy > range) {
						enemyFlags[i] |= 0x100002;
					} else if (dy >= 0 && dy <= range || -dy >= 0
							&& -dy <= range) {
						enemyFar[i] = true;
						if (enemyNear[i]) {
							resetEnemy(i);
						}
					}
				} else {
					// too far: wander to a random point around the player
					enemyFlags[i] = 0;
					enemyIdle[i] = false;
					// Random radius 0..69 px and angle 0..359; the sine and cosine values are
					// scaled by 1000 and divided back to place the target around the player.
					int radius = Math.abs(random.nextInt() % 70);
					int angle = Math.abs(random.nextInt() % 360);
					enemyTargetX[i] = (short) (((radius * GameUtil
							.cosScaled(angle, 1000)) / 1000) + jackX);
					enemyTargetY[i] = (short) (((radius * GameUtil
							.sinScaled(angle, 1000)) / 1000) + jackY);

					if (enemyTargetX[i] > enemyX[i]) {
						enemyFlags[i] |= 0x1000020;
					} else {
						enemyFlags[i] |= 0x400004;
					}
					if (enemyTargetY[i] > enemyY[i]) {
						enemyFlags[i] |= 0x4000040;
					} else {
						enemyFlags[i] |= 0x100002;
					}
				}
			}
			i++;
		}
	}

	// starts a randomly chosen attack for the enemy
	private void resetEnemy(int i) {
		if (dead) {
			return;
		}
		enemyAttacking[i] = true;
		enemyFlags[i] = 0;
		enemyIdle[i] = false;
		enemyNear[i] = false;
		enemyFar[i] = false;

		switch (enemyKind[i]) {
		case 0:
			enemySub[i] = (byte) Math.abs(random.nextInt() % 2);
			break;
		case 1:
			enemySub[i] = (byte) Math.abs(random.nextInt() % 2);
			break;
		case 2:
			enemySub[i] = (byte) Math.abs(random.nextInt() % 3);
			if (enemySub[i] == 2) {
				enemyDone[i] = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Steps each living enemy's attack script or hit reaction one tick. Light strikes take 2
	 * (types 0 and 1) or 8 (type 2) from the meter and call checkEnemyDeath. Knockdown strikes
	 * take 4 or 8 and leave the life check to updateRecovery.
	 */
	public final void animateEnemies() {
		int i = 0;
		while (i < enemyLimit[stage]) {
			if (enemyAlive[i]) {
				switch (enemyKind[i]) {
				case 0:
					if (enemyAttacking[i]) {
						switch (enemySub[i]) {
						case 0:
							// Type 0 jab: frames 3, 4 (two ticks, hitting each tick), 5, then back
							// to idle, five ticks in all.
							switch (enemyStep[i]) {
							case 0:
								enemyFrame[i] = 3;
								enemyStep[i] = 1;
								break;
							case 1:
								enemyFrame[i] = 4;
								if (enemyFacingRight[i]) {
									attackProbe.setBox(26, 0, 28, 7);
								} else {
									attackProbe.setBox(0, 0, 28, 7);
								}
								if (tryAttackFrame(i, false)) {
									meter -= 2;
									checkEnemyDeath(i);
								}
								enemyTick[i]++;
								if (enemyTick[i] >= 2) {
									enemyTick[i] = 0;
									enemyStep[i] = 2;
								}
								break;
							case 2:
								enemyFrame[i] = 5;
								enemyStep[i] = 3;
								break;
							case 3:
								enemyFrame[i] = 0;
								enemyStep[i] = 0;
								enemyAttacking[i] = false;
								enemyIdle[i] = true;
								break;
							default:
								break;
							}
							break;
						case 1:
							switch (enemyStep[i]) {
							case 0:
								enemyFrame[i] = 7;
								enemyStep[i] = 1;
								break;
							case 1:
								enemyFrame[i] = 8;
								if (enemyFacingRight[i]) {
									attackProbe.setBox(23, 0, 38, 34);
								} else {
									attackProbe.setBox(0, 0, 38, 34);
								}
								if (tryAttackFrame(i, true)) {
									meter -= 4;
								}
								enemyTick[i]++;
								if (enemyTick[i] >= 2) {
									enemyTick[i] = 0;
									enemyStep[i] = 2;
								}
								break;
							case 2:
								enemyFrame[i] = 9;
								enemyStep[i] = 3;
								break;
							case 3:
								enemyFrame[i] = 10;
								enemyStep[i] = 4;
								break;
							case 4:
								enemyFrame[i] = 0;
								enemyAttacking[i] = false;
								enemyIdle[i] = true;
								enemyStep[i] = 0;
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
					} else if (enemyHit[i] && !enemyKnocked[i]) {
						// Hit reaction: frame 6 for two ticks, then idle. A knocked-down enemy is
						// handled by updateEnemyDeath instead.
						switch (enemyStep[i]) {
						case 0:
							enemyFrame[i] = 6;
							enemyTick[i]++;
							if (enemyTick[i] >= 2) {
								enemyStep[i] = 1;
								enemyTick[i] = 0;
							}
							break;
						case 1:
							enemyFrame[i] = 0;
							enemyStep[i] = 0;
							enemyHit[i] = false;
							enemyIdle[i] = true;
							break;
						default:
							break;
						}
					}
					break;
				case 1:
					if (enemyAttacking[i]) {
						switch (enemySub[i]) {
						case 0:
							// Type 1 combo: strike tests on steps 2 and 3, so one attack can land
							// twice.
							switch (enemyStep[i]) {
							case 0:
								enemyFrame[i] = 3;
								enemyStep[i] = 1;
								break;
							case 1:
								enemyFrame[i] = 4;
								enemyStep[i] = 2;
								break;
							case 2:
								enemyFrame[i] = 5;
								enemyStep[i] = 3;
								if (enemyFacingRight[i]) {
									attackProbe.setBox(23, 10, 22, 8);
								} else {
									attackProbe.setBox(0, 10, 22, 8);
								}
								if (tryAttackFrame(i, false)) {
									meter -= 2;
									checkEnemyDeath(i);
								}
								break;
							case 3:
								enemyFrame[i] = 6;
								if (enemyFacingRight[i]) {
									attackProbe.setBox(26, 8, 27, 10);
								} else {
									attackProbe.setBox(0, 8, 27, 10);
								}
								if (tryAttackFrame(i, false)) {
									meter -= 2;
									checkEnemyDeath(i);
								}
								enemyTick[i]++;
								if (enemyTick[i] >= 2) {
									enemyTick[i] = 0;
									enemyStep[i] = 4;
								}
								break;
							case 4:
								enemyFrame[i] = 0;
								enemyStep[i] = 0;
								enemyTick[i] = 0;
								enemyAttacking[i] = false;
								enemyIdle[i] = true;
								break;
							default:
								break;
							}
							break;
						case 1:
							switch (enemyStep[i]) {
							case 0:
								enemyFrame[i] = 8;
								enemyStep[i] = 1;
								break;
							case 1:
								enemyFrame[i] = 9;
								enemyStep[i] = 2;
								break;
							case 2:
								enemyFrame[i] = 10;
								if (enemyFacingRight[i]) {
									attackProbe.setBox(20, 0, 27, 31);
								} else {
									attackProbe.setBox(0, 0, 27, 31);
								}
								if (tryAttackFrame(i, true)) {
									meter -= 4;
								}
								enemyTick[i]++;
								if (enemyTick[i] >= 2) {
									enemyTick[i] = 0;
									enemyStep[i] = 3;
								}
								break;
							case 3:
								enemyFrame[i] = 11;
								enemyStep[i] = 4;
								break;
							case 4:
								enemyFrame[i] = 0;
								enemyStep[i] = 0;
								enemyTick[i] = 0;
								enemyAttacking[i] = false;
								enemyIdle[i] = true;
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
					} else if (enemyHit[i] && !enemyKnocked[i]) {
						switch (enemyStep[i]) {
						case 0:
							enemyFrame[i] = 7;
							enemyTick[i]++;
							if (enemyTick[i] >= 2) {
								enemyStep[i] = 1;
								enemyTick[i] = 0;
							}
							break;
						case 1:
							enemyFrame[i] = 0;
							enemyStep[i] = 0;
							enemyTick[i] = 0;
							enemyHit[i] = false;
							enemyDone[i] = false;
							enemyIdle[i] = true;
							break;
						default:
							break;
						}
					}
					break;

				case 2:
					if (enemyAttacking[i]) {
						switch (enemySub[i]) {
						case 0:
							switch (enemyStep[i]) {
							case 0:
								enemyFrame[i] = 5;
								enemyStep[i] = 1;
								break;
							case 1:
								enemyFrame[i] = 6;
								enemyStep[i] = 2;
								if (enemyFacingRight[i]) {
									attackProbe.setBox(22, 6, 32, 12);
								} else {
									attackProbe.setBox(0, 6, 32, 12);
								}
								if (tryAttackFrame(i, false)) {
									meter -= 8;
									checkEnemyDeath(i);
								}
								break;
							case 2:
								enemyFrame[i] = 7;
								enemyStep[i] = 3;
								break;
							case 3:
								enemyFrame[i] = 8;
								enemyStep[i] = 4;
								break;
							case 4:
								enemyFrame[i] = 0;
								enemyStep[i] = 0;
								enemyAttacking[i] = false;
								enemyIdle[i] = true;
								break;
							default:
								break;
							}
							break;
						case 1:
							switch (enemyStep[i]) {
							case 0:
								enemyFrame[i] = 11;
								enemyStep[i] = 1;
								break;
							case 1:
								enemyFrame[i] = 12;
								enemyStep[i] = 2;
								if (enemyFacingRight[i]) {
									attackProbe.setBox(20, 10, 35, 11);
								} else {
									attackProbe.setBox(0, 10, 35, 11);
								}
								if (tryAttackFrame(i, false)) {
									meter -= 8;
									checkEnemyDeath(i);
								}
								break;
							case 2:
								enemyFrame[i] = 13;
								enemyStep[i] = 3;
								break;
							case 3:
								enemyFrame[i] = 0;
								enemyStep[i] = 0;
								enemyAttacking[i] = false;
								enemyIdle[i] = true;
								break;
							default:
								break;
							}
							break;
						case 2:
							// leaping attack
							switch (enemyStep[i]) {
							// Leap: rises 5 px for three ticks, then drops 5 px and moves 10 px
							// forward for three ticks while striking. That is 30 px forward and no
							// net rise. enemyBaseY does not change, so the enemy's depth stays the
							// same.
							case 0:
								enemyFrame[i] = 14;
								enemyY[i] -= 5;
								enemyTick[i]++;
								if (enemyTick[i] >= 3) {
									enemyTick[i] = 0;
									enemyStep[i] = 1;
								}
								break;
							case 1:
								enemyFrame[i] = 15;
								enemyY[i] += 5;
								if (enemyFacingRight[i]) {
									enemyX[i] += 10;
									attackProbe.setBox(20, 31, 45, 15);
								} else {
									enemyX[i] -= 10;
									attackProbe.setBox(0, 31, 45, 15);
								}
								if (tryAttackFrame(i, true)) {
									meter -= 8;
								}
								enemyTick[i]++;
								if (enemyTick[i] >= 3) {
									enemyTick[i] = 0;
									enemyStep[i] = 2;
								}
								break;
							case 2:
								enemyFrame[i] = 0;
								enemyStep[i] = 0;
								enemyAttacking[i] = false;
								enemyDone[i] = false;
								enemyIdle[i] = true;
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
					} else if (enemyHit[i] && !enemyKnocked[i]) {
						switch (enemyStep[i]) {
						case 0:
							enemyFrame[i] = 3;
							enemyStep[i] = 1;
							break;
						case 1:
							enemyFrame[i] = 4;
							enemyStep[i] = 2;
							break;
						case 2:
							enemyFrame[i] = 0;
							enemyStep[i] = 0;
							enemyHit[i] = false;
							enemyDone[i] = false;
							enemyIdle[i] = true;
							break;
						default:
							break;
						}
					}
					break;
				default:
					break;
				}
			}
			i++;
		}
	}

	// puts the player into the knocked-down state once the meter runs out
	private final void checkEnemyDeath(int i) {
		if (meter <= 0) {
			meter = 0;
			dead = true;
			cameraFixed = true;
			phase = 0;
			subTimer = 0;
			if (enemyFacingRight[i]
					&& facingRight
					|| !enemyFacingRight[i]
					&& !facingRight) {
				facingRight = !facingRight;
			}
			canvas.inputMode = 2;
		}
	}

	/**
	 * True when none of the current stage's slots holds a living enemy.
	 */
	private final boolean allEnemiesDead() {
		int i = 0;
		while (i < enemyLimit[stage]) {
			if (enemyAlive[i]) {
				return false;
			}
			i++;
		}
		return true;
	}

	// moves the enemy one step in a direction (1 left, 2 right, 3 up, 4 down)
	private final void knockEnemy(int i7, int direction) {
		switch (direction) {
		case 1:
			if (!tryMove(i7, direction)) {
				enemyX[i7] -= kickReach[2 * enemyKind[i7]];
				break;
			}
			enemyIdle[i7] = true;
			enemyNear[i7] = false;
			enemyFar[i7] = false;
			break;
		case 2:
			if (!tryMove(i7, direction)) {
				enemyX[i7] += kickReach[2 * enemyKind[i7]];
				break;
			}
			enemyIdle[i7] = true;
			enemyNear[i7] = false;
			enemyFar[i7] = false;
			break;
		case 3:
			if (!tryMove(i7, direction)) {
				enemyY[i7] -= kickReach[2 * enemyKind[i7] + 1];
				enemyBaseY[i7] = enemyY[i7];
				break;
			}
			enemyIdle[i7] = true;
			enemyNear[i7] = false;
			enemyFar[i7] = false;
			break;
		case 4:
			if (!tryMove(i7, direction)) {
				enemyY[i7] += kickReach[2 * enemyKind[i7] + 1];
				enemyBaseY[i7] = enemyY[i7];
				break;
			}
			enemyIdle[i7] = true;
			enemyNear[i7] = false;
			enemyFar[i7] = false;
			break;
		default:
			break;
		}

		if (Math.abs(enemyX[i7] - enemyTargetX[i7]) <= 3) {
			enemyNear[i7] = true;
			if (enemyFar[i7]) {
				enemyNear[i7] = false;
				enemyFar[i7] = false;
				enemyIdle[i7] = true;
			}
			if (direction == 1) {
				enemyFlags[i7] &= ~0x400004;
			} else if (direction == 2) {
				// 0xfeffffdf is ~0x1000020, clearing the right bit.
				enemyFlags[i7] &= 0xfeffffdf;
			}
		}
		if (Math.abs(enemyY[i7] - enemyTargetY[i7]) <= 3) {
			enemyFar[i7] = true;
			if (enemyNear[i7]) {
				enemyNear[i7] = false;
				enemyFar[i7] = false;
				enemyIdle[i7] = true;
			}
			if (direction == 3) {
				enemyFlags[i7] &= ~0x100002;
				return;
			}
			if (direction == 4) {
				enemyFlags[i7] &= 0xfbffffbf;
			}
		}
	}

	/**
	 * Tests the enemy's strike box, already set by the caller, against the player's full pose
	 * frame when their floor lines differ by no more than the type's range and the player is not
	 * busy. A hit cancels the player's action and either knocks the player down or plays a flinch
	 * with input mode 3. The same strike box also breaks platforms within 10 px in depth. Returns
	 * whether the player was hit.
	 */
	private final boolean tryAttackFrame(int i, boolean knockDown) {
		boolean hit = false;
		int i2 = 0;
		loadEnemyFrame(i);
		int i4;
		if ((((i4 = (probeBottom
				- (groundY + level.offsetY + jack.height))) > 0 && i4 <= enemyHitRange[enemyKind[i]])
				|| (-i4 > 0 && -i4 <= enemyHitRange[enemyKind[i]])) && !busy) {
			attackProbe.x = probeX;
			attackProbe.y = probeY;
			if (facingRight) {
				jack.setBox(jackOffsets[pose * 2], jackOffsets[pose * 2 + 1],
						jackFrames[pose][2], jackFrames[pose][3]);
			} else {
				jack.setBox(jackOffsets[56 + pose], jackOffsets[pose * 2 + 1],
						jackFrames[pose][2], jackFrames[pose][3]);
			}
			if (attackProbe.collides(jack, false)) {
				paused = false;
				attacking = false;
				hurt = false;
				retreating = true;
				busy = true;
				if (knockDown) {
					if (enemyFacingRight[i]
							&& facingRight
							|| !enemyFacingRight[i]
							&& !facingRight) {
						facingRight = !facingRight;
					}
					dead = true;
					cameraFixed = true;
					phase = 0;
					subTimer = 0;
					canvas.inputMode = 2;
				} else {
					pose = 6;
					canvas.inputMode = 3;
				}

				if (facingRight) {
					i2 = jack.x + jackOffsets[pose * 2];
				} else {
					i2 = jack.x + jackOffsets[56 + pose];
				}

				// Target -1 attaches the effect to the player and leaves the enemy bar alone.
				spawnEffect(i2, jack.y, -1);
				hit = true;
			}
		}

		int i5 = 0;
		while (i5 < platformCount) {
			int i6;
			if (platformActive[i5] && !platformHit[i5]
					&& (((i6 = probeBottom
							- (platformYs[i5] + level.offsetY + 40)) >= 0 && i6 <= 10)
					|| (-i6 >= 0 && -i6 <= 10))) {
				shakeProbe.setBox(0, 0, 35, 40);
				shakeProbe.x = platformXs[i5] + level.offsetX;
				shakeProbe.y = platformYs[i5] + level.offsetY;
				if (attackProbe.collides(shakeProbe, false)) {
					platformHit[i5] = true;
					platformDone[i5] = true;
					platformFrame[i5] = 6;
					platformYs[i5] -= 2;
					platformXs[i5] -= 4;
					platformTick[i5] = 0;
				}
			}
			i5++;
		}

		return hit;
	}

	/**
	 * Reads one part of "/res/data/level<num>.txt" starting at levelPos. Numbers end with ',' and
	 * sections end with '*'. In order: columns and rows, two lists, four blockingBox values,
	 * platform x/y pairs, enemy types, stage triples, tileset name and tile size, then rows of
	 * tile values, and finally a marker byte. Every byte consumed is added to levelPos so the next
	 * call resumes after this part. An IOException only prints a trace, leaving partial state. A
	 * malformed number throws NumberFormatException, which the catch does not handle.
	 */
	private void loadLevel(int num) {
		InputStream inputStream = null;
		char _byte;
		int r2 = 0;
		int r3 = 0;
		int[] numlist = new int[3];
		int numCount = 0;

		inputStream = getClass().getResourceAsStream(
				"/res/data/level" + num + ".txt");
		String string = "";
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		try {
			// level size in tiles
			dataInputStream.skip(levelPos);
			// Each byte becomes one char, so the file must be single-byte text. For a header
			// "40,5,*" this gives cols 40 and rows 5.
			while ((_byte = (char) dataInputStream.readByte()) != '*') {
				this.levelPos++;
				string = "";
				while (_byte != ',') {
					string += _byte;
					_byte = (char) dataInputStream.readByte();
					this.levelPos++;
				}
				numlist[numCount] = Integer.parseInt(string);
				numCount++;
			}

			cols = (byte) numlist[0];
			rows = (byte) numlist[1];
			// Skips the two bytes after '*'. The '*' itself was read by the loop test, so levelPos
			// moves 3.
			dataInputStream.skip(2);
			this.levelPos += 3;

			// two path lists
			for (int i = 0; i < 2; i++) {
				int c2 = 0;
				while ((_byte = (char) dataInputStream.readByte()) != '*') {
					string = "";
					this.levelPos++;
					while (_byte != ',') {
						string += _byte;
						_byte = (char) dataInputStream.readByte();
						this.levelPos++;
					}
					r2 = Integer.parseInt(string);
					switch (i) {
					case 0:
						pathX[c2] = (byte) r2;
						pathCount++;
						break;
					case 1:
						blockingTiles[c2] = (byte) r2;
						blockingCount++;
						break;
					default:
						break;
					}
					c2++;
				}
				this.levelPos++;
			}

			// level grid specs
			for (int i = 0; i < 4; i++) {
				string = "";
				while ((_byte = (char) dataInputStream.readByte()) != ',') {
					string += _byte;
					this.levelPos++;
				}
				r2 = Integer.parseInt(string);
				this.blockingBox[0][i] = r2;
				this.levelPos++;
			}

			this.levelPos += 2;
			dataInputStream.skip(2);

			// platform positions (x, y pairs)
			platformCount = 0;
			int r2b = 0;
			while ((_byte = (char) dataInputStream.readByte()) != '*') {
				string = "";
				this.levelPos++;
				while (_byte != ',') {
					string += _byte;
					_byte = (char) dataInputStream.readByte();
					this.levelPos++;
				}
				r3 = Integer.parseInt(string);
				switch (r2b) {
				case 0:
					// Values alternate x, y. The count rises after each pair, so an odd trailing
					// value leaves a platform with only x written.
					platformXs[platformCount] = (short) r3;
					break;
				case 1:
					platformYs[platformCount] = (short) r3;
					break;
				default:
					break;
				}
				r2b++;
				if (r2b == 2) {
					r2b = 0;
					platformCount++;
				}
			}

			this.levelPos += 3;
			dataInputStream.skip(2);

			// enemy types
			enemyCount = 0;
			while ((_byte = (char) dataInputStream.readByte()) != '*') {
				string = "";
				this.levelPos++;
				while (_byte != ',') {
					string += _byte;
					_byte = (char) dataInputStream.readByte();
					this.levelPos++;
				}
				r3 = Integer.parseInt(string);
				enemyTypes[enemyCount] = (byte) r3;
				this.enemyCount++;
			}

			this.levelPos += 3;
			dataInputStream.skip(2);

			// stages (trigger x, enemy limit, spawn limit)
			stageCount = 0;
			r2b = 0;
			while ((_byte = (char) dataInputStream.readByte()) != '*') {
				string = "";
				this.levelPos++;
				while (_byte != ',') {
					string += _byte;
					_byte = (char) dataInputStream.readByte();
					this.levelPos++;
				}
				r3 = Integer.parseInt(string);
				switch (r2b) {
				case 0:
					stageX[stageCount] = r3;
					break;
				case 1:
					enemyLimit[stageCount] = (byte) r3;
					break;
				case 2:
					spawnLimit[stageCount] = (byte) r3;
					break;
				default:
					break;
				}
				r2b++;
				if (r2b == 3) {
					r2b = 0;
					stageCount++;
				}
			}

			this.levelPos += 3;
			dataInputStream.skip(2);

			// tileset image name
			String imgName = "";
			while ((_byte = (char) dataInputStream.readByte()) != ',') {
				imgName += _byte;
				levelPos++;
			}
			levelPos++;
			string = "";
			while ((_byte = (char) dataInputStream.readByte()) != ',') {
				string += _byte;
				this.levelPos++;
			}
			this.levelPos++;

			// width of each tile in the set
			byte tileWidth = (byte) Integer.parseInt(string);

			string = "";
			while ((_byte = (char) dataInputStream.readByte()) != ',') {
				string += _byte;
				this.levelPos++;
			}
			this.levelPos++;

			// height of each tile in the set
			byte tileHeight = (byte) Integer.parseInt(string);

			// readChar consumes two bytes, the line break ahead of the tile rows.
			dataInputStream.readChar();
			this.levelPos += 2;

			tileImage = GameUtil.loadImage("other/" + imgName);
			tileSheet = new SpriteSheet(tileImage, tileWidth, tileHeight);

			GameUtil.unloadImage("other/" + imgName);
			tileImage = null;

			level = new TileMap(tileSheet, cols, rows);

			// For example 40 columns of 24 px tiles give a 960 px wide map.
			levelWidth = (cols * tileSheet.tileWidth);
			levelHeight = (rows * tileSheet.tileHeight);

			// tile layout, one row per line
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					_byte = (char) dataInputStream.readByte();
					this.levelPos++;
					string = "";
					while (_byte != ',') {
						string += _byte;
						_byte = (char) dataInputStream.readByte();
						this.levelPos++;
					}
					r3 = Integer.parseInt(string);
					level.setCell(j, i, r3);
				}
				// Each tile row ends with a two-byte line break.
				dataInputStream.readChar();
				this.levelPos += 2;
			}

			// '#' marks a level that continues in another part
			_byte = (char) dataInputStream.readByte();
			// '#' means the part leads to a release scene, which checkLevelEnd acts on when the
			// right edge is reached.
			if (_byte == '#') {
				canvas.release = true;
			}

			dataInputStream.readChar();
			this.levelPos += 3;

			inputStream.close();
		} catch (IOException iOException) {
			iOException.printStackTrace();
		}
	}

	/**
	 * Screen x where the camera starts following and screen y where it keeps the player.
	 */
	private void setBounds(int start, int end) {
		this.scrollStart = (short) (start);
		this.scrollEnd = (short) (end);
	}

	/**
	 * Effects start at tick 3 and end on reaching 5, so each shows frames 3 and 4 for one tick
	 * each. A broken platform blinks for five ticks, then drops a random item 10 px inside its
	 * corner and frees the slot.
	 */
	public final void updateTimers() {
		for (int i = 0; i < 10; i++) {
			if (fxActive[i]) {
				fxTick[i]++;
				if (fxTick[i] >= 5) {
					fxActive[i] = false;
				}
			}
		}
		int i;
		for (i = 0; i < platformCount; i++) {
			if (platformDone[i]) {
				platformActive[i] = !platformActive[i];
				platformTick[i]++;
				if (platformTick[i] == 5) {
					platformTick[i] = 0;
					platformActive[i] = false;
					platformDone[i] = false;
					itemType[i] = (byte) Math.abs(random.nextInt() % 2);
					itemActive[i] = true;
					itemX[i] = (short) (platformXs[i] + 10);
					itemY[i] = (short) (platformYs[i] + 10);
				}
			}
		}
	}

	/**
	 * For an enemy target, shows that enemy's health bar with the black cover as wide as the
	 * damage taken. At health 20 of 33 that is 13 px, and negative health covers all 33. The
	 * effect takes the first free of ten slots, drawn 5 px above y; with all slots busy no effect
	 * appears.
	 */
	private final void spawnEffect(int x, int y, int target) {
		if (target != -1) {
			bonusActive = true;
			canvas.setSlotTime(null, 10);
			bonusType = enemyKind[target];
			barX = (short) (barEndX + 3);
			if (enemyHealth[target] < 0) {
				bonusWidth = enemyPower[bonusType];
			} else {
				bonusWidth = (short) (enemyPower[bonusType] - enemyHealth[target]);
			}
		}
		int slot = 0;
		while (slot < 10) {
			if (!fxActive[slot]) {
				fxActive[slot] = true;
				fxTick[slot] = 3;
				fxX[slot] = (short) x;
				fxY[slot] = (short) (y - 5);
				fxTarget[slot] = (byte) target;
				break;
			}
			slot++;
		}
	}

	/**
	 * In chapter 1, slides band 1 left 2 px per call with the same wrap rule as scrollBands,
	 * whether or not the player moves.
	 */
	public final void updateBossPattern() {
		if (canvas.globalChapter == 1) {
			bandFrames[1][0] = (short) (bandFrames[1][0] <= -bandWidth[1] ? bandFrames[1][2]
					+ bandWidth[1] - 2
					: bandFrames[1][0] - 2);
			bandFrames[1][1] = (short) (bandFrames[1][1] <= -bandWidth[1] ? bandFrames[1][0]
					+ bandWidth[1] - 2
					: bandFrames[1][1] - 2);
			bandFrames[1][2] = (short) (bandFrames[1][2] <= -bandWidth[1] ? bandFrames[1][1]
					+ bandWidth[1] - 2
					: bandFrames[1][2] - 2);
		}
	}

	// returns true when the player's move in the given direction is blocked
	private final boolean isBlocked(int direction) {
		jackProbe.setBox(5, jack.height - 8, jack.width - 10, 8);
		jackProbe.x = jack.x;
		jackProbe.y = jack.y;

		switch (direction) {
		case 1:
			jackProbe.x -= 4;
			break;
		case 2:
			jackProbe.x += 4;
			break;
		case 3: {
			jackProbe.y -= 2;
			int hit = jackProbe.hitTest(level, false);
			if (hit != -1) {
				return true;
			}
			break;
		}
		case 4:
			jackProbe.y += 2;
			break;
		default:
			break;
		}
		if (hitsPlatform(jackProbe)) {
			return true;
		}
		return false;
	}

	/**
	 * Each active, unbroken platform is tested with a 10 px strip at y + 25, or at y + 35 when up
	 * is the only one of the four flags checked that is held. With no flag held, the box keeps
	 * whatever it held before.
	 */
	private final boolean hitsPlatform(CollisionBox c) {
		for (int i = 0; i < platformCount; i++) {
			if (platformActive[i] && !platformHit[i]) {
				if (inputHeld[0]) {
					shakeProbe.setBox(0, 25, 35, 10);
				} else if (inputHeld[1]) {
					shakeProbe.setBox(0, 25, 35, 10);
				} else if (inputHeld[3]) {
					shakeProbe.setBox(0, 25, 35, 10);
				} else if (inputHeld[2]) {
					shakeProbe.setBox(0, 35, 35, 10);
				}
				shakeProbe.x = (platformXs[i] + level.offsetX);
				shakeProbe.y = (platformYs[i] + level.offsetY);
				if (c.collides(shakeProbe, false)) {
					return true;
				}
			}
		}
		return false;
	}

	// returns true when the enemy's move in the given direction is blocked
	private final boolean tryMove(int enemy, int axis) {
		loadEnemyFrame(enemy);
		kickProbe.setBox(0,
				(enemySprites[sheetIndex[enemyKind[enemy]]].tileHeight - 5),
				20, 5);
		kickProbe.x = probeX;
		kickProbe.y = probeY;
		switch (axis) {
		case 1:
			kickProbe.x -= kickReach[2 * enemyKind[enemy]];
			break;
		case 2:
			kickProbe.x += kickReach[2 * enemyKind[enemy]];
			break;
		case 3: {
			kickProbe.y -= kickReach[2 * enemyKind[enemy] + 1];
			int hit = kickProbe.hitTest(level, false);
			if (hit != -1) {
				return true;
			}
			break;
		}
		case 4:
			kickProbe.y += kickReach[2 * enemyKind[enemy] + 1];
			break;
		default:
			break;
		}
		if (hitsPlatform(kickProbe)) {
			resetEnemy(enemy);
			return true;
		}
		return false;
	}

	/**
	 * Tests the player's current box against each hittable enemy whose floor line is within reach.
	 * Damage per hit: a light hit is 8 - margin and knocks down only at 0 health. A knockdown hit
	 * is 10 - margin, and a kick is 20 - margin (15 - margin on a boss). A type 0 enemy at 33 has
	 * 16 left after one kick and -1 after two. Platforms within 10 px in depth are broken too.
	 * Returns whether any enemy was hit.
	 */
	private final boolean tryHit(int reach, boolean death, boolean knockBack) {
		boolean hit = false;
		for (int i = 0; i < enemyLimit[stage]; i++) {
			if (enemyAlive[i] && !enemyDone[i]) {
				loadEnemyFrame(i);
				int dy;
				if (((dy = groundY + level.offsetY + jack.height - probeBottom) >= 0 && dy <= reach)
						|| (-dy >= 0 && -dy <= reach)) {
					// The enemy body uses the sheet's tileWidth with the current frame's height,
					// so reach does not grow with wide attack frames.
					attackProbe.setBox(0, 0, enemySprites[sheetIndex[enemyKind[i]]].tileWidth, curFrames[enemyFrame[i]][3]);
					attackProbe.x = probeX;
					attackProbe.y = probeY;
					if (jack.collides(attackProbe, false)) {
						enemyHit[i] = true;
						enemyStep[i] = 0;
						enemyTick[i] = 0;
						enemyAttacking[i] = false;
						enemyIdle[i] = false;
						if (death) {
							// A knockdown turns the enemy to face the player when both face the
							// same way and the player is behind it.
							if (enemyFacingRight[i] && facingRight
									&& jackX <= enemyX[i]) {
								enemyFacingRight[i] = !enemyFacingRight[i];
							}
							if (!enemyFacingRight[i] && !facingRight
									&& jackX >= enemyX[i]) {
								enemyFacingRight[i] = !enemyFacingRight[i];
							}
							enemyKnocked[i] = true;
							enemyDone[i] = true;
							if (knockBack) {
								if (!enemyBoss[i]) {
									enemyHealth[i] -= 20
											- enemyMargin[enemyKind[i]];
								} else {
									enemyHealth[i] -= 15
											- enemyMargin[enemyKind[i]];
								}
							} else {
								enemyHealth[i] -= 10 - enemyMargin[enemyKind[i]];
							}
						} else {
							enemyHealth[i] -= 8 - enemyMargin[enemyKind[i]];
							if (enemyHealth[i] <= 0) {
								enemyKnocked[i] = true;
								enemyDone[i] = true;
							}
						}
						spawnEffect(probeX, probeY + 5, i);
						hit = true;
					}
				}
			}
		}

		int i7 = 0;
		while (i7 < platformCount) {
			int i8;
			if (platformActive[i7] && !platformHit[i7]
					&& (((i8 = groundY + level.offsetY + jack.height
							- (platformYs[i7] + level.offsetY + 40)) >= 0 && i8 <= 10)
					|| (-i8 >= 0 && -i8 <= 10))) {
				shakeProbe.setBox(0, 0, 35, 40);
				shakeProbe.x = platformXs[i7] + level.offsetX;
				shakeProbe.y = platformYs[i7] + level.offsetY;
				if (jack.collides(shakeProbe, false)) {
					platformHit[i7] = true;
					platformDone[i7] = true;
					platformFrame[i7] = 6;
					platformYs[i7] -= 2;
					platformXs[i7] -= 4;
					platformTick[i7] = 0;
				}
			}
			i7++;
		}
		return hit;
	}

	// breaks platforms hit by the box; -1 means the player, otherwise an enemy index
	private final void checkPlatforms(int enemy, CollisionBox c) {
		for (int i = 0; i < platformCount; i++) {
			if (platformActive[i] && !platformHit[i]) {
				int dy;
				if (enemy == -1) {
					dy = groundY + jack.height - (platformYs[i] + 40);
				} else {
					loadEnemyFrame(enemy);
					dy = probeBottom - (platformYs[i] + level.offsetY + 40);
					c.setBox(0, 0, curFrames[enemyFrame[enemy]][2], curFrames[enemyFrame[enemy]][3]);
					c.x = probeX;
					c.y = probeY;
				}
				if (dy >= 0 && dy <= 10 || -dy >= 0 && -dy <= 10) {
					shakeProbe.setBox(0, 0, 35, 40);
					shakeProbe.x = platformXs[i] + level.offsetX;
					shakeProbe.y = platformYs[i] + level.offsetY;
					if (c.collides(shakeProbe, false)) {
						platformHit[i] = true;
						platformDone[i] = true;
						platformFrame[i] = 6;
						platformYs[i] -= 2;
						platformXs[i] -= 4;
						platformTick[i] = 0;
					}
				}
			}
		}
	}

	// orders enemies, player, platforms and items by their bottom edge
	public final void sortDrawables() {
		short[] order = new short[51];
		drawCount = 0;
		int i = 0;
		while (i < enemyLimit[stage]) {
			if (enemyAlive[i]) {
				loadEnemyFrame(i);
				order[drawCount] = (short) probeBottom;
				drawIndex[drawCount] = (byte) i;
				drawKind[drawCount] = 1;
				drawCount++;
			}
			i++;
		}

		order[drawCount] = (short) (level.offsetY + groundY + jack.height);
		drawIndex[drawCount] = 0;
		drawKind[drawCount] = 2;
		drawCount++;

		int i2 = 0;
		while (i2 < platformCount) {
			if (platformActive[i2]) {
				order[drawCount] = (short) (platformYs[i2] + level.offsetY + 40);
				drawIndex[drawCount] = (byte) i2;
				drawKind[drawCount] = 3;
				drawCount++;
			}
			i2++;
		}

		i2 = 0;
		while (i2 < platformCount) {
			if (itemActive[i2]) {
				order[drawCount] = (short) (itemY[i2] + level.offsetY + 17);
				drawIndex[drawCount] = (byte) i2;
				drawKind[drawCount] = 4;
				drawCount++;
			}
			i2++;
		}

		i2 = 0;
		int i4 = 0;
		while (i2 < drawCount - 1) {
			i4 = (i2 + 1);
			while (i4 < drawCount) {
				// Key, kind and index are swapped together so each entry stays whole.
				if (order[i2] > order[i4]) {
					short shex = order[i2];
					order[i2] = order[i4];
					order[i4] = shex;
					byte bex = drawKind[i2];
					drawKind[i2] = drawKind[i4];
					drawKind[i4] = bex;
					bex = drawIndex[i2];
					drawIndex[i2] = drawIndex[i4];
					drawIndex[i4] = bex;
				}
				i4++;
			}
			i2++;
		}
	}

	/**
	 * Turns every idle enemy toward the player's world x.
	 */
	private final void updateFacing() {
		int i = 0;
		while (i < enemyLimit[stage]) {
			if (enemyAlive[i] && enemyIdle[i]) {
				if (enemyX[i] > jackX) {
					enemyFacingRight[i] = false;
				} else {
					enemyFacingRight[i] = true;
				}
			}
			i++;
		}
	}

	// computes the enemy's screen position and bottom edge for its current frame
	private final void loadEnemyFrame(int i) {
		switch (enemyKind[i]) {
		case 0:
			curOffsets = enemyOffsetsA;
			curFrames = enemyFramesA;
			if (enemyFacingRight[i]) {
				frameIndex = enemyFrame[i] * 2;
			} else {
				frameIndex = enemyBaseOffset[enemyKind[i]] + enemyFrame[i];
			}
			break;
		case 1:
			curOffsets = enemyOffsetsB;
			curFrames = enemyFramesB;
			if (enemyFacingRight[i]) {
				frameIndex = enemyFrame[i] * 2;
			} else {
				frameIndex = enemyBaseOffset[enemyKind[i]] + enemyFrame[i];
			}
			break;
		case 2:
			curOffsets = enemyOffsetsC;
			curFrames = enemyFramesC;
			if (enemyFacingRight[i]) {
				frameIndex = enemyFrame[i] * 2;
			} else {
				frameIndex = enemyBaseOffset[enemyKind[i]] + enemyFrame[i];
			}
			break;
		default:
			break;
		}
		probeX = (enemyX[i] + level.offsetX + curOffsets[frameIndex]);
		probeY = enemyY[i] + level.offsetY
				+ curOffsets[enemyFrame[i] * 2 + 1];
		probeBottom = enemyBaseY[i] + level.offsetY
				+ enemySprites[sheetIndex[enemyKind[i]]].tileHeight;
	}

	/**
	 * The stage overlay toggles for six ticks and stops on the seventh. The banner cycles frames 1
	 * and 2 for the same length.
	 */
	public final void updateBanners() {
		if (flashing) {
			flashTick++;
			if (flashTick >= 7) {
				flashing = false;
			} else {
				flashOn = !flashOn;
			}
		}

		if (bannerOn) {
			bannerTick++;
			if (bannerTick >= 7) {
				bannerOn = false;
			} else {
				bannerFrame = (byte) (bannerFrame >= 2 ? 1 : bannerFrame + 1);
			}
		}
	}

	/**
	 * Cycles walk frames 0, 1, 2.
	 */
	private final void advanceEnemyFrame(int i) {
		enemyFrame[i] = (byte) (enemyFrame[i] >= 2 ? 0
				: enemyFrame[i] + 1);
	}

	/**
	 * Knocked-down enemies fly back 8 px a tick for six ticks (48 px), up 24 then down 24,
	 * breaking platforms, then lie on two frames for six ticks. They stand up if health remains;
	 * otherwise they start dying. A dying enemy blinks for six ticks and frees its slot. Then a
	 * boss ends the game as a win, and any other enemy may clear the stage and refills the field.
	 */
	public final void updateEnemyDeath() {
		int i = 0;
		while (i < enemyLimit[stage]) {
			// Dying enemies come through here because enemyKnocked is cleared when dying starts.
			if (!enemyAlive[i] || !enemyKnocked[i]) {
				if (enemyDying[i]) {
					enemyVisible[i] = !enemyVisible[i];
					enemyPhase[i]++;
					if (enemyPhase[i] >= 6) {
						enemyPhase[i] = 0;
						enemyDying[i] = false;
						enemyAlive[i] = false;
						bonusActive = false;
						spawnCount--;
						if (enemyBoss[i]) {
							canvas.won = true;
							canvas.endGame();
						} else {
							// The stage is cleared only when all of its planned spawns have
							// appeared and none is still alive. Clearing starts the banner, the
							// camera pan and the next stage.
							if (spawnIndex == spawnLimit[stage]) {
								spawning = false;
								if (allEnemiesDead()) {
									spawnIndex = 0;
									spawnCount = 0;
									scrolling = false;
									bannerOn = true;
									bannerTick = 0;
									bannerFrame = 1;
									scrollBack = true;
									stage++;
								}
							}
							spawnEnemy();
						}
					}
				}
			} else {
				switch (enemyStep[i]) {
				case 0:
					enemyFrame[i] = enemyAnimSeq[((enemyKind[i]) * 4)];
					if (enemyFacingRight[i]) {
						enemyX[i] -= 8;
					} else {
						enemyX[i] += 8;
					}
					enemyY[i] -= 8;
					checkPlatforms(i, attackProbe);
					enemyTick[i]++;
					if (enemyTick[i] >= 3) {
						enemyTick[i] = 0;
						enemyStep[i] = 1;
					}
					break;
				case 1:
					enemyFrame[i] = enemyAnimSeq[((enemyKind[i]) * 4) + 1];
					if (enemyFacingRight[i]) {
						enemyX[i] -= 8;
					} else {
						enemyX[i] += 8;
					}
					enemyY[i] += 8;
					checkPlatforms(i, attackProbe);
					enemyTick[i]++;
					if (enemyTick[i] >= 3) {
						enemyTick[i] = 0;
						enemyStep[i] = 2;
					}
					break;
				case 2:
					enemyFrame[i] = enemyAnimSeq[((enemyKind[i]) * 4) + 2];
					enemyTick[i]++;
					if (enemyTick[i] >= 2) {
						enemyTick[i] = 0;
						enemyStep[i] = 3;
					}
					break;
				case 3:
					enemyFrame[i] = enemyAnimSeq[((enemyKind[i]) * 4) + 3];
					enemyTick[i]++;
					if (enemyTick[i] >= 4) {
						enemyTick[i] = 0;
						if (enemyHealth[i] <= 0) {
							enemyHit[i] = false;
							enemyKnocked[i] = false;
							enemyStep[i] = 0;
							enemyDying[i] = true;
							enemyDone[i] = true;
						} else {
							enemyStep[i] = 4;
						}
					}
					break;
				case 4:
					enemyFrame[i] = 0;
					enemyHit[i] = false;
					enemyKnocked[i] = false;
					enemyDone[i] = false;
					enemyIdle[i] = true;
					enemyStep[i] = 0;
					break;
				default:
					break;
				}
			}
			i++;
		}
	}

	/**
	 * Fills free slots until spawnCount reaches the stage's enemyLimit. Each spawn picks a random
	 * listed type; an even list index enters just off the left of the view, an odd one off the
	 * right. Each later spawn in the batch starts 5 px higher: with levelHeight 160 and tileHeight
	 * 55, the third is placed at 160 - 55 - 10 = 95.
	 */
	private final void spawnEnemy() {
		if (spawning) {
			int i = spawnCount;
			while (i < enemyLimit[stage]) {
				spawnCount++;
				spawnIndex++;

				int j = Math.abs(random.nextInt() % enemyCount);
				int k = 0;
				while (k < enemyLimit[stage]) {
					if (!enemyAlive[k]) {
						enemyAlive[k] = true;
						enemyIdle[k] = true;
						enemyVisible[k] = true;
						enemyFacingRight[k] = (j % 2) == 0;
						enemyDying[k] = false;
						enemyPhase[k] = 0;
						if (enemyFacingRight[k]) {
							// enter from the left, just offscreen
							enemyX[k] = (short) (-level.offsetX - 40);
						} else {
							// enter from the right, just offscreen
							enemyX[k] = (short) (-level.offsetX + GameCore.screenWidth);
						}
						enemyFrame[k] = 0;
						enemyKind[k] = enemyTypes[j];
						enemyY[k] = (short) ((levelHeight - enemySprites[sheetIndex[enemyKind[k]]].tileHeight) - (i * 5));
						enemyBaseY[k] = (short) (enemyY[k]);
						// From the third loaded part of chapter 3 on, every spawned enemy is
						// flagged as the boss.
						if (canvas.globalChapter >= 3 && levelTicks >= 3) {
							enemyBoss[k] = true;
						} else {
							enemyBoss[k] = false;
						}
						enemyDone[k] = false;
						enemyHealth[k] = enemyPower[enemyKind[k]];
						enemyStep[k] = 0;
						enemyTick[k] = 0;
						enemyFlags[k] = 0;
						break;
					}
					k++;
				}
				i = spawnCount;
			}
		}
	}

}
