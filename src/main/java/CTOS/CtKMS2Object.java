/*
 * Each new object reads the device model, the keypad kind and the service dispatch version, and
 * stores them in static fields shared by all objects. Commands reach the service through
 * getKMS2API, which looks up the "android.binder.kms2" binder on every call. transceive and
 * registerCallback turn a refused permission, an unreachable service or a nonzero status into
 * CtKMS2Exception. A static busy flag, changed by setBusy and signalReady and awaited by
 * waitWhileBusy, lets threads wait until it is cleared. The remaining static helpers pack and
 * unpack big-endian integers.
 */
package CTOS;

import android.app.Activity;
import android.binder.aidl.IKMS2API;
import android.binder.aidl.IKMS2Callback;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * Base of every KMS2 object: the device's facts, the way to the KMS2 service, the busy flag shared
 * around PIN entry and the big-endian byte helpers.
 */
public class CtKMS2Object {
    /**
     * Stays 0 when the service cannot be reached or the call fails, as the constructor shows.
     */
    public static int dispatchVersion = 0;
    public static String deviceName = "";
    /**
     * True only when the configuration reports a 12-key keyboard; the tests turn it on with the
     * "12key" qualifier.
     */
    public static boolean keyboardEnabled = false;

    /**
     * The reply buffer of the last transceive, kept when the service answers a failure status.
     */
    protected byte[] replyBuffer = new byte[0];

    private static final Object busyLock = new Object();
    private static boolean busy = false;

    /**
     * The device's facts are read again for every new object.
     */
    public CtKMS2Object() {
        // Every construction overwrites these statics, so the most recently built object decides
        // their values for all objects.
        deviceName = Build.MODEL;
        keyboardEnabled = Resources.getSystem().getConfiguration().keyboard == Configuration.KEYBOARD_12KEY;
        try {
            dispatchVersion = getKMS2API().getDispatchVersion();
        } catch (Exception e) {
            CtKMS2Log.e("CtKMS2Object", "getDispatchVersion: " + e.toString());
            dispatchVersion = 0;
        }
    }

    /**
     * The activity in front, from ActivityThread's activity records; null when there is none.
     */
    public static Activity getActivity() {
        // Reflection reads ActivityThread's hidden mActivities map and returns the first record
        // whose paused flag is false, so when several records are unpaused the map's iteration
        // order decides. Any reflection failure is logged and ends in null.
        try {
            Class<?> cActivityThread = Class.forName("android.app.ActivityThread");
            Object activityThread = cActivityThread.getMethod("currentActivityThread").invoke(null);
            Field fActivities = cActivityThread.getDeclaredField("mActivities");
            fActivities.setAccessible(true);
            for (Object record : ((Map<?, ?>) fActivities.get(activityThread)).values()) {
                Class<?> cRecord = record.getClass();
                Field fPaused = cRecord.getDeclaredField("paused");
                fPaused.setAccessible(true);
                if (!fPaused.getBoolean(record)) {
                    Field fActivity = cRecord.getDeclaredField("activity");
                    fActivity.setAccessible(true);
                    return (Activity) fActivity.get(record);
                }
            }
        } catch (Exception e) {
            CtKMS2Log.e("CtKMS2Object", e.toString());
        }
        return null;
    }

    /**
     * Returns null rather than throwing when no binder is registered; the caller's call on null
     * then fails, and transceive and registerCallback report that as GETIKMS2API_FAIL, which the
     * tests expect as 10673.
     */
    protected IKMS2API getKMS2API() {
        try {
            Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
            IBinder binder = (IBinder) getService.invoke(null, "android.binder.kms2");
            if (binder != null) {
                return IKMS2API.Stub.asInterface(binder);
            }
        } catch (Exception e) {
            CtKMS2Log.e("CtKMS2Object", e.toString());
        }
        CtKMS2Log.e("CtKMS2Object", "KMS2API is null");
        return null;
    }

    /**
     * Sends one command frame. The reply buffer has at least 0x800 bytes; it is returned cut to
     * outLength, or to the reply's own length when that is longer.
     */
    protected byte[] transceive(byte[] in, int outLength) throws CtKMS2Exception {
        // Example: outLength 16 with an 8-byte reply allocates 0x800 bytes and returns the first
        // 16, the last 8 of them zero; outLength 0 with a 40-byte reply returns 40 bytes.
        byte[] out = new byte[Math.max(outLength, 0x800)];
        // Set before the call, so replyBuffer still holds the reply when the status check below
        // throws.
        replyBuffer = out;
        int[] outLen = new int[1];
        int status;
        try {
            status = getKMS2API().unwrapBlock(in, out, outLen);
        } catch (SecurityException e) {
            throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
        } catch (Exception e) {
            CtKMS2Log.e("CtKMS2Object", e.toString());
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
        }
        if (status != 0) {
            // The service status becomes the error code unchanged.
            throw new CtKMS2Exception(status);
        }
        return Arrays.copyOf(out, Math.max(outLength, outLen[0]));
    }

    protected void send(byte[] in) throws CtKMS2Exception {
        // With length 0 the reply is cut to its own length, and the result is dropped.
        transceive(in, 0);
    }

    protected void registerCallback(IKMS2Callback.Stub callback) throws CtKMS2Exception {
        int status;
        try {
            status = getKMS2API().registerCallback(callback);
        } catch (SecurityException e) {
            throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
        } catch (Exception e) {
            CtKMS2Log.e("CtKMS2Object", e.toString());
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
        }
        if (status != 0) {
            throw new CtKMS2Exception(status);
        }
    }

    /**
     * Unlike registerCallback, a failure here is only logged and never reaches the caller.
     */
    protected void registerLegacyCallback(CtKMS2Callback callback) {
        try {
            getKMS2API().registerKeypadCallback(callback.getCallback2());
        } catch (Exception e) {
            CtKMS2Log.e("CtKMS2Object", e.toString());
        }
    }

    /**
     * notifyAll wakes every waitWhileBusy caller so each one checks the flag again.
     */
    public static void setBusy(boolean isBusy) {
        synchronized (busyLock) {
            busy = isBusy;
            busyLock.notifyAll();
        }
    }

    public static void waitWhileBusy() {
        synchronized (busyLock) {
            // The flag is checked again after every wake, so a waiter stays until busy is false;
            // an interrupt ends the wait at once, even while busy.
            while (busy) {
                try {
                    busyLock.wait();
                } catch (InterruptedException e) {
                    CtKMS2Log.e("CtKMS2Object", e.toString());
                    return;
                }
            }
        }
    }

    public static void signalReady() {
        setBusy(false);
    }

    public static byte[] intToBytes2(int value) {
        // Keeps only the low 16 bits, high byte first: 0x12345 gives {0x23, 0x45}.
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    public static byte[] intToBytes4(int value) {
        // Example: 0x01020304 gives {1, 2, 3, 4}.
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    public static byte toByte(int value) {
        return (byte) value;
    }

    public static byte[] intToByte(int value) {
        return intToBytes2(value);
    }

    public static byte[] shortToBytes(int value) {
        return intToBytes2(value);
    }

    public static byte[] intToBytes(int value) {
        return intToBytes4(value);
    }

    private static int byteAt(byte[] data, int index) {
        // Bytes past the end read as 0, so short input is zero-filled rather than rejected.
        return index < data.length ? data[index] & 0xFF : 0;
    }

    public static short bytesToShort(byte[] data, int offset) {
        // Example: {0xFF, 0x10} gives (short) 0xFF10, which is -240.
        return (short) (byteAt(data, offset) << 8 | byteAt(data, offset + 1));
    }

    /**
     * Example: {0x01, 0x02} at offset 0 gives 0x01020000, the two absent bytes counting as 0.
     */
    public static int bytesToInt(byte[] data, int offset) {
        return byteAt(data, offset) << 24 | byteAt(data, offset + 1) << 16
                | byteAt(data, offset + 2) << 8 | byteAt(data, offset + 3);
    }
}
