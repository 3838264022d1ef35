/*
 * Adapts the keypad service's binder callbacks to overridable hooks. getCallback and getCallback2
 * each build a new binder stub that forwards cancel polling, digits and function keys to
 * testCancel and the on* methods. The second stub also forwards blind mode status and decodes raw
 * byte messages into swipe positions and non-operation events. Each digit triggers a short beep
 * when the PIN sound setting reads "true". Subclasses override the hooks, whose defaults do
 * nothing and report 0 for cancel.
 */
package CTOS;

import android.binder.aidl.IKMS2Callback;
import android.binder.aidl.KeypadCallback;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public class CtKMS2Callback {
    public static final byte SHIELD_OK = 0x01;
    public static final byte SHIELD_MISS = 0x02;
    public static final byte SWIPE_CENTER_TOO_LEFT = 0x03;
    public static final byte SWIPE_CENTER_TOO_RIGHT = 0x04;
    public static final byte SWIPE_CENTER_TOO_HIGH = 0x05;
    public static final byte SWIPE_CENTER_TOO_LOW = 0x06;
    public static final byte SWIPE_MULTI_TOUCH = 0x07;
    public static final byte SWIPE_TOUCH_UP = 0x08;
    public static final byte SWIPE_KEY_SWITCH = 0x09;
    public static final byte SWIPE_KEY_CANCEL = 0x0A;
    public static final byte SWIPE_KEY_OK = 0x0B;
    public static final byte SWIPE_PINPAD_LEFT = 0x0C;
    public static final byte SWIPE_PINPAD_RIGHT = 0x0D;
    public static final byte SWIPE_PINPAD_UP = 0x0E;
    public static final byte SWIPE_PINPAD_DOWN = 0x0F;
    
    /**
     * Polled through either stub; the default returns 0.
     */
    public int testCancel(){ return 0; }
    
    /**
     * Empty defaults for subclasses; they run on whichever thread delivers the binder call, so UI
     * work inside them needs its own hand-off.
     */
    public void onNonOperation(byte Digit) {}
    public void onSwipePINPad(int x,int y) {}
    public void onGetBlindModeStatus(byte Status) {}
    public void onGetFunctionKey(byte FunctionKey) {}
    public void onGetDigit(byte Digit) {}
    
    private ToneGenerator toneGenerator = null;
    
    /**
     * These wrappers exist because the anonymous stubs declare methods with the same names:
     * calling onGetDigit inside a stub would call the stub itself, so the stubs route through
     * these to reach the outer hooks.
     */
    private final int isCancelled() {
        return testCancel();
    }
    private final void notifyDigit(final byte keyValue) {
        onGetDigit(keyValue);
    }
    private final void notifyFunctionKey(final byte keyValue) {
        onGetFunctionKey(keyValue);
    }
    private final void notifyBlindModeStatus(final byte keyStatus) {
        onGetBlindModeStatus(keyStatus);
    }
   
    public IKMS2Callback.Stub getCallback() {
        return new IKMS2Callback.Stub() {
            @Override
            public int testCancel() {
                return isCancelled();
            }

            @Override
            public void onGetDigit(byte keyValue) {
                notifyDigit(keyValue);
                // The digit is passed on before the beep, and the setting is read on every digit,
                // so a change takes effect at the next key press.
                if(CtKMS2System.getPINSound().equals("true"))
                    playBeep();
            }

            @Override
            public void onGetFunctionKey(byte keyValue) {
                notifyFunctionKey(keyValue);
            }
        };
    }
        
    public KeypadCallback.Stub getCallback2() {
        return new KeypadCallback.Stub() {
            @Override
            public int testCancel(){
                return isCancelled();
            }

            @Override
            public void onGetDigit(byte keyValue) {
                notifyDigit(keyValue);
                if(CtKMS2System.getPINSound().equals("true"))
                    playBeep();
            }

            @Override
            public void onGetFunctionKey(byte keyValue) {
                notifyFunctionKey(keyValue);
            }

            @Override
            public void onGetBlindModeStatus(byte keyStatus) {
                notifyBlindModeStatus(keyStatus);
            }

            @Override
            public void transformBytes(byte[] data) {
                // The message type is the first two bytes read big-endian, e.g. 0xCB then 0x00
                // gives 0xCB00; payload starts at index 4, bytes 2 and 3 are not read, and unknown
                // types are dropped.
                switch ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)){
                    case 0xCB00:
                        // x comes from bytes 4 to 7 and y from bytes 8 to 11.
                        CtKMS2Callback.this.onSwipePINPad(readInt(data, 4),readInt(data, 8));
                        break;
                    case 0xCB01:
                        CtKMS2Callback.this.onNonOperation(data[4]);
                        break;
                    default:
                }
            }
            
            // Reads a big-endian 32-bit integer starting at index i
            private int readInt(byte[] source, int i) {
                return (source[i+3] & 0xFF)  | ((source[i+2] & 0xFF) << 8) |
                        ((source[i+1] & 0xFF) << 16) | ((source[i] & 0xFF) << 24);

            }
        };
    }
    
    /**
     * Plays a 100 ms tone, then releases the generator on the main looper 100 ms later; the next
     * beep creates a new one. Any failure is swallowed, so the digit notification already sent is
     * unaffected. Binder threads and the main looper share the generator under this object's lock.
     */
    private synchronized void playBeep(){
        try{
            if(toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, 100);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Same lock as playBeep, so a release cannot run between a concurrent beep's
                    // null check and its startTone.
                    synchronized(CtKMS2Callback.this){
                    if(toneGenerator != null){
                        toneGenerator.release();
                        toneGenerator = null;
                    }
                    }
                }
            }, 100);

        }catch (Exception ignore) { }
    }
    
}
