/*
 * Runs a board mini-game: a pawn walks along a strip of squares whose codes come from a
 * per-difficulty data block, moving by die rolls and by the effects of the squares it lands on.
 * run calls update and repaint each frame until finished. update spins the die, walks the pawn one
 * phase at a time while scrolling six square sprites and four background tiles, or blinks the
 * square just landed on and applies its code. The static position keeps the pawn's square between
 * screens. When a square ends the board, run either saves points and calls game.startLevel with
 * the square's code, or shows a result and finishes the level.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Runnable
{
  private Tile[] tiles;
  private SpriteFrame hud;
  /**
   * visible doubles as state: 2 means spinning and awaiting a roll, 1 means showing a roll, 0
   * means hidden.
   */
  private SpriteFrame die;
  private int frameCounter;
  private SpriteFrame pawn;
  private int timer;
  /**
   * Board index of the leftmost visible square, equal to position - 2 between hops.
   */
  private int sequenceIndex;
  /**
   * Squares still to walk; a negative game.bonus means backwards.
   */
  private int moveCount;
  /**
   * Board index of the pawn's square; static so it outlives the screen, with 0 meaning start a
   * fresh board.
   */
  public static int position = 0;
  private SpriteFrame[] squares;
  private SpriteFrame squareView;
  private SpriteFrame squareViewFrame;
  private boolean animating;
  private int animSteps;
  private int[] scores;
  private byte[] board;
  private CounterDisplay gauge;
  private int boardLength; 
  private boolean finished;
  private boolean quitRequested;
  private boolean initialized = false;
  public static boolean firstRun;

  public void init()
  {
    System.gc();
    this.squares = new SpriteFrame[6];
    this.tiles = new Tile[4];
    this.fillTiles(this.tiles, 20, 56);
    
    for (int i = 0; i < 4; i++)
    {
      // Tiles at x -56, 0, 56 and 112 span the 224 pixels that update wraps by.
      this.tiles[i].offsetX = (i - 1) * 56;
    }

    this.fillSprites(this.squares, 4, 1);
    this.die = new SpriteFrame(18, 2);
    System.gc();
    this.hud = new SpriteFrame(8, 1);
    this.hud.x = 2;
    this.die.setPosition(98, 38);
    this.pawn = new SpriteFrame(6, 1);
    this.pawn.setPosition(35, 60);
    this.squareView = new SpriteFrame(this.squares[0], 0);
    this.squareView.setPosition(98, 38);
    this.squareViewFrame = new SpriteFrame(3, 0);
    this.squareViewFrame.setPosition(94, 35);
    byte difficulty = BaseCanvas.game.difficulty;
    
    if (position == 0)
    {
      position = 3 + difficulty;
    }

    this.sequenceIndex = position - 2;
    // Difficulty 1 gives 29 squares, 2 gives 49, anything else 19.
    switch (difficulty)
    {
    default:
      this.boardLength = 19;
      break;
    case 1:
      this.boardLength = 29;
      break;
    case 2:
      this.boardLength = 49;
    }

    // One byte per square, holding the square's code, from data block 41 + difficulty.
    this.board = this.readBytes(difficulty + 41);

    for (int i = 0; i < 6; ++i)
    {
      // Squares sit 28 px apart from x -15 to 125, showing board[position - 2] to board[position +
      // 3], so squares[2] holds the pawn's square.
      this.squares[i].setPosition(13 + (i - 1) * 28, 92);
      this.squares[i].setIndex(this.board[position - 2 + i]);
    }

    this.gauge = new CounterDisplay(11, 5, 0, 11, 3, 39, 0, 1);
    this.gauge.addValue(BaseCanvas.game.totalPoints);
    this.animating = false;
    this.moveCount = BaseCanvas.game.bonus;
    // A pending move from game.bonus is walked without a roll.
    if (this.moveCount != 0)
    {
      this.setupRound();
    }

    this.frameCounter = 4;
    this.finished = false;
    System.gc();
    this.initialized = true;
  }

  /**
   * Shows the pending move's square image, 3 + 2(n - 1) backwards or 4 + 2(n - 1) forwards,
   * matching the board codes, so -2 shows 5. animSteps 64 keeps keyPressed from rolling until a
   * landing blink has counted it down.
   */
  private void setupRound()
  {
    if (this.moveCount < 0)
    {
      this.pawn.manipulation = DirectGraphics.FLIP_HORIZONTAL;
      this.moveCount = -this.moveCount;
      this.squareView.setIndex(3 + (this.moveCount - 1 << 1));
    }
    else
    {
      this.squareView.setIndex(4 + (this.moveCount - 1 << 1));
    }

    this.animating = false;
    this.die.visible = 0;
    this.squareView.visible = 1;
    this.squareViewFrame.visible = 1;
    this.animSteps = 64;
    this.timer = 14;
  }

  /**
   * Acts only while the die spins; a roll of 1 keeps frame 0, and timer 14 delays the first step.
   */
  private void rollDice()
  {
    if (this.die.visible != 2)
    {
      return;
    }
    this.die.visible = 1;
    this.moveCount = 1 + this.nextRandom(6);
    int frame = 0;
    
    switch (this.moveCount)
    {
    case 3:
      frame = 14;
      break;
    case 6:
      frame = 11;
      break;
    case 5:
      frame = 5;
      break;
    case 4:
      frame = 8;
      break;
    case 2:
      frame = 3;
    }

    this.die.setIndex(frame);
    this.timer = 14;
  }

  /**
   * Per frame: finish a landing blink, else spin the die, else count timer down to the next
   * walking phase.
   */
  private void update()
  {
    if (this.animating)
    {
      if (--this.animSteps != 0)
      {
        // Toggles at 48, 32 and 16 of the 64 frames make the landed square blink.
        if (this.animSteps % 16 == 0)
        {
          this.squareView.visible ^= 1;
          this.squareViewFrame.visible ^= 1;
        }

        return;
      }
      
      this.animating = false;
      // A board-ending square finishes the screen here, which ends run's loop.
      if (quitRequested)
      {
        this.finished = true;
        return;
      }
      
      // With no move pending the die spins for the next roll; otherwise the square's move is
      // walked.
      if (this.moveCount == 0)
      {
        this.squareView.visible = 0;
        this.squareViewFrame.visible = 0;
        this.die.visible = 2;
      }
      else
      {
        this.squareView.visible = 1;
        this.squareViewFrame.visible = 1;
      }
    }

    if (this.die.visible == 2)
    {
      if (--this.frameCounter == 0)
      {
        this.frameCounter = 4;
        
        // Advances every fourth frame and wraps once next() reaches frameCount.
        if (this.die.next() >= this.die.frameCount)
        {
          this.die.setIndex(0);
        }
      }
    }
    else
    {
      if (--this.timer == 0)
      {
        this.timer = 10;
        if (this.moveCount != 0)
        {
          // Each square takes three phases kept as the pawn's frame index, plus 3 when the pawn is
          // flipped for walking back. Shifts of 7, 16 and 5 add up to the 28-px square spacing.
          int step = this.pawn.index;
          int shift = 0;
          
          if (this.pawn.manipulation != 0)
          {
            step += 3;
          }

          switch (step)
          {
          case 0:
            this.pawn.y -= 3;
            shift = -7;
            step++;
            break;
          case 1:
            this.pawn.y += 3;
            shift = -16;
            step++;
            break;
          case 2:
            shift = -5;
            this.moveCount--;
            position++;
            
            // Forward walking stops at square boardLength - 4 even with steps left; backwards, it
            // stops at square 2.
            if (position == boardLength - 4)
            {
              this.moveCount = 0;
            }
            
            this.playSound(0);
            step = 0;
            break;
          case 3:
            this.pawn.y -= 3;
            shift = 7;
            step++;
            break;
          case 4:
            this.pawn.y += 3;
            shift = 16;
            step++;
            break;
          case 5:
            shift = 5;
            this.moveCount--;
            position--;
            
            if (position == 2)
            {
              this.moveCount = 0;
            }

            step = 3;
            playSound(0);
            break;
          }
          this.pawn.setIndex(step % 3);
          
          for (int k = 0; k < 6; ++k)
          {
            // Forward, the square at x -15 jumps to x 153 and takes board[sequenceIndex + 6], so
            // sequenceIndex 3 loads square 9 and becomes 4. Backwards, the one at x 125 jumps to
            // -43 with board[sequenceIndex - 1]. Other squares just move by shift.
            int pos = this.squares[k].x - 13;
            
            if (shift < 0 && pos == -28)
            {
              pos += 181;
              this.squares[k].setIndex(this.board[this.sequenceIndex + 6]);
              this.sequenceIndex++;
            }
            else if (shift > 0 && pos == 112)
            {
              pos = -43;
              this.squares[k].setIndex(this.board[this.sequenceIndex - 1]);
              this.sequenceIndex--;
            }
            else
            {
              pos += 13;
            }

            this.squares[k].x = pos + shift;
          }
          
          for (int k = 0; k < 4; ++k)
          {
            this.tiles[k].offsetX += shift;
            
            // Tiles wrap by 224: one reaching -56 reappears at 168, and one reaching 168 reappears
            // at -56.
            if (this.tiles[k].offsetX <= -56)
            {
              this.tiles[k].offsetX += 224;
            }
            else if (this.tiles[k].offsetX >= 168)
            {
              this.tiles[k].offsetX -= 224;
            }
          }
        }
        else
        {
          // Landed: blink the square for 64 frames, then apply its code; codes below 3 end the
          // board.
          this.pawn.manipulation = 0;
          this.animating = true;
          this.squareView.setIndex(this.board[position]);
          this.squareView.visible = 1;
          this.squareViewFrame.visible = 1;
          this.die.visible = 0;
          this.animSteps = 64;
          
          if (this.board[position] < 3)
          {
            quitRequested = true;
            playSound(11);
          }
          else
          {
            // Odd codes 3 to 13 walk back and even codes 4 to 12 walk forward by (code - 1) / 2
            // squares, so 8 is 3 forward and 13 is 6 back. 16 adds 100 points and 19 takes 100, 18
            // and 21 end the board, and other codes do nothing more.
            switch (this.board[position])
            {
            case 6:
              this.moveCount = 2;
              this.playSound(1);
              break;
            case 5:
              this.moveCount = 2;
              this.pawn.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.playSound(2);
              break;
            case 3:
              this.moveCount = 1;
              this.pawn.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.playSound(2);
              break;
            case 4:
              this.moveCount = 1;
              this.playSound(1);
              break;
            case 8:
              this.moveCount = 3;
              this.playSound(1);
              break;
            case 7:
              this.moveCount = 3;
              this.pawn.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.playSound(2);
              break;
            case 10:
              this.moveCount = 4;
              this.playSound(1);
              break;
            case 9:
              this.moveCount = 4;
              this.pawn.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.playSound(2);
              break;
            case 12:
              this.moveCount = 5;
              this.playSound(1);
              break;
            case 11:
              this.moveCount = 5;
              this.pawn.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.playSound(2);
              break;
            case 13:
              this.moveCount = 6;
              this.pawn.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.playSound(2);
              break;
            case 17:
              this.moveCount = 0;
              this.pawn.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.die.visible = 0;
              this.playSound(2);
              break;
            case 16:
              this.gauge.addValue(100);
              this.die.visible = 0;
              this.playSound(3);
              break;
            case 19:
              this.gauge.addValue(-100);
              this.die.visible = 0;
              this.playSound(9);
              break;
            case 15:
            case 20:
              this.die.visible = 0;
              break;
            case 18:
            case 21:
              this.quitRequested = true;
              this.die.visible = 0;
            }
          }
        }
      }
    }
  }

  /**
   * Keys are ignored before init, and after finishing unless a transition waits. During a
   * transition any key ends runTransition's loop; otherwise -6 pauses and key 5 rolls once
   * animSteps is zero.
   */
  public void keyPressed(int keyCode)
  {
    if (!this.initialized || this.finished && !this.transitioning)
    {
      return;
    }
    if (!this.transitioning)
    {
      if (keyCode == -6)
      {
        pauseGame();
      }
      else if (this.animSteps <= 0)
      {
        if (keyCode == KEY_NUM5)
        {
          rollDice();
        }
      }
    }
    else
    {
      this.transitioning = false;
    }
  }

  public void paint(Graphics graphics)
  {
    if (!this.initialized)
    {
      return;
    }
    if (BaseCanvas.directGraphics == null)
    {
      BaseCanvas.directGraphics = DirectUtils.getDirectGraphics(graphics);
    }
    
    // rendering hands results and transitions to drawFrame; otherwise layers go back to front,
    // pawn last.
    if (this.rendering)
    {
      this.drawFrame(graphics);
    }
    else if (!this.finished)
    {
      for (int i = 0; i < 4; ++i)
      {
        this.tiles[i].draw();
      }

      this.hud.draw();
      this.gauge.draw();
      
      for (int i = 0; i < 6; ++i)
      {
        this.squares[i].draw();
      }
      
      this.die.draw();
      this.squareViewFrame.draw();
      this.squareView.draw();
      this.pawn.draw();
    }
  }

  public void run()
  {
    this.init();
    this.playSound(7);
    
    while (true)
    {
      if (!finished)
      {
        try
        {
          this.update();
          this.repaint();
          Thread.yield();
        }
        catch (Exception ignored)
        {
        }
      }
      else
      {
        break;
      }

      // stopRunning during a pause returns here, skipping the end-of-board handoff.
      if (!this.waitWhilePaused())
      {
        return;
      }
    }

    for (int i = 0; i < 4; ++i)
    {
      this.tiles[i] = null;
    }

    this.hud = null;
    
    for (int i = 0; i < 6; ++i)
    {
      this.squares[i] = null;
    }

    this.die = null;
    this.squareViewFrame = null;
    this.squareView = null;
    this.pawn = null;
    System.gc();
    
    // Only codes below 3, 18 and 21 set quitRequested, so this branch gets codes below 3. Points
    // are saved and position is kept, so a later init resumes here.
    if (this.board[position] < 5)
    {
      BaseCanvas.game.totalPoints = this.gauge.getValue();
      BaseCanvas.game.startLevel(this.board[position], true);
    }
    else
    {
      // 18 counts as failure and 21 as completion. Resetting position and bonus makes the next
      // board fresh, and only completion runs the score transition.
      boolean completed = this.board[position] != 18;
      position = 0;
      BaseCanvas.game.bonus = 0;
      BaseCanvas.game.fromBoard = false;
      this.showResult(completed);
      this.repaint();
      this.finishLoading();
      if (completed)
      {
        this.runTransition(this.gauge.getValue(), 0, completed);
      }

      BaseCanvas.game.finishLevel(true);
    }
  }
}
