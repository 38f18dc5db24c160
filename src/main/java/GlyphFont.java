/*
 * Loads a bitmap font of 8-byte glyphs and turns characters into glyph data or 8×8 sprites. The
 * constructor reads a code list, which is a count byte and then one character code per glyph, plus
 * pixel and mask files of 8 bytes per glyph. indexOf finds a character's position in that list,
 * and the copy and sprite methods use that position to take its 8 bytes.
 */
import com.siemens.mp.game.Sprite;

import java.io.DataInputStream;

import javax.microedition.io.Connector;

public final class GlyphFont {

    private byte[] charCodes;

    private byte[] glyphPixels;

    private byte[] glyphMask;

    public GlyphFont(String library, String segments) {
        try {
            DataInputStream in = Connector.openDataInputStream("resource:res\\" + library);
            byte glyphCount = GameBase.readByte(in);
            this.charCodes = new byte[glyphCount];
            in.readFully(this.charCodes);
            in.close();

            // Eight bytes per glyph: 40 glyphs give 320 bytes of pixels and 320 bytes of mask.
            this.glyphPixels = GameBase.readByteArray(segments + ".bin", glyphCount << 3);

            this.glyphMask = GameBase.readByteArray(segments + ".mask", glyphCount << 3);
        } catch (Exception e) {}
    }

    public GlyphFont(String filename) {
        // The code list comes from the .lix file, and the pixel and mask files share the base
        // name.
        this(filename + ".lix", filename);
    }

    public byte indexOf(char character) {
        for (byte b = 0; b < this.charCodes.length; b++) {
            // Codes are read as 0–255, so a character above 255 never matches and -1 is returned.
            if ((this.charCodes[b] & 0xFF) == character)
                return b;
        }
        return -1;
    }

    public void copyGlyph(byte[] resultPixels, byte[] resultMask, int dstOffset, int glyphIndex) {
        for (int i = 0; i < 8; i++) {
            // Glyph n occupies bytes 8n to 8n+7 of each source array, so glyph 3 starts at byte
            // 24.
            resultPixels[dstOffset + i] = this.glyphPixels[(glyphIndex << 3) + i];
            resultMask[dstOffset + i] = this.glyphMask[(glyphIndex << 3) + i];
        }
    }

    public void copyGlyph(byte[] resultPixels, byte[] resultMask, int dstOffset, char character) {
        copyGlyph(resultPixels, resultMask, dstOffset, indexOf(character));
    }

    public void copyGlyph(byte[] resultPixels, byte[] resultMask, int glyphIndex) {
        copyGlyph(resultPixels, resultMask, 0, glyphIndex);
    }

    public void copyGlyph(byte[] resultPixels, byte[] resultMask, char character) {
        copyGlyph(resultPixels, resultMask, indexOf(character));
    }

    public Sprite createGlyphSprite(int glyphIndex) {
        byte[] pixels = new byte[8];
        byte[] mask = new byte[8];
        copyGlyph(pixels, mask, glyphIndex);
        return new Sprite(pixels, 0, 8, 8, mask, 0, 1);
    }

    public Sprite createGlyphSprite(char character) {
        return createGlyphSprite(indexOf(character));
    }

    public int getLineHeight() {
        return 6;
    }
}
