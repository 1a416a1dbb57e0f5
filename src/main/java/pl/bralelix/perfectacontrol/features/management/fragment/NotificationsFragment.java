/*
 * Shows a push-alarm switch for the central device, a list of checkable filter rows built from
 * resource arrays, and a guided tooltip walkthrough over them. Filter choices live on the
 * activity's central object as a string of '0' and '1' characters, one per row; row taps rewrite
 * that string and switch changes expand or collapse the list. setupFilters builds the rows, then
 * calls setupNotifications, which shows either the switch and list or the disabled text depending
 * on whether the central's notification service is enabled. startNotificationIntro picks the
 * enabled or disabled walkthrough from preferences; each tap advances introStep, and the last step
 * stores a preference so that walkthrough is not shown again.
 */
package pl.bralelix.perfectacontrol.features.management.fragment;

import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.lang3.StringUtils;

import pl.bralelix.perfectacontrol.R;
import pl.bralelix.perfectacontrol.app.Prefs_;
import pl.bralelix.perfectacontrol.features.management.ManagementActivity;
import pl.bralelix.perfectacontrol.features.management.ManagementFragment;
import pl.bralelix.perfectacontrol.util.AnimUtils;
import pl.bralelix.perfectacontrol.util.IntroUtils;
import pl.bralelix.push_client_android.util.GcmHelper;

import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

@EFragment(R.layout.f_manage_notifications)
public class NotificationsFragment extends ManagementFragment
{

	/**
	 * Records which intros were already shown; read in startNotificationIntro and written by
	 * finishIntro and endIntro.
	 */
	@Pref protected Prefs_ prefs;

	@ViewById(R.id.parentView) public LinearLayout parentView;

	@ViewById(R.id.sw_alarms) protected Switch alarmsSW;
	@ViewById(R.id.tv_notifDisabled) protected TextView  disabledTV;

	@ViewById(R.id.ll_filters) protected LinearLayout filtersLL;

	/**
	 * Set only in startNotificationIntro, so every intro step that shows or hides it depends on
	 * that call having run first.
	 */
	private View parentBlockingView;

	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1;

	/**
	 * Set when the intro turns the alarms on by itself, so the last branch of
	 * startNotificationIntro runs at most once per fragment instance.
	 */
	private boolean switchedAlarms;
	private int introStep = 0; // 0 - enable Push, 1 - push options, 2 - finish
	/**
	 * One tour object reused across steps: each step replaces its overlay and tooltip, and every
	 * intro click listener cleans it up before the next step.
	 */
	private TourGuide mTutorialHandler;

	/**
	 * Skip-button tour created by dismissIntro; it stays null if no walkthrough started, hence the
	 * check in finishIntro.
	 */
	private TourGuide mDismissTutorialHandler;


	/**
	 * The activity flag is set at the end of setupFilters; without this check a second call would
	 * append a second set of rows.
	 */
	@Override public void setupFragment()
	{
		if (!managementActivity.areFiltersSetup)
			setupFilters();
	}

	/**
	 * Also runs after view injection. Each call inflates one row per notif_types entry and appends
	 * it to filtersLL without removing existing rows.
	 */
	@AfterViews public void setupFilters()
	{
		alarmsSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				// Turning the switch on needs Play services. When the check fails,
				// setChecked(false) fires this listener again with false, so the unchecked branch
				// also runs.
				if (isChecked)
				{
					boolean isPlayAvailable = GcmHelper.checkPlayServices(getActivity(), REQUEST_GOOGLE_PLAY_SERVICES, getString(R.string.playservices), getString(R.string.no), null);
					if (!isPlayAvailable)
					{
						compoundButton.setChecked(false);
						managementActivity.getCentral().setNotificationsOn(true);
						managementActivity.getCentral().setNotificationsFilter("0000000");
					} else
					{
						AnimUtils.expand(filtersLL, AnimUtils.Speed.FAST);
						managementActivity.getCentral().setNotificationsOn(true);
					}
				} else
				{
					// Unchecking collapses the list and writes seven '0' characters, clearing
					// every filter.
					AnimUtils.collapse(filtersLL, AnimUtils.Speed.FAST);
					managementActivity.getCentral().setNotificationsOn(true);
					managementActivity.getCentral().setNotificationsFilter("0000000");
				}
			}
		});

		// listener shared by all filter rows
		View.OnClickListener filterClick = new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// gets called when a filter row is clicked
				Checkable c = (Checkable) v.findViewById(android.R.id.text1);
				// The toggle happens before isChecked is read, so the stored character reflects
				// the new state.
				c.toggle();

				// store the filter state
				int i = (Integer) v.getTag();
				StringBuilder sb = new StringBuilder(StringUtils.rightPad(managementActivity.getCentral().getNotificationsFilter() != null ?
						managementActivity.getCentral().getNotificationsFilter() : "0000000", filtersLL.getChildCount(), '0'));
				// One character per filter row, indexed by the row tag: '1' means the type is on.
				// A missing filter starts from seven '0' characters, so a tap on row 3 with no
				// stored filter gives "0001000"; a shorter one is padded with '0' to one character
				// per row.
				sb.setCharAt(i, c.isChecked() ? '1' : '0');

				// first filter enables or disables rows 1 and 2
				if (i == 0)
				{
					// Row 0 gates rows 1 and 2: both the rows and their check views follow its
					// state.
					filtersLL.getChildAt(1).setEnabled(c.isChecked());
					filtersLL.getChildAt(2).setEnabled(c.isChecked());

					CheckedTextView checked1 = filtersLL.getChildAt(1).findViewById(android.R.id.text1);
					CheckedTextView checked2 = filtersLL.getChildAt(2).findViewById(android.R.id.text1);

					checked1.setEnabled(c.isChecked());
					checked2.setEnabled(c.isChecked());

					// Rows 1 and 2 store '1' only when checked and enabled, so their check marks
					// survive while row 0 is off. For example, "1110000" with a tap on row 0 gives
					// "0000000"; a second tap restores "1110000".
					sb.setCharAt(1, (checked1.isChecked() && checked1.isEnabled()) ? '1' : '0');
					sb.setCharAt(2, (checked2.isChecked() && checked2.isEnabled()) ? '1' : '0');
				}

				// The whole string is written back on every tap.
				managementActivity.getCentral().setNotificationsFilter(sb.toString());
			}
		};

		// build the list of checkable filter rows
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		// Names and colors are read in parallel by index, so the color array must have at least as
		// many entries as the name array.
		String[] filterNames = getResources().getStringArray(R.array.notif_types);
		int[] filterColors = getResources().getIntArray(R.array.notif_types_colors);

		// populate filter rows
		for (int i = 0; i < filterNames.length; i++)
		{
			// create layout by inflater
			ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.i_notif_filter, filtersLL, false);
			vg.setTag(i);

			vg.setOnClickListener(filterClick);

			ImageView iconIV = vg.findViewById(R.id.iv_circle);
			iconIV.setColorFilter(filterColors[i]);

			CheckedTextView checkedView = vg.findViewById(android.R.id.text1);
			checkedView.setText(filterNames[i]);
			// A null filter, or one too short to reach this index, leaves the row unchecked.
			checkedView.setChecked(managementActivity.getCentral().getNotificationsFilter() != null &&
					managementActivity.getCentral().getNotificationsFilter().length() >= i + 1 &&
					managementActivity.getCentral().getNotificationsFilter().charAt(i) == '1');

			// Rows 1 and 2 hide their color dot and are enabled only when the first filter
			// character is '1'.
			if (i == 1 || i == 2)
			{
				iconIV.setVisibility(View.INVISIBLE);
				checkedView.setEnabled(managementActivity.getCentral().getNotificationsFilter() != null &&
						managementActivity.getCentral().getNotificationsFilter().charAt(0) == '1');
			}

			filtersLL.addView(vg);
		}

		// Runs after the rows exist, because enableNotifications may change the switch, and its
		// listener expands or collapses filtersLL.
		setupNotifications();
		managementActivity.areFiltersSetup = true;
	}

	public void setupNotifications()
	{
		// A server answer can come before the pager has attached this page; setupFilters then
		// applies the same state once the views exist.
		if (managementActivity == null)
			return;
		if (managementActivity.getCentral().isNotificationServiceEnabled())
			enableNotifications();
		else
			disableNotifications();
	}


	public void disableNotifications()
	{
		// If the switch was on, this fires its listener, which collapses the list and writes the
		// all-'0' filter.
		alarmsSW.setChecked(false);
		alarmsSW.setVisibility(View.GONE);
		disabledTV.setVisibility(View.VISIBLE);
		filtersLL.setVisibility(View.GONE);
	}

	public void enableNotifications()
	{
		// The switch shows as on only when notifications are on and at least one filter character
		// is '1' (a filter not chosen yet has none). The filter list uses the same condition to
		// decide whether it is shown.
		alarmsSW.setChecked(managementActivity.getCentral().areNotificationsOn() &&
				StringUtils.contains(managementActivity.getCentral().getNotificationsFilter(), "1"));
		alarmsSW.setVisibility(View.VISIBLE);
		disabledTV.setVisibility(View.GONE);
		filtersLL.setVisibility(!managementActivity.getCentral().areNotificationsOn() ||
				!StringUtils.contains(managementActivity.getCentral().getNotificationsFilter(), "1") ?
				View.GONE : View.VISIBLE);
	}

	// ------------------------------------------------ INTROs ------------------------------------------------


	public void startNotificationIntro()
	{
		// When the activity has no blocking view, the method does nothing.
		parentBlockingView = ((ManagementActivity) getActivity()).getBlockingView();

		if (parentBlockingView != null)
		{
			// There are three cases, checked in order. If the service is enabled and its intro has
			// not been shown, the enabled walkthrough runs. If the service is disabled and its
			// intro has not been shown, the disabled walkthrough runs. Otherwise, once per
			// fragment, and only with Play services available, the alarms are switched on.
			if (managementActivity.getCentral().isNotificationServiceEnabled() && !prefs.centralEnabledNotificationIntroShown().get())
			{
				dismissIntro();

				startEnabledPushIntro();
				parentBlockingView.setOnClickListener(onEnabledIntroClickListener());
			} else if (!managementActivity.getCentral().isNotificationServiceEnabled() && !prefs.centralDisabledNotificationIntroShown().get())
			{
				dismissIntro();

				startDisabledPushIntro();
				parentBlockingView.setOnClickListener(onDisabledIntroClickListener());
			} else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS &&
					managementActivity.getCentral().isNotificationServiceEnabled() && !switchedAlarms)
			{
				switchedAlarms = true;

				// enter filter settings 
				alarmsSW.setChecked(true);
				// callOnClick runs filterClick for row 0, toggling it and storing the updated
				// filter.
				filtersLL.getChildAt(0).callOnClick();
			}
		}
	}


	private View.OnClickListener onEnabledIntroClickListener()
	{
		return new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				mTutorialHandler.cleanUp();

				// Step 0 shows the filters tooltip, step 1 points at the stepper's next button,
				// and any later step stores the preference and hides the overlay.
				switch (introStep)
				{
					case 0: // start push options

						// With Play services, turning the switch on lets its listener expand the
						// list. Without them, the list is only expanded so the filters tooltip has
						// a target.
						if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS)
						{
							alarmsSW.setChecked(true);
							filtersLL.getChildAt(0).callOnClick();
						} else
							AnimUtils.expand(filtersLL, AnimUtils.Speed.FAST);

						startPushOptionsIntro();

						break;

					case 1: // push options clicked, finish intro
						// If the switch is still off, the list opened for the tour is collapsed
						// again.
						if (!alarmsSW.isChecked())
							AnimUtils.collapse(filtersLL, AnimUtils.Speed.FAST);

						startFinishIntro(true);
						break;

					default: // finish intro
						finishIntro(true);
				}
				introStep++;
			}
		};
	}

	private View.OnClickListener onDisabledIntroClickListener()
	{
		return new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				mTutorialHandler.cleanUp();

				// The disabled walkthrough takes two taps: the first shows the finish step, the
				// second completes it.
				switch (introStep)
				{
					case 0: // show the finish step

						startFinishIntro(false);

						break;

					default: // finish intro
						finishIntro(false);
				}
				introStep++;
			}
		};
	}

	private void startEnabledPushIntro()
	{
		// The overlay gets a fresh listener instance, but every instance shares the introStep
		// field.
		mTutorialHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK)
				.setOverlay(IntroUtils.getRectangleOverlay(onEnabledIntroClickListener()))
				.setToolTip(
						new ToolTip()
								.setDescription(getString(R.string.intro_notif_push_device))
								.setGravity(Gravity.TOP));

		parentBlockingView.setVisibility(View.VISIBLE);
		mTutorialHandler.playOn(alarmsSW);
	}

	private void startDisabledPushIntro()
	{
		String description = getString(R.string.intro_notif_off_device, getString(R.string.perfecta_soft_name));
		// The description is formatted with the product name string.
		mTutorialHandler = TourGuide.init(getActivity()).with(TourGuide.Technique.CLICK)
				.setOverlay(IntroUtils.getRectangleOverlay(onDisabledIntroClickListener()))
				.setToolTip(
						new ToolTip()
								.setDescription(description)
								.setGravity(Gravity.TOP));

		parentBlockingView.setVisibility(View.VISIBLE);
		mTutorialHandler.playOn(disabledTV);
	}

	private void startPushOptionsIntro()
	{
		// Runs 500 ms later on the calling thread's looper and replaces the overlay and tooltip of
		// the existing tour, so mTutorialHandler must already be set.
		new Handler().postDelayed(new Runnable()
		{
			@Override public void run()
			{
				mTutorialHandler.setOverlay(IntroUtils.getRectangleOverlay(onEnabledIntroClickListener()))
						.setToolTip(
								new ToolTip()
										.setDescription(getString(R.string.intro_notif_filters))
										.setGravity(Gravity.TOP))
						.playOn(filtersLL);
			}
		}, 500);

	}

	private void startFinishIntro(final boolean isEnabled)
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override public void run()
			{
				// isEnabled picks which listener the overlay gets, so the next tap continues the
				// same walkthrough.
				mTutorialHandler.setOverlay(IntroUtils.getBigCircleOverlay(isEnabled ?
						onEnabledIntroClickListener() : onDisabledIntroClickListener()))
						.setToolTip(
								new ToolTip()
										.setDescription(getString(R.string.intro_notif_next_device))
										.setGravity(Gravity.LEFT | Gravity.TOP))
						.playOn(((ManagementActivity) getActivity()).getStepperNextView());
			}
		}, 500);
	}

	private void finishIntro(boolean enabledNotification)
	{
		// Only the walkthrough that just ran is marked as shown.
		if (enabledNotification)
			prefs.centralEnabledNotificationIntroShown().put(true);
		else
			prefs.centralDisabledNotificationIntroShown().put(true);
		mTutorialHandler.cleanUp();

		if (mDismissTutorialHandler != null)
			mDismissTutorialHandler.cleanUp();

		parentBlockingView.setVisibility(View.GONE);
	}

	public void dismissIntro()
	{
		// Shows a skip control on the activity's skip view; tapping it ends every intro through
		// endIntro.
		mDismissTutorialHandler = IntroUtils.getSkipIntro(getActivity(), ((ManagementActivity) getActivity()).getSkipView(), onSkipClickListener());
	}

	View.OnClickListener onSkipClickListener()
	{
		return new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				endIntro();
			}
		};
	}

	private void endIntro()
	{
		// end all intros
		prefs.centralDataIntroShown().put(true);
		prefs.centralEnabledNotificationIntroShown().put(true);
		prefs.centralDisabledNotificationIntroShown().put(true);
		// Both the skip tour and the current step's tour are removed before the blocking view is
		// hidden.
		mDismissTutorialHandler.cleanUp();
		mTutorialHandler.cleanUp();

		parentBlockingView.setVisibility(View.GONE);
	}

}
