/*
 * Persists a notification schedule received by broadcast and, after the device boots, rewrites the
 * stored delays and restarts NotificationService. The schedule is a semicolon-separated string: a
 * record count followed by 14 fields per record, where the first field parses as an int id and the
 * second as a delay in seconds. onReceive stores well-formed data and className in the default
 * shared preferences. On BOOT_COMPLETED the stored string goes through updateData; a filtered copy
 * is saved, and the updated string is sent to the service.
 */
package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

public class MyRebootReceiver extends BroadcastReceiver {

	/**
	 * Set at the start of each onReceive; restartNotificationService uses it to build and start
	 * the service intent.
	 */
	public Context context;

	@Override
	public void onReceive(Context ncontext, Intent intent) {

		context = ncontext;

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Storing runs before the boot check, so a boot intent carrying valid data restarts from
		// that new data.
		if (ifReciverRealData(intent))
			storeNotificationData(intent, sharedPrefs);

		if (ifDeviceReboot(intent))
			restartNotificationService(sharedPrefs);

	}

	private void restartNotificationService(SharedPreferences sharedPrefs) {
		// An empty stored string means no schedule was stored, and there is nothing to restart.
		if (sharedPrefs.getString("data", "").isEmpty())
			return;

		// A missing RebootTime reads as 0, so the elapsed time becomes the full epoch milliseconds
		// and updateData turns nearly every delay into 0.
		long lastTimePoint = sharedPrefs.getLong("RebootTime", 0);

		String data = updateData(sharedPrefs.getString("data", ""), lastTimePoint);

		Editor editor = sharedPrefs.edit();
		editor.remove("TimePoint");
		// The stored copy drops records whose delay reached 0, while the service still receives
		// the full updated list.
		editor.putLong("TimePoint", System.currentTimeMillis());
		editor.putString("data", saveWithoutZeroTimeNotifications(data));
		
		editor.commit();

		// START HERE SERVICE IF THERE IS NOTIFICATION DATA
		if(ifnewData(data)) {
			Intent nintent = new Intent(context, NotificationService.class);
			nintent.putExtra("data", data);
			nintent.putExtra("className", sharedPrefs.getString("className", ""));
			context.startService(nintent);
		}
		
	}

	private boolean ifnewData(String data) {
		return data != null;
	}

	private String saveWithoutZeroTimeNotifications(String adata) {
		String[] split = adata.split(";");

		// Example: count 2 with delays 0 and 45 keeps only the second record and returns "1;" plus
		// its 14 fields; if no delay is positive the result is null.
		int numOfNotification = Integer.parseInt(split[0]);

		int paramCount = 14;
		
		String data = "";
		
		int counter = 0;
		for (int i = 1, index = 0; index < numOfNotification; index++, i = i + paramCount) {

			// IF HAVE TIME TO SHOW NOTIFICATION
			if(Long.parseLong(split[i + 1]) > 0)
			{
				data += split[i] + ";";
				data += split[i + 1] + ";";
				data += split[i + 2] + ";";
				data += split[i + 3] + ";";
				data += split[i + 4] + ";";
				data += split[i + 5] + ";";
				data += split[i + 6] + ";";
				data += split[i + 7] + ";";
				data += split[i + 8] + ";";
				data += split[i + 9] + ";";
				data += split[i + 10] + ";";
				data += split[i + 11] + ";";
				data += split[i + 12] + ";";
				data += split[i + 13] + ";";
				
				//increase number of notification
				counter++;
			}
		}

		return counter == 0 ? null : Integer.toString(counter) + ";" + data;
	}

	private boolean ifDeviceReboot(Intent intent) {
		return intent.getAction().equals("android.intent.action.BOOT_COMPLETED");
	}

	private void storeNotificationData(Intent intent, SharedPreferences sharedPrefs) {

		Editor e = sharedPrefs.edit();
		e.putString("data", intent.getStringExtra("data"));
		e.putString("className", intent.getStringExtra("className"));
		e.commit();
	}

	private boolean ifReciverRealData(Intent intent) {
		String data = intent.getStringExtra("data");
		return data != null && isWellFormed(data);
	}

	/**
	 * Rejects a negative count or fewer than count*14 fields after it; integer division lets extra
	 * fields pass. String.split drops trailing empty strings, so a record ending in empty fields
	 * fails. Only the first two fields of each record are parsed.
	 */
	private boolean isWellFormed(String adata) {
		int paramCount = 14;
		String[] split = adata.split(";");
		// Happens when the string holds only semicolons, such as ";;;".
		if (split.length == 0)
			return false;
		try {
			int numOfNotification = Integer.parseInt(split[0]);
			if (numOfNotification < 0 || (split.length - 1) / paramCount < numOfNotification)
				return false;
			for (int i = 1, index = 0; index < numOfNotification; index++, i = i + paramCount) {
				Integer.parseInt(split[i]);
				Long.parseLong(split[i + 1]);
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds the string with each delay reduced by the whole seconds elapsed since RebootTime,
	 * or set to 0 once that time has passed; other fields are copied unchanged.
	 */
	private String updateData(String adata, long timeReboot) {

		int paramCount = 14;

		String[] split = adata.split(";");

		int numOfNotification = Integer.parseInt(split[0]);

		String data = "";
	
		int counter = 0;
		for (int i = 1; counter < numOfNotification; counter++, i = i + paramCount) {
			data += split[i] + ";";

			if (ShouldBeShownAfterReboot(timeReboot, split[i + 1])) {
				data += Long.toString(0) + ";";
			} else {
				// Example: RebootTime 30,000 ms ago and delay 100 gives 100 - 30 = 70; a delay of
				// 20 is below the 30 s elapsed and becomes 0 in the other branch.
				long duration = Long.parseLong(split[i + 1]) - (System.currentTimeMillis() - timeReboot) / 1000;
				data += Long.toString(duration) + ";";

			}

			data += split[i + 2] + ";";
			data += split[i + 3] + ";";
			data += split[i + 4] + ";";
			data += split[i + 5] + ";";
			data += split[i + 6] + ";";
			data += split[i + 7] + ";";
			data += split[i + 8] + ";";
			data += split[i + 9] + ";";
			data += split[i + 10] + ";";
			data += split[i + 11] + ";";
			data += split[i + 12] + ";";
			data += split[i + 13] + ";";
		}

		return Integer.toString(counter) + ";" + data;
	}

	/**
	 * True only when the elapsed milliseconds strictly exceed the delay times 1000; an exactly
	 * equal value goes to the subtraction branch, which also yields 0.
	 */
	private boolean ShouldBeShownAfterReboot(long timeReboot, String string) {

		return System.currentTimeMillis() - timeReboot > 1000 * Long.parseLong(string);
	}

}
