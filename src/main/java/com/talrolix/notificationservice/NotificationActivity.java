/*
 * Gives callers one place to start, stop and cancel scheduled notifications. createService starts
 * NotificationService with the schedule string and class name, and broadcasts the same extras to
 * MyRebootReceiver and ShutdownReceiver so they can keep their own copy. removeNotification
 * cancels a shown notification and strips its records from the schedule in default shared
 * preferences, using the count-plus-14-fields layout. Each public method stores its context
 * argument in a field before using it.
 */
package com.talrolix.notificationservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

public class NotificationActivity {
	/**
	 * Every construction replaces INSTANCE, so instance() returns the most recently built object.
	 */
	public NotificationActivity() {
		super();
		INSTANCE = this;
	}

	static NotificationActivity INSTANCE = null;
	Context context;


	static NotificationParams nParam;

	public static NotificationActivity instance() {
		if (INSTANCE == null)
			INSTANCE = new NotificationActivity();
		return INSTANCE;
	}

	public void createService(Context ctx, String notifications,String className) {

		context = ctx;
		Intent nintent = new Intent(context, NotificationService.class).putExtra("data", notifications);
		nintent.putExtra("className", className);
		
		context.startService(nintent);


		// Explicit broadcast to the receiver class; MyRebootReceiver stores data and className
		// only when the string passes its format check.
		Intent rebootReceiver = new Intent(context, MyRebootReceiver.class);
		rebootReceiver.putExtra("data", notifications);
		rebootReceiver.putExtra("className", className);
		rebootReceiver.setAction("com.talrolix.notificationservice.MyRebootReceiver");
		context.sendBroadcast(rebootReceiver);

		Intent shutdownReceiver = new Intent(context, ShutdownReceiver.class);
		shutdownReceiver.putExtra("data", notifications);
		shutdownReceiver.putExtra("className", className);
		shutdownReceiver.setAction("com.talrolix.notificationservice.ShutdownReceiver");
		context.sendBroadcast(shutdownReceiver);
		
	}

	public void destroyService(Context ctx) {

		context = ctx;
		context.stopService(new Intent(context, NotificationService.class));
	}

	public void removeAllPreviousNotifications(Context ctx) {
		context = ctx;
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	private int id;


	public void removeNotification(Context ctx, int notificationID){
		context = ctx;
		this.id = notificationID;
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
		
		// Removing the id from stored data keeps the schedule restored after boot from bringing
		// the notification back.
		removeNotificationFromSharedPreferences(id);
	}

	private void removeNotificationFromSharedPreferences(int id) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		String data = sharedPrefs.getString("data", "");
		// Nothing stored means nothing to remove; parsing an empty string would fail on the count.
		if (data.isEmpty())
			return;
		
		String[] split = data.split(";");
		
		int numOfNotification = Integer.parseInt(split[0]);

		int paramCount = 14;
		
		String adata = "";
		int kept = 0;
		
		// Example: "2;5;...;7;..." with id 5 keeps only the id-7 record and saves "1;" plus its
		// fields; every record with a matching id is dropped, and removing all leaves "0;".
		for (int i = 1, counter = 0; counter < numOfNotification; counter++, i = i + paramCount) {
			if(id != Integer.parseInt(split[i]))
			{
				adata += split[i] + ";";
				adata += split[i + 1] + ";";
				adata += split[i + 2] + ";";
				adata += split[i + 3] + ";";
				adata += split[i + 4] + ";";
				adata += split[i + 5] + ";";
				adata += split[i + 6] + ";";
				adata += split[i + 7] + ";";
				adata += split[i + 8] + ";";
				adata += split[i + 9] + ";";
				adata += split[i + 10] + ";";
				adata += split[i + 11] + ";";
				adata += split[i + 12] + ";";
				adata += split[i + 13] + ";";
				kept++;
							}
		}
		
		saveData(Integer.toString(kept) + ";" + adata, sharedPrefs);
	
	}

	/**
	 * The remove and put target the same key in one edit, so the stored value is replaced; commit
	 * writes synchronously.
	 */
	private void saveData(String data, SharedPreferences sharedPrefs) {
		Editor editor = sharedPrefs.edit();
		editor.remove("data");
		editor.putString("data", data);
		editor.commit();

	}

}
