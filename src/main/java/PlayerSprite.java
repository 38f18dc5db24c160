/*
 * Moves the player sprite in eight directions from the number keys, accelerating while a direction
 * is held. keyPressed sets the direction, keyReleased clears it, and updateMovement, called once
 * per tick by the scene, ramps speed and clamps the position to the given bounds. posX and posY
 * are world coordinates that the scene reads back to place the sprite on screen.
 */
import com.siemens.mp.game.Sprite;

final class PlayerSprite extends Sprite {
    protected int frameWidth;
    protected int frameHeight;
    protected int minX;
    protected int maxX;
    protected int minY;
    protected int maxY;
    protected int posX;
    protected int posY;
    protected int speed;
    protected int dirX;
    protected int dirY;
    protected int moveTimer;
    public static int tempCount;

    public PlayerSprite(byte[][] frameData, int frameWidth, int frameHeight, int frameCount, int minX, int maxX, int minY, int maxY, int posX, int posY) {
        super(frameData[0], 0, frameWidth, frameHeight, frameData[1], 0, frameCount);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.posX = posX;
        this.posY = posY;
        // Starting at 1 makes the first held tick raise speed at once.
        this.moveTimer = 1;
    }

    public void keyPressed(int keyCode) {
        // Number keys 1-9 map to the eight directions around '5'
        switch (keyCode) {
            // A diagonal sets both axes, while a straight key sets only its own axis and leaves
            // the other from any earlier press.
            case 49:
                this.dirX = -1;
                this.dirY = -1;
                return;
            case 50:
                this.dirY = -1;
                return;
            case 51:
                this.dirX = 1;
                this.dirY = -1;
                return;
            case 52:
                this.dirX = -1;
                return;
            case 54:
                this.dirX = 1;
                return;
            case 55:
                this.dirX = -1;
                this.dirY = 1;
                return;
            case 56:
                this.dirY = 1;
                return;
            case 57:
                this.dirX = 1;
                this.dirY = 1;
                return;
            default:
                return;
        }
    }

    /**
     * Any key release stops movement completely and resets the acceleration.
     */
    public void keyReleased(int keyCode) {
        this.dirX = 0;
        this.dirY = 0;
        this.speed = 0;
        this.moveTimer = 1;
    }

    public void keyRepeated(int keyCode) {
        if (keyCode < 0) {
            keyPressed(0);
        }
    }

    protected int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    protected void updateMovement() {
        if (this.dirX != 0 || this.dirY != 0) {
            // Speed ramps up to 4 while a direction key is held
            if (--this.moveTimer == 0) {
                if (this.speed != 4) {
                    this.speed++;
                }
                this.moveTimer = 4 - this.speed;
            }
            // Each tick moves speed pixels per axis, so full speed covers 4 pixels a tick, held
            // inside minX to maxX and minY to maxY.
            this.posX = clamp(this.posX + (this.speed * this.dirX), this.minX, this.maxX);
            this.posY = clamp(this.posY + (this.speed * this.dirY), this.minY, this.maxY);
            setPosition(this.posX, this.posY);
        }
    }

    public int getPosX() {
        return this.posX;
    }

    public int getPosY() {
        return this.posY;
    }
}
