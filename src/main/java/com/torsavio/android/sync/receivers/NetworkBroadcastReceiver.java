package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class NetworkBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
		if (TelephonyManager.DATA_CONNECTED == tm.getDataState())
		{
			Intent i = new Intent("com.torsavio.android.sync.rpc.ISyncManager");
			i.putExtra("action", "sp/broadcast/network");
			i.setPackage(context.getPackageName());
			context.startService( i );
		}
	}
}
