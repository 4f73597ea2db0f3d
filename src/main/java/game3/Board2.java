/*
 * Models a checkers-style game on the 32 playable squares of an 8x8 board, building legal moves
 * for the side to move and applying them. A square holds 0 when empty, 2 or 4 for a side's man,
 * and that value plus 1 for a king, so value & ~1 gives the side and the low bit marks a king.
 * getLegalMoves asks hasCapture whether any jump exists; if one does, it builds only jump paths,
 * through collectJumps for men and collectJumpsFrom for kings, which share the jumpChains scratch
 * array with recordJump. movePiece and applyMoves change the board through relocate, which removes
 * jumped pieces, promotes men and keeps the piece counts.
 */
package game3;

public final class Board2 {

	/**
	 * Index is row * 4 plus the position in the row; toColumn and toIndex convert to and from the
	 * 0..7 column, where even rows use the odd columns.
	 */
	private byte[] squares;
	/**
	 * Piece counts for side 2 (bottomPieces) and side 4 (topPieces), lowered only when relocate
	 * clears a jumped square.
	 */
	private int bottomPieces;
	private int topPieces;
	private int turn;

	/**
	 * Scratch space for the king jump search: one row per first jump direction, with the start
	 * square at index 0, then each landing square of the current path, and -1 in free slots.
	 */
	private int[][] jumpChains = new int[4][24];

	public Board2() {
		squares = new byte[32];

		setupInitial();
	}

	public final void setTurn(int turn) {
		this.turn = turn;
	}

	/**
	 * The constructor lays out the opening position, and this then overwrites it; jumpChains is
	 * not carried over because getLegalMoves resets it before each king search.
	 */
	public final Object copy() {
		Board2 copy;
		(copy = new Board2()).turn = turn;
		copy.bottomPieces = bottomPieces;
		copy.topPieces = topPieces;
		System.arraycopy(squares, 0, copy.squares, 0, squares.length);
		return copy;
	}

	/**
	 * Narrows each code to a byte; src may hold at most 32 entries, and the piece counts and turn
	 * are left unchanged.
	 */
	public final void setSquares(int[] src) {

		for (int i = 0; i < src.length; i++) {
			squares[i] = (byte) src[i];
		}
	}

	/**
	 * Returns a deque of paths, each a deque of Position steps. Example: in the opening side 4
	 * moves first, and its man on square 9 (row 2, column 3) may step to square 14 or 13.
	 */
	public final LinkedDeque getLegalMoves() {
		int me = turn;
		int opp = turn == 2 ? 4 : 2;

		if (hasCapture()) {
			LinkedDeque allMoves = new LinkedDeque();

			for (int sq = 0; sq < 32; sq++) {
				if ((squares[sq] & ~1) == turn) {
					LinkedDeque moves;
					if ((squares[sq] & 1) == 0) {
						moves = collectJumps(sq, me, opp);
					} else {
						// Each chain restarts with only this king's square, so no jumps recorded
						// for an earlier king remain.
						for (int c = 0; c < jumpChains.length; c++) {
							for (int s = 0; s < jumpChains[c].length; s++) {
								jumpChains[c][s] = -1;
							}
							jumpChains[c][0] = sq;
						}

						// The king's own square is emptied during the search so that a path may
						// land back on it.
						byte king = squares[sq];
						squares[sq] = 0;
						moves = collectJumpsFrom(-1, sq, me, opp);
						squares[sq] = king;
					}

					// A piece with no jump yields one empty path and is dropped here.
					if (isValidMove(moves)) {
						allMoves.addAll(moves);
					}
				}
			}

			return allMoves;
		}

		LinkedDeque allMoves = new LinkedDeque();

		for (int sq = 0; sq < 32; sq++) {
			if ((squares[sq] & ~1) == turn) {
				int col = toColumn(sq);
				int row = sq / 4;

				if ((squares[sq] & 1) == 0) {
					int yDir = me == 2 ? -1 : 1;

					if (col < 7 && row + yDir >= 0 && row + yDir <= 7 && squares[toIndex(col + 1, row + yDir)] == 0) {
						LinkedDeque moveRight = new LinkedDeque();
						moveRight.addLast(new Position(sq, toIndex(col + 1, row + yDir)));
						allMoves.addLast(moveRight);
					}
					if (col > 0 && row + yDir >= 0 && row + yDir <= 7 && squares[toIndex(col - 1, row + yDir)] == 0) {
						LinkedDeque moveLeft = new LinkedDeque();
						moveLeft.addLast(new Position(sq, toIndex(col - 1, row + yDir)));
						allMoves.addLast(moveLeft);
					}
				} else {
					if (col < 7 && row + 1 >= 0 && row + 1 <= 7 && squares[toIndex(col + 1, row + 1)] == 0) {
						LinkedDeque moveRightUp = new LinkedDeque();
						moveRightUp.addLast(new Position(sq, toIndex(col + 1, row + 1)));
						allMoves.addLast(moveRightUp);
					}
					if (col > 0 && row - 1 >= 0 && row - 1 <= 7 && squares[toIndex(col - 1, row - 1)] == 0) {
						LinkedDeque moveLeftDown = new LinkedDeque();
						moveLeftDown.addLast(new Position(sq, toIndex(col - 1, row - 1)));
						allMoves.addLast(moveLeftDown);
					}
					if (col < 7 && row - 1 >= 0 && row - 1 <= 7 && squares[toIndex(col + 1, row - 1)] == 0) {
						LinkedDeque moveRightDown = new LinkedDeque();
						moveRightDown.addLast(new Position(sq, toIndex(col + 1, row - 1)));
						allMoves.addLast(moveRightDown);
					}
					if (col > 0 && row + 1 >= 0 && row + 1 <= 7 && squares[toIndex(col - 1, row + 1)] == 0) {
						LinkedDeque moveLeftUp = new LinkedDeque();
						moveLeftUp.addLast(new Position(sq, toIndex(col - 1, row + 1)));
						allMoves.addLast(moveLeftUp);
					}
				}
			}
		}

		return allMoves;
	}

	// ── Jump collection ───────────────────────────────────────────────────────

	// Collects all possible jump moves starting from the piece at sq.
	// Each move is a linked list of Position jumps (supports multi-jumps).
	// If no jump is available, a list holding a single empty path is returned.
	private LinkedDeque collectJumps(int sq, int me, int opp) {
		int col = toColumn(sq);
		int row = sq / 4;
		LinkedDeque jumps = new LinkedDeque();
		// A man never jumps backward, so each recursive step moves one row pair further from its
		// start and cannot loop.
		int dir = me == 2 ? -1 : 1;

		// jump diagonally right
		if (col < 6 && row + dir > 0 && row + dir < 7) {
			int mid = toIndex(col + 1, row + dir);
			int dest = toIndex(col + 2, row + dir * 2);
			// Jumped pieces stay on the board during the search; only the landing square must be
			// empty.
			if ((squares[mid] & ~1) == opp && squares[dest] == 0) {
				LinkedDeque subJumps = collectJumps(dest, me, opp);
				jumps.addAll(prependMove(new Position(sq, dest), subJumps));
			}
		}

		// jump diagonally left
		if (col > 1 && row + dir > 0 && row + dir < 7) {
			int mid = toIndex(col - 1, row + dir);
			int dest = toIndex(col - 2, row + dir * 2);
			if ((squares[mid] & ~1) == opp && squares[dest] == 0) {
				LinkedDeque subJumps = collectJumps(dest, me, opp);
				jumps.addAll(prependMove(new Position(sq, dest), subJumps));
			}
		}

		if (jumps.isEmpty()) {
			jumps.addLast(new LinkedDeque());
		}

		return jumps;
	}

	// Recursively collects multi-jumps for a king at sq in all four directions.
	// Each path is a linked list of Position jumps; jumps already recorded in the chain are skipped.
	private LinkedDeque collectJumpsFrom(int chain, int sq, int me, int opp) {
		int col = toColumn(sq);
		int row = sq / 4;
		LinkedDeque jumps = new LinkedDeque();

		// jump diagonally right
		if (col < 6 && row + 1 > 0 && row + 1 < 7) {
			int mid = toIndex(col + 1, row + 1);
			int dest = toIndex(col + 2, row + 2);
			// At the top level (chain -1) each direction takes its own chain 0..3, and deeper
			// calls keep that chain. recordJump rejects a jump already used on this path in either
			// direction, which stops the search from bouncing over the same piece, since pieces
			// are not removed.
			if ((squares[mid] & ~1) == opp && squares[dest] == 0
					&& !recordJump(chain == -1 ? 0 : chain, sq, dest)) {
				LinkedDeque subJumps = collectJumpsFrom(chain == -1 ? 0 : chain, dest, me, opp);
				jumps.addAll(prependMove(new Position(sq, dest), subJumps));
			}
		}

		// jump diagonally left
		if (col > 1 && row + 1 > 0 && row + 1 < 7) {
			int mid = toIndex(col - 1, row + 1);
			int dest = toIndex(col - 2, row + 2);
			if ((squares[mid] & ~1) == opp && squares[dest] == 0
					&& !recordJump(chain == -1 ? 1 : chain, sq, dest)) {
				LinkedDeque subJumps = collectJumpsFrom(chain == -1 ? 1 : chain, dest, me, opp);
				jumps.addAll(prependMove(new Position(sq, dest), subJumps));
			}
		}

		// jump diagonally up-right
		if (col < 6 && row - 1 > 0 && row - 1 < 7) {
			int mid = toIndex(col + 1, row - 1);
			int dest = toIndex(col + 2, row - 2);
			if ((squares[mid] & ~1) == opp && squares[dest] == 0
					&& !recordJump(chain == -1 ? 2 : chain, sq, dest)) {
				LinkedDeque subJumps = collectJumpsFrom(chain == -1 ? 2 : chain, dest, me, opp);
				jumps.addAll(prependMove(new Position(sq, dest), subJumps));
			}
		}

		// jump diagonally up-left
		if (col > 1 && row - 1 > 0 && row - 1 < 7) {
			int mid = toIndex(col - 1, row - 1);
			int dest = toIndex(col - 2, row - 2);
			if ((squares[mid] & ~1) == opp && squares[dest] == 0
					&& !recordJump(chain == -1 ? 3 : chain, sq, dest)) {
				LinkedDeque subJumps = collectJumpsFrom(chain == -1 ? 3 : chain, dest, me, opp);
				jumps.addAll(prependMove(new Position(sq, dest), subJumps));
			}
		}

		// The jump that led here leaves the chain again, so a later branch sees only its own path.
		if (chain != -1) {
			// Index 0 holds the start square, so this scan stops there at the latest.
			int s = jumpChains[chain].length - 1;
			while (jumpChains[chain][s] < 0) {
				s--;
			}
			jumpChains[chain][s] = -1;
		}

		if (jumps.isEmpty()) {
			jumps.addLast(new LinkedDeque());
		}

		return jumps;
	}

	// Marks a jump from -> to as 'used' in the chain array, preventing duplicates
	// Returns true if the jump was already recorded (would be a duplicate)
	private boolean recordJump(int chain, int from, int to) {
		boolean duplicate = false;
		int s = 0;
		// Compares each recorded pair and its reverse up to the first free slot, then writes the
		// new landing square there. Example: with chain [10, 17, -1, ...], recording 17 -> 26
		// matches neither 10,17 nor its reverse, so 26 is stored at index 2.
		while (++s < jumpChains[chain].length - 1 && jumpChains[chain][s] >= 0) {
			duplicate |= (jumpChains[chain][s - 1] == from && jumpChains[chain][s] == to)
					|| (jumpChains[chain][s] == from && jumpChains[chain][s - 1] == to);
		}
		if (!duplicate) {
			jumpChains[chain][s] = to;
		}
		return duplicate;
	}

	// A moveSet is valid if it is non-empty and its first path is non-empty
	private static boolean isValidMove(LinkedDeque moveSet) {
		return !moveSet.isEmpty()
				&& !((LinkedDeque) moveSet.peekFirst()).isEmpty();
	}

	// Prepends a position to every move-list in a list of multi-jump paths
	// Used so that subJumps from position 'to' get 'from' added at the front
	private static LinkedDeque prependMove(Position jump, LinkedDeque moveSet) {
		// Drains moveSet, so the input is empty afterwards and its path objects are moved into
		// result.
		LinkedDeque result = new LinkedDeque();
		while (!moveSet.isEmpty()) {
			LinkedDeque path;
			(path = (LinkedDeque) moveSet.removeFirst()).addFirst(jump);
			result.addLast(path);
		}
		return result;
	}

	private boolean hasCapture() {
		for (int sq = 0; sq < 32; sq++) {
			if ((squares[sq] & ~1) == turn && canJumpFrom(sq)) return true;
		}
		return false;
	}

	/**
	 * Uses the side of the piece on sq, not turn, so it can judge the piece that has just moved.
	 */
	private boolean canJumpFrom(int sq) {
		if (squares[sq] == 0) return false;

		int me = squares[sq] & ~1;
		int opp = me == 2 ? 4 : 2;
		int col = toColumn(sq);
		int row = sq / 4;

		if ((squares[sq] & 1) == 0) {
			int dir = me == 2 ? -1 : 1;

			if (col < 6 && row + dir > 0 && row + dir < 7 &&
					(squares[toIndex(col + 1, row + dir)] & ~1) == opp &&
					squares[toIndex(col + 2, row + dir * 2)] == 0) return true;

			if (col > 1 && row + dir > 0 && row + dir < 7 &&
					(squares[toIndex(col - 1, row + dir)] & ~1) == opp &&
					squares[toIndex(col - 2, row + dir * 2)] == 0) return true;
		} else {
			if (col < 6 && row + 1 > 0 && row + 1 < 7 &&
					(squares[toIndex(col + 1, row + 1)] & ~1) == opp &&
					squares[toIndex(col + 2, row + 2)] == 0) return true;

			if (col > 1 && row + 1 > 0 && row + 1 < 7 &&
					(squares[toIndex(col - 1, row + 1)] & ~1) == opp &&
					squares[toIndex(col - 2, row + 2)] == 0) return true;

			if (col < 6 && row - 1 > 0 && row - 1 < 7 &&
					(squares[toIndex(col + 1, row - 1)] & ~1) == opp &&
					squares[toIndex(col + 2, row - 2)] == 0) return true;

			if (col > 1 && row - 1 > 0 && row - 1 < 7 &&
					(squares[toIndex(col - 1, row - 1)] & ~1) == opp &&
					squares[toIndex(col - 2, row - 2)] == 0) return true;
		}

		return false;
	}

	public final void movePiece(int fromSq, int toSq) {
		// hasCapture must be read before the move; if a capture was available and the moved piece
		// can jump again, turn stays so the jump can continue.
		boolean wasCapture = hasCapture();

		relocate(fromSq, toSq);

		if (!wasCapture) {
			switchTurn();
		} else {
			if (!canJumpFrom(toSq)) {
				switchTurn();
			}
		}
	}

	public final void applyMoves(LinkedDeque moves) {
		NodeIterator i = moves.iterator();
		Position pos;

		while (i.hasNext()) {
			pos = (Position) i.next();
			relocate(pos.getFrom(), pos.getTo());
		}

		switchTurn();
	}

	private void switchTurn() {
		if (turn == 2) {
			turn = 4;
		} else {
			turn = 2;
		}
	}

	/**
	 * Clears every square strictly between fromSq and toSq and lowers the owner's count for each
	 * piece removed. Example: square 9 (row 2, column 3) to square 18 (row 4, column 5) steps to
	 * column 4, row 3, clears square 14, then stops on row 4.
	 */
	private void relocate(int fromSq, int toSq) {
		int row = fromSq / 4;
		int col = toColumn(fromSq);
		int destRow = toSq / 4;
		int destCol = toColumn(toSq);
		int colDir = col > destCol ? -1 : 1;
		int rowDir = row > destRow ? -1 : 1;

		while (true) {
			col += colDir;
			// Reaching the destination row or column ends the walk, so a one-square step clears
			// nothing.
			if ((row += rowDir) == destRow || col == destCol) break;

			int captureSq = toIndex(col, row);
			byte captured = squares[captureSq];
			if ((captured & ~1) == 2) {
				bottomPieces--;
			} else if ((captured & ~1) == 4) {
				topPieces--;
			}

			squares[captureSq] = 0;
		}

		// a man reaching the far row becomes a king (low bit set)
		if (toSq < 4 && squares[fromSq] == 2) {
			squares[toSq] = 3;
		} else if (toSq > 27 && squares[fromSq] == 4) {
			squares[toSq] = 5;
		} else {
			squares[toSq] = squares[fromSq];
		}

		// Cleared last, because the promotion check reads the moving piece from fromSq.
		squares[fromSq] = 0;
	}

	public final byte getSquare(int i) {
		return squares[i];
	}

	/**
	 * Also over when the side to move has no move whose first path is non-empty.
	 */
	public final boolean isGameOver() {
		return bottomPieces == 0 || topPieces == 0 || !isValidMove(getLegalMoves());
	}

	public final void setupInitial() {
		bottomPieces = 12;
		topPieces = 12;
		turn = 4;

		int i;
		for (i = 0; i < 12; i++) {
			squares[i] = 4;
		}
		for (i = 12; i < 20; i++) {
			squares[i] = 0;
		}
		for (i = 20; i < 32; i++) {
			squares[i] = 2;
		}
	}

	/**
	 * Both row branches give row * 4; the column is halved after the even-row offset is removed.
	 * Example: column 3 on row 2 gives 8 + 1 = 9.
	 */
	private int toIndex(int col, int row) {
		return (row % 2 == 0 ? row << 2 << 1 >> 1 : row << 2) + (col - ((row % 2 == 0 ? 1 : 0))) / 2;
	}

	/**
	 * Example: square 9 is row 2, position 1, so its column is 2 + 1 = 3.
	 */
	private static int toColumn(int sq) {
		return ((sq % 4) << 1) + (sq / 4 % 2 == 0 ? 1 : 0);
	}
}
