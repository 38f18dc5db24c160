import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class LaneGameCanvas extends BaseCanvas implements Runnable {

    private Tile[] bars;
    private SpriteFrame cursor;
    private CounterDisplay scoreCounter;
    private CounterDisplay timerCounter;
    private SpriteFrame bonusSprite;
    private SpriteFrame[] blockSprites;
    private SpriteFrame[] holeSprites;
    private byte[][][] pattern;
    private byte[] stepIndex;
    private int missCount;
    private int spawnInterval;
    private int lastLevel;
    private int hitCount;
    private boolean ready = false;
    private boolean running2;
    private boolean initialized = false;
    public static boolean firstRun;

    private void initBoard() {
        System.gc();
        this.bars = new Tile[2];
        fillTiles(this.bars, 21, 64);
        this.bars[0].height = 112;
        this.bars[1].height = 112;
        this.bars[1].offsetX = 64;
        this.bars[1].manipulation = DirectGraphics.FLIP_HORIZONTAL;
        this.cursor = new SpriteFrame(7, 1);
        this.cursor.setPosition(33, 53);
        this.scoreCounter = new CounterDisplay(11, 5, 0, 11, 1, 111, 0, 1);
        this.timerCounter = new CounterDisplay(this.scoreCounter, 4, 90, 11, 84, 111, 2, 1);
        this.bonusSprite = new SpriteFrame(16, 0);
        this.bonusSprite.y = 89;
        this.blockSprites = new SpriteFrame[4];
        fillSprites(this.blockSprites, 15, 0);
        this.holeSprites = new SpriteFrame[5];
        fillSprites(this.holeSprites, 17, 0);
        this.pattern = new byte[4][][];
        this.stepIndex = new byte[4];
        byte[] patternData = readBytes(14);
        int patternPos = 0;
        for (int lane = 0; lane < 4; ++lane) {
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
        this.missCount = 4;
        this.hitCount = 0;
        this.spawnInterval = 20;
        for (int i = 0; i < 5; ++i) {
            this.holeSprites[i].setPosition(32 + 13 * i, 3);
        }
        this.lastLevel = -1;
        this.running2 = true;
        this.initialized = true;
        System.gc();
    }

    private boolean shouldSpawn() {
        int spawnRate = 1;
        int score = this.timerCounter.getValue();
        if (score <= 75) {
            ++spawnRate;
            if (score == 75) {
                this.spawnInterval = 18;
            }
            if (score <= 50) {
                ++spawnRate;
                if (score == 50) {
                    this.spawnInterval = 15;
                }
                if (score <= 25) {
                    ++spawnRate;
                    if (score == 25) {
                        this.spawnInterval = 13;
                    }
                }
            }
        }
        return 4 - this.missCount < spawnRate;
    }

    protected boolean updateFrame(boolean spawnTick) {
        int level;
        if (spawnTick && this.shouldSpawn()) {
            for (level = 0; level < 4 && this.blockSprites[level].visible != 0; ++level) {
            }
            int block = nextRandom(4);
            if (block != this.lastLevel) {
                this.blockSprites[level].visible = block + 1;
                this.blockSprites[level].setIndex(nextRandom(7));
                if (block == 0 || block == 2) {
                    this.blockSprites[level].manipulation = DirectGraphics.FLIP_HORIZONTAL;
                } else {
                    this.blockSprites[level].manipulation = 0;
                }
                this.stepIndex[level] = -1;
                --this.missCount;
                this.lastLevel = block;
            }
        }
        for (level = 0; level < 4; ++level) {
            boolean reachedEnd;
            if (this.blockSprites[level].visible == 0) continue;
            this.blockSprites[level].setIndex((this.blockSprites[level].index + 1) % 8);
            this.stepIndex[level]++;
            this.blockSprites[level].setPosition(this.pattern[this.blockSprites[level].visible - 1][0][this.stepIndex[level]], this.pattern[this.blockSprites[level].visible - 1][1][this.stepIndex[level]]);
            reachedEnd = false;
            if (this.blockSprites[level].visible < 3) {
                if (this.stepIndex[level] == 9) {
                    reachedEnd = true;
                }
            } else if (this.stepIndex[level] == 8) {
                reachedEnd = true;
            }
            if (!reachedEnd) continue;
            if (this.blockSprites[level].visible == this.cursor.visible) {
                ++this.missCount;
                this.blockSprites[level].visible = 0;
                this.blockSprites[level].setPosition(128, 128);
                this.stepIndex[level] = -1;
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
            this.bonusSprite.visible = 1;
            this.bonusSprite.x = (this.blockSprites[level].visible - 1) % 2 == 0 ? 28 : 80;
            ++this.missCount;
            this.blockSprites[level].visible = 0;
            this.blockSprites[level].setPosition(128, 128);
            this.stepIndex[level] = -1;
            this.scoreCounter.addValue(-40);
            if (this.hitCount < 5) {
                this.holeSprites[this.hitCount].visible = 1;
                ++this.hitCount;
                // the fifth miss ends the round
                if (this.hitCount == 5) {
                    return false;
                }
            }
        }
        return true;
    }

    public void keyPressed(int n) {
        if (super.transitioning || !this.running2) {
            super.transitioning = false;
            return;
        }
        switch (n) {
            case -6: {
                this.pauseGame();
                return;
            }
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
        if (BaseCanvas.directGraphics == null) {
            BaseCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
        }
        if (super.rendering) {
            this.drawFrame(g);
            return;
        }
        if (this.running2) {
            g.setColor(76, 42, 6);
            g.fillRect(0, 112, 128, 16);
            this.bars[0].draw();
            this.bars[1].draw();
            for (int i = 0; i < 5; ++i) {
                this.holeSprites[i].draw();
            }
            for (int i = 0; i < 4; ++i) {
                this.blockSprites[i].draw();
            }
            this.bonusSprite.draw();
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
        while (this.running2) {
            if (this.timerCounter.getValue() != lastTimerValue) {
                lastTimerValue = this.timerCounter.getValue();
                if (lastTimerValue < 6) {
                    this.playSound(4);
                }
            }
            if (this.timerCounter.updateClock()) {
                timeUp = true;
                this.running2 = false;
            }
            try {
                if (frame % this.spawnInterval == 0 && !this.updateFrame(frame % 4 == 0)) {
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception x) {}
                    this.running2 = false;
                }
                if (this.bonusSprite.visible != 0 && ++this.bonusSprite.visible == 31) {
                    this.bonusSprite.visible = 0;
                }
                this.repaint();
                Thread.yield();
            }
            catch (Exception x) {
            }
            if (!this.waitWhilePaused()) {
                return;
            }
            ++frame;
        }
        this.bars[0] = null;
        this.bars[1] = null;
        for (int i = 0; i < 5; ++i) {
            this.holeSprites[i] = null;
        }
        for (int i = 0; i < 4; ++i) {
            this.blockSprites[i] = null;
        }
        this.bonusSprite = null;
        this.cursor = null;
        this.timerCounter = null;
        System.gc();
        if (!BaseCanvas.game.fromBoard) {
            this.showResult(timeUp && this.scoreCounter.getValue() > 0);
            this.repaint();
            this.finishLoading();
        } else {
            this.runTransition(this.scoreCounter.getValue(), (5 - this.hitCount) * 100, timeUp && this.scoreCounter.getValue() > 0);
        }
        BaseCanvas.game.finishLevel(false);
    }
}
