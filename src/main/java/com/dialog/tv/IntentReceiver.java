/*
 * Listens for package installs and removals and for clock or time-zone changes, forwarding each
 * kind to its own native callback, and can start a service by package and class name. The context
 * constructor registers this receiver twice, once per filter, since package broadcasts match only
 * a filter declaring the "package" data scheme. The no-argument constructor registers nothing and
 * leaves context null until a broadcast arrives.
 */
package com.dialog.tv;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class IntentReceiver extends BroadcastReceiver {
	private String TAG = "[intentreceiver-java]";
	private Context context;
	
	//Constructor
	public IntentReceiver(){
		Log.i(TAG, "IntentReceiver constructor with empty arguments");
	}
	
	public IntentReceiver(Context con){
		context = con;
		IntentFilter actionReceiver = new IntentFilter();
		actionReceiver.addAction(Intent.ACTION_PACKAGE_ADDED);
    	actionReceiver.addAction(Intent.ACTION_PACKAGE_REMOVED);
    	// Package broadcasts carry a package: URI in their data, so without this scheme they would
    	// not match.
    	actionReceiver.addDataScheme("package");
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Intent.ACTION_TIME_TICK);
    	filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    	filter.addAction(Intent.ACTION_TIME_CHANGED);
    	
        con.registerReceiver(this, actionReceiver);
    	con.registerReceiver(this, filter);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception below, such as a null action or a failing native callback, is caught and
		// only logged.
		try {
			// Keeping the delivering context lets launchApplication work after a broadcast even
			// when the no-argument constructor was used.
			this.context = context;
			String action = intent.getAction();
			
	
			if (action.equals(Intent.ACTION_PACKAGE_ADDED) ||
			    action.equals(Intent.ACTION_PACKAGE_REMOVED))
			{
				Log.i(TAG, "Received intent: " + action);
				this.onPackagesChanged();
			}

            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED))
            {
                Log.i(TAG, "Received intent: " + action);
                this.onTimeChanged();
            }
	    } catch (Exception e) {
	        Log.e(TAG, "Error while handling intent");
	    }
	}
	
	public void launchApplication(String packname, String classname)
	{
		Log.i(TAG, "Launching app: " + packname);
		
		Intent intent = new Intent();
		ComponentName comp = new ComponentName(packname, classname);
		intent.setComponent(comp);
		// Starts the named component as a service; context must come from the constructor or an
		// earlier broadcast, or this throws NullPointerException.
		context.startService(intent);
	}
	
	public native void onPackagesChanged();
    public native void  onTimeChanged();
}
