/*
 * Singly linked list node holding one value and a reference to the following node.
 */
package game3;

final public class ListNode {
    ListNode next;
    Object value;

    public ListNode(Object val, ListNode before, ListNode after) {
        value = val;
        next = after;
    }
}
