/*
 * Checked exception that carries a status code, an optional error block id and a message. Only the
 * status-only constructor looks up a message. For the four library-side codes it uses fixed text;
 * for any other code it asks the KMS2 binder service for a log message through unwrapBlock.
 * getKms2Service reaches that service through reflection on android.os.ServiceManager. The
 * constructors that take a message or a block id skip that lookup.
 */
package CTOS;

import android.binder.aidl.IKMS2API;
import android.os.IBinder;

import java.lang.reflect.Method;

public class CtKMS2Exception extends Exception {
	public static final int OK = 0;
	public static final int INVALID_PARA = 0x2901;
	public static final int FAIL = 0x2902;
	public static final int SYSTEM_ERROR = 0x2903;
	public static final int NOT_OWNER = 0x2904;
	public static final int KEY_NOT_EXIST = 0x2905;
	public static final int KEYTYPE_INCORRECT = 0x2906;
	public static final int KEY_NOT_ALLOWED = 0x2907;
	public static final int KEY_VERIFY_INCORRECT = 0x2908;
	public static final int NOT_SUPPORTED = 0x2909;
	public static final int INSUFFICIENT_BUFFER = 0x290D;
	public static final int DUKPT_KEY_NOT_GENERATED = 0x290E;
	public static final int GET_PIN_ABORT = 0x290F;
	public static final int GET_PIN_TIMEOUT = 0x2910;
	public static final int GET_PIN_NULL_PIN = 0x2911;
	public static final int KEY_VALUE_NOT_UNIQUE = 0x2913;
	public static final int KEY_TYPE_NOT_MATCH = 0x2914;
	public static final int DUKPT_KEY_EXPIRED = 0x2915;
	public static final int PURPOSE_NOT_UNIQUE = 0x2916;
	public static final int PINPAD_WIDTH_HEIGHT_NULL = 0x2917;
	public static final int MULTIPLECMD_ID_ERROR = 0x291A;
	public static final int MULTIPLECMD_CLASS_ERROR = 0x291B;
	public static final int MULTIPLECMD_CMD_FAIL = 0x291C;
	/**
	 * The library-side codes 0x29B0–0x29B4 are raised by this Java layer rather than returned by
	 * the service.
	 */
	public static final int JAVAKMS_INVALID = 0x29B0;
	public static final int GETIKMS2API_FAIL = 0x29B1;
	public static final int GETIKMS2REMOTE_FAIL = 0x29B2;
	public static final int JAR_ERROR = 0x29B3;
	public static final int PERMISSION_DENIED = 0x29B4;
	private int istatus = -1;
	/**
	 * Set only by the block-id constructor; otherwise it stays 0.
	 */
	private int errorBlock_ID;
	private String msg = "";

	public CtKMS2Exception(int rtn) {
		this.istatus = rtn;
		// These four codes get fixed text and never query the service.
		if (rtn == JAVAKMS_INVALID || rtn == GETIKMS2API_FAIL
				|| rtn == GETIKMS2REMOTE_FAIL || rtn == JAR_ERROR) {
			this.msg = "kms jar is incorrect";
		}

		if (this.msg.equals("")) {
			// Preset before the query, so this text survives any failure other than a permission
			// error.
			this.msg = "not supported GetLog function";
			try {
				byte[] inData = new byte[] { (byte) 0, (byte) 2 };
				byte[] outData = new byte[0x800];
				int[] pOutLen = new int[1];
				getKms2Service().unwrapBlock(inData, outData, pOutLen);
				// first two bytes hold the big-endian message length
				int length = (short) ((((outData[0] & 0xFF) << 8) | (outData[1] & 0xFF)));
				// The message starts at byte 2 and is decoded with the platform default charset.
				this.msg = new String(outData, 2, length);
			} catch (SecurityException e) {
				this.msg = "insufficient permissions";
				// The status is replaced, so getErrorCode can differ from the code passed in,
				// while the log line below still prints the original rtn.
				this.istatus = PERMISSION_DENIED;
			} catch (Exception e) {
				CtKMS2Log.e("CtKMS2Exception", e.toString());
			}
		}
		CtKMS2Log.e("CtKMS2Exception", "[" + rtn + ", 0x"
				+ Integer.toHexString(rtn).toUpperCase() + "]: " + this.msg);
	}

	public CtKMS2Exception(int rtn, String msg) {
		this.istatus = rtn;
		this.msg = msg;
		CtKMS2Log.e("CtKMS2Exception_",
				"[" + rtn + ", 0x" + Integer.toHexString(rtn).toUpperCase()
						+ "]: " + this.msg);
	}

	public CtKMS2Exception(int rtn, int errorblockid) {
		// Neither logs nor sets a message, so getMessage returns an empty string.
		this.istatus = rtn;
		this.errorBlock_ID = errorblockid;
	}

	/** @deprecated */
	@Deprecated
	public void showStatus() {
		CtKMS2Log.e("CtKMS2Exception", "KMS2 Exception Default");
	}

	public int getErrorCode() {
		return this.istatus;
	}

	/** @deprecated */
	@Deprecated
	public int getError() {
		return getErrorCode();
	}

	public int getErrorBlockId() {
		return this.errorBlock_ID;
	} 

	@Override
	public String getMessage() {
		return this.msg;
	}

	@Override
	public String toString() {
		return "CTOS.CtKMS2Exception: "+ getMessage();
	}

	/** @deprecated */
	@Deprecated
	public String log() {
		return getMessage();
	}

	/**
	 * Returns null when the binder is missing; the caller then falls into its generic catch.
	 */
	private IKMS2API getKms2Service() {
		IKMS2API service = null;

		try {
			// ServiceManager is looked up by name through reflection. Any failure is logged and
			// leads to a null return.
			Class<?> cServiceManager = Class
					.forName("android.os.ServiceManager");
			Method getService = cServiceManager.getMethod("getService",
					String.class);
			IBinder binder = (IBinder) getService.invoke(null,
					"android.binder.kms2");
			if (binder != null) {
				service = IKMS2API.Stub.asInterface(binder);
				return service;
			}
		} catch (Exception e) {
			CtKMS2Log.e("CtKMS2Exception", e.toString());
		}

		CtKMS2Log.e("CtKMS2Exception", "KMS2API is null");
		return service;
	}
}
