/*
 * Form where a central's name, IMEI, code and user are entered, with a choice of icon and a
 * first-run guided tour. setupView attaches focus listeners that send each field to the activity's
 * presenter for verification when focus leaves it. It also attaches text watchers that write the
 * cleaned values straight into the given Central while the user types. The code and user fields
 * show asterisks when the value equals the default, and codeEdited and userEdited record whether
 * that placeholder has been replaced. startIntroForQrCode starts the tour, and each click on an
 * overlay or on the blocking view advances introStep to the next highlighted view until the tour
 * finishes or is skipped.
 */
package pl.bralelix.perfectacontrol.features.managment.fragment;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.lang3.StringUtils;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.perfectacontrol.features.managment.ManagementActivity;
import pl.bralelix.perfectacontrol.features.managment.ManagementPresenter;
import pl.bralelix.perfectacontrol.features.managment.ManagmentFragment;
import pl.bralelix.perfectacontrol.features.managment.qr.QrCentralData;
import pl.bralelix.perfectacontrol.util.IntroUtils;
import pl.bralelix.perfectacontrol.util.MaskedWatcher;
import pl.bralelix.perfectacontrol.util.NewValueWatcher;
import pl.bralelix.perfectacontrol.util.RemovingToEndWatcher;
import pl.bralelix.perfectacontrol.util.SubmitHelper;

import ru.noties.debug.Debug;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

@EFragment(R.layout.f_central_data)
public class CentralDataFragment extends ManagmentFragment {
  @ViewById(R.id.parentView)
  public LinearLayout parentView;
  @ViewById(R.id.til_name)
  public TextInputLayout nameTIL;
  @ViewById(R.id.et_name)
  public EditText nameET;
  @ViewById(R.id.til_imei)
  public TextInputLayout imeiTIL;
  @ViewById(R.id.et_imei)
  public EditText imeiET;
  @ViewById(R.id.til_code)
  public TextInputLayout codeTIL;
  @ViewById(R.id.et_code)
  public EditText codeET;
  @ViewById(R.id.til_user)
  public TextInputLayout userTIL;
  @ViewById(R.id.et_user)
  public EditText userET;
  @ViewById(R.id.ll_icons)
  protected ViewGroup icons;
  @ViewById(R.id.ll_central_data)
  protected ViewGroup centralData;
  @ViewById(R.id.ib_icon_house)
  protected ImageButton house;
  @SystemService
  protected InputMethodManager inputMethodManager;
  @Pref
  protected Prefs_ prefs;
  /**
   * Tour handler for the current step. The next field holds the skip control, and
   * parentBlockingView is the activity's view that covers the screen while the tour runs.
   */
  private TourGuide mTutorialHandler;
  private TourGuide mDismissTutorialHandler;
  private View parentBlockingView;

  /**
   * Index of the next tour step: 0 central data, 1 user, 2 icons, 3 stepper next button, 4 and
   * above finish.
   */
  private int introStep = 0;

  /**
   * True once the code placeholder has been cleared or a real code is shown. It is saved and
   * restored with the instance state.
   */
  @InstanceState
  boolean codeEdited = false;
  @InstanceState
  boolean userEdited = false;

  /**
   * Kept as fields so the same instance can be removed and then added again. TextView keeps
   * duplicate listeners, so adding it twice would run the formatter twice.
   */
  protected TextWatcher codeFormatTextWatcher = new MaskedWatcher("HH HH HH HH HH HH HH HH");
  protected TextWatcher imeiFormatTextWatcher = new MaskedWatcher("##-######-######-#");

  /**
   * A central with a null id is new. An existing one whose code equals defCode shows asterisks
   * instead, and gets the formatter only on first focus. Any other code is the user's own entry:
   * it counts as edited and keeps the formatter, so a tap does not wipe it.
   */
  public void setupView(Central central, String defUser, String defCode) {

    //EnableErrorLabels
    nameTIL.setErrorEnabled(true);
    imeiTIL.setErrorEnabled(true);
    codeTIL.setErrorEnabled(true);
    userTIL.setErrorEnabled(true);

    if (central.getId() != null) {
      if (central.getCode().equals(defCode)) {
        codeET.setText("** ** ** ** ** ** ** **");
      } else {
        codeET.setText(central.getCode());
        codeEdited = true;
        // Removing first keeps a single copy when setupView runs again on the same views.
        codeET.removeTextChangedListener(codeFormatTextWatcher);
        codeET.addTextChangedListener(codeFormatTextWatcher);
      }
    } else {
      codeET.addTextChangedListener(codeFormatTextWatcher);
    }

    //verification central name while loss focus
    nameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && nameET != null) {
          getActivityPresenter().verifyCentralName(nameET.getText().toString().trim());
        }
      }
    });

    //verification central imei while loss focus
    imeiET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && imeiET != null) {
          // Strips the dashes that the IMEI mask inserts, so "##-######-######-#" input is
          // verified as fifteen bare characters.
          getActivityPresenter().verifyCentralImei(
              imeiET.getText().toString().trim().replace("-", ""));
        }
      }
    });

    //verification central code while loss focus
    codeET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        // First focus clears the placeholder and attaches the formatter (once: a new central has it
        // already). codeEdited survives recreation, so a restored fragment does not clear the
        // field again.
        if (hasFocus && !codeEdited) {
          codeEdited = true;
          codeET.setText("");
          codeET.removeTextChangedListener(codeFormatTextWatcher);
          codeET.addTextChangedListener(codeFormatTextWatcher);
        } else if (!hasFocus && codeET != null) {
          // A blank field with a nonempty default goes back to the asterisks, and the formatter is
          // removed so it does not reformat them. codeEdited is reset so the next focus clears the
          // field again. With an empty default, a blank field is verified as typed.
          if (!defCode.isEmpty() && codeET.getText().toString().isEmpty()) {
            codeEdited = false;
            codeET.removeTextChangedListener(codeFormatTextWatcher);
            codeET.setText("** ** ** ** ** ** ** **");
          } else {
            getActivityPresenter().verifyCentralCode(codeET.getText().toString().trim());
          }
        }
      }
    });

    //verification central user while loss focus
    userET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && !userEdited) {
          userEdited = true;
          userET.setText("");
        } else if (!hasFocus && userET != null) {
          // Same rule as the code field. The placeholder has one asterisk per character of
          // defUser, so a default of "1234" shows "****".
          if (!defUser.isEmpty() && userET.getText().toString().isEmpty()) {
            userEdited = false;
            userET.setText(StringUtils.rightPad("", defUser.length(), "*"));
          } else {
            getActivityPresenter().verifyCentralUser(userET.getText().toString().trim());
          }
        }
      }
    });

    imeiET.addTextChangedListener(new RemovingToEndWatcher());
    codeET.addTextChangedListener(new RemovingToEndWatcher());
    imeiET.addTextChangedListener(imeiFormatTextWatcher);

    nameET.addTextChangedListener(new NewValueWatcher() {
      @Override
      public void onNewValue(String s) {
        // set new text waiting for verification
        central.setName(s.trim());
      }
    });

    imeiET.addTextChangedListener(new NewValueWatcher() {
      @Override
      public void onNewValue(String s) {
        // Uppercases the text and keeps only 0-9 and A-F, so "35-2099ab-..." is stored as
        // "352099AB...".
        String formattedS = s.toUpperCase(Locale.getDefault()).replaceAll("[^A-F0-9]", "");
        central.setImei(formattedS);
      }
    });

    codeET.addTextChangedListener(new NewValueWatcher() {
      @Override
      public void onNewValue(String s) {
        // The asterisk placeholder strips to "", and an empty result falls back to defCode.
        // Showing the placeholder therefore keeps the default code in the central.
        String text = s.toUpperCase(Locale.getDefault()).replaceAll("[^A-F0-9]", "");
        text = text.isEmpty() ? defCode : text;
        central.setCode(text);
      }
    });

    userET.addTextChangedListener(new NewValueWatcher() {
      @Override
      public void onNewValue(String s) {
        // Keeps only digits. A placeholder such as "****" becomes "" and stores defUser.
        String text = s.toUpperCase(Locale.getDefault()).replaceAll("[^0-9]", "");
        text = text.isEmpty() ? defUser : text;
        central.setUser(text);
      }
    });

    // Enter on the user field hides the keyboard and then validates the whole form.
    SubmitHelper.submitByEnter(userET, new Runnable() {
      @Override public void run() {
        hideKeyboard();
        validate();
      }
    });

    // These setText calls go through the watchers attached above, because TextView notifies its
    // TextWatchers on setText.
    nameET.setText(central.getName());
    imeiET.setText(central.getImei());
    // Shows the real code unless it equals a nonempty default; in that case the asterisks are
    // shown.
    codeET.setText(
        defCode.isEmpty() || !defCode.equals(central.getCode()) ? central.getCode()
            : "** ** ** ** ** ** ** **");
    userET.setText(
        defUser.isEmpty() || !defUser.equals(central.getUser()) ? central.getUser()
            : StringUtils.rightPad("", defUser.length(), "*"));
    // The icon index picks the drawable from the array and the button whose tag is that index as a
    // string; for example, icon 2 maps to tag "2".
    TypedArray blueIcons = getResources().obtainTypedArray(R.array.central_icons_blue_36dp);
    ((ImageButton) icons.findViewWithTag(String.valueOf(central.getIcon()))).setImageDrawable(
        blueIcons.getDrawable(central.getIcon()));
    // TypedArray must be recycled after use.
    blueIcons.recycle();
  }

  @Override
  public void setupFragment() {
    getActivityPresenter().setupCentralDataFragment(this);
  }

  @Click(value = {
      R.id.ib_icon_house, R.id.ib_icon_lake_house, R.id.ib_icon_factory, R.id.ib_icon_garage
  }) protected void onIconClick(View icon) {
    // Order matters: the old button is greyed using the icon index read before iconClicked changes
    // it, and the clicked button is then painted blue using the new index.
    TypedArray greyIcons = getResources().obtainTypedArray(R.array.central_icons_lightgrey_36dp);
    TypedArray blueIcons = getResources().obtainTypedArray(R.array.central_icons_blue_36dp);
    ((ImageButton) icons.findViewWithTag(
        String.valueOf(managmentActivity.getCentral().getIcon()))).setImageDrawable(
        greyIcons.getDrawable(managmentActivity.getCentral().getIcon()));
    getActivityPresenter().iconClicked(icon);
    ((ImageButton) icon).setImageDrawable(
        blueIcons.getDrawable(managmentActivity.getCentral().getIcon()));
    greyIcons.recycle();
    blueIcons.recycle();
  }

  public void hideKeyboard() {
    try {
      // getCurrentFocus can be null when nothing has focus. The resulting exception is caught and
      // only logged.
      inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
          0);
    } catch (Exception e) {
      Debug.i("No access to keyboard.");
    }
  }

  public void showQrCodeScanningFailedDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.qr_scan_failed)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Nothing to do
          }
        });
    builder.show();
  }

  public void showQrCodeData(QrCentralData centralData) {
    Toast.makeText(getActivity(), R.string.qr_scan_success_device, Toast.LENGTH_SHORT).show();
    // Remove then add leaves exactly one formatter on the code field, whatever state it was in.
    codeET.removeTextChangedListener(codeFormatTextWatcher);
    codeET.addTextChangedListener(codeFormatTextWatcher);
    nameET.setText(centralData.getName());
    imeiET.setText(centralData.getImei());
    // The QR id goes into the code field. Setting codeEdited afterwards stops the next focus from
    // wiping the scanned value.
    codeET.setText(centralData.getId());
    userET.requestFocus();
    codeEdited = true;
  }

  public void validate() {
    // Sends the IMEI without dashes, as the focus-loss verification does.
    getActivityPresenter().validate(nameET.getText().toString().trim(),
        imeiET.getText().toString().trim().replace("-", ""),
        codeET.getText().toString().trim(), userET.getText().toString().trim());
  }

  private ManagementPresenter getActivityPresenter() {
    return managmentActivity.getPresenter();
  }

  public void startIntroForQrCode(View view) {
    // The tour runs only until the prefs flag is stored by finishIntro or endIntro.
    if (!prefs.centralDataIntroShown().get()) {
      // Creates the skip handler first, because both finishIntro and endIntro call cleanUp on it.
      dismissIntro();
      parentBlockingView = ((ManagementActivity) getActivity()).getBlockingView();
      // A click on the blocking view advances the tour the same way a click on the overlay does.
      parentBlockingView.setOnClickListener(onIntroClickListener());

      mTutorialHandler = TourGuide.init(getActivity())
          .with(TourGuide.Technique.CLICK)
          .setOverlay(IntroUtils.getSmallCircleOverlay(onIntroClickListener()))
          .setToolTip(new ToolTip().setDescription(getString(R.string.intro_data_qr_device))
              .setGravity(Gravity.LEFT | Gravity.BOTTOM));

      parentBlockingView.setVisibility(View.VISIBLE);
      mTutorialHandler.playOn(view);
    }
  }

  private View.OnClickListener onIntroClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clears the step shown now before the switch plays the next one.
        mTutorialHandler.cleanUp();
        switch (introStep) {
          case 0:
            startCentralDataIntro();
            break;
          case 1:
            startUserIntro();
            break;
          case 2:
            startHouseIntro();
            break;
          case 3:
            startNextIntro();
            break;
          default:
            finishIntro();
            break;
        }
        // Incremented after dispatch, so clicks 1 to 4 show the four steps and the fifth finishes.
        introStep++;
      }
    };
  }

  private void startCentralDataIntro() {
    mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
        .setToolTip(new ToolTip().setDescription(getString(R.string.intro_data_central))
            .setGravity(Gravity.BOTTOM))
        .playOn(centralData);
  }

  private void startUserIntro() {
    mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
        .setToolTip(new ToolTip().setDescription(getString(R.string.intro_data_user))
            .setGravity(Gravity.BOTTOM))
        .playOn(userET);
  }

  private void startHouseIntro() {
    mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onIntroClickListener()))
        .setToolTip(new ToolTip().setDescription(getString(R.string.intro_data_icon_device))
            .setGravity(Gravity.TOP))
        .playOn(icons);
  }

  private void startNextIntro() {
    mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(onIntroClickListener()))
        .setToolTip(new ToolTip().setDescription(getString(R.string.intro_data_next))
            .setGravity(Gravity.TOP | Gravity.LEFT))
        .playOn(((ManagementActivity) getActivity()).getStepperNextView());
  }

  private void finishIntro() {
    // Marks only the central data tour as shown. A skip through endIntro also marks both
    // notification tours.
    prefs.centralDataIntroShown().put(true);
    mTutorialHandler.cleanUp();
    mDismissTutorialHandler.cleanUp();
    parentBlockingView.setVisibility(View.GONE);
  }

  public void dismissIntro() {
    mDismissTutorialHandler =
        IntroUtils.getSkipIntro(getActivity(), ((ManagementActivity) getActivity()).getSkipView(),
            onSkipClickListener());
  }

  View.OnClickListener onSkipClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        endIntro();
      }
    };
  }

  /**
   * Reached through the skip control. It sets all three tour flags, so the later notification
   * tours are skipped too.
   */
  private void endIntro() {
    prefs.centralDataIntroShown().put(true);
    prefs.centralEnabledNotificationIntroShown().put(true);
    prefs.centralDisabledNotificationIntroShown().put(true);
    mDismissTutorialHandler.cleanUp();
    mTutorialHandler.cleanUp();
    parentBlockingView.setVisibility(View.GONE);
  }
}
