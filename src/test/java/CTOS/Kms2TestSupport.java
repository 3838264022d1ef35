/*
 * Helpers the KMS2 tests share: hex conversion, TR-31 style key blocks written through CtKMS2TR31,
 * and a JCE cipher wrapper for computing expected results. A PIN test queues presses with
 * pressKeys or pressDrawnKeys, runs the blocking call with onWorker, and then reads the digits
 * with tdesPin, which decrypts the ISO format 0 block and parses it.
 */
package CTOS;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kms2standin.Kms2StandIn;

/** Shared by the tests: the stand-in at a dispatch version, key blocks and the expected cryptography. */
final class Kms2TestSupport {
    /**
     * TDES_KEY is double length, so crypt expands it to K1 K2 K1 before use.
     */
    static final byte[] TDES_KEY = hex("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] AES_KEY = hex("00112233445566778899AABBCCDDEEFF");

    private Kms2TestSupport() {
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas calling the KMS2 API can
     * be passed to assertFails.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs step and asserts that it fails with the KMS2 error code. */
    static void assertFails(int code, Step step) throws Exception {
        try {
            step.run();
            // fail throws AssertionError, which the catch below does not take, so a step that
            // returns normally fails the test.
            fail();
        } catch (CtKMS2Exception e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    static Kms2StandIn standIn(int dispatchVersion) {
        // Each call registers a new, empty instance under the service name before setting the
        // version.
        Kms2StandIn standIn = Kms2StandIn.install();
        standIn.dispatchVersion = dispatchVersion;
        return standIn;
    }

    static byte[] hex(String s) {
        // Two hex characters per byte. An odd final character is dropped, and non-hex text throws
        // NumberFormatException.
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    /** A TR-31 style block; the key field is clear, or encrypted under the TDES key kek (CBC, zero IV). */
    static byte[] keyBlock(String usage, char algorithm, int version, byte[] key, byte[] ksn, byte[] kek)
            throws Exception {
        // A 16-byte key gives 128 bits, written big-endian as 00 80 in the first two bytes.
        int bits = key.length * 8;
        byte[] field = new byte[2 + key.length + ksn.length];
        field[0] = (byte) (bits >> 8);
        field[1] = (byte) bits;
        System.arraycopy(key, 0, field, 2, key.length);
        System.arraycopy(ksn, 0, field, 2 + key.length, ksn.length);
        // Pads with zeros to a multiple of 16 bytes, which is also a whole number of TDES blocks:
        // 2 + 16 = 18 becomes 32.
        field = Arrays.copyOf(field, (field.length + 15) / 16 * 16);
        if (kek != null) {
            field = crypt("DESede/CBC/NoPadding", kek, true, new byte[8], field);
        }
        String body = toHex(field);
        // The length counts the 16-character header, the hex body and the 8-character trailer. A
        // 16-byte clear key gives 16 + 64 + 8 = 88, which Kms2StandIn's writeKey reads from
        // characters 1 to 4 to locate the body.
        String header = String.format("B%04d%s%cN%02dE0000", 16 + body.length() + 8, usage, algorithm, version);
        return (header + body + "00000000").getBytes(StandardCharsets.US_ASCII);
    }

    static void writeTr31(int set, int index, byte[] block) throws CtKMS2Exception {
        CtKMS2TR31 tr31 = new CtKMS2TR31(set, index);
        tr31.setKeyBlock(block);
        tr31.writeKey();
    }

    /** A cipher under key; TDES keys of 16 bytes are used as K1 K2 K1. iv null means ECB. */
    static byte[] crypt(String transformation, byte[] key, boolean encrypt, byte[] iv, byte[] data)
            throws Exception {
        String alg = transformation.substring(0, transformation.indexOf('/'));
        if (alg.equals("DESede") && key.length == 16) {
            // copyOf makes a new 24-byte array, so the caller's key is untouched; the first 8
            // bytes are then copied into bytes 16 to 23.
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        Cipher c = Cipher.getInstance(transformation);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        // A null IV selects ECB, where an IvParameterSpec would be refused at init.
        if (iv == null) {
            c.init(mode, new SecretKeySpec(key, alg));
        } else {
            c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    /** The first three bytes of a zero block encrypted under the key. */
    static byte[] checkValue(byte[] key, boolean aes) throws Exception {
        // The zero block follows the algorithm's block size: 16 bytes for AES, 8 for TDES.
        byte[] zero = new byte[aes ? 16 : 8];
        return Arrays.copyOf(crypt(aes ? "AES/ECB/NoPadding" : "DESede/ECB/NoPadding", key, true, null, zero), 3);
    }

    static final String PAN = "4111111111111111";

    /** A fixed key at slot 1/1 set up for an ISO format 0 PIN of 4 to 12 digits with PAN. */
    static CtKMS2FixedKey pinKey() throws CtKMS2Exception {
        // Slot 1/1 is where the PIN tests write their TDES key.
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 1);
        key.setPinInfo(CtKMS2SymmetryKey.PIN_BLOCKTYPE_ANSI_X9_8_ISO_0, (byte) 12, (byte) 4);
        key.setPAN(PAN.getBytes(StandardCharsets.US_ASCII));
        return key;
    }

    /**
     * Runs a blocking PIN call on a worker thread while the main looper idles, as on a device. The
     * worker has a looper of its own: Robolectric's View.setAnimation asks for the thread's
     * Choreographer.
     */
    static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // The worker never calls Looper.loop; preparing the looper only gives the thread one to
        // find.
        new Thread(() -> {
            Looper.prepare();
            task.run();
        }).start();
        // The 30-second cap makes a call that never returns fail the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 30000;
        while (!task.isDone()) {
            // Idling the main looper on each pass runs posted UI work, such as drawing the pad,
            // that the worker's call may be waiting on.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(2);
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("PIN entry did not return");
            }
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Rethrowing the cause lets callers such as assertFails see the CtKMS2Exception
            // instead of an ExecutionException.
            throw (Exception) e.getCause();
        }
    }

    static void pressKeys(Kms2StandIn standIn, String keys) {
        for (char c : keys.toCharArray()) {
            // Each character is queued as a Character, which Kms2StandIn's keyOf uses directly as
            // the key value.
            standIn.presses.add(c);
        }
    }

    /** The screen centre of each drawn key under root, by its text. */
    static Map<String, int[]> drawnKeys(View root) {
        Map<String, int[]> keys = new HashMap<>();
        // A width of zero skips views not yet laid out. If a label is drawn twice, the last centre
        // visited wins.
        if (root instanceof TextView && root.getWidth() > 0) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            keys.put(((TextView) root).getText().toString(),
                    new int[] { at[0] + root.getWidth() / 2, at[1] + root.getHeight() / 2 });
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                keys.putAll(drawnKeys(((ViewGroup) root).getChildAt(i)));
            }
        }
        return keys;
    }

    /** Queues the points of the drawn keys named by labels, at the start of the next entry. */
    static void pressDrawnKeys(Kms2StandIn standIn, View root, String... labels) {
        // Replaces any earlier hook, and looking keys up at entry time measures the pad drawn for
        // that entry. A label that is not drawn gives null, which LinkedBlockingDeque rejects with
        // NullPointerException.
        standIn.beforeEntry = () -> {
            Map<String, int[]> keys = drawnKeys(root);
            for (String label : labels) {
                standIn.presses.add(keys.get(label));
            }
        };
    }

    /** The PIN digits of a clear ISO format 0 block for PAN. */
    static String iso0Pin(byte[] block) {
        // The 12 PAN digits before the check digit: for the 16-digit PAN, characters 3 to 14.
        String account = PAN.substring(PAN.length() - 13, PAN.length() - 1);
        byte[] panField = hex("0000" + account);
        byte[] pinField = new byte[8];
        for (int i = 0; i < 8; i++) {
            pinField[i] = (byte) (block[i] ^ panField[i]);
        }
        String field = toHex(pinField);
        // The second nibble is the PIN length. For example, PIN 2580 leaves the field
        // 042580FFFFFFFFFF after the XOR, giving length 4.
        int length = Integer.parseInt(field.substring(1, 2), 16);
        // The control nibble must be 0 and every nibble after the digits must be F; otherwise the
        // block is rejected.
        if (field.charAt(0) != '0' || !field.substring(2 + length).matches("F*")) {
            throw new AssertionError("not an ISO format 0 block: " + field);
        }
        return field.substring(2, 2 + length);
    }

    /** The PIN in a format 0 block encrypted under a TDES key. */
    static String tdesPin(byte[] key, byte[] encrypted) throws Exception {
        // Only the first 8 bytes are decrypted, so any bytes returned after the block are ignored.
        return iso0Pin(crypt("DESede/ECB/NoPadding", key, false, null, Arrays.copyOf(encrypted, 8)));
    }
}
