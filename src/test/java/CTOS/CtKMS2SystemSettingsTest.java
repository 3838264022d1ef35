/*
 * Checks that CtKMS2System stores PIN pad settings as string values in a JSON file, config.txt,
 * kept in the private files of the activity in front. The setters write that file and the static
 * getters read it again on each call. The activity is built first because the file is opened
 * through it.
 */
package CTOS;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2SystemSettingsTest {

    /**
     * Reads the whole file and parses it as UTF-8 JSON; try-with-resources closes the stream.
     */
    private static JSONObject readConfig(Activity activity) throws Exception {
        try (FileInputStream in = activity.openFileInput("config.txt")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void pinPadSettingsAreKeptInConfigOfTheActivityInFront() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CtKMS2System system = new CtKMS2System();

        system.setPINSound(false);
        system.setPINPADMoving(true);
        system.setPINScrambling(false);

        JSONObject config = readConfig(activity);
        // Booleans are stored as the strings "true" and "false", so getString is used. Note that
        // the key "pinScrambling" is spelled differently from "PINSound" and "PINPADMoving".
        assertEquals("false", config.getString("PINSound"));
        assertEquals("true", config.getString("PINPADMoving"));
        assertEquals("false", config.getString("pinScrambling"));

        // The getters read the file again: a value written there by hand is what they return.
        config.put("PINSound", "true").put("PINPADMoving", "false").put("pinScrambling", "true");
        // Mode 0 is Context.MODE_PRIVATE, which replaces the file's contents.
        try (FileOutputStream out = activity.openFileOutput("config.txt", 0)) {
            out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("true", CtKMS2System.getPINSound());
        assertEquals("false", CtKMS2System.getPINPADMoving());
        assertEquals("true", CtKMS2System.getPINScrambling());
    }
}
