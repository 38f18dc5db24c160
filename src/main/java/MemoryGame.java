/*
 * Runs a timed memory round on a 5 by 6 grid of 30 cards whose faces are values 1 to 15, each
 * dealt at most twice. run() builds the board, then loops update() and repaint() until finished is
 * set. keyPressed() moves the selection cursor and flips cards, while update() drives a state
 * machine through preview, first pick, second pick and a timed reveal. The shared counter timeLeft
 * fills during the preview, then drains, ending the round at zero; turning every card face up ends
 * it early as a win.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class MemoryGame extends BaseCanvas implements Runnable {
    public MemoryGame() {
        // Both flags stay false until update() ends the round; run() loops on finished and later
        // reports won.
        finished = false;
        won = false;
    }

    private void initBoard() {
        System.gc();
        background = new Tile(22);
        background.width = 128;
        cards = new SpriteFrame[30];
        fillSprites(cards, 19, 1);

        for(int y = 0; y < 6; y++)
            for(int x = 0; x < 5; x++) {
                // Cards are 19 pixels wide on a 21-pixel pitch, leaving a 1-pixel border that the
                // 21-pixel cursor frame covers.
                cards[y * 5 + x].frameWidth = 19;
                cards[y * 5 + x].setPosition(1 + x * 21, 1 + y * 21);
            }

        // Deal each card a value that is not yet used twice on the board
        for(int i = 0, index = 0, j = 0; i < 30; i++) {
            // j starts at 2 to force the first draw; a value already counted twice on the board is
            // redrawn, so no face can appear more than twice.
            for(j = 2; j == 2; ) {
                j = 0;
                index = 1 + nextRandom(15);

                for(int id = 0; id < 30; id++)
                    if(cards[id].index == index)
                        j++;
            }

            cards[i].setIndex(index);
        }

        // Dealing fills values roughly in order, so 100 swaps of faces between random distinct
        // positions scramble the layout.
        for(int i = 0; i < 100; i++) {
            int index1 = nextRandom(30);
            int index2 = nextRandom(30);

            if(index1 != index2) {
                int temp = cards[index1].index;
                cards[index1].setIndex(cards[index2].index);
                cards[index2].setIndex(temp);
            }
        }

        cursors = new SpriteFrame[2];
        fillSprites(cursors, 10, 1);

        for(int i = 0; i < 2; i++) {
            cursors[i].frameWidth = 21;
            cursors[i].visible = 0;
            // Cursor frame 2 marks idle selection; flipCard switches to 0 for a match and 1 for a
            // mismatch.
            cursors[i].setIndex(2);
        }

        scoreCounter = new CounterDisplay(12, 4, 0, 8, 120, 1, 1, 1);
        marker = new SpriteFrame(1, 1);
        marker.x = 112;
        // State codes: 0 preview, 1 awaiting first pick, 4 awaiting second pick, 2 showing a
        // match, 3 showing a mismatch.
        state = 0;
        timeLeft = 0;
        delayTimer = 15;
        System.gc();
        ready = true;
    }

    protected void moveLeft() {
        // Cursor coordinates are cell origins in 21-pixel steps, so x runs 0 to 84 over five
        // columns and y 0 to 105 over six rows.
        if(cursors[0].x != 0)
            cursors[0].x -= 21;
    }

    private void moveRight() {
        if(cursors[0].x != 84)
            cursors[0].x += 21;
    }

    private void moveUp() {
        if(cursors[0].y != 0)
            cursors[0].y -= 21;
    }

    private void moveDown() {
        if(cursors[0].y != 105)
            cursors[0].y += 21;
    }

    private int cellIndex(SpriteFrame sprite) {
        // Maps a sprite's pixel position to its card slot, e.g. x=42, y=63 gives 2 + 5*3 = 17.
        return sprite.x / 21 + 5 * (sprite.y / 21);
    }

    private void flipCard() {
        int i = cellIndex(cursors[0]);

        // Only face-down cards (index 0) react, which also stops the first pick being chosen again
        // as the second.
        if(cards[i].index == 0) {
            if(state == 1) {
                // cursors[1] stays on the first pick so the second pick and update() can find both
                // cells.
                cursors[1].setPosition(cursors[0].x, cursors[0].y);
                cursors[1].visible = 1;
                cards[i].setIndex(cards[i].visible);
                state = 4;
            } else
            if(state == 4) {
                int j = cellIndex(cursors[1]);

                // After the preview each card keeps its face value in visible, so this compares
                // the two faces.
                if(cards[i].visible != cards[j].visible) {
                    state = 3;
                    cursors[0].setIndex(1);
                    cursors[1].setIndex(1);
                } else {
                    state = 2;
                    cursors[0].setIndex(0);
                    cursors[1].setIndex(0);
                }

                // Both cards stay shown for 50 ticks while update() blinks them and then settles
                // the pair.
                revealTimer = 50;
                cards[i].setIndex(cards[i].visible);
            }
        }
    }

    private void update() {
        switch(state) {
        default:
            break;

        case 0:
            // Preview phase: cards stay face up while the counter fills, then they are hidden
            if(--delayTimer == 0) {
                // The first step comes after 15 ticks and each later one after 20, so reaching 50
                // takes 15 + 49*20 = 995 ticks.
                timeLeft++;

                if(timeLeft == 50) {
                    state = 1;
                    delayTimer = 85;
                    cursors[0].visible = 1;
                    flashTimer = 1;

                    for(int j = 0; j < 30; j++) {
                        // The face value moves into visible and index 0 shows the card face down.
                        cards[j].visible = cards[j].index;
                        cards[j].setIndex(0);
                    }
                } else {
                    delayTimer = 20;
                }
            }
            break;

        case 1:
        case 4:
            // flashTimer cycles 6 down to 1.
            if(--flashTimer == 0)
                flashTimer = 6;

            // Each unit of timeLeft lasts 85 ticks and only runs in states 1 and 4, so the clock
            // pauses during a reveal; a sound plays once it drops below 4.
            if(--delayTimer == 0)
                if(timeLeft == 0) {
                    finished = true;
                } else {
                    timeLeft--;

                    if(timeLeft < 4)
                        playSound(4);

                    delayTimer = 85;
                }
            break;

        case 2:
        case 3:
            int first = cellIndex(cursors[0]);
            int second = cellIndex(cursors[1]);

            if(--revealTimer == 0) {
                if(state == 2) {
                    cards[first].setIndex(cards[first].visible);
                    cards[second].setIndex(cards[second].visible);
                    playSound(1);
                    scoreCounter.addValue(10);
                    won = allMatched();

                    if(won)
                        finished = won;
                } else {
                    cards[first].setIndex(0);
                    cards[second].setIndex(0);
                    playSound(2);
                    scoreCounter.addValue(-1);
                }

                state = 1;
                cursors[1].visible = 0;
                cursors[0].setIndex(2);
            } else
            if(revealTimer < 24 && revealTimer % 8 == 0)
                if(cards[first].index != 0) {
                    cards[first].setIndex(0);
                    cards[second].setIndex(0);
                } else {
                    cards[first].setIndex(cards[first].visible);
                    cards[second].setIndex(cards[second].visible);
                }
            break;
        }
    }

    protected boolean allMatched() {
        // A card with index 0 is still face down, so every slot must be nonzero for the round to
        // count as won.
        for(int i = 0; i < 30; i++)
            if(cards[i].index == 0)
                return false;

        return true;
    }

    public void keyPressed(int keyCode) {
        // Once the round is finished or a transition is showing, a key press only clears
        // transitioning and is consumed.
        if(transitioning || finished) {
            transitioning = false;
            return;
        }

        if(keyCode == -6) {
            pauseGame();
            return;
        }

        // Movement and flipping are accepted only while a pick is awaited, not during the preview
        // or a reveal.
        if(state != 1 && state != 4)
            return;

        switch(keyCode) {
        case KEY_NUM1:
            moveUp();
            moveLeft();
            break;

        case KEY_NUM2:
            moveUp();
            break;

        case KEY_NUM3:
            moveUp();
            moveRight();
            break;

        case KEY_NUM4:
            moveLeft();
            break;

        case KEY_NUM5:
        case KEY_POUND:
            flipCard();
            break;

        case KEY_NUM6:
            moveRight();
            break;

        case KEY_NUM7:
            moveDown();
            moveLeft();
            break;

        case KEY_NUM8:
            moveDown();
            break;

        case KEY_NUM9:
            moveDown();
            moveRight();
            break;
        }
    }

    public void paint(Graphics g) {
        if(!ready)
            return;

        // The DirectGraphics wrapper is fetched once from the first Graphics received.
        if(directGraphics == null)
            directGraphics = DirectUtils.getDirectGraphics(g);

        if(rendering) {
            drawFrame(g);
            return;
        }

        if(!finished) {
            background.draw();

            for(int i = 0; i < 30; i++)
                cards[i].draw();

            scoreCounter.draw();
            marker.setIndex(0);

            // One marker per unit of timeLeft, stacked 2 pixels apart upward from y=124; the frame
            // advances at 17 and 34, e.g. 50 units reach y=26.
            for(int i = 0; i < timeLeft; i++) {
                if(i == 17)
                    marker.next();
                else
                if(i == 34)
                    marker.next();

                marker.y = 124 - i * 2;
                marker.draw();
            }

            // Cursors are drawn last so they overlay the cards.
            cursors[0].draw();
            cursors[1].draw();
        }
    }

    public void run() {
        initBoard();
        playSound(7);
        clockStartMs = System.currentTimeMillis();

        // Exceptions inside a tick are swallowed; if waitWhilePaused returns false, run exits
        // without cleanup or reporting.
        while(!finished) {
            try {
                update();
                repaint();
                Thread.yield();
            } catch(Exception e) { }

            if(!waitWhilePaused()) {
                return;
            }
        }

        background = null;

        for(int i = 0; i < 30; i++)
            cards[i] = null;

        marker = null;
        cursors[0] = null;
        cursors[1] = null;
        System.gc();

        // The lost score passed to runTransition is 120 below the counter; remaining time is
        // scaled by 50.
        if(!game.fromBoard) {
            showResult(won);
            repaint();
            finishLoading();
        }
        else
            runTransition(won ? scoreCounter.getValue() : scoreCounter.getValue() - 120, timeLeft * 50, won);

        game.finishLevel(false);
    }

    private Tile background;
    private byte state;
    private SpriteFrame cards[];
    private SpriteFrame cursors[];
    private byte flashTimer;
    /**
     * Ranges from 0 to 50: it fills during the preview and drains afterwards.
     */
    private byte timeLeft;
    private SpriteFrame marker;
    private int delayTimer;
    private int revealTimer;
    private CounterDisplay scoreCounter;
    private boolean finished;
    private boolean won;
    /**
     * paint() draws nothing until initBoard has built every sprite.
     */
    private boolean ready = false;
    public static boolean firstRun;
}
