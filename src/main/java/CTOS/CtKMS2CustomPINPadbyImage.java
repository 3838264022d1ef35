/*
 * Turns an app-supplied layout into the bounds, key codes and images of a 16-key PIN pad. Callers
 * fill the public key objects with pixel rectangles, image files and function key values, and may
 * set a moving range; setupPinPad then measures the window's top offset, converts each key to
 * left, top, right and bottom bounds, and pairs them with codes and images by slot. Depending on
 * system settings, it also shuffles the digits and shifts the grid by a random step. Results stay
 * in keyValues, keyImages and the static keyBounds; static fields are shared by all instances.
 */
package CTOS;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

public class CtKMS2CustomPINPadbyImage {
    /**
     * One key's rectangle in pixels, as a top-left corner plus a size, and the image drawn for it;
     * computeKeyBounds reads the four numbers.
     */
    public class VKBD {
        public int x;
        public int y;
        public int width;
        public int height;
        public File filepath;
    }
    
    /**
     * Function key: adds the byte reported when it is pressed; a value of -1 or
     * CtKMS2VirtualPINPad.VKBD_SPACE keeps the key out of the grid extent.
     */
    public class VKBD_EX {
        public int x;
        public int y;
        public int width;
        public int height;
        public byte value;
        public File filepath;
    }
    
    /**
     * Corners of the area the key grid may be moved within, and the step per axis between allowed
     * positions.
     */
    public class MovingRange {
        public int topX;
        public int topY;
        public int bottomX;
        public int bottomY;
        public int offsetX;
        public int offsetY;
    }
    
    /**
     * All key objects are created in the constructor, so callers set their fields; any left unset
     * stay at 0 with a null image file.
     */
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_0;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_1;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_2;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_3;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_4;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_5;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_6;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_7;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_8;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_9;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_ENTER;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_CLEAR;
    public CtKMS2CustomPINPadbyImage.VKBD VKBD_CANCEL;
    public CtKMS2CustomPINPadbyImage.VKBD_EX VKBD_EX_FUNCTIONKEY1;
    public CtKMS2CustomPINPadbyImage.VKBD_EX VKBD_EX_FUNCTIONKEY2;
    public CtKMS2CustomPINPadbyImage.VKBD_EX VKBD_EX_FUNCTIONKEY3;
    
    /**
     * If setMovingRange is never called, setupPinPad overwrites this with the whole area below the
     * frame top, with a step of 1 on both axes.
     */
    private MovingRange movingRange = new MovingRange();
    private boolean movingRangeSet = false;
    
    public CtKMS2CustomPINPadbyImage() {
        VKBD_0 = new VKBD();
        VKBD_1 = new VKBD();
        VKBD_2 = new  VKBD();
        VKBD_3 = new VKBD();
        VKBD_4 = new VKBD();
        VKBD_5 = new VKBD();
        VKBD_6 = new VKBD();
        VKBD_7 = new VKBD();
        VKBD_8 = new VKBD();
        VKBD_9 = new VKBD();
        VKBD_ENTER = new VKBD();
        VKBD_CLEAR = new VKBD();
        VKBD_CANCEL = new VKBD();
        VKBD_EX_FUNCTIONKEY1 = new VKBD_EX();
        VKBD_EX_FUNCTIONKEY2 = new VKBD_EX();
        VKBD_EX_FUNCTIONKEY3 = new VKBD_EX();
    }
    
    /**
     * Sets the range of the moving window of the PIN pad.
     * @param topX : X coordinate of top left corner of the moving range.
     * @param topY : Y coordinate of top left corner of the moving range.
     * @param bottomX : X coordinate of bottom right corner of the moving range.
     * @param bottomY : Y coordinate of bottom right corner of the moving range.
     * @param offsetX : The step size along x-axis by which the PIN pad position may move.
     * @param offsetY : The step size along y-axis by which the PIN pad position may move.
     */
    public void setMovingRange(int topX,int topY,int bottomX,int bottomY,int offsetX,int offsetY){
        movingRange.topX = topX;
        movingRange.topY = topY;
        movingRange.bottomX = bottomX;
        movingRange.bottomY = bottomY;
        movingRange.offsetX = offsetX;
        movingRange.offsetY = offsetY;
        movingRangeSet = true;
    }
    
    /**
     * Parallel to keyBounds by index: slot i shows keyImages[i] and reports keyValues[i]. Slots
     * hold digits 1 to 9, then 0, enter, clear, cancel and the three function keys.
     */
    protected byte[] keyValues;
    protected File[] keyImages;
    /**
     * Static, so shared by every instance; each row is left, top, right, bottom. computeKeyBounds
     * replaces the whole array at each setup.
     */
    protected static int[][]  keyBounds = new int[16][4];
    /**
     * Bounding box of the included keys, set by computeGridExtent and read by the range check and
     * the random shift.
     */
    private static int keyGridWidth;
    private static int keyGridHeight;
    private static int gridOriginX;
    private static int gridOriginY;
    
    protected void setupPinPad(Activity activity) throws CtKMS2Exception {
        boolean useDefaultResolution = false;
        
        // Measured only while still 0, so a value set by the caller, or by an earlier setup of
        // this instance, is reused. If measuring throws, the last nonzero value saved by any
        // instance is used; otherwise it stays 0.
        if(frameTopHeight == 0)
            try {
                frameTopHeight = getStatusBarHeight(activity) + getActionBarHeight(activity);
            } catch( Exception e) { 
                CtKMS2Log.e("CtKMS2CustomPINPadbyImage", e.toString());
                if(savedFrameTopHeight != -1) {
                    CtKMS2Log.e("CtKMS2CustomPINPadbyImage", "use pre-parameter");
                    frameTopHeight = savedFrameTopHeight;
                }
            }
        if(frameTopHeight != 0 ) {
            savedFrameTopHeight = frameTopHeight;
        }
        
        computeKeyBounds();
        // Same slot order as keyBounds, so enter, clear and cancel report 'A', 'R' and 'C', and
        // the function keys report their own values.
        keyValues = new byte[]{'1','2','3','4','5','6','7','8','9','0', 'A', 'R', 'C',
                VKBD_EX_FUNCTIONKEY1.value, VKBD_EX_FUNCTIONKEY2.value, VKBD_EX_FUNCTIONKEY3.value};
        keyImages = new File[]{VKBD_1.filepath, VKBD_2.filepath, VKBD_3.filepath,
            VKBD_4.filepath, VKBD_5.filepath, VKBD_6.filepath, VKBD_7.filepath, VKBD_8.filepath,
            VKBD_9.filepath, VKBD_0.filepath, VKBD_ENTER.filepath, VKBD_CLEAR.filepath, VKBD_CANCEL.filepath,
            VKBD_EX_FUNCTIONKEY1.filepath, VKBD_EX_FUNCTIONKEY2.filepath,VKBD_EX_FUNCTIONKEY3.filepath};
        
        // Runs only when the setting is the string "true". Values and images move together but
        // bounds do not, so each digit is drawn and reported in another digit's rectangle while
        // the layout stays fixed.
        if(CtKMS2System.getPINScrambling().equals("true"))
            shuffleKeys();
        
        if(CtKMS2System.getPINPADMoving().equals("true")) {
            // The extent is taken from the unshifted bounds, before the random shift below.
            computeGridExtent();
            
            // Measured only when either dimension is still -1, so preset or earlier values are
            // reused. The real metrics cover the full display, system bars included.
            if(resolutionHeight == -1 || resolutionWidth == -1) {
                try {
                    Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                    display.getRealMetrics(realDisplayMetrics );
                    resolutionHeight = realDisplayMetrics.heightPixels;
                    resolutionWidth = realDisplayMetrics.widthPixels ;
                } catch( Exception e) {
                    CtKMS2Log.e("CtKMS2CustomPINPadbyImage", e.toString());
                    if(lastResolutionHeight != -1) {
                        CtKMS2Log.e("CtKMS2CustomPINPadbyImage", "use pre-parameter");
                        resolutionHeight = lastResolutionHeight;
                        resolutionWidth = lastResolutionWidth;
                    }else {
                        useDefaultResolution = true;
                    }
                }
            }
            // After a failed measurement, the fallback is the last size kept by any instance, then
            // the 0x500 by 0x2D0 default; the default is never stored as the last size.
            if(useDefaultResolution) {
                CtKMS2Log.e("CtKMS2CustomPINPadbyImage", "use default value");
                resolutionHeight = DEFAULT_HEIGHT;
                resolutionWidth = DEFAULT_WIDTH;
            }else {
                lastResolutionHeight = resolutionHeight;
                lastResolutionWidth = resolutionWidth;
            }
            
            // A caller's range is checked against the grid extent and the screen; without one, the
            // grid may roam the whole width and the height below the frame top, one pixel per
            // step.
            if(movingRangeSet) {
                validateMovingRange();
            }else {
                movingRange.topX = 0;
                movingRange.topY = 0;
                movingRange.bottomX = resolutionWidth;
                movingRange.bottomY = resolutionHeight - frameTopHeight;
                movingRange.offsetX = 1;
                movingRange.offsetY = 1;
            }
            
            // Number of step positions per axis. For example, range 0..720, grid width 600 and
            // offset 10 give (720 - 600) / 10 = 12, so the shift is 0..110. An offset of 0, or a
            // grid that fills or overflows the range, gives 1, meaning no shift on that axis.
            int countX = movingRange.offsetX == 0 ? 1 : Math.max(1, (movingRange.bottomX - movingRange.topX - keyGridWidth) / movingRange.offsetX);
            int countY = movingRange.offsetY == 0 ? 1 : Math.max(1, (movingRange.bottomY - movingRange.topY - keyGridHeight) / movingRange.offsetY);
            
            // One random number picks the step index on both axes. Example: countX 12, offsetX 10,
            // topX 0 and num 1000 give 1000 % 12 = 4, a 40-pixel shift; a key with left 50 in a
            // grid starting at gridOriginX 30 moves to 50 - 30 + 40 = 60. Shifts never pile up,
            // since keyBounds is rebuilt at each setup.
            Random r = new SecureRandom();
            int num = r.nextInt(65535);
            for(int i = 0; i < 16; i++){
                keyBounds[i][0] = keyBounds[i][0] - gridOriginX + (num % countX) * movingRange.offsetX + movingRange.topX;
                keyBounds[i][1] = keyBounds[i][1] - gridOriginY + (num % countY) * movingRange.offsetY + movingRange.topY;
                keyBounds[i][2] = keyBounds[i][2] - gridOriginX + (num % countX) * movingRange.offsetX + movingRange.topX;
                keyBounds[i][3] = keyBounds[i][3] - gridOriginY + (num % countY) * movingRange.offsetY + movingRange.topY;
            }
        }
    }
    
    /**
     * Converts each key to left, top, right, bottom (e.g. x 10 and width 100 give 10 and 110), and
     * installs a new array with 1 first and 0 at index 9, to match keyValues.
     */
    private void computeKeyBounds(){
        int[] key0 = new int[]{VKBD_0.x, VKBD_0.y, VKBD_0.x + VKBD_0.width, VKBD_0.y + VKBD_0.height};
        int[] key1 = new int[]{VKBD_1.x, VKBD_1.y, VKBD_1.x + VKBD_1.width, VKBD_1.y + VKBD_1.height};
        int[] key2 = new int[]{VKBD_2.x, VKBD_2.y, VKBD_2.x + VKBD_2.width, VKBD_2.y + VKBD_2.height};
        int[] key3 = new int[]{VKBD_3.x, VKBD_3.y, VKBD_3.x + VKBD_3.width, VKBD_3.y + VKBD_3.height};
        int[] key4 = new int[]{VKBD_4.x, VKBD_4.y, VKBD_4.x + VKBD_4.width, VKBD_4.y + VKBD_4.height};
        int[] key5 = new int[]{VKBD_5.x, VKBD_5.y, VKBD_5.x + VKBD_5.width, VKBD_5.y + VKBD_5.height};
        int[] key6 = new int[]{VKBD_6.x, VKBD_6.y, VKBD_6.x + VKBD_6.width, VKBD_6.y + VKBD_6.height};
        int[] key7 = new int[]{VKBD_7.x, VKBD_7.y, VKBD_7.x + VKBD_7.width, VKBD_7.y + VKBD_7.height};
        int[] key8 = new int[]{VKBD_8.x, VKBD_8.y, VKBD_8.x + VKBD_8.width, VKBD_8.y + VKBD_8.height};
        int[] key9 = new int[]{VKBD_9.x, VKBD_9.y, VKBD_9.x + VKBD_9.width, VKBD_9.y + VKBD_9.height};
        int[] key10 = new int[]{VKBD_ENTER.x, VKBD_ENTER.y, VKBD_ENTER.x + VKBD_ENTER.width, VKBD_ENTER.y + VKBD_ENTER.height};
        int[] key11 = new int[]{VKBD_CLEAR.x, VKBD_CLEAR.y, VKBD_CLEAR.x + VKBD_CLEAR.width, VKBD_CLEAR.y + VKBD_CLEAR.height};
        int[] key12 = new int[]{VKBD_CANCEL.x, VKBD_CANCEL.y, VKBD_CANCEL.x + VKBD_CANCEL.width, VKBD_CANCEL.y + VKBD_CANCEL.height};
        int[] key13 = new int[]{VKBD_EX_FUNCTIONKEY1.x, VKBD_EX_FUNCTIONKEY1.y, VKBD_EX_FUNCTIONKEY1.x + VKBD_EX_FUNCTIONKEY1.width,VKBD_EX_FUNCTIONKEY1.y + VKBD_EX_FUNCTIONKEY1.height};
        int[] key14 = new int[]{VKBD_EX_FUNCTIONKEY2.x, VKBD_EX_FUNCTIONKEY2.y, VKBD_EX_FUNCTIONKEY2.x + VKBD_EX_FUNCTIONKEY2.width, VKBD_EX_FUNCTIONKEY2.y + VKBD_EX_FUNCTIONKEY2.height};
        int[] key15 = new int[]{VKBD_EX_FUNCTIONKEY3.x, VKBD_EX_FUNCTIONKEY3.y, VKBD_EX_FUNCTIONKEY3.x + VKBD_EX_FUNCTIONKEY3.width, VKBD_EX_FUNCTIONKEY3.y + VKBD_EX_FUNCTIONKEY3.height};
        keyBounds = new int[][]{key1, key2, key3, key4, key5, key6, key7, key8, key9, key0, key10, key11, key12, key13, key14, key15};
    }
    
    /**
     * Each rule throws INVALID_PARA: at least one nonzero offset, ordered corners, a range within
     * the width and the height below the frame top, room for the whole grid, spare room on at
     * least one axis, and each offset no larger than that axis's spare room. E.g. range width 720
     * and grid width 600 leave 120, so offsetX 130 fails. It runs after keyValues is built, and a
     * throw leaves keyBounds unshifted.
     */
    private void validateMovingRange() throws CtKMS2Exception{
        if(movingRange.offsetX == 0 && movingRange.offsetY == 0)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        if(movingRange.bottomX < movingRange.topX)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        if(movingRange.bottomY < movingRange.topY)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        if(movingRange.topX > resolutionWidth)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        if(movingRange.topY > resolutionHeight - frameTopHeight)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        if(movingRange.bottomX > resolutionWidth)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        if(movingRange.bottomY > resolutionHeight - frameTopHeight)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        if(movingRange.bottomX - movingRange.topX < keyGridWidth || movingRange.bottomY - movingRange.topY < keyGridHeight)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        if(movingRange.bottomX - movingRange.topX - keyGridWidth == 0 && movingRange.bottomY - movingRange.topY - keyGridHeight == 0)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        if(movingRange.offsetX > movingRange.bottomX - movingRange.topX - keyGridWidth)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
        if(movingRange.offsetY > movingRange.bottomY - movingRange.topY - keyGridHeight)
            throw new CtKMS2Exception(CtKMS2Exception.INVALID_PARA);
    }
    
    // Shuffles the ten digit keys together with their images
    private void shuffleKeys() {
        // Slot i swaps with a random slot from 0 to i, so every order of the ten digits is equally
        // likely, and slots 10 to 15 never move.
        Random rgen = new SecureRandom();
        byte tempByte;
        File tempFile;
        for (int i = 9; i > 0; i--) {
            int randomPosition = rgen.nextInt(i + 1);
            tempByte = keyValues[i];
            keyValues[i] = keyValues[randomPosition];
            keyValues[randomPosition] = tempByte;
            tempFile = keyImages[i];
            keyImages[i] = keyImages[randomPosition];
            keyImages[randomPosition] = tempFile;
        }
    }
    
    /**
     * Scans all 16 rows for the smallest left and top and the largest right and bottom, skipping a
     * function key whose value is -1 or VKBD_SPACE. E.g. keys spanning left 30 to right 630 give
     * width 600 and origin 30.
     */
    private void computeGridExtent() {
        int bottommost = 0;
        int rightmost = 0;
        int topmost = 65535;
        int leftmost = 65535;
        int rightBound;
        int topBound;
        int bottomBound;
        int leftBound;
        for(int i = 0; i < 16; i++) {
            if(i != 13 || (VKBD_EX_FUNCTIONKEY1.value != -1 && VKBD_EX_FUNCTIONKEY1.value != CtKMS2VirtualPINPad.VKBD_SPACE))
                if(i != 14 || (VKBD_EX_FUNCTIONKEY2.value != -1 && VKBD_EX_FUNCTIONKEY2.value != CtKMS2VirtualPINPad.VKBD_SPACE))
                    if(i != 15 || (VKBD_EX_FUNCTIONKEY3.value != -1 && VKBD_EX_FUNCTIONKEY3.value != CtKMS2VirtualPINPad.VKBD_SPACE)) {
                        rightBound = keyBounds[i][2];
                        if(rightBound > rightmost)
                            rightmost = rightBound;
                        leftBound = keyBounds[i][0];
                        if(leftBound < leftmost)
                            leftmost = leftBound;
                        bottomBound = keyBounds[i][3];
                        if(bottomBound > bottommost)
                            bottommost = bottomBound;
                        topBound = keyBounds[i][1];
                        if(topBound < topmost)
                            topmost = topBound;
                    }
        }
        
        keyGridWidth =  rightmost - leftmost;
        keyGridHeight = bottommost - topmost;
        gridOriginX = leftmost;
        gridOriginY = topmost;
    }
    
    /**
     * Top of the window's visible display frame, i.e. the space above the visible area; exceptions
     * reach setupPinPad, which falls back.
     */
    private int getStatusBarHeight(Activity activity) {
        int result = 0;
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame( frame );
        result = frame.top;
        CtKMS2Log.d("CtKMS2CustomPINPadbyImage", "statusBarHeight: " + result);
        return result;
    }
        
    /**
     * Top of the content view within the window; it is added to the status bar height to form
     * frameTopHeight.
     */
    private int getActionBarHeight(Activity activity) {
        int y = activity.getWindow().findViewById(android.R.id.content).getTop();
        CtKMS2Log.d("CtKMS2CustomPINPadbyImage", "actionBarHeight: " + y);
        return y;
    }  
    
    /**
     * Static: the last resolution a setup ended with other than the default, shared by all
     * instances, and -1 until then.
     */
    protected static int lastResolutionHeight = -1;
    protected static int lastResolutionWidth = -1;
    /**
     * Public so callers may preset them; 0 and -1 mean measure at the next setup, and measured
     * values stay on the instance for later setups.
     */
    public int frameTopHeight = 0;
    public int resolutionHeight = -1;
    public int resolutionWidth = -1;
    
    /**
     * Resolution in pixels used when measuring fails and no earlier size exists.
     */
    private static final int DEFAULT_HEIGHT = 0x500;
    private static final int DEFAULT_WIDTH = 0x2D0;
    /**
     * Static: -1 until any setup ends with a nonzero frameTopHeight.
     */
    private static int savedFrameTopHeight = -1;
}
