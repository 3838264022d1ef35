package CTOS;

import static CTOS.Kms2TestSupport.PAN;
import static CTOS.Kms2TestSupport.TDES_KEY;
import static CTOS.Kms2TestSupport.assertFails;
import static CTOS.Kms2TestSupport.crypt;
import static CTOS.Kms2TestSupport.hex;
import static CTOS.Kms2TestSupport.keyBlock;
import static CTOS.Kms2TestSupport.onWorker;
import static CTOS.Kms2TestSupport.pressKeys;
import static CTOS.Kms2TestSupport.standIn;
import static CTOS.Kms2TestSupport.tdesPin;
import static CTOS.Kms2TestSupport.writeTr31;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.binder.aidl.IKMS2Callback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kms2standin.Kms2StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2KeypadPinTest {
    private static final byte[] SESSION_KEY = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");

    private static void pinSettings(CtKMS2SymmetryKey.AbstractSymmetryKey key) {
        // ISO 0 PIN block with the length bytes 12 and 4; the PAN is set because that format mixes
        // it into the block.
        key.setPinInfo(CtKMS2SymmetryKey.PIN_BLOCKTYPE_ANSI_X9_8_ISO_0, (byte) 12, (byte) 4);
        key.setPinControl((byte) 1, 30, 10);
        key.setPAN(PAN.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    @Config(qualifiers = "12key")
    public void keypadPinUnderFixedMkskAndDukptKeys() throws Exception {
        Kms2StandIn standIn = standIn(10);
        writeTr31(1, 1, keyBlock("P0", 'T', 1, TDES_KEY, new byte[0], null));
        // A DUKPT initial key with KSN FFFF9876543210E00000 in slot 2/1.
        writeTr31(2, 1, keyBlock("B1", 'T', 1, TDES_KEY, hex("FFFF9876543210E00000"), null));

        CtKMS2FixedKey fixed = new CtKMS2FixedKey(1, 1);
        pinSettings(fixed);
        pressKeys(standIn, "1234A");
        assertEquals("1234", tdesPin(TDES_KEY, onWorker(fixed::getPinFromKbd)));

        CtKMS2MKSK mksk = new CtKMS2MKSK(1, 1);
        // The session key goes to the device encrypted under the master key in slot 1/1, and the
        // PIN block is then decrypted under the clear session key.
        mksk.setSK(crypt("DESede/ECB/NoPadding", TDES_KEY, true, null, SESSION_KEY));
        pinSettings(mksk);
        pressKeys(standIn, "98765A");
        assertEquals("98765", tdesPin(SESSION_KEY, onWorker(mksk::getPinFromKbd)));

        CtKMS2Dukpt dukpt = new CtKMS2Dukpt(2, 1);
        pinSettings(dukpt);
        pressKeys(standIn, "4321A");
        assertEquals("4321", tdesPin(TDES_KEY, onWorker(dukpt::getPinFromKbd)));
        // One PIN entry advances the KSN counter by one, to ...E00001.
        assertArrayEquals(hex("FFFF9876543210E00001"), dukpt.getKSN());
    }

    @Test
    public void aDeviceWithoutKeypadRefusesKeypadEntry() throws Exception {
        standIn(10);
        CtKMS2FixedKey fixed = new CtKMS2FixedKey(1, 1);
        // Without the 12key qualifier, keypad entry fails with 10672.
        assertFails(10672, () -> onWorker(fixed::getPinFromKbd));
    }

    /**
     * A nonzero cancel makes the entry end with GET_PIN_ABORT, as the test below shows.
     */
    static class Recorder extends CtKMS2Callback {
        final List<Integer> digits = new ArrayList<>();
        final List<Integer> functionKeys = new ArrayList<>();
        /**
         * Starts at -1 so that any call of onNonOperation shows.
         */
        int nonOperation = -1;
        int cancel;

        @Override
        public int testCancel() {
            return cancel;
        }

        @Override
        public void onGetDigit(byte digit) {
            digits.add((int) digit);
        }

        @Override
        public void onGetFunctionKey(byte functionKey) {
            functionKeys.add((int) functionKey);
        }

        @Override
        public void onNonOperation(byte digit) {
            nonOperation = digit;
        }
    }

    /**
     * Returns the code of an entry that is expected to fail; a success raises an AssertionError.
     */
    private static int failure(CtKMS2FixedKey key) throws Exception {
        try {
            onWorker(key::getPinFromKbd);
            throw new AssertionError("entry should fail");
        } catch (CtKMS2Exception e) {
            return e.getErrorCode();
        }
    }

    @Test
    @Config(qualifiers = "12key")
    public void callbacksFollowTheEntryAndTheBeepFollowsTheSetting() throws Exception {
        Kms2StandIn standIn = standIn(10);
        writeTr31(1, 1, keyBlock("P0", 'T', 1, TDES_KEY, new byte[0], null));
        Robolectric.buildActivity(Activity.class).setup();
        new CtKMS2System().setPINSound(true);
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 1);
        pinSettings(key);
        Recorder recorder = new Recorder();
        key.setCallback(recorder);
        // R removes one digit and # is a function key, so the PIN is 1345.
        pressKeys(standIn, "12R34#5A");
        int tones = ShadowToneGenerator.getPlayedTones().size();
        assertEquals("1345", tdesPin(TDES_KEY, onWorker(key::getPinFromKbd)));
        // onGetDigit gets the digit count, not the digit: 1 gives 1, 2 gives 2, R drops to one
        // digit, then 3 gives 2, 4 gives 3 and 5 gives 4, while R and # go to onGetFunctionKey.
        assertEquals(List.of(1, 2, 2, 3, 4), recorder.digits);
        assertEquals(List.of((int) 'R', (int) '#'), recorder.functionKeys);
        // One tone per digit press: five tones for the eight presses.
        assertEquals(tones + 5, ShadowToneGenerator.getPlayedTones().size());

        new CtKMS2System().setPINSound(false);
        pressKeys(standIn, "1111A");
        onWorker(key::getPinFromKbd);
        // With sound off, the tone count is unchanged.
        assertEquals(tones + 5, ShadowToneGenerator.getPlayedTones().size());

        recorder.cancel = 1;
        pressKeys(standIn, "1111A");
        assertEquals(CtKMS2Exception.GET_PIN_ABORT, failure(key));
        recorder.cancel = 0;
        // No presses are queued, so the next entry can only time out.
        standIn.presses.clear();

        // The fourth argument, 7, is the value onNonOperation receives when this entry times out.
        key.setPinControl((byte) 1, 30, 10, 7);
        assertEquals(CtKMS2Exception.GET_PIN_TIMEOUT, failure(key));
        assertEquals(7, recorder.nonOperation);
    }

    @Test
    @Config(qualifiers = "12key")
    public void theDeprecatedBinderCallbackGetsTheDigits() throws Exception {
        Kms2StandIn standIn = standIn(10);
        writeTr31(1, 1, keyBlock("P0", 'T', 1, TDES_KEY, new byte[0], null));
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 1);
        pinSettings(key);
        Recorder recorder = new Recorder();
        // getCallback wraps the recorder in the binder stub that the deprecated setCallback
        // overload takes; the digit counts arrive the same way.
        IKMS2Callback.Stub binder = recorder.getCallback();
        key.setCallback(binder);
        pressKeys(standIn, "2323A");
        onWorker(key::getPinFromKbd);
        assertEquals(List.of(1, 2, 3, 4), recorder.digits);
    }

    @Test
    @Config(qualifiers = "12key")
    public void cancelTimeoutAndNullPinEachFreeTheNextEntry() throws Exception {
        Kms2StandIn standIn = standIn(10);
        writeTr31(1, 1, keyBlock("P0", 'T', 1, TDES_KEY, new byte[0], null));
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 1);
        pinSettings(key);
        // C cancels with two digits entered.
        pressKeys(standIn, "12C");
        assertEquals(CtKMS2Exception.GET_PIN_ABORT, failure(key));
        standIn.presses.clear();
        assertEquals(CtKMS2Exception.GET_PIN_TIMEOUT, failure(key));
        // Enter with no digits gives GET_PIN_NULL_PIN.
        pressKeys(standIn, "A");
        assertEquals(CtKMS2Exception.GET_PIN_NULL_PIN, failure(key));
        // After a cancel, a timeout and an empty PIN, the key still takes a normal entry.
        pressKeys(standIn, "5678A");
        assertEquals("5678", tdesPin(TDES_KEY, onWorker(key::getPinFromKbd)));
    }

    @Test
    @Config(qualifiers = "12key")
    public void offlinePinOnTheKeypad() throws Exception {
        Kms2StandIn standIn = standIn(10);
        CtKMS2OfflinePIN pin = new CtKMS2OfflinePIN();
        pin.setPinInfo((byte) 12, (byte) 4);
        pressKeys(standIn, "24680A");
        onWorker(() -> {
            pin.getPinFromKbd();
            return null;
        });
        assertEquals("24680", standIn.offlinePin);
    }
}
