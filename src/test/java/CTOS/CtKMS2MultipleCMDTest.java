/*
 * Exercises batched KMS2 commands. Each object first queues one request with a
 * putMultipleCMDintoBuff_ method and is then registered in a CtKMS2MultipleCMD under a numeric id.
 * The batch runs once with start, and pullClass copies each reply back into the object registered
 * under the same id. The order queue, putClass, start, pullClass is what every test follows. The
 * three tests cover a whole batch, a failure partway through it and misuse of ids.
 */
package CTOS;

import static CTOS.Kms2TestSupport.TDES_KEY;
import static CTOS.Kms2TestSupport.assertFails;
import static CTOS.Kms2TestSupport.checkValue;
import static CTOS.Kms2TestSupport.keyBlock;
import static CTOS.Kms2TestSupport.standIn;
import static CTOS.Kms2TestSupport.writeTr31;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kms2standin.Kms2StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2MultipleCMDTest {

    @Test
    public void runsABatchAndHandsEachReplyToItsObject() throws Exception {
        Kms2StandIn standIn = standIn(10);
        // The TDES key written at set 1, index 1 with version 5 is the key the CtKMS2Key entry
        // below reports on.
        writeTr31(1, 1, keyBlock("D0", 'T', 5, TDES_KEY, new byte[0], null));
        CtKMS2System version = new CtKMS2System();
        // Each entry is queued on its own object, so the batch can hand every reply back to the
        // object that asked for it.
        version.putMultipleCMDintoBuff_getKMS2LibVersion();
        CtKMS2System check = new CtKMS2System();
        check.putMultipleCMDintoBuff_checkKey(1, 1);
        CtKMS2Key key = new CtKMS2Key(1, 1);
        key.putMultipleCMDintoBuff_getInfo();

        CtKMS2MultipleCMD batch = new CtKMS2MultipleCMD();
        batch.putClass(version, 1);
        batch.putClass(check, 2);
        batch.putClass(key, 3);
        // start runs all three entries together; nothing is copied back into the objects until
        // pullClass is called with the matching id.
        batch.start();
        batch.pullClass(version, 1);
        batch.pullClass(check, 2);
        batch.pullClass(key, 3);

        byte[] text = Kms2StandIn.VERSION.getBytes(StandardCharsets.US_ASCII);
        byte[] reply = version.getMultipleCommandBuffer();
        // The version reply holds the text length at index 1 and the ASCII text from index 2 to
        // the end. For a five-character version, reply[1] is 5 and bytes 2 to 6 hold the text.
        assertEquals(text.length, reply[1]);
        assertArrayEquals(text, Arrays.copyOfRange(reply, 2, reply.length));
        // The key's getters answer from the batch, with the service no longer reachable.
        standIn.denied = true;
        // Type 1, version 5, length 16 and the 3-byte check value must all come from the pulled
        // reply, because the service is now denied.
        assertEquals(1, key.getKeyType());
        assertEquals(5, key.getKeyVersion());
        assertEquals(16, key.getKeyLength());
        assertArrayEquals(checkValue(TDES_KEY, false), key.getCV(3));
    }

    @Test
    public void aFailingEntryStopsTheBatchWithItsId() throws Exception {
        standIn(10);
        CtKMS2System version = new CtKMS2System();
        version.putMultipleCMDintoBuff_getKMS2LibVersion();
        CtKMS2System check = new CtKMS2System();
        // No key is written at set 4, index 4, so this middle entry fails with KEY_NOT_EXIST.
        check.putMultipleCMDintoBuff_checkKey(4, 4);
        CtKMS2System later = new CtKMS2System();
        later.putMultipleCMDintoBuff_init();

        CtKMS2MultipleCMD batch = new CtKMS2MultipleCMD();
        batch.putClass(version, 7);
        batch.putClass(check, 8);
        batch.putClass(later, 9);
        try {
            batch.start();
            fail();
        } catch (CtKMS2Exception e) {
            assertEquals(CtKMS2Exception.KEY_NOT_EXIST, e.getErrorCode());
            // getErrorBlockId gives the id that was passed to putClass for the failing entry (8),
            // not its position in the batch.
            assertEquals(8, e.getErrorBlockId());
        }
        // The entry answered before the failure is kept; the one after it is not.
        batch.pullClass(version, 7);
        assertEquals(Kms2StandIn.VERSION.length(), version.getMultipleCommandBuffer()[1]);
        // An entry that never ran because an earlier one failed cannot be pulled, and gives the
        // same MULTIPLECMD_ID_ERROR as an unknown id.
        assertFails(CtKMS2Exception.MULTIPLECMD_ID_ERROR, () -> batch.pullClass(later, 9));
    }

    @Test
    public void aRepeatedOrUnknownIdIsRefused() throws Exception {
        standIn(10);
        CtKMS2System system = new CtKMS2System();
        system.putMultipleCMDintoBuff_init();
        CtKMS2MultipleCMD batch = new CtKMS2MultipleCMD();
        batch.putClass(system, 1);
        // Registering id 1 a second time is refused before start, even when it is the same object.
        assertFails(CtKMS2Exception.MULTIPLECMD_ID_ERROR, () -> batch.putClass(system, 1));
        batch.start();
        // After start, only ids that were registered can be pulled; id 2 was never put.
        assertFails(CtKMS2Exception.MULTIPLECMD_ID_ERROR, () -> batch.pullClass(system, 2));
    }
}
