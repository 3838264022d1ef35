/*
 * Runs online and offline PIN entry on Robolectric activities for several device models, each set
 * with ShadowBuild. Kms2StandIn replays the key presses queued by pressKeys or pressDrawnKeys, and
 * its beforeEntry hook runs while entry is in progress, which lets a test inspect the screen at
 * that moment. Entries are started on a worker thread through onWorker. The tests then check the
 * PIN block under TDES_KEY, or the offline PIN the Kms2StandIn recorded, along with the swipe
 * callback coordinates and whether the pad's "✓" text is visible. The qualifier fixes the screen
 * at 720 by 1280 dp.
 */
package CTOS;

import static android.os.Looper.getMainLooper;
import static CTOS.Kms2TestSupport.TDES_KEY;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;


import kms2standin.Kms2StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp")
public class CtKMS2SwipeAndOfflinePinTest {

    /**
     * activity and layout are set by device and used by every later step of a test, so device must
     * be called first.
     */
    private Activity activity;
    private RelativeLayout layout;

    /**
     * Sets the model, builds an activity whose content is an empty RelativeLayout, then writes the
     * PIN key at set 1, index 1 that pinKey and the entries rely on.
     */
    private Kms2StandIn device(String model) throws Exception {
        ShadowBuild.setModel(model);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        Kms2StandIn standIn = standIn(10);
        writeTr31(1, 1, keyBlock("P0", 'T', 1, TDES_KEY, new byte[0], null));
        return standIn;
    }

    /**
     * Searches depth first for a TextView with exactly this text. isShown also requires every
     * ancestor to be visible, so a pad that is hidden or removed counts as absent.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return view.isShown() && ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the last coordinates passed to onSwipePINPad so they can be compared with the pad's
     * trigger point.
     */
    static class SwipeCallback extends CtKMS2Callback {
        int[] swipe;

        @Override
        public void onSwipePINPad(int x, int y) {
            swipe = new int[] { x, y };
        }
    }

    /** Online swipe entry in a mode; answers whether the pad was on screen during entry. */
    private boolean swipeEntry(int mode) throws Exception {
        Kms2StandIn standIn = device("Saturn");
        CtKMS2FixedKey key = pinKey();
        SwipeCallback callback = new SwipeCallback();
        key.setCallback(callback);
        boolean[] shown = new boolean[1];
        // The hook samples the screen in the middle of entry. That the pad is gone afterwards is
        // checked separately at the end.
        standIn.beforeEntry = () -> shown[0] = shows(activity.getWindow().getDecorView(), "✓");
        pressKeys(standIn, "1357A");
        CtKMS2SwipePINPad[] pad = new CtKMS2SwipePINPad[1];
        // The pad is created and started inside onWorker; the one-element array carries it out so
        // triggerX and triggerY can be read afterwards.
        byte[] block = onWorker(() -> {
            pad[0] = new CtKMS2SwipePINPad();
            pad[0].setMode(mode);
            return key.startSwipePin(pad[0]);
        });
        // tdesPin decodes the returned block with TDES_KEY; the PIN must be the four digits
        // pressed.
        assertEquals("1357", tdesPin(TDES_KEY, block));
        assertArrayEquals(new int[] { pad[0].triggerX, pad[0].triggerY }, callback.swipe);
        assertFalse(shows(activity.getWindow().getDecorView(), "✓"));
        // Returns true only if the "✓" text was visible while entry ran.
        return shown[0];
    }

    @Test
    public void staticSwipePadIsShownDuringEntry() throws Exception {
        assertTrue(swipeEntry(CtKMS2SwipePINPad.SWIPE_MODE_STATIC));
    }

    @Test
    public void floatingSwipePadLeavesTheScreenToTheDevice() throws Exception {
        assertFalse(swipeEntry(CtKMS2SwipePINPad.SWIPE_MODE_FLOATING));
    }

    @Test
    public void aPlacedPadWithTallKeysIsTriggeredAtItsFiveAndHidesFromTheWorker() throws Exception {
        Kms2StandIn standIn = device("Saturn");
        CtKMS2FixedKey key = pinKey();
        SwipeCallback callback = new SwipeCallback();
        key.setCallback(callback);
        View screen = activity.getWindow().getDecorView();
        int[][] five = new int[1][];
        standIn.beforeEntry = () -> {
            // Spins until the pad has drawn a key labelled "5" and records its screen position, so
            // the expected trigger point is known while entry is still running.
            while ((five[0] = Kms2TestSupport.drawnKeys(screen).get("5")) == null) {
                Thread.yield();
            }
        };
        pressKeys(standIn, "5555A");
        onWorker(() -> {
            CtKMS2SwipePINPad pad = new CtKMS2SwipePINPad();
            pad.setMode(CtKMS2SwipePINPad.SWIPE_MODE_STATIC);
            pad.setPINPad(200, 100, 100, 400);
            return key.startSwipePin(pad);
        });
        // The pad is placed in the content view, so its trigger is in the content view's frame.
        int[] content = new int[2];
        activity.findViewById(android.R.id.content).getLocationOnScreen(content);
        // drawnKeys gives screen coordinates; subtracting the content view's screen origin moves
        // them into the frame the callback reports in. For example, a "5" at (300, 700) with
        // content at (0, 50) expects (300, 650).
        assertArrayEquals(new int[] { five[0][0] - content[0], five[0][1] - content[1] }, callback.swipe);

        // An app shows and hides a pad of its own from its worker thread.
        CtKMS2SwipePINPad[] pad = new CtKMS2SwipePINPad[1];
        onWorker(() -> {
            pad[0] = new CtKMS2SwipePINPad();
            pad[0].showPINPad(0, 0);
            return null;
        });
        // Idling the main looper runs the work posted from the worker before the screen is
        // checked; the same is done after removePINPad.
        shadowOf(getMainLooper()).idle();
        assertTrue(shows(screen, "✓"));
        onWorker(() -> {
            pad[0].removePINPad();
            return null;
        });
        shadowOf(getMainLooper()).idle();
        assertFalse(shows(screen, "✓"));
    }

    /**
     * Each entry gets a fresh CtKMS2OfflinePIN configured by setPinInfo(12, 4).
     */
    private static CtKMS2OfflinePIN offline() {
        CtKMS2OfflinePIN pin = new CtKMS2OfflinePIN();
        pin.setPinInfo((byte) 12, (byte) 4);
        return pin;
    }

    @Test
    public void offlinePinOnTheSwipeAndVirtualPads() throws Exception {
        Kms2StandIn standIn = device("400TR");
        pressKeys(standIn, "2468A");
        onWorker(() -> {
            CtKMS2SwipePINPad pad = new CtKMS2SwipePINPad();
            // On the 400TR, offline entry also runs on the swipe pad; standIn.offlinePin holds the
            // PIN the device received.
            offline().startSwipePin(pad);
            return null;
        });
        assertEquals("2468", standIn.offlinePin);

        View screen = activity.getWindow().getDecorView();
        // pressDrawnKeys presses keys by their labels on screen, so the virtual pad must be drawn.
        // The three runs cover startVirtualPin with an activity and layout, with a layout only,
        // and with no arguments.
        pressDrawnKeys(standIn, screen, "1", "1", "2", "2", "Enter");
        onWorker(() -> {
            offline().startVirtualPin(activity, layout);
            return null;
        });
        assertEquals("1122", standIn.offlinePin);

        pressDrawnKeys(standIn, screen, "3", "3", "4", "4", "Enter");
        onWorker(() -> {
            offline().startVirtualPin(layout);
            return null;
        });
        assertEquals("3344", standIn.offlinePin);

        pressDrawnKeys(standIn, screen, "5", "5", "6", "6", "Enter");
        onWorker(() -> {
            offline().startVirtualPin();
            return null;
        });
        assertEquals("5566", standIn.offlinePin);
    }

    @Test
    public void offlinePinOnThe1000TRPadIsOneEntry() throws Exception {
        // On the 1000TR, startVirtualPin is answered by pressKeys presses rather than on-screen
        // keys, so the PIN arrives as a single entry.
        Kms2StandIn standIn = device("1000TR");
        pressKeys(standIn, "9090A");
        onWorker(() -> {
            offline().startVirtualPin(activity, layout);
            return null;
        });
        assertEquals("9090", standIn.offlinePin);
    }
}
