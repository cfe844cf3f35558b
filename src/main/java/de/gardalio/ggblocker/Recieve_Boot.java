package de.gardalio.ggblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Klasse für den Reciever, welcher nach dem starten des Systems hochfährt.
 */
public class Recieve_Boot extends BroadcastReceiver {

	public Context context;

	/**
	 * Wird ausgeführt, wenn ein Event empfangen wird. Prüft, ob der NotificationService gestartet werden soll und startet diesen ggf.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The file name is written out in full, so it has to equal getPackageName() +
		// "_preferences" as used in Main and NotifService, or a different file is read.
		final SharedPreferences einstellungen = context.getSharedPreferences(
				"de.gardalio.ggblocker_preferences", Context.MODE_PRIVATE);
		final boolean noti = einstellungen.getBoolean("noti", false);

		if (noti) {
			// After a reboot this restores the notification if "noti" was left on.
			context.startService(new Intent(context, NotifService.class));
		} else {
			context.stopService(new Intent(context, NotifService.class));
		}
	}

}
