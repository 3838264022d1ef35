/*
 * Handle for an EC key that keeps curve id, hash type, verify components, the public point and the
 * last shared secret as instance state. The superclass calls the overridden hooks to get request
 * payloads (key attributes, data to sign, data to verify) and to parse replies into an
 * uncompressed point or a DER signature. setHashType and setVerifyRS must run before a verify,
 * because getVerifyData reads the fields they set. getCurve and getPublicKey fetch key info only
 * while publicKeyInfoLoaded is false. generateSharedSecret builds and sends its own opcode-0x21
 * command carrying the peer point's coordinates.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * EC key handle (algorithm 2). Public keys come back as uncompressed points and signatures as DER
 * sequences.
 */
public class CtKMS2ECKey extends CtKMS2AsymmetricKey {
	public static final int CURVE_ID_SECP192_K1 = 0X0000;
	
	public static final int CURVE_ID_SECP192_R1 = 0x0001;

	public static final int CURVE_ID_SECP224_R1 = 0x0003;

	public static final int CURVE_ID_SECP256_K1 = 0x0004;
	
	public static final int CURVE_ID_SECP256_R1 = 0x0005;
	
	public static final int CURVE_ID_SECP384_R1 = 0x0006;
	
	public static final int CURVE_ID_SECP521_R1 = 0x0007;

	/**
	 * The three attribute values occupy separate bits: 0x1000, 0x2000 and 0x4000.
	 */
	public static final int ATTR_EC_DH = 0x1000;
	
	public static final int ATTR_EC_DSA_SIGN = 0x2000;
	
	public static final int ATTR_EC_DSA_VERIFY = 0x4000;
	
	public static final int ECDSA_HASHTYPE_NULL = 0x0000;
	
	public static final int ECDSA_HASHTYPE_SHA1 = 0x0001;
	
	public static final int ECDSA_HASHTYPE_SHA256 = 0x0002;

	/**
	 * Stays SECP256_R1 until setCurve or a public-key reply overwrites it.
	 */
	private int curveId = CURVE_ID_SECP256_R1;
	private int hashType = ECDSA_HASHTYPE_NULL;
	private byte[] signature = new byte[0];
	private ECPoint publicKey = new ECPoint();

	/**
	 * Public and filled by setVerifyRS. Of the methods shown, only getVerifyData reads r and s.
	 */
	public byte[] r = new byte[0];
	public byte[] s = new byte[0];
	private byte[] sharedSecret = new byte[0];

	@Override
	protected byte[] getKeyMaterial() {
		return new byte[0];
	}
	@Override
	protected byte[] getPublicKeyInfoData() {
		return new byte[0];
	}
	@Override
	protected byte[] parseCipherResult(byte[] retData) {
		return new byte[0];
	}

	@Override
	protected byte[] getKeyAttributes() {
		// Attributes are 3 bytes: a constant 5 followed by the 2-byte curve id.
		ByteBuffer attributesBuf = ByteBuffer.allocate(3);
		attributesBuf.put((byte) 5);
		attributesBuf.put(intToBytes2(this.curveId));
		return attributesBuf.array();
	}

	@Override
	protected byte[] getSignatureData() {
		// Hash type as one byte, the data length in 2 bytes, then the data. 32 bytes of input give
		// 35 bytes.
		ByteBuffer signatureDataBuf = ByteBuffer.allocate(3 + this.inputData.length);
		signatureDataBuf.put(toByte(this.hashType));
		signatureDataBuf.put(intToBytes2(this.inputData.length));
		signatureDataBuf.put(this.inputData);
		return signatureDataBuf.array();
	}

	@Override
	protected byte[] getVerifyData() {
		// 7 = hash type 1 + three 2-byte lengths. A 32-byte digest with 32-byte r and s gives 7+96
		// = 103 bytes.
		ByteBuffer verifyDataBuf = ByteBuffer.allocate(7 + this.inputData.length
				+ this.r.length + this.s.length);
		verifyDataBuf.put(toByte(this.hashType));
		verifyDataBuf.put(intToBytes2(this.inputData.length));
		verifyDataBuf.put(this.inputData);
		verifyDataBuf.put(intToBytes2(this.r.length));
		verifyDataBuf.put(this.r);
		verifyDataBuf.put(intToBytes2(this.s.length));
		verifyDataBuf.put(this.s);
		return verifyDataBuf.array();
	}

	@Override
	protected byte[] parseKeyInfoResult(byte[] input) {
		int idx = 0;
		// The reply carries X and then Y, each with a 2-byte length, and the return value is
		// re-encoded as 04||X||Y.
		short length = bytesToShort(input, idx);
		idx += 2;
		this.publicKey.coordX = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		length = bytesToShort(input, idx);
		idx += 2;
		this.publicKey.coordY = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		return this.publicKey.getBytes();
	}

	@Override
	protected byte[] parsePublicKeyResult(byte[] input) {
		int idx = 0;
		// Same layout as the key-info reply, except that a leading 2-byte curve id overwrites
		// curveId.
		this.curveId = bytesToShort(input, idx);
		idx += 2;
		short length = bytesToShort(input, idx);
		idx += 2;
		this.publicKey.coordX = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		length = bytesToShort(input, idx);
		idx += 2;
		this.publicKey.coordY = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		return this.publicKey.getBytes();
	}

	@Override
	protected byte[] parseSignatureResult(byte[] input) {
		EcSignature signature = new EcSignature();
		int idx = 0;
		// r and s arrive length-prefixed and are returned DER-encoded.
		short length = bytesToShort(input, idx);
		idx += 2;
		signature.rComponent = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		length = bytesToShort(input, idx);
		idx += 2;
		signature.sComponent = Arrays.copyOfRange(input, idx, idx + length);
		idx += length;

		return signature.getBytes();
	}

	private class ECPoint {
		public byte[] coordX = new byte[0];
		public byte[] coordY = new byte[0];

		public ECPoint() {
		}

		public ECPoint(byte[] input) throws CtKMS2Exception {
			int idx = 0;
			// Requires the 0x04 prefix and splits what remains in half. 65 bytes give 32-byte X
			// and Y; with an odd remainder the last byte is not read.
			if (input[idx] != 0x04) {
				throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "point is Incorrect");
			}

			idx++;
			int len = (input.length - 1) / 2;
			this.coordX = Arrays.copyOfRange(input, idx, idx + len);
			idx += len;

			this.coordY = Arrays.copyOfRange(input, idx, idx + len);
			idx += len;
		}

		public byte[] getBytes() {
			// uncompressed point: 04 coord_x coord_y
			ByteBuffer retbuf = ByteBuffer.allocate(1 + this.coordX.length + this.coordY.length);
			retbuf.put((byte) 0x04);
			retbuf.put(this.coordX);
			retbuf.put(this.coordY);
			return retbuf.array();
		}
	}

	private class EcSignature {
		public byte[] rComponent = new byte[0];
		public byte[] sComponent = new byte[0];

		public EcSignature() {
		}

		public byte[] getBytes() {
			//		{ tag(0) 0x30 len
			//		  tag(1) 0x02  r_comp_len r_comp
			//		  tag(2) 0x02  s_comp_len s_comp}
			int size = 2 + 2 + this.rComponent.length + 2
					+ this.sComponent.length;
			if ((this.rComponent[0] & 0x80) != 0)
			{
				++size;
			}

			if ((this.sComponent[0] & 0x80) != 0) {
				++size;
			}

			ByteBuffer retbuf;
			// Example: a 32-byte r with high bit and a plain 32-byte s give 71, encoded as 0x30
			// 69. Two padded 66-byte parts give 140, so the long form 0x30 0x81 138 is used in a
			// 141-byte buffer.
			if (size < 128) {
				retbuf = ByteBuffer.allocate(size);
				retbuf.put((byte) 0x30);
				retbuf.put(CtKMS2Object.toByte(size - 2));
			} else {
				retbuf = ByteBuffer.allocate(size + 1);
				retbuf.put((byte) 0x30);
				retbuf.put((byte) 0x81);
				retbuf.put(CtKMS2Object.toByte(size - 2));
			}

			retbuf.put((byte) 0x02);

			// The pad byte goes after the length and before the component.
			if ((this.rComponent[0] & 0x80) != 0) {
				retbuf.put(CtKMS2Object.toByte(this.rComponent.length + 1));
				retbuf.put((byte) 0);
			} else {
				retbuf.put(CtKMS2Object.toByte(this.rComponent.length));
			}
			retbuf.put(this.rComponent);
			retbuf.put((byte) 0x02);

			if ((this.sComponent[0] & 0x80) != 0) {
				retbuf.put(CtKMS2Object.toByte(this.sComponent.length + 1));
				retbuf.put((byte) 0);
			} else {
				retbuf.put(CtKMS2Object.toByte(this.sComponent.length));
			}

			retbuf.put(this.sComponent);
			return retbuf.array();
		}
	}

	public CtKMS2ECKey() {
		// Algorithm 2 is set in both constructors before any key selection.
		this.algorithm = 2;
	}

	public CtKMS2ECKey(int keySet, int keyIndex) throws CtKMS2Exception {
		this.algorithm = 2;
		super.selectKey(keySet, keyIndex);
	}

	
	public final int getCurve() throws CtKMS2Exception {
		CtKMS2Log.d("CtKMS2ECKey", "EC super.keySet: " + super.keySet);
		CtKMS2Log.d("CtKMS2ECKey", "EC super.keyIndex: "
				+ super.keyIndex);

		// Key info is fetched only when publicKeyInfoLoaded is false.
		if (!super.publicKeyInfoLoaded) {
			super.getPublicKeyInfo();
		}
		return this.curveId;
	}

	
	public final byte[] getPublicKey() throws CtKMS2Exception {
		if (!super.publicKeyInfoLoaded) {
			super.getPublicKeyInfo();
		}
		return this.publicKey.getBytes();
	}

	
	public final byte[] generateKeyPair(int curve) throws CtKMS2Exception {
		// The curve is stored first, so a failed generation still leaves curveId changed.
		setCurve(curve);
		return super.generateKeyPair();
	}

	/** @deprecated */
	@Deprecated
	public final void setCurve(int curveNum) {
		this.curveId = curveNum;
	}

	
	public final void setHashType(byte type_input) {
		this.hashType = type_input;
	}

	public final void setVerifyRS(byte[] input_r, byte[] input_s) {
		// Copies are stored, so later changes to the caller's arrays do not affect a pending
		// verify.
		this.r = Arrays.copyOfRange(input_r, 0, input_r.length);
		this.s = Arrays.copyOfRange(input_s, 0, input_s.length);
	}

	/** @deprecated */
	@Override
	@Deprecated
	public final byte[] generateKeyPair() throws CtKMS2Exception {
		// Generates on whatever curve is currently stored.
		return generateKeyPair(this.curveId);
	}

	
	public final byte[] generateSharedSecret(byte[] inbuf)
			throws CtKMS2Exception {
		// A point without the 0x04 prefix throws here, before any request is sent.
		ECPoint input_pubKey = new ECPoint(inbuf);

		// 11 = opcode 2 + class 1 + keySet 2 + keyIndex 2 + two 2-byte coordinate lengths. 32-byte
		// coordinates give 75 bytes.
		ByteBuffer command = ByteBuffer.allocate(11 + input_pubKey.coordX.length + input_pubKey.coordY.length);

		command.put(intToBytes2(0x21));
		command.put((byte) 0);
		command.put(intToBytes2(super.keySet));
		command.put(intToBytes2(super.keyIndex));
		command.put(intToBytes2(input_pubKey.coordX.length));
		command.put(input_pubKey.coordX);
		command.put(intToBytes2(input_pubKey.coordY.length));
		command.put(input_pubKey.coordY);

		byte[] inData = command.array();
		byte[] outData = super.transceive(inData, 4096);

		int idx = 0;
		// The reply starts with the secret's 2-byte length, and the secret is kept in sharedSecret
		// as well as returned.
		short length = bytesToShort(outData, idx);
		idx += 2;
		this.sharedSecret = Arrays.copyOfRange(outData, idx, idx + length);
		idx += length;

		return this.sharedSecret;
	}

}
