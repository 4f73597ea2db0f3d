/*
 * Builds a query string of the form appName=<32 hex digits>&l=<language>&s=<signature>. The 32
 * digits encode sessionId, requestNonce and deviceCode. A checksum is derived from the session
 * digits and, optionally, mixed by a GID value inside appName; it is XORed with the score. The
 * signature is a two-digit check byte followed by that combined value in hex. All static fields
 * must be set first, and appName must not be null.
 */
package game3;

public final class UrlSigner {
    public static long sessionId;
    public static int requestNonce;
    public static int deviceCode;
    public static String appName;

    public static String buildSignedQuery(int score, String languageCode) {
        // 32 characters hold 16 digits for sessionId plus 8 each for requestNonce and deviceCode.
        char[] queryBuffer = new char[32];
        int offset = 0;
        writeHex(queryBuffer, offset, 16, sessionId);
        offset += 16;
        writeHex(queryBuffer, offset, 8, requestNonce);
        offset += 8;
        writeHex(queryBuffer, offset, 8, deviceCode);

        String query = new String(queryBuffer);
        int checksum = computeChecksum(query);
        int combined = score ^ checksum;

        // Check byte: the four bytes of the combined value plus this byte sum to zero mod 256.
        int sum = 0;
        // For example, combined 0x01020304 gives sum 10 and signatureByte 246, which is written as
        // "f6".
        sum = (sum + (combined & 255)) & 255;
        sum = (sum + ((combined >> 8) & 255)) & 255;
        sum = (sum + ((combined >> 16) & 255)) & 255;
        // The unsigned shift keeps the top byte in the range 0 to 255 even for a negative combined
        // value.
        sum = (sum + (combined >>> 24)) & 255;
        int signatureByte = (256 - sum) & 255;

        StringBuffer sigBuf = new StringBuffer();
        String sigHex = Dialog.toRadixString(signatureByte, 16);
        // A single-digit check byte gets a leading zero so it always takes two characters.
        if (sigHex.length() != 2) {
            sigBuf.append('0');
        }
        sigBuf.append(sigHex);
        sigBuf.append(Dialog.toRadixString(combined, 16));
        String signature = sigBuf.toString();

        StringBuffer result = new StringBuffer();
        result.append(appName);
        result.append("=");
        result.append(query);
        result.append("&l=");
        result.append(languageCode);
        result.append("&s=");
        result.append(signature);
        return result.toString();
    }

    private static int computeChecksum(String value) {
        long acc = 0;
        for (int n = 0; n < value.length() && n < 16; n++) {
            // Each digit goes into the low nibble and is then shifted up, so the final value ends
            // in a zero nibble. For example, sessionId 1 gives acc 0x10.
            acc = (acc | 15 & "0123456789abcdef".indexOf(value.charAt(n))) << 4;
        }
        int initial = (int) acc + 19760418;
        // A zero seed is replaced so the mixing below never starts from zero.
        if (0 == initial) {
            initial = 19760418;
        }

        String name = appName;
        int cut = name.indexOf("GID=");
        if (cut >= 0) {
            int begin = cut + 4;
            int end = name.indexOf("&", begin);
            if (end < 0) {
                end = name.length();
            }
            // The GID value is the number of mixing rounds.
            int mul = initial * initial * 3 + initial;
            int add = initial * initial * 7 + initial;
            // The GID value runs to the next & or to the end, and it must parse as an integer or
            // parseInt throws.
            for (int n = Integer.parseInt(name.substring(begin, end)); n > 0; n--) {
                // int arithmetic wraps on overflow, and >> keeps the sign.
                initial = (initial * mul + add) >> 4;
            }
        }
        return initial;
    }

    private static void writeHex(char[] buffer, int offset, int digits, long value) {
        for (int i = digits - 1; i >= 0; i--) {
            // The most significant nibble is written first. For example, 8 digits of 255 give
            // "000000ff".
            buffer[offset++] = "0123456789abcdef".charAt((int) (value >>> i * 4) & 15);
        }
    }
}
