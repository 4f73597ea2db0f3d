package game3;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends UpdateNode implements PlayerListener
{
	//--------------------------------------------------------------------------
	// static constants.
	//--------------------------------------------------------------------------
	
	private static final String[] MIME_TYPES = { "midi", "x-wav", "amr", "x-ogg", "mpeg", "aac" };
	
	//--------------------------------------------------------------------------
	// private non-static members.
	//--------------------------------------------------------------------------
	
	private int type;
	private byte[] data;
	
	private int volume;
	private int loopCount;
	
	private Player player;
	
	//--------------------------------------------------------------------------
	// public non-static members.
	//--------------------------------------------------------------------------

	public SoundPlayer( int type, byte[] data )
	{
		this.type = type;
		this.data = data;
		
		UpdateNode.register( this );
	}
	
	//--------------------------------------------------------------------------
	// playback control.
	//--------------------------------------------------------------------------
	
	public final void setLoopCount( int count )
	{
		// Applied only when a player is created. It must be nonzero (-1 loops forever), since
		// Player.setLoopCount rejects 0 and creation then fails.
		loopCount = count;
	}
	
	public final void setVolume( int volume )
	{
		if( this.volume != volume )
		{
			this.volume = volume;
			// Without a player, the level is applied at the next creation.
			if( player != null ) applyVolume();
		}
	}
	
	public final void play()
	{
		int attempts = 0;
		
		while( true )
		{
			// An existing player is only prefetched again; if that fails it is released, and no new
			// one is made on this pass.
			if( player != null )
			{
				try
				{
					player.prefetch();
					applyVolume();
				}
				catch( Exception e )
				{
					release();
				}
			}
			else
			{
				InputStream is = null;
				
				if( data != null )
				{
					is = new ByteArrayInputStream( data, 0, data.length );
				}
				else
				{
					// A sound loaded without data has no resource name: the stream stays null, and
					// createPlayer below throws, is caught, and nothing plays.
					String resource = null;
					if( resource != null ) is = getClass().getResourceAsStream( new StringBuffer( ( resource.startsWith("/") ? "/d" : "/d/" ) ).append( resource ).toString() );
				}
				
				try
				{
					// The MIME type is MIME_TYPES[type]; a type outside 0 to 5 throws here, is
					// caught, and nothing plays.
					player = Manager.createPlayer( is, new StringBuffer().append( "audio/" ).append( MIME_TYPES[ type ] ).toString() );
					player.realize();
					player.prefetch();
					player.setLoopCount( loopCount );
					applyVolume();
				}
				catch( Exception e )
				{
					// A partly built player is closed, so nothing stays allocated after a failure.
					if( player != null )
					{
						try
						{
							player.close();
						}
						catch( Exception f ) {}
						player = null;
					}
				}
				finally
				{
					try
					{
						is.close();
					}
					catch( Exception e ) {}
				}
			}
			
			if( player == null ) return;
			
			boolean startFailed = false;
			
			try
			{
				player.start();
			}
			catch( Exception e )
			{
				startFailed = true;
			}
			
			// A failed start tears the player down through release, waits 2 seconds and builds a
			// new one; after three failures in all it gives up with no player.
			if( startFailed )
			{				
				attempts++;
				release();
				// Blocks the calling thread for the whole wait.
				MenuUtils.sleepMillis( 2000 );
				
				// retry starting playback up to three times
				if( attempts < 3 ) continue;
			}
			return;
		}
	}
	
	public final void release()
	{
		if( player == null ) return;
		
		// Each step has its own try, so one failure does not skip the later ones.
		try { player.stop(); } catch( Exception e ) {}
		try { player.deallocate(); } catch( Exception e ) {}
		try { player.close(); } catch( Exception e ) {}
		
		// Cleared so the next play builds a fresh player.
		player = null;
	}
	
	//--------------------------------------------------------------------------
	// private non-static APIs.
	//--------------------------------------------------------------------------
	
	private void applyVolume()
	{
		VolumeControl vc = null;
		// getControl returns null when volume control is unsupported, and the level is then left
		// unchanged.
		if( ( vc = (VolumeControl) ( (Controllable) player ).getControl( "VolumeControl" ) ) != null )
		{
			vc.setLevel( volume );
		}
	}
	
	//--------------------------------------------------------------------------
	// public non-static APIs.
	//--------------------------------------------------------------------------

	public final void playerUpdate( Player player, String event, Object data )
	{
	}
}
