/*
 * Key handle for mode 3 that turns a selected key set and index into the byte commands for cipher,
 * PIN-entry and operation requests, and decodes their replies. Every reply parser stores the KSN
 * the reply carries, so getKSN reflects the last decoded reply. The useCurrentKeyFlag set by
 * useCurrentKey becomes the PAN byte of every command that is built afterwards. getNextKSN and
 * isEnable send the same opcode-13 request when dispatchVersion is at least 2, and otherwise go
 * through the service's exchangeBlock call.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2Dukpt extends CtKMS2SymmetryKey.AbstractSymmetryKey {
	/**
	 * Written as the one-byte PAN field of every command: 1 when set, 0 otherwise.
	 */
	private boolean useCurrentKeyFlag = false;
	/**
	 * Replaced by each reply parser; until the first reply, getKSN returns this zero-length array.
	 */
	private byte[] ksn = new byte[0];

	@Override
	protected byte[] getPanBlock() {
		// The PAN block is a single byte mirroring useCurrentKeyFlag.
		ByteBuffer panBlockBuf = ByteBuffer.allocate(1);
		panBlockBuf.put(this.useCurrentKeyFlag ? (byte) 1 : (byte) 0);
		return panBlockBuf.array();
	}

	@Override
	protected byte[] getKsnBlock() {
		ByteBuffer kSNBlockBuf = ByteBuffer.allocate(0);
		return kSNBlockBuf.array();
	}

	@Override
	protected byte[] finishResult(byte[] input) {
		// Reply holds two fields, each with a 2-byte length: the KSN, then the output. Example: a
		// first length of 10 copies bytes 2..12 as the KSN, and the next length is read at offset
		// 12.
		int idx = 0;
		short length = bytesToShort(input, idx);
		idx += 2;
		this.ksn = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		length = bytesToShort(input, idx);
		idx += 2;
		byte[] output = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		return output;
	}

	@Override
	protected byte[] finishKeyboardResult(byte[] input) {
		// Three length-prefixed fields follow in order: KSN, output and keyboard data.
		int idx = 0;
		short length = bytesToShort(input, idx);
		idx += 2;
		this.ksn = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		length = bytesToShort(input, idx);
		idx += 2;
		byte[] output = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		length = bytesToShort(input, idx);
		idx += 2;
		byte[] kbData = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		// The retry count is the first two bytes of the keyboard data, so that field must be at
		// least 2 bytes long.
		this.retryCount = bytesToShort(kbData, 0);

		return output;
	}

	public CtKMS2Dukpt() {
		// The superclass is an inner class of CtKMS2SymmetryKey, so its constructor needs an
		// enclosing instance, and a fresh outer object supplies it.
		new CtKMS2SymmetryKey().super();
		this.mode = 3;
	}

	public CtKMS2Dukpt(int keySet, int keyIndex) throws CtKMS2Exception {
		new CtKMS2SymmetryKey().super();
		this.mode = 3;
		// selectKey runs only after mode is set, and any CtKMS2Exception it throws escapes the
		// constructor.
		super.selectKey(keySet, keyIndex);
	}

	/** @deprecated */
	@Deprecated
	public final void isUseCurrentKey(boolean isCurrentKey) {
		useCurrentKey(isCurrentKey);
	}

	
	public final void useCurrentKey(boolean isCurrentKey) {
		this.useCurrentKeyFlag = isCurrentKey;
	}

	
	public final void chooseResponseKey(boolean isResponseKey) {
		// Stores the choice in the inherited scrambleFlag, not in a field of this class.
		this.scrambleFlag = isResponseKey;
	}

	
	public final byte[] getKSN() {
		// Returns the stored array itself, so a caller that changes it changes the KSN held here.
		return this.ksn;
	}

	
	public final byte[] getNextKSN() throws CtKMS2Exception {
		byte[] inData = null;
		byte[] outData = null;
		// The 6-byte request is opcode 13, keySet and keyIndex, 2 bytes each, with a 14-byte
		// reply. Byte 1 of the reply is the KSN length and the KSN starts at byte 2; a length of
		// 10 yields bytes 2..12.
		if (CtKMS2Object.dispatchVersion >= 2) {
			ByteBuffer request = ByteBuffer.allocate(6);
			request.put(intToBytes2(13));
			request.put(intToBytes2(this.keySet));
			request.put(intToBytes2(this.keyIndex));
			
			inData = request.array();
			outData = super.transceive(inData, 14);
			return Arrays.copyOfRange(outData, 2, 2 + outData[1]);
		} else {
			// Older path: the service fills this 20-byte buffer and reports the used length in
			// pOutLen[0].
			inData = new byte[20];
			int[] pOutLen = new int[1];
			int status = CtKMS2Exception.JAR_ERROR;
			try {
				status = super.getKMS2API().exchangeBlock(this.keySet,
						this.keyIndex, inData, pOutLen);
			} catch (SecurityException e) {
				throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
			} catch (Exception e) {
				CtKMS2Log.e("CtKMS2Dukpt", e.toString());
				throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
			}

			if (status != 0) {
				throw new CtKMS2Exception(status);
			} else {
				return Arrays.copyOfRange(inData, 0, pOutLen[0]);
			}
		}
	}

	
	public final boolean isEnable() throws CtKMS2Exception {
		byte[] inData = null;
		byte[] outData = null;
		// Sends the same opcode-13 request as getNextKSN, but reads only reply byte 0: the key
		// counts as enabled only when that byte is 1.
		if (CtKMS2Object.dispatchVersion >= 2) {
			ByteBuffer request = ByteBuffer.allocate(6);
			request.put(intToBytes2(13));
			request.put(intToBytes2(this.keySet));
			request.put(intToBytes2(this.keyIndex));
			
			
			inData = request.array();
			outData = super.transceive(inData, 14);
			if (outData[0] == (byte) 1) {
				return true;
			} else {
				return false;
			}
		} else {
			inData = new byte[20];
			int[] pOutLen = new int[1];
			int status = CtKMS2Exception.JAR_ERROR;
			try {
				status = super.getKMS2API().exchangeBlock(this.keySet,
						this.keyIndex, inData, pOutLen);
			} catch (SecurityException e) {
				throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
			} catch (Exception e) {
				CtKMS2Log.e("CtKMS2Dukpt", e.toString());
				throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
			}

			// Status 0 means enabled and DUKPT_KEY_EXPIRED means disabled. Any other status throws
			// instead of returning false.
			if (status == 0) {
				return true;
			} else if (status == CtKMS2Exception.DUKPT_KEY_EXPIRED) {
				return false;
			} else {
				throw new CtKMS2Exception(status);
			}
		}
	}

	@Override
	protected byte[] buildCipherCommand(byte cipherMethod, byte[] icv) {
		// 11 fixed bytes: class, keySet(2), keyIndex(2), cipher method, PAN, KSN, ICV length, then
		// dataLen(2). The ICV length keeps only the low 8 bits of icv.length.
		ByteBuffer buffer = ByteBuffer.allocate(11 + icv.length
				+ this.inputData.length);
		buffer.put((byte) 0); // class
		buffer.put(intToBytes2(this.keySet)); //  keySet
		buffer.put(intToBytes2(this.keyIndex)); //  keyIndex
		buffer.put(cipherMethod);
		buffer.put(useCurrentKeyFlag ? (byte) 1 : (byte) 0); //  panBlock
		// The KSN byte is always 0. With an 8-byte ICV and 16 data bytes, the command is 11+8+16 =
		// 35 bytes.
		buffer.put((byte)0);
		buffer.put((byte) icv.length);
		buffer.put(icv);
		// The data length takes 2 bytes, unlike the one-byte ICV length.
		buffer.put(intToBytes2(this.inputData.length));
		buffer.put(this.inputData);
		return buffer.array();
	}

	@Override
	protected byte[] buildPinCommand(byte cipherMethod, byte blockType,
			byte pinMaxLength, byte pinMinLength, byte nullPin, int timeout,
			int firstKeyEntryTimeout, byte[] keyValues, int[][] keyRects) {
		// 22 fixed bytes. The loop writes exactly 16 key values and a 16×4 key table, so callers
		// pass arrays of that shape. With an empty inputData: 22+16+128 = 166 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(22 + this.inputData.length + keyValues.length
						+ keyRects.length * keyRects[0].length * 2);
		buffer.put((byte) 5); // class
		buffer.put(intToBytes2(this.keySet)); //  keySet
		buffer.put(intToBytes2(this.keyIndex)); //  keyIndex
		buffer.put(cipherMethod);
		buffer.put(useCurrentKeyFlag ? (byte) 1 : (byte) 0); //  panBlock
		buffer.put((byte)0);
		buffer.put(blockType);
		buffer.put(pinMaxLength);
		buffer.put(pinMinLength);
		// In this command the input length is a single byte, so only its low 8 bits are kept.
		buffer.put((byte) this.inputData.length);
		
		buffer.put(this.inputData);
		buffer.put((byte)0x20);
		buffer.put(nullPin);
		// Both timeouts are written as 4 bytes each.
		buffer.put(intToBytes4(timeout));
		
		buffer.put(intToBytes4(firstKeyEntryTimeout));
		// Each key value is followed by its four rectangle values, 2 bytes each.
		for (int i = 0; i < 16; ++i) {
			buffer.put(keyValues[i]);
			for (int j = 0; j < 4; ++j) {
				buffer.put(intToBytes2(keyRects[i][j]));
			}

		}

		return buffer.array();
	}

	@Override
	protected byte[] parseResult(byte[] retData, int[] length) {
		// length[0] is the KSN length at offset 0 and length[1] is the output length at offset 20.
		// With length[1] = 9, the output is bytes 20..29.
		byte[] output = Arrays.copyOfRange(retData, 20, 20 + length[1]);
		this.ksn = Arrays.copyOfRange(retData, 0, length[0]);

		if (length.length == 3) {
			// When a third length is present, the last output byte, index 28 in that example, is
			// also taken as the retry count.
			this.retryCount = retData[20 + length[1] - 1];
		}
		return output;
	}

	@Override
	protected byte[] buildOperationCommand(byte operation, byte cipherMethod,
			byte[] icv) {
		// 13 fixed bytes. Opcode is 20 for operation 1, 21 for 2, otherwise 19. PAN and KSN bytes
		// come last here.
		ByteBuffer buffer = ByteBuffer.allocate(13 + icv.length
				+ this.inputData.length);
		if (operation == (byte) 1) {
			buffer.put(intToBytes2(20));
		} else if (operation == (byte) 2) {
			buffer.put(intToBytes2(21));
		} else {
			buffer.put(intToBytes2(19));
		}
		// 13 fixed bytes = opcode 2 + class 1 + keySet 2 + keyIndex 2 + method 1 + ICV length 1 +
		// data length 2 + PAN 1 + KSN 1.
		buffer.put((byte)0);
		buffer.put(intToBytes2(this.keySet)); //  keySet
		buffer.put(intToBytes2(this.keyIndex)); //  keyIndex
		buffer.put(cipherMethod);
		buffer.put((byte) icv.length);
		buffer.put(icv);
		buffer.put(intToBytes2(this.inputData.length));
		buffer.put(this.inputData);
		buffer.put(useCurrentKeyFlag ? (byte) 1 : (byte) 0); //  panBlock
		buffer.put((byte)0);
		
		return buffer.array();
	}

	@Override
	protected byte[] decodeResult(byte[] data) {
		int idx = 0;
		// The KSN length is a one-byte prefix here, while the plaintext length that follows takes
		// 2 bytes.
		byte length = data[idx++];
		this.ksn = Arrays.copyOfRange(data, idx, idx + length);
		idx += length;

		short plain = bytesToShort(data, idx);
		idx += 2;
		byte[] plainData = Arrays.copyOfRange(data, idx, idx + plain);
		idx += plain;

		return plainData;
	}
}
