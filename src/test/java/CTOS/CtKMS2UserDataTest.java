/*
 * Checks CtKMS2UserData against a fresh Kms2StandIn at dispatch version 10. Writes land only in
 * the area the boolean picks, and a negative length or an out-of-range read fails with its code.
 */
package CTOS;

import static CTOS.Kms2TestSupport.assertFails;
import static CTOS.Kms2TestSupport.standIn;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2UserDataTest {

    @Test
    public void keepsSharedAndPrivateDataApart() throws Exception {
        standIn(10);
        CtKMS2UserData data = new CtKMS2UserData();
        data.write(true, 100, new byte[] { 1, 2, 3 });
        data.write(false, 100, new byte[] { 9, 8 });
        // Reading 5 bytes from 99 shows the byte before and the byte after the written 1 2 3 are
        // still zero.
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 0 }, data.read(true, 99, 5));
        assertArrayEquals(new byte[] { 9, 8, 0 }, data.read(false, 100, 3));
    }

    @Test
    public void aNegativeLengthOrARangePastTheEndFails() throws Exception {
        standIn(10);
        CtKMS2UserData data = new CtKMS2UserData();
        assertFails(10497, () -> data.read(true, 0, -1));
        // 4000 plus 200 runs past the 4096-byte areas Kms2StandIn keeps.
        assertFails(CtKMS2Exception.INVALID_PARA, () -> data.read(false, 4000, 200));
    }
}
