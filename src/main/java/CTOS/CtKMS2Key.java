/*
 * Reads the properties of one stored key, addressed by a key set and a key index: type, version,
 * attribute, length, exponent length and check value. selectKey records the address. Each getter
 * calls getKeyInfo on first use. getKeyInfo either sends command code 4 through transceive or,
 * when CtKMS2Object.dispatchVersion is below 1, calls getKMS2API().getKeyInfo. For batching,
 * putMultipleCMDintoBuff_getInfo leaves the same request for CtKMS2MultipleCMD, whose pullClass
 * later passes the reply to handleReply to fill the same fields.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2Key
  extends MultipleCommandBase
{
  @Deprecated
  public static final byte DATA_ENCRYPT_METHOD_ECB = 0;
  @Deprecated
  public static final byte DATA_ENCRYPT_METHOD_CBC = 1;
  @Deprecated
  public static final byte MAC_METHOD_CBC = 0;
  @Deprecated
  public static final byte MAC_METHOD_X9_19 = 1;
  @Deprecated
  public static final byte MAC_METHOD_X9_19_START = 2;
  @Deprecated
  public static final byte MAC_METHOD_X9_19_UPDATE = 3;
  @Deprecated
  public static final byte MAC_METHOD_X9_19_FINAL = 4;
  @Deprecated
  public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_0 = 0;
  @Deprecated
  public static final byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_4 = 1;
  @Deprecated
  public static final byte PIN_CIPHER_METHOD_ECB = 0;
  @Deprecated
  public static final byte PIN_CIPHER_METHOD_CBC = 1;
  /**
   * -1 means no key is selected, and getKeyInfo refuses to run while either is -1; selectKey never
   * stores a negative value.
   */
  protected int keySet = -1;
  protected int keyIndex = -1;

  private int keyType = 0;
  private int keyVersion = 0;
  private int keyAttribute = 0;
  private int keyLength = 0;
  /**
   * Reset to empty before each parse, so type 6 and any type the switch does not list leave getCV
   * returning an empty array.
   */
  private byte[] checkValue = new byte[0];

  private int keyExponentLength = 0;
  
  protected byte[] inputData = new byte[0];
  protected byte[] outputData = new byte[0];
  
  /**
   * Set after a successful read by either path or by handleReply, and cleared only when selectKey
   * moves to a different key; selecting the same key again keeps the cached values.
   */
  private  boolean infoLoaded = false;

  
  public CtKMS2Key() {}

  public CtKMS2Key(int keySet, int keyIndex)
    throws CtKMS2Exception
  {
    selectKey(keySet, keyIndex);
  }

  public void selectKey(int keySet, int keyIndex)
    throws CtKMS2Exception
  {
    if ((keySet < 0) || (keyIndex < 0))
    {
      throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
    }
    if ((this.keySet != keySet) || (this.keyIndex != keyIndex)) {
      this.infoLoaded = false;
    }
    this.keySet = keySet;
    this.keyIndex = keyIndex;
  }

  /**
   * Copies the range, so later changes to the caller's array are not seen; the one-argument form
   * stores the caller's array itself.
   */
  public final void setInputData(byte[] inputData, int from, int inputLength)
  {
	this.inputData = Arrays.copyOfRange(inputData, from, from+inputLength);
  }
  public final void setInputData(byte[] inputData)
  {    
      this.inputData = inputData;
  }
  public final byte[] getOutpuData()
  {
    return this.outputData;
  }

  public final void getKeyInfo()
    throws CtKMS2Exception
  {
    if ((this.keySet == -1) || (this.keyIndex == -1))
    {
      throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "KeySet and keyIndex are not selected");
    }

    // Sends command code 4 followed by the key set and key index, and asks for up to 128 reply
    // bytes.
    if (CtKMS2Object.dispatchVersion >= 1) {
	    ByteBuffer buffer = ByteBuffer.allocate(6);
	    buffer.put(intToByte(4));
	    buffer.put(intToByte(this.keySet));
	    buffer.put(intToByte(this.keyIndex));

		byte[] reply = super.transceive(buffer.array(), 128);
		this.infoLoaded = true;

	    // Reply layout: type at 0, version at 1, attribute as an int at 2, key length as a short
	    // at 6; the bytes from 8 on depend on the type.
	    this.keyType = (reply[0]);
	    this.keyVersion = (reply[1]);
	    this.keyAttribute = (bytesToInt(reply, 2));
	    this.keyLength = (bytesToShort(reply, 6));
	    this.checkValue = new byte[0];
	    this.keyExponentLength = 0;
	    switch (this.keyType)
        {
        // Type 4 holds a short exponent length at 8 and a 32-byte check value at 10..41.
        case 4:
          this.keyExponentLength = (bytesToShort(reply, 8));
          this.checkValue = Arrays.copyOfRange(reply, 10, 42);
          break;
        // For example, when bytes 11..14 hold F2F2F2F2 and the short at 15 is 8, the check value
        // is bytes 17..24; otherwise it is the 3 bytes at 8..10.
        case 1:
        case 2:
        case 3:
        case 7:
        	// a marker at offset 11 means a length-prefixed check value follows
        	if(bytesToInt(reply, 11) == 0xF2F2F2F2)
                this.checkValue = Arrays.copyOfRange(reply, 17, 17+bytesToShort(reply, 15));
        	else
                this.checkValue = Arrays.copyOfRange(reply, 8, 11);
        	
          break;
        case 5:
          this.checkValue = Arrays.copyOfRange(reply, 8, 40);
          break;
        case 6:
          break;
        }    
    } else {
    // The API fills an 11-byte reply parsed like the one above, and its check value is always the
    // 3 bytes at 8.
    byte[] reply = new byte[11];

    int result = CtKMS2Exception.JAR_ERROR;
    try
    {
      result = super.getKMS2API().getKeyInfo(this.keySet, this.keyIndex, reply);
    }
    catch (SecurityException ex)
    {
      throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
    }
    catch (Exception ex)
    {
    	CtKMS2Log.logError("CtKMS2Key", ex.toString());
      throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
    }
    // A nonzero API result becomes the exception's error code, and the cached fields keep their
    // previous values.
    if (result != 0)
    {
      throw new CtKMS2Exception(result);
    }
    this.infoLoaded = true;

    this.keyType = (reply[0]);
    this.keyVersion = (reply[1]);
    this.keyAttribute = (bytesToInt(reply, 2));
    this.keyLength = (bytesToShort(reply, 6));
    this.checkValue = Arrays.copyOfRange(reply, 8, 11);
    }
  }

  /**
   * Still calls getKeyInfo when nothing is cached, so on an object with no key selected it throws
   * instead of returning -1.
   */
  public int getKeySet()
    throws CtKMS2Exception
  {
    if (!this.infoLoaded) {
      getKeyInfo();
    }
    return this.keySet;
  }

  public int getKeyIndex()
    throws CtKMS2Exception
  {
    if (!this.infoLoaded) {
      getKeyInfo();
    }
    return this.keyIndex;
  }

  public byte getKeyVersion()
    throws CtKMS2Exception
  {
    if (!this.infoLoaded) {
      getKeyInfo();
    }
    // The cast keeps only the low 8 bits.
    return (byte) this.keyVersion;
  }

  public byte getKeyType()
    throws CtKMS2Exception
  {
    if (!this.infoLoaded) {
      getKeyInfo();
    }
    return (byte) this.keyType;
  }

  public int getKeyAttribute()
    throws CtKMS2Exception
  {
    if (!this.infoLoaded) {
      getKeyInfo();
    }
    return this.keyAttribute;
  }

  public int getKeyLength()
    throws CtKMS2Exception
  {
    if (!this.infoLoaded) {
      getKeyInfo();
    }
    return this.keyLength;
  }
  
  public int getKeyExponentLength()
		    throws CtKMS2Exception
  {
	if (!this.infoLoaded) {
	      getKeyInfo();
	    }
	return this.keyExponentLength;
  }

  /**
   * With a 3-byte check value, cvLength 8 returns 3 bytes, 2 returns the first 2, and 0 or a
   * negative value returns an empty array.
   */
  public byte[] getCV(int cvLength)
    throws CtKMS2Exception
  {
    if (!this.infoLoaded) {
      getKeyInfo();
    }
    if (cvLength <= 0) {
      cvLength = 0;
    }
    if (cvLength > this.checkValue.length) {
      cvLength = this.checkValue.length;
    }
    return Arrays.copyOfRange(this.checkValue, 0, cvLength);
  }

  
  /**
   * Stores the code-4 request for a batch instead of sending it. A responseLength of 0 means this
   * entry adds nothing to the reply length that CtKMS2MultipleCMD.start expects.
   */
  public final void putMultipleCMDintoBuff_getInfo(){
    ByteBuffer buffer = ByteBuffer.allocate(6);
    buffer.put(intToByte(4));
    buffer.put(intToByte(this.keySet));
    buffer.put(intToByte(this.keyIndex));
    
    responseBuffer = buffer.array();
    responseLength = 0;
  }

  
  /**
   * Parses a batched code-4 reply, reading the check value as getKeyInfo does, except that type 6
   * and unknown types take the 3 bytes at 8. Any other command code returns 0x291A.
   */
  @Override
  protected int handleReply(byte[] reply, int cmd) {
    if(cmd ==4){
	    this.infoLoaded = true;
	
	    this.keyType = (reply[0]);
	    this.keyVersion = (reply[1]);
	    this.keyAttribute = bytesToInt(reply, 2);
	    this.keyLength = (bytesToShort(reply, 6));
	     
	    if(this.keyType == 5){
	        this.checkValue = Arrays.copyOfRange(reply, 8, 40);
	    }else if(this.keyType != 4){
	        if(bytesToInt(reply, 11) == 0xF2F2F2F2)
	            this.checkValue = Arrays.copyOfRange(reply, 17, 17+bytesToShort(reply, 15));
	        else
	            this.checkValue = Arrays.copyOfRange(reply, 8, 11);
	    }else { //RSA
	        this.keyExponentLength = (bytesToShort(reply, 8));
	        this.checkValue = Arrays.copyOfRange(reply, 10, 42);
	    }
	    return 0;
    }
    return CtKMS2Exception.MULTIPLECMD_ID_ERROR;
  }
  
  
}
