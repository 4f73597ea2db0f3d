package game2;

public final class RequestSigner
{
    public static String appKey = null;

    public static long installTime = 0;        // 16 hex cisel
    public static int sessionId = 0;          // 8  hex cisel
    public static int token = 0;          // 8  hex cisel

    private static long randomState = System.currentTimeMillis();

    /**
     * Sestavi podepsany dotaz.
     *
     * @param   requestId   cislo pozadavku
     * @param   lang     jazyk
     * @return  <b>key</b>=<b>token</b>&l=<b>lang</b>&s=<b>signature</b>
     */
    public final static String buildSignedQuery( final int requestId, final String lang)
    {
        String      token;
        int         key;
        String      data;
        StringBuffer    sb;

        token = generateToken();
        key = computeKey( token);
        data = computeSignature( requestId, key);

        sb = new StringBuffer();
        sb.append( appKey);
        sb.append( "=");
        sb.append( token);
        sb.append( "&l=");
        sb.append( lang);
        sb.append( "&s=");
        sb.append( data);

        data = sb.toString();
        sb = null;

        return data;
    }

    /**
     * Spocita klic z tokenu a hodnoty GID.
     */
    private static int computeKey( final String token)
    {
        int     increment;
        int     key;
        int     value;
        int     multiplier;

        key = 0;
        multiplier = 0;
        // Shifts in one nibble per hex digit. In an int only the last 7 nibbles survive the final
        // shift, and any other character counts as 15.
        for ( int j = 0; j < 16 && j < token.length(); j++ )
        {
            value = "0123456789abcdef".indexOf( token.charAt( j));
            key = (key | (value & 0x0f)) <<4;
        }

        key += 19760418;
        if ( key == 0 )
           key = 19760418;
        multiplier = ((key * key) * 3) + key;
        increment = ((key * key) * 7) + key;

        // The mixing loop runs GID times. A key with no "GID=" skips the loop.
        value = parseGid( appKey);
        for ( int j = 0; j < value; j++)
        {
            key = (key*multiplier) + increment;
            key = key >> 4;
        }

        return key;
    }

    private static int parseGid( final String dataString)
    {
        int     start;
        int     end;

        start = dataString.indexOf( "GID=");
        if ( start < 0 )
           return 0;
        else
        {
            start += 4;
            end = dataString.indexOf( "&", start);
            if ( end < 0 )
               end = dataString.length();

            // The value runs to the next '&' or to the end of the string. A value that is not
            // numeric throws NumberFormatException.
            return Integer.parseInt( dataString.substring( start, end));
        }
    }

    /**
     * Vygeneruje podpis zpravy (kontrolni data)
     *
     * @param   requestId   cislo zpravy
     * @param   key   klic
     * @return  kontrolni soucet (2 hex. cifry) nasledovany hodnotou
     *          cisla zpravy xorovaneho klicem v hex. tvaru
     */
    private static String computeSignature( final int requestId, int key)
    {
        int     checksum;

        key ^= requestId;
        // Checksum byte = (256 - byte sum of key) & 0xff, so the byte sum plus the checksum is 0 mod
        // 256. For 0x01020304 the sum is 10 and the checksum is f6.
        checksum = 256 - ((key & 0xff) + (key >> 8 & 0xff) + (key >> 16 & 0xff) + (key >> 24 & 0xff) & 0xff) & 0xff;

        StringBuffer    sb;
        String          s;

        sb = new StringBuffer();
        s =  Integer.toHexString( checksum);
        // Pads a single-digit checksum to two characters.
        if ( s.length() != 2 )
           sb.append( '0');
        sb.append( s);

        // Not padded. A negative value prints as 8 digits of two's complement.
        sb.append( Integer.toHexString( key));

        s = sb.toString();
        sb = null;
        return s;
    }

    /**
     * Vrati string reprezentaci aktualniho (globalniho) tokenu
     * jako 32 hex. cifer.
     *
     * @return  token ve stringove podobe
     */
    private static String generateToken()
    {
        char[]  chars;

        chars = new char[32];
        writeHex( chars, 0,  16,   installTime);
        writeHex( chars, 16, 8,    sessionId);
        writeHex( chars, 24, 8,    token);
        return new String( chars);
    }

    private static void writeHex( final char[] chars, int offset, int digits, final long value)
    {
        for ( int digit, i = digits-1; i >= 0; i--)
        {
            // Writes the low `digits` nibbles of value, most significant first.
            digit = (int)(value >>> (i*4)) & 0x0f;
            chars[offset++] = "0123456789abcdef".charAt( digit);
        }
    }

    /**
     * Vrati n-bitove kladne cele cislo.
     */
    public final static int nextRandom( final int n )
    {
        final long mask = 0x0000FFFFFFFFFFFFL;
        // Uses the same multiplier, increment and 48-bit mask as java.util.Random.
        randomState = ((25214903917L * randomState) + 11L) & mask;
        // The top n of the 48 bits are returned, and the result is non-negative only for n up to
        // 31.
        return (int)(randomState >>> (48 - n));
    }
}
