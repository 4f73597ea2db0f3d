/*
 * Picks a move for one player by alpha-beta search over board copies and applies it to the shared
 * board. chooseMove scores each legal move sequence with alphaBeta. alphaBeta minimises over the
 * opponent's replies and maximises inline over the player's next moves, recursing two plies at a
 * time until the depth limit or the end of the game. Leaves are scored by evaluate as the player's
 * weighted pieces minus the opponent's.
 */
package game3;

public final class MoveSearch
{
  private Board2 board;
  private int player;
  /**
   * Shared by every instance. With 2, a root move, a reply and a further move are searched before
   * evaluation: the counters reach 1, 2 and 3, and 3 > 2 stops.
   */
  private static int maxDepth = 2;

  /**
   * Per-square multipliers indexed by square 0..31.
   */
  private static final int[] squareWeights = new int[]
      {
          4, 4, 4, 4, 4, 3, 3, 3,
          3, 2, 2, 4, 4, 2, 1, 3,
          3, 1, 2, 4, 4, 2, 2, 3,
          3, 3, 3, 4, 4, 4, 4, 4
      };

  private static final int[] moveWeights = new int[]
      {
          3, 3, 3, 2, 3, 4, 4, 4,
          3, 3, 3, 3, 3, 5, 5, 4,
          4, 5, 5, 3, 3, 3, 3, 3,
          4, 4, 4, 3, 2, 3, 3, 3
      };

  public MoveSearch(Board2 board, byte player)
  {
    this.board = board;
    this.player = player;
  }

  public static void setMaxDepth(int depth)
  {
    maxDepth = depth;
  }

  /**
   * Returns the best move sequence after applying it to this.board, or null when there is no legal
   * move. Each move's score becomes the next search's alpha, so later moves only have to beat it.
   */
  public final LinkedDeque chooseMove()
  {
    Board2 root = this.board;
    LinkedDeque best = null;
    int bestScore = Integer.MIN_VALUE;
    LinkedDeque moves = root.getLegalMoves();

    while (isExpandable(moves))
    {
      LinkedDeque move = (LinkedDeque) moves.removeFirst();
      Board2 child;
      (child = (Board2) root.copy()).applyMoves(move);
      int score;
      if ((score = alphaBeta(child, 1, bestScore, Integer.MAX_VALUE)) > bestScore)
      {
        bestScore = score;
        best = move;
      }
    }

    LinkedDeque chosen = best;
    if (best != null)
    {
      this.board.applyMoves(chosen);
      return chosen;
    }
    else
    {
      return null;
    }
  }

  /**
   * A move list counts as exhausted when it is empty or when its first sequence is empty.
   */
  private static boolean isExpandable(LinkedDeque moves)
  {
    return !moves.isEmpty() && !((LinkedDeque) moves.peekFirst()).isEmpty();
  }

  // minimizing level; the following maximizing level is searched inline
  private int alphaBeta(Board2 position, int depth, int alpha, int beta)
  {
    if (reachedDepthLimit(position, depth))
    {
      return evaluate(position);
    }

    LinkedDeque moves = position.getLegalMoves();
    while (isExpandable(moves))
    {
      LinkedDeque move = (LinkedDeque) moves.removeFirst();
      Board2 child;
      (child = (Board2) position.copy()).applyMoves(move);
      int replyBeta = beta;
      int replyAlpha = alpha;
      int replyDepth = depth + 1;
      int value;
      search:
      {
        if (!reachedDepthLimit(child, replyDepth))
        {
          LinkedDeque replies = child.getLegalMoves();
          do
          {
            if (!isExpandable(replies))
            {
              // All replies were searched, so the best reply score is the value.
              value = replyAlpha;
              break search;
            }

            LinkedDeque reply = (LinkedDeque) replies.removeFirst();
            Board2 grandChild;
            (grandChild = (Board2) child.copy()).applyMoves(reply);
            int score;
            if ((score = alphaBeta(grandChild, replyDepth + 1, replyAlpha, replyBeta)) > replyAlpha)
            {
              replyAlpha = score;
            }
          }
          while (replyAlpha <= replyBeta);

          // The replies were cut off once one of them exceeded beta, so the value is capped at
          // beta.
          value = replyBeta;
        }
        else
        {
          value = evaluate(child);
        }
      }

      if (value < beta)
      {
        beta = value;
      }

      // Fail-hard cutoff: this node cannot drop below alpha for its caller.
      if (beta < alpha)
      {
        return alpha;
      }
    }

    return beta;
  }

  private int evaluate(Board2 position)
  {
    // The player's code and its king code (3 for player 2, otherwise 5) count as own pieces.
    int kingPiece = this.player == 2 ? 3 : 5;
    int own = 0;
    int other = 0;

    for (int square = 0; square < 32; ++square)
    {
      byte piece;
      if ((piece = position.getSquare(square)) != 0)
      {
        if (piece == this.player || piece == kingPiece)
        {
          own += squareValue(piece, square);
        }
        else
        {
          other += squareValue(piece, square);
        }
      }
    }

    return own - other;
  }

  /**
   * Piece code 4 scores 6 times moveWeights. Code 2 scores 7 on squares 4..7, every other code
   * scores 7 on squares 24..27, and outside those squares the factor is 5; that factor is
   * multiplied by squareWeights. Example: code 2 on square 5 gives 7 * 3 = 21, and code 4 on
   * square 13 gives 6 * 5 = 30.
   */
  private static int squareValue(int piece, int square)
  {
    if (piece == 2)
    {
      piece = square >= 4 && square <= 7 ? 7 : 5;
    }
    else
    {
      if (piece == 4)
      {
        return 6 * moveWeights[square];
      }

      piece = square >= 24 && square <= 27 ? 7 : 5;
    }

    return piece * squareWeights[square];
  }

  private static boolean reachedDepthLimit(Board2 position, int depth)
  {
    // Stops at nodes deeper than maxDepth or at finished games.
    return depth > maxDepth || position.isGameOver();
  }
}
