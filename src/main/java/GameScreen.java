import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Runnable
{
  private Tile[] tiles;
  private SpriteFrame hud;
  private SpriteFrame player;
  private int frameCounter;
  private SpriteFrame cursor;
  private int timer;
  private int sequenceIndex;
  private int moveCount;
  public static int level = 0;
  private SpriteFrame[] reels;
  private SpriteFrame lampLeft;
  private SpriteFrame lampRight;
  private boolean animating;
  private int animSteps;
  private int[] scores;
  private byte[] script;
  private CounterDisplay gauge;
  private int threshold; 
  private boolean finished;
  private boolean quitRequested;
  private boolean initialized = false;
  public static boolean firstRun;

  public void init()
  {
    System.gc();
    this.reels = new SpriteFrame[6];
    this.tiles = new Tile[4];
    this.fillTiles(this.tiles, 20, 56);
    
    for (int i = 0; i < 4; i++)
    {
      this.tiles[i].offsetX = (i - 1) * 56;
    }

    this.fillSprites(this.reels, 4, 1);
    this.player = new SpriteFrame(18, 2);
    System.gc();
    this.hud = new SpriteFrame(8, 1);
    this.hud.x = 2;
    this.player.setPosition(98, 38);
    this.cursor = new SpriteFrame(6, 1);
    this.cursor.setPosition(35, 60);
    this.lampLeft = new SpriteFrame(this.reels[0], 0);
    this.lampLeft.setPosition(98, 38);
    this.lampRight = new SpriteFrame(3, 0);
    this.lampRight.setPosition(94, 35);
    byte difficulty = BaseCanvas.game.difficulty;
    
    if (level == 0)
    {
      level = 3 + difficulty;
    }

    this.sequenceIndex = level - 2;
    switch (difficulty)
    {
    default:
      this.threshold = 19;
      break;
    case 1:
      this.threshold = 29;
      break;
    case 2:
      this.threshold = 49;
    }

    this.script = this.readBytes(difficulty + 41);

    for (int i = 0; i < 6; ++i)
    {
      this.reels[i].setPosition(13 + (i - 1) * 28, 92);
      this.reels[i].setIndex(this.script[level - 2 + i]);
    }

    this.gauge = new CounterDisplay(11, 5, BaseCanvas.game.totalPoints, 11, 3, 39, 0, 1);
    this.animating = false;
    this.moveCount = BaseCanvas.game.bonus;
    if (this.moveCount != 0)
    {
      this.setupRound();
    }

    this.frameCounter = 4;
    this.finished = false;
    System.gc();
    this.initialized = true;
  }

  private void setupRound()
  {
    if (this.moveCount < 0)
    {
      this.cursor.manipulation = DirectGraphics.FLIP_HORIZONTAL;
      this.moveCount = -this.moveCount;
      this.lampLeft.setIndex(3 + (this.moveCount - 1 << 1));
    }
    else
    {
      this.lampLeft.setIndex(4 + (this.moveCount - 1 << 1));
    }

    this.animating = false;
    this.player.visible = 0;
    this.lampLeft.visible = 1;
    this.lampRight.visible = 1;
    this.animSteps = 64;
    this.timer = 14;
  }

  private void rollDice()
  {
    if (this.player.visible != 2)
    {
      return;
    }
    this.player.visible = 1;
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

    this.player.setIndex(frame);
    this.timer = 14;
  }

  private void update()
  {
    if (this.animating)
    {
      if (--this.animSteps != 0)
      {
        if (this.animSteps % 16 == 0)
        {
          this.lampLeft.visible ^= 1;
          this.lampRight.visible ^= 1;
        }

        return;
      }
      
      this.animating = false;
      if (quitRequested)
      {
        this.finished = true;
        return;
      }
      
      if (this.moveCount == 0)
      {
        this.lampLeft.visible = 0;
        this.lampRight.visible = 0;
        this.player.visible = 2;
      }
      else
      {
        this.lampLeft.visible = 1;
        this.lampRight.visible = 1;
      }
    }

    if (this.player.visible == 2)
    {
      if (--this.frameCounter == 0)
      {
        this.frameCounter = 4;
        
        if (this.player.next() >= this.player.frameCount)
        {
          this.player.setIndex(0);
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
          int step = this.cursor.index;
          int shift = 0;
          
          if (this.cursor.manipulation != 0)
          {
            step += 3;
          }

          switch (step)
          {
          case 0:
            this.cursor.y -= 3;
            shift = -7;
            step++;
            break;
          case 1:
            this.cursor.y += 3;
            shift = -16;
            step++;
            break;
          case 2:
            shift = -5;
            this.moveCount--;
            level++;
            
            if (level == threshold - 4)
            {
              this.moveCount = 0;
            }
            
            this.playSound(0);
            step = 0;
            break;
          case 3:
            this.cursor.y -= 3;
            shift = 7;
            step++;
            break;
          case 4:
            this.cursor.y += 3;
            shift = 16;
            step++;
            break;
          case 5:
            shift = 5;
            this.moveCount--;
            level--;
            
            if (level == 2)
            {
              this.moveCount = 0;
            }

            step = 3;
            playSound(0);
            break;
          }
          this.cursor.setIndex(step % 3);
          
          for (int k = 0; k < 6; ++k)
          {
            int pos = this.reels[k].x - 13;
            
            if (shift < 0 && pos == -28)
            {
              pos += 181;
              this.reels[k].setIndex(this.script[this.sequenceIndex + 6]);
              this.sequenceIndex++;
            }
            else if (shift > 0 && pos == 112)
            {
              pos = -43;
              this.reels[k].setIndex(this.script[this.sequenceIndex - 1]);
              this.sequenceIndex--;
            }
            else
            {
              pos += 13;
            }

            this.reels[k].x = pos + shift;
          }
          
          for (int k = 0; k < 4; ++k)
          {
            this.tiles[k].offsetX += shift;
            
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
          this.cursor.manipulation = 0;
          this.animating = true;
          this.lampLeft.setIndex(this.script[level]);
          this.lampLeft.visible = 1;
          this.lampRight.visible = 1;
          this.player.visible = 0;
          this.animSteps = 64;
          
          if (this.script[level] < 3)
          {
            quitRequested = true;
            playSound(11);
          }
          else
          {
            switch (this.script[level])
            {
            case 6:
              this.moveCount = 2;
              this.playSound(1);
              break;
            case 5:
              this.moveCount = 2;
              this.cursor.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.playSound(2);
              break;
            case 3:
              this.moveCount = 1;
              this.cursor.manipulation = DirectGraphics.FLIP_HORIZONTAL;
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
              this.cursor.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.playSound(2);
              break;
            case 10:
              this.moveCount = 4;
              this.playSound(1);
              break;
            case 9:
              this.moveCount = 4;
              this.cursor.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.playSound(2);
              break;
            case 12:
              this.moveCount = 5;
              this.playSound(1);
              break;
            case 11:
              this.moveCount = 5;
              this.cursor.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.playSound(2);
              break;
            case 13:
              this.moveCount = 6;
              this.cursor.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.playSound(2);
              break;
            case 17:
              this.moveCount = 0;
              this.cursor.manipulation = DirectGraphics.FLIP_HORIZONTAL;
              this.player.visible = 0;
              this.playSound(2);
              break;
            case 16:
              this.gauge.addValue(100);
              this.player.visible = 0;
              this.playSound(3);
              break;
            case 19:
              this.gauge.addValue(-100);
              this.player.visible = 0;
              this.playSound(9);
              break;
            case 15:
            case 20:
              this.player.visible = 0;
              break;
            case 18:
            case 21:
              this.quitRequested = true;
              this.player.visible = 0;
            }
          }
        }
      }
    }
  }

  public void keyPressed(int keyCode)
  {
    if (!this.initialized || this.finished && this.transitioning == false)
    {
      return;
    }
    if(this.transitioning == false)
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
        this.reels[i].draw();
      }
      
      this.player.draw();
      this.lampRight.draw();
      this.lampLeft.draw();
      this.cursor.draw();
    }
  }

  public void run()
  {
    this.init();
    this.playSound(7);
    
    while (true)
    {
      if (finished == false)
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
      this.reels[i] = null;
    }

    this.player = null;
    this.lampRight = null;
    this.lampLeft = null;
    this.cursor = null;
    System.gc();
    
    if (this.script[level] < 5)
    {
      BaseCanvas.game.totalPoints = this.gauge.getValue();
      BaseCanvas.game.startLevel(this.script[level], true);
    }
    else
    {
      boolean completed = this.script[level] != 18;
      level = 0;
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
