package com.EvnoLin.SayTheSameThing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes push notifications: the screens in front may consume one; otherwise it is posted in the
 * status bar and counted in the "notifications" preferences.
 */
public class NotificationHandler {

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "games";

	private static NotificationHandler INSTANCE = null;

	private final List<OnNotificationListener> listeners = new CopyOnWriteArrayList<OnNotificationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnNotificationListener {
		/**
		 * @return true when the listener consumed the notification
		 */
		public boolean onNotification(GameNotification notification);
	}

	public static synchronized NotificationHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new NotificationHandler();
		}
		return INSTANCE;
	}

	public void addNotificationListener(OnNotificationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeNotificationListener(OnNotificationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Offers the notification to the listeners on the main thread; the first that returns true
	 * consumes it. An unconsumed one goes to the status bar.
	 */
	public void handleNotification(Context context, final GameNotification notification) {
		final Context appContext = context.getApplicationContext();
		mHandler.post(new Runnable() {
			public void run() {
				for (OnNotificationListener listener : listeners) {
					if (listener.onNotification(notification)) {
						return;
					}
				}
				showNotification(appContext, notification);
			}
		});
	}

	/**
	 * Raises the unread count, adds the message to the stored messages and posts one status-bar
	 * notification that opens the home screen.
	 */
	private void showNotification(Context context, GameNotification notification) {
		SharedPreferences prefs = context.getSharedPreferences(AppSettings.NOTIFICATIONS, Context.MODE_PRIVATE);
		int unread = prefs.getInt(AppSettings.NOTIFICATIONS_UNREAD, 0) + 1;
		String messages = prefs.getString(AppSettings.NOTIFICATIONS_MESSAGES, "");
		messages = messages.length() == 0 ? notification.getMessage() : messages + "\n" + notification.getMessage();
		prefs.edit()
			.putInt(AppSettings.NOTIFICATIONS_UNREAD, unread)
			.putString(AppSettings.NOTIFICATIONS_MESSAGES, messages)
			.commit();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, HomeScreenActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(unread > 1 ? unread + " new updates" : notification.getMessage())
			.setStyle(new Notification.BigTextStyle().bigText(messages))
			.setNumber(unread)
			.setAutoCancel(true)
			.setContentIntent(contentIntent);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public void dismissNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
