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
     * @param   intReq   cislo pozadavku
     * @param   lang     jazyk
     * @return  <b>key</b>=<b>token</b>&l=<b>lang</b>&s=<b>signature</b>
     */
    public final static String buildSignedQuery( final int intReq, final String lang)
    {
        String      token;
        int         key;
        String      data;
        StringBuffer    sb;

        token = generateToken();
        key = computeKey( token);
        data = computeSignature( intReq, key);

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
        int     i;
        int     l;
        int     t;
        int     k;

        l = 0;
        k = 0;
        // Shifts in one nibble per hex digit. In an int only the last 7 nibbles survive the final
        // shift, and any other character counts as 15.
        for ( int j = 0; j < 16 && j < token.length(); j++ )
        {
            t = "0123456789abcdef".indexOf( token.charAt( j));
            l = (l | (t & 0x0f)) <<4;
        }

        l += 19760418;
        if ( l == 0 )
           l = 19760418;
        k = ((l * l) * 3) + l;
        i = ((l * l) * 7) + l;

        // The mixing loop runs GID times. A key with no "GID=" skips the loop.
        t = parseGid( appKey);
        for ( int j = 0; j < t; j++)
        {
            l = (l*k) + i;
            l = l >> 4;
        }

        return l;
    }

    private static int parseGid( final String dataString)
    {
        int     j;
        int     k;

        j = dataString.indexOf( "GID=");
        if ( j < 0 )
           return 0;
        else
        {
            j += 4;
            k = dataString.indexOf( "&", j);
            if ( k < 0 )
               k = dataString.length();

            // The value runs to the next '&' or to the end of the string. A value that is not
            // numeric throws NumberFormatException.
            return (int)Integer.parseInt( dataString.substring( j, k));
        }
    }

    /**
     * Vygeneruje podpis zpravy (kontrolni data)
     *
     * @param   i   cislo zpravy
     * @param   j   klic
     * @return  kontrolni soucet (2 hex. cifry) nasledovany hodnotou
     *          cisla zpravy xorovaneho klicem v hex. tvaru
     */
    private static String computeSignature( final int i, int j)
    {
        int     k;

        j ^= i;
        // Checksum byte = (256 - byte sum of j) & 0xff, so the byte sum plus the checksum is 0 mod
        // 256. For 0x01020304 the sum is 10 and the checksum is f6.
        k = 256 - ((j & 0xff) + (j >> 8 & 0xff) + (j >> 16 & 0xff) + (j >> 24 & 0xff) & 0xff) & 0xff;

        StringBuffer    sb;
        String          s;

        sb = new StringBuffer();
        s =  Integer.toHexString( k);
        // Pads a single-digit checksum to two characters.
        if ( s.length() != 2 )
           sb.append( '0');
        sb.append( s);

        // Not padded. A negative value prints as 8 digits of two's complement.
        sb.append( Integer.toHexString( j));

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
        char[]  ca;

        ca = new char[32];
        writeHex( ca, 0,  16,   installTime);
        writeHex( ca, 16, 8,    sessionId);
        writeHex( ca, 24, 8,    token);
        return new String( ca);
    }

    private static void writeHex( final char[] ca, int o, int l, final long t)
    {
        for ( int digit, i = l-1; i >= 0; i--)
        {
            // Writes the lowest l nibbles of t, most significant first.
            digit = (int)(t >>> (i*4)) & 0x0f;
            ca[o++] = "0123456789abcdef".charAt( digit);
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
