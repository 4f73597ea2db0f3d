/*
 * Loads sprite templates from binary streams, clones them into instances, runs their scripted
 * animation tracks and draws their frames from a shared table of image regions. readBlockTable,
 * initImageCache and initSprites fill static tables that every instance reads. blockTable maps a
 * block number to a rectangle and an image slot, images and imageFlags hold the loaded pictures
 * and their variant bits, and spriteTemplates holds the templates. An instance is built from a
 * template by copyFrom or load and made ready with init and reset; then each update advances its
 * two animation tracks, which set velocity and the current frame, before the position moves. draw
 * and drawAll render the current frame's parts with direction-dependent transforms, and the bound
 * methods give the extents used for culling and collides.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    // =========================================================================
    //  Globální pole / data
    // =========================================================================

    private static Image[] images;
    /**
     * The low 7 bits hold the variant count of an image slot; loadVariantImages tests bit 8+v for
     * variant v before it loads an image.
     */
    private static short[] imageFlags;
    /**
     * One short buffer per animation: shorts 0 to 5 hold the cursor, countdown, repeat counter,
     * repeat limit, kind and flags, and the steps start at index 9.
     */
    public short[][] animations;

    /**
     * Fills blockTable with 5 bytes per block: four bytes copied from the stream, then the image
     * index of the group they belong to. The first short is the total block count, the second the
     * number of groups, and each group gives its block count and one image index byte. For groups
     * of 3 and 1 blocks the table has 20 bytes, and the fourth block starts at byte 15.
     */
    public final static void readBlockTable( final DataInputStream data ) throws IOException
    {
        blockTable = new byte[ data.readShort() * 5];

        // i is the write position and carries across groups, so blocks are numbered in stream
        // order.
        for ( int i = 0, j = data.readShort(); j > 0; j-- )
        {
            final short    numblocks = data.readShort();
            final byte     image_index = data.readByte();

            for ( int k = numblocks; k > 0; k-- )
            {
                data.readFully( blockTable, i,  4 );
                i +=  4;
                blockTable[ i++] = image_index;
            }
        }
    }

    /**
     * Both arrays are indexed by image slot; an image with several variants uses consecutive slots
     * from its index, as draw and dispose read them.
     */
    public final static void initImageCache( final int image_count )
    {
        images = new Image[ image_count];
        imageFlags = new short[images.length];
    }

    /**
     * Walks every part of every frame, looks up the image slot of the part's block, and calls
     * loadImage when the needed variant bits are not set in imageFlags. It does nothing unless
     * instanceCount is at least 1, which copyFrom sets.
     */
    public final void loadVariantImages ( int level )
    {
        // úroveň se vždy bere z aktuálního nastavení
        level = GameCanvas.bloodColor;
        // For level 2 this is bit 10, 0x400.
        final short levelBit = (short) (1 << (8 + level));
        if ( this.instanceCount > 0 )
        {
            for ( int i = 0; i < frameData.length; i++)
            {
                final byte[] frame = this.frameData[i];
                for ( int j = 5; j < frame.length; )
                {
                    // Skips the part's two offset bytes; the next two bytes are the block number,
                    // high byte first.
                    j += 2;
                    int block = (short)(0xFF & frame[ j++]);
                    block = (short) (block << 8 | (short)( 0xFF & frame[ j++]));
                    final int offset = block * 5;
                    final byte idx = blockTable[ offset + 4];
                    final int count = imageFlags[ idx] & 0x7F;

                    int variantBits;
                    int variant = level;
                    // A negative level asks for all variants: the image is loaded only when none
                    // of bits 8 to 8+count-1 is set, and the negative level is passed on as the
                    // variant.
                    if ( level < 0)
                    {
                        variantBits = 0x00;
                        for( int l = 0; l < count; l++ )
                            variantBits |= (short)(1 << (8 + l));
                    }
                    else if (count - 1 < level)
                    {
                        // A level past the last variant is clamped to the last one: with 3
                        // variants and level 5, variant 2 and bit 10 are used. With no variants
                        // the level is kept and its own bit is tested.
                        if(count>0)
                            variant= count-1;
                        else variant= level;
                        variantBits = (short) (1 << (8 + variant)) ;
                    }
                    else {
                        variantBits=levelBit;
                    }
                    if ( ( imageFlags [ idx] & variantBits) == 0x0000 )
                    {
                        loadImage( idx, variant);
                    }
                }
            }
        }
    }

    /**
     * The path always starts with a slash, so the stream is opened at /c/s followed by the slot
     * index and passed to GMIDlet.loadImages with this slot and variant. An IOException is caught
     * and dropped, so the callers go on with the next part.
     */
    private final void loadImage( final byte index, final int variant )
    {
        DataInputStream dis = null;
        try
        {
            final Class  cls  = this.getClass();
            final String path = new StringBuffer().append( "/s").append( index).toString();
            dis = new DataInputStream( cls.getResourceAsStream( new StringBuffer( (path.startsWith( "/")) ? "/c" : "/c/").append( path).toString()  ));
            GMIDlet.loadImages( dis, images, imageFlags, index,    variant,     true);
            dis.close();
        }
        catch( final IOException e ) {}
    }

    /**
     * Clears the image slots used by this sprite's blocks: one slot for fewer than two variants,
     * otherwise count consecutive slots from the index. images and imageFlags are static, so other
     * sprites that use the same slots lose them too.
     */
    public final void dispose()
    {
        for ( int i = 0; i < frameData.length; i++)
        {
            final byte[] frame = this.frameData[i];
            for ( int j = 5; j < frame.length; )
            {
                j += 2;
                int block = (short)(0xFF & frame[ j++]);
                block = (short) (block << 8 | (short)( 0xFF & frame[ j++]));
                final int offset = block * 5;
                // The 0xFF mask keeps a slot index above 127 positive.
                final int idx = blockTable[ offset + 4] & 0xFF;
                final int count = imageFlags[idx] & 0x7F;
                if ( count < 2 )
                {
                    images[idx] = null;
                }
                else
                {
                    for ( int k = 0; k < count; k++ )
                        images[idx + 1*k] = null;
                }
                // Clearing the flags makes the next loadVariantImages load these images again.
                imageFlags[idx] = 0x0000;
            }
        }
    }

    /**
     * Five bytes per block, from readBlockTable: region x, region y, width, height and image slot.
     * x and y are read as unsigned, width and height as signed.
     */
    public static byte[]       blockTable;

    /**
     * Per frame: a 5-byte header, where byte 0 is the frame type and bytes 1 to 4 give the extents
     * used by the bound methods, followed by 4 bytes per part: x offset, y offset and a two-byte
     * block number.
     */
    public byte[][]                frameData;
    /**
     * Holds the smallest part y offset of each frame, filled by computeBounds; a frame with no
     * parts keeps 0.
     */
    public byte[]                  topOffsets;

    public int     moveTargetX;
    public int     moveStartY;
    public int     type;
    public int     repeatAnim;
    public int     timer;
    public int     hitOffsetX;
    public int     hitOffsetY;
    public int     animOffset;
    public int     hitWidth;
    public int     speed;
    public int     hitHeight;
    public int     moveStep;
    public int     layerDepth;

    private static final int    sprite_direction_up        = 0;
    private static final int    sprite_direction_right     = 1;
    private static final int    sprite_direction_down      = 2;
    private static final int    sprite_direction_left      = 3;

    /**
     * When 0 or more, it overrides the direction that computeDirection and the offset methods
     * would otherwise use.
     */
    public int facing = -1;
    public int direction;     //   0 - nahoru 1 - doprava 2 - dolu 3 - doleva

    public int      currentFrame;

    public int      posX;
    public int      posY;

    public int velX   = 0;
    public int velY   = 0;

    public int startVelX = 0;
    public int startVelY = 0;

    public int      scriptPos;

    public boolean  movingToTarget;

    public boolean  passive;

    /**
     * Animation index that reset starts on track A; -1 leaves the track empty.
     */
    public int      startAnim  = -1;

    public byte     itemLevel;

    public int      startDirection = sprite_direction_right;
    public int      maxHealth;

    public boolean active = true;

    public boolean startActive = true;

    public int halfWidth;

    public int      spriteIndex;

    public int      repeatCount;

    public int      health;

    public int      waitTicks;

    public int      scriptId;

    public boolean  falling;

    /**
     * Set by init and cleared by stop; update and draw do nothing while it is false.
     */
    public boolean initialized = false;

    private boolean savedActive;

    private int             savedHealth;

    /**
     * Only active and health are kept for restoreState.
     */
    public final void     saveState()
    {
        savedActive = active;
        savedHealth = health;
    }

    public final void restoreState()
    {
        active = savedActive;
        health = savedHealth;

        // A restored health of 0 or less always leaves the sprite inactive.
        if ( health  <= 0 ) {
            active = false;
        }
    }

    /**
     * Index of the animation on track A, or -1 when none is set or that track has ended; advance
     * treats -1 as stopped.
     */
    public int currentAnim = -1;
    private boolean collisionFlag = false;

    /**
     * Counted up by update and reset to 0 by init.
     */
    public int frameCounter = 0;
    /**
     * Tick limit read in load; 0 or less means no limit.
     */
    public int maxFrames = -1;
    /**
     * Both tracks point into animations and are advanced on each update, track A first.
     */
    public short[]         trackA;
    public short[]         trackB;

    /**
     * The variant that draw uses for every sprite, set from GameCanvas.bloodColor in load.
     */
    public static int imageVariant;
    /**
     * Running count of instances copied from a template; an instance keeps the count at the time
     * it was made.
     */
    public int instanceCount  = 0;

    /**
     * Bit i allows part i of a frame to be drawn; the default -1 allows them all.
     */
    public long                    mask             = -1;

    /**
     * The last index passed to setAnimation, whether it was used or not.
     */
    public int      lastAnim;

    /**
     * Must be created by initSprites and filled before copyFrom or load index it.
     */
    public static Sprite[] spriteTemplates;

    public static final void initSprites( final int total_count )
    {
        spriteTemplates = new Sprite[ total_count];
    }

    /**
     * Skips a header of two shorts and a long, then reads the frames and the animations. Each
     * frame is a part count n followed by 5+4n bytes read whole, header included. Each animation
     * is a step count, a kind byte, a repeat limit byte, a flag byte and then its step shorts.
     */
    public final void readFrames( final DataInputStream dis) throws IOException
    {
        // přeskočit hlavičku
        dis.readShort();
        dis.readShort();
        dis.readLong();

        // --- frames ---
        final short frames_count = dis.readShort();
        frameData = new byte[frames_count][];
        for ( int i = 0; i < frames_count; i++ )
        {
            byte[] frame = new byte[5 + dis.readShort() * 4];

            dis.readFully( frame );
            frameData[i] = frame;
        }

        // --- animace jako buffery ---
        this.animations = new short[dis.readShort()][];
        for ( int i = 0; i < animations.length; i++ )
        {
            final short frames = dis.readShort();
            final byte kind = dis.readByte();
            // Kind 4 steps take 2 shorts and other kinds take 4, after a 9-short header; 3 steps
            // of kind 0 need 9+12 = 21 shorts.
            short[] buffer = new short[ 9 + (  (kind == 4) ? 2 : 4 )* frames];

            buffer[4] = kind;
            buffer[3] = dis.readByte();
            buffer[5] = dis.readByte();
            // A cursor of -1 makes advanceTrack skip the buffer until setAnimation sets the cursor
            // to 9.
            buffer[0] = -1;
            buffer[1] = -1;
            for ( int j = 9; j < buffer.length; j++)
                buffer[j] = dis.readShort();

            buffer[6] = Short.MAX_VALUE;
            this.animations[i] = buffer;
        }
    }

    /**
     * Copies the template numbered by the first byte, then applies attribute records: a tag byte
     * followed by a value whose size depends on the tag. Tags not listed here read no value.
     */
    public final void load( final DataInputStream dis ) throws IOException
    {
        this.spriteIndex = dis.readByte();

        copyFrom(spriteTemplates[ this.spriteIndex ]);

        imageVariant = GameCanvas.bloodColor;

        final short attr_count = dis.readShort();
        for ( int i = -1+ attr_count; i >= 0; i-- )
        {
            switch ( dis.readByte() )
            {
                case 0:
                    this.maxFrames = dis.readShort();
                    break;
                case 1:
                    this.startX = dis.readShort();
                    break;
                case 2:
                    this.startY = dis.readShort();
                    break;
                case 3:
                    this.startVelX = dis.readByte();
                    break;
                case 4:
                    this.startVelY = dis.readByte();
                    break;
                case 5:
                    this.startActive = dis.readBoolean();
                    break;
                case 6:
                    // 0 means right, and any other value means left.
                    this.startDirection = (dis.readByte() == 0) ? sprite_direction_right : sprite_direction_left;
                    break;
                case 9:
                    this.itemLevel = dis.readByte();
                    break;
                case 11:
                    // hodnota se nepoužívá
                    dis.readByte();
                    break;
                case 13:
                    this.startAnim = dis.readByte();
                    break;
            }
        }
    }

    /**
     * Turns the start tile held in startX and startY into pixels, centred horizontally in the
     * tile: with a tile size of 16, start tile 3, 2 becomes 56, 32. A second call scales the
     * values again.
     */
    public final void placeAtStart()
    {
        this.startX = startX * TileMap.tileSize;
        this.startY= startY * TileMap.tileSize;

        this.startX += (TileMap.tileSize >> 1);
    }

    public int startX;
    public int startY;

    /**
     * halfWidth comes from frame 0 only: half the difference of header bytes 3 and 1, rounded down
     * by the shift. topOffsets keeps the smallest part y offset of each frame.
     */
    public final void computeBounds()
    {
        this.halfWidth = (this.frameData[0][ 3] - this.frameData[0][ 1])>> 1;

        this.topOffsets = new byte[frameData.length];
        for ( int i = 0; i < frameData.length; i++)
        {
            final byte[] frame = frameData[i];
            int minOffset = Integer.MAX_VALUE;
            for ( int j = 5; j < frame.length; )
            {
                // j points at the part's x offset, so j + 1 is its y offset.
                final byte blockY = frame[j + 1];
                j += 4;
                if ( blockY < minOffset) minOffset = blockY;
                this.topOffsets[i] =   (byte) minOffset;
            }
        }
    }

    public final void init()
    {
        this.initialized = true;
        this.frameCounter = 0;
    }

    public final void     stop()
    {
        this.initialized = false;
    }

    /**
     * Draws the current frame's parts shifted by the view offset vx, vy, but only while the sprite
     * is initialized and active. The direction is recomputed first; it picks the transform for the
     * whole frame and how part offsets are mirrored. Returns false in every case.
     */
    public final boolean draw( int vx, int vy)
    {
        if ( !this.initialized || !this.active ) return false;

        int rotate = 0;
        int x = vx + this.posX;
        int y = vy + this.posY;
        this.direction = computeDirection();
        final int dir = this.direction;
        final byte[]                    frame = this.frameData[ this.currentFrame];

        final byte type = frame[ 0];

        // transformace podle směru a typu snímku
        switch ( dir )
        {
            // Type 3 facing down is drawn with transform 1, and type 2 facing left with transform
            // 2. Type 4 is drawn facing up and turns clockwise with TRANS_ROT90 (5), TRANS_ROT180
            // (3) and TRANS_ROT270 (6). All values are passed straight to drawRegion.
            case sprite_direction_right:
                if ( type == 4 ) rotate = 5;
                break;
            case sprite_direction_down:
                if ( type == 3 ) rotate = 1;
                else if ( type == 4 ) rotate = 3;
                break;
            case sprite_direction_left:
                if ( type == 2 ) rotate = 2;
                else if ( type == 4 ) rotate = 6;
                break;
        }

        long bit  = 0x01;
        // bit moves one place per part, so only the first 64 parts can pass the mask; i moves on
        // by 4 per part on both paths.
        for ( int i = 5; i < frame.length; bit <<= 1 )
        {
            if ( ( this.mask & bit ) == 0x0 )
            {
                i += 4; continue;   // nemá se vykreslit
            }

            int dx = frame[i++];
            int dy = frame[i++];
            int block = (short)(0xFF & frame[ i++]);
            block = (short) (block << 8 | (short)( 0xFF & frame[ i++]));

            int                       offset = block * 5;
            int bx = (0xFF & blockTable[ offset++]  );
            int by = (0xFF & blockTable[ offset++]  );
            int blockw = blockTable[ offset++];
            int blockh = blockTable[ offset++];
            final byte image_index = blockTable[ offset];

            // The low 7 bits of the flags hold the variant count. Variant slots sit consecutively
            // from image_index, and the base slot is used when imageVariant is out of range.
            final short flags = imageFlags[  image_index];

            final int level = ( imageVariant < (flags & 0x7F)) ? imageVariant : 0x00;

            Image img = images[  image_index + level];

            // For these types the offset is mirrored on the flipped axis: dx 3 with width 10
            // becomes -13, so the block covers -13 to -3 instead of 3 to 13.
            if ( type == 2 || type == 4 || type == 8 )
            {
                switch ( dir)
                {
                    case sprite_direction_down:
                        dy = -dy - blockh;
                    break;
                    case sprite_direction_left:
                        dx = -dx - blockw ;
                    break;
                }
            }

            // The block region is drawn with its top-left corner at the screen position plus the
            // part offset.
            GameCanvas.graphics.drawRegion( img,bx,by,blockw,blockh,rotate, x + dx, y + dy, Graphics.TOP|Graphics.LEFT);
        }
        this.collisionFlag = false;
        return false;
    }

    /**
     * A facing of 0 or more wins and is also stored in direction. Otherwise the frame type
     * decides: type 2 follows the sign of velX and falls back to left when the stored direction is
     * vertical, type 3 follows velY and falls back to up, and type 4 follows the larger velocity
     * component, vertical on a tie. Zero velocity and other types keep the stored direction, and
     * the result is not stored.
     */
    public final int   computeDirection()
    {
        if (this.facing >=0 ) return this.direction = this.facing;

        final byte[] frame = this.frameData[ this.currentFrame];

        final byte type = frame[ 0];

        int dir = this.direction;

        switch ( type )
        {
            case 2:
                if ( velX != 0 ) dir = ( velX >= 0) ? sprite_direction_right : sprite_direction_left;
                else if (dir != sprite_direction_right
                        && dir != sprite_direction_left) {
                    dir=sprite_direction_left;}
                break;
            case 3:
                if ( velY != 0 ) dir = ( velY >= 0) ? sprite_direction_down : sprite_direction_up;
                else if (dir != sprite_direction_down
                        && dir != sprite_direction_up) {
                    dir=sprite_direction_up;}
                break;
            case 4:
                if ( Math.abs( velY) >= Math.abs(velX) )
                {
                    if ( velY != 0 ) dir = ( velY >= 0) ? sprite_direction_down : sprite_direction_up;
                }
                else
                {
                    if ( velX != 0 ) dir = ( velX >= 0) ? sprite_direction_right : sprite_direction_left;
                }
                break;
        }

        return dir;
    }

    /**
     * Runs one update. If track A then has no animation, the move is undone and true is returned;
     * otherwise the tile coordinates follow the new pixel position and false is returned. With a
     * tile size of 16 and posX 40, tileX becomes 2.
     */
    public final boolean advance()
    {
        // 1. Uložit aktuální pozici
        int startPosX = this.posX;
        int startPosY = this.posY;

        // 2. Zkusit update
        this.update();

        // 3. Zkontrolovat jestli je zastavení
        if ( this.currentAnim != -1 )
        {
            // Pohyb není zastavený
            this.tileX = this.posX / TileMap.tileSize ;
            this.tileY = this.posY / TileMap.tileSize ;

            return false;
        }

        // 4. Nenastal žádný pohyb
        this.posX = startPosX;
        this.posY = startPosY;

        return true;
    }

    /**
     * Sets the current, start and target tile to x, y and puts both the current and start pixel
     * positions at TileMap's pixel values for that tile.
     */
    public final void setTile(int x, int y)
    {
        this.tileX = x;
        this.startTileX = x;
        this.tileY = y;
        this.startTileY = y;
        this.targetTileX = x;
        x=TileMap.tileCenterPixel(x);
        y=TileMap.tileToPixel(y);
        this.startX = this.posX = x;
        this.startY = this.posY = y;
    }
    public int tileX;
    public int tileY;
    public int startTileX;
    public int startTileY;
    public int targetTileX;

    /**
     * The tracks run before the move, so velocity set by this tick's steps moves the sprite in the
     * same tick.
     */
    public final void update()
    {
        if ( !initialized || !this.active ) return;

        advanceTrack( this.trackA );
        advanceTrack( this.trackB );

        this.posX += this.velX;
        this.posY += this.velY;
        this.frameCounter++;
        // With maxFrames N greater than 0, the sprite deactivates on update N+1. init() resets
        // the count.
        if(this.maxFrames>0 && this.frameCounter>maxFrames){this.active = false;stop(); }
    }

    /**
     * An index of -1 clears the chosen track. Indices at or past the animation count are ignored,
     * although lastAnim is still set.
     */
    public final void     setAnimation( final int  index, boolean trackb)
    {
        this.lastAnim = index;
        if ( index < this.animations.length )
        {
            // The old buffer of the chosen track is idled first, because it may also be used
            // through another reference.
            final short[] old = trackb ? this.trackB : this.trackA;
            if(old!=null) old[ 0]=0;

            short[] anim =  ( index == -1 ) ? null : this.animations[ index];
            if ( anim != null )
            {
                // Cursor 9 is the first step; a countdown of 0 makes the next advanceTrack read
                // that step at once, and the repeat counter starts again.
                anim[ 0] = 9;
                anim[ 2] = 0;
                anim[ 1] = 0;
            }
            // Track B leaves currentAnim unchanged.
            if(trackb)
            {
                this.trackB=anim;
                return;
            }
            this.trackA = anim;

            this.currentAnim = index;
        }
    }

    /**
     * Each call is one tick. The countdown in short 1 goes down, and when it passes 0 the next
     * step is read and its duration goes into the countdown, so a duration of 3 holds the step for
     * 3 ticks and a duration of 0 reads the next step in the same call. A cursor of 0 or below
     * means the track is idle or deactivated.
     */
    public final void advanceTrack( final short[] track )
    {
        if ( track == null || track[ 0] <= 0 ) return;
        while ( --track[ 1] == -1 )
        {
            // At the end of the steps the repeat counter rises. Once it reaches a limit above 0
            // the track ends, and flag bits 0x02, 0x04 and 0x10 deactivate the sprite, stop it, or
            // deactivate track B. A limit of 0 or less repeats forever.
            if ( track[ 0] == track.length)
            {
                if ( ++track[ 2] >= track[ 3] && track[ 3] > 0 )
                {
                    track[0] = 0;
                    if ( ( track[ 5] & 0x02) > 0 ) active=false;

                    if ( ( track[ 5] & 0x04) > 0 ) stop();

                    if ( ( track[ 5] & 0x10) > 0 ) deactivateTrack( this.trackB );

                    // stopa mohla být právě deaktivována. Only the main track's end clears
                    // currentAnim.
                    if ( track[ 0] == 0 && track == this.trackA )
                    {
                        this.currentAnim = -1;
                    }
                    return;
                }
                // For kinds other than 2 and 3 the countdown is set to 0, so the loop test takes
                // it to -1 and reads the first step again in this call.
                track[ 0] = 9;
                if ( ( track[ 4] != 2 ) && ( track[ 4] != 3 ) ) track[1] = 0;
                continue;
            }

            // Step layout: duration, then x and y values unless the kind is 4, then a frame number
            // when the kind has bit 0x10 or is 4.
            track[ 1] = track[ track[0]++];
            int dx = 0, dy = 0;
            if ( track[ 4] != 4 )
            {
                dx = track[ track[ 0]++];
                dy = track[ track[ 0]++];
            }
            if ( ( ( track[ 4] & 0x10) > 0 ) || track[ 4] == 4 )
            {
                this.currentFrame = track[ track[ 0]++];
            }

            // On a type 2 frame facing left the x value is negated, so scripted horizontal motion
            // follows the facing.
            if ( (  this.frameData[ this.currentFrame])[ 0] ==2&& this.computeDirection() ==sprite_direction_left )dx=-dx;

            // Low kind bits 0 set the velocity and 1 add to it; other values leave the velocity
            // and only change the frame.
            switch ( track[ 4] & 0x0F )
            {
                case 0:
                    this.velX = dx;
                    this.velY = dy;
                    break;
                case 1:
                    this.velX += dx;
                    this.velY += dy;
                    break;
            }
        }
    }

    /**
     * A cursor of -1 stops advanceTrack until setAnimation starts the buffer again.
     */
    public static final void deactivateTrack( final short[] track ) { if ( track != null ) track[ 0] = -1; }

    /**
     * This sets facing, so the direction stays fixed until facing goes back to -1.
     */
    public final void reset()
    {
        // Puts position, velocity, health and script state back to their start values, idles every
        // animation buffer and starts startAnim on track A.
        this.posX              = this.startX;
        this.tileY             = this.startTileY;
        this.posY              = this.startY;
        this.tileX             = this.startTileX;
        this.targetTileX           = this.startTileX;

        this.velX = this.startVelX;
        this.velY = this.startVelY;

        this.health       = this.maxHealth;

        this.scriptPos      = 0;
        this.repeatCount       = 0;
        this.waitTicks         = 0;
        this.scriptId          = 0;
        this.falling           = false;
        this.movingToTarget    = false;
        this.active            = this.startActive;

        if ( animations != null )
        {
            for ( int i = 0; i < this.animations.length; i++)
            {
                final short[] buffer = this.animations[ i];
                // This also idles track B when it points into these buffers.
                buffer[ 0] = 0;
                buffer[ 1] = 0;
            }

            this.setAnimation( this.startAnim ,false);
        }

        this.facing = this.startDirection;
        this.direction = this.facing;
    }

    /**
     * The left and right bounds use halfWidth from frame 0, while the edge methods use the current
     * frame header and the direction.
     */
    public final int getLeftBound()
    {
        return this.posX - this.halfWidth;
    }

    public final int getRightBound()
    {
        return this.posX + this.halfWidth;
    }

    public final int getTopBound()
    {
        // Before computeBounds has run there is no top offset, so posY is returned.
        if ( this.topOffsets == null ) return this.posY;
        else return this.posY + this.topOffsets[ this.currentFrame];
    }

    public final int getRightEdge()
    {
        return this.posX + this.getRightOffset();
    }

    public final int getLeftEdge()
    {
        return this.posX + this.getLeftOffset();
    }

    /**
     * The bottom edge adds header byte 2 to posY, and getTop adds byte 4.
     */
    public final int getBottomEdge()
    {
        return this.posY + this.frameData[this.currentFrame][ 2];
    }

    public final int getTop()
    {
        return this.posY + this.frameData[this.currentFrame][ 4];
    }

    /**
     * Any nonzero header byte 1 counts as hitting.
     */
    public final boolean isHitting()
    {
        return ( this.frameData[this.currentFrame][ 1] != 0 );
    }

    /**
     * Facing left mirrors the extent, so header byte 3 negated replaces byte 1. getLeftOffset swaps
     * them the other way.
     */
    public final int getRightOffset()
    {
        final int dir =  ( this.facing != -1 ) ?
            this.facing :
            this.direction;

        if ( dir == sprite_direction_left ) return -this.frameData[this.currentFrame][ 3];
        else return this.frameData[this.currentFrame][ 1];
    }

    public final int getLeftOffset()
    {
        final int dir =  ( this.facing != -1 ) ?
            this.facing :
            this.direction;

        if ( dir == sprite_direction_left ) return -this.frameData[this.currentFrame][ 1];
        else return this.frameData[this.currentFrame][ 3];
    }

    /**
     * Copies frames, position, velocity and start values from a template and raises the template's
     * instance count. The first instance shares the template's animation buffers and so their play
     * state; each later one gets its own copy of every buffer. An index outside spriteTemplates
     * throws IllegalArgumentException before anything but spriteIndex is copied.
     */
    public final void     copyFrom( final Sprite sprite_to_copy )
    {
        this.spriteIndex = sprite_to_copy.spriteIndex;
        // pro jistotu
        if ( this.spriteIndex >= 0 && this.spriteIndex < spriteTemplates.length )
        {
            imageVariant = imageVariant;
            this.frameData = sprite_to_copy.frameData;

            this.active  = sprite_to_copy.active;

            this.posX   = sprite_to_copy.posX;
            this.posY   = sprite_to_copy.posY;
            this.velX   = sprite_to_copy.velX;
            this.velY   = sprite_to_copy.velY;
            this.startX = sprite_to_copy.startX;
            this.startY = sprite_to_copy.startY;

            this.startVelX = sprite_to_copy.startVelX;
            this.startVelY = sprite_to_copy.startVelY;

            this.itemLevel = sprite_to_copy.itemLevel;

            this.maxFrames = sprite_to_copy.maxFrames;

            this.instanceCount = ++spriteTemplates[ this.spriteIndex].instanceCount ;
            if ( this.instanceCount > 1 )
            {
                // každá další instance dostane vlastní kopii animací
                this.animations = new short[ sprite_to_copy.animations.length][];
                for ( int i = 0; i < this.animations.length; i++ )
                {
                    this.animations[i] = new short[ sprite_to_copy.animations[i].length];
                    System.arraycopy(sprite_to_copy.animations[i], 0, this.animations[i], 0, this.animations[i].length);
                }
            }
            else
            {
                this.animations = sprite_to_copy.animations;
            }
        }
        else
        {
            throw new IllegalArgumentException( new StringBuffer().append( "ERROR: sprite index ").append( this.spriteIndex).append( " nenalezen").toString() );
        }
    }

    public Sprite()
    {
    }

    /**
     * copyFrom must come first: init then lets update and draw run, loadVariantImages needs the
     * frames and instance count from copyFrom, and reset needs the animations.
     */
    public Sprite( final int template_index )
    {
        copyFrom( spriteTemplates[ template_index]);
        init();
        loadVariantImages( -1);
        reset();
    }

    /**
     * Draws from the last sprite to the first, so earlier entries end up on top. minX to maxX and
     * minY to maxY is the visible world range, since draw adds the scroll to the position. Mode 1
     * culls by the halfWidth bounds, mode 2 by the frame edges, and mode 3 by posX with a 10-pixel
     * margin and posY with 40 pixels allowed past the bottom; any other mode culls nothing.
     */
    public final static void         drawAll( final Sprite[] sprites, final int scroll_x, final int scroll_y, final int mode )
    {
        final int minX = -scroll_x;
        final int maxX = GameCanvas.screenWidth - scroll_x;
        final int minY = -scroll_y;
        final int maxY = GameCanvas.screenHeight - scroll_y;

        for ( int i = sprites.length-1; i >= 0; i--)
        {
            final Sprite sprite = sprites[i];
            switch ( mode )
            {
                case 1:
                    if ( sprite.getRightBound() < minX ||
                         sprite.getLeftBound() > maxX ||
                         sprite.posY < minY ||
                         sprite.getTopBound() > maxY )
                        continue;
                    break;
                case 2:
                    if ( sprite.getLeftEdge() < minX ||
                         sprite.getRightEdge() > maxX ||
                         sprite.getTop() < minY ||
                         sprite.getBottomEdge() > maxY )
                        continue;
                    break;
                case 3:
                    if ( sprite.posX + 10 < minX ||
                         sprite.posX - 10 > maxX ||
                         sprite.posY < minY ||
                         sprite.posY - 40 > maxY )
                        continue;
                    break;
            }
            sprites[i].draw( scroll_x, scroll_y);
        }
    }

    /**
     * True only when this sprite's halfWidth bounds enclose the other's edges horizontally, this
     * top bound is at or above the other's top, and this posY is at or below the other's bottom
     * edge.
     */
    public final boolean     collides( final Sprite sprite )
    {
        boolean contact = false;

        if ( this.getLeftBound() <= sprite.getLeftEdge()   &&
             this.getRightBound()  >= sprite.getRightEdge()  &&
             this.getTopBound() <= sprite.getTop()         &&
             this.posY      >= sprite.getBottomEdge() )
           {contact = true;}

        return contact;
    }
}
