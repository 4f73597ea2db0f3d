/*
 * Holds two three-entry string tables of player names as shared constants.
 */
package game3;

public interface Labels {

    public static final String[] usNames = new String[]{"AAA", "BBB", "CCC"};
    public static final String[] defaultNames = new String[]{"EMPTY", "EMPTY", "EMPTY"};
}
