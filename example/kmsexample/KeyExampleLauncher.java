/*
 * The host's part of the example: under Robolectric, with the KMS2 device stand-in from stubs/
 * registered as "android.binder.kms2", it starts KeyExampleActivity, waits for its text and prints
 * it. Run: mvn -B -q test -Dtest=KeyExampleLauncher
 */
package kmsexample;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import kms2standin.Kms2StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android classes, so the example runs on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyExampleLauncher {

    @Test
    public void run() throws Exception {
        Kms2StandIn.install();
        KeyExampleActivity activity = Robolectric.buildActivity(KeyExampleActivity.class).setup().get();
        // Polls for at most 30 seconds; if the worker never posts, the empty text is printed.
        long deadline = System.currentTimeMillis() + 30000;
        while (activity.text.length() == 0 && System.currentTimeMillis() < deadline) {
            // Runs the task the worker posted with runOnUiThread, which is what fills the text.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(activity.text.getText());
    }
}
