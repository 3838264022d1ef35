package CTOS;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;

/**
 * Builds the offline PIN entry commands for the swipe pad, the virtual pad and the keyboard, and
 * sends them while holding the shared CtKMS2Object busy flag. Settings stay on the object between calls
 * and are read only when a command is built.
 */
public class CtKMS2OfflinePIN extends CtKMS2Object {
	/**
	 * Clear method: clear one PIN digit.
	 */
	public static final byte PIN_CLEAR_METHOD_ONE_PIN = 0x00;
	
	/**
	 * Clear method: clear all PIN digits.
	 */	
	public static final byte PIN_CLEAR_METHOD_ALL_PIN = 0x01;
	
	/**
	 * Tap behavior: react on key touch.
	 */	
	public static final byte PIN_TAP_BEHAVIOR_TOUCH = 0x00;
	
	/**
	 * Tap behavior: react on key release.
	 */
	public static final byte PIN_TAP_BEHAVIOR_RELEASE = 0x01;
	
	/**
	 *  PIN max length (digits).
	 */
	private byte  pinMaxLength = 0;
	
	/**
	 * PIN length minimum (digits).
	 */
	private byte  pinMinLength = 0;
	
	/**
	 * Null PIN setting.
	 */
	private byte nullPin = 0;
	
	/**
	 * Timeout for PIN entry.
	 */
	private int timeout = 0;
	
	/**
	 * PIN clear method.
	 */
	private byte clearPin = 0;
	
	/**
	 * Key tap behavior.
	 */
	private byte tapBehavior = 0;

	/**
	 * Timeout for first key entry.
	 */
	private int firstKeyEntryTimeout = 0;
	
	/**
	 * Timeout without key operation.
	 */
	private int nonOperationTimeout = 0;
	
	/**
	 * Lock used while adding the PIN pad layout on the UI thread.
	 */
	private static Object uiLock = new Object();

	/**
	 * Set up PIN length.
	 * 
	 * @param pinDigitMaxLength PIN max length (digits).
	 * @param pinDigitMinLength PIN min length (digits).
	 * 
	 */
	final public void setPinInfo (byte pinDigitMaxLength, byte pinDigitMinLength)
	{
		// Stored without checks. Each value is later sent as a single byte.
		this.pinMaxLength = pinDigitMaxLength;
		this.pinMinLength = pinDigitMinLength;
	}
	
	/**
	 * Set null PIN handling and timeouts.
	 * 
	 * @param nullPIN Null PIN setting.
	 * @param timeout Timeout for PIN entry.
	 * @param firstKeyEntryTimeout Timeout for first key entry.
	 * 
	 */
	final public void setPinControl(byte nullPIN,int timeout,int firstKeyEntryTimeout) { 
		// This overload leaves clearPin and nonOperationTimeout at their earlier values, which are
		// still sent in the tail bytes.
		this.nullPin = nullPIN;
		this.timeout = timeout;
		this.firstKeyEntryTimeout = firstKeyEntryTimeout;
	}
	
	/**
	 * Set null PIN handling and timeouts.
	 * 
	 * @param nullPIN Null PIN setting.
	 * @param timeout Timeout for PIN entry.
	 * @param firstKeyEntryTimeout Timeout for first key entry.
	 * @param nonOperationTimeout Timeout without key operation.
	 * 
	 */	
	final public void setPinControl(byte nullPIN,int timeout,int firstKeyEntryTimeout, int nonOperationTimeout) { 
		// clearPin keeps its earlier value.
		this.nullPin = nullPIN;
		this.timeout = timeout;
		this.firstKeyEntryTimeout = firstKeyEntryTimeout;
		this.nonOperationTimeout = nonOperationTimeout;		
	}
	
	/**
	 * Set null PIN handling, PIN clear method and timeouts.
	 * 
	 * @param nullPIN Null PIN setting.
	 * @param clearPIN PIN_CLEAR_METHOD_ONE_PIN or PIN_CLEAR_METHOD_ALL_PIN.
	 * @param timeout Timeout for PIN entry.
	 * @param firstKeyEntryTimeout Timeout for first key entry.
	 * @param nonOperationTimeout Timeout without key operation.
	 * 
	 */	
	final public void setPinControl(byte nullPIN,byte clearPIN,int timeout,int firstKeyEntryTimeout, int nonOperationTimeout) { 
		this.nullPin = nullPIN;
		this.clearPin = clearPIN;
		this.timeout = timeout;
		this.firstKeyEntryTimeout = firstKeyEntryTimeout;
		this.nonOperationTimeout = nonOperationTimeout;				
	}	
	
	/**
	 * Set key tap behavior.
	 * 
	 * @param method PIN_TAP_BEHAVIOR_TOUCH or PIN_TAP_BEHAVIOR_RELEASE.
	 */	
	final public void setTapbehavior (byte method){
		this.tapBehavior = method;
	}

	/**
	 * Register a callback.
	 * 
	 * @param callback The callback to register.
	 */	
    final public void setCallback(CtKMS2Callback callback)
    {
        super.registerLegacyCallback(callback);  
    }
	
	private byte[] buildTailBytes() 
	{
		// Every command ends with this tail: 4 bytes of nonOperationTimeout, then clearPin, then
		// tapBehavior. The size 6 holds only while intToBytes yields 4 bytes.
		ByteBuffer buff = ByteBuffer.allocate(6);
		buff.put(intToBytes(nonOperationTimeout));
		buff.put(clearPin);
		buff.put(tapBehavior);
		
		return buff.array();
	}		

	// handle screen swipe PIN pad
	
	private byte[] buildSwipeCommand(int swipeMode, int triggerX, int triggerY, int screenWidth, int screenHeight, 
			int initialX, int keyWidth, int keyHeight, int clickWait, int clickDelay, int doubleClickTime) throws CtKMS2Exception 
	{		
		// 35 = 2 header + 2 length bytes + 4 + 4 timeouts + 1 null PIN + 11 pad values of two
		// bytes each.
		ByteBuffer buff = ByteBuffer.allocate(35);
		buff.put(shortToBytes(0xff12)); // command header
		buff.put(pinMaxLength);
		buff.put(pinMinLength);
		buff.put(intToBytes(timeout));
		buff.put(intToBytes(firstKeyEntryTimeout));
	    buff.put(nullPin);
		buff.put(shortToBytes(swipeMode));
		buff.put(shortToBytes(triggerX));
		buff.put(shortToBytes(triggerY));
		buff.put(shortToBytes(screenWidth));
		buff.put(shortToBytes(screenHeight));
		buff.put(shortToBytes(initialX));
		buff.put(shortToBytes(keyWidth));
		buff.put(shortToBytes(keyHeight));
		buff.put(shortToBytes(clickWait));
		buff.put(shortToBytes(clickDelay));
		buff.put(shortToBytes(doubleClickTime));

		return buff.array();
	}	
	
	
	/**
	 * Start swiping PIN and pass auxiliary parameters in CtKMS2SwipePINPad object.
	 * 
	 * @param pinPad Provides the pad layout, position and touch timing parameters.
	 * 
	 */	
    public final void startSwipePin(CtKMS2SwipePINPad pinPad) throws CtKMS2Exception
    {
        // Checked before the busy wait, so a keyboard device fails at once.
        if (keyboardEnabled) {
            CtKMS2Object.setBusy(false);
            throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "This device cannot use startSwipePin");
        }
        // Waits for any running command, then claims the busy flag. signalReady below runs on both
        // success and failure.
        CtKMS2Object.waitWhileBusy();
        CtKMS2Object.setBusy(true);
    	
    	byte[] p1 = buildSwipeCommand(pinPad.swipeMode, pinPad.triggerX, pinPad.triggerY, 
    			pinPad.screenWidth, pinPad.screenHeight, pinPad.initialX, pinPad.keyWidth, pinPad.keyHeight, 
    			pinPad.clickWait, pinPad.clickDelay, pinPad.doubleClickTime);
    	
    	byte[] p2 = buildTailBytes();		
    	
    	// 35 + 6 = 41 bytes.
    	ByteBuffer buff = ByteBuffer.allocate(p1.length + p2.length);
    	buff.put(p1);
    	buff.put(p2);
    	
    	int mResultCode = 0;
    	String mResultDesc = "";		
    	
    	// show the pad first in static mode
    	
    	if(pinPad.swipeMode == CtKMS2SwipePINPad.SWIPE_MODE_STATIC)
    	{
    		// In floating mode the pad is not shown here.
    		pinPad.showPINPad(pinPad.showX,pinPad.showY);
    	}
    	
    	// The error is held rather than rethrown, so signalReady and the view removal always run
    	// first.
    	try
    	{
        	super.send(buff.array());
    	}		
		catch(CtKMS2Exception err) 
		{
			mResultCode = err.getErrorCode();
			mResultDesc = err.getMessage();
		}
    	
   		CtKMS2Object.signalReady();    	
    	
    	// remove the pad views
    	pinPad.removeKeypadLayout();
		
    	if (mResultCode!=0)	
		{
    		throw new CtKMS2Exception(mResultCode, mResultDesc);
		}		
    }

	// handle virtual PIN pad
	// Build touch coordinates for Virtual Pad
    
	private byte[] buildVirtualCommand(byte kv[], int[] [] kp) throws CtKMS2Exception 	{		

		// The header is 13 bytes (the 11 here plus the 2 at the end). After it come one value byte
		// and four two-byte coordinates per key. For 16 keys with 4 coordinates: 11 + 16 + 16*8 +
		// 2 = 157.
		int lenx = 11 + kv.length + ( kp.length * (kp[0].length * 2) ) + 2;
		
		ByteBuffer buff = ByteBuffer.allocate(lenx);
		buff.put(shortToBytes(0xff13)); // command header
		buff.put(pinMaxLength);
		buff.put(pinMinLength);
		buff.put(intToBytes(timeout));
		buff.put(intToBytes(firstKeyEntryTimeout));
	    buff.put(nullPin);
	    
	    // build screen coordinate
	    
	    for(int i=0;i < 16 ;i++)
	    {
	    	buff.put( kv[i] );
	    	
	    	for(int j=0;j < 4 ;j++)
	    	{
	    		buff.put( shortToBytes(kp[i][j] ) );
	    	}
	    }
	    
	    return buff.array();
	}	

	
    /**
     * Launch Virtual PINPad and ask the user to enter PIN. 
	 * @param pinPad Provides the pad layout and key positions.
     */	
    public final void startVirtualPin(CtKMS2VirtualPINPad pinPad) throws CtKMS2Exception
    {
        // This overload never waits for the busy flag. The public overloads below claim it before
        // calling here.
        if (keyboardEnabled) {
            CtKMS2Object.setBusy(false);
            throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "This device cannot use Virtual PINPad");
        }        
       
        // 1000TR command: p1, four two-byte flags, then the tail. With 16 keys that is 157 + 8 + 6
        // = 171 bytes.
        if(CtKMS2Object.deviceName.equals("1000TR"))   // 1000TR PINPAD MODE    
		{
            byte kv[] = pinPad.getKeyValues();
            int kp[][] = pinPad.getKeyRects();

            byte[] p1 = buildVirtualCommand(kv, kp);

            byte[] p2 = buildTailBytes();
            ByteBuffer buff = ByteBuffer.allocate(p1.length + 2 + 2 + 2 + 2 + p2.length);

            int mResultCode = 0;
            String mResultDesc = "";

            buff.put(p1);		
            // PIN pad moving flag
            buff.put(shortToBytes(CtKMS2System.getPINPADMoving().equals("false")? 0:1));
            // PIN scrambling flag
            buff.put(shortToBytes(CtKMS2System.getPINScrambling().equals("false")? 0:1));

            buff.put(shortToBytes(0));
            buff.put(shortToBytes(0xA0));
            buff.put(p2);		

            try
            {
                super.send(buff.array());

            }		
            catch(CtKMS2Exception err)
            {
                mResultCode = err.getErrorCode();
                mResultDesc = err.getMessage();
            }

            CtKMS2Object.signalReady();		

            if (mResultCode!=0)	
            {    		
                throw new CtKMS2Exception(mResultCode, mResultDesc);
            }
            return;
		}       
        
     // lock screen orientation
       
        pinPad.lockScreenOrientation();

        byte kv[] = pinPad.getKeyValues();
        int kp[][] = pinPad.getKeyRects();

    	byte[] p1 = buildVirtualCommand(kv, kp);
    	byte[] p2 = buildTailBytes();		
    	
    	ByteBuffer buff = ByteBuffer.allocate(p1.length + p2.length);
    	
    	int mResultCode = 0;
    	String mResultDesc = "";		
		
    	buff.put(p1);
    	buff.put(p2);
    	
		try
    	{        	
        	super.send(buff.array());

    	}		
		catch(CtKMS2Exception err) 
		{
			mResultCode = err.getErrorCode();
			mResultDesc = err.getMessage();
		}
		
   		// Views are released after signalReady and before the held error is rethrown.
   		CtKMS2Object.signalReady();		
		
		//release screen orientation and views
		
		pinPad.releaseViews();
		
		
    	if (mResultCode!=0)	
		{    		
			throw new CtKMS2Exception(mResultCode, mResultDesc);
		}
    }
	

    /**
     * Add virtual PINPad view in user activity, and ask the user to enter PIN.  
     * 
     * @param activity Keyboard pad will open in this activity surface.
     * @param inlayout  It's used to arrange keyboard pad in target layout.
     */
    public final void startVirtualPin(Activity activity, RelativeLayout inlayout) throws CtKMS2Exception
    {
        // Claims the busy flag before the pad is created, since the pad overload does not.
        CtKMS2Object.waitWhileBusy();
        CtKMS2Object.setBusy(true);
        
        startVirtualPin(new CtKMS2VirtualPINPad(activity, inlayout));
        
    }    
    
    
    /**
     * Add virtual PINPad view in user activity, and ask the user to enter PIN.  
     * 
     * @param inlayout  It's used to arrange keyboard pad in target layout.
     */
    public final void startVirtualPin(RelativeLayout inlayout) throws CtKMS2Exception
    {
        CtKMS2Object.waitWhileBusy();
        CtKMS2Object.setBusy(true);
        
        startVirtualPin(new CtKMS2VirtualPINPad(CtKMS2Object.getActivity(), inlayout));
        
    }
    
    
    /**
     * Add virtual PINPad view in user activity, and ask the user to enter PIN.  
     * 
     * @param activity Keyboard pad will open in this activity surface.
     * @param layoutID  It's used to arrange keyboard pad in target layout.
     */
	@Deprecated
    public final void startVirtualPin(Activity activity, int layoutID) throws CtKMS2Exception
    {
        CtKMS2Object.waitWhileBusy();
        CtKMS2Object.setBusy(true);
        
        RelativeLayout layout = (RelativeLayout) activity.findViewById(layoutID);
        startVirtualPin(new CtKMS2VirtualPINPad(activity, layout));
    } 
    
    
    /**
     * If user activity didn't present RelativeLayout, use this API to automatically add virtual PINPad view to current activity. 
     */
    public final void startVirtualPin() throws CtKMS2Exception
    {
        // Adds an empty RelativeLayout to the activity's content view on the UI thread, then
        // starts entry in it. Must not be called on the UI thread: there runOnUiThread runs the
        // runnable at once, the notify comes before the wait, and the wait never ends.
        final Activity activity = CtKMS2Object.getActivity();
        
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content); 
        
        final RelativeLayout layout = new RelativeLayout(activity);
        
        Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized(uiLock){	
					rootView.addView(layout);
					try {
						uiLock.notify();					
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}
		};
    	
		// post while holding the lock so the notify cannot happen before the wait
		synchronized(uiLock) {
			try {
				activity.runOnUiThread(runnable); 
				uiLock.wait();
            } catch (Exception e) {
            	// If the wait is interrupted, the error is only logged and PIN entry still starts.
            	CtKMS2Log.e("CtKMS2OfflinePIN", e.toString());
            }
		}
        // Unlike this method, that overload claims the busy flag.
        startVirtualPin(activity, layout);
    }    
    
    // keyboard PIN entry command
    
    private byte[] buildKeyboardCommand() throws CtKMS2Exception 	
    {
    	// 13 = 2 header + 2 length bytes + 4 + 4 timeouts + 1 null PIN.
    	ByteBuffer buff = ByteBuffer.allocate(13);
		buff.put(shortToBytes(0xff14)); // command header
		buff.put(pinMaxLength);
		buff.put(pinMinLength);
		buff.put(intToBytes(timeout));
		buff.put(intToBytes(firstKeyEntryTimeout));
	    buff.put(nullPin);
	    return buff.array();
	}	
    

	/**
	 * Keyboard devices only. The command is the 13-byte keyboard header, a zero two-byte field,
	 * then the 6-byte tail, 21 bytes in all.
	 */
	public final void getPinFromKbd() throws CtKMS2Exception
	  {
        if (!keyboardEnabled) {
            CtKMS2Object.setBusy(false);
            throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "This device cannot use KeyBoard");
        }
        CtKMS2Object.waitWhileBusy();
        CtKMS2Object.setBusy(true);
        
		int mResultCode = 0;
		String mResultDesc = "";

	    byte[] p1 = buildKeyboardCommand();
	    byte[] p2 = buildTailBytes();

	    ByteBuffer buff = ByteBuffer.allocate(2+p1.length + p2.length);						
	    buff.put(p1);

	    // for get pinFromKBD only. 
	    buff.put(shortToBytes(0x00));	

	    buff.put(p2);

	    try
	    {
	      super.send(buff.array());
	    }
	    catch(CtKMS2Exception err)
	    {
	      mResultCode = err.getErrorCode();
	      mResultDesc = err.getMessage();
	    }

	    CtKMS2Object.signalReady();
	    if (mResultCode!=0)
	    {
	      throw new CtKMS2Exception(mResultCode, mResultDesc);
	    }

	  }
}
