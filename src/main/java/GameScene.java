/*
 * Runs one timed round of a falling-enemy game. loadResources builds every sprite once and
 * registers it with objectManager. run then repeats a fixed per-tick order: camera, timer,
 * enemies, effects, falling life markers, redraw. Enemies drop from above in up to four slots, and
 * pressing '5' tests the player against frame-dependent boxes of each unhit enemy, rewarding a
 * face hit and penalising any other contact. An unhit enemy reaching the floor costs a life and 50
 * points. The round ends when the clock runs out or lives run out, and the score plus a lives
 * bonus is recorded in SaveData.
 */
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;
import com.siemens.mp.game.Vibrator;

public final class GameScene extends GameBase {
    /**
     * Static, so it is loaded once by the static initializer and shared by every instance; only
     * its map offset changes, and it follows cameraX.
     */
    private static TiledBackground background;
    /**
     * World x of the screen's left edge; the player and enemies are stored in world x and drawn at
     * world x minus this value.
     */
    private int cameraX = 30;
    /**
     * The enemy arrays below are parallel and indexed by slot 0 to 3.
     */
    private Sprite[] enemySprites;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyMoveTimer;
    private int[] enemyMoveDelay;
    /**
     * Despite its name this holds the enemy's current animation frame, 0 to 7, which also selects
     * its hit boxes in checkHits.
     */
    private int[] enemyType;
    private int[] enemyAnimTimer;
    private int[] enemyAnimDelay;
    /**
     * 0 means a free slot, 1 or 2 an unhit falling enemy, 3 or 4 the same enemy after a face hit;
     * odd states step the frame down and even states step it up.
     */
    private int[] enemyState;
    /**
     * Count of slots with a nonzero state, kept in step with spawning and landing so that
     * updateEnemies can find a free slot whenever it is below the limit.
     */
    private byte activeEnemyCount;
    private PlayerSprite player;
    private Sprite floor;
    private Sprite[] dropSprites;
    /**
     * 1 while life marker i is falling off the bottom row; marker i starts falling when lives
     * drops to i.
     */
    private byte[] dropActive;
    private byte[] dropTimer;
    protected GlyphFont font;
    protected Sprite[] scoreSprites;
    protected Sprite[] timerSprites;
    /**
     * -1 marks a free effect slot, otherwise the current frame, 0 to 4 or 5 to 9.
     */
    private byte[] effectFrame;
    private Sprite[] effectSprites;
    private byte[] effectTimer;
    private int score;
    private byte lives;
    /**
     * Whole seconds last drawn; updateTimer compares against it to redraw digits only on a change.
     */
    private static int remainingSeconds;
    /**
     * Index 0 is image data and index 1 mask data, as handed to the Sprite constructor.
     */
    protected static byte[][] spriteData = GameBase.readBM("r1");
    public static int tempCount;

    static {
        background = GameBase.loadTiledBackground("f", 20, 9, 1032, false);
    }

    protected void loadResources() {
        System.gc();
        background.setPositionInMap(this.cameraX, 0);
        objectManager.addObject(background);
        // Each slot gets its own 8-frame sprite of 32 by 40 pixels, hidden until updateEnemies
        // spawns into it.
        enemySprites = new Sprite[4];
        enemyX = new int[4];
        enemyY = new int[4];
        enemyType = new int[4];
        enemyMoveTimer = new int[4];
        enemyMoveDelay = new int[4];
        enemyAnimTimer = new int[4];
        enemyAnimDelay = new int[4];
        enemyState = new int[4];
        for (int i = 0; i < 4; i++) {
            enemySprites[i] = new Sprite(spriteData[0], 0, 32, 40, spriteData[1], 0, 8);
            enemySprites[i].setVisible(false);
            enemyState[i] = 0;
        }
        // Added in reverse slot order, which sets their relative order in objectManager.
        for (int i = 3; i >= 0; i--) {
            objectManager.addObject(enemySprites[i]);
        }
        // A 16 by 16 player with a single frame, confined to world x 0 to 144 and y 0 to 56,
        // starting at 72, 28.
        player = new PlayerSprite(GameBase.readBM("1"), 16, 16, 1, 0, 144, 0, 56, 72, 28);
        objectManager.addObject(player);
        // 104 bytes fill a 104 by 8 one-bit-per-pixel strip, used as both image and mask for the
        // bottom row at y 72.
        byte[] imgData = new byte[104];
        for (int i = 0; i < 104; i++) {
            imgData[i] = -1;
        }
        floor = new Sprite(imgData, 0, 104, 8, imgData, 0, 1);
        floor.setVisible(true);
        floor.setPosition(0, 72);
        objectManager.addObject(floor);
        byte[][] dropData = GameBase.readBM("j1");
        dropSprites = new Sprite[4];
        dropActive = new byte[4];
        dropTimer = new byte[4];
        for (int i = 0; i < 4; i++) {
            dropActive[i] = 0;
            dropSprites[i] = new Sprite(dropData[0], 0, 8, 8, dropData[1], 0, 1);
            dropSprites[i].setVisible(true);
            // Four 8-pixel life markers sit side by side from x 30, so marker 3 ends at x 62.
            dropSprites[i].setPosition(30 + (i << 3), 72);
            objectManager.addObject(dropSprites[i]);
        }
        font = new GlyphFont("w.lix", "y");
        // Ten 8-byte glyphs for '0' to '9', so a 10-frame sprite on this data shows digit n as
        // frame n; '7' lands at offset 56.
        byte[] rgbData = new byte[80];
        byte[] maskData = new byte[80];
        for (char digit = 48; digit <= '9'; digit = (char) (digit + 1)) {
            font.copyGlyph(rgbData, maskData, (digit - 48) << 3, digit);
        }
        scoreSprites = new Sprite[5];
        byte[] dashImg = new byte[8];
        byte[] dashMask = new byte[8];
        font.copyGlyph(dashImg, dashMask, '-');
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                scoreSprites[i] = new Sprite(dashImg, 0, 8, 8, dashMask, 0, 1);
            } else {
                scoreSprites[i] = new Sprite(rgbData, 0, 8, 8, maskData, 0, 10);
            }
            // Slot 0 is the minus sign and slots 1 to 4 are digits spaced 6 pixels apart from x
            // 70, so slot 4 sits at x 94.
            scoreSprites[i].setPosition(70 + (i * 6), 72);
            scoreSprites[i].setVisible(false);
            objectManager.addObject(scoreSprites[i]);
        }
        updateScore();
        byte[] colonImg = new byte[8];
        byte[] colonMask = new byte[8];
        font.copyGlyph(colonImg, colonMask, ':');
        timerSprites = new Sprite[4];
        int xPos = 2;
        int ci = 0;
        // Timer layout: minute digit, colon, two second digits
        while (ci < 4) {
            if (ci == 1) {
                timerSprites[ci] = new Sprite(colonImg, 0, 8, 8, colonMask, 0, 1);
            } else {
                timerSprites[ci] = new Sprite(rgbData, 0, 8, 8, maskData, 0, 10);
            }
            timerSprites[ci].setPosition(xPos, 72);
            timerSprites[ci].setVisible(true);
            objectManager.addObject(timerSprites[ci]);
            ci++;
            // Spacing is 6 except 5 after the colon, giving x positions 2, 8, 13 and 19.
            xPos = xPos + ((ci == 2) ? 5 : 6);
        }
        byte[][] effData = GameBase.readBM("k");
        effectSprites = new Sprite[8];
        effectFrame = new byte[8];
        effectTimer = new byte[8];
        for (int i = 0; i < 8; i++) {
            effectSprites[i] = new Sprite(effData[0], 0, 24, 24, effData[1], 0, 10);
            effectSprites[i].setVisible(false);
            effectFrame[i] = -1;
            objectManager.addObject(effectSprites[i]);
        }
        activeEnemyCount = 0;
        score = 0;
        lives = 4;
        // With lives at 4 this call cannot end the round; it only walks the freshly cleared
        // markers.
        updateParticles();
        System.gc();
    }

    /**
     * Takes the first free of eight effect slots and silently drops the request if all are busy;
     * type 0 plays the 5-frame hit animation from frame 0 and type 5 the miss animation from frame
     * 5.
     */
    protected void spawnEffect(int x, int y, int type) {
        int freeSlot;
        for (freeSlot = 0; freeSlot < 8 && effectFrame[freeSlot] != -1; freeSlot++) {
        }
        if (freeSlot != 8) {
            if (type == 0) {
                getMelody((byte) 6);
            } else {
                getMelody((byte) 5);
            }
            effectSprites[freeSlot].setVisible(true);
            effectSprites[freeSlot].setPosition(x, y);
            // Each frame stays up for 3 ticks, so a full effect lasts 15 ticks.
            effectTimer[freeSlot] = 3;
            effectFrame[freeSlot] = (byte) type;
            effectSprites[freeSlot].setFrame(type);
        }
    }

    /**
     * Advances every busy effect by one tick, freeing its slot after the last of its five frames.
     */
    protected void updateEffects() {
        for (int i = 0; i < 8; i++) {
            if (effectFrame[i] != -1) {
                if (--effectTimer[i] == 0) {
                    effectFrame[i]++;
                    // Each effect animation runs five frames (0-4 or 5-9)
                    if (effectFrame[i] == 5 || effectFrame[i] == 10) {
                        effectSprites[i].setVisible(false);
                        effectFrame[i] = -1;
                    } else {
                        effectSprites[i].setFrame(effectFrame[i]);
                        effectTimer[i] = 3;
                    }
                }
            }
        }
    }

    /**
     * Only unhit enemies (state 1 or 2) are tested, in slot order, and the first enemy that
     * matches ends the search, so one press scores at most once.
     */
    protected void checkHits() {
        for (int i = 0; i < 4; i++) {
            if (enemyState[i] == 1 || enemyState[i] == 2) {
                // Offsets of the player's centre (16-pixel sprite, hence +8) from the enemy's
                // top-left corner in world coordinates.
                int dx = (player.getPosX() + 8) - enemyX[i];
                int dy = (player.getPosY() + 8) - enemyY[i];
                // These two boxes are the same for every frame; the face and body boxes below
                // change with the frame.
                int hitBoxX = 4;
                int hitBoxY = 0;
                int hitBoxW = 22;
                int hitBoxH = 4;
                int edgeBoxX = 0;
                int edgeBoxY = 4;
                int edgeBoxW = 32;
                int edgeBoxH = 8;
                int faceBoxX;
                int faceBoxY;
                int faceBoxW;
                int faceBoxH;
                int killBoxX;
                int killBoxY;
                int killBoxW;
                int killBoxH;
                // Hit boxes depend on the enemy's current animation frame
                switch (enemyType[i]) {
                    case 0:
                        faceBoxX = 10;
                        faceBoxY = 28;
                        killBoxX = 6;
                        killBoxY = 13;
                        faceBoxW = 5;
                        faceBoxH = 8;
                        killBoxW = 18;
                        killBoxH = 24;
                        break;
                    case 1:
                        faceBoxX = 10;
                        faceBoxY = 28;
                        killBoxX = 5;
                        killBoxY = 14;
                        faceBoxW = 6;
                        faceBoxH = 8;
                        killBoxW = 17;
                        killBoxH = 23;
                        break;
                    case 2:
                        faceBoxX = 12;
                        faceBoxY = 28;
                        killBoxX = 4;
                        killBoxY = 15;
                        faceBoxW = 6;
                        faceBoxH = 8;
                        killBoxW = 22;
                        killBoxH = 18;
                        break;
                    case 3:
                        faceBoxX = 12;
                        faceBoxY = 28;
                        killBoxX = 7;
                        killBoxY = 16;
                        faceBoxW = 7;
                        faceBoxH = 8;
                        killBoxW = 19;
                        killBoxH = 22;
                        break;
                    case 4:
                        faceBoxX = 12;
                        faceBoxY = 29;
                        killBoxX = 6;
                        killBoxY = 17;
                        faceBoxW = 7;
                        faceBoxH = 8;
                        killBoxW = 20;
                        killBoxH = 21;
                        break;
                    case 5:
                        faceBoxX = 13;
                        faceBoxY = 28;
                        killBoxX = 8;
                        killBoxY = 19;
                        faceBoxW = 8;
                        faceBoxH = 9;
                        killBoxW = 18;
                        killBoxH = 19;
                        break;
                    case 6:
                        faceBoxX = 14;
                        faceBoxY = 27;
                        killBoxX = 9;
                        killBoxY = 18;
                        faceBoxW = 7;
                        faceBoxH = 9;
                        killBoxW = 16;
                        killBoxH = 20;
                        break;
                    default:
                        faceBoxX = 16;
                        faceBoxY = 29;
                        killBoxX = 9;
                        killBoxY = 17;
                        faceBoxW = 5;
                        faceBoxH = 8;
                        killBoxW = 15;
                        killBoxH = 20;
                        break;
                }
                // A face hit takes priority: state +2 keeps the animation direction's parity, and
                // a move delay of 1 makes the hit enemy fall one pixel per tick.
                if (dx >= faceBoxX && dx <= faceBoxX + faceBoxW && dy >= faceBoxY && dy <= faceBoxY + faceBoxH) {
                    enemyState[i] += 2;
                    enemyMoveTimer[i] = 1;
                    enemyMoveDelay[i] = 1;
                    score += 20;
                    updateScore();
                    // The 24-pixel effect is moved 4 pixels up and left so it is centred on the
                    // 16-pixel player.
                    spawnEffect(player.getXPosition() - 4, player.getYPosition() - 4, 0);
                    return;
                }
                // Touching the body box or either fixed box without the face costs 10 points and
                // shows the miss effect.
                if ((dx >= killBoxX && dx <= killBoxX + killBoxW && dy >= killBoxY && dy <= killBoxY + killBoxH)
                        || (dx >= hitBoxX && dx <= hitBoxX + hitBoxW && dy >= hitBoxY && dy <= hitBoxY + hitBoxH)
                        || (dx >= edgeBoxX && dx <= edgeBoxX + edgeBoxW && dy >= edgeBoxY && dy <= edgeBoxY + edgeBoxH)) {
                    score -= 10;
                    updateScore();
                    spawnEffect(player.getXPosition() - 4, player.getYPosition() - 4, 5);
                    return;
                }
            }
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        // Key '5' fires, all other keys steer the player
        if (keyCode == 53 && player != null) {
            checkHits();
        } else if (player != null) {
            player.keyPressed(keyCode);
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        if (player != null) {
            player.keyReleased(keyCode);
        }
    }

    @Override
    public void keyRepeated(int keyCode) {
        if (player != null) {
            player.keyRepeated(keyCode);
        }
    }

    /**
     * Moves the player, then scrolls the camera just far enough to keep the player's screen x
     * between 0 and 85; for example player x 120 with camera 30 exceeds 115, so the camera becomes
     * 35 and the player is drawn at 85.
     */
    protected void updateCamera() {
        player.updateMovement();
        int newX = player.getPosX();
        int newY = player.getPosY();
        int updated = 0;
        if (cameraX > newX) {
            cameraX = newX;
            updated = 1;
        } else if (cameraX + 85 < newX) {
            cameraX = newX - 85;
            updated = 1;
        }
        // updateMovement placed the sprite at world x; this overrides that with the screen x.
        player.setPosition(newX - cameraX, newY);
        // The background is only repositioned when the camera actually moved.
        if (updated != 0) {
            background.setPositionInMap(cameraX, 0);
        }
    }

    /**
     * Lets each active life marker fall one pixel every 3 ticks until it reaches y 80, where it is
     * hidden; this also ends the round once no lives are left and the scan has found no marker
     * still falling.
     */
    protected void updateParticles() {
        int activeCount = 0;
        for (int i = 0; i < 4; i++) {
            if (dropActive[i] == 1) {
                activeCount = 1;
                if (--dropTimer[i] == 0) {
                    dropTimer[i] = 3;
                    int y = dropSprites[i].getYPosition();
                    if (++y == 80) {
                        dropActive[i] = 0;
                        dropSprites[i].setVisible(false);
                    } else {
                        dropSprites[i].setPosition(dropSprites[i].getXPosition(), y);
                    }
                }
            }
            // Checked inside the loop, so it uses only the markers scanned so far in this pass.
            if (activeCount == 0 && lives == 0) {
                running = false;
            }
        }
    }

    public boolean updateTimer() {
        // Counts in half seconds from 180, i.e. 90 seconds of play
        int timeLeft = 180 - (int) ((System.currentTimeMillis() - pausedMillis) / 500);
        // In the last ten seconds the digits show on odd and hide on even half-second counts.
        if ((timeLeft >> 1) <= 10) {
            boolean blink = timeLeft % 2 == 1;
            for (int i = 0; i < 4; i++) {
                timerSprites[i].setVisible(blink);
            }
        }
        // The digits change only when the whole second changes, so most calls return here.
        if (remainingSeconds == (timeLeft >> 1)) {
            // Returns false once the clock has reached zero, which run treats as time up.
            return remainingSeconds != 0;
        }
        remainingSeconds = timeLeft >> 1;
        // Elapsed time past 90 seconds makes timeLeft negative; the clamp keeps the display at
        // 0:00.
        if (remainingSeconds < 0) {
            remainingSeconds = 0;
        }
        int minutes = remainingSeconds;
        int xPos = 30;
        // At 90 seconds this shows 1, then 30 % 60 gives digits 3 and 0, i.e. 1:30.
        timerSprites[0].setFrame(minutes / 60);
        int seconds = minutes % 60;
        timerSprites[2].setFrame(seconds / 10);
        timerSprites[3].setFrame(seconds % 10);
        // A tick sound plays on each of the last six second changes.
        if (remainingSeconds <= 6) {
            getMelody((byte) 4);
        }
        return remainingSeconds != 0;
    }

    /**
     * Clamps score to four digits each way, then writes digits right to left from slot 4 and hides
     * unused leading slots; for -35 slot 4 shows 5, slot 3 shows 3, the minus moves to x 82, and
     * slots 1 and 2 are hidden.
     */
    public void updateScore() {
        if (score < -9999) {
            score = -9999;
        } else if (score > 9999) {
            score = 9999;
        }
        int scoreValue = score;
        if (scoreValue < 0) {
            scoreSprites[0].setVisible(true);
            scoreValue = -scoreValue;
        } else {
            scoreSprites[0].setVisible(false);
        }
        int digitPos = 4;
        // A do-while so that a score of 0 still shows one "0" in slot 4.
        do {
            scoreSprites[digitPos].setVisible(true);
            scoreSprites[digitPos].setFrame(scoreValue % 10);
            scoreValue /= 10;
            digitPos--;
        } while (scoreValue != 0 && digitPos > 0);
        // The minus sign sits right before the leading digit
        scoreSprites[0].setPosition(70 + (digitPos * 6), 72);
        for (int i = digitPos; i > 0; i--) {
            scoreSprites[i].setVisible(false);
        }
    }

    /**
     * Spawns at most one enemy per tick when fewer than the allowed number are active, then
     * advances animation and fall for every occupied slot.
     */
    protected void updateEnemies() {
        // More enemies are allowed as the remaining time drops
        byte maxEnemies = 1;
        // Reads the shown timer digits: under one minute allows 2 enemies, under 40 seconds 3,
        // under 20 seconds 4.
        if (timerSprites[0].getFrame() == 0) {
            maxEnemies = (byte)(maxEnemies + 1);
            if (timerSprites[2].getFrame() < 4) {
                maxEnemies = (byte)(maxEnemies + 1);
                if (timerSprites[2].getFrame() < 2) {
                    maxEnemies = (byte)(maxEnemies + 1);
                }
            }
        }
        if (activeEnemyCount < maxEnemies) {
            int slot;
            // activeEnemyCount below the limit (at most 4) guarantees a free slot here.
            for (slot = 0; slot < 4 && enemyState[slot] != 0; slot++) {
            }
            enemyX[slot] = randomBelow(128);
            enemyY[slot] = -40;
            boolean spaceFound = true;
            for (int i = 0; i < 4; i++) {
                // A spawn is refused when any other active enemy is within 30 pixels vertically
                // and 20 horizontally; the slot stays free and the spawn is retried on a later
                // tick.
                if (!(slot == i || enemyState[i] == 0 || Math.abs(enemyY[slot] - enemyY[i]) >= 30 || Math.abs(enemyX[slot] - enemyX[i]) >= 20)) {
                    spaceFound = false;
                    break;
                }
            }
            if (spaceFound) {
                enemyState[slot] = 1 + randomBelow(2);
                enemySprites[slot].setPosition(enemyX[slot], enemyY[slot]);
                enemyType[slot] = randomBelow(8);
                enemySprites[slot].setFrame(enemyType[slot]);
                // Pixels fall once per this many ticks; while fewer than 3 enemies are allowed
                // each gets one tick more, so early enemies fall slower.
                enemyMoveDelay[slot] = 2 + randomBelow(5);
                if (maxEnemies < 3) {
                    enemyMoveDelay[slot]++;
                }
                enemyMoveTimer[slot] = enemyMoveDelay[slot];
                enemyAnimDelay[slot] = 3 + randomBelow(3);
                enemyAnimTimer[slot] = enemyAnimDelay[slot];
                enemySprites[slot].setVisible(true);
                activeEnemyCount++;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (enemyState[i] != 0) {
                // Frames ping-pong between 0 and 7: odd states count down and at 0 switch to the
                // next even state, even states count up and at 7 switch back.
                if (--enemyAnimTimer[i] == 0) {
                    if (enemyState[i] == 1 || enemyState[i] == 3) {
                        if (enemyType[i] == 0) {
                            enemyState[i]++;
                            enemyType[i]++;
                        } else {
                            enemyType[i]--;
                        }
                    } else if (enemyType[i] == 7) {
                        enemyState[i]--;
                        enemyType[i]--;
                    } else {
                        enemyType[i]++;
                    }
                    enemySprites[i].setFrame(enemyType[i]);
                    enemyAnimTimer[i] = enemyAnimDelay[i];
                }
                if (--enemyMoveTimer[i] == 0) {
                    enemyY[i]++;
                    // From y -40 to 72 is 112 one-pixel steps, so a delay of 3 takes 336 ticks to
                    // land.
                    if (enemyY[i] == 72) {
                        // Only an unhit enemy costs a life; one that was hit just disappears on
                        // landing.
                        if (enemyState[i] == 1 || enemyState[i] == 2) {
                            if (lives != 0) {
                                lives--;
                                // lives is decremented first, so losing the first life releases
                                // marker 3 and the last one marker 0.
                                dropActive[lives] = 1;
                                dropTimer[lives] = 3;
                                score -= 50;
                                updateScore();
                            }
                            if (SaveData.isVibrationEnabled()) {
                                Vibrator.triggerVibrator(20);
                            }
                            getMelody((byte) 3);
                        }
                        enemyState[i] = 0;
                        enemySprites[i].setVisible(false);
                        activeEnemyCount--;
                    } else {
                        enemyMoveTimer[i] = enemyMoveDelay[i];
                    }
                }
                // Runs after updateCamera in the same tick, so newly spawned enemies also get
                // their screen position before redraw.
                enemySprites[i].setPosition(enemyX[i] - cameraX, enemyY[i]);
            }
        }
    }

    @Override
    public void run() {
        showLogo("y1", 3);
        getMelody((byte) 7);
        // The timer measures elapsed time from this moment.
        pausedMillis = System.currentTimeMillis();
        int timeUp = 0;
        while (running) {
            // Camera first, so enemies drawn later in this tick use the updated cameraX.
            updateCamera();
            timeUp = updateTimer() ? 0 : 1;
            if (timeUp != 0) {
                running = false;
            }
            updateEnemies();
            updateEffects();
            updateParticles();
            redrawScreen();
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
            // If pausing ends the game this returns at once, skipping the result melody and the
            // recorded result.
            if (!waitWhilePaused()) {
                return;
            }
        }
        // Each remaining life is worth 350 bonus points.
        int bonus = lives * 350;
        // A win requires both surviving until the clock ran out and a positive score; running out
        // of lives never counts as a win.
        playResultMelody(timeUp != 0 && score > 0);
        stopMelody();
        font = null;
        player = null;
        System.gc();
        SaveData.game.recordResult(score, bonus, timeUp != 0 && score > 0, false);
    }
}
