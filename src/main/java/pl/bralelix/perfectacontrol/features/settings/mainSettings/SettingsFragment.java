/*
 * Preference screen that handles the app password, a full data reset, resetting the intro flags,
 * notification settings, and exporting or importing centrals as password-protected backups. Export
 * and import are multi-step chains linked by request codes. A password dialog or system picker
 * returns to an @OnActivityResult handler, and the importer and toUriExporter fields carry state
 * from one step to the next. An import renumbers the centrals, then resolves IMEI/MAC conflicts
 * one dialog at a time, inserts the rows and starts a headless SynchronizationFragment. Its
 * callback re-runs setupPasswordPref so the export item reflects the new central count.
 */
package pl.bralelix.perfectacontrol.features.settings.mainSettings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.noties.debug.Debug;

import org.androidannotations.annotations.AfterPreferences;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.PreferenceByKey;
import org.androidannotations.annotations.PreferenceChange;
import org.androidannotations.annotations.PreferenceClick;
import org.androidannotations.annotations.PreferenceScreen;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Perfecta;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.Camera;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.main.SynchronizationFragment;
import pl.bralelix.perfectacontrol.features.settings.backup.BackupModel;
import pl.bralelix.perfectacontrol.features.settings.backup.BackupPasswordDialog_;
import pl.bralelix.perfectacontrol.features.settings.backup.Importer;
import pl.bralelix.perfectacontrol.features.settings.backup.ToDefaultDirectoryExporter;
import pl.bralelix.perfectacontrol.features.settings.backup.ToUriExporter;
import pl.bralelix.perfectacontrol.features.settings.notificationSettings.NotificationSettingsActivity_;
import pl.bralelix.perfectacontrol.features.settings.password.PasswordHelper;
import pl.bralelix.perfectacontrol.features.settings.password.PasswordPreference;
import pl.bralelix.perfectacontrol.features.start.StartActivity_;

@EFragment
@PreferenceScreen(R.xml.settings)
public class SettingsFragment extends PreferenceFragment implements SynchronizationFragment.SynchronizationFinishedCallback
{
    /**
     * The two password codes route BackupPasswordDialog_ results through setTargetFragment. The
     * two file codes route results from the system document pickers.
     */
    private static final int CHOOSE_EXPORT_FILE_REQUEST = 1;
    private static final int CHOOSE_IMPORT_FILE_REQUEST = 2;
    private static final String EXPORT_MIME_TYPE = "text/plain";
    private static final int EXPORT_PASSWORD_REQUEST = 3;
    private static final int IMPORT_PASSWORD_REQUEST = 4;

    @App
    protected Perfecta app;

    @Pref
    protected Prefs_ prefs;

    @PreferenceByKey(R.string.preference_key_password)
    protected PasswordPreference passwordPref;

    private static final String SYNC_TAG = "SYNC_FRAGMENT";

    private DatabaseHelper databaseHelper;
    private Importer importer;
    private ToUriExporter toUriExporter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained in onCreate so it is ready before setupPasswordPref, which runs after the
        // preferences are inflated.
        databaseHelper = DatabaseHelper.getInstance(getContext());
    }

    @AfterPreferences
    protected void setupPasswordPref()
    {
        // Gives the preference the currently stored salt, which onPasswordPrefChange rewrites
        // whenever a new password is set.
        passwordPref.setSalt(prefs.salt().get());

        try
        {
            Long centralsCount = databaseHelper.getCentralsDao().getCentralsCount();

            Preference pref = getPreferenceScreen().findPreference(getText(R.string.preference_key_export));
            // Export stays enabled unless the count is exactly zero, and a null count also leaves
            // it enabled. For example, 0 centrals disables it and 3 enable it.
            pref.setEnabled(centralsCount == null || centralsCount != 0);
        } catch (SQLException e) {
            // If the count query fails, the export item keeps whatever enabled state it already
            // had.
            Debug.w(e, "Exception while getting number of centrals" + e.toString());
        }
    }

    @PreferenceChange(R.string.preference_key_password)
    protected boolean onPasswordPrefChange(Preference preference, Boolean isPasswordOnValue)
    {
        if (isPasswordOnValue)
        {
            // Returning false rejects the toggle, so the switch stays off when no new password was
            // entered.
            if (passwordPref.getNewPassword() == null) return false;

            // A fresh salt is generated each time the password is switched on. The hash and salt
            // are written in one edit, and switching off removes both.
            String salt = PasswordHelper.generateSalt();
            String passwordHash = PasswordHelper.generateHash(passwordPref.getNewPassword(), salt);

            prefs.edit().password().put(passwordHash).salt().put(salt).apply();
            ((PasswordPreference)preference).setSalt(salt);
        }
        else prefs.edit().password().remove().salt().remove().apply();

        return true;
    }

    @PreferenceClick(R.string.preference_key_reset)
    protected void onResetPrefClick()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder
                .setTitle(R.string.reset_confirmation_title)
                .setMessage(R.string.reset_confirmation)
                .setNegativeButton(R.string.no,null)
                .setPositiveButton(R.string.yes, (dialog, which) -> resetApp())
                .show();
    }

    private void resetApp()
    {
        // Data is cleared first. StartActivity_ then opens in a new task with CLEAR_TASK so no
        // earlier activity remains beneath it, and this activity is finished.
        app.clearAllData();
        StartActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
        getActivity().finish();
    }

    @PreferenceClick(R.string.preference_key_intro_reset)
    protected void onIntroResetPrefClick()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder
                .setTitle(R.string.reset_intro_confirmation_title)
                .setMessage(R.string.reset_intro_confirmation)
                .setNegativeButton(R.string.no,null)
                .setPositiveButton(R.string.yes, (dialog, which) -> resetIntro())
                .show();
    }

    private void resetIntro()
    {
        // Sets each of the five intro-shown flags back to false.
        prefs.centralConnectionIntroShown().put(false);
        prefs.centralDataIntroShown().put(false);
        prefs.centralDisabledNotificationIntroShown().put(false);
        prefs.centralEnabledNotificationIntroShown().put(false);
        prefs.centralCameraIntroShown().put(false);
    }

    @PreferenceClick(R.string.preference_key_export)
    protected void onExportPrefClick()
    {
        DialogFragment dialog = BackupPasswordDialog_.builder().titleRes(R.string.export_password_title).build();
        // Targeting this fragment with EXPORT_PASSWORD_REQUEST sends the dialog's "password" extra
        // to onExportPassword.
        dialog.setTargetFragment(this, EXPORT_PASSWORD_REQUEST);
        dialog.show(getFragmentManager(), "dialog");
    }

    @PreferenceClick(R.string.preference_key_import)
    protected void onImportPrefClick()
    {
        showChooseImportFileDialog();
    }

    @PreferenceClick(R.string.preference_key_notifications)
    protected void onNotificationsPrefClick()
    {
        NotificationSettingsActivity_.intent(getActivity()).start();
    }

    @OnActivityResult(EXPORT_PASSWORD_REQUEST)
    protected void onExportPassword(int resultCode, @OnActivityResult.Extra("password") String password)
    {
        // Any result other than RESULT_OK, such as a cancelled dialog, ends the export with no
        // message.
        if (resultCode == Activity.RESULT_OK)
        {
            try
            {
                String fileName= getString(R.string.perfecta_app_name) + " " + getString(R.string.navigation_settings);

                // On KITKAT and later, the exporter is kept in toUriExporter and the export
                // completes in onExportFileChosen once the user picks a target. On older versions
                // the file is written at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    toUriExporter = new ToUriExporter(getContext(), password);
                    showChooseExportFileDialog(fileName);
                }
                else
                {
                    new ToDefaultDirectoryExporter(getContext(), password)
                            .setFileName(fileName)
                            .setModel(buildExportModel())
                            .export();
                }
            } catch (Exception ex)
            {
                Debug.i("Export failed. " + ex.toString());
                Toast.makeText(getContext(), R.string.export_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @OnActivityResult(CHOOSE_EXPORT_FILE_REQUEST)
    protected void onExportFileChosen(int resultCode, Intent resultData)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            try
            {
                Uri uri = resultData.getData();
                BackupModel backupModel = buildExportModel();

                // Uses the exporter created in onExportPassword with the entered password. The
                // model is read from the database only now, after the picker returns.
                toUriExporter.setUri(uri)
                        .setModel(backupModel)
                        .export();
            }
            catch (Exception ex)
            {
                Debug.i("Export failed. " + ex.toString());
                Toast.makeText(getContext(), R.string.export_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @OnActivityResult(IMPORT_PASSWORD_REQUEST)
    protected void onImportPassword(int resultCode, @OnActivityResult.Extra("password") String password)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            try
            {
                // The importer was created from the chosen file in onImportFileChosen. A null
                // model ends the import silently.
                BackupModel model = importer.setPassword(password).load();
                if (model != null)
                {
                    List<Pair<Central,List<Camera>>> importedCentrals = model.getEntities();

                    // Numbers are assigned before conflict checks, so a later "replace" choice can
                    // overwrite an imported central's number with the stored one.
                    fixImportedCentralsOrderNumbers(importedCentrals);
                    importCentrals(importedCentrals);
                }

            } catch (Exception ex)
            {
                Debug.e("Import failed: " + ex.toString());
                Toast.makeText(getContext(), R.string.import_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @OnActivityResult(CHOOSE_IMPORT_FILE_REQUEST)
    protected void onImportFileChosen(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            Uri uri = data.getData();
            // The chosen URI is kept in the importer, and the password is requested next. Loading
            // happens only in onImportPassword.
            importer = new Importer(getContext(), uri);

            DialogFragment dialog = BackupPasswordDialog_.builder().titleRes(R.string.import_password_title).build();
            dialog.setTargetFragment(this, IMPORT_PASSWORD_REQUEST);
            dialog.show(getFragmentManager(), "dialog");
        }
    }

    private void showChooseExportFileDialog(String defaultFileName)
    {
        Intent intent = new Intent();
        // ACTION_CREATE_DOCUMENT lets the user choose where the new document goes, and EXTRA_TITLE
        // suggests its name.
        intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(EXPORT_MIME_TYPE);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, defaultFileName);

        startActivityForResult(intent, CHOOSE_EXPORT_FILE_REQUEST);
    }

    private void showChooseImportFileDialog()
    {
        // On KITKAT and later, ACTION_OPEN_DOCUMENT is used; earlier versions fall back to
        // ACTION_GET_CONTENT. Both are wrapped in a chooser with a localized title.
        String action = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT;
        Intent intent = new Intent(action);
        intent.setType(EXPORT_MIME_TYPE);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(Intent.createChooser(intent, getString(R.string.import_choose_file)), CHOOSE_IMPORT_FILE_REQUEST);
    }

    private BackupModel buildExportModel() throws SQLException {
        List<Central> centrals = databaseHelper.getCentralsDao().getOrderedList();
        return new BackupModel(centrals);
    }

    private void fixImportedCentralsOrderNumbers(List<Pair<Central, List<Camera>>> importedCentrals) throws SQLException {
        List<Central> dbCentrals = databaseHelper.getCentralsDao().getOrderedList();
        // Imported centrals continue after the number of the last entry in the ordered list. For
        // example, if it holds 4, imports get 5, 6, 7. With an empty database they start at 0.
        Central lastCentral = dbCentrals.size() == 0?null:dbCentrals.get(dbCentrals.size() - 1);

        long orderNumber = lastCentral == null? 0: lastCentral.getNumber() + 1;

        for (Pair<Central, List<Camera>> pair : importedCentrals) {
            Central central = pair.first;
            central.setNumber(orderNumber++);

            // Camera numbers restart at 0 for each central, so three cameras become 0, 1, 2
            // regardless of the central's own number.
            int cameraOrderNumber = 0;
            for (Camera c : pair.second) c.setNumber(cameraOrderNumber++);
        }
    }

    private void importCentrals(List<Pair<Central,List<Camera>>> importedCentrals) throws SQLException {
        // Starts empty and gains a stored central each time the user chooses "replace" in a
        // conflict dialog.
        List<Central> duplicatedImeiCentrals = new ArrayList<>();
        findImportedCentralsDuplicatedImeisOrMacs(importedCentrals, duplicatedImeiCentrals);
    }

	/**
	 * Walks the imported centrals and stops at the first one whose IMEI/MAC matches a stored
	 * central not yet marked for replacement. It shows a dialog and returns, and both buttons
	 * update the lists and call this method again. Conflicts are therefore settled one at a time,
	 * and insertion happens only after a pass finds none left.
	 */
	private void findImportedCentralsDuplicatedImeisOrMacs(final List<Pair<Central,List<Camera>>> importedCentrals, final List<Central> centralsToReplace) throws SQLException {
		for (final Pair<Central,List<Camera>> importedCentral : importedCentrals) {
			final Central central = databaseHelper.getCentralsDao().getCentralForImeiOrMac(importedCentral.first.getImeiOrMac());
			// A match already marked for replacement, compared by its IMEI/MAC string, counts as
			// resolved and is skipped.
			boolean alreadyReplaced = false;
			if (central != null) { //There is already central with the same imei or MAC address
				for (Central item : centralsToReplace) {
					if (item.getImeiOrMac().equals(central.getImeiOrMac())) {
						alreadyReplaced = true;
						break;
					}
				}
				if (alreadyReplaced) {
					continue;
				}
				String shownImeiOrMac;

				// Values over 12 characters get dashes and are capped at 18 characters:
				// "123456789012345" becomes "12-345678-901234-5". Shorter values get a colon after
				// every pair, trimmed to 17: "a1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6".
				if (central.getImeiOrMac().length() > 12) {
					shownImeiOrMac = new StringBuilder(central.getImeiOrMac()).insert(2, "-").insert(9, "-").insert(16, "-").toString().substring(0,18).toUpperCase(Locale.getDefault());
				}else {
					shownImeiOrMac = central.getImeiOrMac().replaceAll("(.{2})", "$1:").substring(0,17);
				}

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

				// ustaw dialog message
				alertDialogBuilder
						.setTitle(getString(R.string.import_conflict_title_device, central.getName()))
						.setMessage(getString(R.string.import_conflict_device, shownImeiOrMac, central.getName(), importedCentral.first.getName()))
						.setPositiveButton(R.string.import_conflict_replace, (dialog, which) -> {
							try {
								// On "replace", the stored central is queued for deletion and the
								// imported one takes its order number. The scan then restarts, and
								// this match is now skipped.
								centralsToReplace.add(central);
								importedCentral.first.setNumber(central.getNumber());
								findImportedCentralsDuplicatedImeisOrMacs(importedCentrals, centralsToReplace);
							} catch (Exception ex) {
								Debug.i("Failed to find imported central for duplicated imei. " + ex.toString());
							}
						})
						.setNegativeButton(R.string.import_conflict_keep, (dialog, which) -> {
							try {
								// On "keep", the imported central is dropped and the numbers above
								// it are closed up. For example, imports numbered 5, 6, 7 with 6
								// dropped leave 5 and 6. The scan then restarts without it.
								importedCentrals.remove(importedCentral);

								for (Pair<Central, List<Camera>> c : importedCentrals)
									if (c.first.getNumber() > importedCentral.first.getNumber())
										c.first.setNumber(c.first.getNumber() - 1);
								findImportedCentralsDuplicatedImeisOrMacs(importedCentrals, centralsToReplace);
							} catch (Exception ex) {
								Debug.i("Failed to find imported central for duplicated imei. " + ex.toString());
							}
						})
						.show();
				// Returning leaves at most one conflict dialog open, and the chain continues from
				// the button handlers.
				return;
			}
		}
		// Reached only when a full pass finds no unresolved conflict.
		insertImportedCentrals(importedCentrals, centralsToReplace);
	}

    private void insertImportedCentrals(List<Pair<Central,List<Camera>>> importedCentrals, Collection<Central> centralsToReplace)
    {
        // Play Services availability is checked once for the whole batch.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        boolean googlePlayServicesAvailable = resultCode == ConnectionResult.SUCCESS;

        try
        {
            for(Central c: centralsToReplace)
            {
                // Replaced centrals are deleted before inserting, so the name check below no
                // longer sees their names.
                databaseHelper.getCentralsDao().delete(c);
            }
            for (Pair<Central,List<Camera>> pair : importedCentrals)
            {
                Central central = pair.first;
                String prefix = central.getName();
                Central existingCentralForName;
                int iterationNumber = 1;
                // Suffixes always build on the original name. If "Home" is taken, it tries "Home
                // 2", then "Home 3", until a name is free.
                do {
                    existingCentralForName = databaseHelper.getCentralsDao().getCentralForName(central.getName());
                    if (existingCentralForName != null) {
                        iterationNumber++;
                        central.setName(prefix + " " + iterationNumber);
                    }
                }while (existingCentralForName != null);

                // With Play Services available and notifications on, the central is marked as not
                // yet synchronized with the notifications server. Otherwise notifications are
                // switched off and the central is marked as synchronized.
                if (googlePlayServicesAvailable && central.areNotificationsOn()) {
                    if (central.areNotificationsOn()) {
                        central.setSynchronizedWithNotificationsServer(false);
                    }
                } else {
                    central.setNotificationsOn(false);
                    central.setSynchronizedWithNotificationsServer(true);
                }

                // If notifications are off or the filter contains no "1", the service is disabled,
                // notificationsOn is set to true and the filter becomes "0000000". Otherwise the
                // service is enabled.
                if(!central.areNotificationsOn() || !central.getNotificationsFilter().contains("1")) {
                    central.setNotificationServiceEnabled(false);
                    central.setNotificationsOn(true);
                    central.setNotificationsFilter("0000000");
                }else {
                    central.setNotificationServiceEnabled(true);
                }
                // The central is created before its cameras so each camera can reference the
                // stored central.
                databaseHelper.getCentralsDao().create(central);

                for (Camera c : pair.second) {
                    c.setCentral(central);
                    databaseHelper.getCameraDao().create(c);
                }
            }

            // The count reflects the list after any "keep" removals. For example, 4 imports with
            // one kept back reports 3.
            Toast.makeText(getActivity(), getString(R.string.import_successful_device, String.valueOf(importedCentrals.size())), Toast.LENGTH_SHORT).show();
        } catch (Exception ex)
        {
            Debug.w(ex, "Exception while inserting imported config. " + ex.toString());
            Toast.makeText(getContext(), R.string.import_failed, Toast.LENGTH_SHORT).show();
        }

        // The sync fragment is started after both success and failure. It is added without a
        // container under SYNC_TAG, and it reports back through synchronizationFinished.
        SynchronizationFragment synchronizationFragment = new SynchronizationFragment();

        synchronizationFragment.setCallback(this);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(synchronizationFragment, SYNC_TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void synchronizationFinished() {
        // Re-checks the central count after an import, so the export item is enabled once centrals
        // exist.
        setupPasswordPref();
    }
}
