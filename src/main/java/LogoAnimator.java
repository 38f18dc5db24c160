import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Image;

/**
 * Plays the game logo using a reveal animation. The logo is organised into
 * 80 rows of pixels and can be animated downwards, upwards or with a
 * sweeping band of rows. The helper implements Runnable so that it can be
 * executed on its own thread when started via {@link #start(String,int)}.
 */
final class LogoAnimator implements Runnable
{
    /** Off-screen image buffer used for compositing. */
    private Image logoImage;
    /** ExtendedImage wrapper around the compositing image. */
    private ExtendedImage logoBuffer;
    /** Current logo pixel data (13x80 bytes). */
    private byte[] logoPixels;
    /** Scratch buffer used for individual lines. */
    private byte[] rowBuffer;
    /** Current vertical position of the animation. */
    private int rowPos;
    /** Animation style (see {@link #drawFrame}). */
    private int effectType;
    /** True while the animation thread is running. */
    private boolean running;
    /** The background worker thread. */
    protected Thread worker;
    /** Name of the resource to display. */
    protected String logoName = null;
    /** Not used by this class. */
    public static int unusedCount;
    
    /**
     * Create an animator and prepare an empty pixel store.
     */
    public LogoAnimator()
    {
        // Each row is 13 bytes, one bit per pixel for 104 pixels, over 80 rows.
        logoPixels = new byte[13 * 80];
        rowBuffer = new byte[13];
        logoImage = Image.createImage(104, 80);
        logoBuffer = new ExtendedImage(logoImage);
        System.gc();
    }
    
    /**
     * Load the named logo and configure the animation style. Call before
     * starting the animation.
     */
    public void load(String name, int effect)
    {
        this.logoName = name;
        this.effectType = effect;
        // Clears the buffer so no part of the previous logo remains behind a partial wipe.
        logoBuffer.clear((byte) 0);
        GameBase.readByteArray(String.valueOf(
            String.valueOf(logoName)).concat(".logo"),
            logoPixels);
        try
        {
            switch (effectType)
            {
                case 1:
                    // Effect numbers match drawFrame styles. Style 1 starts 13 rows above the top
                    // so the band slides in. Style 2 starts at the bottom row and style 3 at the
                    // top. Other effects leave rowPos untouched because they draw the whole logo
                    // at once.
                    rowPos = -13;
                    break;
                case 2:
                    rowPos = 79;
                    break;
                case 3:
                    rowPos = 0;
                    break;
            }
        }
        catch (Exception ignored)
        {
        }
    }
    
    /** Reload the current logo using the same animation parameters. */
    public void reload()
    {
        load(logoName, effectType);
    }
    
    /**
     * Load a logo and start animating it on a background thread.
     */
    public void start(String name, int effect)
    {
        this.logoName = name;
        this.effectType = effect;
        worker = new Thread(this);
        worker.start();
    }
    
    /**
     * Draw a single step of the animation. The style is selected by
     * {@code style} (1=wipe in, 2=wipe up, 3=wipe down, otherwise display
     * the whole logo).
     */
    public void drawFrame(int style)
    {
        switch (style)
        {
            case 1:
                wipeIn();
                break;
            case 2:
                wipeUp();
                break;
            case 3:
                wipeDown();
                break;
            default:
                logoBuffer.setPixels(logoPixels, 0, 0, 104, 80);
                running = false;
        }
    }
    
    /** Animate the logo by drawing one row at a time from top to bottom. */
    public void wipeDown()
    {
        System.arraycopy(logoPixels, rowPos * 13, rowBuffer, 0, 13);
        logoBuffer.setPixels(rowBuffer, 0, rowPos, 104, 1);
        // Stops once row 79 is drawn: 80 frames from row 0.
        if (rowPos == 79)
        {
            running = false;
            return;
        }
        // Every row below is filled with a copy of the current row, so the unrevealed part shows
        // that row stretched.
        for (int i = rowPos + 1; i < 80; i++)
        {
            System.arraycopy(logoPixels, rowPos * 13, rowBuffer, 0, 13);
            logoBuffer.setPixels(rowBuffer, 0, i, 104, 1);
        }
        rowPos++;
    }
    
    /** Animate the logo by drawing one row at a time from bottom to top. */
    public void wipeUp()
    {
        System.arraycopy(logoPixels, rowPos * 13, rowBuffer, 0, 13);
        logoBuffer.setPixels(rowBuffer, 0, rowPos, 104, 1);
        if (rowPos == 0)
        {
            running = false;
            return;
        }
        // Every row above is filled with a copy of the current row, mirroring wipeDown.
        for (int i = rowPos - 1; i >= 0; i--)
        {
            System.arraycopy(logoPixels, rowPos * 13, rowBuffer, 0, 13);
            logoBuffer.setPixels(rowBuffer, 0, i, 104, 1);
        }
        rowPos--;
    }
    
    /**
     * Sweep a band of mirrored rows down the logo, leaving the true rows
     * behind it.
     */
    public void wipeIn()
    {
        for (int i = 0; i < 13; i++)
        {
            // The 13-row band at rowPos..rowPos+12 shows source rows rowPos+26 down to rowPos+14,
            // mirrored. At rowPos 0, screen row 0 shows logo row 26 and screen row 12 shows logo
            // row 14.
            int lower = rowPos + 26 - i;
            int upper = rowPos + i;
            // Rows above the screen are skipped while the band enters from -13. Once the mirrored
            // source passes row 79, the true row is drawn instead.
            if (upper >= 0)
            {
                if (lower < 80)
                {
                    System.arraycopy(logoPixels, lower * 13, rowBuffer, 0, 13);
                    logoBuffer.setPixels(rowBuffer, 0, upper, 104, 1);
                }
                else if (upper < 80)
                {
                    System.arraycopy(logoPixels, upper * 13, rowBuffer, 0, 13);
                    logoBuffer.setPixels(rowBuffer, 0, upper, 104, 1);
                }
            }
        }
        if (rowPos > 0)
        {
            // Restores the true row just above the band. The band moves one row per frame, so
            // every row it leaves is restored.
            System.arraycopy(logoPixels, (rowPos - 1) * 13, rowBuffer, 0, 13);
            logoBuffer.setPixels(rowBuffer, 0, rowPos - 1, 104, 1);
        }
        // Ends once rowPos reaches 80; starting from -13, that takes 94 frames.
        if (rowPos == 80)
        {
            running = false;
        }
        else
        {
            rowPos++;
        }
    }
    
    /** Main animation loop, executed on a background thread. */
    public void run()
    {
        // Reloading on every start reads the pixels again and resets rowPos, so a restart replays
        // from the beginning.
        reload();
        running = true;
        // Elevate thread priority to ensure smooth animation.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        int frames = 0;
        while (running)
        {
            int style = effectType;
            drawFrame(style);
            try
            {
                logoBuffer.blitToScreen(0, 0);
            }
            catch (Exception ignored) {}
            try
            {
                Thread.yield();
            }
            catch (Exception ignored) {}
            frames++;
        }
    }
    
    /** Whether the animation is still running. */
    public boolean isRunning()
    {
        // Becomes true only after the worker has loaded the logo, so it can still read false just
        // after start returns.
        return running;
    }

    /** Does nothing. */
    public void stop()
    {
    }
}
