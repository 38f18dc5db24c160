import javax.microedition.lcdui.Canvas;

import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;

// Board mini game: the pawn walks along the tiles by dice rolls
public final class MelodyGame extends GameBase
{
	public static int level;

	public static int counter;

	// Board background tiles
	private static TiledBackground board;
	// Horizontal scroll position of the board
	private int boardOffset = 30;
	// Sprite for the player pawn (running figure)
	private Sprite pawn;
	// Vertical bounce offset of the pawn while walking
	private int pawnBounceY;
	// Countdown between walking animation frames
	private int frameDelay;
	// Player state (0 = waiting for input, 1 = thinking/animating)
	private byte playerState;
	// Current game step index
	public static byte currentStep;
	// Index into the tile sequence of the leftmost visible tile
	private byte windowIndex;
	// Five visible board tile sprites
	private Sprite[] tiles;
	// Tile detail marker (dice / bonus icon)
	private Sprite tileDetail;
	// Toggle for blinking state (0 = hidden, 1 = visible)
	private byte blinkState;
	// Toggle timer (visibility cycle frames)
	private int blinkTimer;
	// Flag: is blinking currently active
	private boolean isBlinking;
	// Horizontal start positions of the visible tiles
	private int[] tilesX;
	// Number of tiles in the sequence
	private byte tilePositionNumber;
	// Tile types along the board, loaded from a level file
	private byte[] tilePositions;
	// Set when the board ends
	private boolean gameOver;
	// Dice cursor shown above the pawn
	private static Sprite selectionCursor;
	// Set while a move is in progress
	private boolean shouldMove;
	// Animation cursor counter (counts down from ANIM_DELAY)
	private int animDividor;
	// Animation delay between cursor frames (higher = slower)
	private static final int ANIM_DELAY = 3;
	// Number of steps remaining this move
	private int partsToMove;
	// Font used for the score digits
	private GlyphFont fontSmall;
	private Sprite[] numbers;
	// Score
	private int score;
	// Bitmaps storage
	private static byte[][] tileBitmaps;

	private static byte[][] pawnBitmaps;

	static
	{
		// The dice cursor frames
		byte[][] arr = GameBase.readBM("s");
		selectionCursor = new Sprite(arr[0], 0, 24, 24, arr[1], 0, 30);
		tileBitmaps = GameBase.readBM("q");
		pawnBitmaps = GameBase.readBM("t1");
	}

	public void loadResources()
	{
		// Run garbage collector
		System.gc();

		// - GAME BOARD SPRITES -

		// Board milestones, squares and labels
		board = GameBase.loadTiledBackground("7", 14, 10, 320, false);
		board.setPositionInMap(boardOffset, 0);
		objectManager.addObject(board);

		// Selection cursor (static digit displayed above pawn)
		selectionCursor.setPosition(70, 0);
		selectionCursor.setFrame(6);
		selectionCursor.setVisible(true);
		objectManager.addObject(selectionCursor);

		// Animation related variables
		shouldMove = false;
		animDividor = ANIM_DELAY;

		// Visible game tiles
		tiles = new Sprite[5];
		tilesX = new int[5];

		tilePositions = new byte[tilePositionNumber];

		// Tile sequence initiated...
		final String tileSequence;
		switch (SaveData.reservedByte)
		{
			case 2:
				tileSequence = "l3.bin";
				tilePositionNumber = 48;
				break;
			case 1:
				tileSequence = "l2.bin";
				tilePositionNumber = 28;
				break;
			default:
				tileSequence = "l1.bin";
				tilePositionNumber = 18;
		}
		// tilePositionNumber is set by the switch above and must be set before this read.
		tilePositions = GameBase.readByteArray(tileSequence, tilePositionNumber);

		// Tile detail object (holding information what is at the tile)
		tileDetail = new Sprite(tileBitmaps[0], 0, 32, 24, tileBitmaps[1], 0, 24);
		tileDetail.setPosition(70, 0);
		tileDetail.setFrame(0);
		tileDetail.setVisible(false);
		objectManager.addObject(tileDetail);
		isBlinking = false;

		// Tiles (five visible always)
		for (int i = 0; i < 5; i++)
		{
			tiles[i] = new Sprite(tileBitmaps[0], 0, 32, 24, tileBitmaps[1], 0, 24);
			// The positions are -28, 0, 28, 56 and 84. The 28-pixel spacing is narrower than the
			// 32-pixel tile width, so neighbours overlap.
			tilesX[i] = (i - 1) * 28;
			tiles[i].setPosition(tilesX[i], 49);
			// Frame from the board sequence around the current step
			tiles[i].setFrame(tilePositions[currentStep - 2 + i]);
			tiles[i].setVisible(true);
			objectManager.addObject(tiles[i]);
		}
		
		// Initiate the pawn
		pawn = new Sprite(pawnBitmaps[0], 0, 40, 48, pawnBitmaps[1], 0, 6);
		pawnBounceY = 22;
		pawn.setPosition(26, pawnBounceY);
		pawn.setFrame(0);
		pawn.setVisible(true);
		playerState = 0;
		objectManager.addObject(pawn);
		
		// Misc. tools
		fontSmall = new GlyphFont("w.lix", "x");
		byte[] bitmaskSmall1 = new byte[8 * 10];
		byte[] bitmaskSmall2 = new byte[8 * 10];
        for (char c = '0'; c <= '9'; c++)
            fontSmall.copyGlyphAt(bitmaskSmall1, bitmaskSmall2, (c - '0') << 3, c);

		// Render numbers glyphs
		numbers = new Sprite[5];
		byte[] bitmaskSmallMinus1 = new byte[8];
		byte[] bitmaskSmallMinus2 = new byte[8];
		// Render minus glyph
        fontSmall.copyGlyph(bitmaskSmallMinus1, bitmaskSmallMinus2, '-');
		for (int i = 0; i < 5; i++)
		{
			// Minus sign first, then the digits
			numbers[i] =
					(i == 0)
				?
					new Sprite(bitmaskSmallMinus1, 0, 8, 8, bitmaskSmallMinus2, 0, 1)
				:
				// bitmaskSmall1 CONTAINS TEN SIGNS
					new Sprite(bitmaskSmall1, 0, 8, 8, bitmaskSmall2, 0, 10);
			numbers[i].setPosition(i * 6, 0);
			objectManager.addObject(numbers[i]);
		}

		// Display the score
		score = SaveData.reservedCounter;
		drawScore();

		// Continue a pending move
		partsToMove = SaveData.reservedTotal;
		if (partsToMove != 0)
		{
			beginMove();
		}

		// Must match the tile frames set above, since the first wrap reads
		// tilePositions[windowIndex + 5].
		windowIndex = (byte) (currentStep - 2);
		gameOver = false;

		// Run game loop
		running = true;
	}

	/**
	 * Draw the current score value using GraphicObject sprites.
	 */
    protected void drawScore()
	{
		int tempScore = score;
		if (tempScore < 0)
		{
			tempScore = -tempScore;
			numbers[0].setVisible(true);
		}
		else
			// Hide minus sign if not needed
			numbers[0].setVisible(false);
			
		// Number of digits
		int cyphers = MHPS.countDigits(tempScore);

		// Setting new number
		for (int i = cyphers; i >= 1; i--)
		{
			numbers[i].setVisible(true);
			numbers[i].setFrame(tempScore % 10); // Last number ; 0..9
			tempScore /= 10; // Cut away the last number (102 => 10 => 1)
		}

		// Unused digits must be hidden. 5 = signs + max. 4 numbers (-) 1234
		for (int i = cyphers + 1; i < 5; i++)
			numbers[i].setVisible(false);
	}

	/**
	 * Advance the selection cursor animation.
	 */
	protected void animateCursor()
	{
		// Animate the cursor (count down from ANIM_DELAY, then animate)
		if (--this.animDividor == 0)
		{
			this.animDividor = this.ANIM_DELAY;

			int frame = selectionCursor.getFrame() + 1;
			// Frames 0..5 show a rolled value, and the idle animation loops over 6..29.
			if (frame == 30)
				frame = 6;
			selectionCursor.setFrame(frame);
		}
	}

	/**
	 * Start the pawn's walking animation for partsToMove steps.
	 */
	protected void beginMove()
	{
		int frame;
		// A negative stored count resumes a backward walk, and frame 3 makes the walking code take
		// the backward path.
		if (partsToMove < 0)
		{
			pawn.setFrame(3);
			partsToMove = -partsToMove;
			// A shift binds looser than a subtraction, so this is (partsToMove - 1) * 2. The frame
			// is the tile code of the matching effect, e.g. -3 gives 9, the same code as a walk of
			// 3 back.
			frame = 5 + (partsToMove - 1 << 1);
		} else
		{
			frame = 6 + (partsToMove - 1 << 1);
		}

		isBlinking = false;
		shouldMove = true;
		tileDetail.setFrame(frame);
		tileDetail.setVisible(true);

		selectionCursor.setVisible(false);
		// isBlinking is false here, so blinkTimer does not count down and keys stay locked through
		// the whole resumed move.
		blinkTimer = 64;
		blinkState = 1;
		playerState = 1;
		frameDelay = 7;
	}

	/**
	 * Roll the dice and start the player's move.
	 */
	protected void rollMove()
	{
		if (shouldMove)
			return;
		// Roll the dice
		shouldMove = true;
		partsToMove = 1 + randomBelow(6);
		// The frame shows the roll as partsToMove - 1, below the looping frames.
		selectionCursor.setFrame(partsToMove - 1);
		playerState = 1;
		frameDelay = 7;
	}

	/** Input handling, key-presses ONLY */
	public void keyPressed(int keyCode)
	{
		// Wait for animations
		if (blinkTimer > 0) return;
		switch (keyCode)
		{
			case Canvas.KEY_NUM5:
				// During a move the player cannot roll the dice again
				rollMove();
				break;
		}
	}

	/**
	 * Advance game logic by one frame.
	 */
	protected void advanceFrame()
	{
		if (isBlinking)
		{
			// Finished blinking?
			if (--blinkTimer != 0)
			{
				// With 64 frames and a toggle every 8, the marker flips 7 times before the blink
				// ends.
				if (blinkTimer % 8 == 0)
				{
					blinkState ^= 1;
					if (blinkState == 0)
						tileDetail.setVisible(false);
					else
						tileDetail.setVisible(true);
				}
				return;
			}
			isBlinking = false;

			// Board ended?
			if (gameOver)
			{
				// Ending waits until the blink is over, so the final tile is shown first.
				running = false;
				return;
			}

			// No steps left, disable the blinking tile marker
			if (partsToMove == 0)
			{
				tileDetail.setVisible(false);
				blinkState = 0;
				// Dice cursor enabled again
				selectionCursor.setVisible(true);
			} else
			{ // Keep the tile marker visible
				tileDetail.setVisible(true);
				blinkState = 1;
			}
		}

		if (shouldMove)
		{
			// In pre-frame animation state
			--frameDelay;
			if (frameDelay != 0)
				return;
			// Each walking frame lasts 7 game frames, so one tile takes 21.
			frameDelay = 7;

			// Move the piece
			if (partsToMove != 0)
			{
				int pawnFrame = pawn.getFrame();
				int tileDelta = 0;
				switch (pawnFrame)
				{
					// Frames 0..2 walk forward and 3..5 walk backward. The deltas -7, -16 and -5
					// add up to -28, exactly one tile spacing, and only the third frame advances
					// currentStep.
					case 0:
						pawnBounceY -= 3;
						tileDelta = -7;
						pawnFrame++;
						break;
					case 1:
						pawnBounceY += 3;
						tileDelta = -16;
						pawnFrame++;
						break;
					case 2:
						tileDelta = -5;
						partsToMove--;
						currentStep++;
						// Stopping three entries before the end keeps the tile window in range: at
						// currentStep = N - 3 the leftmost entry is N - 5, so the next wrap would
						// read entry N.
						if (currentStep == tilePositionNumber - 3)
							partsToMove = 0;
						pawnFrame = 0;
						getMelody((byte)0);
						break;
					case 3:
						pawnBounceY -= 3;
						tileDelta = 7;
						pawnFrame++;
						break;
					case 4:
						pawnBounceY += 3;
						tileDelta = 16;
						pawnFrame++;
						break;
					case 5:
						tileDelta = 5;
						partsToMove--;
						currentStep--;
						// Stopping at step 2 keeps windowIndex at 0, so a backward wrap never
						// reads entry -1.
						if (currentStep == 2)
							partsToMove = 0;
						pawnFrame = 3;
						getMelody((byte)0);
						break;
				}

				pawn.setFrame(pawnFrame);
				// Tile moving (shift to left or right)
				for (int i = 0; i < 5; i++)
				{
					int x = tiles[i].getXPosition();
					// Tiles leaving the screen wrap to the other side
					if (tileDelta < 0 && x == -28)
					{
						x += 140; // 28 * 5
						// windowIndex + 5 is the entry just right of the rightmost visible tile.
						tiles[i].setFrame(tilePositions[windowIndex + 5]);
						windowIndex++;
					}
					else if (tileDelta > 0 && x == 84)
					{
						x = -56; // 28 * 2
						tiles[i].setFrame(tilePositions[windowIndex - 1]);
						windowIndex--;
					}
					tiles[i].setPosition(x + tileDelta, 49);
				}

				// Moving the background
				boardOffset -= tileDelta;
				// Scroll back
				if (boardOffset < 0)
					boardOffset += 112;
				else if (boardOffset > 112)
					boardOffset -= 112;
				board.setPositionInMap(boardOffset, 0);
				return;
			}
			
			// Turn the pawn forward again
			if (pawn.getFrame() == 3)
				pawn.setFrame(0);

			// Pawn is standing on the tile
			playerState = 0;

			// Tile detail (display blinking tile detail)
			isBlinking = true;
			tileDetail.setFrame(tilePositions[currentStep]);
			tileDetail.setVisible(true);
			// Hide the dice cursor
			selectionCursor.setVisible(false);
			blinkTimer = 64;
			blinkState = 1; // blinking enabled

			// Destination tile reached ; find out what is here
			if (tilePositions[currentStep] < 5)
			{
				// Special tile: ends the board
				gameOver = true;
				shouldMove = false;
				getMelody((byte)11);
				return;
			}

			//  TILE EFFECTS
			switch (tilePositions[currentStep])
			{
				case 6:
					// DICE 1
					partsToMove = 1;
					getMelody((byte)1);
					break;
				case 5:
					// WALK DICE 1 BACK
					partsToMove = 1;
					pawn.setFrame(3);
					getMelody((byte)2);
					break;
				case 8:
					// DICE 2
					partsToMove = 2;
					getMelody((byte)1);
					break;
				case 7:
					// WALK DICE 2 BACK
					partsToMove = 2;
					pawn.setFrame(3);
					getMelody((byte)2);
					break;
				case 10:
					// DICE 3
					partsToMove = 3;
					getMelody((byte)1);
					break;
				case 9:
					// WALK DICE 3 BACK
					partsToMove = 3;
					pawn.setFrame(3);
					getMelody((byte)2);
					break;
				case 12:
					// DICE 4
					partsToMove = 4;
					getMelody((byte)1);
					break;
				case 11:
					// WALK DICE 4 BACK
					partsToMove = 4;
					pawn.setFrame(3);
					getMelody((byte)2);
					break;
				case 14:
					// DICE 5
					partsToMove = 5;
					getMelody((byte)1);
					break;
				case 13:
					// WALK DICE 5 BACK
					partsToMove = 5;
					pawn.setFrame(3);
					getMelody((byte)2);
					break;
				case 15:
					// WALK DICE 6 BACK
					partsToMove = 6;
					pawn.setFrame(3);
					getMelody((byte)2);
					break;
				case 17:
				case 22:
					// STOP
					shouldMove = false;
					break;
				case 18:
					// BONUS
					score += 100;
					drawScore();
					shouldMove = false;
					getMelody((byte)3);
					break;
				case 19:
					partsToMove = 0;
					// Frame 3 leaves the pawn facing back, so the next dice roll walks backward.
					pawn.setFrame(3);
					shouldMove = false;
					getMelody((byte)2);
					break;
				case 20:
				case 23:
					// Board ends
					gameOver = true;
					shouldMove = false;
					break;
				case 21:
					// MALUS
					score -= 100;
					drawScore();
					shouldMove = false;
					getMelody((byte)9);
					break;
			}
			return;
		}

		// No player's move needed, animate only
		animateCursor();
	}

	// Game loop
	public void run()
	{
		loadResources();
		getMelody((byte)7);
		while (running)
		{
			advanceFrame();

			redrawScreen();

			try
			{
				// Let other threads run
				Thread.yield();
			} catch (Exception e)
			{
			}

			if (!waitWhilePaused())
				return;
		}

		// Game END! [running == false]

		if (tilePositions[currentStep] < 5)
		{
			// Store the score
			SaveData.reservedCounter = score;
			SaveData.game.launchGame(tilePositions[currentStep], true);
		} else
		{
			// This is true for every ending tile except 20.
			boolean gameOver =
					(tilePositions[currentStep] == 20 ? false : true);
			// RESET CURRENT STAGE
			currentStep = 3;
			SaveData.reservedTotal = 0;

			SaveData.game.showRate = false;
			playResultMelody(gameOver);
			stopMelody();
			// Show the end screen
			SaveData.game.showEndScreen(score, gameOver);
		}
	}
}
