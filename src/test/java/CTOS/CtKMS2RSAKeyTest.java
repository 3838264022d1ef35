/*
 * Checks CtKMS2RSAKey and CtKMS2ECKey against independent code in the JDK and Bouncy Castle. The
 * public key of a generated RSA pair, its raw encryption and decryption, and its CSR are each
 * verified outside the library. The key information of RSA and EC keys, read through CtKMS2Key
 * either directly or in a batch, is compared with SHA-256 digests of the public material that
 * generation returned. Location, version, attribute and exponent are set before generateKeyPair
 * and read back afterwards.
 */
package CTOS;

import static CTOS.Kms2TestSupport.standIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2RSAKeyTest {

    @Test
    public void generatesAPairWhosePublicKeyCipherAndCsrCheckOut() throws Exception {
        standIn(10);
        CtKMS2RSAKey rsa = new CtKMS2RSAKey();
        rsa.setKeyLocation(1, 2);
        rsa.setKeyVersion((byte) 3);
        rsa.setKeyAttribute(CtKMS2RSAKey.ATTR_RSA_PUBLICKEYENCRYPT);
        rsa.setExponent(3);
        // generateKeyPair returns the modulus, which serves as the reference for the getters and
        // the check value.
        byte[] modulus = rsa.generateKeyPair(1024);
        // The getters below are read after selectKey points the object at the stored key at set 1,
        // index 2.
        rsa.selectKey(1, 2);
        assertArrayEquals(modulus, rsa.getModulus());
        assertArrayEquals(new byte[] { 3 }, rsa.getExponent());
        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(rsa.getPublicKey()));
        assertEquals(new BigInteger(1, modulus), publicKey.getModulus());
        assertEquals(BigInteger.valueOf(3), publicKey.getPublicExponent());

        // Byte 0 stays zero, so the 128-byte message read as a number is below any 1024-bit
        // modulus. Raw RSA without padding requires that.
        byte[] message = new byte[128];
        for (int i = 1; i < message.length; i++) {
            message[i] = (byte) i;
        }
        rsa.setInputData(message);
        byte[] encrypted = rsa.encryptByPublicKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With NoPadding, RSA is deterministic, so the library's ciphertext must equal the JDK's
        // byte for byte.
        assertArrayEquals(cipher.doFinal(message), encrypted);
        rsa.setInputData(encrypted);
        assertArrayEquals(message, rsa.decryptByPrivateKey());

        // The non-ASCII locality and the ampersand check that subject values survive encoding into
        // the CSR.
        rsa.setCSRInfo("US", "California", "San José", "Example Corp", "R&D", "terminal 1");
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(rsa.getCSR());
        // The subject prints in the same order the values were given to setCSRInfo: C, ST, L, O,
        // OU, CN.
        assertEquals("C=US,ST=California,L=San José,O=Example Corp,OU=R&D,CN=terminal 1",
                csr.getSubject().toString());
        // A valid signature under the generated public key shows the CSR was signed with the
        // matching private key.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(publicKey)));
    }

    @Test
    public void keyInfoOfRsaAndEcKeysCarriesTheirCheckValues() throws Exception {
        standIn(10);
        CtKMS2RSAKey rsa = new CtKMS2RSAKey();
        rsa.setKeyLocation(1, 2);
        byte[] modulus = rsa.generateKeyPair(1024);
        CtKMS2ECKey ec = new CtKMS2ECKey();
        ec.setKeyLocation(1, 3);
        ec.setKeyVersion((byte) 7);
        byte[] point = ec.generateKeyPair(CtKMS2ECKey.CURVE_ID_SECP256_R1);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

        CtKMS2Key rsaInfo = new CtKMS2Key(1, 2);
        // Type 4 here and type 5 for the EC key are the codes CtKMS2Key reports. Length 128 is the
        // 1024-bit modulus in bytes, and exponent length 3 is read with no setExponent call on
        // this key.
        assertEquals(4, rsaInfo.getKeyType());
        assertEquals(128, rsaInfo.getKeyLength());
        assertEquals(3, rsaInfo.getKeyExponentLength());
        // A 32-byte check value is the SHA-256 of the modulus for an RSA key, and of the returned
        // point for an EC key.
        assertArrayEquals(sha256.digest(modulus), rsaInfo.getCV(32));
        CtKMS2Key ecInfo = new CtKMS2Key(1, 3);
        assertEquals(5, ecInfo.getKeyType());
        assertEquals(7, ecInfo.getKeyVersion());
        assertArrayEquals(sha256.digest(point), ecInfo.getCV(32));
        CtKMS2Key batchedEcInfo = new CtKMS2Key(1, 3);
        batchedEcInfo.putMultipleCMDintoBuff_getInfo();
        CtKMS2MultipleCMD batch = new CtKMS2MultipleCMD();
        batch.putClass(batchedEcInfo, 1);
        batch.start();
        batch.pullClass(batchedEcInfo, 1);
        // The batched getInfo reply must give the same check value as the direct query above.
        assertArrayEquals(sha256.digest(point), batchedEcInfo.getCV(32));
    }
}
