/*
 * Starts LocalService whenever this receiver gets a broadcast, whatever action the intent carries.
 */
package com.draviria.ledbarxm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceive extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context, LocalService.class);
        context.startService(myIntent);
	}

}
