/*
 * Provides the canvas behaviour the game's screens share: a timed splash sequence on its own
 * thread, drawing of one full-screen tile plus an optional sprite overlay, pause handling, and
 * sound and data helpers. directGraphics, sounds and game are static and shared by every instance.
 * directGraphics is set lazily in paint, so tiles can only be drawn once a paint has run. Subclass
 * loops call waitWhilePaused each frame, and runTransition blocks until a key press clears
 * transitioning.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends FullCanvas implements Runnable
{
  private Tile scene;
  private SpriteFrame overlay;
  protected Thread thread; 
  protected boolean rendering = false;
  protected boolean transitioning = false;
  private boolean running;
  private boolean paused;
  protected static long clockStartMs;
  protected static long pauseStartMs; 
  public static DirectGraphics directGraphics = null;
  private static Random random = new Random(); 
  public static Sound[] sounds; 
  public static MHPS game; 
  public static boolean soundEnabled;

  public void paint(Graphics g)
  {
    if (directGraphics == null)
    {
      directGraphics = DirectUtils.getDirectGraphics(g);
    }

    if (scene != null)
    {
      scene.draw();
    }

    if (overlay != null)
    {
      overlay.draw();
    }
  }

  /**
   * tiles[0] decodes resource tileIndex and the rest copy it, sharing the decoded pixels. i counts
   * from length - 1 down to 1, and the loop header sets each copy's width after it is made. So
   * length 4 fills 3, 2 and 1, length 1 skips the loop, and an empty array throws.
   */
  public void fillTiles(Tile[] tiles, int tileIndex, int width)
  {
    int i = tiles.length;
    tiles[0] = new Tile(tileIndex);
    tiles[0].width = width;
    for (; --i != 0; tiles[i].width = width)
    {
      tiles[i] = new Tile(tiles[0]);
    }
  }

  /**
   * Same countdown as fillTiles, building every other sprite from sprites[0].
   */
  public void fillSprites(SpriteFrame[] sprites, int resourceIndex, int visible)
  {
    int i = sprites.length;
    sprites[0] = new SpriteFrame(resourceIndex, visible);
    for (; --i != 0;)
    {
      sprites[i] = new SpriteFrame(sprites[0], visible);
    }
  }

  public void fillGauges(CounterDisplay[] gauges, int resourceIndex, int digitCount, int value, int spacing, int x, int y, int mode, int visible)
  {
    int i = gauges.length;
    gauges[0] = new CounterDisplay(resourceIndex, digitCount, value, spacing, x, y, mode, visible);
    for (; --i != 0;)
    {
      gauges[i] = new CounterDisplay(gauges[0], digitCount, value, spacing, x, y, mode, visible);
    }
  }

  public void stopRunning()
  {
    this.running = false;
  }

  public void startThread()
  {
    this.thread = new Thread(this);
    this.thread.start();
    this.running = true;
  }

  public void pauseGame()
  {
    pauseStartMs = System.currentTimeMillis();
    this.paused = true;
    game.retryLevel();
  }

  public void resumeGame()
  {
    // Pushes the clock start past the pause, less 300 ms: paused at 10000 and resumed at 12000
    // adds 1700.
    clockStartMs += System.currentTimeMillis() - pauseStartMs - 300L; 
    this.paused = false;
  }

  /**
   * Shows image 44, then image 0 with overlay sprite 8, for 1.5 s each, then frees both before the
   * game is set up and the menu shown.
   */
  public void run()
  {
    setScene(44);
    
    try
    {
      this.repaint();
      Thread.sleep(1500L);
    }
    catch (Exception e)
    {
    }

    scene = null;
    setScene(0);
    overlay = new SpriteFrame(8, 1);
    overlay.x = 2;
    
    try
    {
      this.repaint();
      Thread.sleep(1500L);
    }
    catch (Exception e)
    {
    }

    scene = null;
    overlay = null;
    System.gc();
    game.initGame();
    scene = null;
    game.returnToMenu();
  }

  /**
   * Spins until keyPressed clears transitioning, repainting game.currentScene meanwhile; rendering
   * routes GameScreen.paint to drawFrame until the flags are reset.
   */
  public void runTransition(int score, int extraScore, boolean completed)
  {
    overlay = new SpriteFrame(8, 1);
    overlay.x = 2;
    game.updateScore(score, extraScore, completed);
    transitioning = true;
    rendering = true;
    
    // Keep redrawing until a key press clears the transition flag
    while (transitioning)
    {
      try
      {
        game.currentScene.repaint();
        Thread.yield();
      }
      catch (Exception exception)
      {
      }
    }

    overlay = null;
    transitioning = false;
    rendering = false;
  }

  /**
   * With the Tile constructor's fixed height of 128, this covers 128 x 128.
   */
  public void setScene(int imageIndex)
  {
    scene = new Tile(imageIndex);
    scene.width = 128;
    rendering = true;
  }

  public void showResult(boolean success)
  {
    setScene(success ? 46 : 45);
    playSound(success ? 10 : 8);
  }

  public void finishLoading()
  {
    try
    {
      Thread.sleep(1800L);
    }
    catch (Exception exception)
    {
    }

    scene = null;
    overlay = null;
    rendering = false;
  }

  /**
   * Back to front: a solid fill while transitioning, then the scene, the overlay, and finally the
   * game's own paint.
   */
  public void drawFrame(Graphics g)
  {
    if (transitioning)
    {
      g.setColor(118, 183, 252);
      g.fillRect(0, 0, 128, 128);
    }
    
    if (scene != null)
    {
      scene.draw();
    }

    if (overlay != null)
    {
      overlay.draw();
    }

    if (transitioning)
    {
      g.setColor(0);
      game.paint(g);
    }
  }

  /**
   * Returns false only if running is cleared during a pause; when not paused it returns true after
   * the sleep.
   */
  protected boolean waitWhilePaused()
  {
    try
    {
      // one frame's time, so that the games keep the handset's pace on a faster host
      Thread.sleep(25L);
    }
    catch (Exception e)
    {
    }

    while (this.paused)
    {
      if (!this.running)
      {
        return false;
      }
      
      Thread.yield();
    }

    return true;
  }

  public boolean isRunning()
  {
    return this.running;
  }

  protected void keyPressed(int keyCode)
  {
  }

  protected void keyReleased(int keyCode)
  {
  }

  protected void keyRepeated(int keyCode)
  {
  }

  public final int nextRandom(int bound)
  {
    return Math.abs(random.nextInt()) % bound;
  }

  public void playSound(int index)
  {
    // Skips slots left null by a failed load and sounds whose state reads 3.
    if (game.soundOn)
    {
      if (sounds[index] != null)
      {
        if (sounds[index].getState() != 3)
        {
          sounds[index].play(1);
        }
      }
    }
  }

  /**
   * Blocks are length-prefixed: [3, a, b, c] at dataOffsets[index] returns {a, b, c}. A count byte
   * of 0x80 or more is negative in Java, and the allocation throws.
   */
  public byte[] readBytes(int index)
  {
    int pos = game.dataOffsets[index];
    byte length = game.dataBytes[pos];
    byte[] data = new byte[length];
    pos++;
    
    for (int i = 0; i < length; ++i)
    {
      data[i] = game.dataBytes[pos];
      pos++;
    }

    return data;
  }

  /**
   * Sounds come from blocks 29 to 40; an exception stops the loop and later slots stay null.
   */
  public void loadSounds()
  {
    try
    {
      sounds = new Sound[12];
      
      for (int i = 0; i < 12; ++i)
      {
        sounds[i] = new Sound(readBytes(29 + i), 1);
        sounds[i].setGain(100);
      }
    }
    catch (Exception e)
    {
    }
  }
}
