/*
 * Runs device-wide key store management and persists PIN entry settings. Each management call
 * either sends a short frame (a command code plus optional set/index pairs) when dispatchVersion
 * is 2 or higher, or calls the matching KMS2API method and throws on nonzero status. The
 * putMultipleCMDintoBuff_ methods queue the same frames into the inherited
 * responseBuffer/responseLength for batched runs. PIN sound, pad moving and scrambling flags are
 * cached in static strings and stored as "true"/"false" strings in the JSON file config.txt.
 */
package CTOS;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;

public class CtKMS2System extends MultipleCommandBase {
    /**
     * Static caches shared by all instances. The getters return them when config.txt lacks the key
     * or cannot be read, and each setter updates them.
     */
    private static String pinSoundSetting = "true";
    private static String pinPadMovingSetting = "false";
    private static String pinScramblingSetting = "true";

    /**
     * Reads config.txt line by line and parses it as JSON. Any failure, such as a missing file or
     * bad JSON, is logged and yields an empty object, so a following write starts from that empty
     * object.
     */
    private static final JSONObject readConfig() {
        JSONObject newObj = new JSONObject();
        try {
            FileInputStream inputStream = getActivity().openFileInput("config.txt");
            if (inputStream != null) {
                StringBuilder stringBuilder = new StringBuilder();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                while (true) {
                    String receiveString = reader.readLine();
                    if (receiveString == null) {
                        break;
                    }
                    stringBuilder.append(receiveString).append("\n");
                }
                inputStream.close();
                newObj = new JSONObject(stringBuilder.toString());
            }
        } catch (Exception e) {
            CtKMS2Log.d("CtKMS2System", e.toString());
        }
        return newObj;
    }

    private static final void writeConfig(JSONObject newObj) throws CtKMS2Exception {
        try {
            // Mode 0 is Android's private mode, which replaces the whole file. Any failure is
            // logged and rethrown as JAR_ERROR.
            FileOutputStream outputStream = getActivity().openFileOutput("config.txt", 0);
            outputStream.write(newObj.toString().getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            CtKMS2Log.d("CtKMS2System", e.toString());
            throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR, "setConfig is incorrect");
        }
    }

    public final String getKMS2LibVersion() throws CtKMS2Exception {
        // The reply is a two-byte length followed by the version text. A length field of 5 yields
        // the string from bytes 2 through 6, decoded with the platform charset.
        byte[] outputData = transceive(intToBytes2(0), 128);
        int size = bytesToShort(outputData, 0);
        return new String(outputData, 2, size);
    }

    public final void init() throws CtKMS2Exception {
        // On the framed path, command 8 is sent with no data expected back.
        if (CtKMS2Object.dispatchVersion >= 2) {
            send(intToBytes2(8));
            return;
        }
        int ret = CtKMS2Exception.JAR_ERROR;
        try {
            // SecurityException maps to PERMISSION_DENIED, other exceptions to GETIKMS2API_FAIL,
            // and a nonzero result to an exception carrying that code; the calls below follow the
            // same pattern.
            ret = getKMS2API().init();
        } catch (SecurityException e) {
            throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
        } catch (Exception e2) {
            CtKMS2Log.e("CtKMS2System", e2.toString());
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
        }
        if (ret != 0) {
            throw new CtKMS2Exception(ret);
        }
    }

    public final void checkAllKey() throws CtKMS2Exception {
        if (CtKMS2Object.dispatchVersion >= 2) {
            send(intToBytes2(9));
            return;
        }
        int ret = CtKMS2Exception.JAR_ERROR;
        try {
            ret = getKMS2API().checkAllKey();
        } catch (SecurityException e) {
            throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
        } catch (Exception e2) {
            CtKMS2Log.e("CtKMS2System", e2.toString());
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
        }
        if (ret != 0) {
            throw new CtKMS2Exception(ret);
        }
    }

    public final byte[] getAllKeyResult() throws CtKMS2Exception {
        // Uses the framed path whatever the dispatchVersion. The two-byte length prefix is
        // stripped, so a length of 100 returns reply bytes 2 through 101.
        byte[] outputData = transceive(intToBytes2(22), 24578);
        int size = bytesToShort(outputData, 0);
        return Arrays.copyOfRange(outputData, 2, size + 2);
    }

    public final void deleteAllKey() throws CtKMS2Exception {
        if (CtKMS2Object.dispatchVersion >= 2) {
            send(intToBytes2(11));
            return;
        }
        int ret = CtKMS2Exception.JAR_ERROR;
        try {
            ret = getKMS2API().deleteAllKey();
        } catch (SecurityException e) {
            throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
        } catch (Exception e2) {
            CtKMS2Log.e("CtKMS2System", e2.toString());
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
        }
        if (ret != 0) {
            throw new CtKMS2Exception(ret);
        }
    }

    public final void checkKey(int keyset, int keyindex) throws CtKMS2Exception {
        if (CtKMS2Object.dispatchVersion >= 2) {
            // Six bytes: command 10, then keyset and keyindex at two bytes each.
            ByteBuffer buf = ByteBuffer.allocate(6);
            buf.put(intToBytes2(10));
            buf.put(intToBytes2(keyset));
            buf.put(intToBytes2(keyindex));
            send(buf.array());
            return;
        }
        int ret = CtKMS2Exception.JAR_ERROR;
        try {
            ret = getKMS2API().checkKey(keyset, keyindex);
        } catch (SecurityException e) {
            throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
        } catch (Exception e2) {
            CtKMS2Log.e("CtKMS2System", e2.toString());
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
        }
        if (ret != 0) {
            throw new CtKMS2Exception(ret);
        }
    }

    public final void deleteKey(int keyset, int keyindex) throws CtKMS2Exception {
        if (CtKMS2Object.dispatchVersion >= 2) {
            ByteBuffer buf = ByteBuffer.allocate(6);
            buf.put(intToBytes2(12));
            buf.put(intToBytes2(keyset));
            buf.put(intToBytes2(keyindex));
            send(buf.array());
            return;
        }
        int ret = CtKMS2Exception.JAR_ERROR;
        try {
            ret = getKMS2API().deleteKey(keyset, keyindex);
        } catch (SecurityException e) {
            throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
        } catch (Exception e2) {
            CtKMS2Log.e("CtKMS2System", e2.toString());
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
        }
        if (ret != 0) {
            throw new CtKMS2Exception(ret);
        }
    }

    public final void swapKey(int keyset1, int keyindex1, int keyset2, int keyindex2) throws CtKMS2Exception {
        if (CtKMS2Object.dispatchVersion >= 2) {
            // Ten bytes: command 14, then both slots in argument order.
            ByteBuffer buf = ByteBuffer.allocate(10);
            buf.put(intToBytes2(14));
            buf.put(intToBytes2(keyset1));
            buf.put(intToBytes2(keyindex1));
            buf.put(intToBytes2(keyset2));
            buf.put(intToBytes2(keyindex2));
            send(buf.array());
            return;
        }
        int ret = CtKMS2Exception.JAR_ERROR;
        try {
            ret = getKMS2API().swapKey(keyset1, keyindex1, keyset2, keyindex2);
        } catch (SecurityException e) {
            throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
        } catch (Exception e2) {
            CtKMS2Log.e("CtKMS2System", e2.toString());
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is incorrect");
        }
        if (ret != 0) {
            throw new CtKMS2Exception(ret);
        }
    }

    public final void setPINSound(boolean enable) throws CtKMS2Exception {
        CtKMS2Log.d("CtKMS2System", "setPINSound: " + enable);
        String yesNo = "false";
        if (enable) {
            yesNo = "true";
        }
        try {
            // The static cache changes before saving. Errors from reading or writing inside this
            // try are logged and not rethrown, so the new value can live only in memory.
            pinSoundSetting = yesNo;
            JSONObject config = readConfig();
            config.put("PINSound", pinSoundSetting);
            writeConfig(config);
        } catch (Exception e) {
            CtKMS2Log.d("CtKMS2System", e.toString());
        }
    }

    public static final String getPINSound() {
        try {
            JSONObject config = readConfig();
            // getString throws when the key is missing, and then the cached value is returned
            // unchanged.
            pinSoundSetting = config.getString("PINSound");
        } catch (Exception e) {
            CtKMS2Log.d("CtKMS2System", e.toString());
        }
        CtKMS2Log.d("CtKMS2System", "getPINSound: " + pinSoundSetting);
        return pinSoundSetting;
    }

    public final void setPINPADMoving(boolean enable) throws CtKMS2Exception {
        CtKMS2Log.d("CtKMS2System", "setPINPADMoving: " + enable);
        String yesNo = "false";
        if (enable) {
            yesNo = "true";
        }
        try {
            pinPadMovingSetting = yesNo;
            JSONObject config = readConfig();
            config.put("PINPADMoving", pinPadMovingSetting);
            writeConfig(config);
        } catch (Exception e) {
            CtKMS2Log.d("CtKMS2System", e.toString());
        }
    }

    public static final String getPINPADMoving() {
        try {
            JSONObject config = readConfig();
            pinPadMovingSetting = config.getString("PINPADMoving");
        } catch (Exception e) {
            CtKMS2Log.d("CtKMS2System", e.toString());
        }
        CtKMS2Log.d("CtKMS2System", "getPINPADMoving: " + pinPadMovingSetting);
        return pinPadMovingSetting;
    }

    public final void setPINScrambling(boolean enable) throws CtKMS2Exception {
        CtKMS2Log.d("CtKMS2System", "setPINScrambling: " + enable);
        String yesNo = "false";
        if (enable) {
            yesNo = "true";
        }
        try {
            pinScramblingSetting = yesNo;
            JSONObject config = readConfig();
            // The key is lower-case pinScrambling, unlike PINSound and PINPADMoving. Renaming it
            // would stop existing files from being read.
            config.put("pinScrambling", pinScramblingSetting);
            writeConfig(config);
        } catch (Exception e) {
            CtKMS2Log.d("CtKMS2System", e.toString());
        }
    }

    public static final String getPINScrambling() {
        try {
            JSONObject config = readConfig();
            pinScramblingSetting = config.getString("pinScrambling");
        } catch (Exception e) {
            CtKMS2Log.d("CtKMS2System", e.toString());
        }
        CtKMS2Log.d("CtKMS2System", "getPINScrambling: " + pinScramblingSetting);
        return pinScramblingSetting;
    }

    public final void putMultipleCMDintoBuff_getKMS2LibVersion() {
        this.responseBuffer = intToBytes2(0);
        // Same command and response length of 128 as the direct getKMS2LibVersion call.
        this.responseLength = 128;
    }

    public final void putMultipleCMDintoBuff_init() {
        this.responseBuffer = intToBytes2(8);
        // Commands with no data reply are queued with responseLength 0.
        this.responseLength = 0;
    }

    public final void putMultipleCMDintoBuff_checkAllKey() {
        this.responseBuffer = intToBytes2(9);
        this.responseLength = 0;
    }

    public final void putMultipleCMDintoBuff_checkKey(int keyset, int keyindex) {
        ByteBuffer buf = ByteBuffer.allocate(6);
        buf.put(intToBytes2(10));
        buf.put(intToBytes2(keyset));
        buf.put(intToBytes2(keyindex));
        this.responseBuffer = buf.array();
        this.responseLength = 0;
    }

    public final void putMultipleCMDintoBuff_deleteAllKey() {
        this.responseBuffer = intToBytes2(11);
        this.responseLength = 0;
    }

    public final void putMultipleCMDintoBuff_deleteKey(int keyset, int keyindex) {
        ByteBuffer buf = ByteBuffer.allocate(6);
        buf.put(intToBytes2(12));
        buf.put(intToBytes2(keyset));
        buf.put(intToBytes2(keyindex));
        this.responseBuffer = buf.array();
        this.responseLength = 0;
    }

    public final void putMultipleCMDintoBuff_swapKey(int keyset1, int keyindex1, int keyset2, int keyindex2) {
        ByteBuffer buf = ByteBuffer.allocate(10);
        buf.put(intToBytes2(14));
        buf.put(intToBytes2(keyset1));
        buf.put(intToBytes2(keyindex1));
        buf.put(intToBytes2(keyset2));
        buf.put(intToBytes2(keyindex2));
        this.responseBuffer = buf.array();
        this.responseLength = 0;
    }

    // Only the lib version reply, command code 0, is kept for these commands.
    @Override
    protected int handleReply(byte[] reply, int cmd) {
        if (cmd != 0) {
            return CtKMS2Exception.MULTIPLECMD_ID_ERROR;
        }
        this.multipleCommandBuffer = reply;
        return 0;
    }
}
