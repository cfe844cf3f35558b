/*
 * Tests the settings activity Main, started the way the launcher starts it. It checks which
 * preferences exist, and that NotifService is started or stopped to match "noti". It also checks
 * the coupling between the "active" and "noti" checkboxes, the statistics summary after a resume,
 * and the buttons of the about dialog. The helpers click list entries and dialog buttons, then
 * idle the main looper so posted work has run before the assertions.
 */
package de.gardalio.ggblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests für die Einstellungen: Start, Schalter, Statistik und Über-Dialog, so wie Android Main startet.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences einstellungen = PreferenceManager.getDefaultSharedPreferences(app);

	/** Startet Main über den Launcher-Eintrag des Manifests. */
	private ActivityController<Main> starte() {
		// The launcher intent comes from the manifest, so the assertion fails if Main is not the
		// launcher activity; setup drives Main through create, start and resume.
		final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Main.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(Main.class, launcher).setup();
	}

	/** Klickt die Einstellung mit dem Schlüssel in der Liste an. */
	private void klicke(final Main main, final String key) {
		// Finds the position by preference key and clicks every entry that matches; an entry
		// without a key never matches.
		final ListView liste = main.getListView();
		final ListAdapter adapter = liste.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				shadowOf(liste).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void druecke(final AlertDialog dialog, final int knopf) {
		dialog.getButton(knopf).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The get-next queries return null when their queue is empty, so this helper then returns null
	 * instead of throwing.
	 */
	private String naechsterService(final Intent intent) {
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void startZeigtEinstellungenUndStopptServiceOhneNoti() {
		// With empty preferences "noti" counts as off, so starting Main only stops the service.
		final Main main = starte().get();
		assertTrue(main.findPreference("active") instanceof CheckBoxPreference);
		assertTrue(main.findPreference("noti") instanceof CheckBoxPreference);
		assertEquals("Statistik", main.findPreference("statistik").getTitle());
		assertEquals(NotifService.class.getName(), naechsterService(shadowOf(app).getNextStoppedService()));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void startMitGespeicherterNotiStartetService() {
		// The preference is written before launch, so Main sees it during setup.
		einstellungen.edit().putBoolean("noti", true).commit();
		starte();
		assertEquals(NotifService.class.getName(), naechsterService(shadowOf(app).getNextStartedService()));
	}

	@Test
	public void aktivUndNotiSchaltenServiceUndEinander() {
		final Main main = starte().get();
		final CheckBoxPreference active = (CheckBoxPreference) main.findPreference("active");
		final CheckBoxPreference noti = (CheckBoxPreference) main.findPreference("noti");
		// Discards the stop issued during setup, so later assertions see only the effects of the
		// clicks.
		shadowOf(app).getNextStoppedService();

		// Turning "active" on leaves "noti" unchecked but enabled, and the service stays stopped.
		klicke(main, "active");
		assertTrue(active.isChecked() && einstellungen.getBoolean("active", false));
		assertFalse(noti.isChecked());
		assertTrue(noti.isEnabled());
		assertEquals(NotifService.class.getName(), naechsterService(shadowOf(app).getNextStoppedService()));

		klicke(main, "noti");
		assertTrue(noti.isChecked());
		assertEquals(NotifService.class.getName(), naechsterService(shadowOf(app).getNextStartedService()));

		// Turning "active" off must also clear and disable "noti", both on screen and in the
		// preferences, and stop the service.
		klicke(main, "active");
		assertFalse(active.isChecked() || einstellungen.getBoolean("active", true));
		assertFalse(noti.isChecked() || einstellungen.getBoolean("noti", true));
		assertFalse(noti.isEnabled());
		assertEquals(NotifService.class.getName(), naechsterService(shadowOf(app).getNextStoppedService()));
	}

	@Test
	public void statistikZeigtAnzahlNachResume() {
		final ActivityController<Main> controller = starte();
		// The counter is changed after setup. The summary shows 7 only after pause and resume, so
		// the count is read again on resume.
		einstellungen.edit().putInt("bSms", 7).commit();
		controller.pause().resume();
		assertEquals("Es wurden bisher 7 SMS geblockt.",
				controller.get().findPreference("statistik").getSummary().toString());
	}

	@Test
	public void ueberDialogOeffnetWebseiteUndStore() {
		final Main main = starte().get();
		// Über das echte Optionsmenü der Action Bar, wie ein Tipp auf den Eintrag mit der ID 1
		assertTrue(main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0));
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.about), shadowOf(dialog).getTitle());
		assertEquals(main.getString(R.string.aboutTxt), shadowOf(dialog).getMessage());
		assertEquals(main.getString(R.string.close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

		// The positive button must open the website with ACTION_VIEW.
		druecke(dialog, DialogInterface.BUTTON_POSITIVE);
		final Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://autor.example", web.getDataString());

		// The neutral button must open the store page through a market: link.
		druecke(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("market://details?id=de.gardalio.ggblocker",
				shadowOf(main).getNextStartedActivity().getDataString());

		// Ohne App für market:-Links zeigt Main einen Toast.
		shadowOf(app).checkActivities(true);
		druecke(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(main.getString(R.string.playstoreError), ShadowToast.getTextOfLatestToast());
	}
}
