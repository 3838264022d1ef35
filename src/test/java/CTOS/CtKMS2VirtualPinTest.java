/*
 * Drives startVirtualPin on CtKMS2FixedKey and CtKMS2Dukpt against a Kms2StandIn for several
 * device models set through ShadowBuild. Each test installs the service and a clear TDES key at
 * slot 1/1, then arranges presses, either at the centres of the keys the library drew or as queued
 * key values. It runs the blocking call through onWorker and decrypts the returned block with
 * TDES_KEY to read the digits back. The last test checks the getKeyRects geometry alone, with no
 * entry.
 */
package CTOS;

import static CTOS.Kms2TestSupport.PAN;
import static CTOS.Kms2TestSupport.TDES_KEY;
import static CTOS.Kms2TestSupport.assertFails;
import static CTOS.Kms2TestSupport.keyBlock;
import static CTOS.Kms2TestSupport.onWorker;
import static CTOS.Kms2TestSupport.pinKey;
import static CTOS.Kms2TestSupport.pressDrawnKeys;
import static CTOS.Kms2TestSupport.pressKeys;
import static CTOS.Kms2TestSupport.standIn;
import static CTOS.Kms2TestSupport.tdesPin;
import static CTOS.Kms2TestSupport.writeTr31;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Surface;
import android.widget.RelativeLayout;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kms2standin.Kms2StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp")
public class CtKMS2VirtualPinTest {

    /**
     * Built fresh by device for each test; startVirtualPin receives both or layout alone, and
     * drawnKeys reads key centres from them.
     */
    private Activity activity;
    private RelativeLayout layout;

    /**
     * The model is set before the activity is built. The key block for 1/1 has no KSN and a null
     * kek, so its key field is written unencrypted for pinKey to use.
     */
    private Kms2StandIn device(String model, int dispatchVersion) throws Exception {
        ShadowBuild.setModel(model);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        Kms2StandIn standIn = standIn(dispatchVersion);
        writeTr31(1, 1, keyBlock("P0", 'T', 1, TDES_KEY, new byte[0], null));
        return standIn;
    }

    @Test
    public void builtInPadOf400TRInTheGivenLayout() throws Exception {
        Kms2StandIn standIn = device("400TR", 10);
        CtKMS2FixedKey key = pinKey();
        // The presses are looked up through beforeEntry only when entry starts, after the pad has
        // been drawn under the decor view, so the key centres exist by then.
        pressDrawnKeys(standIn, activity.getWindow().getDecorView(), "2", "5", "8", "0", "Enter");
        // The blocking call runs on a worker while this thread idles the main looper, so views
        // posted to the main thread can be drawn meanwhile.
        assertEquals("2580", tdesPin(TDES_KEY, onWorker(() -> key.startVirtualPin(activity, layout))));
    }

    private void settings(boolean moving, boolean scrambling) throws Exception {
        CtKMS2System system = new CtKMS2System();
        system.setPINPADMoving(moving);
        system.setPINScrambling(scrambling);
    }

    @Test
    public void movingSaturnPadInItsOwnLayoutThroughTheDirectCall() throws Exception {
        Kms2StandIn standIn = device("Saturn", 5);
        settings(true, false);
        CtKMS2FixedKey key = pinKey();
        pressDrawnKeys(standIn, activity.getWindow().getDecorView(), "7", "3", "9", "1", "Enter");
        // The one-element array lets the lambda hand the snapshot out. The wrapper takes the
        // snapshot before running the earlier hook, so the recorded centres are the ones the
        // presses use.
        Map<String, int[]>[] drawn = new Map[1];
        Runnable press = standIn.beforeEntry;
        standIn.beforeEntry = () -> {
            drawn[0] = Kms2TestSupport.drawnKeys(activity.getWindow().getDecorView());
            press.run();
        };
        // The no-argument overload is given neither activity nor layout.
        assertEquals("7391", tdesPin(TDES_KEY, onWorker(key::startVirtualPin)));
        // Without scrambling the digits stand in order: 1 2 3 on the first row, 4 below 1.
        int[] one = drawn[0].get("1");
        assertEquals(one[1], drawn[0].get("3")[1]);
        assertTrue(one[0] < drawn[0].get("2")[0] && drawn[0].get("2")[0] < drawn[0].get("3")[0]);
        // Screen y grows downward, so 4 below 1 means the same x and a larger y.
        assertEquals(one[0], drawn[0].get("4")[0]);
        assertTrue(drawn[0].get("4")[1] > one[1]);
    }

    @Test
    public void scrambledSaturnPadInTheGivenLayoutForADukptKey() throws Exception {
        Kms2StandIn standIn = device("Saturn", 10);
        settings(false, true);
        // Usage B1 makes Kms2StandIn's writeKey store a TDES DUKPT key and take the 10 bytes after
        // the key as its KSN.
        writeTr31(2, 1, keyBlock("B1", 'T', 1, TDES_KEY, Kms2TestSupport.hex("FFFF9876543210E00000"), null));
        CtKMS2Dukpt key = new CtKMS2Dukpt(2, 1);
        key.setPinInfo(CtKMS2SymmetryKey.PIN_BLOCKTYPE_ANSI_X9_8_ISO_0, (byte) 12, (byte) 4);
        key.setPAN(PAN.getBytes(StandardCharsets.US_ASCII));
        // Clear removes only the last digit here, so 5 5 Clear 4 0 1 2 yields 54012 rather than
        // 4012.
        pressDrawnKeys(standIn, layout, "5", "5", "Clear", "4", "0", "1", "2", "Enter");
        // TDES_KEY also decrypts the DUKPT result, because Kms2StandIn encrypts under the slot's
        // own key and only steps the KSN.
        assertEquals("54012", tdesPin(TDES_KEY, onWorker(() -> key.startVirtualPin(layout))));
        // One entry advances the KSN by exactly one, so the last byte goes from 00 to 01.
        assertArrayEquals(Kms2TestSupport.hex("FFFF9876543210E00001"), key.getKSN());
    }

    @Test
    public void aSaturnPadThatNeitherMovesNorScramblesIsRefused() throws Exception {
        device("Saturn", 10);
        settings(false, false);
        CtKMS2FixedKey key = pinKey();
        // onWorker rethrows the worker's CtKMS2Exception, so assertFails can read its code.
        assertFails(10672, () -> onWorker(() -> key.startVirtualPin(layout)));
    }

    @Test
    public void the1000TRDrawsItsOwnPad() throws Exception {
        Kms2StandIn standIn = device("1000TR", 10);
        CtKMS2FixedKey key = pinKey();
        // Key values go straight into the queue. A is the value Kms2StandIn's enterPin treats as
        // enter.
        pressKeys(standIn, "8642A");
        assertEquals("8642", tdesPin(TDES_KEY, onWorker(() -> key.startVirtualPin(layout))));
        // No child in layout shows that nothing was drawn into the given layout for this model.
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void keyRectsFollowADisplayTurnedBy270Degrees() throws Exception {
        CtKMS2VirtualPINPad pad = new CtKMS2VirtualPINPad(Robolectric.buildActivity(Activity.class).get());
        pad.displayRotation = Surface.ROTATION_270;
        pad.resolutionWidth = 720;
        pad.resolutionHeight = 1280;
        pad.VKBD_0.x = 100;
        pad.VKBD_0.y = 200;
        pad.VKBD_0.width = 94;
        pad.VKBD_0.height = 70;
        // The expected rect is {left, top, right, bottom}: left is y, 200, and right is y plus
        // height, 270. Top is 720 minus (100 + 94), 526, and bottom is 720 minus 100, 620.
        assertArrayEquals(new int[] { 200, 526, 270, 620 }, pad.getKeyRects()[0]);
    }
}
