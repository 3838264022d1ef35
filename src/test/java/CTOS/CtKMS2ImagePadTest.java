package CTOS;

import static android.os.Looper.getMainLooper;
import static CTOS.Kms2TestSupport.TDES_KEY;
import static CTOS.Kms2TestSupport.assertFails;
import static CTOS.Kms2TestSupport.keyBlock;
import static CTOS.Kms2TestSupport.onWorker;
import static CTOS.Kms2TestSupport.pinKey;
import static CTOS.Kms2TestSupport.standIn;
import static CTOS.Kms2TestSupport.tdesPin;
import static CTOS.Kms2TestSupport.writeTr31;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import kms2standin.Kms2StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp")
public class CtKMS2ImagePadTest {

    /**
     * Built in device() and needed by image() for its files directory, so device() must run before
     * pad().
     */
    private Activity activity;

    /** A plain placeholder image: one solid square of the given colour. */
    private File image(String name, int color) throws Exception {
        // The image content does not matter; the key rectangles set by place give the positions.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Every key is 100 by 100 with its corner at x, y.
     */
    private void place(CtKMS2CustomPINPadbyImage.VKBD key, int x, int y, File image) {
        key.x = x;
        key.y = y;
        key.width = 100;
        key.height = 100;
        key.filepath = image;
    }

    /** Digits 1-9 in a 3x3 grid, then Cancel 0 Enter below it and Clear beside it. */
    private CtKMS2CustomPINPadbyImage pad() throws Exception {
        CtKMS2CustomPINPadbyImage pad = new CtKMS2CustomPINPadbyImage();
        CtKMS2CustomPINPadbyImage.VKBD[] digits = { pad.VKBD_1, pad.VKBD_2, pad.VKBD_3, pad.VKBD_4,
                pad.VKBD_5, pad.VKBD_6, pad.VKBD_7, pad.VKBD_8, pad.VKBD_9 };
        File digit = image("digit", Color.LTGRAY);
        for (int i = 0; i < 9; i++) {
            // Columns step 110 across and rows 110 down: digit 5, i = 4, sits at (210, 410).
            place(digits[i], 100 + i % 3 * 110, 300 + i / 3 * 110, digit);
        }
        // The bottom row at y 630 is one step below the last grid row at 520; Clear at x 430 is a
        // fourth column beside the first row.
        place(pad.VKBD_CANCEL, 100, 630, image("cancel", Color.RED));
        place(pad.VKBD_0, 210, 630, digit);
        place(pad.VKBD_ENTER, 320, 630, image("enter", Color.GREEN));
        place(pad.VKBD_CLEAR, 430, 300, image("clear", Color.YELLOW));
        // The three extra function keys get value -1 and no position.
        pad.VKBD_EX_FUNCTIONKEY1.value = -1;
        pad.VKBD_EX_FUNCTIONKEY2.value = -1;
        pad.VKBD_EX_FUNCTIONKEY3.value = -1;
        return pad;
    }

    private Kms2StandIn device(boolean moving) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Kms2StandIn standIn = standIn(10);
        // A TDES PIN key in slot 1/1 serves every entry in these tests.
        writeTr31(1, 1, keyBlock("P0", 'T', 1, TDES_KEY, new byte[0], null));
        CtKMS2System system = new CtKMS2System();
        // Moving and scrambling are set once on the device, so they apply to every pad in the
        // test.
        system.setPINPADMoving(moving);
        system.setPINScrambling(true);
        return standIn;
    }

    /**
     * Once the pad shows (the image pad is put on screen after entry starts), queues the centres of
     * the keys holding the given values, where setupPinPad placed them.
     */
    private void pressImageKeys(Kms2StandIn standIn, CtKMS2CustomPINPadbyImage pad, String values) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        standIn.beforeEntry = () -> {
            // Spins until the pad view is in the content view, so keyBounds and keyValues reflect
            // this entry's layout.
            while (content.getChildCount() == 0) {
                Thread.yield();
            }
            for (char value : values.toCharArray()) {
                // Scans all 16 slots, since scrambling can put a value in any of them; a value
                // held by no key adds no press.
                for (int i = 0; i < 16; i++) {
                    if (pad.keyValues[i] == value) {
                        int[] bounds = CtKMS2CustomPINPadbyImage.keyBounds[i];
                        // Example: bounds {210, 410, 310, 510} give the centre (260, 460), which
                        // is then moved down by frameTopHeight.
                        standIn.presses.add(new int[] { (bounds[0] + bounds[2]) / 2,
                                (bounds[1] + bounds[3]) / 2 + pad.frameTopHeight });
                    }
                }
            }
        };
    }

    @Test
    public void imagePadMovesInsideItsRange() throws Exception {
        Kms2StandIn standIn = device(true);
        CtKMS2CustomPINPadbyImage pad = pad();
        // Movement is limited to x 0 to 700 and y 0 to 1000, in steps of 10 both ways.
        pad.setMovingRange(0, 0, 700, 1000, 10, 10);
        // A ends the entry after the four digits.
        pressImageKeys(standIn, pad, "9513A");
        assertEquals("9513", tdesPin(TDES_KEY, onWorker(() -> pinKey().startVirtualPin(activity, pad))));
        for (int i = 0; i < 13; i++) {
            // Thirteen keys were placed: ten digits, Cancel, Enter and Clear.
            int[] bounds = CtKMS2CustomPINPadbyImage.keyBounds[i];
            assertTrue(bounds[0] >= 0 && bounds[2] <= 700 && bounds[1] >= 0 && bounds[3] <= 1000);
        }
        // The grid's left edge, key 1, moves in steps of 10.
        assertEquals(0, CtKMS2CustomPINPadbyImage.keyBounds[0][0] % 10);

        // With no range the grid may move over the whole screen; one as wide as the screen stays
        // at its left edge.
        CtKMS2CustomPINPadbyImage wide = pad();
        wide.VKBD_CLEAR.x = 720;
        wide.resolutionWidth = 720;
        wide.resolutionHeight = 1280;
        pressImageKeys(standIn, wide, "7410A");
        assertEquals("7410", tdesPin(TDES_KEY, onWorker(() -> pinKey().startVirtualPin(activity, wide))));
        assertEquals(0, CtKMS2CustomPINPadbyImage.keyBounds[0][0]);
    }

    @Test
    public void aRefusedPadOrEntryLeavesThePadFree() throws Exception {
        Kms2StandIn standIn = device(true);
        CtKMS2CustomPINPadbyImage noSize = pad();
        // A zero-width key is refused with 10519.
        noSize.VKBD_5.width = 0;
        assertFails(10519, () -> onWorker(() -> pinKey().startVirtualPin(activity, noSize)));
        CtKMS2CustomPINPadbyImage badRange = pad();
        // A left edge of 600, beyond the right edge of 100, is refused with 10497.
        badRange.setMovingRange(600, 0, 100, 1000, 10, 10);
        assertFails(10497, () -> onWorker(() -> pinKey().startVirtualPin(activity, badRange)));
        // The device refuses an entry with no key at once; the pad goes without a trace.
        CtKMS2CustomPINPadbyImage noKey = pad();
        // Slot 1/2 was never written.
        assertFails(CtKMS2Exception.KEY_NOT_EXIST,
                () -> onWorker(() -> new CtKMS2FixedKey(1, 2).startVirtualPin(activity, noKey)));
        // Drains the main looper so any pending view change has run before the children are
        // counted.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        // Each refusal leaves the pad free for the next entry.
        CtKMS2CustomPINPadbyImage pad = pad();
        pressImageKeys(standIn, pad, "2222A");
        // The one-argument startVirtualPin is used here, with no activity passed.
        assertEquals("2222", tdesPin(TDES_KEY, onWorker(() -> pinKey().startVirtualPin(pad))));
    }
}
