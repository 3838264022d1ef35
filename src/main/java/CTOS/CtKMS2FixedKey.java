/*
 * Key handle for mode 1 that uses the same command layouts as the mode-3 CtKMS2Dukpt handle, but
 * always writes 0 for the PAN and KSN bytes. Replies are parsed without keeping any KSN:
 * finishResult reads only the output, and decodeResult skips past the KSN. PIN-entry replies
 * additionally yield a retry count through finishKeyboardResult or parseResult.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2FixedKey extends CtKMS2SymmetryKey.AbstractSymmetryKey {

	@Override
	protected byte[] getPanBlock() {
		// Both the PAN and KSN blocks are empty for this key kind.
		ByteBuffer panBlockBuf = ByteBuffer.allocate(0);
		return panBlockBuf.array();
	}

	@Override
	protected byte[] getKsnBlock() {
		ByteBuffer kSNBlockBuf = ByteBuffer.allocate(0);
		return kSNBlockBuf.array();
	}

	@Override
	protected byte[] finishResult(byte[] input) {
		int idx = 0;
		// The reply holds a single 2-byte length and the output. A length of 16 copies bytes
		// 2..18.
		short length = bytesToShort(input, idx);
		idx += 2;
		byte[] output = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;
		return output;
	}

	@Override
	protected byte[] finishKeyboardResult(byte[] input) {
		int idx = 0;
		// The output comes first, then keyboard data whose first two bytes become the retry count.
		short length = bytesToShort(input, idx);
		idx += 2;
		byte[] output = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		length = bytesToShort(input, idx);
		idx += 2;
		byte[] kbData = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		this.retryCount = bytesToShort(kbData, 0);

		return output;
	}

	public CtKMS2FixedKey() {
		// The inner superclass needs an enclosing instance, which a new CtKMS2SymmetryKey
		// provides.
		new CtKMS2SymmetryKey().super();
		this.mode = 1;
	}

	public CtKMS2FixedKey(int keySet, int keyIndex) throws CtKMS2Exception {
		new CtKMS2SymmetryKey().super();
		this.mode = 1;
		super.selectKey(keySet, keyIndex);
	}

	@Override
	protected byte[] buildCipherCommand(byte cipherMethod, byte[] icv) {
		// Same 11-byte header as the DUKPT form, but PAN is fixed at 0. The ICV length keeps only
		// the low 8 bits.
		ByteBuffer buffer = ByteBuffer.allocate(11 + icv.length
				+ this.inputData.length);
		// With no ICV and 16 data bytes, the command is 11+16 = 27 bytes.
		buffer.put((byte) 0); // class
		buffer.put(intToBytes2(this.keySet)); //  keySet
		buffer.put(intToBytes2(this.keyIndex)); //  keyIndex
		buffer.put(cipherMethod);
		buffer.put((byte) 0); //  panBlock
		buffer.put((byte) 0); //  ksnBlock
		buffer.put((byte) icv.length);
		buffer.put(icv);
		buffer.put(intToBytes2(this.inputData.length));
		buffer.put(this.inputData);
		
		return buffer.array();
		
	}

	@Override
	protected byte[] buildPinCommand(byte cipherMethod, byte blockType,
			byte pinMaxLength, byte pinMinLength, byte nullPin, int timeout,
			int firstKeyEntryTimeout, byte[] keyValues, int[][] keyRects) {
		// 22 fixed bytes. Callers pass 16 key values and a 16×4 table of key rectangles, which the
		// loop writes regardless of array size.
		ByteBuffer buffer = ByteBuffer.allocate(22 + this.inputData.length + keyValues.length
						+ keyRects.length * keyRects[0].length * 2);
		buffer.put((byte) 5); // class
		buffer.put(intToBytes2(this.keySet)); //  keySet
		buffer.put(intToBytes2(this.keyIndex)); //  keyIndex
		buffer.put(cipherMethod);
		buffer.put((byte) 0); // panBlock
		buffer.put((byte) 0); // ksnBlock
		buffer.put(blockType);
		buffer.put(pinMaxLength);
		buffer.put(pinMinLength);
		// The input length is one byte here, so only its low 8 bits are kept.
		buffer.put((byte) this.inputData.length);
		buffer.put(this.inputData);
		buffer.put((byte) 0x20);
		buffer.put(nullPin);
		buffer.put(intToBytes4(timeout));
		buffer.put(intToBytes4(firstKeyEntryTimeout));
		// Each of the 16 iterations writes 1 key byte and four 2-byte values, 9 bytes in all.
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
		// The output starts at offset 20 with length[1] bytes. length[0] is not read because no
		// KSN is kept.
		byte[] output = Arrays.copyOfRange(retData, 20, 20 + length[1]);

		if (length.length == 3) {
			// With three lengths, the last output byte doubles as the retry count. When length[1]
			// = 9 that is index 28.
			this.retryCount = retData[20 + length[1] - 1];
		}
		return output;
	}

	@Override
	protected byte[] buildOperationCommand(byte operation, byte cipherMethod,
			byte[] icv) {
		// 13 fixed bytes. Opcode is 20, 21 or 19 by operation. PAN and KSN bytes trail.
		ByteBuffer buffer = ByteBuffer.allocate(13 + icv.length
				+ this.inputData.length);
		// 13 fixed bytes = opcode 2 + class 1 + keySet 2 + keyIndex 2 + method 1 + ICV length 1 +
		// data length 2 + PAN 1 + KSN 1.
		if (operation == (byte) 1) {
			buffer.put(intToBytes2(20));
		} else if (operation == (byte) 2) {
			buffer.put(intToBytes2(21));
		} else {
			buffer.put(intToBytes2(19));
		}
		buffer.put((byte) 0);
		buffer.put(intToBytes2(this.keySet)); //  keySet
		buffer.put(intToBytes2(this.keyIndex)); //  keyIndex		
		buffer.put(cipherMethod);
		buffer.put((byte) icv.length);
		buffer.put(icv);
		buffer.put(intToBytes2(this.inputData.length));
		buffer.put(this.inputData);
		
		buffer.put((byte)0); //  panBlock
		buffer.put((byte) 0); //  ksnBlock
		return buffer.array();
	}

	@Override
	protected byte[] decodeResult(byte[] data) {
		int idx = 0;
		// skip the length-prefixed KSN, which a fixed key does not keep
		byte length = data[idx++]; 
		idx += length;

		// The plaintext length is 2 bytes, read just past the skipped KSN.
		short plain = bytesToShort(data, idx);
		idx += 2;
		byte[] plainData = Arrays.copyOfRange(data, idx, idx + plain);
		idx += plain;

		return plainData;
	}

}
