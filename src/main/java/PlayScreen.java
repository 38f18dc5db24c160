import com.siemens.mp.game.GraphicObject;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;
import com.siemens.mp.game.Vibrator;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;

/**
 * Active game screen.
 *
 * Creatures move along tracks and the player must select the matching
 * slot with the keypad before they are missed.
 */
public final class PlayScreen extends GameBase
{
    /** Tiled background containing the play field grid. */
    protected TiledBackground background;
    /** The on-screen keypad sprite showing which button is selected. */
    protected static Sprite keypadSprite = GameBase.loadSprite("q1", 56, 48, 4);
    /** Pool of animation objects; both idle and active creatures. */
    protected Vector allItems;
    /** Subset of allItems that are currently inactive and available. */
    protected Vector idleItems;
    /**
     * Track data read from v.bin: two rows of bytes for each of the four
     * tracks.
     */
    protected byte[][][] mapData;
    /** Number of creatures spawned so far. */
    protected int spawnCount = 0;
    /** Current player score. */
    protected int score = 0;
    /** Reset to zero when resources are loaded. */
    protected int tickCount = 0;
    /** Number of missed creatures since the start. */
    protected int missCount = 0;
    /** Digits representing the current score. */
    protected Sprite[] scoreDigits;
    /** Bitmap font glyphs for digits and symbols. */
    protected GlyphFont glyphs;
    /** Markers representing missed creatures. */
    protected Sprite[] missMarks;
    /** Currently selected keypad button (0-3). */
    protected int selectedSlot;
    /** Not used by this class. */
    protected int spareSlot;
    /** Reset to zero when resources are loaded. */
    protected int idleTimer;
    /** Not used by this class. */
    protected int spareFlag;
    /** Not used by this class. */
    protected Sprite spareSprite;
    /** Interval between spawns in frames; decreases over time. */
    protected int spawnInterval = 15;
    /** Marker shown where a creature was missed. */
    protected Sprite hitMarker;
    /** Counter for display of the hit marker. -1 disables. */
    protected int markerTimer;
    /** Digits for the time countdown display. */
    protected Sprite[] timerDigits;
    /** Remaining seconds of gameplay. */
    private static int secondsLeft;
    /** Not used by this class. */
    public static int unusedCount;
    
    /** Load all resources required. */
    protected void loadResources()
    {
        int i;
        System.gc();
        background = GameBase.loadTiledBackground("e", 13, 10, 1000, false);
        objectManager.addObject(background);
        objectManager.addObject(keypadSprite);
        selectSlot(0);
        keypadSprite.setPosition(23, 24);
        idleItems = new Vector();
        allItems = new Vector();
        byte[][] sheet = GameBase.readBM("u");
        for (i = 0; i < 4; i++)
        {
            // The pool is fixed at four creatures. canSpawn and the loop in updateGame both assume
            // exactly four.
            GraphicObject item = AnimatedSprite.createSmallAnimation(sheet[0], sheet[1]);
            item.setVisible(false);
            idleItems.addElement(item);
            allItems.addElement(item);
            objectManager.addObject(item);
        }
        hitMarker = GameBase.loadSprite("3", 24, 16, 1);
        ((GraphicObject) hitMarker).setVisible(false);
        objectManager.addObject(hitMarker);
        glyphs = new GlyphFont("w.lix", "x");
        byte[] scoreFront = new byte[80];
        byte[] scoreBack = new byte[80];
        for (char ch = '0'; ch <= '9'; ch++)
        {
            // Digit n is copied to byte offset n*8, so frame n of a ten-frame digit sprite shows
            // digit n; '3' lands at offset 24.
            glyphs.copyGlyph(scoreFront, scoreBack, ((ch - '0') << 3), ch);
        }
        System.gc();
        scoreDigits = new Sprite[4];
        byte[] signChars = new byte[8];
        byte[] signMask = new byte[8];
        glyphs.copyGlyph(signChars, signMask, '-');
        for (i = 0; i < 4; i++)
        {
            // Slot 0 holds the minus sign and slots 1 to 3 hold digits, so at most three digits
            // are shown.
            scoreDigits[i] = (i == 0) ? new Sprite(signChars, 0, 8, 8, signMask, 0, 1) : new Sprite(
                scoreFront, 0, 8, 8, scoreBack, 0, 10);
            scoreDigits[i].setPosition(i * 6, 0);
            ((GraphicObject) scoreDigits[i]).setVisible(false);
            objectManager.addObject(scoreDigits[i]);
        }
        score = 0;
        refreshScore();
        missMarks = new Sprite[5];
        byte[] missChars = new byte[8];
        byte[] missMask = new byte[8];
        // The miss marker is the 8-byte block at offset 56 of the creature sheet, the eighth
        // frame.
        System.arraycopy(sheet[0], 56, missChars, 0, 8);
        System.arraycopy(sheet[1], 56, missMask, 0, 8);
        for (i = 0; i < 5; i++)
        {
            missMarks[i] = new Sprite(missChars, 0, 8, 8, missMask, 0, 1);
            missMarks[i].setPosition(43 + (i * 6), 0);
            ((GraphicObject) missMarks[i]).setVisible(false);
            objectManager.addObject(missMarks[i]);
        }
        // Load the track data for the four tracks.
        try
        {
            DataInputStream is = Connector.openDataInputStream("resource:res\\v.bin");
            mapData = new byte[4][][];
            for (i = 0; i < 4; i++)
            {
                // Tracks 0 and 1 have 10 entries per row and tracks 2 and 3 have 9. v.bin must
                // therefore supply 2*(10+10+9+9) = 76 bytes, track by track, first row then
                // second.
                mapData[i] = new byte[2][i < 2 ? 10 : 9];
            }
            for (i = 0; i < 4; i++)
            {
                is.readFully(mapData[i][0]);
                is.readFully(mapData[i][1]);
            }
            is.close();
        }
        catch (Exception ignored) {}
        timerDigits = new Sprite[4];
        byte[] colonGlyph = new byte[8];
        byte[] colonMask = new byte[8];
        glyphs.copyGlyph(colonGlyph, colonMask, ':');
        // Resulting layout: minutes at x 76, colon at 82, tens of seconds at 87, units at 93.
        int xpos = 76;
        for (i = 0; i < 4; i++)
        {
            timerDigits[i] = (i == 1) ? new Sprite(colonGlyph, 0, 8, 8, colonMask, 0, 1) : new Sprite(
                scoreFront, 0, 8, 8, scoreBack, 0, 10);
            timerDigits[i].setPosition(xpos, 0);
            ((GraphicObject) timerDigits[i]).setVisible(true);
            objectManager.addObject(timerDigits[i]);
            xpos += ((i + 1) == 2 ? 5 : 6);
        }
        spawnCount = 0;
        tickCount = 0;
        missCount = 0;
        selectedSlot = 0;
        // selectSlot ignores an unchanged index, so the frame for slot 0 is set directly.
        keypadSprite.setFrame(0);
        idleTimer = 0;
        spawnInterval = 15;
        System.gc();
    }
    
    /** Determine whether another creature can be spawned based on spawn count. */
    protected boolean canSpawn()
    {
        int allowed;
        if (spawnCount < 4)
            allowed = 1;
        else if (spawnCount < 10)
            allowed = 2;
        else if (spawnCount < 20)
            allowed = 3;
        else
            allowed = 4;
        // Active creatures = 4 - idle. The allowed count rises from 1 to 4 as spawns accumulate.
        // With spawnCount 12 and two active, 2 < 3 allows a spawn. A true result implies at least
        // one idle item.
        return ((4 - idleItems.size()) < allowed);
    }
    
    /**
     * Update game state. Spawns new creatures according to difficulty and
     * advances existing animations. If the player misses too many creatures
     * the game ends.
     * @param doSpawn whether to spawn a new creature this tick
     * @return true if play should continue, false if game over
     */
    protected boolean updateGame(boolean doSpawn)
    {
        // Spawn a new creature if allowed.
        if (doSpawn && canSpawn())
        {
            int sel = randomBelow(idleItems.size());
            AnimatedSprite item = (AnimatedSprite) idleItems.elementAt(sel);
            idleItems.removeElementAt(sel);
            ((GraphicObject) item).setVisible(true);
            int track = randomBelow(4);
            item.setupPath(track, mapData[track]);
            spawnCount++;
            // Increase difficulty every 10 spawns.
            if (spawnCount % 10 == 0 && spawnInterval > 1)
            {
                spawnInterval--;
            }
        }
        // Advance all active items.
        boolean ok = true;
        int total = 4;
        for (int i = 0; i < total; i++)
        {
            AnimatedSprite item = (AnimatedSprite) allItems.elementAt(i);
            if (!((GraphicObject) item).getVisible())
                continue;
            int state = item.advanceAnimation();
            // States 1 and 2 mean the creature is at a slot. If that slot is not selected, state 1
            // keeps it moving and state 2 counts a miss. State 3 is always a miss.
            switch (state)
            {
                case 1:
                case 2:
                {
                    // Creature at a slot; score it if the player has selected that slot.
                    if (item.getStartIndex() == selectedSlot)
                    {
                        getMelody((byte) 0);
                        idleItems.addElement(item);
                        ((GraphicObject) item).setVisible(false);
                        addScore(5);
                        break;
                    }
                    if (state == 1)
                        break;
                    // else fall through to miss handling
                }
                case 3:
                {
                    // Missed creature: record miss, show markers and possibly end the game.
                    getMelody((byte) 9);
                    if (SaveData.isVibrationEnabled())
                        Vibrator.triggerVibrator(10);
                    idleItems.addElement(item);
                    ((GraphicObject) item).setVisible(false);
                    ((GraphicObject) hitMarker).setVisible(true);
                    // Even start indexes place the marker at x 20, odd ones at x 68.
                    hitMarker.setPosition(item.getStartIndex() % 2 == 0 ? 20
                        : 68, 61);
                    markerTimer = 0;
                    // Deduct points for a miss.
                    score -= 75;
                    refreshScore();
                    // missMarks has five entries; this guard keeps the index in range. Only the
                    // fifth miss ends play.
                    if (missCount < 5)
                    {
                        ((GraphicObject) missMarks[missCount]).setVisible(true);
                        missCount++;
                        // Game is over after five misses.
                        if (missCount == 5)
                        {
                            ok = false;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return ok;
    }
    
    /** Utility: add to score and refresh. */
    protected void addScore(int delta)
    {
        score += delta;
        refreshScore();
    }
    
    /** Render the score into sprite digits. */
    protected void refreshScore()
    {
        int value = score;
        int pos;
        if (value < 0)
        {
            ((GraphicObject) scoreDigits[0]).setVisible(true);
            value = -value;
        }
        else
        {
            ((GraphicObject) scoreDigits[0]).setVisible(false);
        }
        // Digits are filled from the right and stop at slot 1, keeping slot 0 for the sign; scores
        // above 999 show only their last three digits. For -80: slot 3 shows 0, slot 2 shows 8,
        // the sign moves to x 6 and slot 1 is hidden.
        pos = 3;
        do
        {
            ((GraphicObject) scoreDigits[pos]).setVisible(true);
            scoreDigits[pos].setFrame(value % 10);
            value /= 10;
            pos--;
        }
        while (value != 0 && pos > 0);
        scoreDigits[0].setPosition(pos * 6, 0);
        for (int i = pos; i > 0; i--)
        {
            ((GraphicObject) scoreDigits[i]).setVisible(false);
        }
    }
    
    /**
     * Update the seconds remaining on the game timer. When the timer reaches
     * zero, the play ends.
     * @return true if time remains, false if time is up
     */
    public boolean updateTimer()
    {
        // Counts half-seconds since pausedMillis; 180 half-seconds make 90 seconds. After 10.2 s
        // this gives 160, which is 80 seconds.
        int elapsedTicks = 180 - (int) ((System.currentTimeMillis() - pausedMillis) / 500);
        // Blink digits in final seconds: in the last ten seconds, all four digits are shown or
        // hidden by the parity of the half-second count.
        if ((elapsedTicks >> 1) <= 10)
        {
            boolean blink = elapsedTicks % 2 == 1;
            for (int i = 0; i < 4; i++)
            {
                ((GraphicObject) timerDigits[i]).setVisible(blink);
            }
        }
        // Digits are redrawn only when the displayed second changes.
        if (secondsLeft == (elapsedTicks >> 1))
        {
            return secondsLeft != 0;
        }
        secondsLeft = elapsedTicks >> 1;
        if (secondsLeft < 0)
            secondsLeft = 0;
        int value = secondsLeft;
        // Update digits: minutes and seconds
        timerDigits[0].setFrame(value / 60);
        int seconds = value % 60;
        timerDigits[2].setFrame(seconds / 10);
        timerDigits[3].setFrame(seconds % 10);
        if (secondsLeft <= 6)
        {
            // The warning melody plays once per displayed second from 6 down to 0.
            getMelody((byte) 4);
        }
        return secondsLeft != 0;
    }
    
    /** Core gameplay loop. Runs until the game ends, then reports the result. */
    public void run()
    {
        showLogo("d1", 1);
        getMelody((byte) 7);
        // The timer starts after the logo and start melody have played.
        pausedMillis = System.currentTimeMillis();
        boolean outcome = false;
        int frames = 0;
        while (running)
        {
            // updateGame runs every spawnInterval frames, and spawning is tried only when the
            // frame count is also a multiple of 4. A smaller interval therefore speeds up both
            // movement and spawns.
            if ((frames % spawnInterval) == 0)
            {
                if (!updateGame((frames % 4) == 0))
                {
                    // Refreshes the timer once more and waits half a second so the final miss
                    // stays visible before leaving.
                    updateTimer();
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception ignored) {}
                    running = false;
                }
            }
            // Clear hit marker after 30 frames.
            if (markerTimer != -1)
            {
                // The post-increment keeps the marker visible for 31 frames after a miss.
                if (markerTimer++ == 30)
                {
                    markerTimer = -1;
                    ((GraphicObject) hitMarker).setVisible(false);
                }
            }
            if (!updateTimer())
            {
                // Time ran out: the level is survived unless the fifth miss ended it above.
                outcome = running;
                running = false;
            }
            redrawScreen();
            Thread.yield();
            // Returns without reporting a result when waitWhilePaused gives false.
            boolean shouldContinue = this.waitWhilePaused();
            if (!shouldContinue)
                return;
            frames++;
        }
        playResultMelody(outcome && score > 0);
        if (SaveData.isSoundEnabled())
            this.stopMelody();
        // Success needs a positive outcome and a positive score.
        boolean success = outcome && (score > 0);
        // Bonus is (4 - misses) * 100: 400 with no misses, 0 with four, -100 with five.
        SaveData.game.finishLevel(score, (4 - missCount) * 100, false, success);
    }
    
    /** Mark a keypad button as selected if it differs from the current selection. */
    protected void selectSlot(int idx)
    {
        // Only update the selection and the visible frame when the index changes.
        if (selectedSlot < 4 && idx != selectedSlot)
        {
            selectedSlot = idx;
            keypadSprite.setFrame(selectedSlot);
        }
    }
    
    /** Handle keypad input to select the corresponding slot. Keys map to
     * digits 1..6 on a typical ITU keypad.
     */
    public void keyPressed(int keyCode)
    {
        switch (keyCode)
        {
            case Canvas.KEY_NUM1:
            {
                // Key 1 selects slot 0, keys 2 and 3 slot 1, key 4 slot 2, keys 5 and 6 slot 3.
                selectSlot(0);
                break;
            }
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            {
                selectSlot(1);
                break;
            }
            case Canvas.KEY_NUM4:
            {
                selectSlot(2);
                break;
            }
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            {
                selectSlot(3);
                break;
            }
            default:
            {
                break;
            }
        }
    }
}
