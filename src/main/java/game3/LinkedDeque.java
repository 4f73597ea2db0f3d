/*
 * Holds objects in a chain of nodes linked forward through next. A size counter is kept beside
 * head and tail. Items can be added at either end, removed or read only from the front, and
 * moveFirstToEnd rotates the chain in place.
 */
package game3;

public final class LinkedDeque {
    private ListNode head;
    private ListNode tail;
    private int size = 0;

    public final void addFirst(Object value) {
        ListNode node = new ListNode(value, null, head);
        // On an empty deque the new node is both first and last.
        if (head == null) {
            tail = node;
        }
        head = node;
        size++;
    }

    public final void addLast(Object value) {
        ListNode node = new ListNode(value, tail, null);
        if (tail != null) {
            tail.next = node;
        } else {
            head = node;
        }
        tail = node;
        size++;
    }

    public final Object removeFirst() {
        if (head == null) {
            return null;
        }

        ListNode node = head;
        head = head.next;
        // Clearing tail when the last node leaves keeps addLast from linking onto a node that is
        // no longer in the chain.
        if (head == null) {
            tail = null;
        }
        size--;
        return node.value;
    }

    /**
     * Emptiness is judged from head, not from the size counter.
     */
    public final boolean isEmpty() {
        return head == null;
    }

    public final int size() {
        return size;
    }

    public final void addAll(LinkedDeque queue) {
        // Values are copied in order into new nodes, and the source deque is not changed.
        for (ListNode node = queue.head; node != null; node = node.next) {
            addLast(node.value);
        }
    }

    public final Object peekFirst() {
        return head != null ? head.value : null;
    }

    public final String toString() {
        String text = "[";
        for (ListNode node = head; node != null; node = node.next) {
            text = text + node.value.toString();
            if (node.next != null) {
                text = text + ", ";
            }
        }
        return text + "]";
    }

    // Rotates the first element to the end and returns the new first value.
    public final Object moveFirstToEnd() {
        // For example, [a, b, c] becomes [b, c, a] and b is returned. A single element stays in
        // place and is returned.
        if (head != null) {
            if (head.next != null) {
                ListNode node = head;
                head = head.next;
                node.next = null;
                tail.next = node;
                tail = node;
            }
            return head.value;
        }
        return null;
    }

    public final NodeIterator iterator() {
        return new NodeIterator(head);
    }
}
