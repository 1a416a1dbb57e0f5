/*
 * Asks for a QR password, accepts it only if it is non-empty and made of ASCII letters and digits,
 * and hands it on by one of three routes. After the views are injected, setupButtons wires OK to
 * validate and Cancel to dismissal, while onAttach decides whether the host activity receives the
 * password directly. Otherwise the target fragment gets it, either through
 * CamerasConfigFragment.showCameraQr or through onActivityResult under EXTRA_PASSWORD, as the raw
 * password or, when qrcodeData was given, as the decrypted text.
 */
package pl.bralelix.perfectacontrol.features.management.qr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.features.management.fragment.CamerasConfigFragment;
import pl.bralelix.perfectacontrol.util.SubmitHelper;

import io.noties.debug.Debug;

/**
 * Dialog asking for password.
 */
@EFragment(R.layout.d_backup_password)
public class QrCodePasswordDialog extends AppCompatDialogFragment
{
	@ViewById(R.id.et_password)
	protected EditText	passwordET;

	@ViewById(R.id.et_password_til)
	protected TextInputLayout	passwordTIL;

	@ViewById(R.id.bt_positive)
	protected Button	positiveBtn;

	@ViewById(R.id.bt_negative)
	protected Button	negativeBtn;

	@FragmentArg
	protected int		titleRes;

	/**
	 * Encrypted hex from a scanned code; when null the dialog only collects a password.
	 */
	@FragmentArg
	protected String	qrcodeData;

	public static final String	EXTRA_PASSWORD	= "password";

	/**
	 * Set only in onAttach; when null, every result and every cancel goes to the target fragment.
	 */
	QrCodePasswordObtained	host;

	/**
	 * A host activity that takes the password itself, when no target fragment asks for it.
	 */
	public interface QrCodePasswordObtained
	{
		void onQrCodePasswordObtained(String password);
	}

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
		positiveBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				validate();
			}
		});
		negativeBtn.setText(R.string.cancel);
		negativeBtn.setVisibility(View.VISIBLE);
		negativeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getDialog().dismiss();

				if (host == null)
				{
					// Without a host, the target fragment is told of the cancel with
					// RESULT_CANCELED and no intent.
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
				}
			}
		});

		SubmitHelper.submitByEnter(passwordET, positiveBtn);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			// The activity is used only if no target fragment was set, so a target fragment takes
			// precedence even when the activity implements the interface.
			if (context instanceof QrCodePasswordObtained && getTargetFragment() == null)
			{
				host = (QrCodePasswordObtained) context;
			}
		}
		catch (ClassCastException e)
		{
			Debug.d("Wrong cast");
		}
	}

	private void validate()
	{
		// Emptiness is checked first, so an empty field shows the empty error rather than the
		// character error.
		if (passwordET.length() == 0)
		{
			onValidationFailed();
		}
		else if (hasUnsupportedCharacters())
		{
			onCharacterValidationFailed();
		}
		else
		{
			onValidationSucceeded();
		}
	}

	private void onValidationSucceeded()
	{
		dismiss();

		if (host != null)
		{
			host.onQrCodePasswordObtained(passwordET.getText().toString().trim());
		}
		else if (qrcodeData == null && getTargetFragment() instanceof CamerasConfigFragment
				&& getTargetRequestCode() == CamerasConfigFragment.QRCODE_PASSWORD)
		{
			// A camera export asks for the password that protects the code.
			((CamerasConfigFragment) getTargetFragment()).showCameraQr(passwordET.getText().toString().trim());
		}
		else
		{
			// With scanned data the target gets it decrypted (null for a wrong password), under the
			// same key.
			String password = passwordET.getText().toString().trim();
			String result = qrcodeData == null ? password : QrCodeDecryptor.decryptQRCode(qrcodeData, password);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_PASSWORD, result);
			// A null result maps to RESULT_FIRST_USER, otherwise RESULT_OK; without qrcodeData the
			// result is the validated non-empty password itself, so that path always reports
			// RESULT_OK.
			getTargetFragment().onActivityResult(getTargetRequestCode(),
					result != null ? Activity.RESULT_OK : Activity.RESULT_FIRST_USER, intent);
		}
	}

	private void onValidationFailed()
	{
		passwordTIL.setError(getString(R.string.error_empty));
	}

	private void onCharacterValidationFailed()
	{
		passwordTIL.setError(getString(R.string.unsupported_chars));
	}

	/**
	 * Returns true if the password contains a character other than a letter or a digit.
	 */
	private boolean hasUnsupportedCharacters()
	{
		String keyCharSet = "a-zA-Z0-9";
		// Any character outside ASCII letters and digits matches: "abc1" passes, while "ab-c", "é"
		// or a space is rejected.
		Pattern p = Pattern.compile("[^" + keyCharSet + "]", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(passwordET.getText());

		return m.find();
	}
}
