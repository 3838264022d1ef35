/*
 * Adds AES DUKPT derivation settings to the inherited DUKPT key: a derived key type and a derived
 * key usage, set through the setters, are appended as two bytes to the PAN block the parent
 * builds.
 */
package CTOS;

import java.nio.ByteBuffer;

public class CtKMS2AESDukpt extends CtKMS2Dukpt {
    /**
     * Derived key type codes 0 to 4 for setDerivedKey and setDerivedKeyType; the field's default
     * of 0 equals DerivedKeyType_2TDEA.
     */
    public static final int DerivedKeyType_2TDEA = 0;
    public static final int DerivedKeyType_3TDEA = 1;
    public static final int DerivedKeyType_AES128 = 2;
    public static final int DerivedKeyType_AES192 = 3;
    public static final int DerivedKeyType_AES256 = 4;
    
    /**
     * Derived key usage codes, numbered from 1.
     */
    public static final int DerivedKeyUsage_PINEncryption = 1;
    public static final int DerivedKeyUsage_MessageAuthenticationGeneration = 2;
    public static final int DerivedKeyUsage_MessageAuthenticationVerification = 3;
    public static final int DerivedKeyUsage_MessageAuthenticationBothWays = 4;
    public static final int DerivedKeyUsage_DataEncryptionEncrypt = 5;
    public static final int DerivedKeyUsage_DataEncryptionDecrypt = 6;
    public static final int DerivedKeyUsage_DataEncryptionBothWays = 7;
    
    private int derivedKeyUsage = 0;
    private int derivedKeyType = 0;
    
    /**
     * Appends usage first, then type, after the parent's PAN block, so a 16-byte parent block
     * becomes 18 bytes.
     */
    @Override
    protected byte[] getPanBlock() {
        byte[] tmpPanBlock = super.getPanBlock();

        ByteBuffer bb = ByteBuffer.allocate(tmpPanBlock.length + 2);
        bb.put(tmpPanBlock);
        bb.put(toByte(derivedKeyUsage));
        bb.put(toByte(derivedKeyType));
        return bb.array();
    }
    
    public CtKMS2AESDukpt() {
        mode = 4;
    }
    
    public CtKMS2AESDukpt(int keySet, int keyIndex) 
            throws CtKMS2Exception {
        // mode is assigned before selectKey runs, as in the no-argument constructor.
        mode = 4;
        super.selectKey(keySet, keyIndex);
    }
    
    /**
     * Takes type first, then usage, the reverse of their order in the PAN block; neither value is
     * range-checked.
     */
    public final void setDerivedKey(int derivedKeyType, int derivedKeyUsage) {
        this.derivedKeyType = derivedKeyType;
        this.derivedKeyUsage = derivedKeyUsage;
    }
    public final void setDerivedKeyType(int derivedKeyType) {
        this.derivedKeyType = derivedKeyType;
    }
    public final void setDerivedKeyUsage(int derivedKeyUsage) {
        this.derivedKeyUsage = derivedKeyUsage;
    }
}
