/*
 * Reads and writes big-endian primitives and length-prefixed strings in a byte array, moving one
 * shared cursor. Each accessor advances offset by the bytes it touches, so reads and writes on the
 * same buffer move the same position. Strings carry a 2-byte count of encoded bytes followed by
 * one to three bytes per char. No bounds are checked here, so running past the array throws the
 * standard index exception.
 */
package game3;

public final class ByteStream
{
    /**
     * Shared by reads and writes; setBuffer resets it to 0.
     */
    private int offset;
    private byte[] buffer;
      
    
    /**
     * Reading and writing restart at index 0 of data.
     */
    public final void setBuffer(byte[] data, int off, int len)
    {
        buffer = data;
        offset = 0;
    }
    
    public final int getOffset()
    {
        return offset;
    }
    
            
    // cteni primitivnich typu a stringu
    
    public final byte readByte() { return buffer[offset++]; }    
    public final int readUnsignedByte() { return buffer[offset++] & 0xff; }
    /**
     * High byte first: 0x12, 0x34 give 0x1234, and the short cast turns 0xFF, 0xFE into -2.
     */
    public final short readShort() { return (short)(((buffer[offset++] & 0xff) << 8) | (buffer[offset++] & 0xff)); }
    /**
     * Java evaluates operands left to right, so the four offset++ reads happen in byte order.
     */
    public final int readInt() { return ((buffer[offset++] & 0xff) << 24) | ((buffer[offset++] & 0xff) << 16) | ((buffer[offset++] & 0xff) << 8) | (buffer[offset++] & 0xff); }
    
    public final long readLong()
    { 
        // Each byte is widened to long before shifting, because an int shift takes its distance
        // modulo 32 and would fold the upper bytes onto the lower ones.
        return (long)(buffer[offset++] & 0xff) << 56 | (long)(buffer[offset++] & 0xff) << 48
                | (long)(buffer[offset++] & 0xff) << 40 | (long)(buffer[offset++] & 0xff) << 32
                | (long)(buffer[offset++] & 0xff) << 24 | (long)(buffer[offset++] & 0xff) << 16
                | (long)(buffer[offset++] & 0xff) << 8 | buffer[offset++] & 0xff;

    }     
        
    public final String readString()
    {
        int len;
        // The prefix counts encoded bytes, not chars.
        if ((len = ((buffer[offset++] & 0xff) << 8) | (buffer[offset++] & 0xff)) == 0)     // delka je ve 2 bajtech
            return "";
        
        final int end = offset + len;
        int off, chlen, b;
        
        // vypocet pozadovane velikosti vysledneho pole
        
        off = offset;
        chlen = 0;        
        // Sizing pass: each lead byte adds one char; high nibble 12 or 13 skips one continuation
        // byte and 14 skips two, so the array matches the decoded length.
        while (off < end)
        {
            chlen++;
            switch ((b = buffer[off++] & 0xff) >> 4)
            {
                case 12: 
                case 13:
                    off++;
                    break;
                case 14: 
                    off += 2; 
                    break;
            }
        }
        
        // dekodovani UTF-8
        
        char[] data = new char[chlen];
        chlen = 0;
        
        int lead, second;
        
        while (offset < end)
        {
            if (((b = buffer[offset++] & 0xff) >> 4) <= 7)
                data[chlen++] = (char)b;    // 0xxx xxxx
            else if ((b >> 4) == 12 || (b >> 4) == 13)
            {
                // 110x xxxx   10xx xxxx
                lead = b & 0x1F; second = buffer[offset++];
                data[chlen++] = (char)((lead << 6) | (second & 0x3F));
            }
            else if ((b >> 4) == 14)
            {
                // 1110 xxxx  10xx xxxx  10xx xxxx
                lead = b & 0xF; second = buffer[offset++];
                int third = buffer[offset++];
                data[chlen++] = (char)((lead << 12) | ((second & 0x3F) << 6) | (third & 0x3F));
            }
        }        
        
        return new String(data);
    }     
    
    // cilove pole se plni vzdy od zacatku
    public final void readBytes(byte[] dst, int pos, int len)
    {
        MenuUtils.copyArray(buffer, offset, dst, 0, len);
        // The cursor moves by len whatever pos is.
        offset += len;
    }
    
    
    // zapis primitivnich typu a stringu
    
    public final void writeByte(int v)
    {
        buffer[offset++] = (byte)v;
    }   
            
    public final void writeShort(int v)
    {
        buffer[offset++] = (byte)(v >>> 8);
        buffer[offset++] = (byte)v;
    }        
    
    public final void writeInt(int v)
    {
        buffer[offset++] = (byte)(v >>> 24);
        buffer[offset++] = (byte)(v >>> 16);
        buffer[offset++] = (byte)(v >>> 8);
        buffer[offset++] = (byte)(v);
    }        
    
    public final void writeLong(long v)
    {
        buffer[offset++] = (byte)((v >>> 56) & 0xff);
        buffer[offset++] = (byte)((v >>> 48) & 0xff);
        buffer[offset++] = (byte)((v >>> 40) & 0xff);
        buffer[offset++] = (byte)((v >>> 32) & 0xff);
        buffer[offset++] = (byte)((v >>> 24) & 0xff);
        buffer[offset++] = (byte)((v >>> 16) & 0xff);
        buffer[offset++] = (byte)((v >>> 8) & 0xff);
        buffer[offset++] = (byte)(v & 0xff);
    }
    
    public final void writeString(String str)
    {
        // A null string is written as length 0, which readString returns as "".
        if (str == null)
        {
            writeShort(0);
            return;
        }
        
        final int len = str.length();
        
        // provede konverzi na utf-8
                
        int ch;
        int utflen = 0;
        
        for (int i = 0; i < len; i++) 
        {
            // Char 0 takes the two-byte form, so the output holds no zero byte; chars above 0x7FF,
            // surrogates included, take three bytes.
            if ((ch = str.charAt(i)) >= 0x01 && ch <= 0x7F)
                utflen++;
            else if (ch == 0x00 || (ch >= 0x80 && ch <= 0x7FF))
            	utflen += 2;
            else
            	utflen += 3;
        }   
        // writeShort stores only the low 16 bits of utflen, which is what readString reads back as
        // the byte count.
        writeShort(utflen);
        
        for (int i = 0; i < len; i++) 
        {
            // Example: 'é' (0xE9) writes 0xC0|(0xE9>>6) = 0xC3, then 0x80|(0xE9&0x3F) = 0xA9.
            if ((ch = str.charAt(i)) >= 0x01 && ch <= 0x7F)
            {
                // jeden byte
                buffer[offset++] = (byte)ch;
            } 
            else if (ch == 0x00 || (ch >= 0x80 && ch <= 0x7FF))
            {
               // dva byty
               buffer[offset++] = (byte)(0xC0 | (0x1F & (ch >> 6)));
               buffer[offset++] = (byte)(0x80 | (0x3F & ch));
            } 
            else 
            {
               // tri byty
               buffer[offset++] = (byte)(0xE0 | (0x0F & (ch >> 12)));
               buffer[offset++] = (byte)(0x80 | (0x3F & (ch >> 6)));
               buffer[offset++] = (byte)(0x80 | (0x3F & ch));
            }
        }     
    }
    
    // zdrojove pole se cte vzdy od zacatku
    public final void writeBytes(byte[] src, int pos, int len)
    {
        // The cursor moves by len whatever pos is.
        MenuUtils.copyArray(src, 0, buffer, offset, len);
        offset += len;
    }
    
}
