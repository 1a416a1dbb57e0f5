/*
 * Performs the lifecycle wiring for CentralDataFragment. In onCreate it creates the prefs and the
 * input method manager and restores codeEdited and userEdited. After the view is created it looks
 * up each view by id, binds the four icon buttons to onIconClick and then calls onViewsCreated.
 * The view references are cleared when the view is destroyed, and the two flags are written to the
 * saved state. FragmentBuilder_ creates the instance and attaches its arguments.
 */
package pl.bralelix.perfectacontrol.features.managment.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;

public final class CentralDataFragment_
    extends CentralDataFragment
    implements HasViews, OnViewChangedListener {

  /**
   * Per-instance notifier that calls onViewChanged once the view exists.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  private View contentView_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The fragment's notifier is swapped in while init_ registers this listener, so the
    // registration goes to onViewChangedNotifier_. The previous notifier is then put back.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Runs before super.onCreate, so prefs, the input manager and the restored flags are set
    // before the parent's onCreate code runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null before inflation and after onDestroyView, which the null checks in
    // onViewChanged tolerate.
    return contentView_ == null? null : (T)contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(layoutInflater, container, savedInstanceState);
    if (contentView_ == null) {
        // Inflated without attaching; the fragment system adds the returned view to the container.
        contentView_ = layoutInflater.inflate(R.layout.f_central_data, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops every view reference, so destroyed views are not held while the fragment instance
    // lives on.
    contentView_ = null;
    parentView = null;
    nameTIL = null;
    nameET = null;
    imeiTIL = null;
    imeiET = null;
    codeTIL = null;
    codeET = null;
    userTIL = null;
    userET = null;
    icons = null;
    centralData = null;
    house = null;
  }

  private void init_(Bundle savedInstanceState) {
    prefs = new Prefs_(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Relies on the fragment being attached in onCreate, so getActivity is non-null here.
    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    restoreSavedInstanceState_(savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fires onViewChanged through the notifier registered in init_.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static CentralDataFragment_.FragmentBuilder_ builder() {
    return new CentralDataFragment_.FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    parentView = (LinearLayout) hasViews.internalFindViewById(R.id.parentView);
    nameTIL = (TextInputLayout) hasViews.internalFindViewById(R.id.til_name);
    nameET = (EditText) hasViews.internalFindViewById(R.id.et_name);
    imeiTIL = (TextInputLayout) hasViews.internalFindViewById(R.id.til_imei);
    imeiET = (EditText) hasViews.internalFindViewById(R.id.et_imei);
    codeTIL = (TextInputLayout) hasViews.internalFindViewById(R.id.til_code);
    codeET = (EditText) hasViews.internalFindViewById(R.id.et_code);
    userTIL = (TextInputLayout) hasViews.internalFindViewById(R.id.til_user);
    userET = (EditText) hasViews.internalFindViewById(R.id.et_user);
    icons = (ViewGroup) hasViews.internalFindViewById(R.id.ll_icons);
    centralData = (ViewGroup) hasViews.internalFindViewById(R.id.ll_central_data);
    house = (ImageButton) hasViews.internalFindViewById(R.id.ib_icon_house);
    // These three buttons are looked up only to attach click listeners; they have no fields.
    View view_ib_icon_lake_house = hasViews.internalFindViewById(R.id.ib_icon_lake_house);
    View view_ib_icon_factory = hasViews.internalFindViewById(R.id.ib_icon_factory);
    View view_ib_icon_garage = hasViews.internalFindViewById(R.id.ib_icon_garage);
    // Each null check lets the layout leave a button out without a crash.
    if (house != null) {
      house.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CentralDataFragment_.this.onIconClick(view);
        }
      });
    }
    if (view_ib_icon_lake_house != null) {
      view_ib_icon_lake_house.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CentralDataFragment_.this.onIconClick(view);
        }
      });
    }
    if (view_ib_icon_factory != null) {
      view_ib_icon_factory.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CentralDataFragment_.this.onIconClick(view);
        }
      });
    }
    if (view_ib_icon_garage != null) {
      view_ib_icon_garage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CentralDataFragment_.this.onIconClick(view);
        }
      });
    }
    // Called last, after every view field has been assigned.
    onViewsCreated();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys must match those read in restoreSavedInstanceState_.
    outState.putBoolean("codeEdited", codeEdited);
    outState.putBoolean("userEdited", userEdited);
  }

  private void restoreSavedInstanceState_(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // getBoolean returns false for a missing key, the same as the initial values.
      codeEdited = savedInstanceState.getBoolean("codeEdited");
      userEdited = savedInstanceState.getBoolean("userEdited");
    }
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, CentralDataFragment> {

    @Override
    public CentralDataFragment build() {
      CentralDataFragment_ fragment_ = new CentralDataFragment_();
      // The adapter calls builder().build() without setting any arguments, so args carries nothing
      // for it.
      fragment_.setArguments(args);
      return fragment_;
    }
  }
}
