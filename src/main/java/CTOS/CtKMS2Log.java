/*
 * Static helpers that write to Android's Log only while the shared debug flag set through setDebug
 * is on; d and e forward to logDebug and logError.
 */
package CTOS;

import android.util.Log;

public final class CtKMS2Log
{
  public static boolean debug = false;

  public static void setDebug(boolean debug1)
  {
	debug = debug1;
  }

  public static int d(String TAG, String msg)
  {
	return logDebug(TAG, msg);
  }

  public static int e(String TAG, String msg)
  {
	return logError(TAG, msg);
  }

  protected final static int logDebug(String TAG, String msg)
  {
	int retVal = 0;
	
	if(debug)
	{
	  if(msg.length() <= 4000)
	  {	  
	    retVal = Log.d(TAG, msg);
	  }
	  else
	  {
	    // Messages over 4000 characters go out in chunks tagged [i/divide]; for example, 9000
	    // characters gives divide 2 and chunks 0..3999, 4000..7999 and 8000..8999. The return
	    // value is that of the last Log call, or 0 when debug is off.
	    int divide = msg.length()/4000;
		for(int i=0;i<=divide;i++)
		{
          if((1+i)*4000 >= msg.length() )
		  {
            retVal = Log.d(TAG,"["+i+"/"+divide+"] "+msg.substring(i*4000));
		  }
		  else
		  {
			retVal = Log.d(TAG,"["+i+"/"+divide+"] "+msg.substring(i*4000,(1+i)*4000));
		  }
		}  
	  }
	}
    return retVal;
  }

  protected final static int logError(String TAG, String msg)
  {
	int retVal = 0;
	
	if(debug)
	{
	  if(msg.length() <= 4000)
	  {	  
	    retVal = Log.e(TAG, msg);
	  }
	  else
	  {
	    int divide = msg.length()/4000;
		for(int i=0;i<=divide;i++)
		{
          if((1+i)*4000 >= msg.length() )
		  {
            retVal = Log.e(TAG,"["+i+"/"+divide+"] "+msg.substring(i*4000));
		  }
		  else
		  {
			retVal = Log.e(TAG,"["+i+"/"+divide+"] "+msg.substring(i*4000,(1+i)*4000));
		  }
		}  
	  }
	}
    return retVal;
  }

}
