/**
 * Decodes palette images from the shared dataBytes into rows of 16-bit pixels and draws one frame
 * of them at a time. A root frame reads its header and packed pixel data at
 * dataOffsets[resourceIndex] and owns the pixel array. Child frames copy scale, frameCount and
 * scanlength from a parent and draw from the parent's pixels, so many sprites can share one
 * decoded image. A frame is picked by offset: index times frameWidth, a column inside a row that
 * is scanlength pixels wide.
 */
public class SpriteFrame
{
	/**
	 * Read cursor into dataBytes, used only while the root constructor decodes.
	 */
	private int readOffset;
	/**
	 * Owner of the pixel data; a root frame points to itself.
	 */
	private SpriteFrame parent;
	private short[] pixels;
	public int scale;
	public int scanlength;
	public int frameCount;
	public int x;
	public int y;
	public int frameWidth;
	public int height;
	public int index;
	public int offset;
	public int visible;
	public int manipulation;
	public static boolean loaded;

	/**
	 * The parent must be non-null. pixels stays null because draw reads parent.pixels instead.
	 */
	public SpriteFrame(SpriteFrame parent, int frameWidth, int height)
	{
		pixels = null;
		scale = 1;
		x = 0;
		y = 0;
		visible = 1;
		manipulation = 0;
		this.frameWidth = frameWidth;
		this.height = height;
		this.parent = parent;
		scale = this.parent.scale;
		setIndex(0);
		frameCount = this.parent.frameCount;
		scanlength = this.parent.scanlength;
	}

	public SpriteFrame(SpriteFrame parent, int frameWidth, int height, int visible)
	{
		this(parent, frameWidth, height);
		this.visible = visible;
	}

	/**
	 * Header layout: depth, palette size, palette shorts, width, height, scanlength (2 bytes),
	 * frame count, data length (2 bytes), then packed rows.
	 */
	public SpriteFrame(int resourceIndex, int visible)
	{
		pixels = null;
		scale = 1;
		x = 0;
		y = 0;
		this.visible = 1;
		manipulation = 0;
		readOffset = BaseCanvas.game.dataOffsets[resourceIndex];
		byte colorDepth = readByte();
		byte size = readByte();
		short[] colors = new short[size];
		for (int i = 0; i < size; ++i)
		{
			colors[i] = readShort();
		}
		frameWidth = toUnsigned(readByte());
		height = toUnsigned(readByte());
		scanlength = readInt();
		frameCount = toUnsigned(readByte());
		int dataLength = readInt();
		int dataStart = readOffset;
		readOffset += dataLength;
		// For example, 480 data bytes over 20 rows gives 24 bytes per row; a 4-colour image with
		// scanlength 96 reads exactly those 24 bytes.
		int bytesPerRow = dataLength / height;
		pixels = new short[scanlength * height];
		// 4-colour images pack four pixels per byte, 16-colour images two
		for (int j = 0; j < height; ++j)
		{
			if (colorDepth == 4)
			{
				for (int k = 0; k < scanlength >> 2; ++k)
				{
					int colorIndex = toUnsigned(BaseCanvas.game.dataBytes[dataStart + j * bytesPerRow + k]);
					for (int l = 0; l < 4; ++l)
					{
						// Pixels are taken from the high bits first. For example, byte 0xE4 gives
						// palette indices 3, 2, 1 and 0.
						pixels[j * scanlength + (k << 2) + l] = colors[colorIndex >> 6 - 2 * l & 0x3];
					}
				}
			}
			else if (colorDepth == 16)
			{
				for (int k = 0; k < scanlength >> 1; ++k)
				{
					int colorIndex = toUnsigned(BaseCanvas.game.dataBytes[dataStart + j * bytesPerRow + k]);
					for (int l = 0; l < 2; ++l)
					{
						// The high nibble is the left pixel and the low nibble the right pixel.
						pixels[j * scanlength + (k << 1) + l] = colors[colorIndex >> 4 - 4 * l & 0xF];
					}
				}
			}
		}
		colors = null;
		parent = this;
		this.offset = 0;
		setIndex(0);
		this.visible = visible;
		System.gc();
	}

	public SpriteFrame(SpriteFrame parent, int visible)
	{
		this(parent, parent.frameWidth, parent.height);
		this.visible = visible;
	}

	public void setIndex(int index)
	{
		this.index = index;
		offset = frameWidth * this.index;
	}

	/**
	 * The index is not bounded, so callers keep it below frameCount.
	 */
	public int advance(int steps)
	{
		index += steps;
		offset = frameWidth * index;
		return index;
	}

	public int next()
	{
		return advance(1);
	}

	public int previous()
	{
		return advance(-1);
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void draw()
	{
		if (visible != 0)
		{
			// 4444 is DirectGraphics' USHORT 4444 ARGB type, with 4 bits each for alpha, red,
			// green and blue. The offset selects the frame within the shared rows.
			BaseCanvas.directGraphics.drawPixels(parent.pixels, true, offset, scanlength, x, y, frameWidth, height, manipulation, 4444);
		}
	}

	private byte readByte()
	{
		byte value = BaseCanvas.game.dataBytes[readOffset];
		readOffset+=1;
		return value;
	}

	/**
	 * Little-endian: the low byte is made unsigned and the high byte is kept as read.
	 */
	private short readShort()
	{
		short value1;
		if (BaseCanvas.game.dataBytes[readOffset] < 0)
		{
			value1 = (short) ((BaseCanvas.game.dataBytes[readOffset] & 127) + 128);
		}
		else
		{
			value1 = BaseCanvas.game.dataBytes[readOffset];
		}
		short value2 = BaseCanvas.game.dataBytes[readOffset+1];
		short returnValue = (short) (value1 | value2 << 8);
		readOffset+=2;
		return  returnValue;
	}

	/**
	 * Reads only two bytes, both unsigned and little-endian, so the range is 0..65535. For
	 * example, 0x10 and 0x02 give 528.
	 */
	private int readInt()
	{
		int value1;
		if (BaseCanvas.game.dataBytes[readOffset] < 0)
		{
			value1 = (BaseCanvas.game.dataBytes[readOffset] & 127) + 128;
		}
		else
		{
			value1 = BaseCanvas.game.dataBytes[readOffset];
		}
		int value2;
		if (BaseCanvas.game.dataBytes[readOffset+1] < 0)
		{
			value2 = BaseCanvas.game.dataBytes[readOffset+1] & 255;
			value1 |= value2 << 8;
		}
		else
		{
			value2 = BaseCanvas.game.dataBytes[readOffset+1];
			value1 |= value2 << 8;
		}
		readOffset+=2;
		return  value1;
	}

	private int toUnsigned(byte value)
	{
		int value2 = value;
		if (value < 0)
		{
			// Same as value & 255; for example, -1 becomes 127 + 128 = 255.
			value2 = (value & 127) + 128;
		}
		return value2;
	}
}
