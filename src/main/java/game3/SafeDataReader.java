/*
 * Wraps a DataInputStream so that no read throws. Each read catches any exception, sets the failed
 * flag and returns 0, false or an empty string. Callers can therefore read a whole record and then
 * check hasFailed once.
 */
package game3;

import java.io.DataInputStream;

public final class SafeDataReader {
    private DataInputStream input;
    /**
     * Sticky: once set it is never cleared, so one failed read marks every later result as
     * unreliable.
     */
    private boolean failed;

    protected SafeDataReader(DataInputStream source) {
        input = source;
    }

    public final void close() {
        try {
            input.close();
        } catch (Exception e) {
        }
        // After close, any further read fails on the null stream, so it sets failed and returns
        // the default value.
        input = null;
    }

    public final boolean hasFailed() {
        return failed;
    }

    public final boolean readBoolean() {
        try {
            return input.readBoolean();
        } catch (Exception e) {
            failed = true;
            return false;
        }
    }

    public final byte readByte() {
        try {
            return input.readByte();
        } catch (Exception e) {
            failed = true;
            return 0;
        }
    }

    public final int readUnsignedByte() {
        try {
            return input.readUnsignedByte();
        } catch (Exception e) {
            failed = true;
            return 0;
        }
    }

    public final short readShort() {
        try {
            return input.readShort();
        } catch (Exception e) {
            failed = true;
            return 0;
        }
    }

    public final int readUnsignedShort() {
        try {
            return input.readUnsignedShort();
        } catch (Exception e) {
            failed = true;
            return 0;
        }
    }

    public final int readInt() {
        try {
            return input.readInt();
        } catch (Exception e) {
            failed = true;
            return 0;
        }
    }

    public final long readLong() {
        try {
            return input.readLong();
        } catch (Exception e) {
            failed = true;
            return 0;
        }
    }

    public final void readFully(byte[] buffer, int offset, int length) {
        try {
            input.readFully(buffer, offset, length);
        } catch (Exception e) {
            // On failure the buffer may be partly filled, and its contents should not be used.
            failed = true;
        }
    }

    public final void readFully(byte[] buffer) {
        // The buffer must not be null, because its length is read outside the guarded call.
        readFully(buffer, 0, buffer.length);
    }

    public final String readUTF() {
        try {
            return input.readUTF();
        } catch (Exception e) {
            failed = true;
            return "";
        }
    }
}
