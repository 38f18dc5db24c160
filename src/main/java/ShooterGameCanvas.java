/*
 * Runs a timed shooting round in which enemies walk down a field wider than the 128-pixel view.
 * The player sprite serves as the aim and scrolls the view, and key 5 fires at a point 8 pixels
 * inside it. A head hit scores 20 and the enemy then drops one pixel per pass until it leaves; a
 * body or hat hit costs 5 and speeds the enemy up; an unhit enemy reaching the bottom costs a life
 * and 75 points. run calls movePlayer, updateLives, updateEnemies, updateShells and updatePopups
 * in that order before each repaint, while key callbacks set direction fields or fire directly;
 * fireShot and updateEnemies are synchronized on the canvas, so a shot never interleaves with an
 * enemy update. Positions are kept in field coordinates and turned into screen x by subtracting
 * the background origin, and several sprites' visible fields hold state numbers.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class ShooterGameCanvas extends BaseCanvas implements Runnable {

    private Tile background;
    private SpriteFrame player;
    private int playerX;
    private int playerY;
    private int moveSpeed;
    private int dirX;
    private int dirY;
    private int accelTimer;
    private int shotDelay;
    private int frameCounter;
    private CounterDisplay scoreCounter;
    private CounterDisplay timerCounter;
    private SpriteFrame[] lifeSprites;
    private int livesLeft;
    private byte[] lifeTimers;
    private SpriteFrame[] shells;
    private int shellCount;
    private SpriteFrame[] enemyShadows;
    private SpriteFrame[] enemyBodies;
    private SpriteFrame[] enemies;
    private int activeEnemies;
    private int[] enemyX;
    private int[] moveTimers;
    private int[] moveDelays;
    private int[] frameTimers;
    private int[] frameDelays;
    private CounterDisplay[] popups;
    private byte[] popupTimers;
    private int[] popupX;
    private boolean started = false;
    private boolean gameOver;
    public static boolean firstRun;

    public void initGame() {
        System.gc();
        this.background = new Tile(23);
        this.background.width = 128;
        this.enemyShadows = new SpriteFrame[4];
        // Two overlay resources are picked at random, 25 or 26 and 27 or 28. Enemies 2 and 3 reuse
        // those of enemies 0 and 1 through the parent constructor.
        int[] variants = new int[]{this.nextRandom(7) & 1, 2 + (this.nextRandom(16) & 1)};
        for (int i = 0; i < 2; ++i) {
            this.enemyShadows[i] = new SpriteFrame(25 + variants[i], 0);
            this.enemyShadows[i + 2] = new SpriteFrame(this.enemyShadows[i], 0);
        }
        this.enemies = new SpriteFrame[4];
        this.fillSprites(this.enemies, 5, 0);
        this.enemyBodies = new SpriteFrame[4];
        this.fillSprites(this.enemyBodies, 13, 0);
        this.enemyX = new int[4];
        this.moveTimers = new int[4];
        this.moveDelays = new int[4];
        this.frameTimers = new int[4];
        this.frameDelays = new int[4];
        this.activeEnemies = 0;
        this.player = new SpriteFrame(2, 1);
        // The player's position is kept in field coordinates, x 0 to 176 and y 0 to 112.
        // movePlayer derives the sprite's screen position from it each pass.
        this.playerX = 60;
        this.playerY = 60;
        this.player.setPosition(60, 60);
        // A timer of 1 with speed 0 makes the first held pass move one pixel. keyReleased restores
        // both values.
        this.accelTimer = 1;
        this.moveSpeed = 0;
        this.shells = new SpriteFrame[6];
        this.fillSprites(this.shells, 24, 1);
        this.reload();
        this.scoreCounter = new CounterDisplay(11, 5, 0, 11, 1, 1, 0, 1);
        this.timerCounter = new CounterDisplay(this.scoreCounter, 4, 90, 11, 83, 1, 2, 1);
        this.lifeSprites = new SpriteFrame[3];
        this.fillSprites(this.lifeSprites, 9, 1);
        this.livesLeft = 3;
        this.lifeTimers = new byte[3];
        int lifeSpacing = 12;
        // The life icons sit at x 1, 13 and 25. Lives are lost from the highest index down.
        for (int i = 0; i < 3; ++i) {
            this.lifeSprites[i].setPosition(1 + i * lifeSpacing, 110);
        }
        this.updateLives();
        this.popups = new CounterDisplay[8];
        this.fillGauges(this.popups, 12, 3, 0, 8, 0, 0, 0, 0);
        this.popupTimers = new byte[8];
        this.popupX = new int[8];
        this.gameOver = false;
        System.gc();
        this.started = true;
    }

    /**
     * Loaded shells rest from x 119 (index 0) down to 74 (index 5) with visible 1. Firing takes
     * the highest-index loaded shell, so shellCount also marks where the loaded row ends.
     */
    private void reload() {
        this.shellCount = 6;
        for (int i = 0; i < this.shellCount; ++i) {
            this.shells[i].setPosition(128 - 9 * (i + 1), 116);
            this.shells[i].visible = 1;
            this.shells[i].setIndex(0);
        }
    }

    public void keyPressed(int keyCode) {
        // Input is ignored until initGame has finished and after the round ends. A press during a
        // transition only clears the flag.
        if (super.transitioning || this.gameOver || !this.started) {
            super.transitioning = false;
            return;
        }
        switch (keyCode) {
            case -6: {
                this.pauseGame();
                break;
            }
            // Keys 1 to 9 except 5 form a direction pad. A key that sets one axis leaves the other
            // as it was until keyReleased clears both.
            case KEY_NUM1: {
                this.dirX = -1;
                this.dirY = -1;
                break;
            }
            case KEY_NUM2: {
                this.dirY = -1;
                break;
            }
            case KEY_NUM3: {
                this.dirX = 1;
                this.dirY = -1;
                break;
            }
            case KEY_NUM4: {
                this.dirX = -1;
                break;
            }
            case KEY_NUM5: {
                this.fireShot();
                break;
            }
            case KEY_NUM6: {
                this.dirX = 1;
                break;
            }
            case KEY_NUM7: {
                this.dirX = -1;
                this.dirY = 1;
                break;
            }
            case KEY_NUM8: {
                this.dirY = 1;
                break;
            }
            case KEY_NUM9: {
                this.dirX = 1;
                this.dirY = 1;
                break;
            }
            case KEY_NUM0: {
                // A reload is refused while any shell remains.
                if (this.shellCount != 0) break;
                this.playSound(1);
                this.reload();
                break;
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Releasing any key stops movement and resets acceleration, even if another key is still
        // held.
        this.dirX = 0;
        this.dirY = 0;
        this.moveSpeed = 0;
        this.accelTimer = 1;
    }

    public void keyRepeated(int keyCode) {
        // Key code 0 matches no case, so this only clears the transition flag when the guard
        // applies.
        if (keyCode < 0) {
            this.keyPressed(0);
        }
    }

    private void movePlayer() {
        int scrollX;
        if (!(this.dirX == 0 && this.dirY == 0)) {
            // While a direction is held the timer counts down, and each time it hits zero the
            // speed rises by one (up to 3) and the timer restarts at 3 - speed. Steps per pass run
            // 1, 1, 2, 3, 3 and so on; at speed 3 the timer restarts at 0 and goes negative, so it
            // stays at 3 until keyReleased.
            --this.accelTimer;
            if (this.accelTimer == 0) {
                if (this.moveSpeed != 3) {
                    ++this.moveSpeed;
                }
                this.accelTimer = 3 - this.moveSpeed;
            }
            this.playerX = this.clamp(this.playerX + this.moveSpeed * this.dirX, 0, 176);
            this.playerY = this.clamp(this.playerY + this.moveSpeed * this.dirY, 0, 112);
        }
        // scroll the background so the player stays inside the visible window
        if ((scrollX = this.background.getOrigin()) > this.playerX) {
            // The origin keeps playerX within origin to origin + 112. With origin 0 and playerX
            // 130, the origin moves to 18 and the sprite is drawn at x 112.
            scrollX = this.playerX;
        } else if (scrollX + 112 < this.playerX) {
            scrollX = this.playerX - 112;
        }
        this.player.setPosition(this.playerX - scrollX, this.playerY);
        this.background.setOrigin(scrollX);
    }

    private synchronized void fireShot() {
        if (this.shellCount == 0) {
            this.playSound(2);
            return;
        }
        // Visible 2 marks the shell as fired, and updateShells treats it as the first step of its
        // ejection.
        this.shells[this.shellCount - 1].visible = 2;
        --this.shellCount;
        if (BaseCanvas.game.vibrationOn) {
            try {
                DeviceControl.startVibra(100, 100L);
            }
            catch (Exception x) {}
        }
        this.playSound(9);
        for (int i = 0; i < 4; ++i) {
            // Only states 1 and 2 can be hit; states 3 and 4 are enemies already hit in the head.
            if (this.enemies[i].visible != 1 && this.enemies[i].visible != 2) continue;
            // The aim point is compared with the enemy's field x and its y, and the zone edges
            // count as inside.
            int aimX = this.playerX + 8;
            int aimY = this.playerY + 8;
            // head zone
            int headX = this.enemyX[i] + 14;
            int headY = this.enemies[i].y + 20;
            int headW = 8;
            int headH = 8;
            boolean hitHead = aimX >= headX && aimX <= headX + headW && aimY >= headY && aimY <= headY + headH;
            // body zone
            int bodyX = this.enemyX[i] + 6;
            int bodyY = this.enemies[i].y + 4;
            int bodyW = 22;
            int bodyH = 24;
            boolean hitBody = aimX >= bodyX && aimX <= bodyX + bodyW && aimY >= bodyY && aimY <= bodyY + bodyH;
            // zone above the body
            int hatX = this.enemyX[i] - 3;
            int hatY = this.enemies[i].y - 14;
            int hatW = 32;
            int hatH = 11;
            boolean hitHat = aimX >= hatX && aimX <= hatX + hatW && aimY >= hatY && aimY <= hatY + hatH;
            // Enemies are tested in index order and the first match decides, so an earlier enemy's
            // body or hat zone can take a shot aimed at a later enemy's head. A head hit raises
            // the state by 2 and sets the move delay to 1, so the enemy falls one pixel per pass
            // until it is removed at y 144 without costing a life.
            if (hitHead) {
                this.enemies[i].visible += 2;
                this.enemyBodies[i].visible = 2;
                this.moveTimers[i] = 1;
                this.moveDelays[i] = 1;
                this.scoreCounter.addValue(20);
                this.showPoints(1);
                return;
            }
            if (!hitBody && !hitHat) continue;
            // A body or hat hit switches the body sprite to frame set 1. It also lowers the move
            // delay by one, never below 1, so the enemy moves faster.
            this.enemyBodies[i].visible = 1;
            if (this.moveDelays[i] != 1) {
                --this.moveDelays[i];
            }
            this.scoreCounter.addValue(-5);
            this.showPoints(2);
            return;
        }
    }

    private void showPoints(int n) {
        int slot;
        // With all eight popups in use, the score change still stands but nothing is shown.
        for (slot = 0; slot < 8 && this.popups[slot].visible != 0; ++slot) {
        }
        if (slot == 8) {
            return;
        }
        this.popups[slot].visible = 1;
        // popupX keeps the field x for scrolling. A -5 popup starts 4 pixels further left, and
        // both kinds start 8 pixels above the player.
        this.popupX[slot] = this.playerX - (n - 1) * 4;
        this.popups[slot].x = this.player.x - (n - 1) * 4;
        this.popups[slot].y = this.player.y - 8;
        this.popupTimers[slot] = 1;
        this.popups[slot].setValue(n == 1 ? 20 : -5);
        this.playSound(n == 1 ? 6 : 5);
    }

    private void updatePopups() {
        for (int i = 0; i < 8; ++i) {
            if (this.popups[i].visible == 0) continue;
            // The screen x follows the scrolled view each pass. Because the timer is reset to 1,
            // the popup rises one pixel per pass until y reaches -8, which from y 52 takes 60
            // passes.
            this.popups[i].x = this.popupX[i] - this.background.getOrigin();
            --this.popupTimers[i];
            if (this.popupTimers[i] != 0) continue;
            this.popups[i].y--;
            if (this.popups[i].y > -8) {
                this.popupTimers[i] = 1;
                continue;
            }
            this.popups[i].visible = 0;
        }
    }

    private synchronized void updateEnemies() {
        // The limit is 1 enemy, then 2 below 70 seconds, 3 below 50 and 4 below 25.
        int maxEnemies = 1;
        int timeLeft = this.timerCounter.getValue();
        if (timeLeft < 70) {
            ++maxEnemies;
            if (timeLeft < 50) {
                ++maxEnemies;
                if (timeLeft < 25) {
                    ++maxEnemies;
                }
            }
        }
        int nEnemy = this.nextRandom(4);
        // One random slot is tried per pass; if it is busy or the limit is reached, nothing spawns
        // this pass.
        if (this.activeEnemies < maxEnemies && this.enemies[nEnemy].visible == 0) {
            int enemyLeft = this.nextRandom(148) + 8;
            int enemyTop = -30;
            boolean valid = true;
            for (int i = 0; i < 4; ++i) {
                // A spot closer than 40 pixels on both axes to another active enemy is rejected,
                // and the spawn waits for a later pass.
                if (nEnemy == i || this.enemies[i].visible == 0 || Math.abs(enemyTop - this.enemies[i].y) >= 40 || Math.abs(enemyLeft - this.enemyX[i]) >= 40) continue;
                valid = false;
                break;
            }
            if (valid) {
                this.enemies[nEnemy].y = enemyTop;
                this.enemyX[nEnemy] = enemyLeft;
                // Live states 1 and 2 set the walk direction, and fireShot adds 2 on a head hit.
                // The move delay is 2 plus a random amount, with one more while fewer than 3
                // enemies are allowed.
                this.enemies[nEnemy].visible = 1 + this.nextRandom(2);
                this.enemyShadows[nEnemy].visible = 1;
                this.enemies[nEnemy].setIndex(this.nextRandom(5));
                this.moveDelays[nEnemy] = 2 + this.nextRandom(4);
                if (maxEnemies < 3) {
                    this.moveDelays[nEnemy]++;
                }
                this.moveTimers[nEnemy] = this.moveDelays[nEnemy];
                this.frameDelays[nEnemy] = 3 + this.nextRandom(4);
                this.frameTimers[nEnemy] = this.frameDelays[nEnemy];
                ++this.activeEnemies;
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (this.enemies[i].visible != 0) {
                // Animation runs back and forth over frames 0 to 4. Odd states step back and, at
                // frame 0, move to the even state. Even states step forward and, at frame 4, flip
                // horizontally, return to the odd state and step back.
                --this.frameTimers[i];
                if (this.frameTimers[i] == 0) {
                    if (this.enemies[i].visible != 1 && this.enemies[i].visible != 3) {
                        if (this.enemies[i].index == 4) {
                            this.enemies[i].manipulation ^= DirectGraphics.FLIP_HORIZONTAL;
                            this.enemies[i].visible--;
                            this.enemies[i].previous();
                        } else {
                            this.enemies[i].next();
                        }
                    } else if (this.enemies[i].index == 0) {
                        this.enemies[i].visible++;
                        this.enemies[i].next();
                    } else {
                        this.enemies[i].previous();
                    }
                    this.frameTimers[i] = this.frameDelays[i];
                }
                --this.moveTimers[i];
                if (this.moveTimers[i] == 0) {
                    // From the spawn height of -30, an enemy needs 174 moves to reach 144, which
                    // is 522 passes at a delay of 3.
                    if (++this.enemies[i].y == 144) {
                        // an enemy that reached the bottom alive costs a life
                        if ((this.enemies[i].visible == 1 || this.enemies[i].visible == 2) && this.livesLeft != 0) {
                            --this.livesLeft;
                            // State 2 makes updateLives drop this icon. Enemies already hit leave
                            // without any cost.
                            this.lifeSprites[this.livesLeft].visible = 2;
                            this.lifeTimers[this.livesLeft] = 3;
                            this.scoreCounter.addValue(-75);
                            if (BaseCanvas.game.vibrationOn) {
                                try {
                                    DeviceControl.startVibra(400, 400L);
                                }
                                catch (Exception e) {}
                            }
                            this.playSound(11);
                        }
                        this.enemies[i].visible = 0;
                        --this.activeEnemies;
                    } else {
                        this.moveTimers[i] = this.moveDelays[i];
                    }
                }
                // Enemy x is stored in field coordinates and converted to the screen each pass.
                this.enemies[i].x = this.enemyX[i] - this.background.getOrigin();
            }
            if (this.enemies[i].visible == 0) {
                this.enemyShadows[i].visible = 0;
                this.enemyBodies[i].visible = 0;
                continue;
            }
            if (this.enemyBodies[i].visible != 0) {
                // The body frame is the enemy frame plus 5 per body state, so state 1 uses frames
                // 0 to 4 and state 2 frames 5 to 9. The body sits 2 pixels further right when
                // mirrored.
                this.enemyBodies[i].setIndex(this.enemies[i].index + 5 * (this.enemyBodies[i].visible - 1));
                this.enemyBodies[i].manipulation = this.enemies[i].manipulation;
                this.enemyBodies[i].setPosition(this.enemies[i].x + 12 + (this.enemies[i].manipulation == 0 ? 0 : 2), this.enemies[i].y + 5);
            }
            this.enemyShadows[i].setPosition(this.enemies[i].x - 3, this.enemies[i].y - 16);
            this.enemyShadows[i].setIndex(this.enemies[i].index);
            this.enemyShadows[i].manipulation = this.enemies[i].manipulation;
        }
    }

    private void updateLives() {
        // An icon in state 2 drops one pixel every 3 passes and hides at y 128, 54 passes after
        // leaving y 110. Because falling builds up from icon 0, the last life lost, the game ends
        // only after that icon has finished falling.
        boolean falling = false;
        for (int i = 0; i < 3; ++i) {
            if (this.lifeSprites[i].visible == 2) {
                falling = true;
                --this.lifeTimers[i];
                if (this.lifeTimers[i] == 0) {
                    this.lifeTimers[i] = 3;
                    this.lifeSprites[i].y++;
                    if (this.lifeSprites[i].y == 128) {
                        this.lifeSprites[i].visible = 0;
                    }
                }
            }
            if (falling || this.livesLeft != 0) continue;
            this.gameOver = true;
        }
    }

    private void updateShells() {
        // shellStart is the rest x of the shell fired most recently. A flying shell's visible
        // value counts its passes, so the first shot, from x 74, is hidden at visible 55, when x
        // reaches 129, 36 pixels above its start.
        int shellStart = 128 - 9 * (this.shellCount + 1);
        for (int i = 0; i < 6; ++i) {
            if (this.shells[i].visible < 2) continue;
            this.shells[i].x = shellStart + this.shells[i].visible;
            this.shells[i].y = 116 - this.shells[i].visible * 2 / 3;
            this.shells[i].visible++;
            // When next reaches frameCount the spin wraps to frame 1; frame 0 is the one reload
            // gives loaded shells.
            if (this.shells[i].next() == this.shells[i].frameCount) {
                this.shells[i].setIndex(1);
            }
            if (this.shells[i].x <= 128) continue;
            this.shells[i].visible = 0;
        }
    }

    public void paint(Graphics g) {
        if (!this.started) {
            return;
        }
        if (BaseCanvas.directGraphics == null) {
            BaseCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
        }
        if (super.rendering) {
            this.drawFrame(g);
            return;
        }
        // Once gameOver is set, paint draws nothing unless rendering is set.
        if (!this.gameOver) {
            this.background.draw();
            for (int i = 0; i < 4; ++i) {
                this.enemies[i].draw();
                this.enemyBodies[i].draw();
                this.enemyShadows[i].draw();
            }
            for (int i = 0; i < 8; ++i) {
                this.popups[i].draw();
            }
            this.scoreCounter.draw();
            this.timerCounter.draw();
            for (int i = 0; i < 3; ++i) {
                this.lifeSprites[i].draw();
            }
            for (int i = 0; i < 6; ++i) {
                this.shells[i].draw();
            }
            this.player.draw();
        }
    }

    public void run() {
        int lastTimerValue = 0;
        this.initGame();
        this.playSound(7);
        boolean timeUp = false;
        BaseCanvas.clockStartMs = System.currentTimeMillis();
        this.timerCounter.updateClock();
        while (!this.gameOver) {
            try {
                if (this.timerCounter.getValue() != lastTimerValue) {
                    lastTimerValue = this.timerCounter.getValue();
                    if (lastTimerValue < 6) {
                        this.playSound(4);
                    }
                }
                if (this.timerCounter.updateClock()) {
                    timeUp = true;
                    this.gameOver = true;
                }
                // The order matters: updateEnemies and updatePopups use the view origin that
                // movePlayer set on the same pass.
                this.movePlayer();
                this.updateLives();
                this.updateEnemies();
                this.updateShells();
                this.updatePopups();
                this.repaint();
                Thread.yield();
            }
            catch (Exception x) {
            }
            if (!this.waitWhilePaused()) {
                return;
            }
        }
        // scoreCounter is kept because the result step reads its value.
        this.background = null;
        for (int i = 0; i < 4; ++i) {
            this.enemies[i] = null;
            this.enemyBodies[i] = null;
            this.enemyShadows[i] = null;
        }
        for (int i = 0; i < 8; ++i) {
            this.popups[i] = null;
        }
        this.timerCounter = null;
        for (int i = 0; i < 3; ++i) {
            this.lifeSprites[i] = null;
        }
        for (int i = 0; i < 6; ++i) {
            this.shells[i] = null;
        }
        this.player = null;
        System.gc();
        if (!BaseCanvas.game.fromBoard) {
            this.showResult(timeUp && this.scoreCounter.getValue() > 0);
            this.repaint();
            this.finishLoading();
        } else {
            // From the board, each remaining life is worth 350, so two lives give 700.
            this.runTransition(this.scoreCounter.getValue(), this.livesLeft * 350, timeUp && this.scoreCounter.getValue() > 0);
        }
        System.gc();
        BaseCanvas.game.finishLevel(false);
    }

    private int clamp(int x, int min, int max) {
        if (x < min) {
            return min;
        }
        if (x > max) {
            return max;
        }
        return x;
    }
}
