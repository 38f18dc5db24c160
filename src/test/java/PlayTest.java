/*
 * Plays the MIDlet end to end through Phone. Each test starts at the main menu, selects entries,
 * presses keys and waits for screens, scenes or screen colours, then asserts on the MIDlet's
 * fields. Phone keeps one running MIDlet for all tests, so each test returns to the main menu
 * before it ends, through pauseToMainMenu, back and start, and any option it changes is set back.
 * Chance is pinned with fixRandom, and static board and clock fields are set directly to reach the
 * end of a board or a timed round without playing it out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each menu entry and game played through the MIDlet as MicroEmulator runs it. */
public class PlayTest {

    /**
     * Colours checked with Phone.showsColour, each given as 0xRRGGBB without alpha.
     */
    static final int WON = 0x22AA22;
    static final int LOST = 0xAA2222;
    static final int SCORE_SCREEN = 0x76B7FC;

    static CounterDisplay gauge(GameScreen board) {
        return (CounterDisplay) Phone.get(board, "gauge");
    }

    /**
     * Key code -6 opens the pause menu during a scene; the menu is recognised as a List of four
     * entries, the last of which leads to the main menu.
     */
    static List pause() {
        Phone.key(-6);
        Phone.waitFor("the pause menu", () -> Phone.current() instanceof List && ((List) Phone.current()).size() == 4);
        return (List) Phone.current();
    }

    /**
     * Leaves a scene for the main menu and waits there, so the next test starts from the menu.
     */
    static void pauseToMainMenu() {
        pause();
        Phone.choose(3);
        Phone.start();
    }

    @Test
    public void startShowsTheMainMenuOfSevenEntries() {
        Phone.start();
        List menu = (List) Phone.current();
        assertEquals("New game", menu.getString(0));
        assertEquals("Quit", menu.getString(6));
    }

    @Test
    public void newGameRollsTheDieAndThePawnWalks() {
        Phone.start();
        Phone.choose(0);
        assertEquals("Difficulty", Phone.title());
        // With nextInt fixed at 1 and the second difficulty chosen, the board starts with the pawn
        // on square 4; one press of key 5 then moves it two squares to 6, where the gauge reads
        // 100.
        Phone.fixRandom(1);
        new GameScreen().keyPressed(53);
        Phone.choose(1);
        GameScreen board = Phone.scene(GameScreen.class);
        assertEquals(4, GameScreen.position);
        Phone.key(53);
        Phone.waitFor("two steps to the +100 square", () -> GameScreen.position == 6 && gauge(board).getValue() == 100);
        pauseToMainMenu();
    }

    @Test
    public void aMiniGameSquarePlaysThatGameAndItsScoreMovesThePawn() {
        MHPS midlet = Phone.start();
        // With nextInt fixed at 0 on the first difficulty, the first roll leads into the shooter,
        // and the MIDlet records that it came from the board.
        Phone.fixRandom(0);
        Phone.choose(0);
        Phone.choose(0);
        Phone.scene(GameScreen.class);
        Phone.key(53);
        ShooterGameCanvas shooter = Phone.scene(ShooterGameCanvas.class);
        assertTrue(midlet.fromBoard);
        SpriteFrame enemy = ((SpriteFrame[]) Phone.get(shooter, "enemies"))[0];
        // Waits until enemy 0 is on screen, then puts the crosshair on it and fires; the hit
        // scores 20.
        Phone.waitFor("an enemy", () -> (enemy.visible == 1 || enemy.visible == 2) && enemy.y >= 0);
        Phone.set(shooter, "playerX", 18);
        Phone.set(shooter, "playerY", enemy.y + 16);
        Phone.key(53);
        assertEquals(20, ((CounterDisplay) Phone.get(shooter, "scoreCounter")).getValue());
        // Moving the shared clock start 100 s back runs the round's clock out, which leads to the
        // score screen.
        BaseCanvas.clockStartMs -= 100000;
        Phone.waitFor("the score screen", () -> shooter.transitioning);
        Phone.showsColour(SCORE_SCREEN, 120, 120);
        assertEquals(20, Phone.get(midlet, "lastScore"));
        // This shooter result gives a time bonus of 3 × 350 = 1050 and a bonus of -1, so back on
        // the board the pawn steps from 4 to 3 and the gauge holds 20 + 1050 = 1070.
        assertEquals(3 * 350, Phone.get(midlet, "timeBonus"));
        assertEquals(-1, midlet.bonus);
        Phone.key(53);
        GameScreen board = Phone.scene(GameScreen.class);
        Phone.waitFor("one step back", () -> GameScreen.position == 3);
        assertEquals(20 + 3 * 350, gauge(board).getValue());
        pauseToMainMenu();
    }

    @Test
    public void theLastSquareEndsTheBoardAndKeepsTheHighScore() {
        MHPS midlet = Phone.start();
        // The high score is cleared so that the 100 won on this board beats it.
        Phone.set(midlet, "highScore", 0);
        Phone.fixRandom(0);
        Phone.choose(0);
        Phone.choose(0);
        GameScreen board = Phone.scene(GameScreen.class);
        SpriteFrame die = (SpriteFrame) Phone.get(board, "die");
        // From square 4 the fixed roll reaches the +100 square, after which the die shows again
        // with visible 2.
        GameScreen.position = 4;
        Phone.key(53);
        Phone.waitFor("+100 and the die again", () -> gauge(board).getValue() == 100 && die.visible == 2);
        // From square 14 the next roll reaches the last square, which shows the won colour and
        // then the score screen, with the high score set to the board's 100.
        GameScreen.position = 14;
        Phone.key(53);
        Phone.showsColour(WON, 64, 64);
        Phone.waitFor("the score screen", () -> board.transitioning);
        Phone.showsColour(SCORE_SCREEN, 120, 120);
        assertEquals(100, Phone.get(midlet, "highScore"));
        Phone.key(53);
        Phone.start();
        // A second board taken straight to its last square does not set a new high score, and its
        // time bonus stays 0.
        Phone.choose(0);
        Phone.choose(0);
        GameScreen next = Phone.scene(GameScreen.class);
        GameScreen.position = 14;
        Phone.key(53);
        Phone.waitFor("the next board's score screen", () -> next.transitioning);
        assertEquals("no new high score", 0, Phone.get(midlet, "timeBonus"));
        Phone.key(53);
        Phone.start();
    }

    @Test
    public void singleGamesListPlayAndRulesThenTheResultAndBackToTheList() {
        Phone.start();
        Phone.choose(1);
        assertEquals("Games", Phone.title());
        String[] rules = {"Move the crosshair", "Put the catcher", "Remember the cards"};
        // Each of the three games has its own menu: entry 0 plays and entry 1 shows rules whose
        // text starts as listed; two backs return to the Games list.
        for (int game = 0; game < 3; game++) {
            Phone.choose(game);
            assertEquals("Play", ((List) Phone.current()).getString(0));
            Phone.choose(1);
            assertTrue(Phone.text().startsWith(rules[game]));
            Phone.back();
            Phone.back();
            assertEquals("Games", Phone.title());
        }
        Phone.choose(2);
        Phone.choose(0);
        MemoryGame cards = Phone.scene(MemoryGame.class);
        // Forcing the cards game's state, an empty time and a due delay timer makes the game end
        // as lost; it then returns to the Games list by itself.
        Phone.set(cards, "state", (byte) 1);
        Phone.set(cards, "timeLeft", (byte) 0);
        Phone.set(cards, "delayTimer", 1);
        Phone.showsColour(LOST, 64, 64);
        Phone.waitFor("the list of games", () -> "Games".equals(Phone.title()));
        Phone.back();
        Phone.start();
    }

    @Test
    public void pauseOffersContinueRulesOptionsAndMainMenu() throws Exception {
        MHPS midlet = Phone.start();
        Phone.choose(1);
        Phone.choose(0);
        Phone.choose(0);
        ShooterGameCanvas shooter = Phone.scene(ShooterGameCanvas.class);
        Phone.set(midlet, "highScore", 250);
        // Pausing and resuming through the emulator's MIDlet access must keep the shooter shown
        // and the high score unchanged.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue("the game goes on after the phone resumes", Phone.current() == shooter && midlet.currentScene == shooter);
        assertEquals(250, Phone.get(midlet, "highScore"));
        new ShooterGameCanvas().keyPressed(48);
        // Pause entries: 0 Continue, 1 the game's rules, 2 Options and 3 main menu.
        assertEquals("Continue", pause().getString(0));
        Phone.choose(1);
        assertTrue(Phone.text().startsWith("Move the crosshair"));
        Phone.back();
        Phone.choose(2);
        assertEquals("Options", Phone.title());
        Phone.back();
        // Continue returns to the same shooter object with its paused flag cleared.
        Phone.choose(0);
        assertTrue(Phone.current() == shooter);
        assertEquals(false, Phone.get(shooter, "paused"));
        pauseToMainMenu();
        // Leaving for the main menu must also stop the shooter's loop.
        Phone.waitFor("the shooter to stop", () -> !shooter.isRunning());
    }

    @Test
    public void optionsSetLightsSoundAndVibration() {
        MHPS midlet = Phone.start();
        Phone.choose(5);
        List options = (List) Phone.current();
        // The three flags set lights, sound and vibration, in that order, when the options screen
        // is left with back; reopening the screen shows the stored flags.
        options.setSelectedFlags(new boolean[] {false, false, true});
        Phone.back();
        assertFalse(midlet.lightsOn);
        assertFalse(midlet.soundOn);
        assertTrue(midlet.vibrationOn);
        Phone.choose(5);
        boolean[] shown = new boolean[3];
        ((List) Phone.current()).getSelectedFlags(shown);
        assertTrue(!shown[0] && !shown[1] && shown[2]);
        ((List) Phone.current()).setSelectedFlags(new boolean[] {true, true, false});
        Phone.back();
        assertTrue(midlet.lightsOn && midlet.soundOn && !midlet.vibrationOn);
    }

    @Test
    public void statusShowsTheHighScoreAndResetsIt() {
        MHPS midlet = Phone.start();
        Phone.set(midlet, "highScore", 250);
        Phone.choose(2);
        assertEquals("High score: 250", Phone.text());
        // The reset command is sent straight to the handler; the status text then shows 0, with
        // one or more spaces before it, as the regex allows.
        midlet.commandAction((Command) Phone.get(midlet, "resetCommand"), Phone.current());
        assertEquals(0, Phone.get(midlet, "highScore"));
        assertTrue(Phone.text().matches("High score: +0"));
        Phone.back();
        Phone.start();
    }

    @Test
    public void rulesAndAboutShowTheirTexts() {
        Phone.start();
        // Main menu entries 3 and 4 open the rules text and the about text.
        Phone.choose(3);
        assertTrue(Phone.text().startsWith("Press 5 to roll the die"));
        Phone.back();
        Phone.choose(4);
        assertTrue(Phone.text().startsWith("A board game"));
        Phone.back();
        Phone.start();
    }

    @Test
    public void quitSavesOptionsAndHighScoreForTheNextStart() {
        MHPS midlet = Phone.start();
        Phone.choose(5);
        ((List) Phone.current()).setSelectedFlags(new boolean[] {false, false, true});
        Phone.back();
        Phone.set(midlet, "highScore", 777);
        List menu = (List) Phone.current();
        // Quit is selected by hand rather than with choose, which would wait for another screen.
        // restart then starts the MIDlet again in the same emulator, and the options and the 777
        // saved at quit are read back.
        menu.setSelectedIndex(6, true);
        midlet.commandAction(List.SELECT_COMMAND, menu);
        midlet = Phone.restart();
        assertFalse(midlet.lightsOn);
        assertFalse(midlet.soundOn);
        assertTrue(midlet.vibrationOn);
        Phone.choose(2);
        assertEquals("High score: 777", Phone.text());
        Phone.back();
        Phone.choose(5);
        ((List) Phone.current()).setSelectedFlags(new boolean[] {true, true, false});
        Phone.back();
    }
}
