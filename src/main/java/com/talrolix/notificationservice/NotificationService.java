/*
 * Schedules local notifications described by a semicolon-separated string passed as the "data"
 * extra, and opens the activity named by "className" when one is tapped. onStartCommand parses the
 * string into NotificationParams records, queues one delayed task per record on a single-thread
 * scheduler, and stamps the start moment as "TimePoint" in default shared preferences. Each task
 * builds a notification with the SDK-specific builder, applies sound, light and vibration options,
 * then posts it under the record's ID. When the task is removed, or the service is restarted with
 * a null intent, the stored "data" and "className" are read back and the service is started again.
 */
package com.talrolix.notificationservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class NotificationService extends Service 
{
	/**
	 * Assigned in onStartCommand only once data is parsed; onDestroy checks it for null because
	 * the service may be destroyed before any data arrived.
	 */
	NotificationManager								notificationManager;
	/**
	 * One thread runs every posting task, so notifications are posted one at a time in order of
	 * due time.
	 */
	ScheduledExecutorService 			scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Overwritten by each scheduling call in the loop, so it refers only to the last scheduled
	 * task.
	 */
	ScheduledFuture<?> 						scheduledTask;
	/**
	 * Number of semicolon fields per notification record after the leading count; parse and
	 * updateData both step through records by this amount.
	 */
	private int														paramCount = 14;
	private String 											TAG_WARNING = "File not found";
	private String  										TAG_ERROR =  "Class not found";
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if (notificationManager != null)
			notificationManager.cancelAll();
		// Stops queued posting tasks so no notification is posted after the service is gone.
		scheduler.shutdownNow();
		if (scheduledTask != null)
			scheduledTask.cancel(true);

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onCreate();
		// A null intent is what a START_STICKY restart delivers; the else branch restores the
		// persisted data in that case.
		if ( intent != null)
		{
			final Context	context = getApplicationContext();
			final Resources res = context.getResources();

			Class targetClass = null;
			try 
			{
				targetClass = Class.forName(intent.getStringExtra("className"));
			} catch (ClassNotFoundException e) {
				Log.e(TAG_ERROR, "Class "+intent.getStringExtra("className")+" not found");
				e.printStackTrace();
			}
			// A class that is not found leaves the notification opening the app's launch activity.
			final Intent	targetIntent = targetClass != null ? new Intent(context, targetClass)
					: getPackageManager().getLaunchIntentForPackage(getPackageName());
			// The string holds a record count followed by 14 fields per record in the order parse
			// reads them; for example "1;7;30;..." describes one record with ID 7 posted after 30
			// seconds.
			String 			toParse = intent.getStringExtra("data");
			if (toParse != null)
			{
				final NotificationParams[] 			nParams = parse(toParse);
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				for ( int i = 0; i < nParams.length;  i++)
				{
					 final int index = i;
					 // The loop index is copied to a final local so the anonymous Runnable can
					 // read its own record when it fires later.
					 scheduledTask = scheduler.schedule(new Runnable() 
					 {
						@Override
						public void run() 
						{
							
							long 					when = System.currentTimeMillis(); 
							Notification			notification;
							PendingIntent 			pendingIntent = PendingIntent.getActivity(context, 0, targetIntent, 0);
							
							if (ifBuildSdkVersionLowerThan16())
								notification = CreateNotificationForSdkVersionLowerThan16(context, nParams[index], pendingIntent, res, when);
							else
								notification = CreateNotificationForSdkVersionHigherThan15(context, nParams[index], pendingIntent, res, when);
							// Options are applied after building so they replace whatever defaults
							// and flags the builder set.
							notification = setNotificationOptions(notification, nParams[index]);
							notificationManager.notify(nParams[index].notificationID,notification);
						}
					 }, nParams[i].delayInSeconds, TimeUnit.SECONDS);
				}
				// Recorded after all tasks are queued; the stored delays are later measured from
				// this moment by onTaskRemoved and ShutdownReceiver.
				setTimePoint();
				return START_STICKY;
			}
		}
		else
			AgainStartServiceAfterRebootIfIntentWasNull();
		return START_STICKY;
	}
	
	/**
	 * An empty stored "data" string means there is nothing to restore, so the service stays idle.
	 */
	private void AgainStartServiceAfterRebootIfIntentWasNull() 
	{
	    final SharedPreferences		prefs = PreferenceManager.getDefaultSharedPreferences(this);

	    if (!prefs.getString("data", "").isEmpty())
	    {
			final Intent intentService = new Intent(this, NotificationService.class);
			intentService.putExtra("data",prefs.getString("data", ""));
			intentService.putExtra("className",prefs.getString("className", ""));
			startService(intentService);
	    }
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) 
	{
		// When the task is removed, the service stores and restarts itself with only the
		// notifications that have not fired yet, using delays shortened by the time already passed.
		final SharedPreferences	prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long 								TimePoint = prefs.getLong("TimePoint",0);
		// updateData returns null when nothing is stored or no record is still pending; then the
		// stored data is left as is and no restart happens.
		String								newData = updateData(prefs.getString("data", ""),TimePoint);
		if ( newData != null)
		{
			prefs.edit().putString("data", newData).commit();
			final Intent 				intentService = new Intent(this, NotificationService.class);
			intentService.putExtra("data",newData);
			intentService.putExtra("className",prefs.getString("className", ""));
			startService(intentService);
		}
	}
	
	private void setTimePoint() 
	{
		SharedPreferences.Editor				editor;
		final SharedPreferences		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		editor = prefs.edit();
		editor.remove("TimePoint");
		editor.putLong("TimePoint",System.currentTimeMillis());
		editor.commit();
	}

	
	@SuppressWarnings("deprecation")
	private Notification CreateNotificationForSdkVersionLowerThan16(Context context, NotificationParams sParam, PendingIntent pendingIntent, Resources res, long when) 
	{
		

		Notification notification = new Notification(setImage(context, sParam, res), sParam.tickerText,when);
		// This path sets title, text and tap action through setLatestEventInfo; no large icon or
		// accent color is applied.
		notification.setLatestEventInfo(this, sParam.contentTitle, sParam.contentText, pendingIntent);
			
		return notification;
	}
	
	private boolean ifBuildSdkVersionLowerThan16() 
	{
		// ICE_CREAM_SANDWICH_MR1 is API 15, so this is true for API 15 and below.
		return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
	}
	
	private Notification CreateNotificationForSdkVersionHigherThan15(Context context, NotificationParams sParam, PendingIntent pendingIntent, Resources res, long when) 
	{
		Notification.Builder 	notifBuilder = new Notification.Builder(context);
		Notification	notification;
				
		notifBuilder.setContentIntent(pendingIntent);
		notifBuilder.setContentTitle(sParam.contentTitle);
		notifBuilder.setContentText(sParam.contentText);
		notifBuilder.setWhen(when);
		notifBuilder.setSmallIcon(setImage(context, sParam, res));
		notifBuilder.setLargeIcon(setBitmap(context, sParam, res));

		if (ifBuildSdkVersionHigherThan20())
			notifBuilder.setColor(sParam.color);
		notification = notifBuilder.build();
		
		return notification;
	}
	
	private Notification setNotificationOptions(Notification notification, NotificationParams sParam) 
	{
		// Clearing defaults means only the options enabled in the record take effect; sound uses
		// the default notification ringtone URI rather than a DEFAULT_ flag.
		notification.defaults=0;
		if (ifSetSound(sParam))
		{
			notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		if (ifSetLights(sParam))
		{
			setLights(notification, sParam);
		}
		if (ifSetVibration(sParam))
		{
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// Tapping the notification also dismisses it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
		return notification;
	}


	private void setLights(Notification notification, NotificationParams sParam) 
	{
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = sParam.ledARGB;
		notification.ledOffMS = sParam.ledOffMS;
		notification.ledOnMS = sParam.ledOnMS;
	}

	private boolean ifSetVibration(NotificationParams sParam) 
	{
		return (sParam.vibration);
	}

	private boolean ifSetLights(NotificationParams sParam) 
	{
		return (sParam.lights);
	}

	private boolean ifSetSound(NotificationParams sParam) 
	{
		return (sParam.sound);
	}

	private int setImage(Context context, NotificationParams sParam, Resources res) 
	{
		// getIdentifier returns 0 when no drawable has the name, which ifImageFileFound treats as
		// missing.
		int image = 0;
				
		if ( ifSmallIconSet(sParam) )
		{
			// On API 21 and above a name with the "_n" suffix is tried first: smallIcon "bell"
			// looks up "bell_n", then "bell", then falls back to app_icon.
			if ( ifBuildSdkVersionHigherThan20())
				image = res.getIdentifier(sParam.smallIcon+"_n", "drawable", context.getPackageName());
			if ( !ifImageFileFound(image))
				image = res.getIdentifier(sParam.smallIcon, "drawable", context.getPackageName());
			if ( !ifImageFileFound(image))
			{
				if ( ifBuildSdkVersionHigherThan20())
					Log.w(TAG_WARNING, "File "+sParam.smallIcon+"_n for small icon not found , set default icon");
				else
					Log.w(TAG_WARNING, "File "+sParam.smallIcon+" for small icon not found , set default icon");
				image = R.drawable.app_icon;
			}
		}
		else
			image = R.drawable.app_icon;
		return image;
	}

	private boolean ifImageFileFound(int image) 
	{
		return (image != 0);
	}

	private boolean ifBuildSdkVersionHigherThan20() 
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	}

	private boolean ifSmallIconSet(NotificationParams sParam) {
		// An empty name selects the app icon without any resource lookup.
		return (sParam.smallIcon.length() > 0);
	}
	
	@SuppressWarnings("deprecation")
	private Bitmap setBitmap(Context context, NotificationParams sParam, Resources res) 
	{
		Bitmap image;
		
		if ( ifLargeIconSet(sParam))
		{
			// A null result counts as not found, and the method then returns null so the builder
			// sets no large icon.
			image = BitmapFactory.decodeResource(res, res.getIdentifier(sParam.largeIcon, "drawable", context.getPackageName()));
			if ( ifBitmapFileFound(image))
				return image;
			else
			{
				Log.w(TAG_WARNING, "File "+sParam.largeIcon+" for bitmap not found, no larege image will be set");
			}
		}
		return null;
	}

	private boolean ifBitmapFileFound(Bitmap image) 
	{
		return (image != null);
	}

	private boolean ifLargeIconSet(NotificationParams sParam) 
	{	
		return (sParam.largeIcon.length() > 0);
	}
	
	private NotificationParams[] parse(String params)
	{
		// param[0] is the record count and record i starts at index 1 + 14*i, so the second
		// record's ID is param[15].
		String[]				param = params.split(";");
		int				count = Integer.parseInt(param[0]);
		NotificationParams[]		nParams = new NotificationParams[count];
		
		int j;
		// k jumps to each record's start while j walks its 14 fields; Boolean.valueOf yields true
		// only for "true" in any case, and a non-numeric numeric field throws
		// NumberFormatException.
		for ( int	i = 0,  k = 1; i < count; i++, k+= paramCount)
		{
			j = k;
			nParams[i] = new NotificationParams();
			nParams[i].notificationID = Integer.parseInt(param[j++]);
			nParams[i].delayInSeconds = Integer.parseInt(param[j++]);
			nParams[i].tickerText = param[j++];
			nParams[i].contentTitle = param[j++];
			nParams[i].contentText = param[j++];
			nParams[i].vibration = Boolean.valueOf(param[j++]);
			nParams[i].smallIcon = param[j++];
			nParams[i].largeIcon = param[j++];
			nParams[i].sound = Boolean.valueOf(param[j++]);
			nParams[i].lights = Boolean.valueOf(param[j++]);
			nParams[i].ledARGB = Integer.parseInt(param[j++]);
			nParams[i].ledOffMS = Integer.parseInt(param[j++]);
			nParams[i].ledOnMS = Integer.parseInt(param[j++]);
			nParams[i].color =  Integer.parseInt(param[j++]);
		}
		return (nParams);
	}
	
	private String updateData(String params, long timePoint) 
	{
		if (params.isEmpty())
			return (null);
		String[]				param = params.split(";");
		int				count = Integer.parseInt(param[0]);
		long				duration;
		String																			returnData = "";
		int																				counter = 0;

		for ( int	i = 0,  k = 1; i < count; i++, k+= paramCount)
		{
			int j = k;
			// param[j+1] is the record's delay; a record is kept only while its delay in
			// milliseconds exceeds the time since timePoint. With delay 30 and 12,500 ms elapsed,
			// 12500 < 30000 keeps it with a new delay of 30 - 12 = 18 seconds, since elapsed
			// seconds are truncated.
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
		// Returning null when nothing is pending tells onTaskRemoved neither to store nor to
		// restart.
		if ( counter == 0)
			return (null);
		// The count prefix is rebuilt from the kept records, and each field keeps its trailing
		// ";", so the result parses the same way as the input.
		return (Integer.toString(counter) + ";" + returnData);
	}	
}
