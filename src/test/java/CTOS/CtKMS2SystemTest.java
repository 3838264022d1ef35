/*
 * Runs CtKMS2System key management at dispatch versions 10 and 1, which the test names call frames
 * and direct calls. It reads the library version, initialises, writes two keys, then checks,
 * swaps, lists and deletes them. Each step depends on the key slots left by the one before, so the
 * order matters.
 */
package CTOS;

import static CTOS.Kms2TestSupport.TDES_KEY;
import static CTOS.Kms2TestSupport.assertFails;
import static CTOS.Kms2TestSupport.keyBlock;
import static CTOS.Kms2TestSupport.standIn;
import static CTOS.Kms2TestSupport.writeTr31;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import kms2standin.Kms2StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2SystemTest {

    /**
     * A key's absence is shown through checkKey failing with KEY_NOT_EXIST.
     */
    private static void assertKeyMissing(CtKMS2System system, int set, int index) throws Exception {
        assertFails(CtKMS2Exception.KEY_NOT_EXIST, () -> system.checkKey(set, index));
    }

    private static void controlKeys(int dispatchVersion) throws Exception {
        standIn(dispatchVersion);
        CtKMS2System system = new CtKMS2System();
        assertEquals(Kms2StandIn.VERSION, system.getKMS2LibVersion());
        system.init();
        writeTr31(1, 1, keyBlock("D0", 'T', 1, TDES_KEY, new byte[0], null));
        writeTr31(1, 2, keyBlock("D0", 'T', 2, TDES_KEY, new byte[0], null));
        system.checkKey(1, 1);

        // swapKey moves the key at (1, 1) to (2, 5): the source slot is empty afterwards, and the
        // target reports the moved key's version, 1.
        system.swapKey(1, 1, 2, 5);
        assertKeyMissing(system, 1, 1);
        system.checkKey(2, 5);
        assertEquals(1, new CtKMS2Key(2, 5).getKeyVersion());

        system.checkAllKey();
        // After checkAllKey, getAllKeyResult is compared byte for byte with the expected result
        // for the keys now at (1, 2) and (2, 5).
        assertArrayEquals(new byte[] { 0, 1, 0, 2, 0, 0, 2, 0, 5, 0 }, system.getAllKeyResult());

        system.deleteKey(2, 5);
        assertKeyMissing(system, 2, 5);
        // deleteAllKey also removes the remaining key at (1, 2).
        system.deleteAllKey();
        assertKeyMissing(system, 1, 2);
    }

    @Test
    public void controlsKeysThroughFrames() throws Exception {
        controlKeys(10);
    }

    @Test
    public void controlsKeysThroughDirectCalls() throws Exception {
        controlKeys(1);
    }
}
