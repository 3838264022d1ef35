package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An RSA key in the security module. It can generate a key pair, read the public key parts and generate a CSR.
 */
public class CtKMS2RSAKey extends CtKMS2AsymmetricKey {
	
	/**
	 * getKeyAttributes uses this until setBits changes it.
	 */
	private int keyBits = 2048;
	private byte publicKey[] = new byte[0];
	private byte modulus[] = new byte[0];
	private byte exponent[] = { 0x01, 0x00, 0x01 }; // default 65537		
	private byte csrData[] = new byte[0];
	private String csrCountry = "";
	private String csrState = "";
	private String csrLocality = "";
	private String csrOrganization = "";
	private String csrOrganizationUnit = "";
	private String csrCommonName = "";
	private int csrMethod = 0;
	
	/**
	 * CSR common name from the serial number, padded.
	 */
	static public final int METHOD_RSA_CSR_CN_USE_SN_PADDING = 0;
	
	/**
	 * CSR common name from the serial number, not padded.
	 */
	static public final int METHOD_RSA_CSR_CN_USE_SN_NON_PADDING = 1;		
	
	public static final int ATTR_RSA_PUBLICKEYENCRYPT = 256;
	public static final int ATTR_RSA_PRIVATEKEYENCRYPT = 512;
	public static final int ATTR_RSA_TR34 = 2048;

	@Override
	protected byte[] getKeyMaterial(){ return new byte[0]; }
	
	@Override
	protected byte[] getPublicKeyInfoData(){
		ByteBuffer buff = ByteBuffer.allocate(2);		
		buff.put(shortToBytes(0x0800));		

		return buff.array();
	}	
	
	@Override
	protected byte[] getKeyAttributes(){ 
		ByteBuffer buff = null;

		// Layout is tag byte 0x04, two bytes of key size, two bytes of exponent length, then the
		// exponent. With the default exponent that is 1 + 4 + 3 = 8 bytes; after setExponent(int)
		// it is 9.
		int lenx = 1 + 4;
		
		// set length
		lenx += exponent.length; // for exponent
		
		buff = ByteBuffer.allocate(lenx);
		buff.put( (byte) 0x04 );
		buff.put( shortToBytes(keyBits) );
		
		// set exponent
		buff.put( shortToBytes( exponent.length ) );
		buff.put( exponent  );		

		return buff.array();
	}	

	@Override
	protected byte[] getSignatureData(){
		ByteBuffer buff = ByteBuffer.allocate(0);		
		return buff.array();
	}
	
	@Override
	protected byte[] getVerifyData(){
		ByteBuffer buff = ByteBuffer.allocate(0);		

		return buff.array();
	}

	@Override
	protected byte[] parseCipherResult(byte[] tmpResult)
	{
		int pos = 0;
		int len = 0;
		byte[] result;

		// The reply is a two-byte length, then that many bytes; anything after is ignored. If the
		// length runs past the array, copyOfRange pads the result with zeros.
		len = bytesToShort(tmpResult, pos);
		pos = pos + 2;
		result = Arrays.copyOfRange(tmpResult, pos, pos+len);
		pos = pos + len; 

		return result;
	}	

	@Override
	protected byte[] parseKeyInfoResult(byte[] tmpResult)
	{
		int pos = 0;
		int len = 0; 

		// save modulus
		len = bytesToShort(tmpResult, pos);
		pos = pos + 2;
		modulus = Arrays.copyOfRange(tmpResult, pos, pos+len);
		pos = pos + len;				

		return modulus;
	}	

	@Override
	protected byte[] parsePublicKeyResult(byte[] tmpResult)
	{
		int pos = 0;
		int len = 0; 

		// save public key
		len = bytesToShort(tmpResult, pos);
		pos = pos + 2;
		publicKey = Arrays.copyOfRange(tmpResult, pos, pos+len);
		pos = pos + len;		

		// save exponent
		len = bytesToShort(tmpResult, pos);
		pos = pos + 2;
		exponent = Arrays.copyOfRange(tmpResult, pos, pos+len);
		pos = pos + len;

		// save modulus
		len = bytesToShort(tmpResult, pos);
		pos = pos + 2;
		modulus = Arrays.copyOfRange(tmpResult, pos, pos+len);
		pos = pos + len;		

		return modulus;
	}	

	@Override
	protected byte[] parseSignatureResult(byte[] tmpResult){ return new byte[]{0}; }

	/**
	 * Create the RSA Key object without selecting a key.
	 */
	public CtKMS2RSAKey()
	{
		this.algorithm = 1;
	}
	
	/**
	 * Create the RSA Key object and select a key.
	 * @param keySet The key set.
	 * @param keyIndex The key index.
	 */
	public CtKMS2RSAKey(int keySet, int keyIndex) throws CtKMS2Exception 
	{				
		this.algorithm = 1;		
		super.selectKey(keySet, keyIndex);
	}

	/**
	 * Set the exponent for generating RSA key.
	 * Most of the RSA public key stored the exponent as 01 00 01 (65537).
	 * @param exponent The exponent.
	 */
	final public void setExponent(int exponent)
	{
		// Always 4 bytes, most significant first, with leading zeros kept: 65537 gives 00 01 00
		// 01.
		this.exponent = new byte[] {(byte)( exponent >> 24 ) , (byte)( exponent >> 16 ) , (byte)( exponent >> 8 ) , (byte)( exponent ) };
	}

	/**
	 * Similar to {@link #setExponent(int) setExponent(int exponent)}. 
	 * @see #setExponent(int) 
	 * @param exponent The raw data of exponent.
	 * @param from The starting position of the raw data.
	 * @param inputLength The length of exponent.		 
	 */
	final public void setExponent(byte[] exponent, int from, int inputLength)
	{
		// copyOfRange pads with zeros if from + inputLength passes the end. It throws if from is
		// past the end or inputLength is negative.
		this.exponent = Arrays.copyOfRange(exponent, from, from+inputLength);
	}


	/**
	 * Set the expected RSA key length.
	 * @param bits The size in bits of the expected key.
	 */
	final public void setBits(int bits)
	{
		this.keyBits = bits;
	}	
	
	/**
	 * Set CSR signing method.
	 * @param method METHOD_RSA_CSR_CN_USE_SN_PADDING ; METHOD_RSA_CSR_CN_USE_SN_NON_PADDING
	 */
	final public void setMethod(int method)
	{
		this.csrMethod = method;
	}	

	/**
	 * Get the public exponent.
	 */
	final public byte[] getExponent()  throws CtKMS2Exception
	{
			// Public key info is read once and reused while publicKeyInfoLoaded stays set.
			if( !publicKeyInfoLoaded ) super.getPublicKeyInfo();

			outputData = Arrays.copyOfRange(exponent, 0, exponent.length);
			// outputData gets a copy, but the field itself is returned, so changes by the caller
			// alter the stored value. The same holds for the modulus and public key getters.
			return exponent;
	}
	
	/**
	 * Get the public modulus.
	 */
	final public byte[] getModulus()  throws CtKMS2Exception
	{
			if( !publicKeyInfoLoaded ) super.getPublicKeyInfo();

			outputData = Arrays.copyOfRange(modulus, 0, modulus.length);
			return modulus;
	}		
	
	/**
	 * Get the public key.
	 */
	final public byte[] getPublicKey()  throws CtKMS2Exception
	{
			if( !publicKeyInfoLoaded ) super.getPublicKeyInfo();

			outputData = Arrays.copyOfRange(publicKey, 0, publicKey.length);
			return publicKey;
	}		
	
	/**
	 *  Set the CSR info
	 * @param csrCountry For example, US
	 * @param csrState  For example, California
	 * @param csrLocality  For example, San Francisco
	 * @param csrOrganization  For example, Example Corp
	 * @param csrOrganizationUnit  For example, R&D
	 * @param csrCommonName  Any string.
	 */
	public void setCSRInfo(String csrCountry,String csrState,String csrLocality,String csrOrganization,String csrOrganizationUnit,String csrCommonName)
	{
		this.csrCountry = csrCountry;
		this.csrState = csrState;
		this.csrLocality = csrLocality;
		this.csrOrganization = csrOrganization;
		this.csrOrganizationUnit = csrOrganizationUnit;
		this.csrCommonName = csrCommonName;		
	}	
	
	/**
	 * <b>Set the country. </b>
	 * @param csrCountry For example, US
	 */
	public void setCSRCountry(String csrCountry)
	{
		this.csrCountry = csrCountry;
	}
	
	/**
	 * <b>Set the state. </b>
	 * @param csrState For example, California
	 */
	public void setCSRState(String csrState)
	{
		this.csrState = csrState;
	}
	
	/**
	 * <b>Set the locality. </b>
	 * @param csrLocality  For example, San Francisco
	 */
	public void setCSRLocality(String csrLocality)
	{
		this.csrLocality = csrLocality;
	}
	
	/**
	 * <b>Set the organization. </b>
	 * @param csrOrganization For example, Example Corp
	 */
	public void setCSROrganization(String csrOrganization)
	{
		this.csrOrganization = csrOrganization;
	}
	
	/**
	 * <b>Set the organizationUnit. </b>
	 * @param csrOrganizationUnit  For example, R&D
	 */
	public void setCSROrganizationUnit(String csrOrganizationUnit)
	{
		this.csrOrganizationUnit = csrOrganizationUnit;
	}
	
	/**
	 * <b>Set the commonName. </b>
	 * @param csrCommonName Any string.
	 */	
	public void setCSRCommonName(String csrCommonName)
	{
		this.csrCommonName = csrCommonName;
	}
	
	/**
	 * Generate the CSR data.
	 */
	final public byte[] getCSR()  throws CtKMS2Exception
	{
			int pos = 0;
	    	int len = 0;
	    	// 7 = two-byte command, one method byte, and two bytes each for keySet and keyIndex.
	    	// 12 = six two-byte length fields. With all fields empty the request is 19 bytes;
	    	// country "US" adds 2.
	    	int lenx = 7 + 12; // fixed header fields and six length fields
	    	byte[] p1;
	    	
	    	// Counted and written as default-charset bytes. A null field throws here.
	    	lenx += csrCountry.getBytes().length;
	    	lenx += csrState.getBytes().length;
	    	lenx += csrLocality.getBytes().length;
	    	lenx += csrOrganization.getBytes().length;
	    	lenx += csrOrganizationUnit.getBytes().length;
	    	lenx += csrCommonName.getBytes().length;

	    	ByteBuffer bb = ByteBuffer.allocate(lenx);
	    	bb.put( shortToBytes(0x001d) );	    	
	    	// Only method 1 sets 0x02; 0 and any other value send 0x00.
	    	bb.put( (byte)( (csrMethod==1)?0x02:0x00 ) );
	    	bb.put( shortToBytes(keySet) );
	    	bb.put( shortToBytes(keyIndex) );
	    	
	    	bb.put( shortToBytes(csrCountry.getBytes().length) );
	    	bb.put( csrCountry.getBytes() );
	    	bb.put( shortToBytes(csrState.getBytes().length) );
	    	bb.put( csrState.getBytes() );	    	
	    	bb.put( shortToBytes(csrLocality.getBytes().length) );
	    	bb.put( csrLocality.getBytes() );	 	    	    
	    	bb.put( shortToBytes(csrOrganization.getBytes().length) );
	    	bb.put( csrOrganization.getBytes() );
	    	bb.put( shortToBytes(csrOrganizationUnit.getBytes().length) );
	    	bb.put( csrOrganizationUnit.getBytes() );	    	    
	    	bb.put( shortToBytes(csrCommonName.getBytes().length) );
	    	bb.put( csrCommonName.getBytes() );	
	    	
	    	p1 = super.transceive(bb.array(), 4096);

	    	// The reply is a two-byte length, then the CSR bytes.
	    	len = bytesToShort(p1, pos);
	    	pos = pos + 2;
	    	csrData = Arrays.copyOfRange(p1, pos, pos+len);
	    	pos = pos + len; 	 	    	
	    	
	    	outputData = Arrays.copyOfRange(csrData, 0, csrData.length);
	    	
	    	return csrData;
	}
	
	/**
	 * Set the key size and generate a key pair in the security module.
	 * @param bits The size in bits of the expected key.
	 */
	final public byte[] generateKeyPair(int bits)  throws CtKMS2Exception
	{
		// The size stays on the object for later calls.
		setBits(bits);	
		return super.generateKeyPair();
	}	
}
