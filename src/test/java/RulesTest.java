/*
 * Checks the game's rules by calling the scene classes' methods directly, using Phone's reflection
 * to set private fields and invoke private methods. The MIDlet that Phone keeps running supplies
 * the loaded data and the shared scoring state. Each test is set up at the main menu, builds its
 * own board, counter, tile or game object, forces a situation and asserts on the fields that
 * result. Tests that change the MIDlet's level, points, bonus or high score, or the static pawn
 * position, set them back at the end, since the MIDlet is shared with the other tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The game's rules, each part driven through its own methods, with data.bin loaded by the running MIDlet. */
public class RulesTest {

    /**
     * The shared MIDlet from Phone, fetched again before each test.
     */
    private MHPS midlet;

    @Before
    public void atTheMainMenu() {
        midlet = Phone.start();
    }

    /**
     * Builds a board from a clean start, with difficulty, bonus and position at 0 before init,
     * then places the pawn on square level with moves steps left. The value 8192, the
     * FLIP_HORIZONTAL bit, marks a pawn walking backwards; the timer is set to 1 and the die to
     * visible 1.
     */
    private GameScreen board(int level, int moves, boolean backwards) {
        midlet.difficulty = 0;
        midlet.bonus = 0;
        GameScreen.position = 0;
        GameScreen board = new GameScreen();
        board.init();
        GameScreen.position = level;
        Phone.set(board, "sequenceIndex", level - 2);
        Phone.set(board, "moveCount", moves);
        Phone.set(board, "timer", 1);
        ((SpriteFrame) Phone.get(board, "pawn")).manipulation = backwards ? 8192 : 0;
        ((SpriteFrame) Phone.get(board, "die")).visible = 1;
        return board;
    }

    @Test
    public void boardSquaresMoveScoreTurnAndEnd() {
        // code, steps, backwards, points, ends the walk (mini-game or board end)
        int[][] squares = {{0, 0, 0, 0, 1}, {1, 0, 0, 0, 1}, {2, 0, 0, 0, 1}, {3, 1, 1, 0, 0}, {4, 1, 0, 0, 0},
            {5, 2, 1, 0, 0}, {6, 2, 0, 0, 0}, {7, 3, 1, 0, 0}, {8, 3, 0, 0, 0}, {9, 4, 1, 0, 0}, {10, 4, 0, 0, 0},
            {11, 5, 1, 0, 0}, {12, 5, 0, 0, 0}, {13, 6, 1, 0, 0}, {15, 0, 0, 0, 0}, {16, 0, 0, 100, 0},
            {17, 0, 1, 0, 0}, {18, 0, 0, 0, 1}, {19, 0, 0, -100, 0}, {20, 0, 0, 0, 0}, {21, 0, 0, 0, 1}};
        // Each row writes one square code onto square 5 and runs one update. For example, code 9
        // leaves moveCount 4 with the pawn mirrored, so four steps back; code 16 adds 100 to the
        // gauge and 19 takes 100 off; codes 0, 1, 2, 18 and 21 set quitRequested.
        for (int[] square : squares) {
            GameScreen board = board(5, 0, false);
            ((byte[]) Phone.get(board, "board"))[5] = (byte) square[0];
            Phone.call(board, "update");
            String code = "square code " + square[0];
            assertEquals(code, square[1], Phone.get(board, "moveCount"));
            assertEquals(code, square[2] == 1 ? 8192 : 0, ((SpriteFrame) Phone.get(board, "pawn")).manipulation);
            assertEquals(code, square[3], ((CounterDisplay) Phone.get(board, "gauge")).getValue());
            assertEquals(code, square[4] == 1, Phone.get(board, "quitRequested"));
        }
    }

    @Test
    public void aBoardStartedAgainAfterAMiniGameHoldsItsPointsAtTheCountersCap() {
        // At level 0 with 9000 points, a completed score of 150 plus a 1750 time bonus adds 1900,
        // and the next board's gauge shows 10900 held at 9999; likewise -9000 - 1000 is held at
        // -9999.
        Phone.set(midlet, "level", 0);
        midlet.totalPoints = 9000;
        midlet.updateScore(150, 1750, true);
        assertEquals(9999, ((CounterDisplay) Phone.get(board(5, 0, false), "gauge")).getValue());
        midlet.totalPoints = -9000;
        midlet.updateScore(-1000, 0, false);
        assertEquals(-9999, ((CounterDisplay) Phone.get(board(5, 0, false), "gauge")).getValue());
        // Puts the shared level and points back.
        Phone.set(midlet, "level", 3);
        midlet.totalPoints = 0;
    }

    /**
     * Runs update until no moves remain, capped at 1000 calls so that a walk that never ends fails
     * the assertion instead of hanging.
     */
    private static void walk(GameScreen board) {
        for (int i = 0; i < 1000 && (Integer) Phone.get(board, "moveCount") != 0; i++) {
            Phone.call(board, "update");
        }
    }

    @Test
    public void theWalkStopsAtTheLastSquareAndAtSquareTwo() {
        // Six steps forward from 13 stop at 15, the last square, and six steps back from 5 stop at
        // square 2.
        GameScreen board = board(13, 6, false);
        walk(board);
        assertEquals(15, GameScreen.position);
        board = board(5, 6, true);
        walk(board);
        assertEquals(2, GameScreen.position);
        GameScreen.position = 0;
    }

    @Test
    public void miniGameScoresWinOrLoseStepsAndCarryPoints() {
        // mini-game, score, time bonus, completed, steps, points carried, time bonus shown
        int[][] results = {{0, 150, 1050, 1, 2, 1200, 1050}, {0, 150, 1050, 0, 2, 150, 0}, {1, 0, 500, 0, -1, 0, 0},
            {1, -100, 0, 0, -2, -100, 0}, {1, 1000, 0, 1, 3, 1000, 0}, {0, -1000, 0, 0, -3, -1000, 0},
            {2, 100, 200, 1, 2, 300, 200}, {2, -120, 0, 0, -2, -120, 0}};
        // Taking examples from the rows: game 0 completed with 150 and a 1050 time bonus moves the
        // pawn 2 forward and carries 1200, while not completed it carries only 150 and shows no
        // time bonus; game 1 with a score of 0 moves the pawn 1 back.
        for (int[] r : results) {
            Phone.set(midlet, "level", r[0]);
            midlet.totalPoints = 0;
            midlet.updateScore(r[1], r[2], r[3] == 1);
            String result = "game " + r[0] + " score " + r[1];
            assertEquals(result, r[4], midlet.bonus);
            assertEquals(result, r[5], midlet.totalPoints);
            assertEquals(result, r[6], Phone.get(midlet, "timeBonus"));
        }
        // Restores level, points and bonus on the shared MIDlet.
        Phone.set(midlet, "level", 3);
        midlet.totalPoints = 0;
        midlet.bonus = 0;
    }

    @Test
    public void onlyAWonBoardThatBeatsTheHighScoreSetsIt() {
        // At level 3 the high score of 500 changes only for a won result above it: 400 won and 900
        // lost leave it, while 900 won sets it and sets timeBonus to 9999.
        Phone.set(midlet, "level", 3);
        Phone.set(midlet, "highScore", 500);
        midlet.updateScore(400, 0, true);
        assertEquals(500, Phone.get(midlet, "highScore"));
        midlet.updateScore(900, 0, false);
        assertEquals(500, Phone.get(midlet, "highScore"));
        midlet.updateScore(900, 0, true);
        assertEquals(900, Phone.get(midlet, "highScore"));
        assertEquals(9999, Phone.get(midlet, "timeBonus"));
        Phone.set(midlet, "highScore", 0);
    }

    @Test
    public void counterClampsToItsDigitsAndShowsItsSign() {
        // addValue returns the clamped value, which stays within ±9999 whatever is added.
        CounterDisplay counter = new CounterDisplay(11, 5, 0, 11, 0, 0, 0, 1);
        assertEquals(9999, counter.addValue(99999));
        counter.setValue(0);
        assertEquals(-9999, counter.addValue(-99999));
        counter.setValue(-42);
        // The first digit slot holds the sign, 12 for -42 and 0 for 42; the other four slots
        // match.
        assertArrayEquals(new int[] {12, 5, 3, 0, 0}, (int[]) Phone.get(counter, "digits"));
        counter.setValue(42);
        assertArrayEquals(new int[] {0, 5, 3, 0, 0}, (int[]) Phone.get(counter, "digits"));
    }

    @Test
    public void clockCountsDownInMinutesAndSecondsAndBlinksAtTheEnd() {
        CounterDisplay clock = new CounterDisplay(11, 4, 90, 11, 0, 0, 2, 1);
        long now = System.currentTimeMillis();
        // The clock reads elapsed time from the static clockStartMs, so moving it back simulates
        // time passing. After 31.2 s updateClock returns false; at 85.2 s and 85.7 s the digits
        // alternate between all zeros and a time; after 95 s it returns true with the value at 0.
        BaseCanvas.clockStartMs = now - 31200;
        assertFalse(clock.updateClock());
        assertArrayEquals(new int[] {1, 11, 6, 10}, (int[]) Phone.get(clock, "digits"));
        BaseCanvas.clockStartMs = now - 85200;
        clock.updateClock();
        assertArrayEquals(new int[] {0, 0, 0, 0}, (int[]) Phone.get(clock, "digits"));
        BaseCanvas.clockStartMs = now - 85700;
        clock.updateClock();
        assertArrayEquals(new int[] {1, 11, 1, 5}, (int[]) Phone.get(clock, "digits"));
        BaseCanvas.clockStartMs = now - 95000;
        assertTrue(clock.updateClock());
        assertEquals(0, clock.getValue());
    }

    @Test
    public void tilesAndSpriteSheetsAreReadFromTheDataFile() {
        // Tile 23 loads a 192 × 128 image whose top-left pixel matches the pixel at x 63, y 127,
        // while pixels 63 and 64 of the first row differ; tile 46 then replaces the static pixels
        // with a 128 × 128 image.
        new Tile(23);
        assertEquals(192 * 128, Tile.pixels.length);
        assertEquals(Tile.pixels[0], Tile.pixels[63 + 127 * 192]);
        assertNotEquals(Tile.pixels[63], Tile.pixels[64]);
        new Tile(46);
        assertEquals((short) 0xF2A2, Tile.pixels[128 * 128 - 1]);
        // The sheet holds 16 frames of 19 × 19 side by side, so one pixel row spans 16 × 19 = 304.
        // Each frame's top-left pixel equals its bottom-right one at row 18, column 18, and
        // differs from the next frame's, the last frame wrapping to frame 0.
        SpriteFrame cards = new SpriteFrame(19, 1);
        assertEquals(19, cards.frameWidth);
        assertEquals(19, cards.height);
        assertEquals(16 * 19, cards.scanlength);
        assertEquals(16, cards.frameCount);
        short[] pixels = (short[]) Phone.get(cards, "pixels");
        for (int frame = 0; frame < 16; frame++) {
            assertEquals(pixels[frame * 19], pixels[18 * cards.scanlength + frame * 19 + 18]);
            assertNotEquals(pixels[frame * 19], pixels[(frame + 1) % 16 * 19]);
        }
    }

    /** Puts enemy number enemy at enemyX, 40 and fires with the crosshair at playerX, playerY. */
    private static void shootAt(ShooterGameCanvas shooter, int enemy, int enemyX, int playerX, int playerY) {
        SpriteFrame target = ((SpriteFrame[]) Phone.get(shooter, "enemies"))[enemy];
        target.visible = 1;
        target.y = 40;
        ((int[]) Phone.get(shooter, "enemyX"))[enemy] = enemyX;
        Phone.set(shooter, "playerX", playerX);
        Phone.set(shooter, "playerY", playerY);
        shooter.keyPressed(53);
    }

    @Test
    public void shooterScoresHeadAndBodyHitsAndReloadsOnlyWhenEmpty() {
        ShooterGameCanvas shooter = new ShooterGameCanvas();
        shooter.initGame();
        CounterDisplay score = (CounterDisplay) Phone.get(shooter, "scoreCounter");
        // Enemy 0 at x 20, hit with the crosshair at 30, 56, scores 20 and changes its visible
        // state to 3; the second shot, at enemy 1, brings the score to 15.
        shootAt(shooter, 0, 20, 30, 56);
        assertEquals(20, score.getValue());
        assertEquals(3, ((SpriteFrame[]) Phone.get(shooter, "enemies"))[0].visible);
        shootAt(shooter, 1, 80, 80, 42);
        assertEquals(15, score.getValue());
        // Two shots leave 4 shells, and key 48 does not reload then. Five more presses empty the
        // gun without going below 0, and only at 0 does 48 refill it to 6.
        shooter.keyPressed(48);
        assertEquals(4, Phone.get(shooter, "shellCount"));
        for (int shot = 0; shot < 5; shot++) {
            shooter.keyPressed(53);
        }
        assertEquals(0, Phone.get(shooter, "shellCount"));
        shooter.keyPressed(48);
        assertEquals(6, Phone.get(shooter, "shellCount"));
    }

    @Test
    public void shooterEnemyAtTheBottomCostsALifeAndTheLastLifeEndsTheRound() {
        ShooterGameCanvas shooter = new ShooterGameCanvas();
        shooter.initGame();
        SpriteFrame enemy = ((SpriteFrame[]) Phone.get(shooter, "enemies"))[0];
        // An enemy set at y 143 with its move timer due is moved by one updateEnemies call and
        // costs a life, counting down 2, 1, 0; the three losses total -225 on the score.
        for (int life = 2; life >= 0; life--) {
            enemy.visible = 1;
            enemy.y = 143;
            ((int[]) Phone.get(shooter, "moveTimers"))[0] = 1;
            Phone.call(shooter, "updateEnemies");
            assertEquals(life, Phone.get(shooter, "livesLeft"));
        }
        assertEquals(-225, ((CounterDisplay) Phone.get(shooter, "scoreCounter")).getValue());
        // After the last life, updateLives runs for at most 200 frames until gameOver is set.
        for (int frame = 0; frame < 200 && !(Boolean) Phone.get(shooter, "gameOver"); frame++) {
            Phone.call(shooter, "updateLives");
        }
        assertEquals(true, Phone.get(shooter, "gameOver"));
    }

    @Test
    public void laneCatchScoresAndTheFifthMissEndsTheRound() {
        LaneGameCanvas lanes = new LaneGameCanvas();
        Phone.call(lanes, "initBoard");
        SpriteFrame creature = ((SpriteFrame[]) Phone.get(lanes, "creatures"))[0];
        byte[] step = (byte[]) Phone.get(lanes, "stepIndex");
        CounterDisplay score = (CounterDisplay) Phone.get(lanes, "scoreCounter");
        // Keys 49 to 54 each cover a lane: 49 lane 1, 50 and 51 lane 2, 52 lane 3, 53 and 54 lane
        // 4. A creature in that lane at step 8 (lanes 1 and 2) or 7 (lanes 3 and 4) is caught, so
        // updateFrame returns true and the creature is hidden; the six catches total 30.
        int[][] keyAndLane = {{49, 1}, {50, 2}, {51, 2}, {52, 3}, {53, 4}, {54, 4}};
        for (int[] k : keyAndLane) {
            lanes.keyPressed(k[0]);
            creature.visible = k[1];
            step[0] = (byte) (k[1] < 3 ? 8 : 7);
            assertTrue((Boolean) Phone.call(lanes, "updateFrame", false));
            assertEquals(0, creature.visible);
        }
        assertEquals(30, score.getValue());
        // With the catcher left on lane 1, a creature in lane 3 is missed each time. Each miss
        // takes 40 and shows the next miss mark, so after three misses the score is 30 - 120 =
        // -90, and the fifth makes updateFrame return false.
        lanes.keyPressed(49);
        for (int miss = 1; miss <= 5; miss++) {
            creature.visible = 3;
            step[0] = 7;
            assertEquals(miss < 5, Phone.call(lanes, "updateFrame", false));
            assertEquals(30 - 40 * miss, score.getValue());
            assertEquals(1, ((SpriteFrame[]) Phone.get(lanes, "missMarks"))[miss - 1].visible);
        }
    }

    private static void pick(MemoryGame game, SpriteFrame cursor, int card) {
        // Cards lie five to a row, 21 pixels apart, so card 7 is at x 42, y 21.
        cursor.x = card % 5 * 21;
        cursor.y = card / 5 * 21;
        game.keyPressed(53);
    }

    @Test
    public void cardsPairScoresWrongPairCostsAndAllPairsWin() {
        MemoryGame game = new MemoryGame();
        Phone.call(game, "initBoard");
        // The game is given 49 time units and a delay timer of 1, then updated once before play.
        Phone.set(game, "timeLeft", (byte) 49);
        Phone.set(game, "delayTimer", 1);
        Phone.call(game, "update");
        SpriteFrame[] cards = (SpriteFrame[]) Phone.get(game, "cards");
        SpriteFrame cursor = ((SpriteFrame[]) Phone.get(game, "cursors"))[0];
        CounterDisplay score = (CounterDisplay) Phone.get(game, "scoreCounter");
        // Keys 54 and 57 move the cursor to x + y = 63, and keys 49 and 52 bring it back to 0, 0.
        game.keyPressed(54);
        game.keyPressed(57);
        assertEquals(63, cursor.x + cursor.y);
        game.keyPressed(49);
        game.keyPressed(52);
        assertEquals(0, cursor.x + cursor.y);
        // Finds a card whose face, held in visible, differs from card 0's.
        int other = 1;
        while (cards[other].visible == cards[0].visible) {
            other++;
        }
        pick(game, cursor, 0);
        pick(game, cursor, other);
        Phone.set(game, "revealTimer", 1);
        Phone.call(game, "update");
        // A wrong pair costs 1, and both cards turn back to frame 0 once the reveal timer runs
        // out.
        assertEquals(-1, score.getValue());
        assertEquals(0, cards[0].index + cards[other].index);
        // Each card not matching card 0 is shown as already turned, leaving card 0 and its match,
        // the last one found, as the only open pair; matching them adds 10, for 9 in all, and
        // wins.
        for (int card = 0; card < 30; card++) {
            if (cards[card].visible != cards[0].visible) {
                cards[card].setIndex(cards[card].visible);
            } else if (card != 0) {
                other = card;
            }
        }
        pick(game, cursor, 0);
        pick(game, cursor, other);
        Phone.set(game, "revealTimer", 1);
        Phone.call(game, "update");
        assertEquals(9, score.getValue());
        assertEquals(true, Phone.get(game, "won"));
        assertEquals(true, Phone.get(game, "finished"));
    }
}
