/*
 * Checks the app's SMS, boot and notification handling by sending the broadcasts Android sends and
 * reading back three things: the "bSms" counter in the default shared preferences, whether a
 * lower-priority receiver still got the SMS, and the notification with id 14055. Each test first
 * writes "active" and "noti" through setze, then triggers a broadcast or service start. It then
 * idles the main looper, so receivers have run before the assertions.
 */
package de.gardalio.ggblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Tests für SMS-Sperre, Neustart und Benachrichtigung, mit den Broadcasts, die Android schickt.
 */
@RunWith(RobolectricTestRunner.class)
public class EmpfaengerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences einstellungen = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/** Ein späterer Empfänger der SMS, wie die SMS-App. */
	private int spaeterErhalten;

	/**
	 * Priority -1 is below the default of 0, so in the ordered broadcast this receiver runs after
	 * the app's receiver. If the app aborts the broadcast, spaeterErhalten stays unchanged, which
	 * is how the tests tell a blocked SMS from one passed on.
	 */
	@Before
	public void spaetererEmpfaenger() {
		final IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(-1);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				spaeterErhalten++;
			}
		}, filter);
	}

	/** Eine GSM SMS-DELIVER PDU von 1234 mit dem Text in UCS-2. */
	private static byte[] pdu(final String text) {
		// The last header byte is only a placeholder for the user data length; it is filled in
		// once the body is known.
		final byte[] kopf = { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08,
				0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00, 0 };
		// UCS-2 here means two bytes per character, so "Hallo" gives a 10-byte body.
		final byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		final byte[] pdu = new byte[kopf.length + body.length];
		System.arraycopy(kopf, 0, pdu, 0, kopf.length);
		System.arraycopy(body, 0, pdu, kopf.length, body.length);
		// The length is counted in bytes of the body, so "Hallo" stores 10; it must fit in one
		// byte.
		pdu[kopf.length - 1] = (byte) body.length;
		return pdu;
	}

	/**
	 * A null text sends the intent with no "pdus" extra at all, to cover a broadcast without
	 * messages.
	 */
	private void sendeSms(final String text) {
		final Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		if (text != null) {
			intent.putExtra("pdus", new Object[] { pdu(text) });
		}
		// Ordered delivery is needed so that priorities apply and an earlier receiver can abort.
		// Idling the looper delivers the queued broadcast before the caller asserts.
		app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * commit writes synchronously, so the receiver or service reads the new values.
	 */
	private void setze(final boolean active, final boolean noti) {
		einstellungen.edit().putBoolean("active", active).putBoolean("noti", noti).commit();
	}

	private String text(final Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void gesperrteSmsWirdGezaehltUndNichtWeitergegeben() {
		setze(true, true);
		sendeSms(app.getString(R.string.block1));
		assertEquals(1, einstellungen.getInt("bSms", 0));
		assertEquals(0, spaeterErhalten);
		assertEquals("1 SMS geblockt | Läuft...", text(shadowOf(manager).getNotification(14055)));

		// With the notification turned off, the SMS is still counted, now 2, but no notification
		// may remain.
		setze(true, false);
		sendeSms(app.getString(R.string.block1));
		assertEquals(2, einstellungen.getInt("bSms", 0));
		assertNull(shadowOf(manager).getNotification(14055));
	}

	/**
	 * All three SMS reach the later receiver: a text that is not blocked, a blocked text while
	 * inactive, and an intent without PDUs. None of them counts.
	 */
	@Test
	public void andereSmsOderInaktivAendertNichts() {
		setze(true, true);
		sendeSms("Hallo");
		setze(false, true);
		sendeSms(app.getString(R.string.block1));
		sendeSms(null);
		assertEquals(0, einstellungen.getInt("bSms", 0));
		assertEquals(3, spaeterErhalten);
		assertNull(shadowOf(manager).getNotification(14055));
	}

	@Test
	public void notifServiceZeigtUndEntferntBenachrichtigung() throws Exception {
		// Fails if NotifService is missing from the manifest.
		assertNotNull(app.getPackageManager().getServiceInfo(new ComponentName(app, NotifService.class), 0));
		setze(true, true);
		// The preset counter of 3 must appear in the notification text.
		einstellungen.edit().putInt("bSms", 3).commit();
		final ServiceController<NotifService> service = Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
		final Notification notification = shadowOf(manager).getNotification(14055);
		assertEquals("3 SMS geblockt | Läuft...", text(notification));
		assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Destroying the service must remove its notification.
		service.destroy();
		assertNull(shadowOf(manager).getNotification(14055));

		// Starting once with noti on and again with noti off must leave no notification behind.
		Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
		setze(true, false);
		Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
		assertNull(shadowOf(manager).getNotification(14055));
	}

	@Test
	public void neustartStartetOderStopptNotifService() {
		setze(true, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService takes the entry out of the queue, so the assertion at the end sees
		// only starts caused by the second boot.
		assertEquals(NotifService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		setze(true, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NotifService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
