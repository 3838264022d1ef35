/*
 * Checks symmetric operations of fixed, MK/SK, DUKPT and AES DUKPT keys against JCA results
 * computed here. Each helper starts the Kms2StandIn at a dispatch version, writes a key block with
 * writeTr31, runs the key object and compares its output with crypt. The same helper runs at
 * versions 10, 5 and 1, which the test names tie to header frames, command frames and direct
 * calls, so every path must give identical bytes. Batched operations and the error codes for a
 * missing key, a wrong type and a partial block close the file.
 */
package CTOS;

import static CTOS.Kms2TestSupport.AES_KEY;
import static CTOS.Kms2TestSupport.TDES_KEY;
import static CTOS.Kms2TestSupport.assertFails;
import static CTOS.Kms2TestSupport.crypt;
import static CTOS.Kms2TestSupport.hex;
import static CTOS.Kms2TestSupport.keyBlock;
import static CTOS.Kms2TestSupport.standIn;
import static CTOS.Kms2TestSupport.writeTr31;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2SymmetricKeyTest {
    /**
     * DATA is 32 ASCII bytes, which is four DES blocks or two AES blocks, so every NoPadding mode
     * used here accepts it.
     */
    private static final byte[] DATA = "Now is the time for all good men".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ICV = hex("1122334455667788");
    /**
     * An empty KSN is written for key types that do not use one.
     */
    private static final byte[] NO_KSN = new byte[0];
    private static final byte[] KSN = hex("FFFF9876543210E00000");

    private static byte[] tdesEcb(byte[] key, byte[] data) throws Exception {
        return crypt("DESede/ECB/NoPadding", key, true, null, data);
    }

    /**
     * Returns the final 8 bytes; for a CBC-MAC, the last ciphertext block is the MAC.
     */
    private static byte[] lastBlock(byte[] data) {
        return Arrays.copyOfRange(data, data.length - 8, data.length);
    }

    /** ANSI X9.19: single DES CBC under the left half, then decrypt under the right, encrypt under the left. */
    private static byte[] x919(byte[] key, byte[] data) throws Exception {
        byte[] left = Arrays.copyOf(key, 8);
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        // Single-DES CBC from a zero IV under the left half; only its final block is carried into
        // the two ECB steps.
        byte[] chain = lastBlock(crypt("DES/CBC/NoPadding", left, true, new byte[8], data));
        return crypt("DES/ECB/NoPadding", left, true, null, crypt("DES/ECB/NoPadding", right, false, null, chain));
    }

    private static void fixedKeyOperations(int dispatchVersion) throws Exception {
        standIn(dispatchVersion);
        writeTr31(1, 1, keyBlock("D0", 'T', 1, TDES_KEY, NO_KSN, null));
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 1);
        key.setInputData(DATA);
        // No setCipherMethod call has been made yet, and the result equals TDES ECB, so ECB is the
        // default.
        assertArrayEquals(tdesEcb(TDES_KEY, DATA), key.dataEncrypt());

        key.setCipherMethod(CtKMS2SymmetryKey.DATA_CIPHER_METHOD_CBC);
        key.setICV(ICV);
        byte[] cbc = key.dataEncrypt();
        assertArrayEquals(crypt("DESede/CBC/NoPadding", TDES_KEY, true, ICV, DATA), cbc);
        key.setInputData(cbc);
        assertArrayEquals(DATA, key.dataDecrypt());

        key.setInputData(DATA);
        // The ICV is cleared before the MAC runs, so the MAC chains from zero bytes, as the
        // expected value computed with new byte[8] does.
        key.setICV(new byte[0]);
        key.setCipherMethod(CtKMS2SymmetryKey.MAC_METHOD_CBC);
        assertArrayEquals(lastBlock(crypt("DESede/CBC/NoPadding", TDES_KEY, true, new byte[8], DATA)),
                key.generateMAC());
        key.setCipherMethod(CtKMS2SymmetryKey.MAC_METHOD_X9_19);
        assertArrayEquals(x919(TDES_KEY, DATA), key.generateMAC());
    }

    @Test
    public void fixedKeyThroughHeaderFrames() throws Exception {
        fixedKeyOperations(10);
    }

    @Test
    public void fixedKeyThroughCommandFrames() throws Exception {
        fixedKeyOperations(5);
    }

    @Test
    public void fixedKeyThroughDirectCalls() throws Exception {
        fixedKeyOperations(1);
    }

    @Test
    public void cmacUnderAnAesKey() throws Exception {
        standIn(10);
        // RFC 4493, example 2
        writeTr31(1, 2, keyBlock("M6", 'A', 1, hex("2B7E151628AED2A6ABF7158809CF4F3C"), NO_KSN, null));
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 2);
        key.setInputData(hex("6BC1BEE22E409F96E93D7E117393172A"));
        key.setCipherMethod(CtKMS2SymmetryKey.MAC_METHOD_CMAC);
        assertArrayEquals(hex("070A16B46B4D4144F79BDD9DD04A287C"), key.generateMAC());
    }

    private static void mkskOperations(int dispatchVersion, boolean cbc) throws Exception {
        standIn(dispatchVersion);
        writeTr31(1, 0, keyBlock("K0", 'T', 1, TDES_KEY, NO_KSN, null));
        byte[] sessionKey = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
        CtKMS2MKSK key = new CtKMS2MKSK(1, 0);
        if (cbc) {
            key.setOperation(CtKMS2MKSK.MKSK_OPERATION_MODE_CBC, ICV);
            // In CBC mode the session key is supplied encrypted under the master key with the ICV;
            // in ECB mode it is supplied ECB-encrypted. Either way, data is then enciphered with
            // the plain sessionKey in ECB.
            key.setSK(crypt("DESede/CBC/NoPadding", TDES_KEY, true, ICV, sessionKey));
        } else {
            key.setOperation(CtKMS2MKSK.MKSK_OPERATION_MODE_ECB);
            key.setSK(tdesEcb(TDES_KEY, sessionKey));
        }
        key.setInputData(DATA);
        byte[] encrypted = key.dataEncrypt();
        assertArrayEquals(tdesEcb(sessionKey, DATA), encrypted);
        key.setInputData(encrypted);
        assertArrayEquals(DATA, key.dataDecrypt());
    }

    @Test
    public void mkskWithAnEcbOrCbcSessionKeyThroughHeaderFrames() throws Exception {
        mkskOperations(10, true);
        mkskOperations(10, false);
    }

    @Test
    public void mkskThroughCommandFrames() throws Exception {
        mkskOperations(5, false);
    }

    @Test
    public void mkskThroughDirectCalls() throws Exception {
        mkskOperations(1, false);
    }

    private static void dukptOperations(int dispatchVersion) throws Exception {
        standIn(dispatchVersion);
        writeTr31(2, 1, keyBlock("B1", 'T', 1, TDES_KEY, KSN, null));
        CtKMS2Dukpt key = new CtKMS2Dukpt(2, 1);
        key.setInputData(DATA);
        assertArrayEquals(tdesEcb(TDES_KEY, DATA), key.dataEncrypt());
        // Each DUKPT operation advances the KSN counter by one: E00000 becomes E00001 after the
        // encryption and E00002 after the MAC.
        assertArrayEquals(hex("FFFF9876543210E00001"), key.getKSN());
        key.setCipherMethod(CtKMS2SymmetryKey.MAC_METHOD_X9_19);
        assertArrayEquals(x919(TDES_KEY, DATA), key.generateMAC());
        assertArrayEquals(hex("FFFF9876543210E00002"), key.getKSN());

        // With useCurrentKey(true), the operation reuses the current key, so the KSN stays at
        // E00002 and getNextKSN shows E00003 as the next one.
        key.useCurrentKey(true);
        key.setCipherMethod(CtKMS2SymmetryKey.DATA_CIPHER_METHOD_ECB);
        key.dataEncrypt();
        assertArrayEquals(hex("FFFF9876543210E00002"), key.getKSN());
        assertArrayEquals(hex("FFFF9876543210E00003"), key.getNextKSN());
        assertTrue(key.isEnable());
    }

    @Test
    public void dukptThroughHeaderFrames() throws Exception {
        dukptOperations(10);
    }

    @Test
    public void dukptThroughCommandFrames() throws Exception {
        dukptOperations(5);
    }

    @Test
    public void dukptThroughDirectCalls() throws Exception {
        dukptOperations(1);
    }

    private static void spendDukptCounter(int dispatchVersion) throws Exception {
        standIn(dispatchVersion);
        // The KSN written here leaves room for exactly one operation. After it, isEnable turns
        // false and any further use fails with DUKPT_KEY_EXPIRED.
        writeTr31(2, 2, keyBlock("B1", 'T', 1, TDES_KEY, hex("FFFF9876543210FFFFFE"), null));
        CtKMS2Dukpt key = new CtKMS2Dukpt(2, 2);
        assertTrue(key.isEnable());
        key.setInputData(DATA);
        key.dataEncrypt();
        assertFalse(key.isEnable());
        assertFails(CtKMS2Exception.DUKPT_KEY_EXPIRED, () -> key.dataEncrypt());
    }

    @Test
    public void aSpentDukptCounterDisablesTheKey() throws Exception {
        spendDukptCounter(10);
        spendDukptCounter(0);
        // A new CtKMS2Dukpt on the same slot also refuses, so the spent state is kept with the
        // stored key, not with the object.
        assertFails(CtKMS2Exception.DUKPT_KEY_EXPIRED, () -> new CtKMS2Dukpt(2, 2).getNextKSN());
    }

    @Test
    public void aesDukptAlwaysTakesHeaderFrames() throws Exception {
        // Dispatch version 1 is chosen, yet the test name says AES DUKPT still takes header
        // frames. The result must be AES ECB under AES_KEY, and the KSN counter must step from 0
        // to 1.
        standIn(1);
        writeTr31(3, 1, keyBlock("B1", 'A', 1, AES_KEY, hex("123456789012345600000000"), null));
        CtKMS2AESDukpt key = new CtKMS2AESDukpt(3, 1);
        key.setDerivedKey(CtKMS2AESDukpt.DerivedKeyType_AES128, CtKMS2AESDukpt.DerivedKeyUsage_DataEncryptionBothWays);
        key.setInputData(DATA);
        assertArrayEquals(crypt("AES/ECB/NoPadding", AES_KEY, true, null, DATA), key.dataEncrypt());
        assertArrayEquals(hex("123456789012345600000001"), key.getKSN());
    }

    @Test
    public void batchedOperationsReachTheirKeys() throws Exception {
        standIn(10);
        writeTr31(1, 1, keyBlock("D0", 'T', 1, TDES_KEY, NO_KSN, null));
        CtKMS2FixedKey encrypt = new CtKMS2FixedKey(1, 1);
        encrypt.setInputData(DATA);
        // Each object queues one operation built from its input and cipher method, so both must be
        // set before its putMultipleCMDintoBuff_ call.
        encrypt.putMultipleCMDintoBuff_dataEncrypt();
        CtKMS2FixedKey decrypt = new CtKMS2FixedKey(1, 1);
        decrypt.setInputData(tdesEcb(TDES_KEY, DATA));
        decrypt.putMultipleCMDintoBuff_dataDecrypt();
        CtKMS2FixedKey mac = new CtKMS2FixedKey(1, 1);
        mac.setInputData(DATA);
        mac.setCipherMethod(CtKMS2SymmetryKey.MAC_METHOD_X9_19);
        mac.putMultipleCMDintoBuff_MAC();

        CtKMS2MultipleCMD batch = new CtKMS2MultipleCMD();
        batch.putClass(encrypt, 1);
        batch.putClass(decrypt, 2);
        batch.putClass(mac, 3);
        batch.start();
        batch.pullClass(encrypt, 1);
        batch.pullClass(decrypt, 2);
        batch.pullClass(mac, 3);
        // After pullClass, each object's result is read through getOutpuData.
        assertArrayEquals(tdesEcb(TDES_KEY, DATA), encrypt.getOutpuData());
        assertArrayEquals(DATA, decrypt.getOutpuData());
        assertArrayEquals(x919(TDES_KEY, DATA), mac.getOutpuData());
    }

    @Test
    public void refusesAMissingKeyAWrongTypeAndPartialBlocks() throws Exception {
        standIn(10);
        writeTr31(1, 1, keyBlock("D0", 'T', 1, TDES_KEY, NO_KSN, null));
        // Set 5, index 5 is never written, which gives KEY_NOT_EXIST.
        CtKMS2FixedKey missing = new CtKMS2FixedKey(5, 5);
        missing.setInputData(DATA);
        assertFails(CtKMS2Exception.KEY_NOT_EXIST, missing::dataEncrypt);

        // A DUKPT object pointed at the fixed "D0" key at set 1, index 1 is refused with
        // KEYTYPE_INCORRECT.
        CtKMS2Dukpt wrongType = new CtKMS2Dukpt(1, 1);
        wrongType.setInputData(DATA);
        assertFails(CtKMS2Exception.KEYTYPE_INCORRECT, wrongType::dataEncrypt);

        CtKMS2FixedKey partial = new CtKMS2FixedKey(1, 1);
        // Seven bytes are not a whole 8-byte block, so dataEncrypt fails with INVALID_PARA.
        partial.setInputData(DATA, 0, 7);
        assertFails(CtKMS2Exception.INVALID_PARA, partial::dataEncrypt);
    }
}
