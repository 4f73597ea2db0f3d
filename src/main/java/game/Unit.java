package game;

public final class Unit
		extends MapObject {
	/**
	 * Read by getHitBox as four offsets: entries 0 and 1 shift x and y to the box's left and top,
	 * and entries 2 and 3 are added to those to give right and bottom.
	 */
	public static byte[] hitOffsets;
	/**
	 * Speed given in update to a unit that starts falling in phase 3 while not pickable.
	 */
	public static byte minSpeed;
	public static byte maxStep;
	public static byte initialSpeed;
	/**
	 * Speed given to each link that chainMove lifts.
	 */
	public static byte riseSpeed;
	/**
	 * Upper bound for the one-per-update speed gain of a falling 0x4000000 unit in phase 3.
	 */
	public static byte maxSpeed;
	public static byte defaultJump;
	public static byte defaultStrength;
	public static byte levelTag;
	public static int spawnCount;
	/**
	 * Only 0 and 1 have branches: side 0 units can be pickable and link, side 1 units score or
	 * cost points in advance.
	 */
	public byte side;
	/**
	 * 0 is normal, 1 means stunned and 2 or more disabled; chainMove adds its link count here and
	 * advance squares it for points.
	 */
	public byte count;
	/**
	 * Counts down by one per update while positive and drives the 0x1000000, 0x2000000 and
	 * 0x8000000 timers; once at 0 it stays there.
	 */
	public short frameTimer;
	/**
	 * Set by initLinkType to 1, 2, 8, 16 or 0; chainMove matches these bits between a target and
	 * the links below it.
	 */
	public byte linkType;

	public static final void yieldThread() {
		Thread.yield();
	}

	public Unit(
			int type,
			int kind,
			int initialFlags,
			int frameBase,
			int posX,
			int posY,
			int destX,
			int destY,
			int gridCol,
			int gridRow,
			int startSpeed) {
		// side and kind must be stored first because setFrame, initLinkType and refreshTimer
		// all read them.
		side = (byte) type;
		this.kind = (byte) kind;
		flags = initialFlags;
		setFrame(frameBase);
		// With an empty frame set, variant stays 0 as setFrame left it.
		if (Utils.frameSets[super.frame].length < 1) {
			new StringBuffer().append("oh, oh: ").append(toString()).toString();
		} else {
			// The variant index comes from Utils.randomInt bounded by the frame set's length.
			variant = (byte) Utils.randomInt(Utils.frameSets[super.frame].length);
		}
		this.x = nextX = (short) posX;
		super.y = super.nextY = (short) posY;
		speed = (byte) startSpeed;
		// Each direction bit pre-steps the next position by one speed: 0x2 down, 0x1 up, 0x4 left,
		// 0x8 right. With posY 100, speed 4 and bit 0x2, nextY starts at 104; opposite bits
		// cancel.
		if ((flags & 0x2L) != 0L) {
			super.nextY += speed;
		}
		if ((flags & 0x1L) != 0L) {
			super.nextY -= speed;
		}
		if ((flags & 0x4L) != 0L) {
			nextX -= speed;
		}
		if ((flags & 0x8L) != 0L) {
			nextX += speed;
		}
		super.targetX = (short) destX;
		targetY = (short) destY;
		this.col = (byte) gridCol;
		this.row = (byte) gridRow;
		count = 0;
		frameTimer = 0;
		waitCounter = 0;
		initLinkType();
		// newUnit true gives the longer first timer, 768 to 888, against 576 to 696 when transform
		// calls this.
		refreshTimer(kind, true);
	}

	/**
	 * Only side 0 units change; unitKind, not the kind field, decides the 32 bit, and frameTimer
	 * is set only if 0x1000000 is already on.
	 */
	public final void refreshTimer(
			int unitKind,
			boolean newUnit) {
		if (side == 0) {
			if (unitKind == 3) {
				flags |= 32L;
			}
			if ((flags & 0x1000000L) != 0L) {
				frameTimer = (short) (newUnit ? Utils.randomRange(768, 888) : Utils.randomRange(576, 696));
			}
		}
	}

	public final void update() {
		super.update();
		// A 0x200000 unit whose wait is over and which is not already falling starts falling to
		// Game.floorY.
		if ((flags & 0x200000L) != 0L && waitCounter <= 0 && (flags & 0x2L) == 0L) {
			flags |= 0x2L;
			if (Game.phase == 3 && !isPickable()) {
				speed = minSpeed;
			}
			targetY = Game.floorY;
		}
		// 0x4000 is set in this class only by chainMove, so a lifted unit leaves the map once y
		// reaches its raised targetY.
		if ((flags & 0x4000L) != 0L && super.y <= targetY) {
			removeFromMap();
		}
		if ((flags & 0x1L) != 0L) {
			if (super.y <= targetY) {
				// -2L keeps every bit but 0x1, which ends the rise.
				flags &= -2L;
				resetAnimation();
			}
			if ((flags & 0x4000000L) != 0L) {
				// A rising 0x4000000 unit counts speed down and starts falling when speed reaches
				// 0.
				if (speed == 0) {
					flags &= -2L;
					flags |= 2L;
					targetY = Game.floorY;
				} else {
					speed = (byte) (speed - 1);
				}
			}
		}
		if ((flags & 0x2L) != 0L) {
			// While falling in phase 3, speed grows by 1 per update up to maxSpeed.
			if ((flags & 0x4000000L) != 0L && Game.phase == 3 && speed < maxSpeed) {
				speed = (byte) (speed + 1);
			}
			if (super.y >= targetY) {
				// -3L clears only 0x2. Landing in phase 2 wipes the board and moves the game to
				// phase 3.
				flags &= -3L;
				if (Game.phase == 2) {
					Utils.clearBoard();
					Game.resetStage();
					Game.stageCounter = 0;
					Game.phase = 3;
					Game.addFlag(2048);
				}
				if ((flags & 0x4000000L) != 0L) {
					if (Game.phase == 3 && kind != 12) {
						flags |= 64L;
						startWait(24);
					} else {
						fire();
					}
				} else {
					if ((flags & 0x200000L) != 0L) {
						halt();
					}
				}
			}
		}
		// The side moves compare x, not nextX, with targetX and add one speed step to nextX per
		// update until they arrive.
		if ((flags & 0x4L) != 0L) {
			if (x <= super.targetX) {
				finishSideMove();
			} else {
				nextX -= speed;
			}
		}
		if ((flags & 0x8L) != 0L) {
			if (x >= super.targetX) {
				finishSideMove();
			} else {
				nextX += speed;
			}
		}
		if ((flags & 0x2000L) != 0L) {
			Unit unit = Game.headAt(col);
			// Side 1 kinds 14 and 1 walk up the column from headAt's unit past busy units lacking
			// 0x80, stopping at row 0, an idle unit or a 0x80 unit.
			if (side == 1 && (kind == 14 || kind == 1)) {
				while (unit != null
						&& !unit.isIdle()
						&& (unit.flags & 128L) == 0L
						&& unit.row != 0) {
					unit = Game.unitAt(unit.col,
							unit.row - 1);
				}
			}
			// Placement happens when the drop reaches targetY or its hit box touches that unit's
			// box.
			if (super.y == targetY
					|| unit != null
							&& Utils.hitBoxesOverlap(unit.getHitBox(),
									getHitBox())) {
				placeAfter(unit);
			}
		}
		if ((flags & 0x40000L) != 0L && super.y <= targetY) {
			// -262145L clears 0x40000; the unit trades it for 0x80000 and posts pending bit 4.
			flags &= -262145L;
			flags |= 524288L;
			Game.pendingFlags |= 4;
		}
		// 0x8000 is set only by the 0x80 block below with a wait of 6, so this runs on a later
		// update once waitCounter reads 0; -32769L clears it.
		if ((flags & 0x8000L) != 0L && waitCounter == 0) {
			flags &= -32769L;
			if ((flags & 0x10000L) != 0L) {
				disable();
				Game.pendingFlags |= 32;
				Effects.addSprite(53, 3, x << 8, super.y << 8);
				Effects.addSprite(54, 3, x << 8, super.y << 8);
			} else {
				if (isDisabled()) {
					if (kind == 4) {
						halt();
					} else {
						Game.pendingFlags |= 8;
					}
				} else {
					resetAnimation();
					if ((flags & 0x2000000L) != 0L) {
						flags |= 64L;
						startCountdown(52);
					}
				}
			}
		}
		if ((flags & 0x80L) != 0L && waitCounter == 0) {
			flags &= -129L;
			Unit unit = Game.unitAt(col,
					row - 1);
			// A 0x100000 unit with link bit 2 hands 0x100000, and 0x20000 if set, to an idle unit
			// above, chains into it and updates again at once; the sprite y is (unit.y +
			// Game.cell) << 8 since + binds before <<.
			if ((flags & 0x100000L) != 0L
					&& (linkType & 2) == 2
					&& unit != null
					&& unit.isIdle()) {
				unit.flags |= 0x100000L;
				if ((flags & 0x20000L) != 0L) {
					unit.flags |= 0x20000L;
				}
				Effects.addSprite(43, 3,
						unit.x << 8, unit.y + Game.cell << 8);
				chainMove(unit);
				update();
			} else {
				if ((flags & 0x100000L) != 0L
						&& ((linkType & 8) == 8
							|| kind == 4)) {
					disable();
					Game.combo = 2;
				}
				// -33L clears 0x20 unless the unit is disabled or carries 0x10000.
				if (!isDisabled() && (flags & 0x10000L) == 0L) {
					flags &= -33L;
				}
				flags |= 32768L;
				setFrame(14);
				waitCounter = 6;
			}
		}
		// A 0x4000000 unit dies on touching the player's hit box.
		if ((flags & 0x4000000L) != 0L
				&& Utils.hitBoxesOverlap(getHitBox(),
						Game.player.getHitBox())) {
			die();
		}
		if ((flags & 0x20000L) != 0L) {
			Effects.addSprite(57, 1,
					x << 8, super.y << 8);
		}
		if (frameTimer > 0) {
			frameTimer = (short) (frameTimer - 1);
		}
		if ((flags & 0x1000000L) != 0L) {
			// The 64 bit is set 24 ticks before the end; once frameTimer sits at 0, pending bit 64
			// is posted on every later update.
			if (frameTimer == 24) {
				flags |= 64L;
			} else {
				if (frameTimer == 0 && (flags & 0x1000000L) != 0L) {
					Game.pendingFlags |= 64;
				}
			}
			// The last argument is 0 to 4 for non-negative inputs: col 2, row 1 and ticks 7 give
			// (3 × 2 + 7) % 5 = 3.
			Effects.addEffect(56, 0,
					x << 8, super.y << 8,
					((col + 1) * (row + 1)
							+ Utils.clock.ticks)
							% 5);
		}
		if ((flags & 0x2000000L) != 0L) {
			// Ends a startCountdown: the unit transforms unless disabled.
			if (frameTimer == 0 && !isDisabled()) {
				transform();
			}
		}
		if ((flags & 0x8000000L) != 0L) {
			// trigger sets this with frameTimer 4, so the frame is restored on the fourth update
			// after it.
			if (frameTimer == 0) {
				flags &= -134217729L;
				resetAnimation();
			}
		}
		// Side 1 kinds 3 to 11 and 13 draw effect 59 every update with their kind.
		if (side == 1 && (kind >= 3 && kind <= 11 || kind == 13)) {
			Effects.addEffect(59, 0, x << 8, super.y << 8, kind);
		}
	}

	public final int pickVariant(int val) {
		return Utils.pick(2, val);
	}

	public final void removeFromMap() {
		// cells is indexed [row][col] with width taken from row 0; off-grid positions skip the
		// clear but are still detached.
		if (col >= 0
				&& col < Game.cells[0].length
				&& row >= 0
				&& row < Game.cells.length) {
			Game.cells[row][col] = null;
		}
		Game.detach(this);
	}

	/**
	 * With x 100, y 50 and offsets {-8, -16, 16, 16}, the box is {92, 34, 108, 50}. A new array is
	 * built per call.
	 */
	public final int[] getHitBox() {
		int left = x + hitOffsets[0];
		int top = super.y + hitOffsets[1];
		int right = left + hitOffsets[2];
		int bottom = top + hitOffsets[3];
		return new int[] { left, top, right, bottom };
	}

	public final void setFrame(int frameBase) {
		// The frame index is a base plus kind, so setFrame(59) on kind 2 selects frame set 61.
		super.frame = (short) (frameBase + kind);
		variant = 0;
	}

	public final boolean isPickable() {
		// These are exactly the side 0 kinds to which initLinkType gives a nonzero linkType.
		if (side == 0
				&& (kind == 0
					|| kind == 1
					|| kind == 2
					|| kind == 7
					|| kind == 8)) {
			return true;
		}
		return false;
	}

	public final boolean isIdle() {
		// In this class 0x100 comes from startWait, 0x200 from fire and 0x4000 from chainMove, so
		// each of those steps makes the unit busy.
		if ((flags & 0x4000L) == 0L
				&& (flags & 0x100L) == 0L
				&& (flags & 0x200L) == 0L) {
			return true;
		}
		return false;
	}

	public final boolean canStack(int val) {
		// Same test as tryActivate with a grid bounds check added.
		if (Game.inBounds(col, row)
				&& isIdle()
				&& isPickable()
				&& (flags & 0x1000000L) == 0L
				&& (flags & 0x2000000L) == 0L) {
			return true;
		}
		return false;
	}

	public final boolean isStunned() {
		if (count == 1) {
			return true;
		}
		return false;
	}

	public final boolean isDisabled() {
		if (count >= 2) {
			return true;
		}
		return false;
	}

	public final void disable() {
		count = 2;
	}

	public final boolean tryActivate(long extraFlags) {
		// Sets 0x20000 plus the caller's bits only when the test passes; the result says whether
		// it did.
		if (isPickable()
				&& isIdle()
				&& (flags & 0x1000000L) == 0L
				&& (flags & 0x2000000L) == 0L) {
			flags |= 131072L | extraFlags;
			return true;
		}
		return false;
	}

	public final void chainMove(Unit unit) {
		// The target must be a side 0, idle, in-bounds unit.
		if (unit == null) {
			return;
		}
		if (unit.side != 0) return;
		if (!unit.isIdle()) return;
		if (!Game.inBounds(unit.col, unit.row)) {
			return;
		}
		Unit link = this;
		int n = 0;
		// Walks from this unit down the column while the target lacks 0x80000 and the pair
		// matches: target bit 2 with link bit 1, target bit 8 with link bit 2, a kind 4 target, or
		// a link whose linkType is 16.
		for (; link != null
				&& (unit.flags & 524288L) == 0L
				&& ((unit.linkType & 2) == 2
						&& (link.linkType & 1) == 1
					|| (unit.linkType & 8) == 8
						&& (link.linkType & 2) == 2
					|| unit.kind == 4
					|| link.linkType == 16);
				link = Game.unitAt(link.col,
						link.row + 1)) {
			++n;
			// 16417 is 0x4000 | 0x20 | 0x1: the link rises and stops being idle.
			link.flags |= 16417L;
			if (link.side == 0) {
				link.setFrame(98);
			}
			if (link.isStunned()) {
				unit.disable();
			}
			if (link.side == 1 && link.kind == 1) {
				unit.flags |= 65536L;
			}
			if ((link.flags & 131072L) != 0L) {
				unit.flags |= 131072L;
			}
			if ((link.flags & 0x10000000L) != 0L) {
				unit.flags |= 0x10000000L;
			}
			if ((link.flags & 0x20000000L) != 0L) {
				unit.flags |= 0x20000000L;
			}
			if ((link.flags & 0x40000000L) != 0L) {
				unit.flags |= 0x40000000L;
			}
			if ((link.flags & 0x1000000L) != 0L) {
				unit.transform();
			}
			// The n-th link rises n cells: with cell 16 the first targetY drops by 16, the second
			// by 32.
			link.targetY = (short) (link.targetY - Game.cell * n);
			link.speed = riseSpeed;
			// A link carrying 0x80000 skips the stop test below.
			if ((link.flags & 524288L) != 0L) continue;
			Unit above = Game.inBounds(unit.col,
					unit.row - 1) ? Game.unitAt(unit.col,
							unit.row - 1) : null;
			// If the target links on bit 2 and the cell above it holds an idle link-8 or kind 4
			// unit, the target gets 0x100000 and the walk stops at this link.
			if ((unit.linkType & 2) != 2
					|| (unit.flags & 65536L) != 0L
					|| !unit.isIdle()
					|| above == null
					|| (above.linkType & 8) != 8
					&& above.kind != 4
					|| !above.isIdle())
				continue;
			unit.flags |= 0x100000L;
			break;
		}
		if (n > 0) {
			if ((unit.flags & 128L) == 0L) {
				// 160 is 0x80 | 0x20. The wait grows with the chain: n 1 gives 3 ticks, n 3 gives
				// 13.
				unit.flags |= 160L;
				if ((flags & 0x1000000L) != 0L) {
					unit.transform();
				}
				unit.setFrame(41);
				unit.waitCounter = (short) (5 * n - 2);
				unit.count += n;
			}
			// Units below where the walk stopped also rise n cells unless already rising through
			// 0x40000 or 0x4000; after a break, link is the last processed one, which has 0x4000
			// and is skipped.
			while (link != null) {
				if ((link.flags & 262144L) == 0L
						&& (link.flags & 16384L) == 0L) {
					link.finishSideMove();
					link.flags &= -3L;
					// 262145 is 0x40000 | 0x1.
					link.flags |= 262145L;
					link.speed = riseSpeed;
					link.targetY = (short) (link.targetY - Game.cell * n);
				}
				link = Game.unitAt(link.col,
						link.row + 1);
			}
		}
	}

	public final void reset() {
		finishSideMove();
		// -112L clears 0x1, 0x2, 0x4, 0x8, 0x20 and 0x40: every direction bit plus 32 and 64.
		flags &= -112L;
		waitCounter = 0;
	}

	public final void halt() {
		startWait(0);
	}

	public final void startWait(int ticks) {
		// Only idle units start a wait; the 0x100 set here, or fire's 0x200, makes later calls do
		// nothing.
		if (isIdle()) {
			// -32897L clears 0x8000 and 0x80; 288 sets 0x100 and 0x20.
			flags &= -32897L;
			flags |= 288L;
			waitCounter = (short) ticks;
			if (Game.phase == 3) {
				if (kind == 4) {
					disable();
					Game.pendingFlags |= 16;
				}
				// In phase 3 each wait adds to the combo unless the unit is transformed.
				if ((flags & 0x1000000L) == 0L) {
					++Game.combo;
				}
			}
		}
	}

	public final void fire() {
		// Swaps the wait bit 0x100 for 0x200, so the unit stays non-idle.
		flags &= -257L;
		flags |= 512L;
		if (side == 0) {
			if ((flags & 0x1000000L) == 0L
					&& (kind == 0
						|| kind == 7
						|| kind == 1
						|| kind == 3
						|| kind == 5
						|| kind == 2
						|| kind == 8)) {
				if ((flags & 0x200000L) != 0L
						&& waitCounter <= 0
						&& kind != 3
						&& kind != 5) {
					int n = 8 + Utils.randomInt(8);
					// - binds before <<, so the x speed is (player.x - x) × 256 / n: a gap of 40
					// and n 10 give 1024.
					Effects.addParticle(31,
							0, n, x << 8,
							super.y << 8,
							(Game.player.x - x << 8) / n,
							-n << 8, 0,
							n / 4 << 8, kind, 0);
				} else {
					Effects.addEffect(41, 0,
							x << 8, super.y << 8,
							kind);
				}
			}
			if ((flags & 0x1000000L) != 0L) {
				Effects.addEffect(40, 0,
						x << 8, super.y << 8, 6);
			}
			if (kind == 4) {
				Effects.addSprite(52, 3,
						x << 8, super.y << 8);
			}
		} else if (side == 1) {
			if (kind == 12) {
				Effects.addSprite(49, 0,
						x << 8, super.y << 8);
			} else {
				Effects.addEffect(58, 0, x << 8, super.y << 8, kind);
			}
		}
		waitCounter = 2;
		// Phase 3 queues non-side-1 units that are stunned, transformed, or carry 0x20000 while
		// not disabled.
		if (Game.phase == 3
				&& side != 1
				&& (isStunned()
					|| (flags & 0x1000000L) != 0L
					|| (flags & 0x20000L) != 0L && !isDisabled())) {
			Game.queue(this);
		}
	}

	public final void notifyNeighbors(int matchKind, int ticks, boolean nested) {
		// A side 0 kind 5 unit matches anything and passes each neighbour its own kind, so that
		// neighbour matches too.
		int matchAny = side == 0 && kind == 5 ? 1 : 0;
		// Recursion ends because startWait makes each reached unit non-idle, so revisits return
		// here.
		if (!isIdle() || (kind != matchKind && matchAny == 0)) return;
		startWait(ticks);
		Unit unit = Game.unitAt(col - 1, row);
		if (unit != null) {
			// Each step delays 3 more ticks: start 0, neighbours 3, theirs 6. Only the upward
			// neighbour is bounds checked.
			unit.notifyNeighbors(matchAny != 0 ? unit.kind : kind, ticks + 3, true);
		}
		unit = Game.unitAt(col + 1, row);
		if (unit != null) {
			unit.notifyNeighbors(matchAny != 0 ? unit.kind : kind, ticks + 3, true);
		}
		unit = Game.unitAt(col, row - 1);
		if (unit != null && Game.inBounds(unit.col, unit.row)) {
			unit.notifyNeighbors(matchAny != 0 ? unit.kind : kind, ticks + 3, true);
		}
		unit = Game.unitAt(col, row + 1);
		if (unit != null) {
			unit.notifyNeighbors(matchAny != 0 ? unit.kind : kind, ticks + 3, true);
		}
	}

	public final void resetAnimation() {
		// Frame bases are 50 for stunned side 0, 59 for other side 0 and 68 for side 1, each plus
		// kind.
		if (side == 0) {
			if (isStunned()) {
				setFrame(50);
			} else {
				setFrame(59);
			}
		} else if (side == 1) {
			setFrame(68);
		}
	}

	public final void initLinkType() {
		if (side == 0) {
			if (kind == 0) {
				linkType = 1;
			} else if (kind == 1) {
				linkType = 2;
			} else if (kind == 7) {
				linkType = 2;
			} else if (kind == 2) {
				linkType = 8;
			} else if (kind == 8) {
				linkType = 8;
			} else {
				linkType = 0;
			}
		} else if (kind == 1) {
			// Side 1 kind 1 gets 16, which chainMove accepts as a link under any target.
			linkType = 16;
		} else {
			linkType = 0;
		}
	}

	public final void die() {
		advance(0);
	}

	public final void advance(int dy) {
		super.y += dy;
		// -4097L clears 0x1000.
		flags &= -4097L;
		if (side == 1) {
			Game.player.flags |= 128L;
			Game.player.setFrame(4);
			Game.player.waitCounter = 9;
			int points = 0;
			if (kind == 12) {
				if (Game.mode == 20
						|| Game.mode == 15) {
					Game.bonus += 4;
				}
				// Kind 12 costs 2000 points and in modes 20 and 15 adds 4 to bonus.
				Game.score -= 2000;
				Effects.addEffect(46,
						3, x << 8,
						Game.player.y - Game.hurtOffset << 8,
						-2000);
			} else if (kind >= 3
					&& kind <= 11
					|| kind == 13) {
				if (count != 0) {
					if (Game.mode == 20 || Game.mode == 15) {
						Game.bonus -= count;
					}
					// Points are count² × (50 + difficulty + 10), or + 15 while hurryTimer is
					// positive or for kind 13: count 2, difficulty 3, no hurry, kind 5 give 4 × 63
					// = 252.
					points = count * count * (50 + Game.difficulty + (Game.hurryTimer <= 0
							&& kind != 13 ? 10 : 15));
					if (kind == 13) {
						Game.hurryTimer = 240;
					}
					Game.score += points;
					// The popup rises with count: count 3 puts it 36 above the player's y.
					Effects.addEffect(45,
							3, x << 8,
							Game.player.y - 30 - count * 2 << 8,
							points);
					if (kind == 13) {
						Effects.addSprite(48, 3,
								Utils.lastX << 8, Utils.lastY << 8);
					}
				}
				++Game.killCount;
				Effects.addSprite(42, 0, x << 8, super.y << 8);
			} else {
				// Kind 0 adds 3 to the player's count under linkType 14, kinds 1 and 2 add 1 under
				// their own kind; a type change restarts the count.
				if (kind == 0) {
					if (Game.player.linkType == 14) {
						Game.player.count += 3;
					} else {
						Game.player.count = 3;
						Game.player.linkType = 14;
					}
				} else if (kind == 1) {
					if (Game.player.linkType == kind) {
						++Game.player.count;
					} else {
						Game.player.count = 1;
						Game.player.linkType = kind;
					}
				} else if (kind == 2) {
					if (Game.player.linkType == kind) {
						++Game.player.count;
					} else {
						Game.player.count = 1;
						Game.player.linkType = kind;
					}
				}
				if (Game.mode == 20 || Game.mode == 15) {
					Game.bonus -= count;
				}
				// The multiplier here is fixed: count 3 at difficulty 0 gives 9 × 60 = 540.
				points = count * count
						* (50 + Game.difficulty
							+ 10);
				Game.score += points;
				Effects.addEffect(45,
						3, x << 8,
						Game.player.y - 30 - count * 2 << 8,
						points);
				if (Game.player.count > 127) {
					Game.player.count = 127;
				}
			}
			if (this == Game.player.attached) {
				Game.player.attached = null;
			}
			Game.detach(this);
		} else {
			// A side 0 unit is not detached; it only sets the player's 0x200000 bit, frame 7 and a
			// wait of 2.
			Game.player.flags |= 0x200000L;
			Game.player.setFrame(7);
			Game.player.waitCounter = 2;
		}
	}

	/**
	 * y, nextY and targetY sit one cell below the given unit; with no unit, all three become
	 * originX + originY. Detach runs on every path.
	 */
	public final void placeAfter(Unit unit) {
		if (unit != null) {
			super.y = (short) (unit.y + Game.cell);
			super.nextY = (short) (unit.nextY + Game.cell);
			targetY = (short) (unit.targetY + Game.cell);
			row = (byte) (unit.row + 1);
		} else {
			short baseY = (short) (Game.originX + Game.originY);
			super.y = baseY;
			super.nextY = baseY;
			targetY = baseY;
		}
		if (side == 0) {
			land(unit);
		} else if (side == 1) {
			// A side 1 kind 14 does not land: it halts the unit it hit, or disables a kind 5 unit
			// and posts pending bit 8.
			if (kind == 14) {
				if (unit != null) {
					if (unit.kind == 5) {
						unit.disable();
						Game.pendingFlags |= 8;
					} else {
						unit.halt();
					}
				}
			} else {
				land(unit);
			}
		}
		Game.detach(this);
	}

	public final void land(Unit unit) {
		// In mode 16 each landing spends one bonus and bursts five particles, two of type 27, at
		// the row given by killTarget - bonus.
		if (Game.mode == 16 && Game.bonus > 0) {
			--Game.bonus;
			for (int i = 0; i < 5; ++i) {
				Effects.addParticle(i < 2 ? 27 : 12,
						3, 10,
						Game.fieldX + Utils.randomInt(Game.fieldWidth) << 8,
						Game.fieldY + (Game.killTarget - Game.bonus) * Game.rowHeight
								- Utils.randomInt(Game.rowHeight) << 8,
						Effects.jitter(512),
						Effects.jitter(512), 0, 256,
						11184895, 16777215);
			}
		}
		// -8226L clears 0x2000, 0x20 and 0x1.
		flags &= -8226L;
		resetAnimation();
		speed = 0;
		Game.remember(this);
		// This unit is the first link and the unit it landed against is the target, so a matching
		// column rises at once.
		chainMove(unit);
		if (unit != null) {
			// Only when chainMove left 0x4000 off this unit are flagGrid and the other unit's
			// trigger touched.
			if ((flags & 16384L) == 0L) {
				Game.flagGrid[1][col] = 1;
				unit.trigger();
			}
		}
		if (side == 1) {
			if ((flags & 16384L) == 0L) {
				startWait(1);
			}
		}
	}

	public final void startCountdown(int ticks) {
		// update transforms the unit when this countdown reaches 0.
		flags |= 0x2000000L;
		frameTimer = (short) ticks;
	}

	public final void transform() {
		// -33554497L clears 0x2000000 and 0x40.
		flags &= -33554497L;
		// Must be set before refreshTimer, which only sets frameTimer while this bit is present.
		flags |= 0x1000000L;
		initLinkType();
		resetAnimation();
		refreshTimer(kind, false);
		Effects.addEffect(41, 0, x << 8, super.y << 8, 6);
	}

	public final void trigger() {
		// Only kind 3 reacts; setFrame(98) on it selects frame set 101.
		switch (kind) {
			case 3: {
				flags |= 0x8000000L;
				frameTimer = 4;
				setFrame(98);
			}
		}
	}

	public final String toString() {
		return "NO-DEBUG-STRING";
	}
}
