package de.gardalio.ggblocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Die Klasse für den Notificationservice, welcher für die Anzeige der Nachricht zuständig ist.
 * Zusätzlich ist er für das erneuern der Nachricht verantwortlich.
 */
public class NotifService extends Service {

	SharedPreferences einstellungen;

	/**
	 * Wird benötigt. Wird hier aber nicht verwendet.
	 */
	public IBinder onBind(final Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	/**
	 * Wird ausgeführt, wenn der Service erstellt wird. Lädt die Einstellungen.
	 */
	public void onCreate() {
		einstellungen = getSharedPreferences(getPackageName() + "_preferences",
				Context.MODE_PRIVATE);

	}

	/**
	 * Wird ausgeführt, wenn der Service gestartet wird. Zeigt die Nachricht an oder entfernt sie, je nach Einstellung.
	 */
	@Deprecated
	public void onStart(final Intent intent, final int startId) {
		// onStart runs on every startService call, so each toggle in Main redraws the notification
		// with the current count.
		final boolean noti = einstellungen.getBoolean("noti", false);
		final int bsms = einstellungen.getInt("bSms", 0);

		if (noti) {
			final NotificationManager myManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			final Notification myNotification = new Notification();
			myNotification.icon = R.drawable.ic_noti;
			// An ongoing notification cannot be swiped away; only the cancel calls here and in
			// Recieve_SMS remove it.
			myNotification.flags = Notification.FLAG_ONGOING_EVENT;

			final Intent myIntent = new Intent(this, Main.class);
			final PendingIntent pendingIntent = PendingIntent.getActivity(
					this, 0, myIntent, 0);
			final String txt = bsms + " SMS geblockt | Läuft...";
			myNotification.setLatestEventInfo(this,
					getString(R.string.app_name), txt, pendingIntent);
			// ID 14055 is shared with onDestroy and Recieve_SMS, and all three must use the same
			// value to update or remove one notification.
			myManager.cancel(14055);
			myManager.notify(14055, myNotification);

		} else {
			final NotificationManager myManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			myManager.cancel(14055);
		}

		super.onStart(intent, startId);
	}

	/**
	 * Wird ausgeführt, beim stoppen des Service.
	 */
	public void onDestroy() {
		final NotificationManager myManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// stopService from Main or Recieve_Boot ends here and removes the notification.
		myManager.cancel(14055);
	}
}
