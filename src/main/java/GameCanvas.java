/*
 * Passes each key press, release and repeat from the display on to the game object it was built
 * with; paint is empty, so the canvas itself draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas {

    protected MHPS game;

    public GameCanvas(MHPS game) {
        this.game = game;
    }

    public void keyPressed(int keyCode) {
        this.game.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        this.game.keyReleased(keyCode);
    }

    public void keyRepeated(int keyCode) {
        this.game.keyRepeated(keyCode);
    }

    public void paint(Graphics g) {
    }
}
