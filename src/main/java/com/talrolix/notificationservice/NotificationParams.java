package com.talrolix.notificationservice;

/**
 * One notification as NotificationService.parse reads it from the data string.
 */
public class NotificationParams {
	/**
	 * Package-private fields: only code in this package fills or reads them.
	 */
	int notificationID;
	int delayInSeconds;
	String tickerText;
	String contentTitle;
	String contentText;
	boolean vibration;
	String smallIcon;
	String largeIcon;
	boolean sound;
	boolean lights;
	int ledARGB;
	int ledOffMS;
	int ledOnMS;
	int color;
}
