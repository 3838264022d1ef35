/*
 * Builds an on-screen PIN pad in an Android activity and records, for each of sixteen key slots, a
 * byte value and the key's screen rectangle. The protected constructors do the work. One lays out
 * text keys in a caller's RelativeLayout on the UI thread, shuffling the digits and optionally
 * placing the pad at a random spot. The other places image keys whose bounds come from a
 * CtKMS2CustomPINPadbyImage. Both then block the calling thread, polling a volatile layout field
 * every 10 ms until the views exist. getKeyValues and getKeyRects then hand out the values and the
 * rectangles, the rectangles turned to the display's current rotation, and releaseViews removes
 * the views, restores any orientation saved by lockScreenOrientation and clears the activity.
 */
package CTOS;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Sixteen VKBD slots, indexed 0 to 15, pair a key value with a rectangle. keyViews[i] is the text
 * view for slot i, while the image constructor fills the same slots from its own bounds without
 * using keyViews.
 */
public class CtKMS2VirtualPINPad extends CtKMS2Object {
    /**
     * Byte codes stored in VKBD.value: digits are their ASCII characters, and the four letters
     * mark Enter, Clear, Cancel and a key the image constructor skips. The layout switches below
     * compare slot values against these constants.
     */
    public static final byte VKBD_KEY1     = '1';
    public static final byte VKBD_KEY2     = '2';
    public static final byte VKBD_KEY3     = '3';
    public static final byte VKBD_KEY4     = '4';
    public static final byte VKBD_KEY5     = '5';
    public static final byte VKBD_KEY6     = '6';
    public static final byte VKBD_KEY7     = '7';
    public static final byte VKBD_KEY8     = '8';
    public static final byte VKBD_KEY9     = '9';
    public static final byte VKBD_KEY0     = '0';
    public static final byte VKBD_ENTER    = 'A';
    public static final byte VKBD_CLEAR    = 'R';
    public static final byte VKBD_CANCEL   = 'C';
    public static final byte VKBD_SPACE    = 'S';

    /**
     * Set by every constructor except the no-argument one and set to null by releaseViews.
     * getKeyRects retries with CtKMS2Object.getActivity() when using this one throws.
     */
    Activity activity = null;
    /**
     * One text view per slot, but only slots 0 to 12 are ever added to a layout, and keysDrawn
     * checks just those 13.
     */
    TextView[] keyViews = new TextView[16];
    /**
     * Fade-in per key with a duration of 150 ms times the index, so key 0 appears at once and key
     * 12 takes 1800 ms, which staggers the keys.
     */
    private Animation[] keyAnimations = new Animation[16];
    TableLayout keypadLayout;
    /**
     * Up to four rows: the five-column layout fills three, the three-column layout fills four.
     * Rows are created again each time showViews runs.
     */
    TableRow[] keyRows = new TableRow[4];
    /**
     * Set to the caller's layout by the global-layout listener once every key has a screen
     * position. The text constructor polls it from another thread, hence volatile, and
     * releaseViews waits for it to return to null.
     */
    private volatile RelativeLayout containerLayout = null;

    /**
     * Holds the overlay of image keys. The image constructor sets and polls it, and releaseViews
     * detaches it from its parent.
     */
    private volatile RelativeLayout imageLayout = null;

    /**
     * Orientation requested before lockScreenOrientation, or -1 when none is saved. It is static,
     * so a later instance's releaseViews restores a value saved by another instance.
     */
    private static int screenOrientation = -1;

    /**
     * Top-left margin of the last moving keypad. It is static so that the next keypad, even in a
     * new instance, can be placed away from it.
     */
    static int randomX = 0;
    static int randomY = 0;

    /**
     * Last complete display rotation and real size, shared by all instances. getKeyRects uses them
     * when its display lookup fails, but only if a rotation has been cached.
     */
    private static int cachedRotation = -1;
    private static int cachedHeight = -1;
    private static int cachedWidth = -1;

    /**
     * A value of -1 means not yet known. getKeyRects fills these on first use and then keeps them,
     * so a later rotation change is not picked up by this instance.
     */
    public int displayRotation = -1;
    public int resolutionHeight = -1;
    public int resolutionWidth = -1;

    /**
     * One key slot: its byte value and its screen rectangle as top-left x and y plus width and
     * height. updateKeyBounds fills the rectangle for text keys, and the image constructor fills
     * it from image bounds.
     */
    public class VKBD {
        public byte value = (byte)' ';
        public int x = 0;
        public int y = 0;
        public int width = 0;
        public int height = 0;

        public VKBD () {
        }

        public VKBD (byte in) {
            this.value = in;
        }
    }

    /**
     * The slot fields are public. Their index order is the order of getKeyValues, getKeyRects and
     * keyViews.
     */
    public VKBD VKBD_0 = new VKBD();
    public VKBD VKBD_1 = new VKBD();
    public VKBD VKBD_2 = new VKBD();
    public VKBD VKBD_3 = new VKBD();
    public VKBD VKBD_4 = new VKBD();
    public VKBD VKBD_5 = new VKBD();
    public VKBD VKBD_6 = new VKBD();
    public VKBD VKBD_7 = new VKBD();
    public VKBD VKBD_8 = new VKBD();
    public VKBD VKBD_9 = new VKBD();
    public VKBD VKBD_10 = new VKBD();
    public VKBD VKBD_11 = new VKBD();
    public VKBD VKBD_12 = new VKBD();
    public VKBD VKBD_13 = new VKBD();
    public VKBD VKBD_14 = new VKBD();
    public VKBD VKBD_15 = new VKBD();

    /**
     * Builds no views and leaves activity null.
     */
    public CtKMS2VirtualPINPad() {
        super();
    }

    /**
     * Keeps the activity but builds no views. Key values stay blank and rectangles stay zero
     * unless the public slot fields are set elsewhere.
     */
    public CtKMS2VirtualPINPad(Activity acty) {
        activity = acty;
    }

    /**
     * Builds the text keypad inside inlayout and returns only after every shown key has been laid
     * out and its screen rectangle read. It must run off the UI thread, because the wait at its
     * end is released by a UI-thread callback. Any failure clears the busy flag and is rethrown as
     * a JAVAKMS_INVALID CtKMS2Exception.
     */
    protected CtKMS2VirtualPINPad (final Activity acty, final RelativeLayout inlayout) throws CtKMS2Exception {
        try {
            activity = acty;

            // If the inherited keyboardEnabled flag is set, or for the device name tested next,
            // the constructor returns without views and without waiting, leaving all slots at
            // their defaults.
            if (keyboardEnabled) return;

            if (deviceName.equals("1000TR")) return;

            // Cleared here so the wait at the end holds until this keypad's listener sets it.
            containerLayout = null;
            Runnable showViews = null;
            // Shared by every key view of the chosen branch. The three-column branch later gives
            // the Clear key its own RelativeLayout params.
            TableRow.LayoutParams keyLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
            // One drawable shared as the background of all ten digit keys. Enter, Clear and Cancel
            // each get their own drawable.
            GradientDrawable shape = new GradientDrawable();


            shape.setColor(Color.WHITE);
            shape.setStroke(3,Color.DKGRAY);

            keypadLayout = new TableLayout(activity);
            // Creates all 16 views and animations, including slots 13 to 15, which no layout uses.
            for (int i = 0; i < keyViews.length; i++) {
                keyViews[i] = new TextView(activity);
                keyViews[i].setSingleLine(true);
                keyAnimations[i] = new AlphaAnimation(0f,1.0f);
                keyAnimations[i].setDuration(150 * i);
            }

            // Each device branch sets the three function-key values, fills the digits, styles the
            // views and prepares showViews. Only showViews touches inlayout. A name that matches
            // no branch leaves showViews null.
            switch (deviceName) {
                case "400TR":

                    // Five-column branch: slots 10, 11 and 12 hold Cancel, Clear and Enter and
                    // make up the bottom row of three.
                    VKBD_10.value = 'C';
                    VKBD_11.value = 'R';
                    VKBD_12.value = 'A';

                    // In this branch the digits are always scrambled, whatever the system
                    // settings.
                    shuffleKeys(true);

                    shape.setShape(GradientDrawable.RECTANGLE);
                    keyLayoutParams.setMargins(1,1,1,1);

                    for (int i = 0; i < keyViews.length; i++) {
                        keyViews[i].setLayoutParams(keyLayoutParams);
                        keyViews[i].setGravity(Gravity.CENTER);
                        keyViews[i].setTextColor(Color.DKGRAY);
                        // Every key has the same fixed size of 94 by 70 pixels with 1-pixel
                        // margins, giving a grid of five keys across and three rows.
                        keyViews[i].setHeight(70);
                        keyViews[i].setWidth(94);
                        keyViews[i].setAnimation(keyAnimations[i]);
                        // Slots 13 to 15 keep the blank value and fall to the default case, so
                        // they get only size and animation and are never added to a row.
                        switch (getKeyValue(i)) {
                            case VKBD_KEY0:
                            case VKBD_KEY1:
                            case VKBD_KEY2:
                            case VKBD_KEY3:
                            case VKBD_KEY4:
                            case VKBD_KEY5:
                            case VKBD_KEY6:
                            case VKBD_KEY7:
                            case VKBD_KEY8:
                            case VKBD_KEY9:
                                keyViews[i].setBackground(shape);
                                keyViews[i].setTextSize(35f);
                                // The label is the key's byte as a one-character string; for
                                // example, byte '7' gives "7".
                                keyViews[i].setText(new String(new byte[] { getKeyValue(i)}));
                                break;
                            case VKBD_ENTER: {
                                GradientDrawable keyShape = new GradientDrawable();
                                keyShape.setColor(0xFF94CE9C);
                                keyShape.setStroke(3,Color.DKGRAY);
                                keyShape.setShape(GradientDrawable.RECTANGLE);
                                keyViews[i].setBackground(keyShape);
                                keyViews[i].setTextSize(15f);
                                keyViews[i].setText("Enter");
                                break;
                            }
                            case VKBD_CLEAR: {
                                GradientDrawable keyShape = new GradientDrawable();
                                keyShape.setColor(0xFFFEC271);
                                keyShape.setStroke(3,Color.DKGRAY);
                                keyShape.setShape(GradientDrawable.RECTANGLE);
                                keyViews[i].setBackground(keyShape);
                                keyViews[i].setTextSize(15f);
                                keyViews[i].setText("Clear");
                                break;
                            }
                            case VKBD_CANCEL: {
                                GradientDrawable keyShape = new GradientDrawable();
                                keyShape.setColor(0xFFDF6668);
                                keyShape.setStroke(3,Color.DKGRAY);
                                keyShape.setShape(GradientDrawable.RECTANGLE);
                                keyViews[i].setBackground(keyShape);
                                keyViews[i].setTextSize(15f);
                                keyViews[i].setText("Cancel");
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // set activity layout here
                    showViews = new Runnable() {
                        public void run() {
                            // Runs on the UI thread. It clears inlayout, then builds rows 0 and 1
                            // from slots 0 to 4 and 5 to 9 and row 2 from slots 10 to 12, with the
                            // table bottom-aligned and centred.
                            RelativeLayout.LayoutParams keypadParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

                            // remove previous layout components.
                            inlayout.removeAllViews();

                            keypadParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);

                            keypadLayout.setGravity(Gravity.CENTER);
                            keypadLayout.setLayoutParams(keypadParams);

                            // Row i starts at slot i*5, so row 1 takes slots 5 to 9 and row 2
                            // takes slots 10, 11 and 12.
                            for (int i = 0; i < 3; i++) {
                                keyRows[i] = new TableRow(activity);
                                keyRows[i].setGravity(Gravity.CENTER);
                                if (i < 2) {
                                    for (int j = 0; j < 5; j++) {
                                        keyRows[i].addView(keyViews[i * 5 + j]);
                                    }
                                } else {
                                    for (int j = 0; j < 3; j++) {
                                        keyRows[i].addView(keyViews[i * 5 + j]);
                                    }
                                }
                                keypadLayout.addView(keyRows[i]);
                            }

                            inlayout.addView(keypadLayout);
                        }
                    };
                    break;

                case "Saturn":
                case "KI1":

                    // scale is the default text size divided by 28, capped at 1. A 21-pixel
                    // default gives 0.75 and 105-pixel keys, while a 42-pixel default gives 1.0
                    // and 140-pixel keys.
                    final float scale = keyViews[0].getTextSize()/28.0f < 1.0f ? keyViews[0].getTextSize()/28.0f : 1.0f;
                    CtKMS2Log.d("CtKMS2VirtualPINPad", "resize: " + scale);

                    // Three-column branch: Cancel, Enter and Clear start in slots 10, 11 and 12,
                    // and slots 9 and 10 are swapped after the shuffle.
                    VKBD_10.value = VKBD_CANCEL;
                    VKBD_11.value = VKBD_ENTER;
                    VKBD_12.value = VKBD_CLEAR;

                    // Listener checking that the layout is large enough for the PIN pad
                    final ViewTreeObserver.OnGlobalLayoutListener pinpadSizeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        // Needs room for three columns and four rows of 160*scale pixels plus 2
                        // pixels, which is 482 by 642 at scale 1. The exception thrown here is
                        // caught in the same block, so an undersized layout is only logged and the
                        // pad is still shown.
                        public void onGlobalLayout() {
                            try {
                                if (inlayout.getMeasuredWidth() - (160.0f * scale) * 3 - 2.0f < 0 ||
                                        inlayout.getMeasuredHeight() - (160.0f * scale) * 4 - 2.0f < 0) {
                                    CtKMS2Log.d("CtKMS2VirtualPINPad", "PINPAD_WIDTH_HEIGHT_ERROR: ");
                                    throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR, "PINPAD_WIDTH_HEIGHT_ERROR" + String.format("[%f,%d,%d]", scale, inlayout.getMeasuredWidth(), inlayout.getMeasuredHeight()));
                                }
                            } catch (Exception e) {
                                CtKMS2Log.d("CtKMS2VirtualPINPad", e.toString());
                            }
                        }
                    };
                    // This listener stays registered and runs on every global layout of inlayout,
                    // including the pass dispatched at the end of showViews.
                    inlayout.getViewTreeObserver().addOnGlobalLayoutListener(pinpadSizeListener);

                    // A moving or scrambling setting other than "false" selects this path. Digits
                    // are scrambled only when scrambling is exactly "true", so moving alone keeps
                    // the order 1 to 9 then 0. With both settings "false" the constructor fails.
                    if (!CtKMS2System.getPINPADMoving().equals("false") || !CtKMS2System.getPINScrambling().equals("false"))
                        shuffleKeys(CtKMS2System.getPINScrambling().equals("true"));
                    else
                        throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "The mode is neither Moving nor Scrambling.");

                    // Swap keys 9 and 10: the last row reads Cancel, digit, Enter
                    byte ninthKey = VKBD_9.value;
                    // Unscrambled, slots 9, 10 and 11 end as Cancel, '0' and Enter, under rows
                    // 1-2-3, 4-5-6 and 7-8-9.
                    VKBD_9.value = VKBD_10.value;
                    VKBD_10.value = ninthKey;


                    // Round keys of 140*scale pixels with no margins.
                    shape.setShape(GradientDrawable.OVAL);
                    keyLayoutParams.setMargins(0,0,0,0);

                    for (int i = 0; i < keyViews.length; i++) {
                        keyViews[i].setLayoutParams(keyLayoutParams);
                        keyViews[i].setGravity(Gravity.CENTER);
                        keyViews[i].setTextColor(Color.DKGRAY);
                        keyViews[i].setHeight((int)(140.0f * scale));
                        keyViews[i].setWidth((int)(140.0f * scale));
                        keyViews[i].setAnimation(keyAnimations[i]);
                        switch (getKeyValue(i)) {
                            case VKBD_KEY0:
                            case VKBD_KEY1:
                            case VKBD_KEY2:
                            case VKBD_KEY3:
                            case VKBD_KEY4:
                            case VKBD_KEY5:
                            case VKBD_KEY6:
                            case VKBD_KEY7:
                            case VKBD_KEY8:
                            case VKBD_KEY9:
                                keyViews[i].setTextSize(35f * scale);
                                keyViews[i].setBackground(shape);
                                keyViews[i].setText(new String(new byte[] { getKeyValue(i)}));
                                break;
                            case VKBD_CANCEL: {
                                GradientDrawable keyShape = new GradientDrawable();
                                keyShape.setColor(0xFFDF6668);
                                keyShape.setStroke(3,Color.DKGRAY);
                                keyShape.setShape(GradientDrawable.OVAL);
                                keyViews[i].setBackground(keyShape);
                                keyViews[i].setTextSize(20f * scale);
                                keyViews[i].setText("Cancel");
                                break;
                            }
                            case VKBD_ENTER: {
                                GradientDrawable keyShape = new GradientDrawable();
                                keyShape.setColor(0xFF94CE9C);
                                keyShape.setStroke(3,Color.DKGRAY);
                                keyShape.setShape(GradientDrawable.OVAL);
                                keyViews[i].setBackground(keyShape);
                                keyViews[i].setTextSize(25f * scale);
                                keyViews[i].setText("Enter");
                                break;
                            }
                            case VKBD_CLEAR:
                                // Clear is not placed in the grid. It becomes a 140 by 70 key,
                                // times scale, pinned to the bottom-right corner of inlayout, so
                                // RelativeLayout params replace the table-row ones.
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
                                layoutParams.setMargins(0,0,0,0);
                                keyViews[i].setLayoutParams(layoutParams);
                                keyViews[i].setText("Clear");
                                keyViews[i].setTextSize(20f * scale);
                                keyViews[i].setHeight((int) (70.0f * scale));
                                keyViews[i].setWidth((int) (140.0f * scale));
                                break;
                            default:
                                break;
                        }
                    }

                    // set activity layout here
                    showViews = new Runnable() {
                        public void run() {
                            // Runs on the UI thread. It places the table either bottom-aligned or
                            // at a random margin, adds four rows from slots 0 to 11, then adds
                            // slot 12 straight to inlayout.
                            RelativeLayout.LayoutParams keypadParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

                            // remove previous layout components.
                            inlayout.removeAllViews();

                            int keypadGravity = Gravity.CENTER;

                            // Any moving value other than "true" keeps the pad fixed at the
                            // bottom.
                            if (!CtKMS2System.getPINPADMoving().equals("true")) {
                                keypadParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                                keypadGravity = Gravity.CENTER;

                                keypadLayout.setGravity(keypadGravity);
                                keypadLayout.setLayoutParams(keypadParams);
                            } else {
                                // A plain Random is used only for the position; the digit order
                                // came from SecureRandom in shuffleKeys.
                                int top = 0;
                                int left = 0;
                                int countTry = 0;
                                Random r = new Random();

                                // The measured size of inlayout as of this UI-thread pass. If it
                                // is too small for the pad, left and top stay 0.
                                int width = inlayout.getMeasuredWidth();
                                int height = inlayout.getMeasuredHeight();
                                // pick a random position away from the previous one
                                if (width - (160.0f * scale) * 3 > 0 &&
                                        height - (160.0f * scale) * 4 > 0) {
                                    // left is drawn from 0 up to the width minus three key
                                    // columns; at scale 1 and width 1080 that is 0 to 599. A pick
                                    // is drawn again while both offsets are within 140*scale of
                                    // the last pad's, for at most 10 such retries, and always
                                    // drawn again when left or top is 0.
                                    do {
                                        left = r.nextInt(width - (int)(160.0f * scale) * 3);
                                        top = r.nextInt(height - (int)(160.0f * scale) * 4);
                                    } while (Math.abs(randomX - left) < 140.0f * scale &&
                                            Math.abs(randomY - top) < 140.0f * scale && countTry++ < 10 ||
                                            left == 0 || top == 0);
                                }
                                // Saved in the static fields so that the next moving pad avoids
                                // this spot.
                                randomX = left;
                                randomY = top;

                                keypadParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
                                keypadParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
                                keypadParams.setMargins(left,top,0,0);
                                // When the pad moves, row contents are aligned left within the
                                // table.
                                keypadGravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;

                                keypadLayout.setLayoutParams(keypadParams);
                            }

                            // Row i holds slots i*3 to i*3+2, so row 3 is slots 9, 10 and 11.
                            for (int i = 0; i < 4; i++) {
                                keyRows[i] = new TableRow(activity);
                                keyRows[i].setGravity(keypadGravity);
                                for (int j = 0; j < 3; j++) {
                                    keyRows[i].addView(keyViews[i * 3 + j]);
                                }
                                keypadLayout.addView(keyRows[i]);
                            }

                            inlayout.addView(keypadLayout);
                            // Clear is added last and outside the table, placed by its own params.
                            inlayout.addView(keyViews[12]);
                            // Posts a global-layout dispatch after these views are added, which
                            // runs the size check and the keysDrawn listener once more.
                            inlayout.post(new Runnable(){public void run(){inlayout.getViewTreeObserver().dispatchOnGlobalLayout();}});
                        }
                    };
                    break;
                default:
                    break;
            }

            // Registered before showViews is queued, so the first layout of the new keys already
            // reaches it.
            final ViewTreeObserver observer= inlayout.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                public void onGlobalLayout() {

                    CtKMS2Log.d("CtKMS2VirtualPINPad", "onGlobalLayout");

                    // drawing view is all ready
                    if (keysDrawn()) {
                        // The listener removes itself once all 13 shown keys have nonzero
                        // positions and sizes, so bounds are read once; earlier passes only log.
                        observer.removeOnGlobalLayoutListener(this);
                        CtKMS2Log.d("CtKMS2VirtualPINPad", "draw end");

                        // Bounds are stored before containerLayout is set, so when the waiting
                        // thread sees a non-null value the slot rectangles are already filled.
                        updateKeyBounds();
                        containerLayout = inlayout;
                    }
                }
            });

            // Queues the view build on the UI thread. This thread then polls every 10 ms, with no
            // time limit, until the listener sets containerLayout.
            activity.runOnUiThread(showViews);

            CtKMS2Log.d("CtKMS2VirtualPINPad", "draw start");
            while (containerLayout == null) {
                CtKMS2Log.d("CtKMS2VirtualPINPad", "waiting onGlobalLayout...");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {}
            }

            CtKMS2Log.d("CtKMS2VirtualPINPad", "draw end");

        } catch (Exception e) {
            // Clears the inherited busy flag before wrapping the failure, such as the mode check
            // above, with the cause text.
            setBusy(false);
            throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "PINPad create failed (" + e.toString() + ")");
        }
    }

    /**
     * Shows image keys from customPINPad over the activity's content view and copies each key's
     * value and bounds into the slots. It returns once the overlay layout has been created on the
     * UI thread.
     */
    protected CtKMS2VirtualPINPad (Activity acty, final CtKMS2CustomPINPadbyImage customPINPad) throws CtKMS2Exception {
        activity = acty;

        try {
            customPINPad.setupPinPad(activity);
        } catch (CtKMS2Exception e) {
            // A refused pad frees the busy flag, as the other constructor does.
            setBusy(false);
            throw e;
        }

        // Image keys go into android.R.id.content, the activity's content root, rather than into a
        // caller's layout.
        final ViewGroup group = (ViewGroup) activity.findViewById(android.R.id.content);
        // Views are added on the UI thread; the end of this constructor waits until they are up.
        activity.runOnUiThread(new Runnable(){
            // Runs on the UI thread. It creates one ImageView per shown key, sized and placed by
            // margins from keyBounds, inside a full-size RelativeLayout.
            public void run() {
                ImageView[] imageViews = new ImageView[16];
                for (int i = 0; i < imageViews.length; i++) {
                    imageViews[i] = new ImageView(activity);
                }

                imageLayout = new RelativeLayout(activity);
                imageLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));

                for (int i = 0; i < 16; i++) {
                    // keys 13-15 without a value are not shown
                    if (i == 13 && (VKBD_13.value == VKBD_SPACE || VKBD_13.value == -1) ||
                        i == 14 && (VKBD_14.value == VKBD_SPACE || VKBD_14.value == -1) ||
                        i == 15 && (VKBD_15.value == VKBD_SPACE || VKBD_15.value == -1))
                        continue;
                    // keyBounds[i] holds left, top, right and bottom. Bounds {100, 200, 300, 350}
                    // give a 200 by 150 view at margins 100 and 200.
                    Bitmap bmp = BitmapFactory.decodeFile(customPINPad.keyImages[i].getAbsolutePath());
                    int width = customPINPad.keyBounds[i][2] - customPINPad.keyBounds[i][0];
                    int height = customPINPad.keyBounds[i][3] - customPINPad.keyBounds[i][1];
                    RelativeLayout.LayoutParams keypadParams = new RelativeLayout.LayoutParams(width, height);
                    keypadParams.leftMargin = customPINPad.keyBounds[i][0];
                    keypadParams.topMargin = customPINPad.keyBounds[i][1];
                    imageViews[i].setLayoutParams(keypadParams);
                    imageViews[i].setImageBitmap(bmp);
                    imageLayout.addView(imageViews[i]);
                }

                // The overlay is attached to the content root after all its image views are in
                // place.
                group.addView(imageLayout);
            }
        });

        // Slot rectangles take the same bounds but shift y by frameTopHeight. Bounds {100, 200,
        // 300, 350} with a frameTopHeight of 60 give x 100, y 260, width 200 and height 150.
        VKBD_0.value = customPINPad.keyValues[0];
        VKBD_0.x = customPINPad.keyBounds[0][0];
        VKBD_0.y = customPINPad.keyBounds[0][1] + customPINPad.frameTopHeight;
        VKBD_0.width = customPINPad.keyBounds[0][2] - customPINPad.keyBounds[0][0];
        VKBD_0.height = customPINPad.keyBounds[0][3] - customPINPad.keyBounds[0][1];

        VKBD_1.value = customPINPad.keyValues[1];
        VKBD_1.x = customPINPad.keyBounds[1][0];
        VKBD_1.y = customPINPad.keyBounds[1][1] + customPINPad.frameTopHeight;
        VKBD_1.width = customPINPad.keyBounds[1][2] - customPINPad.keyBounds[1][0];
        VKBD_1.height = customPINPad.keyBounds[1][3] - customPINPad.keyBounds[1][1];

        VKBD_2.value = customPINPad.keyValues[2];
        VKBD_2.x = customPINPad.keyBounds[2][0];
        VKBD_2.y = customPINPad.keyBounds[2][1] + customPINPad.frameTopHeight;
        VKBD_2.width = customPINPad.keyBounds[2][2] - customPINPad.keyBounds[2][0];
        VKBD_2.height = customPINPad.keyBounds[2][3] - customPINPad.keyBounds[2][1];

        VKBD_3.value = customPINPad.keyValues[3];
        VKBD_3.x = customPINPad.keyBounds[3][0];
        VKBD_3.y = customPINPad.keyBounds[3][1] + customPINPad.frameTopHeight;
        VKBD_3.width = customPINPad.keyBounds[3][2] - customPINPad.keyBounds[3][0];
        VKBD_3.height = customPINPad.keyBounds[3][3] - customPINPad.keyBounds[3][1];

        VKBD_4.value = customPINPad.keyValues[4];
        VKBD_4.x = customPINPad.keyBounds[4][0];
        VKBD_4.y = customPINPad.keyBounds[4][1] + customPINPad.frameTopHeight;
        VKBD_4.width = customPINPad.keyBounds[4][2] - customPINPad.keyBounds[4][0];
        VKBD_4.height = customPINPad.keyBounds[4][3] - customPINPad.keyBounds[4][1];

        VKBD_5.value = customPINPad.keyValues[5];
        VKBD_5.x = customPINPad.keyBounds[5][0];
        VKBD_5.y = customPINPad.keyBounds[5][1] + customPINPad.frameTopHeight;
        VKBD_5.width = customPINPad.keyBounds[5][2] - customPINPad.keyBounds[5][0];
        VKBD_5.height = customPINPad.keyBounds[5][3] - customPINPad.keyBounds[5][1];

        VKBD_6.value = customPINPad.keyValues[6];
        VKBD_6.x = customPINPad.keyBounds[6][0];
        VKBD_6.y = customPINPad.keyBounds[6][1] + customPINPad.frameTopHeight;
        VKBD_6.width = customPINPad.keyBounds[6][2] - customPINPad.keyBounds[6][0];
        VKBD_6.height = customPINPad.keyBounds[6][3] - customPINPad.keyBounds[6][1];

        VKBD_7.value = customPINPad.keyValues[7];
        VKBD_7.x = customPINPad.keyBounds[7][0];
        VKBD_7.y = customPINPad.keyBounds[7][1] + customPINPad.frameTopHeight;
        VKBD_7.width = customPINPad.keyBounds[7][2] - customPINPad.keyBounds[7][0];
        VKBD_7.height = customPINPad.keyBounds[7][3] - customPINPad.keyBounds[7][1];

        VKBD_8.value = customPINPad.keyValues[8];
        VKBD_8.x = customPINPad.keyBounds[8][0];
        VKBD_8.y = customPINPad.keyBounds[8][1] + customPINPad.frameTopHeight;
        VKBD_8.width = customPINPad.keyBounds[8][2] - customPINPad.keyBounds[8][0];
        VKBD_8.height = customPINPad.keyBounds[8][3] - customPINPad.keyBounds[8][1];

        VKBD_9.value = customPINPad.keyValues[9];
        VKBD_9.x = customPINPad.keyBounds[9][0];
        VKBD_9.y = customPINPad.keyBounds[9][1] + customPINPad.frameTopHeight;
        VKBD_9.width = customPINPad.keyBounds[9][2] - customPINPad.keyBounds[9][0];
        VKBD_9.height = customPINPad.keyBounds[9][3] - customPINPad.keyBounds[9][1];

        VKBD_10.value = customPINPad.keyValues[10];
        VKBD_10.x = customPINPad.keyBounds[10][0];
        VKBD_10.y = customPINPad.keyBounds[10][1] + customPINPad.frameTopHeight;
        VKBD_10.width = customPINPad.keyBounds[10][2] - customPINPad.keyBounds[10][0];
        VKBD_10.height = customPINPad.keyBounds[10][3] - customPINPad.keyBounds[10][1];

        VKBD_11.value = customPINPad.keyValues[11];
        VKBD_11.x = customPINPad.keyBounds[11][0];
        VKBD_11.y = customPINPad.keyBounds[11][1] + customPINPad.frameTopHeight;
        VKBD_11.width = customPINPad.keyBounds[11][2] - customPINPad.keyBounds[11][0];
        VKBD_11.height = customPINPad.keyBounds[11][3] - customPINPad.keyBounds[11][1];

        VKBD_12.value = customPINPad.keyValues[12];
        VKBD_12.x = customPINPad.keyBounds[12][0];
        VKBD_12.y = customPINPad.keyBounds[12][1] + customPINPad.frameTopHeight;
        VKBD_12.width = customPINPad.keyBounds[12][2] - customPINPad.keyBounds[12][0];
        VKBD_12.height = customPINPad.keyBounds[12][3] - customPINPad.keyBounds[12][1];

        VKBD_13.value = customPINPad.keyValues[13];
        VKBD_13.x = customPINPad.keyBounds[13][0];
        VKBD_13.y = customPINPad.keyBounds[13][1] + customPINPad.frameTopHeight;
        VKBD_13.width = customPINPad.keyBounds[13][2] - customPINPad.keyBounds[13][0];
        VKBD_13.height = customPINPad.keyBounds[13][3] - customPINPad.keyBounds[13][1];

        VKBD_14.value = customPINPad.keyValues[14];
        VKBD_14.x = customPINPad.keyBounds[14][0];
        VKBD_14.y = customPINPad.keyBounds[14][1] + customPINPad.frameTopHeight;
        VKBD_14.width = customPINPad.keyBounds[14][2] - customPINPad.keyBounds[14][0];
        VKBD_14.height = customPINPad.keyBounds[14][3] - customPINPad.keyBounds[14][1];

        VKBD_15.value = customPINPad.keyValues[15];
        VKBD_15.x = customPINPad.keyBounds[15][0];
        VKBD_15.y = customPINPad.keyBounds[15][1] + customPINPad.frameTopHeight;
        VKBD_15.width = customPINPad.keyBounds[15][2] - customPINPad.keyBounds[15][0];
        VKBD_15.height = customPINPad.keyBounds[15][3] - customPINPad.keyBounds[15][1];

        // Only height and width are cached here, not the rotation, so getKeyRects falls back to
        // these values only if some earlier call cached a rotation.
        cachedHeight = CtKMS2CustomPINPadbyImage.lastResolutionHeight;
        cachedWidth = CtKMS2CustomPINPadbyImage.lastResolutionWidth;

        // The task above sets imageLayout first. Once it runs, a releaseViews for an entry the
        // device ends at once queues behind it, so activity is not cleared before the views use it.
        while (imageLayout == null) {
            CtKMS2Log.d("CtKMS2VirtualPINPad", "waiting addView...");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Fills slots 0 to 9 with the ten digits. With changeKey true they are put in a SecureRandom
     * Fisher-Yates order; otherwise the order is 1 to 9 then 0. Slots 10 to 15 are left unchanged.
     */
    private void shuffleKeys(boolean changeKey) {

        byte[] shuffleBuf = new byte[] {VKBD_KEY1, VKBD_KEY2, VKBD_KEY3, VKBD_KEY4, VKBD_KEY5,
                VKBD_KEY6, VKBD_KEY7, VKBD_KEY8, VKBD_KEY9, VKBD_KEY0 };

        if (changeKey) {
            Random r = new SecureRandom();
            // Step i swaps position i with a random index in 0..i, so with a uniform nextInt each
            // of the 10! digit orders is equally likely.
            for (int i = shuffleBuf.length-1; i > 0; i--) {
                int index = r.nextInt(i+1);
                byte temp = shuffleBuf[i];
                shuffleBuf[i] = shuffleBuf[index];
                shuffleBuf[index] = temp;
            }
        }

        VKBD_0.value = shuffleBuf[0];
        VKBD_1.value = shuffleBuf[1];
        VKBD_2.value = shuffleBuf[2];
        VKBD_3.value = shuffleBuf[3];
        VKBD_4.value = shuffleBuf[4];
        VKBD_5.value = shuffleBuf[5];
        VKBD_6.value = shuffleBuf[6];
        VKBD_7.value = shuffleBuf[7];
        VKBD_8.value = shuffleBuf[8];
        VKBD_9.value = shuffleBuf[9];
    }

    /**
     * True only when each of slots 0 to 12 has a nonzero on-screen x and y and a nonzero width and
     * height. A key sitting exactly at x 0 or y 0 therefore counts as not yet drawn.
     */
    private boolean keysDrawn() {
        int keyPosition[] = new int[2];
        boolean keysDrawn = true;
        try {
            for (int i = 0; i < 13; i++) {
                keyViews[i].getLocationOnScreen(keyPosition);
                if (keyPosition[0] == 0 || keyPosition[1] == 0 ||
                        keyViews[i].getWidth() == 0 || keyViews[i].getHeight() == 0) {
                    keysDrawn = false;
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception counts as not drawn and is logged, so the listener waits for a later
            // pass.
            keysDrawn = false;
            CtKMS2Log.e("CtKMS2VirtualPINPad", e.toString());
        }
        return keysDrawn;
    }

    /**
     * Maps an index to its slot's value. Any index outside 0 to 15 gives a space byte, the same as
     * an unset slot.
     */
    private byte getKeyValue(int keyIndex) {
        byte retVal = (byte)' ';

        switch (keyIndex) {
            case 0:
                retVal = VKBD_0.value;
                break;
            case 1:
                retVal = VKBD_1.value;
                break;
            case 2:
                retVal = VKBD_2.value;
                break;
            case 3:
                retVal = VKBD_3.value;
                break;
            case 4:
                retVal = VKBD_4.value;
                break;
            case 5:
                retVal = VKBD_5.value;
                break;
            case 6:
                retVal = VKBD_6.value;
                break;
            case 7:
                retVal = VKBD_7.value;
                break;
            case 8:
                retVal = VKBD_8.value;
                break;
            case 9:
                retVal = VKBD_9.value;
                break;
            case 10:
                retVal = VKBD_10.value;
                break;
            case 11:
                retVal = VKBD_11.value;
                break;
            case 12:
                retVal = VKBD_12.value;
                break;
            case 13:
                retVal = VKBD_13.value;
                break;
            case 14:
                retVal = VKBD_14.value;
                break;
            case 15:
                retVal = VKBD_15.value;
                break;
            default:
                break;
        }

        return retVal;
    }

    /**
     * Returns a new 16-byte array of slot values in index order; later changes to the slots do not
     * alter it.
     */
    protected byte[] getKeyValues() {

        byte[] keyValues = new byte[]{VKBD_0.value, VKBD_1.value, VKBD_2.value, VKBD_3.value, VKBD_4.value,
                VKBD_5.value, VKBD_6.value, VKBD_7.value, VKBD_8.value, VKBD_9.value, VKBD_10.value,
                VKBD_11.value, VKBD_12.value, VKBD_13.value, VKBD_14.value, VKBD_15.value};

        return keyValues;
    }

    /**
     * Returns each slot as left, top, right and bottom, turned to the display's current rotation.
     * The resolution and rotation are looked up at most once per instance.
     */
    protected int[][] getKeyRects() {
        int[][] keyRects = new int[][] {{VKBD_0.x,VKBD_0.y,VKBD_0.x+VKBD_0.width,VKBD_0.y+VKBD_0.height},
                                        {VKBD_1.x,VKBD_1.y,VKBD_1.x+VKBD_1.width,VKBD_1.y+VKBD_1.height},
                                        {VKBD_2.x,VKBD_2.y,VKBD_2.x+VKBD_2.width,VKBD_2.y+VKBD_2.height},
                                        {VKBD_3.x,VKBD_3.y,VKBD_3.x+VKBD_3.width,VKBD_3.y+VKBD_3.height},
                                        {VKBD_4.x,VKBD_4.y,VKBD_4.x+VKBD_4.width,VKBD_4.y+VKBD_4.height},
                                        {VKBD_5.x,VKBD_5.y,VKBD_5.x+VKBD_5.width,VKBD_5.y+VKBD_5.height},
                                        {VKBD_6.x,VKBD_6.y,VKBD_6.x+VKBD_6.width,VKBD_6.y+VKBD_6.height},
                                        {VKBD_7.x,VKBD_7.y,VKBD_7.x+VKBD_7.width,VKBD_7.y+VKBD_7.height},
                                        {VKBD_8.x,VKBD_8.y,VKBD_8.x+VKBD_8.width,VKBD_8.y+VKBD_8.height},
                                        {VKBD_9.x,VKBD_9.y,VKBD_9.x+VKBD_9.width,VKBD_9.y+VKBD_9.height},
                                        {VKBD_10.x,VKBD_10.y,VKBD_10.x+VKBD_10.width,VKBD_10.y+VKBD_10.height},
                                        {VKBD_11.x,VKBD_11.y,VKBD_11.x+VKBD_11.width,VKBD_11.y+VKBD_11.height},
                                        {VKBD_12.x,VKBD_12.y,VKBD_12.x+VKBD_12.width,VKBD_12.y+VKBD_12.height},
                                        {VKBD_13.x,VKBD_13.y,VKBD_13.x+VKBD_13.width,VKBD_13.y+VKBD_13.height},
                                        {VKBD_14.x,VKBD_14.y,VKBD_14.x+VKBD_14.width,VKBD_14.y+VKBD_14.height},
                                        {VKBD_15.x,VKBD_15.y,VKBD_15.x+VKBD_15.width,VKBD_15.y+VKBD_15.height}};

        int[][] retRects = new int[16][4];

        // Looks up the display only while one of the three values is unknown. If the lookup on
        // this activity fails, for example after releaseViews has cleared it, it retries with
        // CtKMS2Object.getActivity().
        if (displayRotation == -1 || resolutionHeight == -1 || resolutionWidth == -1) {
            try {
                Display display = null;
                try {
                    display = ((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
                } catch (Exception e)
                {
                    CtKMS2Log.e("CtKMS2VirtualPINPad", "CtKMS2VirtualPINPad.ctActivity: " + e.toString());
                    display = ((WindowManager) CtKMS2Object.getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
                }
                DisplayMetrics realMetrics = new DisplayMetrics();
                // Real metrics give the full physical display size in its current orientation.
                display.getRealMetrics(realMetrics);
                resolutionHeight = realMetrics.heightPixels;
                resolutionWidth = realMetrics.widthPixels;
                displayRotation = display.getRotation();
            } catch (Exception e) {
                CtKMS2Log.e("CtKMS2VirtualPINPad", e.toString());
                // When both lookups fail, the static cache is used only if a rotation was cached
                // before. Otherwise the values stay -1 and the rectangles come out unrotated.
                if (cachedRotation != -1) {
                    CtKMS2Log.e("CtKMS2VirtualPINPad", "use pre-parameter");
                    displayRotation = cachedRotation;
                    resolutionHeight = cachedHeight;
                    resolutionWidth = cachedWidth;
                }
            }
        }

        // Refreshes the shared cache whenever this instance holds a complete set of values.
        if (displayRotation != -1 && resolutionHeight != -1 && resolutionWidth != -1) {
            cachedRotation = displayRotation;
            cachedHeight = resolutionHeight;
            cachedWidth = resolutionWidth;
        }

        CtKMS2Log.d("CtKMS2VirtualPINPad", "displayRotation : " + displayRotation);
        CtKMS2Log.d("CtKMS2VirtualPINPad", "resolutionHeight : " + resolutionHeight);
        CtKMS2Log.d("CtKMS2VirtualPINPad", "resolutionWidth : " + resolutionWidth);

        switch (displayRotation) {
            // 90 degrees: the new left is the resolution height minus the key's bottom, and the
            // new top is its old left. With height 1920, key {100, 200, 300, 350} becomes {1570,
            // 100, 1720, 300}.
            case Surface.ROTATION_90:
                CtKMS2Log.d("CtKMS2VirtualPINPad", "ROTATION_90");
                for (int i = 0; i < retRects.length; i++) {
                    int top = keyRects[i][1];
                    int left = keyRects[i][0];

                    retRects[i][0] = resolutionHeight - top - (keyRects[i][3] - keyRects[i][1]);
                    retRects[i][1] = left;
                    retRects[i][2] = resolutionHeight - top;
                    retRects[i][3] = left + (keyRects[i][2] - keyRects[i][0]);
                }
                break;
            // 180 degrees mirrors both axes. On a 1080 by 1920 display, {100, 200, 300, 350}
            // becomes {780, 1570, 980, 1720}.
            case Surface.ROTATION_180:
                CtKMS2Log.d("CtKMS2VirtualPINPad", "ROTATION_180");
                for (int i = 0; i < retRects.length; i++) {
                    int left = keyRects[i][0];
                    int top = keyRects[i][1];

                    retRects[i][0] = resolutionWidth - left - (keyRects[i][2] - keyRects[i][0]);
                    retRects[i][1] = resolutionHeight - top - (keyRects[i][3] - keyRects[i][1]);
                    retRects[i][2] = resolutionWidth - left;
                    retRects[i][3] = resolutionHeight - top;
                }
                break;
            // 270 degrees: the new left is the old top, and the new top is the width minus the old
            // right. With width 1080, {100, 200, 300, 350} becomes {200, 780, 350, 980}.
            case Surface.ROTATION_270:
                CtKMS2Log.d("CtKMS2VirtualPINPad", "ROTATION_270");
                for (int i = 0; i < retRects.length; i++) {
                    int top = keyRects[i][1];
                    int left = keyRects[i][0];

                    retRects[i][0] = top;
                    retRects[i][1] = resolutionWidth - left - (keyRects[i][2] - keyRects[i][0]);
                    retRects[i][2] = top + (keyRects[i][3] - keyRects[i][1]);
                    retRects[i][3] = resolutionWidth - left;
                }
                break;
            // Rotation 0 and an unknown rotation of -1 both copy the rectangles unchanged.
            case Surface.ROTATION_0:
            default:
                CtKMS2Log.d("CtKMS2VirtualPINPad", "ROTATION_0 start");
                for (int i = 0; i < retRects.length; i++) {
                    int left = keyRects[i][0];
                    int top = keyRects[i][1];

                    retRects[i][0] = left;
                    retRects[i][1] = top;
                    retRects[i][2] = left + (keyRects[i][2] - keyRects[i][0]);
                    retRects[i][3] = top + (keyRects[i][3] - keyRects[i][1]);
                }
                CtKMS2Log.d("CtKMS2VirtualPINPad", "ROTATION_0 end");
                break;
        }

        return retRects;
    }

    /**
     * Saves the current requested orientation in the static field and locks the screen to its
     * current orientation; releaseViews restores the saved value. Failures are only logged.
     */
    protected void lockScreenOrientation() {
        try {
            screenOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } catch (Exception e) {
            CtKMS2Log.e("CtKMS2VirtualPINPad", "lockScreenOrientation: " + e.toString());
        }
    }

    /**
     * Removes whatever this pad added and blocks until the UI thread has done so, then restores a
     * saved orientation and clears the activity. It must run off the UI thread, because the wait
     * depends on the queued task.
     */
    protected void releaseViews() {
        CtKMS2Log.d("CtKMS2VirtualPINPad", "removeAllView Start");
        try {
            activity.runOnUiThread(new Runnable(){
                public void run(){
                    try {
                        CtKMS2Log.d("CtKMS2VirtualPINPad", "relativeLayout Start");
                        if (containerLayout != null) {
                            // removeAllViews empties the whole caller layout, not only the keypad,
                            // so anything else in it is removed too.
                            containerLayout.removeAllViews();
                            containerLayout = null;
                        }
                    } catch (Exception e) {
                        CtKMS2Log.e("CtKMS2VirtualPINPad", e.toString());
                        containerLayout = null;
                    }
                    try {
                        CtKMS2Log.d("CtKMS2VirtualPINPad", "relativeLayout_image Start");
                        if (imageLayout != null) {
                            // The image overlay is detached from its parent, the content root, and
                            // the rest of the content stays in place.
                            ViewGroup group = (ViewGroup) imageLayout.getParent();
                            group.removeView(imageLayout);
                            imageLayout = null;
                        }
                    } catch (Exception e) {
                        CtKMS2Log.e("CtKMS2VirtualPINPad", e.toString());
                        imageLayout = null;
                    }
                }
            });
        } catch (Exception e) {
            // If the task cannot be queued, both fields are cleared here, so the wait below ends
            // at once.
            CtKMS2Log.e("CtKMS2VirtualPINPad", e.toString());
            containerLayout = null;
            imageLayout = null;
        }

        // Polls every 10 ms until the UI task has set both fields to null. Each catch block above
        // also clears its field, so a failed removal still ends this loop.
        while(containerLayout != null || imageLayout != null) {
            CtKMS2Log.d("CtKMS2VirtualPINPad", "waiting removeAllView...");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}
        }

        try {
            // Restores the orientation only when lockScreenOrientation saved a value, then marks
            // it as used.
            if (screenOrientation != -1) {
                activity.setRequestedOrientation(screenOrientation);
                screenOrientation = -1;
            }
        } catch (Exception e) {
            CtKMS2Log.e("CtKMS2VirtualPINPad", "setRequestedOrientation: " + e.toString());
        }
        // From here on the instance has no activity; a later getKeyRects that needs the display
        // uses its fallback lookup.
        activity = null;
        CtKMS2Log.d("CtKMS2VirtualPINPad", "removeAllView end");
    }

    /**
     * Copies the screen position and size of all 16 key views into their slots. It is called from
     * the layout listener on the UI thread once keysDrawn holds. An exception stops the copying
     * and leaves the remaining slots as they were.
     */
    private void updateKeyBounds() {
        int keyPosition[] = new int[2];

        try {
            keyViews[0].getLocationOnScreen(keyPosition);
            VKBD_0.x = keyPosition[0];
            VKBD_0.y = keyPosition[1];
            VKBD_0.width = keyViews[0].getWidth();
            VKBD_0.height = keyViews[0].getHeight();
            keyViews[1].getLocationOnScreen(keyPosition);
            VKBD_1.x = keyPosition[0];
            VKBD_1.y = keyPosition[1];
            VKBD_1.width = keyViews[1].getWidth();
            VKBD_1.height = keyViews[1].getHeight();
            keyViews[2].getLocationOnScreen(keyPosition);
            VKBD_2.x = keyPosition[0];
            VKBD_2.y = keyPosition[1];
            VKBD_2.width = keyViews[2].getWidth();
            VKBD_2.height = keyViews[2].getHeight();
            keyViews[3].getLocationOnScreen(keyPosition);
            VKBD_3.x = keyPosition[0];
            VKBD_3.y = keyPosition[1];
            VKBD_3.width = keyViews[3].getWidth();
            VKBD_3.height = keyViews[3].getHeight();
            keyViews[4].getLocationOnScreen(keyPosition);
            VKBD_4.x = keyPosition[0];
            VKBD_4.y = keyPosition[1];
            VKBD_4.width = keyViews[4].getWidth();
            VKBD_4.height = keyViews[4].getHeight();
            keyViews[5].getLocationOnScreen(keyPosition);
            VKBD_5.x = keyPosition[0];
            VKBD_5.y = keyPosition[1];
            VKBD_5.width = keyViews[5].getWidth();
            VKBD_5.height = keyViews[5].getHeight();
            keyViews[6].getLocationOnScreen(keyPosition);
            VKBD_6.x = keyPosition[0];
            VKBD_6.y = keyPosition[1];
            VKBD_6.width = keyViews[6].getWidth();
            VKBD_6.height = keyViews[6].getHeight();
            keyViews[7].getLocationOnScreen(keyPosition);
            VKBD_7.x = keyPosition[0];
            VKBD_7.y = keyPosition[1];
            VKBD_7.width = keyViews[7].getWidth();
            VKBD_7.height = keyViews[7].getHeight();
            keyViews[8].getLocationOnScreen(keyPosition);
            VKBD_8.x = keyPosition[0];
            VKBD_8.y = keyPosition[1];
            VKBD_8.width = keyViews[8].getWidth();
            VKBD_8.height = keyViews[8].getHeight();
            keyViews[9].getLocationOnScreen(keyPosition);
            VKBD_9.x = keyPosition[0];
            VKBD_9.y = keyPosition[1];
            VKBD_9.width = keyViews[9].getWidth();
            VKBD_9.height = keyViews[9].getHeight();
            keyViews[10].getLocationOnScreen(keyPosition);
            VKBD_10.x = keyPosition[0];
            VKBD_10.y = keyPosition[1];
            VKBD_10.width = keyViews[10].getWidth();
            VKBD_10.height = keyViews[10].getHeight();
            keyViews[11].getLocationOnScreen(keyPosition);
            VKBD_11.x = keyPosition[0];
            VKBD_11.y = keyPosition[1];
            VKBD_11.width = keyViews[11].getWidth();
            VKBD_11.height = keyViews[11].getHeight();
            keyViews[12].getLocationOnScreen(keyPosition);
            VKBD_12.x = keyPosition[0];
            VKBD_12.y = keyPosition[1];
            VKBD_12.width = keyViews[12].getWidth();
            VKBD_12.height = keyViews[12].getHeight();
            keyViews[13].getLocationOnScreen(keyPosition);
            VKBD_13.x = keyPosition[0];
            VKBD_13.y = keyPosition[1];
            VKBD_13.width = keyViews[13].getWidth();
            VKBD_13.height = keyViews[13].getHeight();
            keyViews[14].getLocationOnScreen(keyPosition);
            VKBD_14.x = keyPosition[0];
            VKBD_14.y = keyPosition[1];
            VKBD_14.width = keyViews[14].getWidth();
            VKBD_14.height = keyViews[14].getHeight();
            keyViews[15].getLocationOnScreen(keyPosition);
            VKBD_15.x = keyPosition[0];
            VKBD_15.y = keyPosition[1];
            VKBD_15.width = keyViews[15].getWidth();
            VKBD_15.height = keyViews[15].getHeight();
        } catch (Exception e) {
            CtKMS2Log.e("CtKMS2VirtualPINPad", e.toString());
        }
    }
}
