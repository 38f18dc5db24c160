/*
 * Runs a timed lane game in which creatures appear in four lanes and step along per-lane
 * coordinate paths read from a resource. A creature that reaches the end of its path scores if the
 * player's cursor is on its lane and costs points otherwise. run drives everything on its own
 * thread: it builds the board, then on each pass advances the 90-second countdown, calls
 * updateFrame every spawnInterval passes, ages the miss indicator and repaints. keyPressed only
 * moves the cursor; input and logic meet in the visible field, which for the cursor and each
 * creature holds the lane number 1 to 4, with 0 marking a free creature slot. The round ends when
 * the clock reaches zero or on the fifth miss; the sprites are then released and the score passed
 * on through showResult or runTransition before finishLevel.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class LaneGameCanvas extends BaseCanvas implements Runnable {

    private Tile[] backgroundHalves;
    private SpriteFrame cursor;
    private CounterDisplay scoreCounter;
    private CounterDisplay timerCounter;
    private SpriteFrame missSprite;
    private SpriteFrame[] creatures;
    private SpriteFrame[] missMarks;
    private byte[][][] pattern;
    private byte[] stepIndex;
    private int freeSlots;
    private int spawnInterval;
    private int lastLane;
    private int missCount;
    private boolean ready = false;
    private boolean playing;
    private boolean initialized = false;
    public static boolean firstRun;

    private void initBoard() {
        System.gc();
        this.backgroundHalves = new Tile[2];
        // The backdrop is two 64-pixel halves from one resource, the right half mirrored. Both are
        // cut to 112 rows so the strip below stays free for the counters.
        fillTiles(this.backgroundHalves, 21, 64);
        this.backgroundHalves[0].height = 112;
        this.backgroundHalves[1].height = 112;
        this.backgroundHalves[1].offsetX = 64;
        this.backgroundHalves[1].manipulation = DirectGraphics.FLIP_HORIZONTAL;
        this.cursor = new SpriteFrame(7, 1);
        this.cursor.setPosition(33, 53);
        this.scoreCounter = new CounterDisplay(11, 5, 0, 11, 1, 111, 0, 1);
        // The timer is built on the score counter's sprite and counts down from 90 seconds in mode
        // 2. The five-slot score stays within plus or minus 9999.
        this.timerCounter = new CounterDisplay(this.scoreCounter, 4, 90, 11, 84, 111, 2, 1);
        this.missSprite = new SpriteFrame(16, 0);
        this.missSprite.y = 89;
        this.creatures = new SpriteFrame[4];
        fillSprites(this.creatures, 15, 0);
        this.missMarks = new SpriteFrame[5];
        fillSprites(this.missMarks, 17, 0);
        this.pattern = new byte[4][][];
        this.stepIndex = new byte[4];
        // For each lane the resource holds every x step followed by every y step. Lanes 1 and 2
        // have 10 steps and lanes 3 and 4 have 9, 76 bytes in all.
        byte[] patternData = readBytes(14);
        int patternPos = 0;
        for (int lane = 0; lane < 4; ++lane) {
            // A step index of -1 makes the first advance in updateFrame read step 0.
            this.stepIndex[lane] = -1;
            int stepCount = lane < 2 ? 10 : 9;
            this.pattern[lane] = new byte[2][stepCount];
            for (int axis = 0; axis < 2; ++axis) {
                for (int step = 0; step < stepCount; ++step) {
                    this.pattern[lane][axis][step] = patternData[patternPos++];
                }
            }
        }
        patternData = null;
        this.freeSlots = 4;
        this.missCount = 0;
        this.spawnInterval = 20;
        for (int i = 0; i < 5; ++i) {
            // The miss marks sit 13 pixels apart, from x 32 to 84, hidden until a miss.
            this.missMarks[i].setPosition(32 + 13 * i, 3);
        }
        this.lastLane = -1;
        this.playing = true;
        this.initialized = true;
        System.gc();
    }

    /**
     * The number of creatures allowed at once grows from 1 to 4 as the clock passes 75, 50 and 25
     * seconds. The spawn interval shortens only if a check runs while the clock shows that exact
     * second. At 60 seconds with one creature active, 4 - freeSlots = 1 is below 2, so a spawn is
     * allowed.
     */
    private boolean shouldSpawn() {
        int maxActive = 1;
        int timeLeft = this.timerCounter.getValue();
        if (timeLeft <= 75) {
            ++maxActive;
            if (timeLeft == 75) {
                this.spawnInterval = 18;
            }
            if (timeLeft <= 50) {
                ++maxActive;
                if (timeLeft == 50) {
                    this.spawnInterval = 15;
                }
                if (timeLeft <= 25) {
                    ++maxActive;
                    if (timeLeft == 25) {
                        this.spawnInterval = 13;
                    }
                }
            }
        }
        return 4 - this.freeSlots < maxActive;
    }

    protected boolean updateFrame(boolean spawnTick) {
        int slot;
        if (spawnTick && this.shouldSpawn()) {
            // shouldSpawn has just confirmed that fewer than four creatures are active, so this
            // scan stops on a free slot.
            for (slot = 0; slot < 4 && this.creatures[slot].visible != 0; ++slot) {
            }
            int lane = nextRandom(4);
            // A lane equal to the previous spawn's lane is dropped, so nothing appears on that
            // tick.
            if (lane != this.lastLane) {
                this.creatures[slot].visible = lane + 1;
                this.creatures[slot].setIndex(nextRandom(7));
                if (lane == 0 || lane == 2) {
                    this.creatures[slot].manipulation = DirectGraphics.FLIP_HORIZONTAL;
                } else {
                    this.creatures[slot].manipulation = 0;
                }
                this.stepIndex[slot] = -1;
                --this.freeSlots;
                this.lastLane = lane;
            }
        }
        for (slot = 0; slot < 4; ++slot) {
            boolean reachedEnd;
            if (this.creatures[slot].visible == 0) continue;
            this.creatures[slot].setIndex((this.creatures[slot].index + 1) % 8);
            this.stepIndex[slot]++;
            this.creatures[slot].setPosition(this.pattern[this.creatures[slot].visible - 1][0][this.stepIndex[slot]], this.pattern[this.creatures[slot].visible - 1][1][this.stepIndex[slot]]);
            reachedEnd = false;
            // Lanes 1 and 2 end at step 9 and lanes 3 and 4 at step 8, the last entry of their
            // paths.
            if (this.creatures[slot].visible < 3) {
                if (this.stepIndex[slot] == 9) {
                    reachedEnd = true;
                }
            } else if (this.stepIndex[slot] == 8) {
                reachedEnd = true;
            }
            if (!reachedEnd) continue;
            // A catch needs the cursor on the creature's lane when it arrives. The slot is freed,
            // the sprite is parked at (128, 128) outside the painted area, and 5 points are added.
            if (this.creatures[slot].visible == this.cursor.visible) {
                ++this.freeSlots;
                this.creatures[slot].visible = 0;
                this.creatures[slot].setPosition(128, 128);
                this.stepIndex[slot] = -1;
                this.playSound(0);
                this.scoreCounter.addValue(5);
                continue;
            }
            if (BaseCanvas.game.vibrationOn) {
                try {
                    DeviceControl.startVibra(100, 100L);
                }
                catch (Exception x) {}
            }
            this.playSound(9);
            this.missSprite.visible = 1;
            // The miss indicator goes to x 28 for lanes 1 and 3 and to x 80 for lanes 2 and 4. run
            // then uses its visible value as a pass counter.
            this.missSprite.x = (this.creatures[slot].visible - 1) % 2 == 0 ? 28 : 80;
            ++this.freeSlots;
            this.creatures[slot].visible = 0;
            this.creatures[slot].setPosition(128, 128);
            this.stepIndex[slot] = -1;
            this.scoreCounter.addValue(-40);
            // Each miss costs 40 points and shows the next mark. Returning false is what makes run
            // stop.
            if (this.missCount < 5) {
                this.missMarks[this.missCount].visible = 1;
                ++this.missCount;
                // the fifth miss ends the round
                if (this.missCount == 5) {
                    return false;
                }
            }
        }
        return true;
    }

    public void keyPressed(int keyCode) {
        // While a transition is showing or the round is over, a key press only clears the
        // transition flag.
        if (super.transitioning || !this.playing) {
            super.transitioning = false;
            return;
        }
        switch (keyCode) {
            case -6: {
                this.pauseGame();
                return;
            }
            // Keys 1 and 4 put the cursor at x 33, and keys 2, 3, 5 and 6 put it at x 53,
            // mirrored. Frame 0 serves lanes 1 and 2 and frame 1 lanes 3 and 4, and visible
            // records the lane that updateFrame compares against.
            case KEY_NUM1: {
                this.cursor.setIndex(0);
                this.cursor.x = 33;
                this.cursor.manipulation = 0;
                this.cursor.visible = 1;
                break;
            }
            case KEY_NUM2: 
            case KEY_NUM3: {
                this.cursor.setIndex(0);
                this.cursor.x = 53;
                this.cursor.manipulation = DirectGraphics.FLIP_HORIZONTAL;
                this.cursor.visible = 2;
                break;
            }
            case KEY_NUM4: {
                this.cursor.setIndex(1);
                this.cursor.x = 33;
                this.cursor.manipulation = 0;
                this.cursor.visible = 3;
                break;
            }
            case KEY_NUM5: 
            case KEY_NUM6: {
                this.cursor.setIndex(1);
                this.cursor.x = 53;
                this.cursor.manipulation = DirectGraphics.FLIP_HORIZONTAL;
                this.cursor.visible = 4;
                break;
            }
        }
    }

    public void paint(Graphics g) {
        if (!this.initialized) {
            return;
        }
        // The DirectGraphics wrapper is shared through BaseCanvas and taken from the first
        // Graphics painted.
        if (BaseCanvas.directGraphics == null) {
            BaseCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
        }
        if (super.rendering) {
            this.drawFrame(g);
            return;
        }
        if (this.playing) {
            // Only the bottom 16 rows are filled here, because the two 112-row halves cover the
            // rest. The counters are drawn last so they stay on top.
            g.setColor(76, 42, 6);
            g.fillRect(0, 112, 128, 16);
            this.backgroundHalves[0].draw();
            this.backgroundHalves[1].draw();
            for (int i = 0; i < 5; ++i) {
                this.missMarks[i].draw();
            }
            for (int i = 0; i < 4; ++i) {
                this.creatures[i].draw();
            }
            this.missSprite.draw();
            this.cursor.draw();
            this.scoreCounter.draw();
            this.timerCounter.draw();
        }
    }

    public void run() {
        int lastTimerValue = 0;
        this.initBoard();
        this.playSound(7);
        boolean timeUp = false;
        BaseCanvas.clockStartMs = System.currentTimeMillis();
        this.timerCounter.updateClock();
        int frame = 0;
        while (this.playing) {
            // lastTimerValue comes from the previous pass, before updateClock refreshes it, so
            // sound 4 plays once each time the shown second changes to a value below 6.
            if (this.timerCounter.getValue() != lastTimerValue) {
                lastTimerValue = this.timerCounter.getValue();
                if (lastTimerValue < 6) {
                    this.playSound(4);
                }
            }
            if (this.timerCounter.updateClock()) {
                timeUp = true;
                this.playing = false;
            }
            // Anything thrown during a pass is discarded, and the loop goes on with the next pass.
            try {
                // Logic runs every spawnInterval passes, and spawning only on those passes that
                // are also multiples of 4. With 20 every update may spawn, with 18 (0, 18, 36 ...)
                // every second update, and with 15 or 13 every fourth.
                if (frame % this.spawnInterval == 0 && !this.updateFrame(frame % 4 == 0)) {
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception x) {}
                    // After the half-second wait, clearing playing ends the loop once this pass
                    // finishes.
                    this.playing = false;
                }
                // Starting from 1, the indicator counts up each pass and hides when it would reach
                // 31, so it shows for 30 passes.
                if (this.missSprite.visible != 0 && ++this.missSprite.visible == 31) {
                    this.missSprite.visible = 0;
                }
                this.repaint();
                Thread.yield();
            }
            catch (Exception x) {
            }
            // If waitWhilePaused returns false, run returns at once, skipping the release and
            // result steps below.
            if (!this.waitWhilePaused()) {
                return;
            }
            ++frame;
        }
        // scoreCounter is kept while the other sprites are dropped, because the result step reads
        // its value.
        this.backgroundHalves[0] = null;
        this.backgroundHalves[1] = null;
        for (int i = 0; i < 5; ++i) {
            this.missMarks[i] = null;
        }
        for (int i = 0; i < 4; ++i) {
            this.creatures[i] = null;
        }
        this.missSprite = null;
        this.cursor = null;
        this.timerCounter = null;
        System.gc();
        if (!BaseCanvas.game.fromBoard) {
            // A round counts as won only when the clock ran out with a positive score, so a round
            // ended by misses never does.
            this.showResult(timeUp && this.scoreCounter.getValue() > 0);
            this.repaint();
            this.finishLoading();
        } else {
            // From the board, the bonus is 100 per unused miss: two misses give (5 - 2) * 100 =
            // 300.
            this.runTransition(this.scoreCounter.getValue(), (5 - this.missCount) * 100, timeUp && this.scoreCounter.getValue() > 0);
        }
        BaseCanvas.game.finishLevel(false);
    }
}
