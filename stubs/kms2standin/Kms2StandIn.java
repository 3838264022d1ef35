/*
 * Stand-in for the KMS2 key management service ("android.binder.kms2"): the terminal's device,
 * which is not rebuilt. A plain in-memory IKMS2API for tests, written from the library's own frames
 * and parsers: key slots, user data, batches, the last error's text, the symmetric operations and
 * RSA and EC key pairs, doing the real cryptography with javax.crypto and BouncyCastle.
 */
package kms2standin;

import CTOS.CtKMS2Exception;
import android.binder.aidl.IKMS2API;
import android.binder.aidl.IKMS2Callback;
import android.binder.aidl.KeypadCallback;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.shadows.ShadowServiceManager;

public class Kms2StandIn extends IKMS2API.Stub {
    public static final String VERSION = "KMS2 stand-in 1.0";

    /** Reported by getDispatchVersion: below 2 direct calls, 2 to 9 command frames, 10 and up header frames. */
    public int dispatchVersion = 10;
    /** Makes every call throw SecurityException. */
    public boolean denied = false;
    /** Presses for PIN entry: a Character key value, or an int[] {x, y} screen point. */
    public final Deque<Object> presses = new LinkedBlockingDeque<>();
    /** Runs as each PIN entry starts, once its pad is drawn: a test queues its presses there. */
    public Runnable beforeEntry;

    static final class Key {
        int type;
        int version;
        int attribute;
        byte[] value;
        byte[] ksn;
        AsymmetricCipherKeyPair pair;
        int curve;
    }

    final Map<Integer, Key> keys = new TreeMap<>();
    final byte[][] userData = { new byte[4096], new byte[4096] };
    String lastError = "";
    byte[] lastCheck = new byte[0];
    IKMS2Callback callback;
    KeypadCallback keypadCallback;

    /** Registers a fresh stand-in as "android.binder.kms2". */
    public static Kms2StandIn install() {
        Kms2StandIn standIn = new Kms2StandIn();
        ShadowServiceManager.addBinderService("android.binder.kms2", IKMS2API.class, standIn);
        ShadowServiceManager.setServiceAvailability("android.binder.kms2", true);
        return standIn;
    }

    static final class Fail extends RuntimeException {
        final int status;
        byte[] reply;

        Fail(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    Fail fail(int status, String text) {
        lastError = text;
        return new Fail(status, text);
    }

    private void guard() {
        if (denied) {
            throw new SecurityException("KMS2 permission denied");
        }
    }

    /** Reads a request in order, big-endian. */
    static final class Frame {
        final byte[] b;
        int p;

        Frame(byte[] b, int p) {
            this.b = b;
            this.p = p;
        }

        int u1() {
            return b[p++] & 0xFF;
        }

        int u2() {
            return u1() << 8 | u1();
        }

        int s2() {
            return (short) u2();
        }

        int u4() {
            return u2() << 16 | u2();
        }

        byte[] bytes(int n) {
            byte[] r = Arrays.copyOfRange(b, p, p + n);
            p += n;
            return r;
        }
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] u2(int v) {
        return new byte[] { (byte) (v >> 8), (byte) v };
    }

    /** [2-byte length][data] */
    static byte[] lv(byte[] data) {
        return cat(u2(data.length), data);
    }

    interface Call {
        int run();
    }

    private int status(Call call) {
        guard();
        try {
            return call.run();
        } catch (Fail e) {
            return e.status;
        }
    }

    // ---- keys ----

    Key key(int set, int index) {
        Key k = keys.get(set << 16 | index);
        if (k == null) {
            throw fail(CtKMS2Exception.KEY_NOT_EXIST, "key " + set + "/" + index + " not exist");
        }
        return k;
    }

    static boolean isAes(Key k) {
        return k.type == 2 || k.type == 7;
    }

    static boolean isDukpt(Key k) {
        return k.type == 3 || k.type == 7;
    }

    /** ECB or CBC with no padding under a TDES or AES key. */
    byte[] crypt(byte[] key, boolean aes, boolean encrypt, boolean cbc, byte[] iv, byte[] data) {
        int block = aes ? 16 : 8;
        if (data.length % block != 0) {
            throw fail(CtKMS2Exception.INVALID_PARA, "data is not a whole number of blocks");
        }
        if (iv.length == 0) {
            iv = new byte[block];
        } else if (iv.length != block) {
            throw fail(CtKMS2Exception.INVALID_PARA, "ICV length incorrect");
        }
        try {
            String alg = aes ? "AES" : "DESede";
            Cipher c = Cipher.getInstance(alg + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
            SecretKeySpec spec = new SecretKeySpec(aes ? key : tdes(key), alg);
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (cbc) {
                c.init(mode, spec, new IvParameterSpec(iv));
            } else {
                c.init(mode, spec);
            }
            return c.doFinal(data);
        } catch (Exception e) {
            throw fail(CtKMS2Exception.FAIL, e.toString());
        }
    }

    /** A double- or single-length TDES key in its three-key form. */
    static byte[] tdes(byte[] key) {
        if (key.length == 24) {
            return key;
        }
        return key.length == 16 ? cat(key, Arrays.copyOf(key, 8)) : cat(key, key, key);
    }

    byte[] hash(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw fail(CtKMS2Exception.FAIL, e.toString());
        }
    }

    byte[] checkValue(Key k) {
        if (k.type == 4 || k.type == 5) {
            return hash("SHA-256", k.value);
        }
        return Arrays.copyOf(crypt(k.value, isAes(k), true, false, new byte[0], new byte[isAes(k) ? 16 : 8]), 3);
    }

    /** type, version, attribute (4), length (2), check value */
    byte[] keyInfo(Key k) {
        ByteBuffer b = ByteBuffer.allocate(8);
        b.put((byte) k.type).put((byte) k.version).putInt(k.attribute).putShort((short) k.value.length);
        byte[] exponentLength = k.type == 4 ? u2(exponent(k).length) : new byte[0];
        return cat(b.array(), exponentLength, checkValue(k));
    }

    /** Parses a TR-31 or CKBB block and stores its key at the slot. */
    void writeKey(int set, int index, int locationSet, int locationIndex, byte[] block) {
        String s = new String(block, StandardCharsets.US_ASCII);
        Key k = new Key();
        byte[] field;
        String usage;
        boolean aes;
        try {
            int total = Integer.parseInt(s.substring(1, 5));
            usage = s.substring(5, 7);
            aes = s.charAt(7) == 'A';
            if (!aes && s.charAt(7) != 'T') {
                throw new IllegalArgumentException("algorithm");
            }
            k.version = Integer.parseInt(s.substring(9, 11));
            field = hex(s.substring(16, total - 8));
        } catch (RuntimeException e) {
            throw fail(CtKMS2Exception.INVALID_PARA, "key block format incorrect");
        }
        if (locationSet != -1) {
            Key kek = key(locationSet, locationIndex);
            field = crypt(kek.value, isAes(kek), false, true, new byte[0], field);
        }
        int length = ((field[0] & 0xFF) << 8 | (field[1] & 0xFF)) / 8;
        boolean dukpt = usage.equals("B1");
        int ksnLength = dukpt ? (aes ? 12 : 10) : 0;
        if (!(aes ? length == 16 || length == 24 || length == 32 : length == 8 || length == 16 || length == 24)
                || field.length < 2 + length + ksnLength) {
            throw fail(CtKMS2Exception.INVALID_PARA, "key length incorrect");
        }
        k.value = Arrays.copyOfRange(field, 2, 2 + length);
        k.ksn = Arrays.copyOfRange(field, 2 + length, 2 + length + ksnLength);
        k.type = dukpt ? (aes ? 7 : 3) : (aes ? 2 : 1);
        keys.put(set << 16 | index, k);
    }

    static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    void checkAll() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Key> e : keys.entrySet()) {
            int status = 0;
            try {
                checkValue(e.getValue());
            } catch (Fail f) {
                status = 1;
            }
            out.write(e.getKey() >> 24);
            out.write(e.getKey() >> 16);
            out.write(e.getKey() >> 8);
            out.write(e.getKey());
            out.write(status);
        }
        lastCheck = out.toByteArray();
    }

    void delete(int set, int index) {
        key(set, index);
        keys.remove(set << 16 | index);
    }

    void swap(int set1, int index1, int set2, int index2) {
        Key k1 = key(set1, index1);
        Key k2 = keys.get(set2 << 16 | index2);
        keys.put(set2 << 16 | index2, k1);
        if (k2 == null) {
            keys.remove(set1 << 16 | index1);
        } else {
            keys.put(set1 << 16 | index1, k2);
        }
    }

    // ---- DUKPT ----

    BigInteger counterMask(Key k) {
        return BigInteger.ONE.shiftLeft(k.type == 7 ? 32 : 21).subtract(BigInteger.ONE);
    }

    /** The KSN after the slot's current one; DUKPT_KEY_EXPIRED once the counter is spent. */
    byte[] nextKsn(Key k) {
        BigInteger ksn = new BigInteger(1, k.ksn);
        if (ksn.and(counterMask(k)).equals(counterMask(k))) {
            throw fail(CtKMS2Exception.DUKPT_KEY_EXPIRED, "DUKPT counter is spent");
        }
        byte[] raw = ksn.add(BigInteger.ONE).toByteArray();
        byte[] r = new byte[k.ksn.length];
        int n = Math.min(raw.length, r.length);
        System.arraycopy(raw, raw.length - n, r, r.length - n, n);
        return r;
    }

    Key dukptKey(int set, int index) {
        Key k = key(set, index);
        if (!isDukpt(k)) {
            throw fail(CtKMS2Exception.KEYTYPE_INCORRECT, "not a DUKPT key");
        }
        return k;
    }

    // ---- symmetric operations ----

    /** One operation's request, whichever way it came. mode: 1 fixed, 2 MK/SK, 3 DUKPT, 4 AES DUKPT, 0 by the key. */
    static final class Op {
        int mode;
        int set;
        int index;
        int op;
        int method;
        byte[] icv = new byte[0];
        byte[] data = new byte[0];
        byte[] sk = new byte[0];
        boolean skCbc;
        byte[] skIv = new byte[0];
        boolean useCurrent;
        byte[] ksn = new byte[0];
    }

    /** The slot's key, checked against the operation's mode (0: taken from the key). */
    Key checkedKey(Op op) {
        Key k = key(op.set, op.index);
        if (op.mode == 0) {
            op.mode = isDukpt(k) ? (k.type == 7 ? 4 : 3) : op.sk.length > 0 ? 2 : 1;
        }
        boolean typeOk = op.mode <= 2 ? k.type == 1 || k.type == 2 : k.type == (op.mode == 3 ? 3 : 7);
        if (!typeOk) {
            throw fail(CtKMS2Exception.KEYTYPE_INCORRECT, "key type incorrect");
        }
        return k;
    }

    /** The key the operation runs under: the slot's, the session key under it, or DUKPT's at the next KSN. */
    byte[] workingKey(Op op, Key k) {
        if (op.mode == 2) {
            return crypt(k.value, isAes(k), false, op.skCbc, op.skIv, op.sk);
        }
        // For DUKPT modes this stub only steps the KSN and still returns the slot's base key.
        // DUKPT as defined in ANSI X9.24 derives a separate working key from each KSN.
        if (op.mode >= 3) {
            op.ksn = op.useCurrent ? k.ksn.clone() : nextKsn(k);
            k.ksn = op.ksn.clone();
        }
        return k.value;
    }

    /** Runs op and returns its output; op.ksn holds the KSN used for DUKPT. */
    byte[] operate(Op op) {
        Key k = checkedKey(op);
        byte[] key = workingKey(op, k);
        boolean aes = isAes(k);
        if (op.op == 3) {
            return mac(key, aes, op.method, op.icv, op.data);
        }
        if (op.op != 1 && op.op != 2) {
            throw fail(CtKMS2Exception.INVALID_PARA, "operation incorrect");
        }
        return crypt(key, aes, op.op == 1, op.method == 1, op.icv, op.data);
    }

    byte[] mac(byte[] key, boolean aes, int method, byte[] icv, byte[] data) {
        int block = aes ? 16 : 8;
        byte[] padded = Arrays.copyOf(data, Math.max(1, (data.length + block - 1) / block) * block);
        switch (method) {
            case 0:
                return last(crypt(key, aes, true, true, icv, padded), block);
            case 1:
            case 2:
            case 3:
            case 4: {
                if (aes) {
                    throw fail(CtKMS2Exception.INVALID_PARA, "X9.19 needs a TDES key");
                }
                byte[] left = Arrays.copyOf(key, 8);
                byte[] chain = last(crypt(left, false, true, true, icv, padded), 8);
                if (method == 2 || method == 3) {
                    return chain;
                }
                byte[] right = Arrays.copyOfRange(key, 8, 16);
                return crypt(left, false, true, false, new byte[0], crypt(right, false, false, false, new byte[0], chain));
            }
            case 5: {
                BlockCipher engine = aes ? AESEngine.newInstance() : new DESedeEngine();
                CMac cmac = new CMac(engine);
                cmac.init(new KeyParameter(aes ? key : tdes(key)));
                cmac.update(data, 0, data.length);
                byte[] out = new byte[cmac.getMacSize()];
                cmac.doFinal(out, 0);
                return out;
            }
            default:
                throw fail(CtKMS2Exception.INVALID_PARA, "MAC method incorrect");
        }
    }

    static byte[] last(byte[] data, int block) {
        return Arrays.copyOfRange(data, data.length - block, data.length);
    }

    /** Codes 19-21 (2 to 9): [0][set][index][method][icvLen 1][icv][dataLen 2][data][flag][skLen 1][sk] */
    Op readOperation(Frame f, int op) {
        Op o = new Op();
        o.op = op;
        f.u1();
        o.set = f.u2();
        o.index = f.u2();
        o.method = f.u1();
        o.icv = f.bytes(f.u1());
        o.data = f.bytes(f.u2());
        o.useCurrent = f.u1() == 1;
        o.sk = f.bytes(f.u1());
        return o;
    }

    /** Codes 0x18-0x1b (10 and up): header, PAN block, operation byte, KSN block. */
    Op readHeaderOperation(Frame f, int code) {
        Op o = new Op();
        o.mode = code - 0x17;
        o.set = f.u2();
        o.index = f.u2();
        o.data = f.bytes(f.u2());
        o.method = f.u1();
        o.icv = f.bytes(f.u2());
        readPanBlock(f, o);
        o.op = f.u1();
        if (o.mode == 2) {
            o.skCbc = f.u1() == 1;
            o.skIv = f.bytes(f.u2());
        } else if (o.mode == 3) {
            f.u4(); // response-key flag: accepted, not used
        }
        return o;
    }

    /** The PAN block of the header and PIN frames: the session key, or DUKPT's use-current-key flag. */
    static void readPanBlock(Frame f, Op o) {
        if (o.mode == 2) {
            o.sk = f.bytes(f.u2());
        } else if (o.mode >= 3) {
            o.useCurrent = f.u1() == 1;
        }
        if (o.mode == 4) {
            f.bytes(2); // derived key usage and type: accepted, not used
        }
    }

    /** The direct calls' request: [0][set][index][method][flag][skLen 1][sk][icvLen 1][icv][dataLen 2][data] */
    Op readDirectOperation(byte[] request, int op) {
        Frame f = new Frame(request, 0);
        Op o = new Op();
        o.op = op;
        f.u1();
        o.set = f.u2();
        o.index = f.u2();
        o.method = f.u1();
        o.useCurrent = f.u1() == 1;
        o.sk = f.bytes(f.u1());
        o.icv = f.bytes(f.u1());
        o.data = f.bytes(f.u2());
        return o;
    }

    /** Direct reply: KSN at 0, output at 20; offsets[0] KSN length, offsets[1] output length. */
    private int directReply(byte[] ksn, byte[] out, byte[] result, int[] offsets) {
        if (20 + out.length > result.length) {
            throw fail(CtKMS2Exception.INSUFFICIENT_BUFFER, "buffer too small");
        }
        System.arraycopy(ksn, 0, result, 0, ksn.length);
        System.arraycopy(out, 0, result, 20, out.length);
        offsets[0] = ksn.length;
        offsets[1] = out.length;
        return 0;
    }

    private int direct(byte[] request, int op, byte[] result, int[] offsets) {
        return status(() -> {
            Op o = readDirectOperation(request, op);
            byte[] out = operate(o);
            return directReply(o.ksn, out, result, offsets);
        });
    }


    // ---- PIN entry ----

    /** The kept PIN of the last offline entry. */
    public String offlinePin;

    /** One PIN entry's settings, whichever frame carried them. */
    static final class Pin {
        int max;
        int min;
        boolean nullPin;
        int clearMethod;
        int nonOperationTimeout;
        byte[] values = new byte[0];
        int[][] rects = new int[0][];
        int[] trigger;
        int blockType;
        byte[] pan = new byte[0];
    }

    /** [max][min][timeout 4][first key timeout 4][null PIN] */
    static void readLimits(Frame f, Pin p) {
        p.max = f.u1();
        p.min = f.u1();
        f.u4();
        f.u4();
        p.nullPin = f.u1() != 0;
    }

    /** 16 keys: [value][left 2][top 2][right 2][bottom 2] */
    static void readTable(Frame f, Pin p) {
        p.values = new byte[16];
        p.rects = new int[16][4];
        for (int i = 0; i < 16; i++) {
            p.values[i] = (byte) f.u1();
            for (int j = 0; j < 4; j++) {
                p.rects[i][j] = f.s2();
            }
        }
    }

    /** The device draws its own pad when the table has no key rectangle; four flag words follow the PAN block. */
    static boolean devicePad(Pin p) {
        for (int[] rect : p.rects) {
            if (rect[2] > rect[0] && rect[3] > rect[1]) {
                return false;
            }
        }
        return true;
    }

    /** Eleven swipe words: mode, trigger x, trigger y, then the pad's geometry and timing. */
    static void readSwipe(Frame f, Pin p) {
        f.u2();
        p.trigger = new int[] { f.u2(), f.u2() };
        f.bytes(16);
    }

    /** [non-operation timeout 4][clear method][tap behaviour] */
    static void readControl(Frame f, Pin p) {
        p.nonOperationTimeout = f.u4();
        p.clearMethod = f.u1();
        f.u1();
    }

    private void transform(byte[] data) {
        try {
            if (keypadCallback != null) {
                keypadCallback.transformBytes(data);
            }
        } catch (Exception e) {
            throw fail(CtKMS2Exception.FAIL, e.toString());
        }
    }

    private boolean cancelled() {
        try {
            return keypadCallback != null && keypadCallback.testCancel() != 0
                    || callback != null && callback.testCancel() != 0;
        } catch (Exception e) {
            throw fail(CtKMS2Exception.FAIL, e.toString());
        }
    }

    private void digit(int count) {
        try {
            if (keypadCallback != null) {
                keypadCallback.onGetDigit((byte) count);
            }
            if (callback != null) {
                callback.onGetDigit((byte) count);
            }
        } catch (Exception e) {
            throw fail(CtKMS2Exception.FAIL, e.toString());
        }
    }

    private void functionKey(int key) {
        try {
            if (keypadCallback != null) {
                keypadCallback.onGetFunctionKey((byte) key);
            }
            if (callback != null) {
                callback.onGetFunctionKey((byte) key);
            }
        } catch (Exception e) {
            throw fail(CtKMS2Exception.FAIL, e.toString());
        }
    }

    /** A press's key value: a Character as it is, a point by the table's rectangle that holds it, else -1. */
    static int keyOf(Object press, Pin p) {
        if (press instanceof Character) {
            return (Character) press;
        }
        int[] point = (int[]) press;
        for (int i = 0; i < p.rects.length; i++) {
            int[] r = p.rects[i];
            if (point[0] >= r[0] && point[0] < r[2] && point[1] >= r[1] && point[1] < r[3]) {
                return p.values[i] & 0xFF;
            }
        }
        return -1;
    }

    /** Takes presses from the queue until enter ends the entry; returns the PIN digits. */
    String enterPin(Pin p) {
        StringBuilder pin = new StringBuilder();
        if (beforeEntry != null) {
            beforeEntry.run();
        }
        if (p.trigger != null) {
            transform(ByteBuffer.allocate(12).putShort((short) 0xCB00).putShort((short) 0)
                    .putInt(p.trigger[0]).putInt(p.trigger[1]).array());
        }
        while (true) {
            if (cancelled()) {
                throw fail(CtKMS2Exception.GET_PIN_ABORT, "PIN entry cancelled");
            }
            Object press = presses.poll();
            // An empty queue ends entry at once with GET_PIN_TIMEOUT, and the timeouts read in
            // readLimits are never waited out, whereas a device PIN pad waits for the cardholder's
            // presses.
            if (press == null) {
                if (p.nonOperationTimeout > 0) {
                    transform(new byte[] { (byte) 0xCB, 0x01, 0, 0, (byte) p.nonOperationTimeout });
                }
                throw fail(CtKMS2Exception.GET_PIN_TIMEOUT, "PIN entry timed out");
            }
            int key = keyOf(press, p);
            if (key >= '0' && key <= '9') {
                if (pin.length() < p.max) {
                    pin.append((char) key);
                    digit(pin.length());
                }
            } else if (key == 'R') {
                pin.setLength(p.clearMethod == 1 ? 0 : Math.max(0, pin.length() - 1));
                functionKey(key);
            } else if (key == 'C') {
                throw fail(CtKMS2Exception.GET_PIN_ABORT, "PIN entry cancelled");
            } else if (key == 'A') {
                if (pin.length() == 0 && p.nullPin) {
                    throw fail(CtKMS2Exception.GET_PIN_NULL_PIN, "null PIN");
                }
                if (pin.length() > 0 && pin.length() >= p.min) {
                    return pin.toString();
                }
            } else if (key != -1) {
                functionKey(key);
            }
        }
    }

    private static String fill(String field, int length, String alphabet) {
        StringBuilder sb = new StringBuilder(field);
        java.security.SecureRandom random = new java.security.SecureRandom();
        while (sb.length() < length) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = a.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= b[i];
        }
        return r;
    }

    /** The ISO 9564 PIN block of the block type, encrypted under key. */
    byte[] encryptPin(int blockType, String pin, byte[] panBytes, byte[] key, boolean aes) {
        String pan = new String(panBytes, StandardCharsets.US_ASCII).replaceAll("[^0-9]", "");
        String head = Integer.toHexString(pin.length()).toUpperCase() + pin;
        if (aes != (blockType == 0x01) || pin.length() < 4 || pin.length() > 12
                || blockType != 0x01 && blockType != 0x00 && blockType != 0x02 && blockType != 0x04) {
            throw fail(CtKMS2Exception.INVALID_PARA, "PIN block type incorrect");
        }
        if (blockType == 0x01) {
            byte[] field = hex(fill(fill("4" + head, 16, "A"), 32, "0123456789ABCDEF"));
            int extra = Math.max(0, pan.length() - 12);
            byte[] panField = hex(fill(extra + pan, 32, "0"));
            byte[] intermediate = crypt(key, true, true, false, new byte[0], field);
            return crypt(key, true, true, false, new byte[0], xor(intermediate, panField));
        }
        String account = ("000000000000" + pan.substring(0, Math.max(0, pan.length() - 1)));
        byte[] panField = hex("0000" + account.substring(account.length() - 12));
        byte[] block = blockType == 0x00 ? xor(hex(fill("0" + head, 16, "F")), panField)
                : blockType == 0x02 ? hex(fill("1" + head, 16, "0123456789ABCDEF"))
                : xor(hex(fill("3" + head, 16, "ABCDEF")), panField);
        return crypt(key, false, true, false, new byte[0], block);
    }

    /** PIN frames: 0xff03-06 virtual pad, 0xff07-0a keypad, 0xff0c-0f swipe pad, 0xff12-14 offline. */
    byte[] pinCommand(Frame f, int code) {
        Pin p = new Pin();
        readLimits(f, p);
        if (code >= 0xff12) {
            if (code == 0xff12) {
                readSwipe(f, p);
            } else if (code == 0xff13) {
                readTable(f, p);
                if (devicePad(p)) {
                    f.bytes(8);
                }
            } else {
                f.u2();
            }
            readControl(f, p);
            offlinePin = enterPin(p);
            return new byte[0];
        }
        boolean virtual = code <= 0xff06;
        boolean keypad = code >= 0xff07 && code <= 0xff0a;
        Op o = new Op();
        o.mode = code - (virtual ? 0xff02 : keypad ? 0xff06 : 0xff0b);
        if (virtual) {
            readTable(f, p);
        } else if (!keypad) {
            readSwipe(f, p);
        }
        o.set = f.u2();
        o.index = f.u2();
        p.blockType = f.u1();
        p.pan = f.bytes(f.u2());
        readPanBlock(f, o);
        if (keypad) {
            f.u2();
        }
        if (virtual && devicePad(p)) {
            f.bytes(8);
        }
        readControl(f, p);
        if (o.mode == 2 && f.p < f.b.length) {
            o.skCbc = f.u1() == 1;
            o.skIv = f.bytes(f.u2());
        }
        byte[] block = onlinePin(o, p);
        return o.mode >= 3 ? cat(lv(o.ksn), lv(block), lv(u2(0))) : cat(lv(block), lv(u2(0)));
    }

    byte[] onlinePin(Op o, Pin p) {
        Key k = checkedKey(o);
        String pin = enterPin(p);
        return encryptPin(p.blockType, pin, p.pan, workingKey(o, k), isAes(k));
    }

    // ---- RSA and EC ----

    static final String[] CURVES = { "secp192k1", "secp192r1", null, "secp224r1", "secp256k1", "secp256r1", "secp384r1", "secp521r1" };

    static RSAKeyParameters rsaPublic(Key k) {
        return (RSAKeyParameters) k.pair.getPublic();
    }

    static byte[] exponent(Key k) {
        return BigIntegers.asUnsignedByteArray(rsaPublic(k).getExponent());
    }

    static ECDomainParameters domain(Key k) {
        return ((ECPublicKeyParameters) k.pair.getPublic()).getParameters();
    }

    static int fieldBytes(ECDomainParameters d) {
        return (d.getCurve().getFieldSize() + 7) / 8;
    }

    /** [lead byte][set][index]: the slot's key pair of the type. */
    Key pairKey(Frame f, int type) {
        f.u1();
        Key k = key(f.u2(), f.u2());
        if (k.type != type) {
            throw fail(CtKMS2Exception.KEYTYPE_INCORRECT, "key type incorrect");
        }
        return k;
    }

    /** Codes 23 and 31: [0][location set][location index][version][attribute 4], then 04 [bits][exponent] or 05 [curve]. */
    byte[] generate(Frame f) {
        f.u1();
        int set = f.u2();
        int index = f.u2();
        Key k = new Key();
        k.version = f.u1();
        k.attribute = f.u4();
        k.type = f.u1();
        try {
            if (k.type == 4) {
                int bits = f.u2();
                RSAKeyPairGenerator g = new RSAKeyPairGenerator();
                g.init(new RSAKeyGenerationParameters(new BigInteger(1, f.bytes(f.u2())), new SecureRandom(), bits, 80));
                k.pair = g.generateKeyPair();
                k.value = BigIntegers.asUnsignedByteArray((bits + 7) / 8, rsaPublic(k).getModulus());
            } else {
                k.curve = f.u2();
                ECKeyPairGenerator g = new ECKeyPairGenerator();
                g.init(new ECKeyGenerationParameters(new ECDomainParameters(SECNamedCurves.getByName(CURVES[k.curve])), new SecureRandom()));
                k.pair = g.generateKeyPair();
                k.value = ((ECPublicKeyParameters) k.pair.getPublic()).getQ().getEncoded(false);
            }
        } catch (RuntimeException e) {
            throw fail(CtKMS2Exception.INVALID_PARA, "key pair parameters incorrect");
        }
        keys.put(set << 16 | index, k);
        return k.type == 4 ? lv(k.value) : coordinates(k);
    }

    /** [X][Y] of an EC key's public point. */
    static byte[] coordinates(Key k) {
        int n = fieldBytes(domain(k));
        return cat(lv(Arrays.copyOfRange(k.value, 1, 1 + n)), lv(Arrays.copyOfRange(k.value, 1 + n, 1 + 2 * n)));
    }

    /** Code 5: [X.509 public key][exponent][modulus]. */
    byte[] rsaPublicKey(Key k) {
        try {
            return cat(lv(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(rsaPublic(k)).getEncoded()), lv(exponent(k)), lv(k.value));
        } catch (Exception e) {
            throw fail(CtKMS2Exception.FAIL, e.toString());
        }
    }

    /** Code 6: raw RSA, [data][0 public / 1 private]. */
    byte[] rsaCipher(Key k, byte[] data, int mode) {
        RSAKeyParameters key = mode == 0 ? rsaPublic(k) : (RSAKeyParameters) k.pair.getPrivate();
        BigInteger m = new BigInteger(1, data);
        if (m.compareTo(key.getModulus()) >= 0) {
            throw fail(CtKMS2Exception.INVALID_PARA, "data not below the modulus");
        }
        return lv(BigIntegers.asUnsignedByteArray(k.value.length, m.modPow(key.getExponent(), key.getModulus())));
    }

    /** Code 0x1d: six [length][text] subject fields, C ST L O OU CN; a PKCS#10 request signed SHA256withRSA. */
    byte[] csr(Frame f) {
        Key k = pairKey(f, 4);
        X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
        for (ASN1ObjectIdentifier field : new ASN1ObjectIdentifier[] { BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU, BCStyle.CN }) {
            String value = new String(f.bytes(f.u2()), StandardCharsets.UTF_8);
            if (!value.isEmpty()) {
                name.addRDN(field, value);
            }
        }
        try {
            AlgorithmIdentifier signature = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
            ContentSigner signer = new BcRSAContentSignerBuilder(signature, new DefaultDigestAlgorithmIdentifierFinder().find(signature))
                    .build(k.pair.getPrivate());
            return lv(new PKCS10CertificationRequestBuilder(name.build(),
                    SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(k.pair.getPublic())).build(signer).getEncoded());
        } catch (Exception e) {
            throw fail(CtKMS2Exception.FAIL, e.toString());
        }
    }

    /** [hash type][length][data]: 0 the digest itself, 1 SHA-1, 2 SHA-256. */
    byte[] digest(Frame f) {
        int type = f.u1();
        byte[] data = f.bytes(f.u2());
        if (type > 2) {
            throw fail(CtKMS2Exception.INVALID_PARA, "hash type incorrect");
        }
        if (type == 0) {
            return data;
        }
        return hash(type == 1 ? "SHA-1" : "SHA-256", data);
    }

    /** Code 34 answers r and s, each with no leading zero byte; 35 checks [r][s] against the digest. */
    byte[] ecdsa(Frame f, boolean sign) {
        Key k = pairKey(f, 5);
        byte[] digest = digest(f);
        ECDSASigner signer = new ECDSASigner();
        if (sign) {
            signer.init(true, k.pair.getPrivate());
            BigInteger[] rs = signer.generateSignature(digest);
            return cat(lv(BigIntegers.asUnsignedByteArray(rs[0])), lv(BigIntegers.asUnsignedByteArray(rs[1])));
        }
        signer.init(false, k.pair.getPublic());
        if (!signer.verifySignature(digest, new BigInteger(1, f.bytes(f.u2())), new BigInteger(1, f.bytes(f.u2())))) {
            throw fail(CtKMS2Exception.KEY_VERIFY_INCORRECT, "signature incorrect");
        }
        return new byte[0];
    }

    /** Code 0x21: [X][Y] of the peer; answers the shared X coordinate. */
    byte[] ecdh(Frame f) {
        Key k = pairKey(f, 5);
        ECDomainParameters d = domain(k);
        ECPublicKeyParameters peer;
        try {
            peer = new ECPublicKeyParameters(d.getCurve().createPoint(new BigInteger(1, f.bytes(f.u2())), new BigInteger(1, f.bytes(f.u2()))), d);
        } catch (RuntimeException e) {
            throw fail(CtKMS2Exception.INVALID_PARA, "point is not on the curve");
        }
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(k.pair.getPrivate());
        return lv(BigIntegers.asUnsignedByteArray(fieldBytes(d), agreement.calculateAgreement(peer)));
    }

    // ---- frames ----

    /** Runs one command frame from f's position and returns its reply. */
    byte[] command(Frame f) {
        int code = f.u2();
        switch (code) {
            case 0:
                return lv(VERSION.getBytes(StandardCharsets.US_ASCII));
            case 2:
                return lv(lastError.getBytes(StandardCharsets.US_ASCII));
            case 4:
                return keyInfo(key(f.u2(), f.u2()));
            case 7:
                return batch(f);
            case 8:
                return new byte[0];
            case 9:
                checkAll();
                return new byte[0];
            case 10:
                checkValue(key(f.u2(), f.u2()));
                return new byte[0];
            case 11:
                keys.clear();
                return new byte[0];
            case 12:
                delete(f.u2(), f.u2());
                return new byte[0];
            case 13: {
                Key k = dukptKey(f.u2(), f.u2());
                boolean enabled = true;
                byte[] next = k.ksn;
                try {
                    next = nextKsn(k);
                } catch (Fail e) {
                    enabled = false;
                }
                return cat(new byte[] { (byte) (enabled ? 1 : 0), (byte) next.length }, next);
            }
            case 14:
                swap(f.u2(), f.u2(), f.u2(), f.u2());
                return new byte[0];
            case 15:
            case 16: {
                byte[] area = userData[f.u1() == 1 ? 1 : 0];
                int position = f.u4();
                int length = f.u2();
                if (position < 0 || position + length > area.length) {
                    throw fail(CtKMS2Exception.INVALID_PARA, "user data out of range");
                }
                if (code == 16) {
                    return Arrays.copyOfRange(area, position, position + length);
                }
                System.arraycopy(f.bytes(length), 0, area, position, length);
                return new byte[0];
            }
            case 17:
            case 18: {
                f.u1();
                int set = f.s2();
                int index = f.s2();
                int locationSet = f.s2();
                int locationIndex = f.s2();
                writeKey(set, index, locationSet, locationIndex, f.bytes(f.u2()));
                return new byte[0];
            }
            case 19:
            case 20:
            case 21: {
                Op o = readOperation(f, code == 19 ? 3 : code - 19);
                byte[] out = operate(o);
                return cat(new byte[] { (byte) o.ksn.length }, o.ksn, lv(out));
            }
            case 22:
                return lv(lastCheck);
            case 0xAAAA: // a long request: [0xAAAA][timeout in seconds], then the command
                f.u2();
                return command(f);
            case 23:
            case 31:
                return generate(f);
            case 5: {
                Key k = pairKey(f, 4);
                f.u2();
                return rsaPublicKey(k);
            }
            case 32: {
                Key k = pairKey(f, 5);
                return cat(u2(k.curve), coordinates(k));
            }
            case 6: {
                Key k = pairKey(f, 4);
                return rsaCipher(k, f.bytes(f.u2()), f.u1());
            }
            case 0x1d:
                return csr(f);
            case 34:
            case 35:
                return ecdsa(f, code == 34);
            case 0x21:
                return ecdh(f);
            case 0x18:
            case 0x19:
            case 0x1a:
            case 0x1b: {
                Op o = readHeaderOperation(f, code);
                byte[] out = operate(o);
                return o.mode >= 3 ? cat(lv(o.ksn), lv(out)) : lv(out);
            }
            default:
                if (code >= 0xff03 && code <= 0xff0f && code != 0xff0b || code >= 0xff12 && code <= 0xff14) {
                    return pinCommand(f, code);
                }
                throw fail(CtKMS2Exception.NOT_SUPPORTED, "command " + code + " not supported");
        }
    }

    /** Code 7: [count] then sub-requests back to back; answers [count][len][data]… up to the first failure. */
    byte[] batch(Frame f) {
        int count = f.u2();
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] reply;
            try {
                reply = command(f);
            } catch (Fail e) {
                e.reply = cat(u2(i), replies.toByteArray());
                throw e;
            }
            replies.write(reply.length >> 8);
            replies.write(reply.length);
            replies.write(reply, 0, reply.length);
        }
        return cat(u2(count), replies.toByteArray());
    }

    @Override
    public int unwrapBlock(byte[] request, byte[] response, int[] outLength) {
        guard();
        byte[] reply;
        int status = 0;
        try {
            reply = command(new Frame(request, 0));
        } catch (Fail e) {
            reply = e.reply;
            status = e.status;
        } catch (RuntimeException e) {
            reply = null;
            status = fail(CtKMS2Exception.INVALID_PARA, "request format incorrect").status;
        }
        if (reply != null) {
            if (reply.length > response.length) {
                return fail(CtKMS2Exception.INSUFFICIENT_BUFFER, "buffer too small").status;
            }
            System.arraycopy(reply, 0, response, 0, reply.length);
            outLength[0] = reply.length;
        }
        return status;
    }

    // ---- direct calls (dispatch version below 2) ----

    @Override
    public int getDispatchVersion() {
        guard();
        return dispatchVersion;
    }

    @Override
    public int init() {
        return status(() -> 0);
    }

    @Override
    public int checkAllKey() {
        return status(() -> {
            checkAll();
            return 0;
        });
    }

    @Override
    public int deleteAllKey() {
        return status(() -> {
            keys.clear();
            return 0;
        });
    }

    @Override
    public int checkKey(int keySet, int keyIndex) {
        return status(() -> {
            checkValue(key(keySet, keyIndex));
            return 0;
        });
    }

    @Override
    public int deleteKey(int keySet, int keyIndex) {
        return status(() -> {
            delete(keySet, keyIndex);
            return 0;
        });
    }

    @Override
    public int swapKey(int keySet1, int keyIndex1, int keySet2, int keyIndex2) {
        return status(() -> {
            swap(keySet1, keyIndex1, keySet2, keyIndex2);
            return 0;
        });
    }

    @Override
    public int getKeyInfo(int keySet, int keyIndex, byte[] info) {
        return status(() -> {
            byte[] r = keyInfo(key(keySet, keyIndex));
            System.arraycopy(r, 0, info, 0, Math.min(r.length, info.length));
            return 0;
        });
    }

    /** [0][location set][location index][set][index][length][block] */
    private int writeDirect(byte[] block) {
        return status(() -> {
            Frame f = new Frame(block, 1);
            int locationSet = f.s2();
            int locationIndex = f.s2();
            int set = f.s2();
            int index = f.s2();
            writeKey(set, index, locationSet, locationIndex, f.bytes(f.u2()));
            return 0;
        });
    }

    @Override
    public int writeTR31Key(byte[] block) {
        return writeDirect(block);
    }

    @Override
    public int writeKeyBlock(byte[] block) {
        return writeDirect(block);
    }

    @Override
    public int dataEncrypt(byte[] request, byte[] result, int[] offsets) {
        return direct(request, 1, result, offsets);
    }

    @Override
    public int dataDecrypt(byte[] request, byte[] result, int[] offsets) {
        return direct(request, 2, result, offsets);
    }

    @Override
    public int generateMAC(byte[] request, byte[] result, int[] offsets) {
        return direct(request, 3, result, offsets);
    }

    /**
     * [5][set][index][cipher][flag][skLen 1][sk][block type][max][min][panLen 1][pan][0x20][null PIN]
     * [timeout 4][first key timeout 4][key table]; the reply's output ends with a retry count of 0.
     */
    @Override
    public int getPinFromVirtualPad(byte[] request, byte[] result, int[] offsets) {
        return status(() -> {
            Frame f = new Frame(request, 1);
            Op o = new Op();
            Pin p = new Pin();
            o.set = f.u2();
            o.index = f.u2();
            f.u1();
            o.useCurrent = f.u1() == 1;
            o.sk = f.bytes(f.u1());
            p.blockType = f.u1();
            p.max = f.u1();
            p.min = f.u1();
            p.pan = f.bytes(f.u1());
            f.u1();
            p.nullPin = f.u1() != 0;
            f.u4();
            f.u4();
            readTable(f, p);
            byte[] out = cat(onlinePin(o, p), new byte[1]);
            return directReply(o.ksn, out, result, offsets);
        });
    }

    @Override
    public int exchangeBlock(int keySet, int keyIndex, byte[] data, int[] outLength) {
        return status(() -> {
            byte[] next = nextKsn(dukptKey(keySet, keyIndex));
            System.arraycopy(next, 0, data, 0, next.length);
            outLength[0] = next.length;
            return 0;
        });
    }

    @Override
    public int registerCallback(IKMS2Callback cb) {
        guard();
        callback = cb;
        return 0;
    }

    @Override
    public int registerKeypadCallback(KeypadCallback cb) {
        guard();
        keypadCallback = cb;
        return 0;
    }
}
