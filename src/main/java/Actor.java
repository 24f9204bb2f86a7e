/**
 * Runs one board piece or falling actor whose behaviour comes from bits in the inherited flags
 * word, advanced once per tick by update. Side 0 pieces sit in the LevelController board grid.
 * Side 1 actors are scored and removed when moveBy runs. A landing actor goes through placeAt and
 * onPlaced, which register it and call linkGroup to pull matching pieces below it up into the
 * piece it touched; this builds threatLevel and sets timers that later update branches resolve
 * through stateTimer and animTimer. notifyNeighbours and startCountdown clear connected pieces,
 * and startAttack spawns the resulting effects and drops.
 */
public final class Actor extends Sprite {
	/**
	 * These bits share the inherited flags int with unnamed low bits; the constructor and update
	 * move an actor by them, with 1 as up, 2 as down, 4 as left and 8 as right.
	 */
	private static final int ACTIVATED = 65536;

	private static final int SPARKLING = 131072;

	private static final int PENDING_DIR = 262144;

	private static final int IN_COMBO = 524288;

	private static final int CHAIN_LINK = 1048576;

	private static final int POWER_BOMBS = 268435456;

	private static final int POWER_WILD = 536870912;

	private static final int POWER_PUSH = 1073741824;

	private static final int AUTO_MOVE = 67108864;

	private static final int FLASH = 16777216;

	private static final int FLASHING = 33554432;

	/**
	 * Selects the behaviour set: 0 for board pieces, 1 for the other actors handled in placeAt and
	 * moveBy.
	 */
	public byte side;

	/**
	 * 0 is normal, 1 counts as a warning and 2 or more as dangerous; linkGroup adds one per piece
	 * it consumes, and moveBy squares it for the score.
	 */
	public byte threatLevel;

	/**
	 * Counts down once per tick in update and drives the flash, delayed-flash and prime timers.
	 */
	public short animTimer;

	/**
	 * Holds the bit set by initFlags that linkGroup uses to decide which pieces can merge into
	 * which.
	 */
	public byte abilityFlags;

	/**
	 * Holds four entries, the x and y offsets of the hitbox corner from the actor's position and
	 * then its width and height, as read by getBounds.
	 */
	public static byte[] offsets;

	public static byte dropSpeedMin;

	public static byte popSpeed;

	public static byte maxStep;

	public static byte slowSpeed;

	public static byte fastSpeed;

	public static byte dropSpeedMax;

	public static byte rowSpeed;

	public static byte fallOffSpeedMax;

	public static int bonusBarScale;

	public static final void yieldThread() {
		Thread.yield();
	}

	public Actor(int side, int kind, int flags, int frame, int x, int y, int xTarget, int yTarget, int column, int row,
			int speed) {
		this.side = (byte) side;
		this.kind = (byte) kind;
		this.flags = flags;
		setFrame(frame);
		if (GameCanvas.animTable[this.frame].length >= 1)
			animOffset = (byte) GameCanvas.randomInt(GameCanvas.animTable[this.frame].length);
		this.x = (nextX = (short) x);
		this.y = (nextY = (short) y);
		// the inherited speed is applied here; the argument is stored further down
		if ((this.flags & 0x2) != 0)
			nextY += this.speed;
		if ((this.flags & 0x1) != 0)
			nextY -= this.speed;
		if ((this.flags & 0x4) != 0)
			nextX -= this.speed;
		if ((this.flags & 0x8) != 0)
			nextX += this.speed;
		this.xTarget = (short) xTarget;
		this.yTarget = (short) yTarget;
		this.row = (byte) row;
		this.column = (byte) column;
		this.speed = (byte) speed;
		threatLevel = 0;
		animTimer = 0;
		stateTimer = 0;
		initFlags();
		initState(kind, true);
	}

	/**
	 * Only side 0 is affected. Kind 3 gets bit 32, and a flashing piece gets a random flash
	 * length, longer on spawn (512 to 592) than on a later startFlash (384 to 464).
	 */
	public final void initState(int kind, boolean spawn) {
		if (side == 0) {
			if (kind == 3)
				flags |= 0x20;
			if ((flags & FLASH) != 0)
				animTimer = (short) (spawn ? GameCanvas.randomRange(512, 592) : GameCanvas.randomRange(384, 464));
		}
	}

	@Override
	public final void update() {
		super.update();
		Actor other = null;
		// A piece flagged 2097152 whose timer has run out and that is not already falling starts
		// falling to dropTargetY, slowly in phase 3 unless it is friendly.
		if ((flags & 2097152) != 0 && stateTimer <= 0 && (flags & 2) == 0) {
			flags |= 2;
			if (LevelController.phase == 3 && !isFriendly())
				speed = slowSpeed;
			yTarget = LevelController.dropTargetY;
		}
		if ((flags & 16384) != 0 && y <= yTarget)
			removeFromGrid();
		// An upward move stops at yTarget. With AUTO_MOVE, speed acts as a countdown instead: from
		// speed 3 it takes three decrements, and on the next tick the actor turns into a fall.
		if ((flags & 1) != 0) {
			if (y <= yTarget && (flags & AUTO_MOVE) == 0) {
				flags &= -2;
				setIdleFrame();
			}
			if ((flags & AUTO_MOVE) != 0) {
				if (speed == 0) {
					flags &= -2;
					flags |= 2;
					yTarget = LevelController.dropTargetY;
				} else {
					speed--;
				}
			}
		}
		if ((flags & 2) != 0) {
			// With AUTO_MOVE in phase 3, the fall speeds up by one per tick until it reaches
			// maxStep.
			if ((flags & AUTO_MOVE) != 0 && LevelController.phase == 3 && speed < maxStep)
				speed++;
			if (y >= yTarget) {
				flags &= -3;
				// The first fall to land in phase 2 switches the level into phase 3, after
				// clearing effects and resetting the board.
				if (LevelController.phase == 2) {
					GameCanvas.clearEffects();
					LevelController.resetBoard();
					LevelController.phaseTicks = 0;
					LevelController.phase = 3;
					LevelController.applyEvent(2048);
				}
				if ((flags & AUTO_MOVE) != 0) {
					// A landed auto-mover in phase 3, other than kind 12, dies on a 16-tick
					// countdown; otherwise it attacks at once.
					if (LevelController.phase == 3 && kind != 12) {
						flags |= 64;
						startCountdown(16);
					} else {
						startAttack();
					}
				} else if ((flags & 2097152) != 0) {
					die();
				}
			}
		}
		if ((flags & 4) != 0)
			if (x <= xTarget)
				snapToTarget();
			else
				nextX -= speed;
		if ((flags & 8) != 0)
			if (x >= xTarget)
				snapToTarget();
			else
				nextX += speed;
		// For side 1 kinds 14 and 1, the landing target climbs up past dead cells not flagged 128,
		// stopping at row 0. The actor lands when it reaches yTarget or overlaps that cell.
		if ((flags & 8192) != 0) {
			other = LevelController.findBottomCell(column);
			if (side == 1 && (kind == 14 || kind == 1))
				for (; other != null && !other.isAlive() && (other.flags & 128) == 0 && other.row != 0; other = LevelController.getCell(other.column, other.row - 1)) {

				}
			if (y == yTarget
					|| (other != null && GameCanvas.rectsIntersect(other.getBounds(), getBounds())))
				placeAt(other);
		}
		// Pieces lifted by linkGroup switch to IN_COMBO on arrival and raise event 4.
		if ((flags & PENDING_DIR) != 0 && y <= yTarget) {
			flags &= ~PENDING_DIR;
			flags |= IN_COMBO;
			LevelController.pendingEvents |= 4;
		}
		// Bit 32768 is set by the 128 branch below with stateTimer 6, so it resolves once that
		// timer has returned to 0.
		if ((flags & 32768) != 0 && stateTimer == 0) {
			flags &= -32769;
			if ((flags & ACTIVATED) != 0) {
				markDangerous();
				LevelController.pendingEvents |= 32;
				SpritePool.spawnEffect(53, 3, x << 8, y << 8);
				SpritePool.spawnEffect(54, 3, x << 8, y << 8);
			} else if (isDangerous())
				if (kind == 4)
					die();
				else
					LevelController.pendingEvents |= 8;
			else {
				setIdleFrame();
				if ((flags & FLASHING) != 0) {
					flags |= 64;
					delayAction(52);
				}
			}
		}
		// Bit 128 is set by linkGroup on the receiving piece. When its timer runs out, the chain
		// either passes up one more row or the piece settles into the 32768 state.
		if ((flags & 128) != 0 && stateTimer == 0) {
			flags &= -129;
			other = LevelController.getCell(column, row - 1);
			if ((flags & CHAIN_LINK) != 0 && (abilityFlags & 2) == 2 && other != null && other.isAlive()) {
				other.flags |= CHAIN_LINK;
				if ((flags & SPARKLING) != 0)
					other.flags |= SPARKLING;
				SpritePool.spawnEffect(SpritePool.FX_CHAIN_TEXT, 3, other.x << 8, other.y + LevelController.tileHeight << 8);
				linkGroup(other);
				// Runs the whole update again on this actor in the same tick, so that the 32768
				// branch and the flash checks see the new flags.
				update();
			} else {
				if ((flags & CHAIN_LINK) != 0 && ((abilityFlags & 8) == 8 || kind == 4)) {
					markDangerous();
					LevelController.combo = 2;
				}
				if (!isDangerous() && (flags & ACTIVATED) == 0)
					flags &= -33;
				flags |= 32768;
				setFrame(14);
				stateTimer = 6;
			}
		}
		if ((flags & AUTO_MOVE) != 0 && GameCanvas.rectsIntersect(getBounds(), LevelController.player.getBounds()))
			advance();
		if ((flags & SPARKLING) != 0)
			SpritePool.spawnEffect(SpritePool.FX_SPARKLE_RING, 1, x << 8, y << 8);
		if (animTimer > 0)
			animTimer--;
		// A flashing piece sets bit 64 when 24 ticks remain and raises event 64 when its timer
		// reaches 0; the sparkle spawn picks one of five variants from its cell and the canvas
		// timer.
		if ((flags & FLASH) != 0) {
			if (animTimer == 24)
				flags |= 64;
			else if (animTimer == 0 && (flags & FLASH) != 0)
				LevelController.pendingEvents |= 64;
			SpritePool.spawnEvent(SpritePool.FX_FLASH_SPARKLE, 0, x << 8, y << 8, ((column + 1) * (row + 1) + GameCanvas.instance.stateTimer) % 5);
		}
		// A delay set through delayAction ends here: when the timer runs out, startFlash turns
		// FLASHING into FLASH unless the piece is dangerous.
		if ((flags & FLASHING) != 0 && animTimer == 0 && !isDangerous())
			startFlash();
		// Ends the short prime state after its four ticks and restores the idle frame.
		if ((flags & 134217728) != 0 && animTimer == 0) {
			flags &= -134217729;
			setIdleFrame();
		}
		if (side == 1 && ((kind >= 3 && kind <= 11) || kind == 13))
			SpritePool.spawnEvent(59, 0, x << 8, y << 8, kind);
	}

	public final int pickIndex(int n) {
		return GameCanvas.randomRange(2, n);
	}

	/**
	 * The bounds check means an actor outside the grid is only removed from the controller's actor
	 * list.
	 */
	public final void removeFromGrid() {
		if (column >= 0 && column < LevelController.board[0].length && row >= 0
				&& row < LevelController.board.length)
			LevelController.board[row][column] = null;
		LevelController.removeActor(this);
	}

	/**
	 * Returns x1, y1, x2, y2. With offsets of -4, -4, 8, 8 and a position of 10, 10, it returns 6,
	 * 6, 14, 14.
	 */
	public final int[] getBounds() {
		int x1 = x + offsets[0];
		int y1 = y + offsets[1];
		int x2 = x1 + offsets[2];
		int y2 = y1 + offsets[3];
		return new int[] { x1, y1, x2, y2 };
	}

	/**
	 * The frame number is the state base plus the kind, so the idle frame of kind 3 is 62 (59 +
	 * 3).
	 */
	public final void setFrame(int state) {
		frame = (short) (state + kind);
		animOffset = 0;
	}

	public final boolean isFriendly() {
		if (side == 0 && (kind == 0 || kind == 1 || kind == 2 || kind == 7 || kind == 8))
			return true;
		else
			return false;
	}

	/**
	 * An actor stops counting as alive once it is consumed (16384), counting down (256) or
	 * attacking (512), so later chain and flood steps skip it.
	 */
	public final boolean isAlive() {
		if ((flags & 16384) == 0 && (flags & 256) == 0 && (flags & 512) == 0)
			return true;
		else
			return false;
	}

	public final boolean isIdleAt(int rgb) {
		if (LevelController.isValidCell(column, row) && isAlive() && isFriendly() && (flags & FLASH) == 0
				&& (flags & FLASHING) == 0)
			return true;
		return false;
	}

	public final boolean isWarning() {
		if (threatLevel == 1)
			return true;
		else
			return false;
	}

	public final boolean isDangerous() {
		if (threatLevel >= 2)
			return true;
		else
			return false;
	}

	public final void markDangerous() {
		threatLevel = 2;
	}

	/**
	 * The given bits are ORed in together with SPARKLING, and only on an idle friendly piece; in
	 * any other case it returns false and leaves flags unchanged.
	 */
	public final boolean tryActivate(long state) {
		if (isFriendly() && isAlive() && (flags & FLASH) == 0 && (flags & FLASHING) == 0) {
			flags |= SPARKLING | state;
			return true;
		} else
			return false;
	}

	/**
	 * item is the piece this one touched. The loop walks from this piece down the column (row + 1)
	 * while the pairing rules hold and item is not already in a combo; each piece walked is
	 * consumed and passes its threat, power and flash bits to item.
	 */
	public final void linkGroup(Actor item) {
		if (item == null || item.side != 0 || !item.isAlive() || !LevelController.isValidCell(item.column, item.row))
			return;
		Actor piece = this;
		int count = 0;
		for (; piece != null && (item.flags & IN_COMBO) == 0
				&& ((item.abilityFlags & 2) == 2 && (piece.abilityFlags & 1) == 1
						|| (item.abilityFlags & 8) == 8 && (piece.abilityFlags & 2) == 2
						|| item.kind == 4 || piece.abilityFlags == 16); piece = LevelController.getCell(
						piece.column, piece.row + 1)) {
			count++;
			// Sets bits 1, 32 and 16384, so the piece rises and is removed by update once it
			// reaches yTarget.
			piece.flags |= 16417;
			if (piece.side == 0)
				piece.setFrame(98);
			if (piece.isWarning())
				item.markDangerous();
			if (piece.side == 1 && piece.kind == 1)
				item.flags |= ACTIVATED;
			if ((piece.flags & SPARKLING) != 0)
				item.flags |= SPARKLING;
			if ((piece.flags & POWER_BOMBS) != 0)
				item.flags |= POWER_BOMBS;
			if ((piece.flags & POWER_WILD) != 0)
				item.flags |= POWER_WILD;
			if ((piece.flags & POWER_PUSH) != 0)
				item.flags |= POWER_PUSH;
			if ((piece.flags & FLASH) != 0)
				item.startFlash();
			// count has already been incremented, so the first piece rises one tile and the second
			// rises two.
			piece.yTarget -= count * LevelController.tileHeight;
			piece.speed = fastSpeed;
			if ((piece.flags & IN_COMBO) == 0) {
				Actor next = LevelController.isValidCell(item.column, item.row - 1) ? LevelController.getCell(item.column, item.row - 1) : null;
				// If a piece with ability 8, or a kind 4 piece, sits above item, item is marked as
				// a chain link and the walk stops here; update later passes the chain upward
				// through the 128 branch.
				if ((item.abilityFlags & 2) == 2 && (item.flags & ACTIVATED) == 0 && item.isAlive() && next != null
						&& ((next.abilityFlags & 8) == 8 || next.kind == 4) && next.isAlive()) {
					item.flags |= CHAIN_LINK;
					break;
				}
			}
		}
		if (count > 0) {
			if ((item.flags & 128) == 0) {
				item.flags |= 160;
				if ((super.flags & FLASH) != 0)
					item.startFlash();
				item.setFrame(41);
				// Two consumed pieces give item a stateTimer of 8 and add 2 to its threatLevel.
				item.stateTimer = (short) (5 * count - 2);
				item.threatLevel += count;
			}
			// Pieces left below the consumed run stop falling and rise by count tiles as
			// PENDING_DIR movers, closing the gap. After a break, piece is the last consumed
			// piece, and its 16384 bit makes the loop skip it.
			while (piece != null) {
				if ((piece.flags & PENDING_DIR) == 0 && (piece.flags & 16384) == 0) {
					piece.snapToTarget();
					piece.flags &= -3;
					piece.flags |= 0x40001;
					piece.speed = fastSpeed;
					piece.yTarget -= count * LevelController.tileHeight;
				}
				piece = LevelController.getCell(piece.column, piece.row + 1);
			}
		}
	}

	public final void reset() {
		snapToTarget();
		// Clears the movement bits 1, 2, 4 and 8 together with bits 32 and 64.
		flags &= -112;
		stateTimer = 0;
	}

	public final void die() {
		startCountdown(0);
	}

	/**
	 * Clears 32768 and 128 and sets 256 and 32. This makes the actor not alive, so any repeated
	 * call does nothing. In phase 3 each countdown of a piece that is not flashing adds to the
	 * combo.
	 */
	public final void startCountdown(int stateTimer) {
		if (isAlive()) {
			flags &= -32897;
			flags |= 288;
			this.stateTimer = (short) stateTimer;
			if (LevelController.phase == 3) {
				if (kind == 4) {
					markDangerous();
					LevelController.pendingEvents |= 16;
				}
				if ((flags & FLASH) == 0)
					LevelController.combo++;
			}
		}
	}

	/**
	 * Replaces the countdown bit with the attack bit 512 and spawns the effect for the actor's
	 * side and kind.
	 */
	public final void startAttack() {
		flags &= -257;
		flags |= 512;
		if (side == 0) {
			if ((flags & FLASH) == 0
					&& (kind == 0 || kind == 7 || kind == 1 || kind == 3 || kind == 5 || kind == 2 || kind == 8)) {
				if ((flags & 2097152) != 0 && stateTimer <= 0 && kind != 3 && kind != 5) {
					// Launch values are fixed point shifted by 8. The x velocity spreads the
					// distance to the player over v steps, so a distance of 40 with v = 10 gives 4
					// << 8.
					int v = 8 + GameCanvas.randomInt(8);
					SpritePool.spawnSprite(31, 0, v, x << 8, y << 8, ((LevelController.player.x - x) << 8) / v, -v << 8,
							0, (v / 4) << 8, kind, 0);
				} else
					SpritePool.spawnEvent(41, 0, x << 8, y << 8, kind);
			}
			if ((flags & FLASH) != 0)
				SpritePool.spawnEvent(40, 0, x << 8, y << 8, 6);
			if (kind == 4)
				SpritePool.spawnEffect(SpritePool.FX_SMOKE_CROSS, 3, x << 8, y << 8);
		} else if (side == 1)
			if (kind == 12)
				SpritePool.spawnEffect(SpritePool.FX_GREEN_SPARKS, 0, x << 8, y << 8);
			else
				SpritePool.spawnEvent(58, 0, x << 8, y << 8, kind);
		// Only phase 3 side 0 pieces that are warning, flashing, or sparkling without being
		// dangerous spawn a drop.
		stateTimer = 2;
		if (LevelController.phase != 3 || side == 1)
			return;
		if (isWarning() || ((flags & FLASH) != 0) || ((flags & SPARKLING) != 0 && !isDangerous()))
			LevelController.spawnDrop(this);
	}

	/**
	 * Flood fill over same-kind neighbours. startCountdown makes each visited piece not alive, so
	 * every piece is counted once and the recursion ends. Each ring waits 3 ticks longer than the
	 * one before.
	 */
	public final void notifyNeighbours(int kind, int delay, boolean ignoreCollided) {
		// A side 0 kind 5 piece matches any neighbour by passing the neighbour its own kind, and
		// the fill then continues with that kind.
		int cloneMatch = (side == 0 && this.kind == 5) ? 1 : 0;
		if (!isAlive() || (this.kind != kind && cloneMatch == 0))
			return;
		startCountdown(delay);
		Actor other;
		if ((other = LevelController.getCell(column - 1, row)) != null)
			other.notifyNeighbours((cloneMatch != 0 ? other.kind : this.kind), delay + 3, true);
		if ((other = LevelController.getCell(column + 1, row)) != null)
			other.notifyNeighbours((cloneMatch != 0 ? other.kind : this.kind), delay + 3, true);
		if ((other = LevelController.getCell(column, row - 1)) != null
				&& LevelController.isValidCell(other.column, other.row))
			other.notifyNeighbours((cloneMatch != 0 ? other.kind : this.kind), delay + 3, true);
		if ((other = LevelController.getCell(column, row + 1)) != null)
			other.notifyNeighbours((cloneMatch != 0 ? other.kind : this.kind), delay + 3, true);
	}

	public final void setIdleFrame() {
		if (side == 0) {
			if (isWarning())
				setFrame(50);
			else
				setFrame(59);
		} else if (side == 1)
			setFrame(68);
	}

	/**
	 * The pairing used by linkGroup: kind 0 gets 1, kinds 1 and 7 get 2, kinds 2 and 8 get 8, and
	 * side 1 kind 1 gets the value 16, which matches anything.
	 */
	public final void initFlags() {
		if (side == 0)
			if (kind == 0)
				abilityFlags = 1;
			else if (kind == 1)
				abilityFlags = 2;
			else if (kind == 7)
				abilityFlags = 2;
			else if (kind == 2)
				abilityFlags = 8;
			else if (kind == 8)
				abilityFlags = 8;
			else
				abilityFlags = 0;
		else if (kind == 1)
			abilityFlags = 16;
		else
			abilityFlags = 0;
	}

	public final void advance() {
		moveBy(0);
	}

	/**
	 * On side 1 the actor is collected and removed, and the player plays a 9-tick reaction. On
	 * side 0 the actor stays, and only the player's flag and frame change.
	 */
	public final void moveBy(int dy) {
		y += dy;
		flags &= -4097;
		if (side == 1) {
			LevelController.player.flags |= 128;
			LevelController.player.setFrame(4);
			LevelController.player.stateTimer = 9;
			int score = 0;
			// Kind 12 costs 2000 points and, in level types 20 and 15, adds 4 to the remaining
			// count.
			if (kind == 12) {
				if (LevelController.levelType == 20 || LevelController.levelType == 15)
					LevelController.remainingCount += 4;
				LevelController.score -= 2000;
				SpritePool.spawnEvent(SpritePool.FX_TEXT_SHAKE, 3, x << 8, (LevelController.player.y - LevelController.reservedHeight) << 8,
						-2000);
			} else if ((kind >= 3 && kind <= 11) || kind == 13) {
				if (threatLevel != 0) {
					if (LevelController.levelType == 20 || LevelController.levelType == 15)
						LevelController.remainingCount -= threatLevel;
					// threatLevel 3 on level 5 with no bonus scores 9 × (50 + 5 + 10) = 585; with
					// bonusTimer running, or for kind 13, it scores 9 × 70 = 630.
					score = threatLevel
							* threatLevel
							* (50 + LevelController.levelNumber + ((LevelController.bonusTimer > 0 || kind == 13) ? 15
									: 10));
					if (kind == 13)
						LevelController.bonusTimer = 160;
					LevelController.score += score;
					SpritePool.spawnEvent(SpritePool.FX_TEXT_EASE_OUT, 3, x << 8,
							(LevelController.player.y - 30 - threatLevel * 2) << 8, score);
					if (kind == 13)
						SpritePool.spawnEffect(SpritePool.FX_TEXT_HOMING, 3, GameCanvas.centerX << 8,
								GameCanvas.centerY << 8);
				}
				LevelController.collectedCount++;
				SpritePool.spawnEffect(42, 0, x << 8, y << 8);
			} else {
				// Kind 0 adds three charges to power 14; kinds 1 and 2 stack one charge when the
				// same power is already held and otherwise replace it with one.
				if (kind == 0)
					if (LevelController.player.power == 14)
						LevelController.player.powerCount += 3;
					else {
						LevelController.player.powerCount = 3;
						LevelController.player.power = 14;
					}
				else if (kind == 1)
					if (LevelController.player.power == kind)
						LevelController.player.powerCount++;
					else {
						LevelController.player.powerCount = 1;
						LevelController.player.power = kind;
					}
				else if (kind == 2)
					if (LevelController.player.power == kind)
						LevelController.player.powerCount++;
					else {
						LevelController.player.powerCount = 1;
						LevelController.player.power = kind;
					}
				if (LevelController.levelType == 20 || LevelController.levelType == 15)
					LevelController.remainingCount -= threatLevel;
				score = threatLevel * threatLevel * (50 + LevelController.levelNumber + 10);
				LevelController.score += score;
				SpritePool.spawnEvent(SpritePool.FX_TEXT_EASE_OUT, 3, x << 8,
						(LevelController.player.y - 30 - threatLevel * 2) << 8, score);
				// Caps the count at 127.
				if (LevelController.player.powerCount > 127)
					LevelController.player.powerCount = 127;
			}
			if (this == LevelController.player.grabbedPiece)
				LevelController.player.grabbedPiece = null;
			LevelController.removeActor(this);
		} else {
			LevelController.player.flags |= 0x200000;
			LevelController.player.setFrame(7);
			LevelController.player.stateTimer = 2;
		}
	}

	/**
	 * Aligns the actor one tile below the piece it hit, or with the top row when there is none,
	 * and then hands it to onPlaced.
	 */
	public final void placeAt(Actor actor) {
		if (actor != null) {
			y = (short) (actor.y + LevelController.tileHeight);
			nextY = (short) (actor.nextY + LevelController.tileHeight);
			yTarget = (short) (actor.yTarget + LevelController.tileHeight);
			row = (byte) (actor.row + 1);
		} else {
			y = (nextY = (yTarget = (short) (LevelController.boardOffsetY + LevelController.halfTileHeight)));
		}
		if (side == 0)
			onPlaced(actor);
		else if (side == 1)
			if (kind == 14) {
				if (actor != null)
					if (actor.kind == 5) {
						actor.markDangerous();
						LevelController.pendingEvents |= 8;
					} else
						actor.die();
			} else
				onPlaced(actor);
		LevelController.removeActor(this);
	}

	public final void onPlaced(Actor actor) {
		// In level type 16 each placement empties one meter segment, and five particles spawn
		// inside that segment. With maxCount 10, a count now at 7 and segment height 4, they
		// appear 12 to 16 pixels below meterY.
		if (LevelController.levelType == 16 && LevelController.remainingCount > 0) {
			LevelController.remainingCount--;
			for (int i = 0; i < 5; i++) {
				SpritePool.spawnSprite(i < 2 ? 27 : 12, 3, 10,
						(LevelController.meterX + GameCanvas.randomInt(LevelController.meterWidth)) << 8,
						(LevelController.meterY + LevelController.maxCount * LevelController.meterSegmentHeight
								- LevelController.remainingCount * LevelController.meterSegmentHeight
						- GameCanvas.randomInt(LevelController.meterSegmentHeight)) << 8,
						SpritePool.randomOffset(512), SpritePool.randomOffset(512), 0, 256, 0xAAAAFF, 0xFFFFFF);
			}
		}
		// Clears bits 8192, 32 and 1, then stops the piece before it joins the board and links
		// with the piece it touched.
		flags &= -8226;
		setIdleFrame();
		speed = 0;
		LevelController.placeBlock(this);
		linkGroup(actor);
		// If linkGroup did not consume this piece, the piece it touched gets primed and that
		// column's entry in cellStates[1] is set.
		if (actor != null && (flags & 0x4000) == 0) {
			LevelController.cellStates[1][column] = 1;
			actor.prime();
		}
		if (side == 1 && (flags & 0x4000) == 0)
			startCountdown(1);
	}

	/**
	 * Starts the countdown that update turns into startFlash when animTimer reaches 0.
	 */
	public final void delayAction(int actionDelay) {
		flags |= FLASHING;
		animTimer = (short) actionDelay;
	}

	public final void startFlash() {
		// Clears FLASHING and 64, then re-runs the init steps so that abilities, frame and flash
		// timer match the flashing state.
		flags &= -33554497;
		flags |= FLASH;
		initFlags();
		setIdleFrame();
		initState(kind, false);
		SpritePool.spawnEvent(41, 0, x << 8, y << 8, 6);
	}

	/**
	 * Only kind 3 reacts, showing frame base 98 for four ticks until update clears bit 134217728.
	 */
	public final void prime() {
		if (kind == 3) {
			flags |= 0x8000000;
			animTimer = 4;
			setFrame(98);
		}
	}

	public final String toString() {
		return "NO-DEBUG-STRING";
	}
}
