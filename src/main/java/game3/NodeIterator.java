/*
 * Walks a chain of ListNode from the first node and returns each value in turn; once past the end,
 * next returns null.
 */
package game3;

public final class NodeIterator
{
	private ListNode current;
	
	NodeIterator( ListNode first )
	{
		current = first;
	}
	
	public final boolean hasNext()
	{
		if( this.current != null ) return true;
		return false;
	}
	
	public final Object next()
	{
		if( this.current == null ) return null;
		Object value	= current.value;
		this.current	= current.next;
		return value;
	}
}
