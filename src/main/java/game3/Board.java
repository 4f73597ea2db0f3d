/*
 * Keeps an 8×8 board for a two-color game in which a placed stone recolors every run of enemy
 * stones it encloses, and scores positions for a search. loadBoard or copyFrom fills the cells.
 * canPlace and placeStone test and play moves by walking lines through scanLine. placeStone then
 * grows the set of stable stones, which evaluate reads along with mobility, frontier, piece and
 * corner counts. Cells are indexed [x][y] and hold 0 for empty or a color value. Stability flags
 * carry over between calls, because only placeStone and copyFrom write them.
 */
package game3;

public final class Board 
{
    // vahy jednotlivych parametru pro ohodnoceni pozice
    private int cornerWeight = 40;
    /**
     * Used by evaluate as the factor of the frontier term, which counts stones next to an empty
     * cell; no edge count is computed.
     */
    private int edgeWeight = 5;
    private int mobilityWeight = 20;
    private int stabilityWeight = 30;
    private int pieceWeight = 5;
    
    /**
     * Indexed [x][y]; 0 is empty, and any other value is a stone, compared against myColor and
     * opponentColor.
     */
    private int[][] board;
    /**
     * Set only by the fixpoint pass in placeStone and copied by copyFrom; nothing in this class
     * clears a flag, so marks survive later moves and loadBoard calls.
     */
    private boolean[][] stable;
    /**
     * Only the parity of ply is used, to choose the sign of evaluate's result.
     */
    private int myColor, opponentColor, ply;
    /**
     * Counted only by loadBoard; placeStone and copyFrom leave it as it was.
     */
    public int pieceCount;    

    public Board(int depth, int my, int opponent)
    {
        board = new int[8][8];
        stable = new boolean[8][8];
        ply = depth;
        myColor = my;
        opponentColor = opponent;
    }
    
    public final void loadBoard(byte[] src)
    {
        pieceCount = 0;
        for (int y = 0; y < 8; y++)
        {
            for (int x = 0; x < 8; x++)
            {
                // src is row-major with 8 bytes per row, and y<<3 is y*8, so src[19] lands in
                // board[3][2].
                byte value = src[(y << 3) + x];
                board[x][y] = value;
                if (value != 0)
                    pieceCount++;
            }
        }
    }    
    
    /**
     * Copies cells and stability flags only; colors, ply and pieceCount keep this instance's
     * values.
     */
    public final void copyFrom(Board src)
    {
        for (int i = 0; i < 8; i++)
        {
            System.arraycopy(src.board[i], 0, board[i], 0, 8);
            System.arraycopy(src.stable[i], 0, stable[i], 0, 8);
        }
    }
    
    /**
     * Steps from (x,y) along (dx,dy) without checking the start cell, passing over a run of
     * opponent stones; it returns true only if at least one was passed (i > 1) and the run ends on
     * a color stone inside the board. Example: from (2,3) with dx=1, (3,3)=opponent and
     * (4,3)=color give i=2 and true; if (3,3) were already color, i=1 and the result is false.
     */
    private boolean scanLine(int x, int y, int dx, int dy, int color, int opponent)
    {
        // The zero step would never move; both 3×3 direction loops that call this include it.
        if (dx == 0 && dy == 0)
            return false;
                
        int i = 0;
        do
        {
            i++;
            x += dx;
            y += dy;
            // Leaving the board before a color stone is reached means nothing is enclosed in this
            // direction.
            if (x < 0 || x >= 8 || y < 0 || y >= 8)
                return false;            
        }
        while (board[x][y] == opponent);
        
        return i > 1 && board[x][y] == color;
    }
    
    /**
     * opponent is passed as the color that must be enclosed. An occupied cell is never a legal move.
     */
    public final boolean canPlace(int x, int y, int color, int opponent)
    {        
        if (board[x][y] != 0)
            return false;
        
        // Returns at the first enclosing direction, so this only tells whether the move exists,
        // not how many stones it flips.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (scanLine(x, y, dx, dy, color, opponent))
                    return true;        
        
        return false;
    }  
    
    public final void placeStone(int x, int y, int mover, int opponent)
    {        
        final int moverColor = mover;
        
        // kamen umisteny na pocatecni bod (x,y) muze v nekolika smerech vyvolat zmeny barev
        // v kazdem smeru, ve kterem kamen uzavira souperovy kameny, se tyto kameny prebarvi
        
        if (board[x][y] == 0)
        {
            // The stone is written only while recoloring an enclosing direction, so when no
            // direction encloses, (x,y) stays empty and only the stability pass below runs; an
            // occupied (x,y) goes straight to that pass.
            for (int dx = -1; dx <= 1; dx++)        // pro vsechny okolni body
            for (int dy = -1; dy <= 1; dy++)        
            {
                if (scanLine(x, y, dx, dy, moverColor, opponent))
                {
                    // v techto smerech byly prevzaty kameny
                    
                    int xx = x;
                    int yy = y;
                    // scanLine has already found a mover stone at the end of this run, so the walk
                    // stops there without leaving the board; it recolors (x,y) and each opponent
                    // stone before that stone.
                    do
                    {
                        board[xx][yy] = moverColor;
                        xx += dx;
                        yy += dy;
                    }
                    while (board[xx][yy] != moverColor);
                }
            }
        }
                
        // pote se vyhledaji kameny, ktere uz nemohou zmenit barvu (stabilni)
        // techto kamenu muze byt nekolik, takze se tento proces provadi iterativne
        // dokud pribyva alespon jeden stabilni kamen
        
        boolean changed = true;
        // Sweeps only add flags, and the loop ends after the first sweep that adds none, so an
        // empty board takes one sweep.
        while (changed)
        {
            changed = false;

            for (int _x = 0; _x < 8; _x++)
            for (int _y = 0; _y < 8; _y++)
            {
                // prazdne a uz stabilni body se preskakuji

                if (board[_x][_y] != 0 && !stable[_x][_y])
                {
                    // Leaving this block early skips the marking at its end as soon as any of the
                    // four lines shows the stone can still change color.
                    change: 
                    {
                        int color = board[_x][_y];
                        
                        // kamen je nestabilni, pokud v nektere primce lezi prazdne pole na obou stranach,
                        // nebo prazdne pole na jedne strane a cizi ci nestabilni kamen na druhe

                        // vertikalne
                        boolean stableLeft = true, stableRight = true, otherLeft = false, otherRight = false;
                        // In this check and the horizontal one, the lower half of the line is
                        // walked from the board edge toward the stone; both diagonal checks walk
                        // outward from the stone. Each walk stops at its first empty cell, and the
                        // other flag records a stone of different color, or one not yet stable,
                        // seen before that point.
                        for (int yy = 0; yy < _y && stableLeft; yy++)
                            if (board[_x][yy] == 0)
                                stableLeft = false;
                            else if (board[_x][yy] != color || !stable[_x][yy])
                                otherLeft = true;
                        for (int yy = _y + 1; yy < 8 && stableRight; yy++)
                            if (board[_x][yy] == 0)
                                stableRight = false;
                            else if (board[_x][yy] != color || !stable[_x][yy])
                                otherRight = true;
                        // Unstable if empties lie on both sides, or if an empty on one side faces
                        // a different or unstable stone on the other. Example: a stone at y=4 with
                        // an empty at y=2 and an opponent at y=6 gets stableLeft false and
                        // otherRight true, so it is skipped in this sweep.
                        if ((!stableLeft && !stableRight) || (!stableLeft && otherRight) || (otherLeft && !stableRight))
                            break change;

                        // horizontalne
                        stableLeft = true; stableRight = true; otherLeft = false; otherRight = false;
                        for (int xx = 0; xx < _x && stableLeft; xx++)
                            if (board[xx][_y] == 0)
                                stableLeft = false;
                            else if (board[xx][_y] != color || !stable[xx][_y])
                                otherLeft = true;
                        for (int xx = _x + 1; xx < 8 && stableRight; xx++)
                            if (board[xx][_y] == 0)
                                stableRight = false;
                            else if (board[xx][_y] != color || !stable[xx][_y])
                                otherRight = true;
                        if ((!stableLeft && !stableRight) || (!stableLeft && otherRight) || (otherLeft && !stableRight))
                            break change;

                        // diagonalne
                        stableLeft = true; stableRight = true; otherLeft = false; otherRight = false;

                        // \\\\
                        for (int xx = _x - 1, yy = _y - 1; xx >= 0 && yy >= 0 && stableLeft; xx--, yy--)
                            if (board[xx][yy] == 0)
                                stableLeft = false;
                            else if (board[xx][yy] != color || !stable[xx][yy])
                                otherLeft = true;
                        for (int xx = _x + 1, yy = _y + 1; xx < 8 && yy < 8 && stableRight; xx++, yy++)
                            if (board[xx][yy] == 0)
                                stableRight = false;
                            else if (board[xx][yy] != color || !stable[xx][yy])
                                otherRight = true;
                        if ((!stableLeft && !stableRight) || (!stableLeft && otherRight) || (otherLeft && !stableRight))
                            break change;

                        stableLeft = true; stableRight = true; otherLeft = false; otherRight = false;

                        // ////
                        for (int xx = _x - 1, yy = _y + 1; xx >= 0 && yy < 8 && stableLeft; xx--, yy++)
                            if (board[xx][yy] == 0)
                                stableLeft = false;
                            else if (board[xx][yy] != color || !stable[xx][yy])
                                otherLeft = true;
                        for (int xx = _x + 1, yy = _y - 1; xx < 8 && yy >= 0 && stableRight; xx++, yy--)
                            if (board[xx][yy] == 0)
                                stableRight = false;
                            else if (board[xx][yy] != color || !stable[xx][yy])
                                otherRight = true;
                        if ((!stableLeft && !stableRight) || (!stableLeft && otherRight) || (otherLeft && !stableRight))
                            break change;

                        // Another sweep is needed because this new flag can let stones on its
                        // lines pass their own checks.
                        changed = true;                    
                        stable[_x][_y] = true;
                    }
                }
            }
        }        
    }
    
    /**
     * True when any in-bounds neighbor among the up to eight around (x,y) is empty; evaluate
     * counts such stones as frontier.
     */
    private boolean hasEmptyNeighbor(int x, int y)
    {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
            {
                if (dx == 0 && dy == 0)
                    continue;

                int xx = x + dx;
                int yy = y + dy;
                if (xx >= 0 && yy >= 0 && xx < 8 && yy < 8 && board[xx][yy] == 0)
                    return true;
            }
        
        return false;
    }
    
    /**
     * Positive scores favour the opponent: each term is opponent minus own, except frontier, where
     * own stones beside empty cells count against the own side. The result is negated when ply is
     * odd.
     */
    public final int evaluate()
    {
        int myPieces = 0, opponentPieces = 0;
        int myMobility = 0, opponentMobility = 0;
        int myFrontier = 0, opponentFrontier = 0;
        int myStability = 0, opponentStability = 0;
        int myCorners = 0, opponentCorners = 0;

        boolean edgeRow;

        for (int y = 0; y < 8; y++)
        {            
            edgeRow = y == 0 || y == 7;
            for (int x = 0; x < 8; x++)
            {
                int content = board[x][y];
                // True only at the four cells where both coordinates are 0 or 7.
                boolean corner = edgeRow && (x == 0 || x == 7);
                if (content == 0)
                {
                    // Both colors are tried on every empty cell, so each mobility count is the
                    // number of empty cells playable by that color, and each corner count the
                    // number of empty corners among them.
                    if (canPlace(x, y, opponentColor, myColor))
                    {
                        opponentMobility++;
                        if (corner)
                            opponentCorners++;
                    }
                    if (canPlace(x, y, myColor, opponentColor))
                    {
                        myMobility++;
                        if (corner)
                            myCorners++;
                    }
                }
                else
                {
                    // stabilni kamen v rohu se pocita dvakrat
                    if (content == myColor)
                    {
                        myPieces++;
                        if (hasEmptyNeighbor(x, y))
                            myFrontier++;
                        if (stable[x][y])
                        {
                            myStability++;
                            if (corner)
                                myStability++;
                        }
                    }
                    else if (content == opponentColor)
                    {
                        opponentPieces++;
                        if (hasEmptyNeighbor(x, y))
                            opponentFrontier++;
                        if (stable[x][y])
                        {
                            opponentStability++;
                            if (corner)
                                opponentStability++;
                        }
                    }
                }
            }            
        }

        // Example: opponentMobility 6 and myMobility 4 with every other difference zero give 20*2
        // = 40, and with ply 3 evaluate returns -40.
        int score = mobilityWeight * (opponentMobility - myMobility)
		                + pieceWeight * (opponentPieces - myPieces)
		                + edgeWeight * (myFrontier - opponentFrontier)
		                + stabilityWeight * (opponentStability - myStability)
		                + cornerWeight * (opponentCorners - myCorners);

        return ply % 2 == 0 ? score : -score;
    }    
    
 }
