/*
 * Every callback here is empty, so a subclass overrides only those it handles.
 */
package game3;

public class EventHandler
{
	public void onShow() {}

    public void onKeyPressed( final int key ) {}

    public void onKeyReleased( final int key ) {}

    public void onPaint() {}

    public void onHide() {}
}
