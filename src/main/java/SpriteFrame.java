public class SpriteFrame
{
	private int readOffset;
	private SpriteFrame parent;
	private short[] pixels;
	public int scale;
	public int width;
	public int depth;
	public int x;
	public int y;
	public int stride;
	public int rows;
	public int index;
	public int offset;
	public int visible;
	public int alpha;
	public static boolean loaded;

	public SpriteFrame(SpriteFrame parent, int stride, int rows)
	{
		pixels = null;
		scale = 1;
		x = 0;
		y = 0;
		visible = 1;
		alpha = 0;
		this.stride = stride;
		this.rows = rows;
		this.parent = parent;
		scale = this.parent.scale;
		setIndex(0);
		depth = this.parent.depth;
		width = this.parent.width;
	}

	public SpriteFrame(SpriteFrame parent, int stride, int rows, int visible)
	{
		this(parent, stride, rows);
		this.visible = visible;
	}

	public SpriteFrame(int offset, int visible)
	{
		pixels = null;
		scale = 1;
		x = 0;
		y = 0;
		this.visible = 1;
		alpha = 0;
		readOffset = BaseCanvas.game.levelData[offset];
		byte colorDepth = readByte();
		byte size = readByte();
		short[] colors = new short[size];
		for (int i = 0; i < size; ++i)
		{
			colors[i] = readShort();
		}
		stride = toUnsigned(readByte());
		rows = toUnsigned(readByte());
		width = readInt();
		depth = toUnsigned(readByte());
		int dataLength = readInt();
		int dataSize = readOffset;
		readOffset += dataLength;
		int bytesPerRow = dataLength / rows;
		pixels = new short[width * rows];
		// 4-colour images pack four pixels per byte, 16-colour images two
		for (int j = 0; j < rows; ++j)
		{
			if (colorDepth == 4)
			{
				for (int k = 0; k < width >> 2; ++k)
				{
					int colorIndex = toUnsigned(BaseCanvas.game.dataBytes[dataSize + j * bytesPerRow + k]);
					for (int l = 0; l < 4; ++l)
					{
						pixels[j * width + (k << 2) + l] = colors[colorIndex >> 6 - 2 * l & 0x3];
					}
				}
			}
			else if (colorDepth == 16)
			{
				for (int k = 0; k < width >> 1; ++k)
				{
					int colorIndex = toUnsigned(BaseCanvas.game.dataBytes[dataSize + j * bytesPerRow + k]);
					for (int l = 0; l < 2; ++l)
					{
						pixels[j * width + (k << 1) + l] = colors[colorIndex >> 4 - 4 * l & 0xF];
					}
				}
			}
		}
		colors = null;
		parent = this;
		this.offset = 0;
		scale = 1;
		setIndex(0);
		this.visible = visible;
		System.gc();
	}

	public SpriteFrame(SpriteFrame parent, int visible)
	{
		this(parent, parent.stride, parent.rows);
		this.visible = visible;
	}

	public void setIndex(int index)
	{
		this.index = index;
		offset = stride * this.index;
	}

	public int advance(int steps)
	{
		index += steps;
		offset = stride * index;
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
			BaseCanvas.directGraphics.drawPixels(parent.pixels, true, offset, width, x, y, stride, rows, alpha, 4444);
		}
	}

	private byte readByte()
	{
		byte value = BaseCanvas.game.dataBytes[readOffset];
		readOffset+=1;
		return value;
	}

	private short readShort()
	{
		short value1;
		if (BaseCanvas.game.dataBytes[readOffset] < 0)
		{
			value1 = (short) ((BaseCanvas.game.dataBytes[readOffset] & 127) + 128);
		}
		else
		{
			value1 = (short) BaseCanvas.game.dataBytes[readOffset];
		}
		short value2 = (short) BaseCanvas.game.dataBytes[readOffset+1];
		short returnValue = (short) (value1 | value2 << 8);
		readOffset+=2;
		return  returnValue;
	}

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
			value2 = (value & 127) + 128;
		}
		return value2;
	}
}
