/*
 * Writes keys with CtKMS2TR31 and CtKMS2CKBB, both in clear and wrapped under a key-encryption
 * key, and reads each one back through CtKMS2Key: type, version, attribute, length and check
 * value. The same sequence runs at dispatch version 10 and at 0, which the test names call frames
 * and direct calls. Further tests check the failures for an unselected, empty or negative slot and
 * for a block wrapped under a key that was never written.
 */
package CTOS;

import static CTOS.Kms2TestSupport.AES_KEY;
import static CTOS.Kms2TestSupport.TDES_KEY;
import static CTOS.Kms2TestSupport.assertFails;
import static CTOS.Kms2TestSupport.checkValue;
import static CTOS.Kms2TestSupport.hex;
import static CTOS.Kms2TestSupport.keyBlock;
import static CTOS.Kms2TestSupport.standIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2InjectionTest {
    /**
     * Written in clear to slot 1/0, then named by setKeyLocation as the wrapping key for the later
     * blocks.
     */
    private static final byte[] KEK = hex("89ABCDEF0123456776543210FEDCBA98");

    private static void assertKey(int set, int index, int type, int version, byte[] key, boolean aes)
            throws Exception {
        CtKMS2Key info = new CtKMS2Key(set, index);
        assertEquals(type, info.getKeyType());
        assertEquals(version, info.getKeyVersion());
        assertEquals(0, info.getKeyAttribute());
        assertEquals(key.length, info.getKeyLength());
        // getCV(8) must equal the check value computed locally from the clear key, with AES or
        // TDES as aes says.
        assertArrayEquals(checkValue(key, aes), info.getCV(8));
    }

    /** TR-31 clear, TR-31 under a KEK, CKBB clear and CKBB under a KEK, each read back. */
    private static void injectKeys(int dispatchVersion) throws Exception {
        standIn(dispatchVersion);
        CtKMS2TR31 kek = new CtKMS2TR31(1, 0);
        kek.setKeyBlock(keyBlock("K0", 'T', 1, KEK, new byte[0], null));
        kek.writeKey();
        assertKey(1, 0, 1, 1, KEK, false);

        CtKMS2TR31 tr31 = new CtKMS2TR31(1, 1);
        // setKeyLocation here names the key that wraps the block; the destination 1/1 comes from
        // the constructor.
        tr31.setKeyLocation(1, 0);
        tr31.setKeyBlock(keyBlock("D0", 'T', 7, TDES_KEY, new byte[0], KEK));
        tr31.writeKey();
        assertKey(1, 1, 1, 7, TDES_KEY, false);

        CtKMS2CKBB clear = new CtKMS2CKBB(2, 0);
        clear.setKeyBlock(keyBlock("D0", 'A', 3, AES_KEY, new byte[0], null));
        clear.writeKey();
        assertKey(2, 0, 2, 3, AES_KEY, true);

        CtKMS2CKBB wrapped = new CtKMS2CKBB(2, 1);
        wrapped.setKeyLocation(1, 0);
        // This block carries ten extra bytes and reads back as key type 3, while the D0 TDES block
        // reads as type 1.
        wrapped.setKeyBlock(keyBlock("B1", 'T', 4, TDES_KEY, hex("FFFF9876543210E00000"), KEK));
        wrapped.writeKey();
        assertKey(2, 1, 3, 4, TDES_KEY, false);
    }

    @Test
    public void injectsAndReadsKeysThroughFrames() throws Exception {
        injectKeys(10);
    }

    @Test
    public void injectsAndReadsKeysThroughDirectCalls() throws Exception {
        injectKeys(0);
    }

    @Test
    public void keyInfoNeedsASelectedKeyAndAWrittenOne() throws Exception {
        standIn(10);
        // Key info with no slot selected fails with 10672.
        assertFails(10672, () -> new CtKMS2Key().getKeyType());
        assertFails(CtKMS2Exception.KEY_NOT_EXIST, () -> new CtKMS2Key(3, 3).getKeyType());
        // A negative set is refused in the constructor with 10497.
        assertFails(10497, () -> new CtKMS2Key(-1, 0));
    }

    @Test
    public void aBlockUnderAMissingKeyIsRefused() throws Exception {
        standIn(10);
        CtKMS2TR31 tr31 = new CtKMS2TR31(1, 1);
        // Nothing was written to 9/9, so the wrapped block cannot be opened and KEY_NOT_EXIST is
        // reported.
        tr31.setKeyLocation(9, 9);
        tr31.setKeyBlock(keyBlock("D0", 'T', 1, TDES_KEY, new byte[0], KEK));
        assertFails(CtKMS2Exception.KEY_NOT_EXIST, () -> tr31.writeKey());
    }
}
