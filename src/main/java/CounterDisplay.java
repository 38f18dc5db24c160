/**
 * Numeric counter sprite composed of multiple digit glyphs.
 *
 * <p>In mode 2 the counter is a clock counting down from its start value in seconds,
 * drawn as minutes and seconds and blinking during the last ten seconds; other modes
 * show a signed number, right-aligned in mode 1.</p>
 */
public class CounterDisplay extends SpriteFrame {

    private int mode;
    private int maxValue;
    private int spacing;
    private int[] digits;
    private int digitCount;
    private int value;

    public CounterDisplay(int resourceIndex, int digitCount, int value, int spacing, int x, int y, int mode, int visible) {
        super(resourceIndex, visible);
        this.configure(digitCount, value, spacing, x, y, mode);
    }

    public CounterDisplay(SpriteFrame parent, int digitCount, int value, int spacing, int x, int y, int mode, int visible) {
        super(parent, visible);
        this.configure(digitCount, value, spacing, x, y, mode);
    }

    /**
     * Mode 2 keeps value as the clock's start in seconds and fills no digits until updateClock
     * runs. Other modes fill the digits now and set maxValue to the largest number that fits after
     * the sign slot.
     */
    private void configure(int digitCount, int value, int spacing, int x, int y, int mode) {
        this.digitCount = digitCount;
        this.digits = new int[this.digitCount];
        this.spacing = spacing;
        this.mode = mode;
        if (this.mode == 2) {
            this.maxValue = value;
        } else {
            this.setValue(value);
            this.maxValue = 1;
            // Slot 0 holds the sign, so only digitCount - 1 slots hold digits. With 5 slots the
            // loop reaches 10000 and maxValue becomes 9999.
            for (int digit = 1; digit < this.digitCount; ++digit) {
                this.maxValue *= 10;
            }
            --this.maxValue;
        }
        super.setPosition(x, y);
    }

    public void setValue(int value) {
        this.value = value;
        this.refreshDigits();
    }

    public int addValue(int delta) {
        this.value += delta;
        // countDigits counts a minus sign, so the negative test uses > where the positive one uses
        // >=. With 5 slots, 10000 clamps to 9999 and -10000 (six characters) clamps to -9999,
        // while -9999 is kept.
        int digitCount = this.countDigits(this.value);
        if (this.value > 0 && digitCount >= this.digitCount) {
            this.value = this.maxValue;
        } else if (this.value < 0 && digitCount > this.digitCount) {
            this.value = -this.maxValue;
        }
        this.refreshDigits();
        return this.value;
    }

    public int getValue() {
        return this.value;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    /**
     * Slot 0 gets glyph 12 for a negative value and 0 otherwise, and each digit d is stored as
     * glyph d + 1, so -42 in 5 slots becomes 12, 5, 3, 0, 0. The magnitude must fit in digitCount
     * - 1 slots, which addValue's clamp keeps.
     */
    private void refreshDigits() {
        int n = this.value;
        if (n < 0) {
            n = -n;
            this.digits[0] = 12;
        } else {
            this.digits[0] = 0;
        }
        int digitCount = this.countDigits(n);
        int slot = digitCount;
        while (slot >= 1) {
            this.digits[slot] = 1 + n % 10;
            n /= 10;
            --slot;
        }
        slot = digitCount + 1;
        while (slot < this.digitCount) {
            this.digits[slot] = 0;
            ++slot;
        }
    }

    public boolean updateClock() {
        // Time is counted in half-second ticks so the lowest bit can drive blinking. With a 90 s
        // start and 3.2 s elapsed, 180 - 6 = 174 half ticks leaves 87 s: slot 0 gets glyph 2 for 1
        // minute, then glyph 11, then the glyphs for 2 and 7.
        int halfTicksRemaining = (this.maxValue << 1) - (int)((System.currentTimeMillis() - BaseCanvas.clockStartMs) / 500L);
        this.value = halfTicksRemaining >> 1;
        if (this.value < 0) {
            this.value = 0;
        }
        int rest = this.value / 60;
        this.digits[0] = 1 + rest;
        rest = this.value % 60;
        this.digits[1] = 11;
        this.digits[2] = 1 + rest / 10;
        this.digits[3] = 1 + rest % 10;
        // In the last ten seconds every even half tick sets all four slots to glyph 0, so the
        // display alternates each half second.
        if (this.value <= 10 && (halfTicksRemaining & 1) == 0) {
            for (int i = 0; i < 4; ++i) {
                this.digits[i] = 0;
            }
        }
        return this.value == 0;
    }

    private int countDigits(int n) {
        int digitCount = 0;
        if (n < 0) {
            ++digitCount;
            n = -n;
        }
        do {
            ++digitCount;
            n /= 10;
        } while (n != 0);
        return digitCount;
    }

    public void draw() {
        int x = this.x;
        int width = this.digitCount;
        int shift = 0;
        if (this.mode != 2) {
            width = this.countDigits(this.value);
            // Outside mode 2 only the number's own characters are drawn. shift skips slot 0 unless
            // it holds the minus glyph.
            shift = this.digits[0] == 0 ? 1 : 0;
        }
        if (this.mode == 1) {
            // Moving left by width - 1 spacings puts the last glyph at the configured x. x is
            // restored after the loop.
            this.x -= (width - 1) * this.spacing;
        }
        int i = shift;
        do {
            super.setIndex(this.digits[i]);
            super.draw();
            this.x += this.spacing;
            ++i;
        } while (--width != 0);
        this.x = x;
    }
}
