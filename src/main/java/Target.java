/*
 * A Siemens game sprite placed at a fixed world spot, drawn shifted left by a scroll offset, whose
 * animation frame steps by kind every tenth update. launch sets a start frame, places and shows it
 * and starts a countdown; update returns 2 while the countdown runs and 1 when it expires.
 */
import com.siemens.mp.game.GraphicObject;
import com.siemens.mp.game.Sprite;

final class Target extends Sprite
{
	protected int width;

	protected int height;
	protected int homeX;
	protected int homeY;
	protected int unusedValue;
	protected int targetKind;
	protected int lifeTimer;
	protected int slot;
	protected int scrollX;
	public static int instanceCounter = 0;

	protected int tickCount;

	public Target ( byte[][] frames, int width, int height, int frameCount, int kind, int homeX, int homeY )
	{
		// The first row of frames is passed as pixel data and the second as mask, so frames needs
		// at least two rows.
		super ( frames[0], 0, width, height, frames[1], 0, frameCount );

		this.width = width;
		this.height = height;
		targetKind = kind;

		this.homeX = homeX;
		// The 8-pixel downward shift is stored, so setScroll keeps it.
		this.homeY = homeY + 8;

		this.setPosition ( this.homeX, this.homeY );

		tickCount = 0;
	}

	public void launch ( int scroll, int slot )
	{
		// Kind 0 and unlisted kinds keep their current frame.
		switch ( targetKind )
		{
			case 1:
				setFrame ( 0 );
				break;

			case 2:
				setFrame ( 1 );
				break;

			case 3:
				setFrame ( 0 );
				break;

			case 4:
				setFrame ( 1 );
				break;
		}

		setScroll ( scroll );
		( ( GraphicObject ) this ).setVisible ( true );

		lifeTimer = 225;
		this.slot = slot;
	}

	public void setScroll ( int scroll )
	{
		// For example, homeX 100 and scroll 30 draw the sprite at x 70.
		this.setPosition ( homeX - scroll, homeY );
		scrollX = scroll;
	}

	public int update ( )
	{
		++ tickCount;

		if ( tickCount % 10 == 0 )
		{
			int frame = this.getFrame ( );

			switch ( targetKind )
			{
				case 0:
					this.setFrame ( ( frame == 1 ) ? 0 : 1 );
					break;

				case 1:
					// From frame 0 this goes 1, 2, 3, 4, 5, then alternates 6 and 5.
					if ( frame > 4 )
					{
						this.setFrame ( ( frame == 5 ) ? 6 : 5 );
					}
					else
					{
						this.setFrame ( frame + 1 );
					}
					break;

				case 2:
					this.setFrame ( ( frame == 1 ) ? 2 : 1 );
					break;

				case 3:
					if ( frame < 4 )
					{
						this.setFrame ( this.getFrame ( ) + 1 );
					}
					else
					{
						this.setFrame ( ( frame == 4 ) ? 5 : 4 );
					}
					break;

				case 4:
					this.setFrame ( ( frame == 1 ) ? 2 : 1 );
					break;
			}
		}

		// After launch, 225 calls return 2 and the 226th returns 1, re-arming the timer at 169.
		if ( lifeTimer == 0 )
		{
			lifeTimer = 169;
			return 1;
		}
		else
		{
			-- lifeTimer;
			return 2;
		}
	}

	protected int getSlot ( )
	{
		return slot;
	}

	protected int getWidth ( )
	{
		return width;
	}

	protected int getHeight ( )
	{
		return height;
	}
}
