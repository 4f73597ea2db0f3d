/*
 * Lets the user enter a short alphanumeric name by multi-tap. Keys 1 to 10 each cycle through
 * their own group of characters. Pressing a different key, or pausing for 1.5 seconds, moves on to
 * the next slot. All state is static, so start must run first: it resets the state and builds the
 * offset table that onKey reads. The caller polls finished and then reads result.
 */
package game3;

import javax.microedition.lcdui.Graphics;

public final class NameEntry
{
	//--------------------------------------------------------------------------
	// constants
	//--------------------------------------------------------------------------
	
	private static final String CHARSET = "01ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9";
	
	/**
	 * Group size for each key; the sizes add up to the 36 characters of CHARSET.
	 */
	private static final int [] CHAR_COUNTS = { 1, 1, 4, 4, 4, 4, 4, 5, 4, 5 };
	
	private static final int MAX_KEY_DELAY = 1500;
	/**
	 * Start index of each key's group, filled by start; for example, the third group begins at 2.
	 */
	private static int [] CHAR_OFFSETS;
	
	//--------------------------------------------------------------------------
	// UI variables
	//--------------------------------------------------------------------------
	
	private static int originX;
	private static int originY;
	private static int cursor;
	
	/**
	 * Only the first six slots are used, since the cursor stops at 5; a '-' marks an empty slot.
	 */
	private static char [] name = new char[ 7 ];
	
	private static int frameCounter;
	private static String title;
	
	//--------------------------------------------------------------------------
	// state
	//--------------------------------------------------------------------------
	
	public static String result;
	public static boolean finished;
	
	private static int lastKey;
	private static int lastTime;
	private static int repeatCount;
	
	//--------------------------------------------------------------------------
	// Name Entry control
	//--------------------------------------------------------------------------
	
	public static void start( String title, int x, int y, String previousName )
	{
		NameEntry.title = title;
		finished = false;
		
		originX = x;
		originY = y;
		
		if( previousName == null || previousName.length() == 0 )
		{
			name[ 0 ] = '-';
			cursor = 0;
		}
		else
		{
			final int length = Math.min( 6, previousName.length() );
			
			for( int i = 0; i < length; i++ )
			{
				char c = Character.toUpperCase( previousName.charAt( i ) );
				if( ( c < 'A' || c > 'Z' ) && ( c < '0' || c > '9' ) )
					c = 'A';
				name[ i ] = c;
			}
			// The cursor sits on the last copied character, so the next key edits it.
			cursor = Math.max( 0, length - 1 );
		}
		lastTime = (int) MenuUtils.currentTimeMillis() - MAX_KEY_DELAY;
		repeatCount = 0;
		
		int offset = 0;
		CHAR_OFFSETS = new int[ CHAR_COUNTS.length ];
		for( int i = 0; i < CHAR_OFFSETS.length; i++ )
		{
			CHAR_OFFSETS[ i ] = offset;
			offset += CHAR_COUNTS[ i ];
		}
	}
	
	public static boolean onKey( int key )
	{
		if( key < 1 || key > 10 )
		{
			switch( key = FlowController.passThrough( key ))
			{
				// erase the previous character
				case 13:
				case 15:
				case 19:
					// At the first slot, erase is reported back as unhandled.
					if( cursor == 0 ) return false;
					if( cursor > 0 ) cursor--;
					break;
				// confirm the entered name
				case 14:
					// A trailing '-' placeholder is not counted, and an empty name is never
					// confirmed.
					int length = cursor + 1;
					if( name[ cursor ] == '-' ) length--;
					
					if( length > 0 )
					{
						result = new String( name, 0, length );
						finished = true;
					}
					break;
			}
			return true;
		}
		
		lastTime = (int) MenuUtils.currentTimeMillis();
		// A different key commits the pending character and opens a fresh '-' slot, unless the
		// cursor is already on the last slot.
		if( lastKey != key && repeatCount > 0 )
		{
			repeatCount = 0;	
			if( cursor < 5 )
			{
				cursor++;
				name[ cursor ] = '-';
			}
		}
		lastKey = key;
		key--;
		// For example, a second press of key 3 gives group offset 2 plus 1 % 4, which is index 3,
		// 'B'; a fifth press wraps back to 'A'.
		final int index = CHAR_OFFSETS[ key ] + ( repeatCount % CHAR_COUNTS[ key ] );
		name[ cursor ] = CHARSET.charAt( index );
		repeatCount++;
		return true;
	}
	
	public static void drawSoftKeys()
	{
		String text = FlowController.messages[ 20 ];
		// The confirm label is hidden while the name is still empty.
		if( cursor == 0 && name[ cursor ] == '-' ) text = null;
		
		if( cursor == 0 ) Dialog.drawSoftKeys( text, FlowController.messages[ 5 ] );
		else Dialog.drawSoftKeys( text, FlowController.messages[ 21 ] );
	}
	
	public static void render()
	{
		int elapsed = (int) MenuUtils.currentTimeMillis() - lastTime;
		// A pending character left alone past the delay is committed, just as if another key had
		// been pressed.
		if( repeatCount > 0 && elapsed > MAX_KEY_DELAY && cursor < 5 )
		{
			cursor++;
			repeatCount = 0;	
			name[ cursor ] = '-';
		}
		
		frameCounter++;
		// The cursor shows on 5 of every 8 frames, when the count mod 8 is 3 to 7.
		final boolean drawCursor = ( frameCounter & 7 ) > 2;
		int len = drawCursor ? ( cursor + 1 ) : cursor;
		
		BitmapFont.drawString( 2, title, FlowController.screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP );
		// Centred on the width including the cursor slot, so the text does not shift as the cursor
		// blinks.
		int x = originX - ( BitmapFont.measureChars( 2, name, 0, cursor + 1 ) / 2 );
		BitmapFont.drawGlyphs( 2, name, 0, len, x, originY, Graphics.LEFT | Graphics.BOTTOM );
	}
	
}
