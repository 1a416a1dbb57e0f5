/*
 * setupButtons labels and shows both buttons, rejects an empty password, and reports to the target
 * fragment through onActivityResult with its target request code; the dialog title comes from the
 * titleRes argument.
 */
package pl.bralelix.perfectacontrol.features.settings.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.util.SubmitHelper;

/**
 * Asks for the password of a backup and gives it to the target fragment: RESULT_OK with extra "password",
 * or RESULT_CANCELED.
 */
@EFragment(R.layout.d_backup_password)
public class BackupPasswordDialog extends AppCompatDialogFragment
{
	@ViewById(R.id.et_password)
	protected EditText passwordET;

	@ViewById(R.id.et_password_til)
	protected TextInputLayout passwordTIL;

	@ViewById(R.id.bt_positive)
	protected Button positiveBtn;

	@ViewById(R.id.bt_negative)
	protected Button negativeBtn;

	/**
	 * String resource id of the dialog title, applied in onCreateDialog; the caller supplies it as
	 * a fragment argument.
	 */
	@FragmentArg
	protected int titleRes;

	public static final String EXTRA_PASSWORD = "password";

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(titleRes);
		return dialog;
	}

	@AfterViews
	protected void setupButtons()
	{
		positiveBtn.setText(R.string.ok);
		positiveBtn.setVisibility(View.VISIBLE);
		positiveBtn.setOnClickListener(v -> {
			// An empty field shows an error on the input layout and keeps the dialog open without
			// reporting anything. The text is not trimmed, so a password of spaces passes.
			if (passwordET.length() == 0)
			{
				passwordTIL.setError(getString(R.string.error_empty));
				return;
			}
			// Dismissed before reporting; both buttons call getTargetFragment(), so whoever shows
			// the dialog must set a target fragment first.
			dismiss();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_PASSWORD, passwordET.getText().toString());
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		});
		negativeBtn.setText(R.string.cancel);
		negativeBtn.setVisibility(View.VISIBLE);
		negativeBtn.setOnClickListener(v -> {
			dismiss();
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
		});

		SubmitHelper.submitByEnter(passwordET, positiveBtn);
	}
}
