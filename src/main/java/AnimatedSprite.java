/*
 * Drives a sprite along a fixed path of precomputed coordinates while cycling its animation
 * frames. A factory picks the size: 8×8 with 16 frames used as two halves of 8, or 16×16 with 4
 * frames cycled in full. setupPath must run before advanceAnimation, and each advanceAnimation
 * call moves one frame and one path step.
 */
import com.siemens.mp.game.Sprite;

final class AnimatedSprite extends Sprite {

    protected int startIndex;

    protected int stepCount;

    protected byte[][] positions;

    protected boolean cycleAllFrames;

    protected int frameCount;

    protected int frameBase;

    protected AnimatedSprite(byte[] pixelData, byte[] alphaData, int width, int height, int frameCount) {
        super(pixelData, 0, width, height, alphaData, 0, frameCount);
    }

    public static AnimatedSprite createSmallAnimation(byte[] pixelData, byte[] alphaData) {
        AnimatedSprite animatedSprite = new AnimatedSprite(pixelData, alphaData, 8, 8, 16);
        animatedSprite.cycleAllFrames = false;
        animatedSprite.frameCount = 16;
        return animatedSprite;
    }

    public static AnimatedSprite createLargeAnimation(byte[] pixelData, byte[] alphaData) {
        AnimatedSprite animatedSprite = new AnimatedSprite(pixelData, alphaData, 16, 16, 4);
        animatedSprite.cycleAllFrames = true;
        animatedSprite.frameCount = 4;
        return animatedSprite;
    }

    public void setupPath(int startIndex, byte[][] positions) {
        this.startIndex = startIndex;
        this.stepCount = -1;

        if (!this.cycleAllFrames) {
            // When frameCount is 16, an even startIndex uses frames 0–7 and an odd one uses frames
            // 8–15.
            this.frameBase = (this.startIndex % 2 == 0) ? 0 : (this.frameCount >> 1);
            setFrame(this.frameBase);
        } else {
            setFrame(0);
        }

        this.positions = positions;
    }

    // Steps the animation and the path; returns 0 while moving, 1 at step 9,
    // and 2 or 3 when the path ends.
    public int advanceAnimation() {
        int currentFrame;
        if (!this.cycleAllFrames) {
            // Wraps inside the chosen half: with frameBase 8, frame 15 becomes 8 + (15 - 8 + 1) %
            // 8 = 8.
            setFrame(this.frameBase + (getFrame() - this.frameBase + 1) % (this.frameCount >> 1));
        } else {
            currentFrame = getFrame();
            // An even startIndex steps forward through 0, 1, 2, 3, 0; an odd one steps backward
            // through 0, 3, 2, 1.
            setFrame((this.startIndex % 2 == 0) ? ((currentFrame + 1) % this.frameCount) : ((currentFrame == 0) ? (this.frameCount - 1) : (currentFrame - 1)));
        }

        this.stepCount++;
        // stepCount starts at -1, so the first call reads index 0. A startIndex below 2 walks
        // indices 0–9 and returns 3 on the eleventh call; any other walks 0–8 and returns 2 on the
        // tenth.
        if (((this.startIndex < 2 && this.stepCount == 10) ||
                (this.startIndex >= 2 && this.stepCount == 9))) {

            return (this.stepCount == 9) ? 2 : 3;

        } else {
            switch (this.stepCount) {

                case 9:
                    // positions[0] holds x and positions[1] holds y, and each y is shifted down 8
                    // pixels.
                    setPosition(this.positions[0][this.stepCount], this.positions[1][this.stepCount] + 8);
                    return 1;
            }
            setPosition(this.positions[0][this.stepCount], this.positions[1][this.stepCount] + 8);
            return 0;
        }
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public boolean isCycleAllFrames() {
        return this.cycleAllFrames;
    }
}
