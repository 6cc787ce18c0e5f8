package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsBroadcastReceiver extends BroadcastReceiver
{
	private static final String SMS_ACTION 				= "android.provider.Telephony.SMS_RECEIVED";
	private static final String SMS_TEMPLATE_PREFIX 	= "//F1";
	private static final String SMS_TEMPLATE_PREFIX2 	= "TYPE=";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String msg = getSasSms(intent.getExtras());
		if (null == msg)
		{
			Log.v("sms","received SMS is not '" + SMS_TEMPLATE_PREFIX + "' sms!");
		}
		else
		{
			abortBroadcast();
			Intent i = new Intent("com.torsavio.android.sync.rpc.ISyncManager");
			i.putExtra("smsPayload", msg);
			i.putExtra("smsOriginator", "SAS");
			i.putExtra( "action", "sp/broadcast/sms" );
			i.setPackage(context.getPackageName());
			context.startService( i );
		}
	}

	private String getSasSms(final Bundle bundle)
	{
		String ret = null;
		
		try 
		{
			if (null != bundle && bundle.containsKey("pdus") )
			{
				Object pdus[] 		= (Object[]) bundle.get("pdus");
				Object sms;
				for (int x = 0; x < pdus.length; x++) 
				{
					sms = pdus[x];
					SmsMessage msg = SmsMessage.createFromPdu((byte[]) sms);
					if ( msg.getMessageBody().startsWith( SMS_TEMPLATE_PREFIX ) || 
						 msg.getMessageBody().contains( SMS_TEMPLATE_PREFIX2 )) // Accept either prefix
					{
						return msg.getMessageBody();
					}
				}
			}
			if ( null != bundle && bundle.containsKey("parameters") ) 
			{
				ret = bundle.getString("parameters");
			} 	
			else
			{
				System.out.println("-----------SMS msg does not have parameters");
			}
		}
		catch (Exception e)
		{
		} 
		
		return ret;
	}
	
}
