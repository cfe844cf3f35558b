/*
 * Serves as the settings screen for the SMS blocker. It loads the preference layout and wires the
 * "active" and "noti" checkboxes so that they stay consistent with each other. After each change
 * it starts or stops NotifService according to the stored "noti" flag. onResume shows the stored
 * count of blocked SMS. The options menu opens an about dialog with links to a website and to the
 * app's store page.
 */
package de.gardalio.ggblocker;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Klasse für die Hauptaktivity. Wird hauptsächlich für die Einstellungen benötigt.
 */
public class Main extends SherlockPreferenceActivity {

	/**
	 * Checkbox bound to the "active" key; checked means matching SMS are blocked.
	 */
	private CheckBoxPreference active_pref;
	/**
	 * Checkbox bound to the "noti" key; checked means the ongoing notification is shown.
	 */
	private CheckBoxPreference noti_pref;
	Context context;

	/**
	 * Wird ausgeführt, wenn die Activity erstellt wird. Lädt die Einstellungen und prüft, ob der Service läuft.
	 */
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.einstellungen);

		// Runs before the listeners exist, so the service matches whatever "noti" value was
		// already stored.
		CheckStartService();

		active_pref = (CheckBoxPreference) this.getPreferenceScreen()
				.findPreference("active");

		noti_pref = (CheckBoxPreference) this.getPreferenceScreen()
				.findPreference("noti");

		active_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {

				// Turning blocking off unchecks and disables "noti", so the following
				// CheckStartService stops the service. Turning it on only re-enables "noti" and
				// leaves it unchecked, so the service stays stopped until the user checks it.
				if (newValue.equals(false)) {
					active_pref.setChecked(false);
					noti_pref.setChecked(false);
					noti_pref.setEnabled(false);
					CheckStartService();

				} else {
					active_pref.setChecked(true);
					noti_pref.setChecked(false);
					noti_pref.setEnabled(true);
					CheckStartService();
				}
				// Returning false keeps the framework from storing newValue itself; the setChecked
				// calls above have already written the new state.
				return false;
			}
		});

		noti_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {

				if (newValue.equals(false)) {
					noti_pref.setChecked(false);
					CheckStartService();

				} else {
					noti_pref.setChecked(true);
					CheckStartService();
				}
				return false;
			}
		});

	}

	/**
	 * Wird gestartet, nachdem onCreate fertig ist. Updated die Statistik.
	 */
	protected void onResume() {
		final SharedPreferences einstellungen = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Defaults to 0 when no SMS has been blocked yet.
		final int bsms = einstellungen.getInt("bSms", 0);

		final Preference stat = getPreferenceScreen().findPreference(
				"statistik");
		stat.setSummary("Es wurden bisher " + bsms + " SMS geblockt.");

		super.onResume();
	}

	/**
	 * Prüft, ob der NotificationService laufen soll.
	 */
	private void CheckStartService() {
		// This file name is the one PreferenceManager uses for default preferences, so it holds
		// the values the checkboxes write.
		final SharedPreferences einstellungen = getSharedPreferences(
				getPackageName() + "_preferences", Context.MODE_PRIVATE);
		final boolean noti = einstellungen.getBoolean("noti", false);

		if (noti) {
			// Starting an already running service delivers another start, and NotifService then
			// redraws the notification with the current count.
			startService(new Intent(this, NotifService.class));

		} else {
			stopService(new Intent(this, NotifService.class));
		}
	}
	

	public boolean onCreateOptionsMenu(final Menu menu) {

		// Id 1 is the value onOptionsItemSelected checks for.
		menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.about))
				.setIcon(
						 R.drawable.ic_action_about)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}


	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == 1) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.about));
			builder.setMessage(getString(R.string.aboutTxt));

			builder.setPositiveButton(getString(R.string.website),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {

							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("http://autor.example")));

						}
					});

			builder.setNeutralButton(getString(R.string.playstore),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {

							// A device without an app handling the market: scheme throws here, and
							// the user gets a toast instead.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ getPackageName())));

							} catch (final ActivityNotFoundException anfe) {
								Toast.makeText(
										Main.this,
										getString(R.string.playstoreError),
										Toast.LENGTH_LONG).show();
							}
						}
					});

			// A null listener makes this button just close the dialog.
			builder.setNegativeButton(getString(R.string.close), null);

			builder.show();
		}
		return true;

	}

}
