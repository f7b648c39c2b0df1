/*
 * Receives broadcasts but takes no action, as onReceive has an empty body.
 */
package com.mivorio.dev841869.app995612;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
