/*
 * On device shutdown, rewrites the stored "data" so it keeps only notifications whose delay has
 * not elapsed since "TimePoint", with each delay shortened by the elapsed seconds, and stamps
 * "RebootTime". The trimming rule matches the one in NotificationService, except that here a list
 * whose records have all elapsed yields "0;" rather than null.
 */
package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ShutdownReceiver extends BroadcastReceiver 
{

	public Context 	 	context;
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		this.context = context;
		if ( ifDeviceShutdown(intent))
		{
			SharedPreferences	prefs = PreferenceManager.getDefaultSharedPreferences(context);
			long	TimePoint = prefs.getLong("TimePoint",0);
			String																																	newData = updateData(prefs.getString("data", ""),TimePoint);
			SharedPreferences.Editor					editor = prefs.edit();
			// updateData returns null only when no data is stored; otherwise the stored data is
			// always replaced, even by "0;" when nothing is pending.
			if (ifnewData(newData))
			{
				editor.remove("data");
				editor.putString("data", newData);
			}
			editor.remove("RebootTime");
			// Stamped on every shutdown broadcast, whether or not any data was stored.
			editor.putLong("RebootTime",System.currentTimeMillis());
			editor.commit();
		}
	}

	private boolean ifnewData(String newData) 
	{
		return (newData != null);
	}

	private boolean ifDeviceShutdown(Intent intent) 
	{
		// Compares the action against ACTION_SHUTDOWN only; other broadcasts delivered here change
		// nothing.
		return (intent.getAction().equals(Intent.ACTION_SHUTDOWN));
	}

	private String updateData(String params, long timePoint) 
	{
		if (params.isEmpty())
			return (null);
		String[]															param = params.split(";");
		int															count = Integer.parseInt(param[0]);
		long															duration;	
		String																			returnData = "";
		// Per-record field count used to step from one record's start to the next.
		int 																			paramCount = 14;
		int																				counter = 0;

		for ( int	i = 0,  k = 1; i < count; i++, k+= paramCount)
		{
			int j = k;
			// A record with delay 60 and 45,900 ms since timePoint stays with delay 60 - 45 = 15
			// seconds; with 61,000 ms elapsed it is dropped.
			if ( System.currentTimeMillis() - timePoint  < (1000 * Long.parseLong(param[j+1])))
			{
				returnData += param[j++] + ";"; // notificationId
				duration = Long.parseLong(param[j++]) - ((System.currentTimeMillis() - timePoint) / 1000); // отсечение времени, прошедшего с момента TimePoint
				returnData += Long.toString(duration) + ";";  // delayInSeconds
				returnData += param[j++] + ";"; // tickerText
				returnData += param[j++] + ";"; // contentTitle
				returnData += param[j++] + ";"; // contentText
				returnData += param[j++] + ";"; // vibration
				returnData += param[j++] + ";"; // smallIcon
				returnData += param[j++] + ";"; // largeIcon
				returnData += param[j++] + ";"; // sound	
				returnData += param[j++] + ";"; // lights
				returnData += param[j++] + ";"; // ledARGB
				returnData += param[j++] + ";"; // ledOffMS
				returnData += param[j++] + ";"; // ledOnMS
				returnData += param[j++] + ";"; // color
				counter++;
			}
		}
		return (Integer.toString(counter) + ";" + returnData); 
	}	

}
