package unnamed;

/** The games of the menu, in the order of their names (strings 11 to 14). */
public interface GameList {

    /** The Wrapped class started for each menu slot; null where the slot holds no game. */
    String[] GAME_MIDLETS = {null, null, "game2.GMIDlet", "game3.PlatformMIDlet"};

    /** Preview image number of each slot: /game(n+1).png. */
    int[] GAME_IMAGES = {0, 1, 2, 3};
}
