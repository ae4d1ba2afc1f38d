/*
 * Runs one game session in which shots fired upward fill and clear 4x4 blocks on a scrolling
 * board. init builds the block sprites, board layers, player, enemies and effects in a fixed
 * order. update is called once per frame: it reads and consumes GameView's key flags, advances the
 * combo timer, enemies, bullets, scrolling and effects, and returns false to end the session.
 * paint draws the board, the HUD panels and the overlays from the same state. The board itself
 * lives in depthLayer as a grid of 8-pixel cells. setBoardCell and the block sprite helpers keep
 * boardLayer and a 4x6 grid of sprites in step with it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Holds and renders the contents of a game in progress.
 */

public class GameState{

	// Useful constants
	public static final int playHeight = GameView.panelHeight;
	/**
	 * Doubled back up below as the board clip width and as areaWidth.
	 */
	public static final int halfWidth = GameView.panelWidth>>1;
	
	// Game state variables
	public static boolean paused;
	public static boolean menuOpen;
	public static int menuIndex;
	public static boolean gameOver;
	public static boolean clearScreen;
	/**
	 * How many block types spawnBlock draws from; taken per level from GameData.blockTypeCounts.
	 */
	private int blockTypes;
	int hitCount;

	// Combo cursor and score multipliers
	private Sprite cursorSprite;
	private int comboLevel;
	private int linesCleared;
	/**
	 * Combo payout multipliers indexed by comboLevel 0..3. For example, 5 accumulated points at
	 * comboLevel 2 pay 5*4 = 20 when the combo timer runs out.
	 */
	private static final int[] comboMultipliers = { 1, 2, 4, 8 };
	/**
	 * Cursor frame sequences, indexed by comboLevel before it is incremented, so only indices 0..2
	 * are ever used.
	 */
	private static final int[][] cursorFrames = { {3,3,3,0,0}, {4,4,4,1,1}, {5,5,5,2,2} };
	public int score;
	/**
	 * Points added to linesCleared per cleared block; set in initPlayer only for levels 0, 1, 5
	 * and 10. Other levels leave it unchanged.
	 */
	private byte scoreFactor;
	/**
	 * Blocks still to clear before animatePlayer moves to the next level.
	 */
	private byte linesLeft;
	private byte level;
	/**
	 * Milliseconds between board scrolls; update recomputes it every frame.
	 */
	private long dropInterval;
	/**
	 * Milliseconds left in the current combo. It is set to 3000 plus one frame on each clear, and
	 * 0 means no combo is running.
	 */
	private long comboTimer;

	// Buffered images and sprites
	public static PixelBuffer panelImage;
	public static PixelBuffer leftPanel;
	public static PixelBuffer rightPanel;
	public static PixelBuffer sidePanel;
	public static PixelBuffer bottomPanel;
	public static PixelBuffer bottomRightPanel;
	public static Image tileImage;
	public static PixelBuffer timerBar;
	public static PixelBuffer timerBarMiddle;
	public static Image cursorImage;
	private TiledLayer floorLayer;

	// Board size
	public byte columnCount = 8;
	public byte rowCount = 12;
	public byte cellWidth = 16;
	public byte cellHeight = 14;
	public int messageHeight = 0;

	// Repaint requests
	public static boolean panelDirty;
	public static boolean boardDirty;

	// Play area shared with the enemies
	public int stackHeight;
	public int areaHeight;
	public int areaLeft;
	public int areaWidth;
	public static PixelBuffer bonusImage;
	public static PixelBuffer comboImage;
	private long bonusEndAt;
	private long fxEndAt;
	private long hitFlashEndAt;
	/**
	 * Current colour of the pulsing marker. It starts at 0 and climbs by 0x111111 to 0xFFFFFF in
	 * 15 steps, then bounces between 0xFFFFFF and 0x666666.
	 */
	private int greyColor = 0;
	private int greyDelta = 0x111111;

	// Key repeat state
	private long leftHeldSince;
	private long rightHeldSince;
	private boolean leftHeld;
	private boolean rightHeld;

	// Position of the game over wipe
	private int wipeColumn;
	private int wipeRow;

	// Board layers
	private TiledLayer depthLayer;
	/**
	 * Shadow copy of depthLayer, 16x24 and offset by (1,3) pixels, holding tile 11 wherever
	 * depthLayer has a filled tile.
	 */
	private TiledLayer boardLayer;
	private LayerManager boardManager;
	/**
	 * Cell rows scrolled since the last full block row arrived, 0..3. Block origins sit at rows
	 * 4k+scrollRows.
	 */
	private byte scrollRows;
	private long nextScrollAt;

	// 2-d maps of sprite blocks for animation
	private Sprite[][] blockSprites;
	private byte[][] blockRotations;
	public static Image blockImage;
	private LayerManager spriteLayer;

	// Player sprite and animation
	public Sprite playerSprite;
	/**
	 * Board column under the player, 0..15.
	 */
	public byte playColumn;
	/**
	 * Time of the next firing animation frame, or -1 when the player is idle.
	 */
	private long playerAnimAt;
	private static final int[] playerFrames = { 0,1,2,1 };
	Image playerImage = GameView.loadPngImage("player");
	private int playerState;

	// Shots fired by the player
	private Vector bullets;
	/**
	 * Runs parallel to bullets: entry i holds the y of bullet i as an Integer in 16.16 fixed
	 * point. Both vectors must be changed together.
	 */
	private Vector bulletPositions;
	private Image bulletImage;
	/**
	 * Block record {tile, column, row} of the lowest block in the player's column, or null when
	 * that column has none.
	 */
	private int[] activeCell;

	// Structures for particle effects
	private static Vector flashes;
	private static Vector particles;
	public static PixelBuffer digitsImage;

	// Enemy sprites
	Projectile[] enemies;
	private static final int[] bossFrames = { 0,1,2,3,4,5,6 };
	private static final int[] walkFrames = { 0,1,2,3,4,5,6,7,8,9,10 };
	private static final int[] spinFrames = { 0,1,2,3,4,5,6,7,8,9,10,11,12 };
	/**
	 * Time of the next timed enemy launch.
	 */
	private long nextLaunchAt;
	private int spawnIndex;
	/**
	 * Score at which the boss is launched next; it rises by a scoreFactor-dependent step after
	 * each launch.
	 */
	private int bossAt;

	// Animated explosion sprites
	private Vector explosions;
	private Image explosionImage;
	private long nextExplosionFrameAt;
	
	// Frees all resources held by this game
	public void release()
	{
		releaseBullets();
		releasePlayer();
		releaseExplosions();
		releaseEnemies();
		releaseBoard();
		releaseBlockSprites();
		cursorSprite = null;
	}
	
	// Sets up a new game starting at the given level
	public void init(byte startLevel)
	{
		bonusEndAt = 0L;
		fxEndAt = 0L;
		menuOpen = false;
		paused = false;
		comboLevel = 0;
		comboTimer = 0L;
		gameOver = false;
		wipeRow = 4;
		wipeColumn = 0;
		clearScreen = true;
		hitCount = 0;
		score = 0;
		hitFlashEndAt = 0L;
		// Must be set before initBoard, because spawnBlock picks types modulo blockTypes.
		blockTypes = GameData.blockTypeCounts[startLevel];
		// Runs before initBoard, since spawnBlock calls setBlockSprite, which needs spriteLayer
		// and the sprite grids.
		initBlockSprites();
		GameView.loadingStep();
		initBullets();
		GameView.loadingStep();
		// initBoard creates boardManager, which initPlayer, initEnemies and floorLayer all attach
		// to, and it sets playColumn to 8.
		initBoard();
		GameView.loadingStep();
		// initPlayer sets level, scoreFactor and dropInterval. The scroll timer, the enemies'
		// bossAt and the floor tiles below all read them, so it must come first.
		initPlayer(startLevel);
		GameView.loadingStep();
		resetScrollTimer();
		GameView.loadingStep();
		findActiveBlock();
		GameView.loadingStep();
		// -1 means no hold in progress, so the first press of either key moves at once.
		leftHeldSince = -1L;
		rightHeldSince = -1L;
		initEffects();
		GameView.loadingStep();
		panelDirty = true;
		boardDirty = true;
		cursorSprite = new Sprite(cursorImage, cursorImage.getWidth() / 3, cursorImage.getHeight() / 2);
		// Places the cursor on the right panel: the board's right edge, plus 5, plus half of one
		// timer bar middle segment.
		cursorSprite.setPosition((GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)+GameView.panelWidth+5+(timerBarMiddle.width>>1), GameView.centerY+40);
		// One block row of 32 pixels.
		stackHeight = 32;
		areaHeight = GameView.panelHeight;
		areaLeft = 0;
		areaWidth = halfWidth<<1;
		initEnemies();
		initExplosions();
		// Appended after the board layers and the player. LayerManager paints the highest index
		// first, so the floor ends up beneath everything.
		floorLayer = new TiledLayer(columnCount, rowCount, tileImage, cellWidth, cellHeight);
		boardManager.append(floorLayer);
		floorLayer.setPosition(0, 0);
		
		// Fill the floor with the level's checkered tiles
		int tile = GameData.floorTiles[level];
		for(int row=0; row<rowCount; row++)
		{
			int offset = row%2;
			if(row==columnCount+1)
			{
				tile += 6;
			}
			if(row>=columnCount+1)
			{
				offset = (offset+1)%2;
			}
			for(int column=0; column<columnCount; column++)
			{
				floorLayer.setCell(column, row, tile+offset);
				offset = (offset+1)%2;
			}
		}
	}
	
	// Draws the game's state to the screen
	public void paint(Graphics g)
	{
		if(!GameView.loading)
		{
			// Clear full screen on new game
			if(!gameOver && clearScreen)
			{
				// The one-time black fill covers any leftovers from the previous screen;
				// clearScreen is set again by init.
				g.setClip(0,0,GameView.screenWidth,GameView.screenHeight);
				g.setColor(0);
				g.fillRect(0,0,GameView.screenWidth,GameView.screenHeight);
				clearScreen=false;
			}
			
			g.setClip(0,0,GameView.screenWidth,GameView.screenHeight);
			// Board left edge: the panel centred on screen and shifted left by half the width
			// difference of the right and left panels; the same expression recurs below. The y
			// offset centres a 220-pixel layout: a 320-pixel screen gives (320-220)>>1 = 50, and
			// any height up to 220 gives 0.
			leftPanel.draw(g, 0,0,
					 (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)-leftPanel.width,
					 GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0,
					 leftPanel.width, leftPanel.height, 0, false);
			// Cleared here because the whole board is redrawn below on every paint.
			boardDirty = false;
			
			g.setClip(GameView.panelX,GameView.panelY, GameView.panelWidth, GameView.panelHeight);
			
			// Hide the player once the game is lost
			if(gameOver)
			{
				// Repeated on every game over paint; LayerManager.remove does nothing once the
				// sprite is gone.
				boardManager.remove(playerSprite);
			}
			
			// Draw the board and sprites
			boardManager.paint(g, GameView.panelX, GameView.panelY);
			
			// Once the game is lost, only the board, the wipe, the final score and the right panel
			// are drawn; sprites, the HUD and overlays are skipped.
			if(gameOver)
			{
				drawGameOver(g);
				g.setClip(0,0,GameView.screenWidth,GameView.screenHeight);
				rightPanel.draw(g,0,0,
						 (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)+GameView.panelWidth,
						 GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0,
						 rightPanel.width, rightPanel.height, 0, false);
				panelDirty = false;
				g.setClip(GameView.panelX, GameView.panelY, GameView.panelWidth, GameView.panelHeight);
				return;
			}
			
			// Slide the block sprites with the board
			spriteLayer.setViewWindow(0,-scrollRows<<3,GameView.screenWidth,GameView.screenHeight);
			spriteLayer.paint(g, GameView.panelX, GameView.panelY);
			
			// Draw the tutorial banner
			if(GameView.bannerShown)
			{
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				// Wraps the section title to the board width minus 20 pixels; each line is then
				// centred horizontally.
				GameView.bannerLines = GameView.wrapText(GameView.getTitle(GameView.sectionIndex), (halfWidth<<1)-20, g.getFont());
				GameView.bannerLineCount = (byte)GameView.bannerLines.length;
				
				if(GameView.screenHeight>300) messageHeight = 30;
				else messageHeight = 15;
				
				// Draw the text in the center of the panel with a shadow
				for(int i = 0; i<GameView.bannerLineCount; i++)
				{
					g.setColor(0);
					g.drawString(GameView.bannerLines[i], GameView.panelX+(GameView.panelWidth>>1)-(g.getFont().stringWidth(GameView.bannerLines[i])>>1),
					GameView.panelCenterY+g.getFont().getHeight()*i-messageHeight, 0);
					g.setColor(255,255,255);
					g.drawString(GameView.bannerLines[i], GameView.panelX+(GameView.panelWidth>>1)-(g.getFont().stringWidth(GameView.bannerLines[i])>>1)+1,
					GameView.panelCenterY+g.getFont().getHeight()*i-messageHeight+1, 0);
				}
			}
		
			// Flash the active block
			if(activeCell!=null)
			{
				// Searches up from the bottom row of the player's column for the lowest occupied
				// cell. The marker is drawn one row above it, or on row 0 if that is the cell.
				int testerY = 23;
				while(testerY>=0)
				{
					if(depthLayer.getCell(playColumn,testerY)==0)
					{
						testerY--;
						continue;
					}
					
					// Pulse the grey between light and dark
					if(greyDelta>0 && greyColor!=0xFFFFFF) greyColor+=greyDelta;
					else if(greyDelta<0 && greyColor!=0x666666) greyColor+=greyDelta;
					
					if(greyColor==0xFFFFFF || greyColor==0x666666) greyDelta=-greyDelta;
					
					g.setColor(greyColor);
					if(testerY>0) testerY--;
					g.fillRect((playColumn<<3)+1+(GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1),
					(testerY-2<<3)+2+(GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0)+panelImage.height,
					6, 6);
					break;
				}
			
				// Cover the block with a border, red right after a hit
				if(hitFlashEndAt>System.currentTimeMillis()) 
				{
					g.setColor(0xFF0000);
					// The row term is (activeCell[2]-4)*8 because depthLayer sits 4 rows above the
					// panel; a block at row 8 gets y offset 32. The 33x34 to 37x38 rectangles
					// surround the 32x32 block.
					g.drawRect(GameView.panelX+(activeCell[1]<<3)+depthLayer.getX()-1, GameView.panelY+(activeCell[2]-4<<3)-1, 33, 34);
					g.drawRect(GameView.panelX+(activeCell[1]<<3)+depthLayer.getX()-2, GameView.panelY+(activeCell[2]-4<<3)-2, 35, 36);
					g.setColor(0);
					g.drawRect(GameView.panelX+(activeCell[1]<<3)+depthLayer.getX()-3, GameView.panelY+(activeCell[2]-4<<3)-3, 37, 38);
				}
				else 
				{
					g.setColor(0);
					g.drawRect(GameView.panelX+(activeCell[1]<<3)+depthLayer.getX()-1, GameView.panelY+(activeCell[2]-4<<3)-1, 33, 34);
					g.setColor(-1);
					g.drawRect(GameView.panelX+(activeCell[1]<<3)+depthLayer.getX()-2, GameView.panelY+(activeCell[2]-4<<3)-2, 35, 36);
				}
				
				g.setClip(GameView.panelX, GameView.panelY, GameView.panelWidth, GameView.panelHeight);
			}
			
			g.setClip(0,0,GameView.screenWidth,GameView.screenHeight);
			rightPanel.draw(g,0,0,
					 (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)+GameView.panelWidth,
					 GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0,
					 rightPanel.width, rightPanel.height, 0, false);
					 
			// Draw the side panels on wide screens
			if(GameView.screenWidth>176)
			{
				sidePanel.draw(g,0,0,
					 (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)+GameView.panelWidth+rightPanel.width,
					 GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0,
					 sidePanel.width, sidePanel.height, 2, false);
				sidePanel.draw(g,0,0,
					 (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)-leftPanel.width-sidePanel.width,
					 GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0,
					 sidePanel.width, sidePanel.height, 0, false);
			}
					
			// Draw the extra panels on tall screens
			if(GameView.screenHeight>220)
			{
				bottomPanel.draw(g,0,0,
					 (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)-leftPanel.width-sidePanel.width,
					 (GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0)+panelImage.height+GameView.panelHeight+panelImage.height,
					 bottomPanel.width, bottomPanel.height, 0, false);
				bottomRightPanel.draw(g,0,0,
					 (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)-leftPanel.width-sidePanel.width,
					 0,
					 bottomRightPanel.width, bottomRightPanel.height, 0, false);
			}

			// Draw the corner overlays
			panelImage.draw(g, 0,0, (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1),
			GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0, 
			panelImage.width, panelImage.height,
			1, false);
			panelImage.draw(g, 0,0, (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)+(GameView.panelWidth>>1),
			GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0, 
			panelImage.width, panelImage.height,
			3, false);
			panelImage.draw(g, 0,0, (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1),
			(GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0)+panelImage.height+GameView.panelHeight, 
			panelImage.width, panelImage.height,
			0, false);
			panelImage.draw(g, 0,0, (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)+(GameView.panelWidth>>1),
			(GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0)+panelImage.height+GameView.panelHeight, 
			panelImage.width, panelImage.height,
			2, false);
	
			panelDirty = false;
			g.setClip(GameView.panelX,GameView.panelY,halfWidth<<1,GameView.panelHeight);
			
			drawEffects(g);

			g.setClip(0,0,GameView.screenWidth,GameView.screenHeight);
			
			// Display the score
			drawScore(g, ""+score, (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)+GameView.panelWidth+2,
			(GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0)+65);
			
			// Draw the combo timer
			int timerEnd;
			// timerEnd is the hidden height at the top of the bar. With comboTimer at 3000 it is 0
			// (full bar), at 1500 with a 60-pixel bar it is 30, and at 0 it equals the height, so
			// nothing is drawn.
			if((timerEnd = (int)(timerBar.height - comboTimer*timerBar.height/3000L))<0) timerEnd=0;
			
			if(timerEnd<timerBar.height) 
			{
				timerBar.draw(g, 0, timerEnd, (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)+GameView.panelWidth+5,
				GameView.centerY-3+timerEnd, timerBar.width, timerBar.height-timerEnd, 0, false);
				// Two middle segments extend the bar to the right with the same cut-off.
				for(int cells=0; cells<2; cells++)
				{
					timerBarMiddle.draw(g, 0, timerEnd, (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)+GameView.panelWidth+5+timerBar.width+cells*timerBarMiddle.width,
					GameView.centerY-3+timerEnd, timerBarMiddle.width, timerBar.height-timerEnd, 0, false);
				}
				g.setColor(16773760);
			}

			// Animate the combo cursor
			if(comboLevel>0) 
			{
				// comboLevel above 0 means at least two clears fell within one combo window.
				cursorSprite.nextFrame();
				cursorSprite.paint(g);
			}
			
			// fxEndAt is set for one second when a combo with comboLevel above 0 expires.
			if(fxEndAt>System.currentTimeMillis())
			{
				comboImage.draw(g, 0,0, 
					 (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)+GameView.halfPanelWidth-comboImage.width/2,
					 (GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0)+panelImage.height+GameView.halfPanelHeight-comboImage.height/2,
					 comboImage.width, comboImage.height, 0, false);
			}
			
			// bonusEndAt is set for one second by clearBlock when the stack is emptied.
			if(bonusEndAt>System.currentTimeMillis())
			{
				bonusImage.draw(g, 0,0, 
					 (GameView.screenWidth-GameView.panelWidth>>1)-(rightPanel.width-leftPanel.width>>1)+GameView.halfPanelWidth-bonusImage.width/2,
					 (GameView.screenHeight-220>>1>0 ? GameView.screenHeight-220>>1 : 0)+panelImage.height+GameView.halfPanelHeight-bonusImage.height/2,
					 bonusImage.width, bonusImage.height, 0, false);
			}
			
			// Paint the pause label
			if(paused && !GameView.demoMode)
			{
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.setColor(0);
				g.drawString(GameView.getSelectedLabel(GameData.pauseLabels), GameView.panelX+halfWidth+1, GameView.centerY+1, Graphics.TOP|Graphics.HCENTER);
				g.setColor(-1);
				g.drawString(GameView.getSelectedLabel(GameData.pauseLabels), GameView.panelX+halfWidth, GameView.centerY, Graphics.TOP|Graphics.HCENTER);
			}
			
			// Show the in-game menu
			if(menuOpen)
			{
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.setColor(0);
				g.drawString(GameView.getSelectedLabel(GameData.continueLabels), GameView.panelX+halfWidth+1, GameView.centerY+1-10, Graphics.TOP|Graphics.HCENTER);
				g.setColor((menuIndex==0) ? -1 : 11184810);
				g.drawString(GameView.getSelectedLabel(GameData.continueLabels), GameView.panelX+halfWidth, GameView.centerY-10, Graphics.TOP|Graphics.HCENTER);
				g.setColor(0);
				g.drawString(GameView.getSelectedLabel(GameData.quitLabels), GameView.panelX+halfWidth+1, GameView.centerY+1+10, Graphics.TOP|Graphics.HCENTER);
				g.setColor((menuIndex==1) ? -1 : 11184810);
				g.drawString(GameView.getSelectedLabel(GameData.quitLabels), GameView.panelX+halfWidth, GameView.centerY+10, Graphics.TOP|Graphics.HCENTER);
			}
		}
	}
	
	// Advances the game by one frame; returns false when the game should end
	public boolean update()
	{
		if(!paused && !menuOpen)
		{
			// Keep track of the combo timer
			if(comboTimer>GameView.gameTime)
			{
				comboTimer-=GameView.gameTime;
			}
			else
			{
				// The combo has expired
				if(comboLevel!=0) fxEndAt = System.currentTimeMillis()+1000L;
				
				// Runs on every frame with no combo active; linesCleared is then 0 and comboLevel
				// 0, so it adds nothing. Example payout: three clears at scoreFactor 2 give
				// linesCleared 6, and at comboLevel 2 the score grows by 6*4 = 24.
				score += linesCleared*comboMultipliers[comboLevel];
				linesCleared = 0;
				comboLevel = 0;
				comboTimer = 0L;
			}
			
			if(GameView.demoMode)
			{
				// In demo mode the enemies wait until frame 1100.
				if(GameView.frameCount>1100)
				{
					updateEnemies();
				}
			}
			else
			{
				updateEnemies();
			}
			updateExplosions();
			
			// stepGameOver drives the wipe; the false it returns once the wipe ends becomes
			// update's result, and the final score is then offered to the table once. The music
			// play call is repeated on every such frame.
			if(gameOver)
			{
				if(GameView.musicEnabled) GameView.soundPlayer.play(GameData.looseMusic[0], -1);
				if(stepGameOver()) return true;
				if(GameView.difficulty!=0) GameData.addScore(score);
				return false;
			}
			
			animatePlayer();
			
			// Rotate the active block
			if(GameView.upKey || GameView.numUpKey)
			{
				GameView.numUpKey = false;
				GameView.upKey = false;
				rotateActive();
			}
			
			// Fire a shot
			if(GameView.fireKey)
			{
				GameView.fireKey = false;
				fire();
			}
			
			long time = System.currentTimeMillis();
			
			// Shift to the left
			if(GameView.leftKey)
			{
				if(!leftHeld)
				{
					// First key press, reset hold timer
					leftHeld = true;
					rightHeld = false;
					rightHeldSince = -1L;
					leftHeldSince = time;
					moveLeft();
				}
				else if(leftHeldSince==-1L || time-leftHeldSince>200L)
				{
					// Key has been held long enough, repeat
					leftHeldSince = -1L;
					moveLeft();
				}
			}
			else
			{
				leftHeld = false;
			}
			
			// Shift to the right
			if(GameView.rightKey)
			{
				if(!rightHeld)
				{
					// First key press, reset hold timer
					rightHeld = true;
					leftHeld = false;
					rightHeldSince = time;
					leftHeldSince = -1L;
					moveRight();
				}
				else if(rightHeldSince==-1L || time-rightHeldSince>200L)
				{
					// Key has been held long enough, repeat
					rightHeldSince = -1L;
					moveRight();
				}
			}
			else
			{
				rightHeld = false;
			}
		}
		
		// Toggle the menu with the soft keys
		if(!paused && (GameView.leftSoftKey || GameView.rightSoftKey))
		{
			GameView.leftSoftKey = false;
			GameView.rightSoftKey = false;
			menuOpen = !menuOpen;
			menuIndex = 0;
			if(!menuOpen)
			{
				boardDirty = true;
			}
		}
		
		// Toggle pause
		if(!menuOpen && GameView.pauseKey && !GameView.demoMode)
		{
			GameView.pauseKey = false;
			paused = !paused;
			if(!paused)
			{
				boardDirty = true;
			}
		}
		
		// Navigate the menu
		if(menuOpen && (GameView.downKey || GameView.numDownKey))
		{
			GameView.numDownKey = false;
			GameView.downKey = false;
			menuIndex = (menuIndex+1)%2;
		}
		else if(menuOpen && (GameView.upKey || GameView.numUpKey))
		{
			GameView.numUpKey = false;
			GameView.upKey = false;
			if(menuIndex>0)
			{
				menuIndex--;
			}
		}
		else if(menuOpen && GameView.fireKey)
		{
			GameView.fireKey = false;
			// Choosing the second entry ends the session by returning false.
			if(menuIndex==1)
			{
				return false;
			}
			menuOpen = false;
			boardDirty = true;
		}
		
		if(!paused && !menuOpen)
		{
			updateBullets();
		}
		// Called even while paused. It will not scroll then, but it still pushes nextScrollAt
		// forward, so the board does not jump on resume.
		scrollIfDue();
		if(!paused && !menuOpen)
		{
			updateEffects();
		}
		
		// Scroll faster while the stack is low
		if(stackHeight/8<3)
		{
			dropInterval = 200L;
		}
		else
		{
			dropInterval = GameData.levelDelays[level];
		}
		return true;
	}
	
	// Fills the board row by row after the game is lost; returns false when done
	private boolean stepGameOver()
	{
		// Ends after the last row pair, or early on a skip request once the first pair (rows 4-5)
		// has begun.
		if(GameView.skipRequested && wipeRow>5 || wipeRow>24)
		{
			return false;
		}
		// Row pairs alternate direction by wipeRow/2 parity: rows 4-5 go right, rows 6-7 start at
		// column 14 and go left, rows 8-9 start at 0, and so on.
		if(wipeColumn>=16 && wipeRow/2%2==0)
		{
			wipeRow += 2;
			wipeColumn = 14;
		}
		else if(wipeColumn<0 && wipeRow/2%2==1)
		{
			wipeRow += 2;
			wipeColumn = 0;
		}
		// Rows up to 25 are in range because depthLayer has 26 rows; setBoardCell never writes
		// tile 12 into the 24-row boardLayer.
		if(wipeColumn<16 && wipeRow<26) setBoardCell(wipeColumn, wipeRow, 12);
		if(wipeColumn+1<16 && wipeRow<26) setBoardCell(wipeColumn+1, wipeRow, 12);
		if(wipeColumn+1<16 && wipeRow+1<26) setBoardCell(wipeColumn+1, wipeRow+1, 12);
		if(wipeColumn<16 && wipeRow+1<26) setBoardCell(wipeColumn, wipeRow+1, 12);
		
		// Snake left and right on alternate row pairs
		if(wipeRow/2%2==0)
		{
			wipeColumn += 2;
		}
		else
		{
			wipeColumn -= 2;
		}
		return true;
	}
	
	// Draws the final score (or high score) of this game session
	private void drawGameOver(Graphics g)
	{
		String label;
		// With difficulty 0, scores are never offered to GameData.addScore. Otherwise a score that
		// ties or beats the top score, as addScore counts it, picks the high-score label.
		if(GameView.difficulty!=0)
		{
			if(score>=GameData.highScore) label = GameView.getSelectedLabel(GameData.highScoreLabels);
			else label = GameView.getSelectedLabel(GameData.scoreLabels);
		}
		else
		{
			label = GameView.getSelectedLabel(GameData.scoreLabels);
		}
		
		// Draw the label and score to the screen
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor(0);
		g.drawString(label, GameView.panelX+halfWidth+1, GameView.centerY+1-8, Graphics.TOP|Graphics.HCENTER);
		g.setColor(-1);
		g.drawString(label, GameView.panelX+halfWidth, GameView.centerY-8, Graphics.TOP|Graphics.HCENTER);
		g.setColor(0);
		g.drawString(""+score, GameView.panelX+halfWidth+1, GameView.centerY+1+8, Graphics.TOP|Graphics.HCENTER);
		g.setColor(-1);
		g.drawString(""+score, GameView.panelX+halfWidth, GameView.centerY+8, Graphics.TOP|Graphics.HCENTER);
	}
	
	// Removes the 4x4 block at the given cell and awards a bonus for an emptied row
	private void clearBlock(int x, int y)
	{
		for(int column=0; column<4; column++)
		{
			for(int row=0; row<4; row++)
			{
				setBoardCell(x+column, y+row, 0);
			}
		}
		// The sprite row is derived from y and scrollRows, so this must run before any scroll
		// changes scrollRows.
		removeBlockSprite(x, y);
		findActiveBlock();
		// The flash uses panel pixels, (y-4)*8 because of the depthLayer offset, and grows from 32
		// to 48 pixels wide.
		addFlash(x<<3, y-4<<3, 32, 32, 48);
		boardDirty = true;
		
		// The row counts as empty when none of the four blocks across row y has a tile.
		boolean rowEmpty = true;
		for(int column=0; column<16; column+=4)
		{
			if(getBlockAt(column, y)[0]!=0)
			{
				rowEmpty = false;
				break;
			}
		}
		if(rowEmpty)
		{
			// An empty row with stackHeight already at 0 or below still lowers it by 32 but earns
			// no bonus. The bonus of 10 is paid once per second at most, when this clear brings
			// the stack from above 0 to 0 or below, e.g. 32 to 0.
			if(stackHeight<=0)
			{
				rowEmpty = false;
			}
			stackHeight -= 32;
			if(bonusEndAt<System.currentTimeMillis() && stackHeight<=0 && rowEmpty)
			{
				score += 10;
				bonusEndAt = System.currentTimeMillis()+1000L;
			}
		}
	}
	
	// Clears every block in the lowest occupied row
	public void clearLowestRow()
	{
		int lowest = 0;
		boolean found = false;
		// Scans from the bottom row upward; any non-zero tile counts here, including 12.
		for(int row=23; row>=0 && !found; row--)
		{
			for(int column=0; column<16 && !found; column++)
			{
				if(depthLayer.getCell(column, row)!=0)
				{
					found = true;
					lowest = row;
				}
			}
		}
		if(found)
		{
			// Clears every non-empty block whose column group meets the lowest occupied row.
			for(int column=0; column<16; column+=4)
			{
				int[] block;
				if((block = getBlockAt(column, lowest))[0]!=0)
				{
					clearBlock(block[1], block[2]);
				}
			}
		}
	}
	
	private void resetScrollTimer()
	{
		nextScrollAt = System.currentTimeMillis()+dropInterval;
	}
	
	// Moves the board down one row when the drop interval has passed
	private void scrollIfDue()
	{
		if(System.currentTimeMillis()>nextScrollAt)
		{
			if(!paused && !menuOpen)
			{
				scrollDown();
				// Puts the layers back at the initial offset after the row shift.
				setBoardPosition(0, -32);
			}
			nextScrollAt = System.currentTimeMillis()+dropInterval;
		}
	}
	
	// Shifts all cells down one row and spawns new blocks every four rows
	private boolean scrollDown()
	{
		// A filled bottom row blocks the scroll entirely. A filled row 22 ends the game, but that
		// scroll still happens.
		for(int column=0; column<16; column++)
		{
			if(depthLayer.getCell(column, 23)!=0)
			{
				return false;
			}
			if(depthLayer.getCell(column, 22)!=0)
			{
				gameOver = true;
			}
		}
		// Copies from the bottom up so every row is read before it is overwritten.
		for(int row=23; row>0; row--)
		{
			for(int column=0; column<16; column++)
			{
				setBoardCell(column, row, depthLayer.getCell(column, row-1));
			}
		}
		depthLayer.fillCells(0, 0, 16, 1, 0);
		scrollRows++;
		findActiveBlock();
		// After four cell rows a whole block row has entered. Sprites move down a block and a new
		// row of four blocks is spawned at row 0; scrollRows is reset first so the new blocks get
		// grid row 0.
		if(scrollRows==4)
		{
			scrollRows = 0;
			shiftBlockSprites();
			for(int column=0; column<16; column+=4)
			{
				spawnBlock(column, 0);
			}
		}
		// One cell row of stack height in pixels.
		stackHeight += 8;
		boardDirty = true;
		return true;
	}
	
	// Places a block of the given type with its corner at the given cell
	private void placeBlock(int x, int y, int type)
	{
		int column = x;
		int row = y;
		// Writes the 16-entry shape row-major: cells 0-3 form the top row and each fourth cell
		// wraps back to column x.
		for(int cell=0; cell<16; cell++)
		{
			setBoardCell(column, row, GameData.shapeMasks[type][cell]);
			column++;
			if((cell+1)%4==0)
			{
				column = x;
				row++;
			}
		}
		setBlockSprite(x, y, type);
	}
	
	// Places a random block that differs in color from its neighbours where possible
	private void spawnBlock(int x, int y)
	{
		int column = x;
		int row = y;
		int rightType = -1;
		int belowType = -1;
		int leftType = -1;
		// Neighbour types are tile-1, so a missing or empty neighbour gives -1. Since -1%4 is -1
		// in Java, such a neighbour never matches a type.
		if(column>=4)
		{
			int[] block;
			leftType = (block = getBlockAt(column-4, row))==null ? -1 : block[0]-1;
		}
		if(row<20)
		{
			int[] block;
			belowType = (block = getBlockAt(column, row+4))==null ? -1 : block[0]-1;
		}
		if(column<12)
		{
			int[] block;
			rightType = (block = getBlockAt(column+4, row))==null ? -1 : block[0]-1;
		}
		// Rerolls up to 10 times while the type matches a neighbour modulo 4, so types 1 and 5
		// count as the same colour. After 10 tries the last roll is kept even if it matches.
		int type = GameData.randomBits()%blockTypes;
		int attempts = 0;
		for(; (type%4==leftType%4 || type%4==belowType%4 || type%4==rightType%4) && attempts<10; type = GameData.randomBits()%blockTypes, attempts++) {}
		for(int cell=0; cell<16; cell++)
		{
			setBoardCell(column, row, GameData.shapeMasks[type][cell]);
			column++;
			if((cell+1)%4==0)
			{
				column = x;
				row++;
			}
		}
		setBlockSprite(x, y, type);
	}
	
	private void initBlockSprites()
	{
		spriteLayer = new LayerManager();
		// Six block rows cover the 24 visible-and-hidden cell rows; four block columns cover the
		// 16 cell columns.
		blockSprites = new Sprite[4][6];
		blockRotations = new byte[4][6];
		for(int row=0; row<6; row++)
		{
			for(int column=0; column<4; column++)
			{
				blockSprites[column][row] = null;
				blockRotations[column][row] = 0;
			}
		}
	}
	
	private void releaseBlockSprites()
	{
		spriteLayer = null;
		blockSprites = null;
		blockRotations = null;
	}
	
	// Moves all block sprites down one block row
	private void shiftBlockSprites()
	{
		// Moves from the bottom row up so nothing is overwritten before being copied. The previous
		// row-5 entry is dropped from the grid.
		for(int row=5; row>0; row--)
		{
			for(int column=0; column<4; column++)
			{
				blockSprites[column][row] = blockSprites[column][row-1];
				blockRotations[column][row] = blockRotations[column][row-1];
				if(blockSprites[column][row]!=null)
				{
					blockSprites[column][row].move(0, 32);
				}
			}
		}
		for(int column=0; column<4; column++)
		{
			blockSprites[column][0] = null;
			blockRotations[column][0] = 0;
		}
	}
	
	// Turns the sprite of the active block a quarter turn
	private void rotateActiveSprite()
	{
		// The grid row comes from the block's row minus scrollRows, matching setBlockSprite.
		int column = activeCell[1]/4;
		int row = (activeCell[2]-scrollRows)/4;
		blockRotations[column][row]++;
		blockRotations[column][row] %= 4;
		// Each quarter turn also nudges the sprite by 1 pixel. Cumulative offsets are (-1,0),
		// (-1,-1), (0,-1) and back to (0,0) for rotations 1, 2, 3 and 0; setBlockSprite undoes
		// them.
		switch(blockRotations[column][row])
		{
			case 0:
				blockSprites[column][row].setTransform(Sprite.TRANS_NONE);
				blockSprites[column][row].move(0, 1);
				return;
			case 1:
				blockSprites[column][row].setTransform(Sprite.TRANS_ROT90);
				blockSprites[column][row].move(-1, 0);
				return;
			case 2:
				blockSprites[column][row].setTransform(Sprite.TRANS_ROT180);
				blockSprites[column][row].move(0, -1);
				return;
			case 3:
				blockSprites[column][row].setTransform(Sprite.TRANS_ROT270);
				blockSprites[column][row].move(1, 0);
				break;
			default:
				break;
		}
	}
	
	// Creates the sprite for a block, or resets its rotation if it exists
	private void setBlockSprite(int x, int y, int type)
	{
		int column = x/4;
		int row = (y-scrollRows)/4;
		if(blockSprites[column][row]==null)
		{
			blockRotations[column][row] = 0;
			blockSprites[column][row] = new Sprite(blockImage, 32, 32);
			blockSprites[column][row].setFrame(type);
			// Subtracting scrollRows here offsets the view window shift in paint. For y=6 and
			// scrollRows=2 the sprite sits at 0 and is drawn 16 pixels down, which is where
			// depthLayer row 6 appears, (6-4)*8.
			blockSprites[column][row].setPosition(x<<3, y-4-scrollRows<<3);
			blockSprites[column][row].defineReferencePixel(16, 16);
			spriteLayer.append(blockSprites[column][row]);
			return;
		}
		// An existing sprite is reused: the transform is reset and the rotation's cumulative nudge
		// is reversed.
		switch(blockRotations[column][row])
		{
			case 1:
				blockSprites[column][row].setTransform(Sprite.TRANS_NONE);
				blockSprites[column][row].move(1, 0);
				break;
			case 2:
				blockSprites[column][row].setTransform(Sprite.TRANS_NONE);
				blockSprites[column][row].move(1, 1);
				break;
			case 3:
				blockSprites[column][row].setTransform(Sprite.TRANS_NONE);
				blockSprites[column][row].move(0, 1);
				break;
			default:
				break;
		}
		blockRotations[column][row] = 0;
	}
	
	private void removeBlockSprite(int x, int y)
	{
		int column = x/4;
		int row = (y-scrollRows)/4;
		// Resets the rotation even when no sprite is present, so a later setBlockSprite starts
		// unrotated.
		blockRotations[column][row] = 0;
		if(blockSprites[column][row]!=null)
		{
			spriteLayer.remove(blockSprites[column][row]);
			blockSprites[column][row] = null;
		}
	}
	
	public Sprite getPlayerSprite()
	{
		return playerSprite;
	}
	
	// Sets up the player sprite and the level settings
	private void initPlayer(byte level)
	{
		Image image = GameView.loadPngImage("player");
		this.level = level;
		switch(level)
		{
			case 0:
				scoreFactor = 1;
				break;
			case 1:
				scoreFactor = 1;
				break;
			case 5:
				scoreFactor = 2;
				break;
			case 10:
				scoreFactor = 4;
				break;
			default:
				break;
		}
		dropInterval = GameData.levelDelays[this.level];
		linesLeft = GameData.thresholds[this.level];
		// The player image stacks three frames vertically; the sequence 0,1,2,1 gives the firing
		// animation.
		playerSprite = new Sprite(image, image.getWidth(), image.getHeight()/3);
		playerSprite.setFrameSequence(playerFrames);
		boardManager.append(playerSprite);
		// Centres the sprite on the 8-pixel column: column*8 plus 4, minus half the sprite width.
		// It stands 1 pixel above the panel's bottom edge.
		playerSprite.setPosition((playColumn<<3)-(playerSprite.getWidth()>>1)+4, GameView.panelHeight-playerSprite.getHeight()-1);
		playerAnimAt = -1L;
		playerState = 0;
	}
	
	private void releasePlayer()
	{
		playerSprite = null;
	}
	
	// Runs the firing animation and advances the level when enough blocks were cleared
	private void animatePlayer()
	{
		// getFrame returns the sequence index, so after fire sets index 1 the animation steps 2,
		// 3, 0 at 40 ms intervals and then stops.
		if(playerAnimAt!=-1L)
		{
			if(System.currentTimeMillis()>playerAnimAt)
			{
				playerSprite.nextFrame();
				boardDirty = true;
				if(playerSprite.getFrame()==0)
				{
					playerAnimAt = -1L;
				}
				else
				{
					playerAnimAt = System.currentTimeMillis()+40L;
				}
			}
			// The level check runs only while a firing animation is pending, and a clear only
			// happens after firing. The new level's floor, block types, scroll speed and clear
			// quota replace the old ones.
			if(linesLeft==0)
			{
				level++;
				int tile = GameData.floorTiles[level];
				for(int row=0; row<rowCount; row++)
				{
					int offset = row%2;
					if(row==columnCount+1)
					{
						tile += 6;
					}
					if(row>=columnCount+1)
					{
						offset = (offset+1)%2;
					}
					for(int column=0; column<columnCount; column++)
					{
						floorLayer.setCell(column, row, tile+offset);
						offset = (offset+1)%2;
					}
				}
				blockTypes = GameData.blockTypeCounts[level];
				dropInterval = GameData.levelDelays[level];
				linesLeft = GameData.thresholds[level];
			}
		}
	}
	
	private void moveLeft()
	{
		if(playColumn>0)
		{
			playerSprite.move(-8, 0);
			playColumn--;
			// Landing on column 3, 7 or 11 means the player entered a new block column, so the
			// active block is looked up again.
			if(playColumn%4==3)
			{
				findActiveBlock();
			}
			boardDirty = true;
		}
	}
	
	private void moveRight()
	{
		if(playColumn<15)
		{
			playerSprite.move(8, 0);
			playColumn++;
			// Landing on column 4, 8 or 12 means the player entered a new block column.
			if(playColumn%4==0)
			{
				findActiveBlock();
			}
			boardDirty = true;
		}
	}
	
	private void fire()
	{
		addBullet(playColumn);
		// Starts the firing animation that animatePlayer runs.
		playerSprite.setFrame(1);
		boardDirty = true;
		playerAnimAt = System.currentTimeMillis()+40L;
	}
	
	// Rotates the active block when no shot is in flight
	private void rotateActive()
	{
		// Rotation is refused while any shot is in flight or when the player's column has no
		// block.
		if(bullets.isEmpty() && activeCell!=null)
		{
			int[][] cells = new int[4][4];
			for(int i = 0; i<4; i++)
			{
				for(int j = 0; j<4; j++)
				{
					cells[i][j] = depthLayer.getCell(activeCell[1]+i, activeCell[2]+j);
				}
			}
			for(int i = 0; i<4; i++)
			{
				for(int j = 0; j<4; j++)
				{
					// new[i][j] = old[j][3-i] turns the block a quarter turn clockwise: the
					// top-left cell goes to the top-right and the bottom-left to the top-left.
					// This matches TRANS_ROT90 in rotateActiveSprite.
					setBoardCell(activeCell[1]+i, activeCell[2]+j, cells[j][3-i]);
				}
			}
			rotateActiveSprite();
			boardDirty = true;
		}
	}
	
	// Creates the board layers and the first two rows of blocks
	private void initBoard()
	{
		Image image = GameView.loadPngImage("blocks");
		// Both layers use the same 8x8 tile image. depthLayer gets two extra rows so the game over
		// wipe can reach row 25.
		boardLayer = new TiledLayer(16, 24, image, 8, 8);
		depthLayer = new TiledLayer(16, 26, image, 8, 8);
		setBoardPosition(0, -32);
		boardManager = new LayerManager();
		boardManager.append(depthLayer);
		boardManager.append(boardLayer);
		scrollRows = 0;
		// The lower row of blocks is spawned first, so the upper blocks can compare against it as
		// their below neighbours.
		for(int column=0; column<16; column+=4)
		{
			spawnBlock(column, 4);
		}
		for(int column=0; column<16; column+=4)
		{
			spawnBlock(column, 0);
		}
		playColumn = 8;
	}
	
	private void releaseBoard()
	{
		boardManager = null;
		depthLayer = null;
	}
	
	public Vector getBullets()
	{
		return bullets;
	}
	
	public void removeBullet(int index)
	{
		// Indexes beyond the list are ignored; the sprite and its position entry are removed
		// together to keep the vectors aligned.
		if(index<bullets.size())
		{
			boardManager.remove((Sprite)bullets.elementAt(index));
			bullets.removeElementAt(index);
			bulletPositions.removeElementAt(index);
		}
	}
	
	private void initBullets()
	{
		bulletImage = GameView.loadPngImage("block");
		bullets = new Vector<>();
		bulletPositions = new Vector<>();
	}
	
	private void releaseBullets()
	{
		bulletImage = null;
		bullets = null;
		bulletPositions = null;
	}
	
	private void addBullet(int column)
	{
		Sprite sprite = new Sprite(bulletImage);
		bullets.addElement(sprite);
		// Start height 152 in 16.16 fixed point
		bulletPositions.addElement(new Integer(9961472));
		// Inserted at index 0, so the shot is painted above every other layer.
		boardManager.insert(sprite, 0);
		sprite.setPosition(column<<3, 152);
	}
	
	// Moves the shots up and handles their hits on blocks
	private void updateBullets()
	{
		for(int i = 0; i<bullets.size(); i++)
		{
			// Distance for this frame in 16.16 fixed point, at 150 pixels per second
			int step;
			// 9830400 is 150<<16, so step = gameTime*150/1000 pixels in 16.16. For example, 40 ms
			// gives 393216, or 6 pixels. From about 219 ms the product passes the int range and
			// can wrap negative; such a step falls back to 983040, or 15 pixels.
			if((step = GameView.gameTime*9830400/1000)>>16<0)
			{
				step = 983040;
			}
			Sprite sprite = (Sprite)bullets.elementAt(i);
			int position = (Integer)bulletPositions.elementAt(i);
			int x = sprite.getX();
			int y = sprite.getY();
			boolean hit = false;
			// Converts the sprite's panel y to a depthLayer row by adding the 4 hidden rows: y=152
			// gives row 23.
			int startRow = (y+32)/8;
			int column = x/8;
			// Row the shot will reach this frame. Every row from startRow up to it is tested, so a
			// fast shot cannot skip a cell. For example, from 152 with a 6-pixel step the new y is
			// 146, which gives row 18+4 = 22.
			int endRow = (position-step>>16)/8+4;
			if(startRow>=0)
			{
				for(int row = startRow; row>=endRow && row>=0; row--)
				{
					if(depthLayer.getCell(column, row)!=0 && depthLayer.getCell(column, row)!=12)
					{
						hit = true;
						boardManager.remove(sprite);
						bullets.removeElementAt(i);
						bulletPositions.removeElementAt(i);
						i--;
						int[] block;
						// The shot stops at the first filled cell; the block looked up is the one
						// containing the cell just below it.
						if((block = getBlockAt(column, row+1))!=null)
						{
							if(block[0]!=0 && block[0]!=12)
							{
								// Fill the gap below the block with its color
								setBoardCell(column, row+1, block[0]);
								// The block clears only when all 16 of its cells hold a tile other
								// than 0 and 12.
								boolean full = true;
								for(int dx = 0; dx<4 && full; dx++)
								{
									for(int dy = 0; dy<4 && full; dy++)
									{
										int cell = depthLayer.getCell(block[1]+dx, block[2]+dy);
										full = cell!=0 && cell!=12;
									}
								}
								if(full)
								{
									if(GameView.soundEnabled)
									{
										GameView.soundPlayer.play(GameData.completeSound[0], 0);
									}
									if(linesLeft>0)
									{
										linesLeft--;
									}
									linesCleared += scoreFactor;
									// A clear while the previous combo is still running raises
									// comboLevel, up to 3.
									if(comboTimer!=0L && comboLevel<3)
									{
										cursorSprite.setFrameSequence(cursorFrames[comboLevel]);
										comboLevel++;
									}
									// The extra frame covers the subtraction update makes on this
									// same frame, leaving a full 3000 ms.
									comboTimer = 3000L+GameView.gameTime;
									clearBlock(block[1], block[2]);
								}
								break;
							}
							
							// The shot hit an empty block space, add a new block below the hit one
							if(block[2]>=4)
							{
								if(GameView.soundEnabled)
								{
									GameView.soundPlayer.play(GameData.fillSound[0], 0);
								}
								hitFlashEndAt = System.currentTimeMillis()+500L;
								placeBlock(block[1], block[2]-4, depthLayer.getCell(column, row)-1);
								boardDirty = true;
								// Four particles rise above the placed block, two cell rows higher
								// in panel pixels; their speeds are in pixels per second.
								addParticle(block[1]<<3, block[2]-4-2<<3, 6, 6, 0, 50, 16195831, 1);
								addParticle(block[1]+1<<3, block[2]-4-2<<3, 6, 6, 0, 80, 2213879, 1);
								addParticle(block[1]+2<<3, block[2]-4-2<<3, 6, 6, 0, 40, 1111824, 1);
								addParticle(block[1]+3<<3, block[2]-4-2<<3, 6, 6, 0, 90, 16250657, 1);
								if(GameView.vibrationEnabled)
								{
									Display.getDisplay(GameView.midlet).vibrate(500);
								}
							}
							break;
						}
					}
				}
			}
			if(!hit)
			{
				// A shot flying past -32, the top of depthLayer, is removed. Entry i is rewritten
				// in place so it stays aligned with bullets.
				if(position-step>>16>=-32 && startRow>=0)
				{
					sprite.setPosition(x, position-step>>16);
					bulletPositions.setElementAt(new Integer(position-step), i);
				}
				else
				{
					boardManager.remove(sprite);
					bullets.removeElementAt(i);
					bulletPositions.removeElementAt(i);
					i--;
				}
			}
			boardDirty = true;
		}
	}
	
	// Finds the lowest block in the player's column
	private int[] findActiveBlock()
	{
		int[] block = null;
		// Checks one block per step, from the bottom block row up, stopping at the first with a
		// tile. If none has one, block holds the last, empty lookup rather than null.
		for(int row = 23; row>=0 && ((block = getBlockAt(playColumn, row))[0]==0 || block[0]==12); row -= 4) {}
		// Finding a block also drops any red hit border left from the previous one.
		if(block[0]!=0 && block[0]!=12)
		{
			hitFlashEndAt = 0L;
			activeCell = block;
			boardDirty = true;
		}
		else
		{
			activeCell = null;
		}
		return block;
	}
	
	// Returns the tile, column and row of the 4x4 block containing the given cell
	private int[] getBlockAt(int column, int row)
	{
		int[] block = new int[3];
		block[0] = 0;
		// Rounds the column down to its block: column 9 gives 8.
		block[1] = column/4<<2;
		// Block origins are offset by scrollRows: with scrollRows 2, row 9 gives (7/4)*4+2 = 6,
		// covering rows 6-9.
		block[2] = ((row-scrollRows)/4<<2)+scrollRows;
		// block[0] is the first tile, column by column from the left and in rows below 24, that
		// is neither 0 nor 12.
		for(int dx = 0; dx<4 && (block[0]==0 || block[0]==12); dx++)
		{
			for(int dy = 0; dy<4 && (block[0]==0 || block[0]==12) && block[2]+dy<24; dy++)
			{
				block[0] = depthLayer.getCell(block[1]+dx, block[2]+dy);
			}
		}
		// Tile 12 is reported as an empty block.
		if(block[0]==12)
		{
			block[0] = 0;
		}
		return block;
	}
	
	// Sets a board cell and its shadow
	private void setBoardCell(int column, int row, int tile)
	{
		depthLayer.setCell(column, row, tile);
		// Tile 12 is written only to depthLayer, and any other non-zero tile puts shadow tile 11
		// in boardLayer.
		if(tile!=12)
		{
			boardLayer.setCell(column, row, tile==0 ? tile : 11);
		}
	}
	
	private void setBoardPosition(int x, int y)
	{
		depthLayer.setPosition(x, y);
		// The shadow layer is offset 1 pixel right and 3 down from the logical layer.
		boardLayer.setPosition(x+1, y+3);
	}
	
	public static void initEffects()
	{
		flashes = new Vector<>();
		particles = new Vector<>();
	}
	
	public static void releaseEffects()
	{
		flashes = null;
		particles = null;
	}
	
	// Adds a growing and shrinking white flash
	public static void addFlash(int x, int y, int width, int height, int maxWidth)
	{
		int[] flash = new int[6];
		flash[0] = x;
		flash[1] = y;
		flash[2] = width;
		flash[3] = height;
		flash[4] = maxWidth;
		flash[5] = 0;
		flashes.addElement(flash);
	}
	
	// Adds a moving particle; position and speed are kept in 16.16 fixed point
	public static void addParticle(int x, int y, int width, int height, int speedX, int speedY, int color, int shadow)
	{
		int[] particle = new int[9];
		particle[0] = x<<16;
		particle[1] = y<<16;
		particle[2] = width;
		particle[3] = height;
		particle[4] = speedX<<16;
		particle[5] = speedY<<16;
		// Each particle lives at most 8 updates.
		particle[6] = 8;
		particle[7] = color;
		particle[8] = shadow;
		particles.addElement(particle);
	}
	
	// Advances all effects; returns true when none are left
	public static boolean updateEffects()
	{
		for(int i = 0; i<particles.size(); i++)
		{
			int[] particle = (int[])particles.elementAt(i);
			// Speed is pixels per second in 16.16; at 50 pixels per second and 40 ms a frame, y
			// moves 131072, or 2 pixels.
			particle[0] += GameView.gameTime*particle[4]/1000;
			particle[1] += GameView.gameTime*particle[5]/1000;
			particle[6]--;
			// Particles are also dropped once off screen in either axis.
			if(particle[6]==0 || particle[0]>>16<0 || particle[1]>>16<0 || particle[0]>>16>GameView.screenWidth || particle[1]>>16>GameView.screenHeight)
			{
				particles.removeElementAt(i);
				i--;
			}
		}
		for(int i = 0; i<flashes.size(); i++)
		{
			int[] flash;
			// Phases: 0 widens by 12 per update, kept centred, until the maximum width is reached.
			// 1 narrows to 2 while growing taller. 2 shrinks the height to 2 and bursts into
			// sparks. 3 grows again and is drawn by nobody, until wider than the maximum. A
			// 32-wide flash with maximum 48 runs 2, 5, 6 and 6 updates in these phases.
			switch((flash = (int[])flashes.elementAt(i))[5])
			{
				case 0:
					flash[0] -= 6;
					flash[2] += 12;
					if(flash[2]>=flash[4])
					{
						flash[5]++;
					}
					break;
				case 1:
					flash[0] += 6;
					flash[2] -= 12;
					flash[1] -= 6;
					flash[3] += 12;
					if(flash[2]<=2)
					{
						flash[2] = 2;
						flash[5]++;
					}
					break;
				case 2:
					flash[1] += 8;
					flash[3] -= 16;
					if(flash[3]<=2)
					{
						flash[3] = 2;
						flash[5]++;
						
						// Burst into sparks flying in random directions
						for(int spark = 0; spark<5; spark++)
						{
							int signX = (GameData.randomBits()&1)==1 ? 1 : -1;
							int signY = (GameData.randomBits()&1)==1 ? 1 : -1;
							int speedX = signX*(GameData.randomBits()%100);
							int speedY = signY*(GameData.randomBits()%100);
							// A spark with a small horizontal speed, under 40, gets a vertical
							// speed of 100, and the same holds the other way, so each spark moves
							// fast on at least one axis.
							if(speedX>0 && speedX<40 || speedX<0 && speedX>-40)
							{
								speedY = (speedY>0 ? 1 : -1)*100;
							}
							if(speedY>0 && speedY<40 || speedY<0 && speedY>-40)
							{
								speedX = (speedX>0 ? 1 : -1)*100;
							}
							addParticle(flash[0], flash[1], 4, 4, speedX, speedY, -1, 0);
						}
					}
					break;
				case 3:
					flash[0] -= 4;
					flash[2] += 8;
					flash[1] -= 4;
					flash[3] += 8;
					if(flash[2]>flash[4])
					{
						flashes.removeElementAt(i);
						i--;
					}
					break;
				default:
					break;
			}
		}
		// True only when both lists are empty.
		if(flashes.size()+particles.size()==0)
		{
			return true;
		}
		return false;
	}
	
	public static void drawEffects(Graphics g)
	{
		for(int i = 0; i<particles.size(); i++)
		{
			int[] particle;
			// Particles with a shadow get a black copy 1 pixel down and right first.
			if((particle = (int[])particles.elementAt(i))[8]!=0)
			{
				g.setColor(0);
				g.fillRect(GameView.panelX+(particle[0]>>16)+1, GameView.panelY+(particle[1]>>16)+1, particle[2], particle[3]);
			}
			g.setColor(particle[7]);
			// Particles far enough right also mark the side panel for repaint.
			if(particle[0]>>16>=GameView.panelX+GameView.panelWidth-32)
			{
				panelDirty = true;
			}
			g.fillRect(GameView.panelX+(particle[0]>>16), GameView.panelY+(particle[1]>>16), particle[2], particle[3]);
			boardDirty = true;
		}
		g.setColor(-1);
		for(int i = 0; i<flashes.size(); i++)
		{
			int[] flash;
			// Phase 3 flashes are skipped, but they still keep both repaint flags set.
			if((flash = (int[])flashes.elementAt(i))[5]<3)
			{
				g.fillRect(GameView.panelX+flash[0], GameView.panelY+flash[1], flash[2], flash[3]);
			}
			panelDirty = true;
			boardDirty = true;
		}
	}
	
	// Draws the digits of the text with the digit image
	public void drawScore(Graphics g, String text, int x, int y)
	{
		for(int i = 0; i<text.length(); i++)
		{
			if("0123456789".indexOf(text.charAt(i))!=-1 && text.charAt(i)>='0' && text.charAt(i)<='9')
			{
				// Each digit is a 6x9 cell of the strip at x = 6*digit. Other characters are
				// skipped but still take up their 6-pixel slot, since x uses i.
				digitsImage.draw(g, 6*(text.charAt(i)-'0'), 0, x+6*i, y, 6, 9, 0, true);
			}
		}
	}
	
	private void initEnemies()
	{
		Image bossImage = GameView.loadBinImage("pepite.bin");
		Image squareImage = GameView.loadBinImage("carre.bin");
		Image coneImage = GameView.loadBinImage("cone.bin");
		nextLaunchAt = 0L;
		spawnIndex = 0;
		// Built after initBoard and initPlayer, because each enemy gets boardManager and bossAt
		// depends on scoreFactor.
		enemies = new Projectile[6];
		enemies[0] = new Projectile((byte)0, this, boardManager, squareImage, 24, 22);
		enemies[1] = new Projectile((byte)0, this, boardManager, squareImage, 24, 22);
		enemies[2] = new Projectile((byte)0, this, boardManager, squareImage, 24, 22);
		enemies[3] = new Projectile((byte)1, this, boardManager, coneImage, 22, 22);
		enemies[4] = new Projectile((byte)1, this, boardManager, coneImage, 22, 22);
		enemies[5] = new Projectile((byte)2, this, boardManager, bossImage, 22, 25);
		enemies[0].setFrameSequence(walkFrames);
		enemies[1].setFrameSequence(walkFrames);
		enemies[2].setFrameSequence(walkFrames);
		enemies[3].setFrameSequence(spinFrames);
		enemies[4].setFrameSequence(spinFrames);
		enemies[5].setFrameSequence(bossFrames);
		// Other scoreFactor values leave bossAt unchanged.
		switch(scoreFactor)
		{
			case 1:
				bossAt = 60;
				break;
			case 2:
				bossAt = 80;
				break;
			case 4:
				bossAt = 100;
				break;
			default:
				break;
		}
		// All enemies start inactive; updateEnemies launches them.
		enemies[0].remove(false);
		enemies[1].remove(false);
		enemies[2].remove(false);
		enemies[3].remove(false);
		enemies[4].remove(false);
		enemies[5].remove(false);
	}
	
	// Launches and moves the enemies
	private void updateEnemies()
	{
		// Release every enemy while the stack is low
		if(stackHeight/8<4)
		{
			// Only entries 0-4 are launched here; the boss at the last index has its own
			// threshold.
			for(int i = 0; i<enemies.length-1; i++)
			{
				if(enemies[i].isRemoved())
				{
					enemies[i].spawn();
				}
			}
		}
		
		// Launch one enemy every four seconds
		if(nextLaunchAt<System.currentTimeMillis())
		{
			nextLaunchAt = System.currentTimeMillis()+4000L;
			// Picks a random start among entries 0-4 and launches the first available entry from
			// there upward. Success sets spawnIndex to -1, which skips the downward search.
			this.spawnIndex = GameData.randomBits()%5;
			for(int index = this.spawnIndex; index<enemies.length-1; index++)
			{
				if(enemies[index].isRemoved())
				{
					enemies[index].spawn();
					this.spawnIndex = -1;
					break;
				}
			}
			// Searches downward from the start when nothing above it was free. For example, a
			// start of 3 with entries 3 and 4 busy tries 2, 1 and then 0.
			for(int i = this.spawnIndex-1; i>=0; i--)
			{
				if(enemies[i].isRemoved())
				{
					enemies[i].spawn();
					break;
				}
			}
		}
		
		// Launch the boss at each score threshold
		if(score>=bossAt)
		{
			// The boss is launched without an availability check, and the next threshold rises by
			// 60, 80 or 100 according to scoreFactor.
			enemies[5].spawn();
			switch(scoreFactor)
			{
				case 1:
					bossAt += 60;
					break;
				case 2:
					bossAt += 80;
					break;
				case 4:
					bossAt += 100;
					break;
				default:
					break;
			}
		}
		for(int i = 0; i<enemies.length; i++)
		{
			// After game over every enemy is switched off instead of updated.
			if(!gameOver)
			{
				enemies[i].update();
			}
			else
			{
				enemies[i].remove(false);
			}
		}
	}
	
	private void releaseEnemies()
	{
		enemies = null;
	}
	
	private void initExplosions()
	{
		explosions = new Vector<>();
		explosionImage = GameView.loadBinImage("explosion.bin");
		nextExplosionFrameAt = 0L;
	}
	
	public void addExplosion(int x, int y)
	{
		// The image holds five frames side by side. The given point lands on pixel (18,16) of the
		// frame.
		Sprite sprite = new Sprite(explosionImage, explosionImage.getWidth()/5, explosionImage.getHeight());
		sprite.defineReferencePixel(18, 16);
		sprite.setRefPixelPosition(x, y);
		explosions.addElement(sprite);
		boardManager.insert(sprite, 0);
	}
	
	// Advances the explosions every 100 ms and removes finished ones
	private void updateExplosions()
	{
		boolean advance = false;
		if(nextExplosionFrameAt<System.currentTimeMillis())
		{
			nextExplosionFrameAt = System.currentTimeMillis()+100L;
			advance = true;
		}
		for(int i = 0; i<explosions.size(); i++)
		{
			Sprite sprite;
			// Reaching frame 4, the last, leads to removal on the next update, so that frame is
			// shown for only about one frame.
			if((sprite = (Sprite)explosions.elementAt(i)).getFrame()==4)
			{
				explosions.removeElementAt(i);
				boardManager.remove(sprite);
				i--;
			}
			else if(advance)
			{
				sprite.nextFrame();
			}
		}
	}
	
	private void releaseExplosions()
	{
		explosionImage = null;
		explosions = null;
	}
}
