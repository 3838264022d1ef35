package CTOS;

import static CTOS.Kms2TestSupport.assertFails;
import static CTOS.Kms2TestSupport.standIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyAgreement;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2ECKeyTest {
    /**
     * Passed to every lookup, so points are decoded and signatures verified by BouncyCastle and
     * not by the default JDK provider.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final byte[] MESSAGE = "pay 12.34".getBytes(StandardCharsets.US_ASCII);

    /**
     * Decodes the device's encoded point on the named curve into a JCA public key; decodePoint
     * takes both the uncompressed 0x04 form and the compressed SEC1 forms.
     */
    private static PublicKey publicKey(String curve, byte[] point) throws Exception {
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(curve);
        return KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(spec.getCurve().decodePoint(point), spec));
    }

    /**
     * Gives the key both the signing and the key-agreement attribute, since one key is used for
     * both, and selects the slot so that later calls act on it.
     */
    private static CtKMS2ECKey generate(int set, int index, int curve) throws Exception {
        CtKMS2ECKey ec = new CtKMS2ECKey();
        ec.setKeyLocation(set, index);
        ec.setKeyAttribute(CtKMS2ECKey.ATTR_EC_DSA_SIGN | CtKMS2ECKey.ATTR_EC_DH);
        ec.generateKeyPair(curve);
        ec.selectKey(set, index);
        return ec;
    }

    @Test
    public void signsWithEachHashTypeOnP256AndCurvesTheJdkLacks() throws Exception {
        standIn(10);
        String[] names = { "secp256r1", "secp256k1", "secp521r1" };
        int[] curves = { CtKMS2ECKey.CURVE_ID_SECP256_R1, CtKMS2ECKey.CURVE_ID_SECP256_K1, CtKMS2ECKey.CURVE_ID_SECP521_R1 };
        String[] algorithms = { "NONEwithECDSA", "SHA1withECDSA", "SHA256withECDSA" };
        for (int c = 0; c < curves.length; c++) {
            CtKMS2ECKey ec = new CtKMS2ECKey();
            // Each curve gets its own slot: 2/0, 2/1 and 2/2.
            ec.setKeyLocation(2, c);
            byte[] point = ec.generateKeyPair(curves[c]);
            // The point returned at generation must equal what a later selection reads back.
            ec.selectKey(2, c);
            assertArrayEquals(point, ec.getPublicKey());
            assertEquals(curves[c], ec.getCurve());
            PublicKey publicKey = publicKey(names[c], point);
            for (int hash = 0; hash < algorithms.length; hash++) {
                // Hash type 0 is paired with NONEwithECDSA, so the test hashes first and the
                // device signs the 32-byte digest as given; types 1 and 2 hand over the message
                // itself for SHA-1 and SHA-256.
                byte[] data = hash == 0 ? MessageDigest.getInstance("SHA-256").digest(MESSAGE) : MESSAGE;
                // The hash type equals the index into algorithms.
                ec.setHashType((byte) hash);
                ec.setInputData(data);
                Signature verifier = Signature.getInstance(algorithms[hash], BC);
                verifier.initVerify(publicKey);
                verifier.update(data);
                assertTrue(names[c] + " " + algorithms[hash], verifier.verify(ec.sign()));
            }
        }
    }

    @Test
    public void verifiesSignaturesAndAgreesOnTheSharedSecret() throws Exception {
        standIn(10);
        CtKMS2ECKey ec = generate(2, 1, CtKMS2ECKey.CURVE_ID_SECP256_R1);
        ec.setHashType((byte) CtKMS2ECKey.ECDSA_HASHTYPE_SHA256);
        ec.setInputData(MESSAGE);
        // The signature is DER: a sequence of r, then s.
        ASN1Sequence signature = ASN1Sequence.getInstance(ec.sign());
        // r and s go back as unsigned big-endian bytes without leading zeros, and verify checks
        // them against the current input data.
        ec.setVerifyRS(BigIntegers.asUnsignedByteArray(ASN1Integer.getInstance(signature.getObjectAt(0)).getValue()),
                BigIntegers.asUnsignedByteArray(ASN1Integer.getInstance(signature.getObjectAt(1)).getValue()));
        assertTrue(ec.verify());
        ec.setInputData("pay 99.99".getBytes(StandardCharsets.US_ASCII));
        // Changing only the message makes the same r and s fail.
        assertFalse(ec.verify());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair peer = generator.generateKeyPair();
        ECPublicKey peerPublic = (ECPublicKey) peer.getPublic();
        // Builds the peer point in uncompressed form: 0x04, then X and Y, each left-padded to 32
        // bytes, 65 bytes in all for P-256.
        byte[] peerPoint = new byte[65];
        peerPoint[0] = 4;
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, peerPublic.getW().getAffineX()), 0, peerPoint, 1, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, peerPublic.getW().getAffineY()), 0, peerPoint, 33, 32);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(peer.getPrivate());
        agreement.doPhase(publicKey("secp256r1", ec.getPublicKey()), true);
        // Both sides must produce the same secret; the JCE side uses the peer's private key and
        // the device's public point.
        assertArrayEquals(agreement.generateSecret(), ec.generateSharedSecret(peerPoint));
    }

    @Test
    public void aSecondSlotReadsItsOwnPublicKey() throws Exception {
        standIn(10);
        byte[] first = generate(2, 1, CtKMS2ECKey.CURVE_ID_SECP256_R1).getPublicKey();
        byte[] second = generate(2, 2, CtKMS2ECKey.CURVE_ID_SECP384_R1).getPublicKey();
        // The two-argument constructor selects the slot, so 2/1 can be read without selectKey.
        CtKMS2ECKey ec = new CtKMS2ECKey(2, 1);
        assertArrayEquals(first, ec.getPublicKey());
        ec.selectKey(2, 2);
        assertArrayEquals(second, ec.getPublicKey());
        assertEquals(CtKMS2ECKey.CURVE_ID_SECP384_R1, ec.getCurve());
    }

    @Test
    public void wrongKeyKindsBadPointsAndEmptySlotsAreRefused() throws Exception {
        standIn(10);
        CtKMS2RSAKey rsa = new CtKMS2RSAKey(1, 1);
        // The RSA slot was never written, yet sign and verify fail with 10675, while getModulus
        // below reports KEY_NOT_EXIST.
        assertFails(10675, rsa::sign);
        assertFails(10675, rsa::verify);
        CtKMS2ECKey ec = generate(2, 1, CtKMS2ECKey.CURVE_ID_SECP256_R1);
        assertFails(10675, ec::encryptByPublicKey);
        byte[] compressed = ec.getPublicKey().clone();
        // A first byte of 3 marks a compressed SEC1 point, which generateSharedSecret refuses with
        // 10672.
        compressed[0] = 3;
        assertFails(10672, () -> ec.generateSharedSecret(compressed));
        // Curve ID 2 is refused as INVALID_PARA.
        assertFails(CtKMS2Exception.INVALID_PARA, () -> ec.generateKeyPair(2));
        // Slot 5/5 was never written.
        assertFails(CtKMS2Exception.KEY_NOT_EXIST, () -> new CtKMS2ECKey(5, 5).getPublicKey());
        assertFails(CtKMS2Exception.KEY_NOT_EXIST, rsa::getModulus);
    }
}
