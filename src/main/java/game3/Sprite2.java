/*
 * Draws and animates sprites built from tile parts, and decides which texture slots stay loaded.
 * Static tables come first: allocTiles and loadTiles fill the per-tile records, and load then
 * reads frames and sequences and computes bounding boxes from those records. Instances copy a
 * template from sprites. addRef and releaseRef add each part's tile to its slot's use count, and
 * flushUnused then drops slots whose count is zero and loads those that are needed. Each tick,
 * update steps the current sequence and moves the offsets, and draw renders every part of the
 * current frame through the slot's palette variant.
 */
package game3;

import javax.microedition.lcdui.Graphics;

// respektuje sloty textur

public final class Sprite2 
{
    /**
     * Index into sequences; -1 means no animation runs.
     */
    public short animId = -1;
    /**
     * seqPos points at the next sequence value and is -1 once a limited loop has finished;
     * frameDelay counts the calls left for the current step, and loopCount counts completed
     * passes.
     */
    private short seqPos = -1, frameDelay, loopCount;
    
    private short[] bounds;
    private short[][] sequences;
    private byte[][] frames;
    
    public int offsetX, offsetY, index;
    private byte variantIndex = -1;
    /**
     * Index into frames of the frame drawn now.
     */
    private short frameVariant = 0;
    
    public byte paletteIndex;
    public byte mirrored = 0;
    public boolean visible = true;    
    
    static Sprite2[] sprites;
    /**
     * Each entry stays 0 or 1, because addRef increments only from 0.
     */
    private static int[] refCounts;     // pocet odkazu na dany sprite
    
    /**
     * A slot's palette variants sit at the indices following it, and draw picks tiles[slot +
     * palette].
     */
    private static GameImage[] tiles;  // indexovane podle texturového slotu
    /**
     * Low seven bits give the slot's variant count, read by draw and flushUnused.
     */
    private static byte [] tileSizes;
    /**
     * Set by loadTiles for each slot that any tile names.
     */
    private static boolean[] tileUsed;
    
    private static int[] tileUseCounts;              // pocty pouziti jednotlivych slotu
    /**
     * Tile n's record starts at n*5.
     */
    private static byte[] tileData;               // 5 bajtu na tile: srcX, srcY, sirka, vyska, index slotu
          

    public Sprite2() { }
    
    /**
     * The frames, sequences and bounds arrays are shared with the template, not copied, so changes
     * to their contents reach every copy.
     */
    public Sprite2(int index)
    {
        Sprite2 template = sprites[index];
        
        this.index = template.index;
        sequences = template.sequences;
        frames = template.frames;
        bounds = template.bounds;
        offsetX = template.offsetX;
        offsetY = template.offsetY;
        visible = template.visible;
        variantIndex = template.variantIndex;
        paletteIndex = template.paletteIndex;
        mirrored = template.mirrored;
        frameVariant = template.frameVariant;
        animId = template.animId;
        seqPos = template.seqPos;
        frameDelay = template.frameDelay;
        loopCount = template.loopCount;
    }
      
    
    // metody instancni
        
    public final void draw(int drawX, int drawY)
    {
        if (visible == false || frameVariant == -1)
            return;            

        drawX += offsetX;
        drawY += offsetY;
        
        // vykresluje sprite svoji aktualni animacni fazi na zadanou pozici

        boolean flip = false;
        final boolean mir = mirrored != 0;
        final byte[] frame = frames[frameVariant];
        int flip_x = 0;
        
        // Parts are mirrored only when the frame's low two flag bits equal 2 and mirrored is
        // non-zero.
        int flags = frame[0] & 3;        
        if (flags == 2 && mir)
        {
            flip = true;
            flip_x = 2;
        }         
        
        GraphicsContext graphics = MenuUtils.getGraphics();     
        
        for (int j = 5; j < frame.length;)
        {
            // Each part is 4 bytes after the 5-byte header: signed x, signed y, then a big-endian
            // tile number whose record supplies the source rectangle and slot.
            int intX = (int)frame[j++];
            int intY = (int)frame[j++];
            
            // get data from texture slot info
            int infoOff = (((frame[j++] & 0xff) << 8) | (frame[j++] & 0xff)) * 5;
            
            int srcX = tileData[infoOff++] & 0xff;
            int srcY = tileData[infoOff++] & 0xff;
            int width = tileData[infoOff++] & 0xff;
            int height = tileData[infoOff++] & 0xff;
            int slotIndex = tileData[infoOff] & 0xff;
            
            byte transData = tileSizes[slotIndex];
            // Example: with a variant count of 3, paletteIndex 2 draws tiles[slot+2], while
            // paletteIndex 5 falls back to tiles[slot].
            byte transIndex = this.paletteIndex >= (transData & 0x7F) ? (byte)0 : this.paletteIndex;

            GameImage texture = null;
            texture = tiles[slotIndex + transIndex];
                
            // Reflects the part about the sprite origin: x=4 with width 10 becomes -14, so the
            // part covers -14..-4 instead of 4..14.
            if (flip)
                intX = -intX - width;
            
            graphics.drawRegion(texture, srcX, srcY, width, height, flip_x, intX + drawX, intY + drawY, Graphics.TOP | Graphics.LEFT);
        }
    }
        
    public final void update()
    {
        if (animId == -1 || seqPos == -1)
            return;
        
        short[] seq = sequences[animId];

        if (seq == null)
            return;

        // A step with delay d stays current for d calls, and a step with delay 0 is replaced
        // within the same call. Example: setAnimation leaves frameDelay 0, so the first update
        // loads step one; with delay 2 it stays for that call and the next.
        while (--frameDelay == -1)
        {
            // fraze skoncila, hledat dalsi
            if (seqPos == seq.length)
            {
                // seq[1] caps the passes when positive, and a value of 0 or less loops forever.
                // With seq[1]=2 the first end gives loopCount 1 and restarts, the second gives 2
                // and stops, then applyAction receives seq[2].
                if (++loopCount >= seq[1] && seq[1] > 0)
                {
                    // posledni slucka dosahla opakovani

                    seqPos = -1;

                    GameScreen screen = FlowController.screen;
                    if (screen != null)
                        GameScreen.applyAction(this, animId, seq[2]);

                    return;
                }
                // frameDelay 0 makes the loop condition drop to -1 again, so the first step is
                // read at once.
                seqPos = 3;
                frameDelay = 0;
                continue;
            }

            // Steps are delay, moveX, moveY, frame, or just delay and frame when the type is 4.
            frameDelay = seq[seqPos++];
            
            if (seq[0] != 4)
            {
                // posun x, y se aplikuje az po nalezeni framu
                seqPos += 2;
            }
            
            frameVariant = seq[seqPos++];
        }

        // posunout souradnice
        
        if (seq[0] != 4)
        {
            short moveX, moveY;           
            
            // The current step's move is added on every call, so a step with delay 2 and moveX 3
            // shifts offsetX by 6 in total.
            moveX = seq[seqPos - 3];
            moveY = seq[seqPos - 2];
            
            offsetX += moveX;
            offsetY += moveY;       
        }
    }
    
    public final void setAnimation(int index)
    {            
        animId = (short)index;
        seqPos = 3;
        frameDelay = 0;
        loopCount = 0;
    }

    public final int getSequenceCount()
    {
        return sequences.length;
    }    
    
    public final int getWidth()
    {
        if (frameVariant >= frames.length)
        {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(frameVariant).toString();
            return 0;
        }
        // The frame header keeps width at byte 2 and height at byte 4, both read as unsigned.
        return this.frames[frameVariant][2] & 0xff;
    }

    public final int getHeight()
    {
        if (frameVariant >= frames.length)
        {
            new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(frameVariant).toString();
            return 0;
        }
        return this.frames[frameVariant][4] & 0xff;
    }    

       
    // staticke metody
    
    public static void allocTiles(int count)
    {
        // loadTiles writes into tileUsed, so this must run first.
        tiles = new GameImage[count];
        tileUsed = new boolean[count];
        tileUseCounts = new int[count];
        tileSizes = new byte[count];
    }    
       
    public static void allocSprites(int count)
    {
        sprites = new Sprite2[count];        
        refCounts = new int[count];
    } 
    
    public final void load(SafeDataReader srd)
    {        
        // Header values that are read and discarded.
        srd.readShort(); srd.readShort();
        srd.readLong();
                
        // nacitani framu

        int i;
        short count = srd.readShort();
        frames = new byte[count][];
        byte[] frame;
        
        for (i = 0; i < count; i++)
        {
            // The stored count is the number of parts; readFully fills the 5-byte header and 4
            // bytes per part.
            frame = new byte[5 + (srd.readShort() << 2)];
            srd.readFully(frame);
            frames[i] = frame;
        }
        
        // nacitani sekvenci
        
        int a;
        byte type;
        byte[] bytes;
        sequences = new short[srd.readShort()][];
        short[] seq;
        
        for (i = 0; i < sequences.length; i++)
        {
            count = srd.readShort();
            type = srd.readByte();      
                        
            // Three header values, then 2 or 4 shorts per step, matching the stride that update
            // walks.
            seq = new short[3 + (count * (type == 4 ? 2 : 4))];
            
            seq[0] = (short)type;
            seq[1] = (short)srd.readByte();
            seq[2] = (short)srd.readByte();

            for (a = 3; a < seq.length; a++) 
                seq[a] = srd.readShort();

            sequences[i] = seq; 
        }          
           
        // vypocet bounding boxu
        
        int minX, minY, maxX, maxY, sx, sy;
        int width = 0;
        int height;
        int tileOffset;

        final Sprite2 obj = this;
        final int frameCount = frames.length;
        final short[] box = new short[frameCount * 4];
        int boxPos = 0;        
        
        for (a = 0; a < frameCount; a++)
        {
            // A frame with no parts keeps these extremes, which the short casts below turn into a
            // box of (-1,-1,1,1).
            minX = minY = Integer.MAX_VALUE;
            maxX = maxY = -2147483647;
            
            bytes = obj.frames[a];

            for (i = 5; i < bytes.length; i += 4)
            {
                sx = (int)bytes[i];
                sy = (int)bytes[i + 1];                
                tileOffset = ((bytes[i + 2] & 0xff) << 8) | (bytes[i + 3] & 0xff);
                tileOffset *= 5;
                
                // Reads tileData, so loadTiles must have run before load.
                width = tileData[tileOffset + 2] & 0xff;
                height = tileData[tileOffset + 3] & 0xff;

                minX = Math.min(minX, sx);
                minY = Math.min(minY, sy);
                maxX = Math.max(maxX, sx + width);
                maxY = Math.max(maxY, sy + height);
            }

            // Four shorts per frame: minX, minY, then maxX and maxY, which are x+width and
            // y+height and so lie one past the last covered pixel.
            box[boxPos++] = (short)minX;
            box[boxPos++] = (short)minY;
            box[boxPos++] = (short)maxX;
            box[boxPos++] = (short)maxY;
        }
        
        obj.bounds = box;        
    }    
    
    /**
     * Each group of tiles shares one slot index. Every tile stores srcX, srcY, width and height
     * from the stream, plus the slot byte added here. allocTiles must run first.
     */
    public static void loadTiles(SafeDataReader srd)
    {        
        short count = srd.readShort();
        tileData = new byte[count * 5];
        short formatCount = srd.readShort();                  
        short tileCount;
        
        int offset = 0;  
        int slotIndex;
        
        for (int a = formatCount; a > 0; a--)
        {
            tileCount = srd.readShort();
            slotIndex = srd.readUnsignedByte();
                
            for (int b = tileCount; b > 0; b--)
            {
                srd.readFully(tileData, offset, 4);
                offset += 4;
                // The fifth byte of each record is the group's slot, which later code uses to find
                // the slot's use count and texture.
                tileData[offset++] = (byte)slotIndex;
                tileUsed[slotIndex] = true;
            }
        }                   
    }
        
    // pokud je sprite neaktivni, aktivuje jej
    
    public static void addRef(int spriteIndex)
    {
        // Calls do not nest: repeated addRef calls on an active sprite change nothing, and a
        // single releaseRef deactivates it.
        if (refCounts[spriteIndex] == 0)
        {
            refCounts[spriteIndex]++;   
            
            sprites[spriteIndex].updateUseCounts(1);
        }
    }

    // pokud uz je sprite nepotrebny, deaktivuje jej

    public static void releaseRef(int spriteIndex)
    {
        // Indices past the table are ignored here, but addRef has no such check.
        if (spriteIndex >= sprites.length)
            return;

        if (refCounts[spriteIndex] > 0)
        {
            refCounts[spriteIndex]--;        
        
            sprites[spriteIndex].updateUseCounts(-1);
        }
    }    
        
    private void updateUseCounts(int change)
    {
        // aktualizuje pocet pouziti jednotlivych slotu
        // change je pricteno k pouzitim slotu, ktere jsou pouzity ve vsech framech sprite

        for (int i = 0; i < frames.length; i++)
        {
            byte[] frame = this.frames[i]; 
            int offset = 5;

            while (offset < frame.length)
            {
                // Skips the part's x and y bytes to reach its tile number.
                offset += 2;
                int highByte = (short)((short)(frame[offset++] & 0xff) << 8);
                int tileIndex = (short)(frame[offset++] & 0xff) | highByte;
                int slotIndex = tileData[(tileIndex * 5) + 4] & 0xff;
                // A slot used by k parts across all frames changes by k*change.
                tileUseCounts[slotIndex] += change;
            }
        }
    }    
    
    // zahodi grafiku jejiz pouziti nabylo nuly a nacte tu ktera ma nenulovy pocet pouziti
    
    public static void flushUnused()
    {
        final int size = tileUseCounts.length;

        byte variantCount;

        // smycka pro smazani tech co nejsou pouzity
        for (int i = 0; i < size; i++)
        {            
            // pokud je pouziti tohoto indexu nulove a je nacteno, smaze
            if (tileUsed[i] && tileUseCounts[i] == 0 && tiles[i] != null)
            {
                tiles[i] = null;
                // Clears the slot and the variant images stored at the indices after it, then
                // resets its size byte so draw sees no variants.
                variantCount = (byte)(tileSizes[i] & 0x7F);
                tileSizes[i] = 0;

                for (int a = 0; a < variantCount; a++)
                {
                    tiles[i + a] = null;
                }
            }
        }

        // smycka pro nacteni potrebnych
        
        int count = 0;
        for (int i = 0; i < size; i++)
        {
            // Loads only slots that loadTiles marked, that have a positive count and that are not
            // yet loaded.
            if (!tileUsed[i] || tileUseCounts[i] <= 0 || tiles[i] != null)
            {
                continue;   // no load
            }

            // chybi grafika, ktera ma byt vykreslena - nacte ji

            SafeDataReader srd = MenuUtils.openResourceStream("/s" + i);
            Dialog.readImageEntry(srd, tiles, tileSizes, i, -1);
            srd.close();

            // (++count & 3) is 0 after the 4th, 8th, 12th load, so FlowController.tickActive runs
            // once every four loads.
            if ((++count & 3) == 0)
            {
                // po kazdych ctyrech nactenych
                FlowController.tickActive();
            }
        }
    }
     
}
