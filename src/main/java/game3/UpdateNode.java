package game3;

public abstract class UpdateNode {

    private static UpdateNode head;
    private UpdateNode next;

    public UpdateNode() {}

    public void onInput(int kp) { }

    public void onTimer(int ms) { }

    public void onCreate() { }

    public void update() { }

    /**
     * Prepends, so updateAll visits the most recently registered node first.
     */
    static void register(UpdateNode node) {
        node.next = head;
        head = node;
    }

    static void updateAll() {
        UpdateNode node = head;
        while (node != null) {
            node.update();
            node = node.next;
        }
    }
}
