import javax.microedition.lcdui.Graphics;

/**
 * The player at the bottom of the board: walks one column at a time, grabs the
 * lowest piece of its column and throws it back up. Flags: 1/2 up/down, 4/8
 * walking left/right, 0x20 input lock, 0x10000 grab and 0x20000 throw in
 * progress, 0x100000 push-back request, 0x200000 a piece reached the hands.
 */
public final class Player2 extends Sprite {
	// The flags a grabbed piece keeps in the hands and on its throw: flash, sparkle and power
	private static final int KEPT_FLAGS = 0x71020000;

	public static byte gravity;

	public static byte minStep;

	public static byte maxStep;

	public static byte jumpHeight;

	public static byte[] jumpTable;

	public static byte throwSpeed;

	public static byte speedY;

	public static byte walkSpeed;

	public static byte height;

	public static short pushY;

	public static short standY;

	public static byte lives;

	public Actor carried;

	public Actor grabbedPiece;

	public byte power;

	public byte powerCount;

	// Standing at the bottom, as in the tutorials
	public Player2() {
		this(standY);
		flags = 0;
	}

	// Dropping in from startY; its arrival ends the level's intro
	public Player2(int startY) {
		column = (byte) (LevelController.board[0].length / 2);
		x = nextX = xTarget = columnX(column);
		y = nextY = (short) startY;
		yTarget = standY;
		speed = speedY;
		flags = 2;
	}

	private static short columnX(int column) {
		return (short) (LevelController.boardOffsetX + column * LevelController.tileWidth + LevelController.halfTileWidth);
	}

	public final void setFrame(int pose) {
		frame = (short) pose;
		animOffset = 0;
	}

	public final int centerColumn() {
		int column = (x - LevelController.boardOffsetX) / LevelController.tileWidth;
		return Math.max(0, Math.min(column, LevelController.board[0].length - 1));
	}

	public final void moveSide(boolean left) {
		int column = this.column + (left ? -1 : 1);
		if ((flags & (left ? 4 : 8)) != 0 || column < 0 || column >= LevelController.board[0].length)
			return;
		this.column = (byte) column;
		xTarget = columnX(column);
		flags |= left ? 4 : 8;
	}

	// Pulls the lowest piece of the column down to the hands, one at a time
	public final void grab() {
		Actor piece = LevelController.findBottomCell(column);
		if (grabbedPiece != null || piece == null || !piece.isFriendly() || !piece.isAlive() || (piece.flags & 0xC808F) != 0
				|| !LevelController.isValidCell(column, piece.row))
			return;
		LevelController.board[piece.row][column] = null;
		piece.flags = (piece.flags & KEPT_FLAGS) | 0x4000000 | 0x1000 | 2;
		piece.yTarget = (short) (GameCanvas.screenHeight + LevelController.tileHeight);
		piece.speed = speedY;
		LevelController.addActor(piece);
		grabbedPiece = piece;
		flags |= 0x10000;
	}

	// Sends a carried piece or a shot up the column; Actor places it under the lowest piece
	public final void throwActor(Actor piece) {
		piece.column = column;
		piece.row = 0;
		piece.x = piece.nextX = piece.xTarget = columnX(column);
		piece.y = piece.nextY = y;
		piece.yTarget = (short) (LevelController.boardOffsetY + LevelController.halfTileHeight);
		piece.flags = (piece.flags & KEPT_FLAGS) | 0x2021;
		piece.speed = throwSpeed;
		if (piece.side == 0)
			piece.setIdleFrame();
		LevelController.addActor(piece);
		if (piece == carried)
			carried = null;
		flags |= 0x20000;
	}

	// The push: the next row is pushed back (at once in a tutorial, where no rows come)
	public final void useSpecial() {
		flags |= 0x100020;
		setFrame(8);
		if (LevelController.levelType == 15) {
			LevelController.pendingEvents |= 1536;
			LevelController.pauseTimer = 0;
		}
	}

	public final void update() {
		super.update();
		if ((flags & 4) != 0)
			if (nextX - walkSpeed <= xTarget) {
				nextX = xTarget;
				flags &= ~4L;
			} else
				nextX -= walkSpeed;
		if ((flags & 8) != 0)
			if (nextX + walkSpeed >= xTarget) {
				nextX = xTarget;
				flags &= ~8L;
			} else
				nextX += walkSpeed;
		if ((flags & 1) != 0 && y <= yTarget) {
			flags &= ~1L;
			if ((flags & 0x1000020) == 0x1000020) {
				flags |= 0x100002;
				yTarget = standY;
			}
		}
		if ((flags & 2) != 0 && y >= yTarget && LevelController.phase != 8) {
			flags &= ~2L;
			if (LevelController.phase == 1) {
				LevelController.phase = 2;
				LevelController.phaseTicks = 0;
			}
		}
		boolean grabbing = false;
		boolean throwing = false;
		for (int i = 0; i < 15; i++) {
			Actor actor = LevelController.actors[i];
			if (actor != null) {
				grabbing |= actor == grabbedPiece;
				throwing |= (actor.flags & 0x2000) != 0;
			}
		}
		if (grabbedPiece != null && (grabbedPiece.flags & 0x1000) == 0) {
			carried = grabbedPiece;
			LevelController.removeActor(carried);
			carried.flags &= KEPT_FLAGS;
			carried.stateTimer = 0;
			carried.speed = 0;
			carried.setIdleFrame();
			grabbedPiece = null;
		} else if (!grabbing)
			grabbedPiece = null;
		if (grabbedPiece == null)
			flags &= ~0x10000L;
		else
			grabbedPiece.nextX = nextX;
		if (!throwing)
			flags &= ~0x20000L;
		if (stateTimer == 0 && (flags & 0x200080) != 0) {
			flags &= ~0x200080L;
			setFrame(0);
		}
		if (LevelController.phase == 8 && y == yTarget && GameCanvas.state == 4 && LevelController.levelType != 18)
			MenuController.buildMenu(LevelController.levelType);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (carried != null) {
			carried.x = x;
			carried.y = (short) (y + (LevelController.halfTileHeight >> 1));
			carried.paint(g);
		}
	}

	// The beam between the hands and the column while a grab or a throw is on its way
	public final void paintLayer(Graphics g, int layer) {
		Actor bottom = LevelController.findBottomCell(column);
		GameCanvas.resetClip(g);
		g.setColor(0xFFFFFF);
		g.drawLine(x, y, x, bottom == null ? 0 : bottom.y);
	}

	public final int[] getBounds() {
		return new int[] { x - LevelController.halfTileWidth, y - LevelController.tileHeight,
				x + LevelController.halfTileWidth, y + LevelController.halfTileHeight };
	}
}
