/*
 * Writes a key block into the key store for the selected slot. With a newer dispatch version it
 * sends one framed command; otherwise it passes a subclass-built block to KMS2API. Callers set the
 * block and optionally a location before writeKey, and blockFormat, set by subclasses, picks the
 * command code or API method.
 */
package CTOS;

import java.nio.ByteBuffer;

abstract class CtKMS2InjectionKey extends CtKMS2Key {
    protected int blockFormat = 0;
    protected int locationKeySet = -1;
    /**
     * Stays -1 until setKeyLocation; even then it is encoded as two bytes in the frame.
     */
    protected int locationKeyIndex = -1;
    protected byte[] keyBlock = new byte[0];

    abstract byte[] buildKeyBlock();

    /**
     * Layout: a zero byte, keySet, keyIndex, location set, location index, block length, then the
     * block. That is 11 extra bytes, so a 96-byte block makes 107 bytes. The order differs from
     * CtKMS2TR31.buildKeyBlock, which puts the location first.
     */
    private final byte[] buildKeyCommand() {
        ByteBuffer buf = ByteBuffer.allocate(this.keyBlock.length + 11);
        buf.put((byte) 0);
        buf.put(intToBytes2(this.keySet));
        buf.put(intToBytes2(this.keyIndex));
        buf.put(intToBytes2(this.locationKeySet));
        buf.put(intToBytes2(this.locationKeyIndex));
        buf.put(intToBytes2(this.keyBlock.length));
        buf.put(this.keyBlock);
        return buf.array();
    }

    public final void setKeyLocation(int nlocationkeyset, int nlocationkeyindex) {
        this.locationKeySet = nlocationkeyset;
        this.locationKeyIndex = nlocationkeyindex;
    }

    public final void setKeyBlock(byte[] keyBlock2) {
        // Stored by reference without a copy; a null block fails later when its length is read.
        this.keyBlock = keyBlock2;
    }

    /**
     * With dispatchVersion 2 or higher, buildKeyCommand is sent as command 17 or 18. Otherwise the
     * subclass buildKeyBlock goes to KMS2API. In both paths, a blockFormat other than 1 or 2 throws
     * 10675 before anything is sent.
     */
    public final void writeKey() throws CtKMS2Exception {
        if (CtKMS2Object.dispatchVersion >= 2) {
            int command = 0;
            if (this.blockFormat == 1) {
                command = 17;
            } else if (this.blockFormat == 2) {
                command = 18;
            } else {
                throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
            }
            byte[] buf1 = buildKeyCommand();
            ByteBuffer buf = ByteBuffer.allocate(buf1.length + 2);
            buf.put(intToBytes2(command));
            buf.put(buf1);
            send(buf.array());
            return;
        }
        // Both accepted branches overwrite this value before it is checked.
        int ret = CtKMS2Exception.JAR_ERROR;
        if (this.blockFormat == 1) {
            try {
                ret = getKMS2API().writeTR31Key(buildKeyBlock());
            } catch (SecurityException e) {
                throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
            } catch (Exception e2) {
                CtKMS2Log.e("CtKMS2InjectionKey", e2.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
        } else if (this.blockFormat == 2) {
            try {
                ret = getKMS2API().writeKeyBlock(buildKeyBlock());
            } catch (SecurityException e3) {
                throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
            } catch (Exception e4) {
                CtKMS2Log.e("CtKMS2InjectionKey", e4.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
            }
        } else {
            throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
        }
        // A nonzero API status becomes the thrown error code.
        if (ret != 0) {
            throw new CtKMS2Exception(ret);
        }
    }
}
