/*
 * Key injection type for TR-31 blocks. It fixes blockFormat to 1 and supplies the block layout
 * used on the KMS2API path.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2TR31 extends CtKMS2InjectionKey {
    /**
     * blockFormat 1 makes writeKey use command 17 or writeTR31Key.
     */
    public CtKMS2TR31() {
        this.blockFormat = 1;
    }

    public CtKMS2TR31(int nkeyset, int nkeyindex) throws CtKMS2Exception {
        this.blockFormat = 1;
        // Selects the destination slot through the inherited selectKey, which may throw.
        super.selectKey(nkeyset, nkeyindex);
    }

    @Deprecated
    public void setTR31KeyBlock(byte[] keyBlock) {
        super.setKeyBlock(keyBlock);
    }

    @Deprecated
    public void setTR31KeyBlock(byte[] keyBlock, int offset, int length) {
        // Copies offset through offset + length. copyOfRange throws on a negative or out-of-range
        // offset or a negative length, and zero-pads when the range runs past the array's end.
        super.setKeyBlock(Arrays.copyOfRange(keyBlock, offset, offset + length));
    }

    @Override
    protected byte[] buildKeyBlock() {
        ByteBuffer buf = ByteBuffer.allocate(this.keyBlock.length + 11);
        buf.put((byte) 0);
        buf.put(intToBytes2(this.locationKeySet));
        buf.put(intToBytes2(this.locationKeyIndex));
        buf.put(intToBytes2(this.keySet));
        buf.put(intToBytes2(this.keyIndex));
        buf.put(intToBytes2(this.keyBlock.length));
        buf.put(this.keyBlock);
        return buf.array();
    }
}
