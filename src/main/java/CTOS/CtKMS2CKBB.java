package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2CKBB extends CtKMS2InjectionKey {
    
    public CtKMS2CKBB() {
       blockFormat = 2;
    }
    
   public CtKMS2CKBB(int keyset, int keyindex) throws CtKMS2Exception {
       blockFormat = 2;
       super.selectKey(keyset, keyindex);
   }
    
    /**
     * Sets the key block used for a CKBB delivery
     * packet.
     * @param src is the byte array that contains the key bytes.
     * All bytes starting from offset 0 to src.length will be
     * used in the key block.
    */
    @Deprecated
    public void setCKBBKeyBlock(byte[] src) {
        super.setKeyBlock(src);
    }

    /**
     * Sets the key block used for a CKBB delivery
     * packet.
     * @param src is the byte array that contains the key bytes.
     * @param from is the offset from which the bytes will be read.
     * @param keyBlockLength is the length of the bytes to read.
    */
   @Deprecated
   public void setCKBBKeyBlock(byte[] src, int from, int keyBlockLength) {
        // Copies src[from, from + keyBlockLength). copyOfRange pads with zeros past src.length and
        // throws if from is negative or beyond src.length.
        super.setKeyBlock(Arrays.copyOfRange(src, from, from + keyBlockLength));
    }
    
   @Override
   protected byte[] buildKeyBlock() {
        // Layout is one 0x00 byte, five 2-byte fields (location key set, location index, key set,
        // key index, block length), then the block. That gives 1 + 5 * 2 = 11 header bytes, so a
        // 16-byte block gives 27.
        ByteBuffer bb = ByteBuffer.allocate(11 + keyBlock.length);
        bb.put((byte) 0x00);
        
        bb.put(intToBytes2(locationKeySet));
        bb.put(intToBytes2(locationKeyIndex));
        bb.put(intToBytes2(keySet));
        bb.put(intToBytes2(keyIndex));
        bb.put(intToBytes2(keyBlock.length));
        bb.put(keyBlock);
        
        return bb.array();
    }
}
