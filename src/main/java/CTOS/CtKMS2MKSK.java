/*
 * Builds requests for a selected symmetric key used together with an SK the caller supplies, and
 * parses the replies, by filling in the hooks of CtKMS2SymmetryKey.AbstractSymmetryKey. The caller
 * selects the key, sets the SK with setSK, optionally sets the operation mode and IV, and sets
 * inputData. The build methods read those fields, and the decode methods pull length-prefixed
 * results from the reply; finishKeyboardResult and parseResult also set retryCount.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2MKSK extends CtKMS2SymmetryKey.AbstractSymmetryKey{
	public static final byte MKSK_OPERATION_MODE_ECB = 0x00;
	public static final byte MKSK_OPERATION_MODE_CBC = 0x01;
	private byte[] symmetricKey = new byte[0];
	private byte operationMode = MKSK_OPERATION_MODE_ECB;
	private byte[] iv = new byte[0];
	
	@Override
	protected byte[] getPanBlock() {
		ByteBuffer buff = ByteBuffer.allocate(2 + this.symmetricKey.length);
		buff.put(intToByte(this.symmetricKey.length));
		buff.put(this.symmetricKey);
		return buff.array();
	}

	@Override
	protected byte[] getKsnBlock() {
		// Returns the operation mode, then the IV length and the IV bytes.
		ByteBuffer buff = ByteBuffer.allocate(3+this.iv.length);
		buff.put(this.operationMode);
		buff.put(intToByte(this.iv.length));
		buff.put(this.iv);
		return buff.array();
	}

	@Override
	protected byte[] finishResult(byte[] readBuffer) {
		int ptr = 0;
		// The reply starts with a short length; for example, 00 08 followed by eight bytes returns
		// those eight bytes.
		short cipherResultLen = bytesToShort(readBuffer, ptr);	ptr += 2;
		byte[] result = Arrays.copyOfRange(readBuffer, ptr, ptr + cipherResultLen);	ptr += cipherResultLen;
		return result;
	}

	@Override
	protected byte[] finishKeyboardResult(byte[] readBuffer) {
		int ptr = 0;
		short cipherResultLen = bytesToShort(readBuffer, ptr);	ptr += 2;
		byte[] result = Arrays.copyOfRange(readBuffer, ptr, ptr + cipherResultLen);	ptr += cipherResultLen;
		
		// A second length-prefixed field follows, and its first two bytes become retryCount, so
		// that field must hold at least 2 bytes.
		short kbResultLen = bytesToShort(readBuffer, ptr);	ptr += 2;
		byte[] retryCount = Arrays.copyOfRange(readBuffer, ptr, ptr + kbResultLen);	ptr += kbResultLen;
		this.retryCount = bytesToShort(retryCount, 0);
		return result;
	}

	public CtKMS2MKSK() {
		// The superclass is an inner class of CtKMS2SymmetryKey, so Java needs an enclosing
		// instance to run its constructor, here a new CtKMS2SymmetryKey.
		new CtKMS2SymmetryKey().super();
		this.mode = 2;
	}
	
	public CtKMS2MKSK(int keySet, int keyIndex) throws CtKMS2Exception {
		new CtKMS2SymmetryKey().super();
		this.mode = 2;
		super.selectKey(keySet, keyIndex);
	}
	
	/**
	 * Stores the caller's array; the three-argument form copies a range instead.
	 */
	public final void setSK(final byte[] sk) {
		this.symmetricKey = sk;
	}
	
	public final void setSK(final byte[] sk, final int start, final int len) {
		this.symmetricKey = Arrays.copyOfRange(sk, start, start + len);
	}

	public final void setOperation(final byte operationMode, final byte[] iv) {
		this.operationMode = operationMode;
		this.iv = iv;
	}
	/**
	 * Changes only the mode and keeps any IV set earlier.
	 */
	public final void setOperation(final byte operationMode) {
				this.operationMode = operationMode;
	}

	@Override
	protected byte[] buildCipherCommand(byte cipherMethod, byte[] icv) {
		ByteBuffer buff = ByteBuffer.allocate(11+this.symmetricKey.length+icv.length + this.inputData.length);
		buff.put((byte) 0);
		buff.put(intToByte(this.keySet));
		buff.put(intToByte(this.keyIndex));
		buff.put(cipherMethod);
		buff.put((byte)0); //SK Type
		// Session-key and ICV lengths are single bytes holding only the low 8 bits of each
		// length.
		buff.put((byte) this.symmetricKey.length);
		buff.put(this.symmetricKey);
		buff.put((byte) icv.length);
		buff.put(icv);
		buff.put(intToByte(this.inputData.length));
		buff.put(this.inputData);
		return buff.array();
	}

	@Override
	protected byte[] buildPinCommand(byte pinCipherMethod, byte pinBlockType, byte pinMaxLength, byte pinMinLength, byte nullPin, int timeout,
			int firstKeyEntryTimeout, byte[] buttonTypes, int[][] buttonPoints) {
	  	ByteBuffer buff = ByteBuffer.allocate(22+this.symmetricKey.length + this.inputData.length + buttonTypes.length + buttonPoints.length * buttonPoints[0].length * 2);
		buff.put((byte) 5);
		buff.put(intToByte(this.keySet));
		buff.put(intToByte(this.keyIndex));
		buff.put(pinCipherMethod); // pin cipher method
		buff.put((byte)0); //SK Type
		buff.put((byte) this.symmetricKey.length);
		buff.put(this.symmetricKey);
		buff.put(pinBlockType); // pin block
		buff.put(pinMaxLength);
		buff.put(pinMinLength);

		buff.put((byte) this.inputData.length); // PAN block length
		buff.put(this.inputData); // PAN block

		buff.put((byte) 32);
		buff.put(nullPin);
		buff.put(intToBytes4(timeout));
		buff.put(intToBytes4(firstKeyEntryTimeout));
		// Exactly 16 buttons of 4 points each are written. buttonTypes needs at least 16 entries
		// and each of the first 16 rows of buttonPoints at least 4, or indexing throws.
		// buttonPoints must also be non-empty, because its first row sizes the buffer.
		for (int kbCount = 0; kbCount < 16; kbCount++) {
			buff.put(buttonTypes[kbCount]); // button type
			for (int kbPoint = 0; kbPoint < 4; kbPoint++) {
				buff.put(intToByte(buttonPoints[kbCount][kbPoint]));
			}
		}

		return  buff.array();
	}

	@Override
	protected byte[] parseResult(byte[] readBuffer, int[] m_index) {
		// Result bytes start at offset 20, and m_index[1] holds their count; for example, 8 gives
		// bytes 20..27, and when m_index has three entries retryCount is byte 27.
		byte[] cipherResult = Arrays.copyOfRange(readBuffer, 20, 20 + m_index[1]);
		if(m_index.length == 3)
			retryCount = readBuffer[20 + m_index[1] - 1];
		
		return cipherResult;
	}

	@Override
	protected byte[] buildOperationCommand(byte operation, byte cipherMethod,byte[] icv) {
		ByteBuffer buff = ByteBuffer.allocate(13+icv.length+this.inputData.length+this.symmetricKey.length);
		// Operation 1 sends code 0x14, operation 2 sends 0x15, and any other operation sends 0x13.
		if (operation == (byte) 0x01) {
			buff.put(intToByte(0x14));
		} else if(operation == (byte)0x02){
			buff.put(intToByte(0x15));
		} else {
			buff.put(intToByte(0x13));
		}
		buff.put((byte) 0);
		buff.put(intToByte(this.keySet));
		buff.put(intToByte(this.keyIndex));
		buff.put(cipherMethod);
		buff.put((byte) icv.length);
		buff.put(icv);
		buff.put(intToByte(this.inputData.length));
		buff.put(this.inputData);
		buff.put((byte) 0);
		buff.put((byte) this.symmetricKey.length);
		buff.put(this.symmetricKey);

		return buff.array();
	}

	@Override
	protected byte[] decodeResult(byte[] readBuffer) {
	 int ptr = 0;
     // Skips a one-byte IV length and that many IV bytes, then reads a short result length; for
     // example, 08, eight IV bytes and then 00 10 gives the 16 bytes that follow.
     byte cipherIVLen = readBuffer[ptr]; ptr += 1 + cipherIVLen;
     short resultLen = bytesToShort(readBuffer, ptr); ptr += 2;
     byte[] result = Arrays.copyOfRange(readBuffer, ptr, ptr + resultLen); ptr += resultLen;
     return result;
	}

}
