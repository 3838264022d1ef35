/*
 * Builds request frames for asymmetric-key operations and hands them to the inherited transceive
 * or send. Subclasses supply the algorithm-specific payloads and reply parsers through the
 * abstract hooks. Each cryptographic operation first branches on algorithm: 1 allows cipher,
 * public-key read and key-pair generation; 2 allows public-key read, generation, sign and verify;
 * any other value throws JAR_ERROR. A frame starts with a two-byte command code, then a selector
 * built from keySet/keyIndex or from the separate generation location, then the subclass payload.
 */
package CTOS;

import java.nio.ByteBuffer;

abstract class CtKMS2AsymmetricKey extends CtKMS2Key {
    /**
     * Protected so subclasses can set it; while it stays 0, every operation method here throws
     * JAR_ERROR.
     */
    protected int algorithm = 0;
    private byte keyVersion = 0;
    private int keyAttribute = 0;
    /**
     * Target slot used only by generateKeyPair. It goes into the location header and is selected
     * while RSA generation is still pending; it is independent of keySet/keyIndex.
     */
    private int locationKeySet = 0;
    private int locationKeyIndex = 0;
    /**
     * Set after each successful getPublicKeyInfo exchange and cleared on a key change or a
     * generation restart. Within this class it is only written and logged, never used to skip a
     * read.
     */
    protected boolean publicKeyInfoLoaded = false;

    protected abstract byte[] getKeyAttributes();

    protected abstract byte[] getPublicKeyInfoData();

    protected abstract byte[] getKeyMaterial();

    protected abstract byte[] getSignatureData();

    protected abstract byte[] getVerifyData();

    protected abstract byte[] parseCipherResult(byte[] bArr);

    protected abstract byte[] parseKeyInfoResult(byte[] bArr);

    protected abstract byte[] parsePublicKeyResult(byte[] bArr);

    protected abstract byte[] parseSignatureResult(byte[] bArr);

    /**
     * Layout is a zero byte, keySet, keyIndex, the inputData length, then inputData. The 7 extra
     * bytes assume two bytes per intToBytes2 value, so 16 input bytes make a 23-byte header. A
     * null inputData fails on its length.
     */
    private byte[] buildKeyHeader() {
        ByteBuffer buf = ByteBuffer.allocate(this.inputData.length + 7);
        buf.put((byte) 0);
        buf.put(intToBytes2(this.keySet));
        buf.put(intToBytes2(this.keyIndex));
        buf.put(intToBytes2(this.inputData.length));
        buf.put(this.inputData);
        return buf.array();
    }

    /**
     * Fixed 10 bytes: zero byte, location set and index (two each), one version byte and a
     * four-byte attribute. It names the slot the new pair goes to, not the currently selected key.
     */
    private byte[] buildKeyLocationHeader() {
        ByteBuffer buf = ByteBuffer.allocate(10);
        buf.put((byte) 0);
        buf.put(intToBytes2(this.locationKeySet));
        buf.put(intToBytes2(this.locationKeyIndex));
        buf.put(this.keyVersion);
        buf.put(intToBytes4(this.keyAttribute));
        return buf.array();
    }

    /**
     * Five bytes: a zero byte, keySet and keyIndex; the sign and verify builders below produce
     * identical bytes.
     */
    private byte[] buildPublicKeySelector() {
        ByteBuffer buf = ByteBuffer.allocate(5);
        buf.put((byte) 0);
        buf.put(intToBytes2(this.keySet));
        buf.put(intToBytes2(this.keyIndex));
        return buf.array();
    }

    private byte[] buildSignKeySelector() {
        ByteBuffer buf = ByteBuffer.allocate(5);
        buf.put((byte) 0);
        buf.put(intToBytes2(this.keySet));
        buf.put(intToBytes2(this.keyIndex));
        return buf.array();
    }

    private byte[] buildVerifyKeySelector() {
        ByteBuffer buf = ByteBuffer.allocate(5);
        buf.put((byte) 0);
        buf.put(intToBytes2(this.keySet));
        buf.put(intToBytes2(this.keyIndex));
        return buf.array();
    }

    @Override
    public void selectKey(int keyset, int keyindex) throws CtKMS2Exception {
        // The comparison must run before super.selectKey updates the fields; reselecting the same
        // slot keeps the flag.
        if (this.keySet != keyset || this.keyIndex != keyindex) {
            this.publicKeyInfoLoaded = false;
        }
        super.selectKey(keyset, keyindex);
    }

    public final void setKeyVersion(byte keyversion) {
        this.keyVersion = keyversion;
    }

    public final void setKeyAttribute(int keyattribute) {
        this.keyAttribute = keyattribute;
    }

    public final void setKeyLocation(int keyset, int keyindex) {
        this.locationKeySet = keyset;
        this.locationKeyIndex = keyindex;
    }

    /**
     * Only algorithm 1, RSA, is supported; the mode byte comes last, 0 for encryption and 1 for
     * decryption.
     */
    private byte[] processCipher(byte mode) throws CtKMS2Exception {
        if (this.algorithm == 1) {
            int command = 6;
            byte[] buf1 = buildKeyHeader();
            byte[] buf2 = getKeyMaterial();
            // Command (2) + header + material + mode (1). For example, 16 input bytes and 256
            // material bytes give 2 + 23 + 256 + 1 = 282 bytes.
            ByteBuffer buf = ByteBuffer.allocate(buf1.length + 2 + buf2.length + 1);
            buf.put(intToBytes2(command));
            buf.put(buf1);
            buf.put(buf2);
            buf.put(mode);
            // The reply is limited by transceive's second argument of 514; the parsed result is
            // also kept in outputData for later reads.
            this.outputData = parseCipherResult(super.transceive(buf.array(), 514));
            return this.outputData;
        }
        throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
    }

    public byte[] encryptByPublicKey() throws CtKMS2Exception {
        return processCipher((byte) 0);
    }

    public byte[] decryptByPrivateKey() throws CtKMS2Exception {
        return processCipher((byte) 1);
    }

    protected byte[] getPublicKeyInfo() throws CtKMS2Exception {
        int command = 0;
        CtKMS2Log.d("CtKMS2AsymmetricKey", "isGetPublicKeyInfo: " + this.publicKeyInfoLoaded);
        switch (this.algorithm) {
            case 1:
                command = 5;
                break;
            case 2:
                command = 32;
                break;
            default:
                throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
        }
        byte[] buf1 = buildPublicKeySelector();
        byte[] buf2 = getPublicKeyInfoData();
        ByteBuffer buf = ByteBuffer.allocate(buf1.length + 2 + buf2.length);
        buf.put(intToBytes2(command));
        buf.put(buf1);
        buf.put(buf2);
        // If transceive throws, the flag keeps its prior value and the parser is not run.
        byte[] result = super.transceive(buf.array(), 4096);
        this.publicKeyInfoLoaded = true;
        return parsePublicKeyResult(result);
    }

    public byte[] generateKeyPair() throws CtKMS2Exception {
        int command = 0;
        int ret1 = CtKMS2Exception.SYSTEM_ERROR;
        switch (this.algorithm) {
            case 1:
                command = 23;
                break;
            case 2:
                command = 31;
                break;
            default:
                throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
        }
        byte[] buf1 = buildKeyLocationHeader();
        byte[] buf2 = getKeyAttributes();
        // For algorithms 1 and 2, four more bytes hold the two prefix values written before the
        // command code. For example, a 10-byte location header and 8 attribute bytes give 6 + 10 +
        // 8 = 24 bytes.
        ByteBuffer buf = (this.algorithm == 1 || this.algorithm == 2) ? ByteBuffer.allocate(buf1.length + 6 + buf2.length) : ByteBuffer.allocate(buf1.length + 2 + buf2.length);
        if (this.algorithm == 1 || this.algorithm == 2) {
            buf.put(intToBytes2(43690));
            buf.put(intToBytes2(120));
        }
        buf.put(intToBytes2(command));
        buf.put(buf1);
        buf.put(buf2);
        try {
            this.outputData = parseKeyInfoResult(super.transceive(buf.array(), 4096));
        } catch (CtKMS2Exception ex) {
            int ret2 = ex.getErrorCode();
            String msg = ex.getMessage();
            CtKMS2Log.d("CtKMS2AsymmetricKey", msg + "[" + Integer.toHexString(ret2).toUpperCase() + "]");
            // Other errors are rethrown with the same code and message. An empty message is
            // swallowed, and the method returns outputData as it stood before this call.
            if (this.algorithm != 1 || !msg.contains("RSAKey_KeyPairGenerate")) {
                if (!msg.equals("")) {
                    throw new CtKMS2Exception(ret2, msg);
                }
            } else {
                // Polling reads the new key's slot, so the selection moves to the location slot
                // and stays there for later calls on this object. super.selectKey bypasses the
                // override above, which is why the flag is cleared by hand next.
                super.selectKey(this.locationKeySet, this.locationKeyIndex);
                this.publicKeyInfoLoaded = false;
                // Keep reading the public key while the device still reports RSAKey_KeyPairGenerate.
                do {
                    // A successful read empties msg, which ends the loop at the while test. A
                    // different error message also ends it and is rethrown below with its code;
                    // the same message repeats the read.
                    try {
                        this.outputData = getPublicKeyInfo();
                        msg = "";
                        continue;
                    } catch (CtKMS2Exception ex2) {
                        ret1 = ex2.getErrorCode();
                        msg = ex2.getMessage();
                        CtKMS2Log.d("CtKMS2AsymmetricKey", msg + "[" + Integer.toHexString(ret1).toUpperCase() + "]");
                        continue;
                    }
                } while (msg.contains("RSAKey_KeyPairGenerate"));
                if (!msg.equals("")) {
                    throw new CtKMS2Exception(ret1, msg);
                }
            }
        }
        // Holds either the parsed generation reply or the public key read while polling.
        return this.outputData;
    }

    /**
     * Only algorithm 2, EC, can sign, with command 34; other types throw 10675.
     */
    public byte[] sign() throws CtKMS2Exception {
        switch (this.algorithm) {
            case 2:
                byte[] buf1 = buildSignKeySelector();
                byte[] buf2 = getSignatureData();
                ByteBuffer buf = ByteBuffer.allocate(buf1.length + 2 + buf2.length);
                buf.put(intToBytes2(34));
                buf.put(buf1);
                buf.put(buf2);
                // The subclass parses the reply, and the result is also stored in outputData.
                this.outputData = parseSignatureResult(super.transceive(buf.array(), 4096));
                return this.outputData;
            default:
                throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
        }
    }

    /**
     * Returns true when send completes and false only on KEY_VERIFY_INCORRECT. Any other error is
     * rethrown with its code but without its message.
     */
    public boolean verify() throws CtKMS2Exception {
        boolean verifyResult = true;
        switch (this.algorithm) {
            case 2:
                byte[] buf1 = buildVerifyKeySelector();
                byte[] buf2 = getVerifyData();
                ByteBuffer buf = ByteBuffer.allocate(buf1.length + 2 + buf2.length);
                buf.put(intToBytes2(35));
                buf.put(buf1);
                buf.put(buf2);
                try {
                    send(buf.array());
                    verifyResult = true;
                } catch (CtKMS2Exception e) {
                    if (e.getErrorCode() != CtKMS2Exception.KEY_VERIFY_INCORRECT) {
                        throw new CtKMS2Exception(e.getErrorCode());
                    }
                    verifyResult = false;
                }
                return verifyResult;
            default:
                throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
        }
    }
}
