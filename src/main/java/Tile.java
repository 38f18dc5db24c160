/**
 * Decodes an image resource from game.dataBytes into the static pixels buffer and blits windows of
 * it through DirectGraphics. Decoding reads a header, four-colour palettes, 2-bit 8 x 8 patterns
 * and a map of 3-byte cells, each choosing a pattern, palette and mirror or rotation, and writes
 * the cells row by row. Because pixels is static, decoding any Tile replaces the image every Tile
 * draws, and copies made with Tile(Tile) only reuse its scanlength and height. draw relies on
 * BaseCanvas.directGraphics, which paint sets.
 */
public class Tile
{
  /**
   * Read cursor into game.dataBytes.
   */
  private int dataPos;
  public Tile parent;
  public int offsetX = 0;
  public int offsetY = 0;
  public int width;
  public int height;
  private int scanlength;
  /**
   * Index in pixels where draw starts reading.
   */
  private int origin = 0;
  public int visible = 1;
  public int manipulation = 0;
  public static short[] pixels = null;
  public static boolean soundEnabled;

  /**
   * A copy takes only height and scanlength from source; width stays 0 until set.
   */
  public Tile(Tile source)
  {
    this.parent = source;
    this.height = source.height;
    this.scanlength = source.scanlength;
  }

  public Tile(int resourceIndex)
  {
    this.dataPos = BaseCanvas.game.dataOffsets[resourceIndex];
    // Header: a skipped byte, palette count, 16-bit pattern count, cell width and height, then
    // 16-bit columns and rows.
    this.readByte();
    byte paletteCount = this.readByte();
    int patternCount = this.readWord();
    byte cellWidth = this.readByte();
    byte cellHeight = this.readByte();
    int columns = this.readWord();
    int rows = this.readWord();
    short[][] palettes = new short[paletteCount][4];
    int i;

    for (i = 0; i < paletteCount; ++i)
    {
      for (int j = 0; j < 4; ++j)
      {
        palettes[i][j] = this.readShort();
      }
    }

    int paletteData = this.dataPos;
    // Patterns are 16 bytes (8 lines of 2 bytes) and map cells are 3 bytes; scanlength is the
    // image width in pixels.
    this.dataPos += patternCount << 4; 
    int mapInfo = this.dataPos;
    this.dataPos += columns * rows * 3; 
    this.scanlength = columns * cellWidth;
    pixels = new short[this.scanlength * rows * cellHeight];
    // Sized from the header but filled and read as 8 x 8, so cells are expected to be 8 x 8.
    int[][] pattern = new int[cellHeight][cellWidth];
    int[][] transformed = new int[cellHeight][cellWidth];
    int[] patternBytes = new int[2];

    for (i = 0; i < rows; ++i)
    {
      for (int col = 0; col < columns; ++col)
      {
        int pixelPos = i * cellHeight * this.scanlength + (col * cellWidth);
        int cellOffset = (i * columns + col) * 3;
        // Cell bytes: the first plus the second's low 2 bits give a 10-bit pattern number, times
        // 16 for its offset. The second's upper 6 bits pick the palette and the third's low 4 bits
        // the transform. So 0x05, 0x0E, 0x01 gives offset 8272, palette 3, transform 1.
        int paletteIndex = unsignedByte(BaseCanvas.game.dataBytes[mapInfo + cellOffset + 1]) >> 2;
        int transform = BaseCanvas.game.dataBytes[mapInfo + cellOffset + 2] & 0xF;
        int patternPos = (unsignedByte(BaseCanvas.game.dataBytes[mapInfo + cellOffset]) + ((unsignedByte(BaseCanvas.game.dataBytes[mapInfo + cellOffset + 1]) & 0x3) << 8)) << 4; 
        
        // Unpack two bytes per line into 2-bit colour indices
        for (int line = 0; line < cellHeight; ++line)
        {
          patternBytes[0] = unsignedByte(BaseCanvas.game.dataBytes[paletteData + patternPos]); 
          patternBytes[1] = unsignedByte(BaseCanvas.game.dataBytes[paletteData + patternPos + 1]); 
          patternPos += 2; 
          
          for (int bit = 0; bit < 4; ++bit)
          {
            // High bits first: 0xD2 (11 01 00 10) gives 3, 1, 0, 2.
            pattern[line][bit] = patternBytes[0] >> 6 - bit * 2 & 3; 
            pattern[line][4 + bit] = patternBytes[1] >> 6 - bit * 2 & 3; 
          }
        }

        // Mirror or rotate the 8x8 pattern according to the cell's transform
        switch (transform)
        {
        // 1 mirrors left-right, 2 top-bottom, and 3 both. 4 turns a quarter clockwise and 12
        // anticlockwise, while 5 and 6 flip across the two diagonals.
        case 1:
          for (int py = 0; py < 8; ++py)
          {
            for (int px = 0; px < 8; ++px)
            {
              transformed[py][7 - px] = pattern[py][px];
            }
          }
          break;
        case 4:
          for (int py = 0; py < 8; ++py)
          {
            for (int px = 0; px < 8; ++px)
            {
              transformed[px][7 - py] = pattern[py][px];
            }
          }
          break;
        case 2:
          for (int py = 0; py < 8; ++py)
          {
            for (int px = 0; px < 8; ++px)
            {
              transformed[7 - py][px] = pattern[py][px];
            }
          }
          break;
        case 12:
          for (int py = 0; py < 8; ++py)
          {
            for (int px = 0; px < 8; ++px)
            {
              transformed[7 - px][py] = pattern[py][px];
            }
          }
          break;
        case 5:
          for (int py = 0; py < 8; ++py)
          {
            for (int px = 0; px < 8; ++px)
            {
              transformed[px][py] = pattern[py][px];
            }
          }
          break;
        case 3:
          for (int py = 0; py < 8; ++py)
          {
            for (int px = 0; px < 8; ++px)
            {
              transformed[7 - py][7 - px] = pattern[py][px];
            }
          }
          break;
        case 6:
          for (int py = 0; py < 8; ++py)
          {
            for (int px = 0; px < 8; ++px)
            {
              transformed[7 - px][7 - py] = pattern[py][px];
            }
          }
        }

        for (int py = 0; py < 8; ++py)
        {
          for (int px = 0; px < 8; ++px)
          {
            if (transform == 0)
            {
              pixels[pixelPos + px] = palettes[paletteIndex][pattern[py][px]];
            }
            else
            {
              pixels[pixelPos + px] = palettes[paletteIndex][transformed[py][px]];
            }
          }

          pixelPos += this.scanlength;
        }
      }
    }

    // Height is 128 whatever the row count.
    this.height = 128;
    this.parent = this;
    System.gc();
  }

  /**
   * Same as b & 0xFF: -2 gives 126 + 128 = 254.
   */
  private int unsignedByte(byte b)
  {
    int i = b;
    if (b < 0)
    {
      i = (b & 0x7F) + 128;
    }
    return i;
  }

  private byte readByte()
  {
    byte value = BaseCanvas.game.dataBytes[this.dataPos];
    this.dataPos += 1;
    return value;
  }

  /**
   * Little-endian: 0x34, 0x12 gives 0x1234.
   */
  private short readShort()
  {
    short s;
    if (BaseCanvas.game.dataBytes[this.dataPos] < 0)
    {
      s = (short)((BaseCanvas.game.dataBytes[this.dataPos] & 0x7F) + 128);
    }
    else
    {
      s = BaseCanvas.game.dataBytes[this.dataPos];
    }
    short value = (short)(s | BaseCanvas.game.dataBytes[this.dataPos + 1] << 8);
    this.dataPos += 2;
    return value;
  }

  /**
   * Unsigned little-endian, so 0xFF, 0xFF gives 65535, not -1.
   */
  private int readWord()
  {
    int lo;
    if (BaseCanvas.game.dataBytes[this.dataPos] < 0)
    {
      lo = (BaseCanvas.game.dataBytes[this.dataPos] & 0x7F) + 128;
    }
    else
    {
      lo = BaseCanvas.game.dataBytes[this.dataPos];
    }
    int value;
    if (BaseCanvas.game.dataBytes[this.dataPos + 1] < 0)
    {
      value = lo | (BaseCanvas.game.dataBytes[this.dataPos + 1] & 0xFF) << 8;
    }
    else
    {
      value = lo | BaseCanvas.game.dataBytes[this.dataPos + 1] << 8;
    }
    this.dataPos += 2;
    return value;
  }

  public void setOrigin(int origin)
  {
    this.origin = origin;
  }

  public int getOrigin()
  {
    return this.origin;
  }

  /**
   * Draws width x height pixels from origin with row stride scanlength at offsetX, offsetY,
   * flipped by manipulation, as DirectGraphics format 4444 with no transparency.
   */
  public void draw()
  {
    if (this.visible != 0)
    {
      BaseCanvas.directGraphics.drawPixels(pixels, false, this.origin, this.scanlength, this.offsetX, this.offsetY, this.width, this.height, this.manipulation, 4444);
    }
  }
}
