import javax.microedition.lcdui.Graphics;

/**
 * Base of the board pieces (Actor) and the player (Player2). (x, y) is where it
 * is drawn, (nextX, nextY) where it is next frame, (xTarget, yTarget) where
 * it is going; flag 1 moves it up and flag 2 down by speed a frame.
 */
public abstract class Sprite {
	public long flags;

	public byte kind;

	public short frame;

	public byte animOffset;

	public short x;

	public short y;

	public short nextX;

	public short nextY;

	public short xTarget;

	public short yTarget;

	public byte column;

	public byte row;

	public short stateTimer;

	public byte speed;

	public void update() {
		x = nextX;
		y = nextY;
		if ((flags & 1) != 0)
			nextY = (short) Math.max(nextY - speed, yTarget);
		if ((flags & 2) != 0)
			nextY = (short) Math.min(nextY + speed, yTarget);
		if (stateTimer > 0)
			stateTimer--;
		if (stateTimer == 0)
			if ((flags & 0x100) != 0)
				startAttack();
			else if ((flags & 0x200) != 0)
				removeFromGrid();
		if (++animOffset >= GameCanvas.animTable[frame].length)
			animOffset = 0;
	}

	public final void snapToTarget() {
		x = nextX = xTarget;
		y = nextY = yTarget;
	}

	// Draws the animation frame centred on (x, y); flag 0x40 blinks it
	public void paint(Graphics g) {
		if ((flags & 0x40) != 0 && (GameCanvas.instance.stateTimer & 1) != 0)
			return;
		short[] frames = GameCanvas.animTable[frame];
		int sprite = frames[animOffset < 0 ? 0 : animOffset % frames.length];
		GameCanvas.drawSprite(g, sprite, x - (GameCanvas.spriteTable[sprite][2] >> 1),
				y - (GameCanvas.spriteTable[sprite][3] >> 1));
	}

	public void startAttack() {
	}

	public void removeFromGrid() {
	}
}
