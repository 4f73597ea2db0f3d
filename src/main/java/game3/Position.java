package game3;

/**
 * One step of a checkers move, a plain step or one jump, as two of the 32 playable square
 * indices.
 */
public final class Position {
    private final int from;
    private final int to;

    public Position(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public final int getFrom() {
        return from;
    }

    public final int getTo() {
        return to;
    }
}
