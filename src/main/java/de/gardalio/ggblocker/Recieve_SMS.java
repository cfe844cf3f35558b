/*
 * Handles incoming SMS broadcasts. Each message is rebuilt from its PDUs and its body is compared
 * with the block1 string. When the body matches and "active" is set, the broadcast is aborted and
 * the "bSms" counter goes up by one. The ongoing notification, id 14055, which it shares with
 * NotifService, is then refreshed or removed.
 */
package de.gardalio.ggblocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

/**
 * Eine Klasse für den Reciever, welcher beim empfangen einer SMS ausgeführt wird.
 * In dieser wird der Text der Nachricht mit der zu blockierenden Nachricht verglichen und zudem die Notification aktualisiert.
 */
public class Recieve_SMS extends BroadcastReceiver {

	Context context;

	/**
	 * Wird ausgeführt, wenn ein Event empfangen wird. Prüft die SMS, erhöht ggf. deren Anzahl und sperrt diese.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// The "pdus" extra holds one raw PDU for each part of the received message.
			final Object[] pdus = (Object[]) bundle.get("pdus");
			SmsMessage[] sms = new SmsMessage[pdus.length];

			for (int i = 0; i < sms.length; i++) {
				sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}

			// Only the first part's body is compared, with exact, case-sensitive equality.
			if (sms[0].getMessageBody().equals(context.getString(R.string.block1))) {
				final SharedPreferences einstellungen = PreferenceManager
						.getDefaultSharedPreferences(context);
				final boolean aktiv = einstellungen.getBoolean("active", false);

				if (aktiv) {

					// Stops this ordered broadcast from reaching receivers with lower priority, so
					// they never see the SMS.
					abortBroadcast();

					final SharedPreferences.Editor editor = einstellungen.edit();
					// Read-increment-write, for example 4 becomes 5. Because commit writes
					// synchronously, the read below already sees 5.
					editor.putInt("bSms", einstellungen.getInt("bSms", 0) + 1);
					editor.commit();

					final boolean noti = einstellungen.getBoolean("noti", false);
					final int bsms = einstellungen.getInt("bSms", 0);

					if (noti) {

						final NotificationManager myManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						final Notification myNotification = new Notification();

						myNotification.icon = R.drawable.ic_noti;
						myNotification.flags = Notification.FLAG_ONGOING_EVENT;

						final Intent myIntent = new Intent(context, Main.class);
						final PendingIntent pendingIntent = PendingIntent
								.getActivity(context, 0, myIntent, 0);
						final String txt = bsms + " SMS geblockt | Läuft...";

						myNotification.setLatestEventInfo(context,
								context.getString(R.string.app_name),
								txt, pendingIntent);

						// Reusing id 14055, the one NotifService uses, replaces that notification
						// with the new count.
						myManager.cancel(14055);
						myManager.notify(14055, myNotification);

					} else {
						final NotificationManager myManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// With notifications switched off, any notification left over is removed.
						myManager.cancel(14055);
					}
				}
			}
		}
	}
}
