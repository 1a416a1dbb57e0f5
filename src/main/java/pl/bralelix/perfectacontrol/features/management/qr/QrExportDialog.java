/*
 * Shows a central's JSON as an encrypted QR code sized to the screen. The three @AfterViews
 * methods fill in the message, set up a Close button with Cancel hidden, and build the image.
 * setupQrBitmap encrypts centralJson with password through QrCodeEncryptor, renders the hex string
 * with generateQrBitmap, then rescales the bitmap to fit a box of 80% of the display. Any failure
 * in that chain is only logged.
 */
package pl.bralelix.perfectacontrol.features.management.qr;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.perfectacontrol.R;

import io.noties.debug.Debug;

@EFragment(R.layout.d_generated_qr)
public class QrExportDialog extends AppCompatDialogFragment
{
	@ViewById(android.R.id.text1)
	protected TextView	text;

	@ViewById(R.id.generated_qr)
	protected ImageView	image;

	@ViewById(R.id.bt_negative)
	protected Button	negativeBtn;

	@ViewById(R.id.bt_positive)
	protected Button	positiveBtn;

	@FragmentArg
	protected int		titleRes;

	/**
	 * Used as the encryption secret; it must be non-null because QrCodeEncryptor calls getBytes on
	 * it.
	 */
	@FragmentArg
	protected String	password;

	@FragmentArg
	protected int		messageRes;

	@FragmentArg
	protected String	centralJson;

	/**
	 * Width and height in pixels requested from the QR writer, also used as the row stride when
	 * copying pixels into the bitmap.
	 */
	private static final int SIZE = 600;


	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(titleRes);
		return dialog;
	}


	@AfterViews
	protected void setUpMessage()
	{
		text.setText(getString(messageRes));
	}


	@AfterViews
	protected void setupButtons()
	{
		positiveBtn.setText(R.string.close);
		positiveBtn.setVisibility(View.VISIBLE);
		positiveBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getDialog().dismiss();
			}
		});
		negativeBtn.setText(R.string.cancel);
		negativeBtn.setVisibility(View.GONE);
		negativeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getDialog().dismiss();
			}
		});
	}

	/**
	 * Uses users password and fully decrypted user data to encrypt QrCode, generate bitmap and attach to image view
	 */
	@AfterViews
	protected void setupQrBitmap()
	{
		try
		{
			String encodedQrData = QrCodeEncryptor.encryptQRCode(password, centralJson);

			Bitmap bitmap = generateQrBitmap(encodedQrData);

			int bmHeight = bitmap.getHeight();
			int bmWidth = bitmap.getWidth();
			float scale;


			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			// Both limits are 80% of the display, e.g. a 1080×1920 screen gives a 864×1536 box.
			int containerWidth = (int) (dm.widthPixels * 0.8F);
			int containerHeight = (int) (dm.heightPixels * 0.8F);


			// On a portrait screen both branches keep the width and derive the height; on a
			// landscape screen they start from the height.
			boolean isHeightGreater = containerHeight > containerWidth;

			// The writer is asked for SIZE by SIZE, so with equal sides the ratio is 1 and the
			// else branch runs.
			float ratio = (float) bmHeight / (float) bmWidth;
			if (ratio > 1)
			{
				// falling vertical -----------

				if (isHeightGreater)
				{
					scale = containerWidth * ratio;
					containerHeight = (int) scale;
				}
				else
				{
					scale = (float) containerHeight / ratio;
					containerWidth = (int) scale;
				}
			}
			else
			{
				// falling horizontal --------------

				if (isHeightGreater)
				{
					// Portrait example: width 864 and ratio 1 give height 864, so the scaled code
					// is 864×864.
					scale = containerWidth / ratio;
					containerHeight = (int) scale;
				}
				else
				{
					// Landscape example: on 1920×1080 the box is 1536×864; width becomes 864 and
					// height 864×ratio, so a square code ends up 864×864.
					scale = containerHeight * ratio;
					containerWidth = containerHeight;
					containerHeight = (int) scale;
				}
			}


			// Filtering is off, so the module edges are not blurred when scaling.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, containerWidth, containerHeight, false);

			image.setImageBitmap(scaled);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			image.setLayoutParams(params);
			image.setMaxHeight(containerHeight);
			image.setMaxWidth(containerWidth);
		}
		catch (Exception e)
		{
			Debug.i("Exception in Qr Encryption");
		}

	}

	/**
	 * Generates bitmap representation of Qr Code
	 *
	 * @param data data to draw
	 * @return bitmap of the code, or null if the data can not be encoded
	 * @throws WriterException if possible errors while drawing QrCode
	 */
	public static Bitmap generateQrBitmap(String data) throws WriterException
	{
		BitMatrix result;
		try
		{
			// An IllegalArgumentException from the writer yields null; in setupQrBitmap that null
			// makes getHeight throw, which is caught and only logged.
			result = new MultiFormatWriter().encode(data, BarcodeFormat.QR_CODE, SIZE, SIZE, null);
		}
		catch (IllegalArgumentException iae)
		{
			return null;
		}

		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
		{
			int offset = y * w;
			for (int x = 0; x < w; x++)
			{
				// Row-major copy: cell (x, y) lands at y×w + x, with set cells black and the rest
				// white.
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, SIZE, 0, 0, w, h);
		return bitmap;
	}
}
