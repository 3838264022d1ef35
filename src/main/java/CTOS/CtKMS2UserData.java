/*
 * Reads and writes a device user-data area through two framed commands, 15 for write and 16 for
 * read. Each frame carries a shared flag, a four-byte position and a two-byte length.
 */
package CTOS;

import java.nio.ByteBuffer;

public class CtKMS2UserData extends CtKMS2Object {
    private byte[] buildWriteCommand(boolean isShared, int position, byte[] inBuf) {
        // Nine header bytes: command (2), flag (1), position (4) and length (2). Twenty data bytes
        // give a 29-byte frame, and a null inBuf fails on its length.
        ByteBuffer buf = ByteBuffer.allocate(inBuf.length + 9);
        buf.put(intToBytes2(15));
        buf.put(isShared ? (byte) 1 : 0);
        buf.put(intToBytes4(position));
        buf.put(intToBytes2(inBuf.length));
        buf.put(inBuf);
        return buf.array();
    }

    private byte[] buildReadCommand(boolean isShared, int position, int length) {
        ByteBuffer buf = ByteBuffer.allocate(9);
        buf.put(intToBytes2(16));
        buf.put(isShared ? (byte) 1 : 0);
        buf.put(intToBytes4(position));
        buf.put(intToBytes2(length));
        return buf.array();
    }

    public final void write(boolean isShared, int position, byte[] inBuf) throws CtKMS2Exception {
        // Write expects no data back, so it uses send rather than transceive.
        send(buildWriteCommand(isShared, position, inBuf));
    }

    public final byte[] read(boolean isShared, int position, int length) throws CtKMS2Exception {
        // Negative lengths are refused before any frame is built; the length is also passed as
        // transceive's second argument.
        if (length < 0) {
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        }
        return transceive(buildReadCommand(isShared, position, length), length);
    }
}
