package com.zaltatia.farm.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

/**
 * Shows the stored notifications at their times. _time is the moment to show it, in ms since
 * the epoch. One alarm waits for the soonest stored item; when it goes off, every item that is
 * due is posted and deleted and the alarm is set again for the next one.
 * Actions: change_notification (schedule from the store), stop_notification (cancel),
 * show_notification (the alarm).
 */
public class NotifyService extends Service {
	private static final String CHANNEL = "notify";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Same request code and action each time, so this matches the alarm set earlier and cancel
		// removes it.
		PendingIntent alarm = PendingIntent.getService(this, 0,
				new Intent(this, NotifyService.class).setAction("show_notification"),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Cancelled first so that at most one alarm is pending; stop_notification ends here,
		// keeping the stored rows.
		alarms.cancel(alarm);
		if (!"stop_notification".equals(action)) {
			NotifyAdapter adapter = new NotifyAdapter(this);
			adapter.open();
			List<NotifyItem> items = adapter.getAllNotification();
			long now = System.currentTimeMillis();
			// Only the alarm posts. change_notification just reschedules, even when items are
			// already due.
			while ("show_notification".equals(action) && !items.isEmpty() && items.get(0).getTime() <= now) {
				NotifyItem item = items.remove(0);
				post(item);
				// Deleted right after posting, so a later pass cannot post it again.
				adapter.deleteNotification(item.getInt("_id"));
			}
			adapter.close();
			if (!items.isEmpty()) {
				// RTC_WAKEUP: wall-clock time that wakes the device. An item whose time has passed
				// makes the alarm fire at once.
				alarms.set(AlarmManager.RTC_WAKEUP, items.get(0).getTime(), alarm);
			}
		}
		// startId, so a start delivered while this one ran keeps the service alive.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void post(NotifyItem item) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CharSequence name = getApplicationInfo().loadLabel(getPackageManager());
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT));
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		Notification notification = new Notification.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(name)
				.setContentText(item.getContentText())
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true)
				.build();
		// The row's _id is the notification id, so an item with the same id replaces the one still
		// shown.
		manager.notify(item.getInt("_id"), notification);
	}
}
