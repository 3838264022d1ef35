package CTOS;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Draws a 3 by 4 swipe PIN pad in the host activity. It holds the geometry and timing values that
 * CtKMS2OfflinePIN sends.
 */
public class CtKMS2SwipePINPad extends ActivityLayoutBase {
	
	/**
	 * Set by the constructor; removeKeypadLayout sets it to null.
	 */
	private Activity hostActivity = null;
	private volatile RelativeLayout pinLayout = null;
	private boolean padShown = false;
	private Typeface keyTypeface = Typeface.SANS_SERIF;
	private int keyTypefaceStyle = Typeface.BOLD;
	
	public static int SWIPE_MODE_STATIC = 0x01;
	public static int SWIPE_MODE_FLOATING = 0x02;
	
	protected int showX = 0;
	protected int showY = 0;
	protected int extraOffsetY = 0;
	
	private void initScreenMetrics()
	{
		DisplayMetrics d = new DisplayMetrics();
		hostActivity.getWindowManager().getDefaultDisplay().getRealMetrics(d);
		
		int w = d.widthPixels;
		int h = d.heightPixels;

		screenWidth = w; // screen width
		screenHeight = h; // screen height

		CtKMS2Log.d("CtKMS2SwipePINPad", String.format("width = %d height = %d", w, h));

		// Keys are square, a third of the screen width: 1080 wide gives 360 by 360.
		keyWidth = w / 3;
		keyHeight = w / 3;
		
		initialX = 0; // initial x
		clickWait = 1500; // click wait
		clickDelay = 250; // click delay 
		doubleClickTime = 400;  // double click time
		swipeMode = SWIPE_MODE_FLOATING;
		
		// update click center
		computePadPosition();
	}
	
	private void computePadPosition()
	{
		// one key width left of center, four key heights above the bottom
		showX = screenWidth/2 - keyWidth/2 + keyWidth * -1;
		// For 1080 by 1920 with 360-pixel keys: showX = 540 - 180 - 360 = 0 and showY = 1920 -
		// 1080 - 360 = 480, so the four rows end at the screen bottom. triggerX = 540, triggerY =
		// 480 + 360 + 180 = 1020.
		showY = screenHeight-keyHeight*3 + keyHeight * -1 + extraOffsetY;
		
		// trigger offset x,y should be the center of floating pinpad
		triggerX = screenWidth / 2;
		triggerY = showY + keyHeight + keyHeight/2;		
	}
	
	
	private void setShowPosition(int x, int y)
	{
		// extraOffsetY is not applied to an explicit position.
		showX = x;
		showY = y;
		// trigger offset x,y should be the center of floating pinpad
		triggerX = showX + keyWidth + keyWidth/2;
		triggerY = showY + keyHeight + keyHeight/2;
	}
	
    /**
     * Initial CtKMS2SwipePINPad object.
     * An empty layout is added to the current activity when the object is created, so the PINPad can be shown at a fixed coordinate.
     */
	
	public CtKMS2SwipePINPad() throws CtKMS2Exception
	{
		Activity context = ActivityLayoutBase.getActivity();
		ViewGroup rootView = (ViewGroup) context.findViewById(android.R.id.content); 
		RelativeLayout layout = new RelativeLayout(context);
    	Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// this is the Runnable itself, the same object the constructor waits on below.
				synchronized(this){	
					rootView.addView(layout);
					try {
						notify();
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}
		};
        // Must not be called on the UI thread: there the runnable runs at once, notify comes
        // before wait, and the wait never returns.
        synchronized(runnable) {
            try {
                context.runOnUiThread(runnable);
                runnable.wait();
            } catch (Exception e) {
            	CtKMS2Log.e("CtKMS2SwipePINPad", e.toString());
            }
        }
        // Set before initScreenMetrics, which reads the display through hostActivity.
        hostActivity = context;
        pinLayout = layout;	// this is an empty layout
        padShown = false;		
        initScreenMetrics(); // obtain screen width and height
	}
	
	
	public void setMode(int mode)
	{
		swipeMode = mode;
	}
	
	
	public void setPINPad(int keyWidth, int keyHeight)
	{
		this.keyWidth = keyWidth;
		this.keyHeight = keyHeight;
		// Position and trigger are recomputed from the new key size.
		computePadPosition();
	}	
	
	
	public void setPINPad(int keyWidth, int keyHeight, int showX, int showY)
	{
		this.keyWidth = keyWidth;
		this.keyHeight = keyHeight;
		setShowPosition(showX, showY);
	}
	
	
	public void setControl(int clickWait, int clickDelay, int doubleClickTime)
	{
		this.clickWait = clickWait; 
		this.clickDelay = clickDelay;
		this.doubleClickTime = doubleClickTime; 		
	}

	
	/**
	 * Set key typeface.
	 * @param tf typeface for each key
	 * @param style typefaceStyle, Typeface.NORMAL, Typeface.BOLD...
	 */	
	public void setTypeface(Typeface tf, int style)
	{
		this.keyTypeface = tf;
		this.keyTypefaceStyle = style;
	}
	
	
	/**
	 * Set key typeface.
	 * @param tf typeface for each key
	 */	
	public void setTypeface(Typeface tf)
	{
		this.keyTypeface = tf;
	}	
	
	
	@Override
	protected void showLayout(Activity context, RelativeLayout layout) 
	{
		String[] keySeq = {"1","2","3","4","5","6","7","8","9","✗","0","✓"};
		final TableLayout table = new TableLayout(context);
	    final TableRow[] row = new TableRow[4];
	    final TextView[] key = new TextView[4*4];	    
	    TableRow.LayoutParams lp = new TableRow.LayoutParams(
	    		TableRow.LayoutParams.WRAP_CONTENT,
	    		TableRow.LayoutParams.WRAP_CONTENT);
	    

	    for(int i=0;i<key.length;i++)
	    {
	    	key[i] = new TextView(context);
	    	key[i].setSingleLine(true);
	    }
	    
		lp.setMargins(0, 0, 0, 0); // BUTTON MARGIN
		
		// setup key background style
		
		int radius = 5; // button radius

		for (int i=0;i<keySeq.length;i++)
		{
			GradientDrawable gdDefault = new GradientDrawable();
			
			int strokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 0.5f,context.getResources().getDisplayMetrics());
			gdDefault.setStroke(strokeWidth, Color.WHITE);
			
			gdDefault.setShape(GradientDrawable.RECTANGLE);
			gdDefault.setCornerRadius(radius);

			key[i].setLayoutParams(lp);
			key[i].setGravity(Gravity.CENTER);
		
			key[i].setHeight(keyHeight);
			key[i].setWidth(keyWidth);
			key[i].setTextColor(Color.WHITE);
			key[i].setTextSize(TypedValue.COMPLEX_UNIT_PT, 20f);
			
			key[i].setTypeface(this.keyTypeface, this.keyTypefaceStyle);
		
			if (keySeq[i].equals("✓")) {
				gdDefault.setColor(Color.rgb(56, 87, 26));
				key[i].setBackground(gdDefault);
			}
			else if(keySeq[i].equals("✗")){
				gdDefault.setColor(Color.rgb(181, 26, 0));
				key[i].setBackground(gdDefault);
			}
			else{		
				gdDefault.setColor(Color.BLACK);
				key[i].setBackground(gdDefault);					
			}		
			key[i].setText(keySeq[i]);
		}
		// Old children are removed first, so a repeated call does not stack tables.
		layout.removeAllViews();
		
		// initialize table rows and add items to table
		
		for(int i=0;i<4;i++) 
		{ 
			row[i] = new TableRow(context);
			row[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			for(int j=0;j<3;j++){
				// Rows are 1 2 3, 4 5 6, 7 8 9, ✗ 0 ✓. Only the first 12 TextViews are placed.
				row[i].addView(key[i*3+j]);
			}	      
	    	table.addView(row[i]);
		}		
	    layout.addView(table);
    }
	
	/**
	 * Show the PINPad at the given position and wait until the UI thread has done it.
	 */
	public void showPINPad(final int x,final int y) 
	{
    	Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized(this){
					// Keys are built only on the first call. Later calls just move and re-show the
					// layout, so key size or typeface changes made after that are not drawn.
					if (!padShown) {	

						pinLayout.setX(x);	
						pinLayout.setY(y);
						showLayout(hostActivity, pinLayout);
						padShown = true;
					
					}else{
					
						pinLayout.setX(x);	
						pinLayout.setY(y);
						pinLayout.setVisibility(View.VISIBLE);
					
					}
					
					try {
						notify();
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}
		};
        synchronized(runnable) {
            try {
                hostActivity.runOnUiThread(runnable);
                runnable.wait();
            } catch (Exception e) {
            	CtKMS2Log.e("CtKMS2SwipePINPad", e.toString());
            }
        }
		
	}
	
	@Override
	protected void hideLayout(Activity context, RelativeLayout layout) {
    	if(layout.getVisibility() == View.VISIBLE)
    		layout.setVisibility(View.GONE);
	}
	
	
	/**
	 * Hide the PINPad.
	 */
	public void removePINPad()
	{
		// Hides without removing, on the UI thread; a later showPINPad shows it again.
		final RelativeLayout layout = pinLayout;
		hostActivity.runOnUiThread(new Runnable() {
			public void run() {
				hideLayout(hostActivity, layout);
			}
		});
    }	

	
	// used internal, to delete all views
	
	protected void removeKeypadLayout()
	{
		//try to make sure that we destroyed all views ...
		
		CtKMS2Log.d("CtKMS2SwipePINPad", "removeAllView Start");

		try{
			
			hostActivity.runOnUiThread(new Runnable() { 
	 		    public void run() {
	 		    	try{
	 		    		
	 		    		CtKMS2Log.d("CtKMS2SwipePINPad", "ctLayout Start");
	 		    		if(pinLayout != null){
	 		    			pinLayout.removeAllViews();
	 		    			pinLayout = null;
	 		    		}
	 		    	
	 		    	}
	 		    	catch (Exception e) {
	 		    		
	 		    		CtKMS2Log.e("CtKMS2SwipePINPad", e.toString());
	 		    		pinLayout = null;
	 		    		
	 				}
	 		    }
	 		});
		
		}
		
		catch (Exception e) {
    		
    		CtKMS2Log.e("CtKMS2SwipePINPad", e.toString());
    		pinLayout = null;
    		
		}
		
		
		// Polls every 10 ms until the UI thread has cleared pinLayout. A failed post clears it
		// above, so the loop still ends.
		while((pinLayout != null)){ 
			CtKMS2Log.d("CtKMS2SwipePINPad", "waiting removeAllView...");
			try {Thread.sleep(10);} catch (InterruptedException e) {} 
	    }
		
		// After this the object cannot show a pad again, since hostActivity and pinLayout are both
		// null.
		hostActivity = null;
		
		CtKMS2Log.d("CtKMS2SwipePINPad", "removeAllView end");
		
	}
}
