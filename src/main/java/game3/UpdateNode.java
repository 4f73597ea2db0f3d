/*
 * Base type whose empty playback hooks subclasses may override; register links nodes into one
 * static list through next, and releaseAll walks that list, calling release on each node.
 */
package game3;

public abstract class UpdateNode {

    private static UpdateNode head;
    private UpdateNode next;

    public UpdateNode() {}

    public void setVolume(int volume) { }

    public void setLoopCount(int count) { }

    public void play() { }

    public void release() { }

    /**
     * Prepends, so releaseAll visits the most recently registered node first.
     */
    static void register(UpdateNode node) {
        node.next = head;
        head = node;
    }

    static void releaseAll() {
        UpdateNode node = head;
        while (node != null) {
            node.release();
            node = node.next;
        }
    }
}
