package game3;

/**
 * Offsets are kept in 8.8 fixed point: setOffsetX(24) stores 6144 and getOffsetX returns 24.
 */
public final class Sprite
{
	/** Number of sprites created. */
    private static int instanceCount = 0;
    
    private Sprite2 primary;
    private Sprite2 secondary;
    
    /**
     * Read from property 0 and used only by onState.
     */
    private short stateVisibility;
    
    /**
     * Stays -1 until property 5 is read, then becomes 1 or 0; reset applies it again to the
     * primary's visibility.
     */
    private byte visibleMode = -1;
    
    public int flags;
    public int state = -1;
    
    private int offsetX;
    private int offsetY;
    
    private int moveX;
    private int moveY;
    
    //--------------------------------------------------------------------------
    // constructors
    //--------------------------------------------------------------------------
    
    public Sprite()
    {
        instanceCount++;
    }
    
    /**
     * Create a single-part sprite.
     */
    public Sprite( int index )
    {
    	instanceCount++;
        this.primary = createPart( index );
    }
    
    /**
     * Create a double-part sprite.
     */
    public Sprite( int part1, int part2 )
    {
    	instanceCount++;
        this.primary = createPart( part1 );
        this.secondary = createPart( part2 );
    }
    
    /**
     * Create a sprite from serialized sprite data.
     */
    public Sprite( SafeDataReader rawSpriteData )
    {
    	instanceCount++;
    	this.readFrom( rawSpriteData );
    }
    
    /**
     * Create a sprite with the source's part index and palette, playing the given animation.
     */
    public Sprite( Sprite source, int animId )
    {
        instanceCount++;
        this.primary = new Sprite2( source.primary.index );
        Sprite2.addRef( source.primary.index );
        // Made visible first, since update does nothing while the primary is hidden.
        setVisible( true );
        setIndex( animId );
        update();
        reset();
        primary.paletteIndex = source.primary.paletteIndex;
    }
    
    public final int getIndex()
    {
    	return(primary.index);
    }
    
    /**
     * Initialize this Sprite; reset position and parts visibility.
     */
    public final void reset()
    {
    	offsetX = 0;
    	moveX = 0;
    	offsetY = 0;
    	moveY = 0;
    	
        if( primary != null )
        {
            primary.offsetX = 0;
            primary.offsetY = 0;
        }
        if( secondary != null )
        {
            secondary.offsetX = 0;
            secondary.offsetY = 0;
        }
        if( visibleMode != (byte) -1 ) primary.visible = ( visibleMode == 1 );
    }
    
    private void readFrom( SafeDataReader in )
    {
    	// Layout: an unsigned part index byte, a signed short property count, then each property
    	// as a type byte followed by its value.
    	primary = createPart( in.readByte() & 255 );
    	primary.paletteIndex = 0;
    	
        // Runs count times; a zero or negative count reads no properties.
        for( short propCount = in.readShort(); --propCount >= 0; )
        {
            switch( in.readByte() )
            {
            	case 0:		stateVisibility = in.readShort(); break;
            	// Unused properties are still read so the stream stays aligned; a type not listed
            	// here consumes no bytes.
            	case 1:		in.readShort(); break;
            	case 2:		in.readShort(); break;
            	
            	case 3:		in.readByte(); break;
            	case 4:		in.readByte(); break;
                
                case 5:
                {
                	final boolean visible = in.readBoolean();
                	visibleMode = visible ? (byte) 1 : 0;
                	this.setVisible( visible );
                	break;
                }
            	// Whole pixels shifted into 8.8 fixed point.
            	case 6:		offsetX = ( in.readShort() << 8 ); break;
            	case 7:		offsetY = ( in.readShort() << 8 ); break;
            	
                case 8:		in.readByte(); break;
                case 9:		in.readByte(); break;
                case 10:	in.readByte(); break;
                
            	case 11:	primary.paletteIndex = in.readByte(); break;
            	case 12:	flags = in.readInt(); break;
            	case 13:	this.state = in.readByte(); this.setIndex( this.state ); break;
            	// Any nonzero byte is stored as 1.
            	case 14:	primary.mirrored = in.readByte() != 0 ? (byte) 1 : (byte) 0; break;
            }
        }
    }
    
    /**
     * Set the animation of this Sprite.
     */
    public final void setIndex( int index )
    {
        primary.setAnimation( index );
    }
    
    /**
     * Set the animation of a specific Sprite2 and hide the other one.
     */
    public final void setIndexOn( boolean primary, int index )
    {
        // Needs a secondary part; on a single-part sprite this throws NullPointerException.
        if( primary )
        {
            this.primary.setAnimation( index );
            this.secondary.visible = false;
        }
        else
        {
            this.secondary.setAnimation( index );
            this.primary.visible = false;
        }
    }
    
    /**
     * Set visibility of primary Sprite2.
     */
    public final void setVisible( boolean visible )
    {
        this.primary.visible = visible;
    }
    
    /**
     * Set visibility of Sprite2s.
     */
    public final void setVisibleBoth( boolean visiblePrimary, boolean visibleSecondary )
    {
        this.primary.visible = visiblePrimary;
        this.secondary.visible = visibleSecondary;
    }
    
    /**
     * Update the primary Sprite2 if it is visible.
     */
    public final void update()
    {
    	// A hidden primary does not advance its animation.
    	if( !primary.visible ) return;
        
        primary.update();
        offsetX = offsetX;
        offsetY = offsetY;
    }
    
    public final void updateAll()
    {
        // Null-safe, unlike update, so it also works on a sprite built without parts.
        if( primary != null && primary.visible ) primary.update();
        if( secondary != null && secondary.visible ) secondary.update();
    }
    
    public final int getAnimId()
    {
        return (int) primary.animId;
    }
    
    public final void translate(final int dx, final int dy)
    {
    	// the arguments are not used: shifts down by 24 pixels (8.8 fixed point)
    	offsetX = offsetX;
    	offsetY += 6144;
    }
    
    public final void setOffset(final int x, final int y)
    {
    	offsetX = ( x << 8 );
    	offsetY = ( y << 8 );
    }
    
    public final void setOffsetX(final int x)
    {
    	offsetX = ( x << 8 );
    }
    
    public final void setOffsetY(final int y)
    {
    	offsetY = ( y << 8 );
    }
    
    public final int getOffsetX()
    {
    	// The arithmetic shift rounds toward negative infinity: -384 gives -2.
    	return offsetX >> 8;
    }
    
    public final int getOffsetY()
    {
    	return offsetY >> 8;
    }
    
    /**
     * Render the primary Sprite2 in this Sprite relative to the specified coordinates.
     */
    public final void draw( int x, int y )
    {
        primary.draw( x + ( offsetX >> 8 ), y + ( offsetY >> 8 ) );
    }
    
    /**
     * Render the specified Sprite2 in this Sprite at the sprite's own offset;
     * the coordinate arguments are not used.
     */
    public final void drawAt( boolean primary, int x, int y )
    {
        if( primary )
            this.primary.draw( 0 + ( offsetX >> 8 ), 0 + ( offsetY >> 8 ) );
        else
            this.secondary.draw( 0 + ( offsetX >> 8 ), 0 + ( offsetY >> 8 ) );
    }
    
    /**
     * Create a visible Sprite2 of the specified index and add a reference to it.
     *
     * @return The created Sprite2.
     */
    private static Sprite2 createPart( int index )
    {
        final Sprite2 part = new Sprite2( index );
        // The reference is added before flushUnused, so this index already counts as in use during
        // the flush.
        Sprite2.addRef( index );
        Sprite2.flushUnused();
        part.visible = true;
        part.setAnimation( 0 );
        part.update();
        return part;
    }
    
    public final boolean isVisible()
    {
    	return primary.visible;
    }
    
    public final boolean isPrimaryVisible()
    {
        return primary.visible;
    }
    
    /**
     * Set the primary visibility for the given state, depending on the mode
     * read from the sprite data.
     */
    public final void onState( int state )
    {
        // State 1: stateVisibility 1 shows, 2 hides, any other leaves it as is. State 2: 1 hides, 2
        // shows, any other leaves it. Any other state shows.
        switch( state )
        {
            case 1:
                if( stateVisibility == 1 ) primary.visible = true;
                if( stateVisibility == 2 ) { primary.visible = false; return; }
                return;
            case 2:
                if( stateVisibility == 1 ) primary.visible = false;
                if( stateVisibility == 2 ) break;
                return;
            default:
                break;
        }
        primary.visible = true;
    }
    
    public final void dispose()
    {
        if( primary != null )
        {
            Sprite2.releaseRef( primary.index );
        }
        // Both fields are cleared, so a second dispose releases nothing; methods that use primary
        // throw afterwards.
        primary = null;
        
        if( secondary != null )
        {
            Sprite2.releaseRef( secondary.index );
        }
        secondary = null;
    }
}
