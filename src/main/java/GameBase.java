/*
 * Shared base for a game that runs on its own thread: subclasses supply run and loadResources,
 * start launches run on a new thread, and showLogo loads resources during the splash before
 * setting running. Drawing goes through one static 104×80 off-screen buffer that redrawScreen
 * clears, fills with the object manager's graphics and copies to the display. waitWhilePaused
 * reads both the pause flag and the running flag, and pauseGame with resumeGame also keeps a total
 * of paused time. Static helpers load resources from the res folder, and getMelody builds short
 * tunes on one shared composer.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

abstract class GameBase implements Runnable {

    /**
     * Set true by showLogo and cleared by stopRunning; waitWhilePaused gives up as soon as it is
     * false.
     */
    protected boolean running;

    protected GraphicObjectManager objectManager;

    /**
     * One buffer shared by all instances; redrawScreen paints everything into it before copying it
     * to the screen at 0,0.
     */
    protected static ExtendedImage screenBuffer = new ExtendedImage(Image.createImage(104, 80));

    protected static MelodyComposer composer;

    protected static Melody currentMelody;

    protected boolean paused;

    /**
     * Total milliseconds spent paused, increased by each resumeGame.
     */
    protected long pausedMillis;

    protected static final Random random = new Random();

    protected long pauseStartMillis;

    protected Thread gameThread;

    /**
     * The single splash animator used by both showSplash and showLogo.
     */
    protected static LogoAnimator splashScreen = new LogoAnimator();

    static {
        composer = new MelodyComposer();
    }

    public abstract void run();

    protected abstract void loadResources();

    public GameBase() {
        this.objectManager = new GraphicObjectManager();
    }

    public void start() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    protected void redrawScreen() {
        redrawScreen((byte) 0);
    }

    protected void redrawScreen(byte bgColor) {
        // Clearing first removes the previous frame, so objects that moved leave no trace.
        screenBuffer.clear(bgColor);
        this.objectManager.paint(screenBuffer, 0, 0);
        screenBuffer.blitToScreen(0, 0);
    }

    /**
     * Empty by default so subclasses override only the key events they use.
     */
    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void keyRepeated(int keyCode) {
    }

    public final int randomBelow(int bound) {
        // bound must be positive; the result is the remainder of the absolute random value, so a
        // draw of -17 with bound 5 gives 2.
        return Math.abs(random.nextInt()) % bound;
    }

    public static final byte readByte(InputStream in) {
        byte[] buffer = new byte[1];
        // A failed or empty read leaves the new array's single byte at 0, so 0 is returned.
        try {
            in.read(buffer);
        } catch (Exception e) {
        }
        return buffer[0];
    }

    /**
     * Fills the caller's array from a resource under res and returns that same array.
     */
    public static final byte[] readByteArray(String path, byte[] buffer) {
        try {
            DataInputStream in = Connector.openDataInputStream("resource:res\\" + path);
            // Reads until the array is full: bytes not read, or the whole array on failure, keep
            // the values they had.
            in.readFully(buffer);
            in.close();
        } catch (Exception e) {
        }
        return buffer;
    }

    public static final byte[] readByteArray(String path, int length) {
        // A new array starts as zeros, so a missing resource yields all-zero bytes of the
        // requested length.
        byte[] buffer = new byte[length];
        readByteArray(path, buffer);
        return buffer;
    }

    /***
     * Reads a bitmap resource: image bytes and mask bytes of equal length.
     * @param fileBase resource name without the ".bm" extension
     * @return the image and mask arrays, or null if reading fails
     */
    public static final byte[][] readBM(String fileBase) {
        DataInputStream in;
        try {
            in = Connector.openDataInputStream("resource:res\\" + fileBase + ".bm");
            // The file begins with a short giving the length of each half, followed by the image
            // bytes and then the same number of mask bytes.
            byte[][] bitmap = new byte[2][in.readShort()];
            in.readFully(bitmap[0]);
            in.readFully(bitmap[1]);
            in.close();
            return bitmap;
        } catch (Exception e) {
            // Any error, including a file that ends early, gives null instead of a partly filled
            // bitmap.
            return null;
        }
    }

    public static final int clamp(int value, int min, int max) {
        // Expects min <= max; for example, clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is 0.
        return (value < min) ? min : ((value > max) ? max : value);
    }

    public static final void moveClamped(Sprite sprite, int dx, int dy, int minX, int minY, int maxX, int maxY) {
        // Each axis is clamped on its own and the bounds are inclusive: at x 98 with dx 4 and maxX
        // 100, the sprite stops at 100.
        sprite.setPosition(
                clamp(sprite.getXPosition() + dx, minX, maxX),
                clamp(sprite.getYPosition() + dy, minY, maxY)
        );
    }

    public static final Sprite loadSprite(String fileBase, int width, int height, int numFrames) {
        byte[][] data = readBM(fileBase);
        // The image and mask both start at offset 0 and hold numFrames frames of width by height.
        return new Sprite(data[0], 0, width, height, data[1], 0, numFrames);
    }

    public static final TiledBackground loadTiledBackground(String fileBase, int tileW, int tileH, int pixelsLength, boolean readAlpha) {
        byte[] pixelData = readByteArray(fileBase + ".bin", pixelsLength);
        // Without a mask, the background is built with null alpha data.
        byte[] alphaData = readAlpha ? readByteArray(fileBase + ".mask", pixelsLength) : null;
        // The map holds one byte per cell, tileW times tileH bytes, so 13 by 10 reads 130 bytes.
        byte[] mapData = readByteArray(fileBase + ".map", tileW * tileH);
        return new TiledBackground(pixelData, alphaData, mapData, tileW, tileH);
    }

    public Thread getGameThread() {
        return this.gameThread;
    }

    public void stopRunning() {
        this.running = false;
    }

    protected boolean waitWhilePaused() {
        // Busy-waits with yield rather than sleeping. It returns false as soon as running is
        // cleared during a pause, first stopping the melody if sound is on, and returns true once
        // paused is cleared.
        while (this.paused) {
            if (!this.running) {
                if (SaveData.soundEnabled)
                    stopMelody();
                return false;
            }
            Thread.currentThread().yield();
        }
        return true;
    }

    public static void showSplash(String resourceName, int frameCount) {
        // Everything here runs on the calling thread: load the splash, play it through run, then
        // hold for 1.5 seconds.
        splashScreen.load(resourceName, frameCount);
        splashScreen.run();
        try {
            Thread.currentThread().sleep(1500L);
        } catch (Exception e) {
        }
    }

    void showLogo(String paramLbString, int nbLbAnimation) {
        // Resources load at the lowest thread priority while the splash plays. Priority then
        // returns to the normal level 5 before the wait for the splash to finish.
        Thread.currentThread().setPriority(1);
        splashScreen.start(paramLbString, nbLbAnimation);
        loadResources();
        Thread.currentThread().setPriority(5);
        while (splashScreen.isRunning()) {
            Thread.currentThread().yield();
        }
        try {
            Thread.currentThread().sleep(1500L);
        } catch (Exception e) {
        }
        // Set only after the splash ends and the 1.5 second hold, so isRunning reports true only
        // after the logo.
        this.running = true;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void pauseGame() {
        // The start time lets resumeGame add the length of the pause: paused at 10000 ms and
        // resumed at 12500 ms adds 2500.
        this.pauseStartMillis = System.currentTimeMillis();
        this.paused = true;
    }

    public void resumeGame() {
        this.pausedMillis += System.currentTimeMillis() - this.pauseStartMillis;
        this.paused = false;
    }

    public void getMelody(byte sound) {
        if (!SaveData.soundEnabled)
            return;
        // Halts whatever melody is playing before a new one is built.
        Melody.stop();
        try {
            // Each sound id from 0 to 11 sets a tempo and appends its notes to the shared
            // composer.
            switch (sound) {

                case 0:
                    composer.setBPM(1000);
                    composer.appendNote(21, 6);
                    composer.appendNote(50, 6);
                    break;

                case 1:
                    composer.setBPM(400);
                    composer.appendNote(33, 5);
                    composer.appendNote(29, 5);
                    composer.appendNote(36, 4);
                    composer.appendNote(41, 4);
                    composer.appendNote(24, 5);
                    break;

                case 2:
                    composer.setBPM(300);
                    composer.appendNote(38, 5);
                    composer.appendNote(24, 4);
                    composer.appendNote(21, 3);
                    break;

                case 3:
                    composer.setBPM(360);
                    composer.appendNote(43, 4);
                    composer.appendNote(12, 3);
                    composer.appendNote(29, 4);
                    composer.appendNote(12, 3);
                    composer.appendNote(38, 4);
                    break;

                case 4:
                    composer.setBPM(600);
                    composer.appendNote(38, 3);
                    composer.appendNote(53, 5);
                    break;

                case 5:
                    composer.setBPM(600);
                    composer.appendNote(2, 3);
                    composer.appendNote(17, 5);
                    break;

                case 6:
                    composer.setBPM(760);
                    composer.appendNote(9, 4);
                    composer.appendNote(58, 5);
                    composer.appendNote(21, 4);
                    composer.appendNote(58, 5);
                    composer.appendNote(33, 4);
                    composer.appendNote(58, 5);
                    composer.appendNote(33, 4);
                    break;

                case 7:
                    composer.setBPM(160);
                    composer.appendNote(21, 4);
                    composer.appendNote(21, 4);
                    composer.appendNote(26, 4);
                    composer.appendNote(26, 4);
                    composer.appendNote(28, 2);
                    composer.appendNote(28, 2);
                    composer.appendNote(28, 3);
                    composer.appendNote(28, 4);
                    composer.appendNote(28, 4);
                    composer.appendNote(30, 3);
                    composer.appendNote(28, 3);
                    composer.appendNote(26, 3);
                    composer.appendNote(21, 3);
                    composer.appendNote(26, 2);
                    composer.appendNote(58, 3);
                    break;

                case 8:
                    composer.setBPM(300);
                    composer.appendNote(14, 2);
                    composer.appendNote(19, 2);
                    composer.appendNote(14, 2);
                    composer.appendNote(19, 2);
                    composer.appendNote(26, 2);
                    composer.appendNote(31, 2);
                    composer.appendNote(33, 2);
                    composer.appendNote(34, 2);
                    composer.appendNote(33, 3);
                    composer.appendNote(31, 3);
                    composer.appendNote(29, 1);
                    composer.appendNote(58, 2);
                    break;

                case 9:
                    composer.setBPM(480);
                    composer.appendNote(12, 4);
                    composer.appendNote(14, 4);
                    composer.appendNote(12, 4);
                    composer.appendNote(14, 4);
                    composer.appendNote(12, 4);
                    composer.appendNote(14, 4);
                    composer.appendNote(12, 4);
                    break;

                case 10:
                    composer.setBPM(200);
                    composer.appendNote(33, 3);
                    composer.appendNote(36, 4);
                    composer.appendNote(40, 3);
                    composer.appendNote(41, 3);
                    composer.appendNote(40, 3);
                    composer.appendNote(36, 3);
                    composer.appendNote(33, 3);
                    composer.appendNote(58, 4);
                    composer.appendNote(40, 4);
                    composer.appendNote(40, 4);
                    composer.appendNote(58, 4);
                    composer.appendNote(40, 4);
                    composer.appendNote(38, 3);
                    composer.appendNote(36, 3);
                    composer.appendNote(38, 3);
                    composer.appendNote(35, 3);
                    composer.appendNote(31, 3);
                    composer.appendNote(58, 3);
                    break;

                case 11:
                    composer.setBPM(180);
                    composer.appendNote(36, 5);
                    composer.appendNote(38, 5);
                    composer.appendNote(40, 5);
                    composer.appendNote(41, 5);
                    composer.appendNote(43, 5);
                    composer.appendNote(45, 5);
                    composer.appendNote(58, 4);
                    composer.appendNote(43, 5);
                    composer.appendNote(41, 5);
                    composer.appendNote(40, 5);
                    composer.appendNote(38, 5);
                    composer.appendNote(36, 5);
                    composer.appendNote(35, 5);
                    composer.appendNote(58, 3);
                    break;
            }
            // Notes are collected on the composer and turned into a melody only after the whole
            // case has run.
            currentMelody = composer.getMelody();
        } catch (Exception e) {
        }
        // Resetting clears the composer so the next call starts with no leftover notes.
        composer.resetMelody();
        currentMelody.play();
    }


    public void stopMelody() {
        if (!SaveData.soundEnabled)
            return;
        Melody.stop();
    }

    public void playResultMelody(boolean won) {
        if (!SaveData.soundEnabled)
            return;
        // The wait after the tune is counted in yields, not milliseconds: 1800 for a loss with
        // tune 8, 3200 for a win with tune 10.
        int delay;
        if (!won) {
            getMelody((byte) 8);
            delay = 1800;
        } else {
            getMelody((byte) 10);
            delay = 3200;
        }
        // Each pass yields the thread once, giving other threads time while the tune plays; the
        // real duration depends on the scheduler.
        for (int i = 0; i < delay; i++) {
            try {
                Thread.currentThread().yield();
            } catch (Exception ex) {
            }
        }
    }
}
