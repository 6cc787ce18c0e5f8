package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ("com.torsavio.android.sync.service.impl.handler.ALARM_RECEIVED".equals(intent.getAction()) ||
			Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			Intent i = new Intent("com.torsavio.android.sync.rpc.ISyncManager");
			i.putExtra("action", "sp/broadcast/alarm");
			i.setPackage(context.getPackageName());
			context.startService( i );
		}
	}
}
