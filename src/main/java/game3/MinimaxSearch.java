/*
 * Picks a move on an 8 by 8 board by depth-limited negamax with alpha-beta pruning. computeMove
 * loads the given state into boards[0]. search fills boards[depth + 1] with a copy of
 * boards[depth] plus each legal placement, so each depth owns one preallocated board. Scores are
 * negated when passed up, and the two roles swap at each level. Depth is 1, 3 or 5 by level, one
 * more on levels other than 0 once pieceCount exceeds 48.
 */
package game3;

public final class MinimaxSearch
{
    
    private int level;
    private int playerId;
    private int opponentId;
    private int searchDepth;
    private int baseDepth;
    private Board[] boards;
    private static int nodeCount;
    private int bestCol;
    private int bestRow;

    public MinimaxSearch(int player, int opponent)
    {
        // The deepest search, 6, uses boards 0 to 6.
        boards = new Board[10];
        playerId = player;
        opponentId = opponent;
        for (int i = 0; i < 10; i++)
            boards[i] = new Board(i, player, opponent);
        setLevel(2);
    }

    public final void setLevel(int lvl)
    {
        level = lvl;
        switch (lvl)
        {
            case 0: // easy
            {
                searchDepth = 1;
                break;
            }

            case 1: // normal
            {
                searchDepth = 3;
                break;
            }

            default: // hard
            {
                searchDepth = 5;
                break;
            }
        }

        baseDepth = searchDepth;
    }

    public final byte[] computeMove(byte[] data)
    {
        // load board
        boards[0].loadBoard(data);

        // increase search level when having enough pieces
        if (boards[0].pieceCount > 48 && level != 0)
            searchDepth = baseDepth + 1;

        // The root moves for opponentId with the widest window.
        search(0, opponentId, playerId, -999999999, 999999999);

        data = new byte[2];
        // Answer is 1-based, row then column: v 2 and u 5 give {6, 3}. With no legal root move,
        // the values left by the previous search are returned.
        data[0] = (byte) (bestRow + 1);
        data[1] = (byte) (bestCol + 1);
        
        return data;
    }

    /**
     * Returns the best score for role1 at this depth, taking each child's score negated; the loops
     * stop once alpha reaches nbeta. With no legal placement the board is evaluated as a leaf.
     * Each call that finds a move writes bestCol and bestRow, and the root writes last, so after
     * the search they hold the root's choice.
     */
    private int search(int cdepth, int role1, int role2, int nalpha, int nbeta)
    {
        nodeCount++;
        int v, u, alpha_new, alpha, best, bx, by, moveFound;

        best = -999999999;
        alpha = nalpha;
        alpha_new = alpha;
        moveFound = 0;
        bx = -1;
        by = -1;
        if (cdepth >= searchDepth)
            return boards[cdepth].evaluate();

        v = 0;
        while (true)
        {
            if (v >= 8)
                break;

            u = 0;
            while (true)
            {
                if (u >= 8)
                    break;

                if (boards[cdepth].canPlace(v, u, role1, role2))
                {
                    moveFound = 1;
                    boards[cdepth + 1].copyFrom(boards[cdepth]);
                    boards[cdepth + 1].placeStone(v, u, role1, role2);
                    // The child searches with the roles swapped and the window negated and
                    // flipped.
                    if ((alpha_new = -search(cdepth + 1, role2, role1, -nbeta, -alpha)) > alpha)
                    {
                        alpha = alpha_new;
                        best = alpha_new;
                        bx = v;
                        by = u;
                    }
                    if (alpha >= nbeta)
                        break;
                }

                u++;
            }
            // cutoff: stop searching the remaining moves
            if (alpha >= nbeta)
                break;
            v++;
        }

        if (moveFound == 0)
        {
            return boards[cdepth].evaluate();
        }
        bestCol = bx;
        bestRow = by;
        return best;
    }
}
