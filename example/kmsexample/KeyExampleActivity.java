/*
 * Example: the library as an app uses it. On a worker thread the activity writes a TDES key from a
 * clear TR-31 block, encrypts 16 bytes under it and reads its check value, then shows both.
 */
package kmsexample;

import CTOS.CtKMS2Exception;
import CTOS.CtKMS2FixedKey;
import CTOS.CtKMS2TR31;
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * Runs the whole key sequence off the main thread and posts only the finished text back, since
 * each step waits on the KMS2 service.
 */
public class KeyExampleActivity extends Activity {
    /** A clear TR-31 block (no location key): the TDES key 0123456789ABCDEF FEDCBA9876543210. */
    static final String KEY_BLOCK = "B0088D0TB00E0000"
            + "00800123456789ABCDEFFEDCBA98765432100000000000000000000000000000" + "00000000";
    /**
     * Exactly 16 ASCII bytes, a whole number of 8-byte TDES blocks.
     */
    static final String DATA = "16 bytes of data";

    /**
     * KeyExampleLauncher reads this and waits until its text is non-empty.
     */
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        new Thread(this::useKey).start();
    }

    private void useKey() {
        String shown;
        try {
            CtKMS2TR31 tr31 = new CtKMS2TR31(1, 1);
            tr31.setKeyBlock(KEY_BLOCK.getBytes(StandardCharsets.US_ASCII));
            // The key must be in set 1, index 1 before the fixed-key object at the same location
            // can use it.
            tr31.writeKey();

            CtKMS2FixedKey key = new CtKMS2FixedKey(1, 1);
            key.setInputData(DATA.getBytes(StandardCharsets.US_ASCII));
            byte[] encrypted = key.dataEncrypt();
            // hex() turns both the ciphertext and the check value into upper-case hex for display.
            shown = "encrypted: " + hex(encrypted) + "\ncheck value: " + hex(key.getCV(3));
        } catch (CtKMS2Exception e) {
            // Any KMS2 failure is shown instead, with its code in lower-case hex: 10673 shows as
            // 29b1.
            shown = "KMS2 error " + Integer.toHexString(e.getErrorCode()) + ": " + e.getMessage();
        }
        // shown is assigned in two branches, so it is copied into an effectively final local that
        // the lambda can capture.
        String result = shown;
        runOnUiThread(() -> text.setText(result));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two hex digits whatever its sign: (byte) 0xA5 gives "A5".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
