/*
 * Traces three failures from the service to the CtKMS2Exception the app sees: a service status
 * together with its text, a refused permission and an unregistered service. A further test checks
 * CtKMS2Log's debug switch, its chunking of long messages and its log levels, all captured by
 * Robolectric's ShadowLog.
 */
package CTOS;

import static CTOS.Kms2TestSupport.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2ErrorsTest {

    /**
     * Debug logging is a static switch; turning it off after each test keeps one test's setting
     * out of the next.
     */
    @After
    public void debugOff() {
        CtKMS2Log.setDebug(false);
    }

    /**
     * Returns the exception so each test can check the code that the same request on the empty
     * slot 3/4 produces.
     */
    private static CtKMS2Exception checkKeyFailure() {
        try {
            new CtKMS2System().checkKey(3, 4);
            throw new AssertionError("checkKey should fail");
        } catch (CtKMS2Exception e) {
            return e;
        }
    }

    @Test
    public void aServiceStatusReachesTheAppWithTheServiceText() {
        standIn(10);
        CtKMS2Exception e = checkKeyFailure();
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, e.getErrorCode());
        assertEquals("key 3/4 not exist", e.getMessage());
    }

    @Test
    public void aRefusedPermissionGives10676() {
        standIn(10).denied = true;
        assertEquals(10676, checkKeyFailure().getErrorCode());
    }

    @Test
    public void noServiceGives10673() {
        // With the service unregistered, getKMS2API returns null and the failed call ends as
        // 10673.
        ShadowServiceManager.setServiceAvailability("android.binder.kms2", false);
        assertEquals(10673, checkKeyFailure().getErrorCode());
    }

    @Test
    public void debugLogsLongMessagesInNumberedChunks() {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < 9000; i++) {
            message.append((char) ('a' + i % 26));
        }
        // Logged while debug is off, so nothing appears under this tag.
        CtKMS2Log.d("chunks", "not logged");
        CtKMS2Log.setDebug(true);
        CtKMS2Log.d("chunks", message.toString());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("chunks");
        // 9000 characters become chunks of 4000, 4000 and 1000, each prefixed "[i/2]" with its
        // index and the last index.
        assertEquals(3, logs.size());
        assertEquals("[0/2] " + message.substring(0, 4000), logs.get(0).msg);
        assertEquals("[1/2] " + message.substring(4000, 8000), logs.get(1).msg);
        assertEquals("[2/2] " + message.substring(8000), logs.get(2).msg);
        assertEquals(Log.DEBUG, logs.get(0).type);

        // e logs at ERROR level, while d used DEBUG.
        CtKMS2Log.e("short", "at error level");
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("short").get(0).type);
    }
}
