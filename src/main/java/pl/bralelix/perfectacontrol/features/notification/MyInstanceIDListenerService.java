/*
 * On an instance-ID token refresh, re-registers with the push server the centrals listed by
 * getCentralsWithNotificationsOn. onTokenRefresh reads those centrals from the database and
 * constructs one PushServerRegistrationAT per central, passing this service as both context and
 * RegisterPushHandler. The handler callbacks do nothing with the outcome, and any exception during
 * the loop is only logged.
 */
package pl.bralelix.perfectacontrol.features.notification;

import com.google.android.gms.iid.InstanceIDListenerService;

import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EService;

import pl.bralelix.perfectacontrol.app.Perfecta;
import pl.bralelix.perfectacontrol.database.DatabaseHelper;
import pl.bralelix.perfectacontrol.database.domain.Central;
import pl.bralelix.push_client_android.at.PushServerRegistrationAT;
import pl.bralelix.push_client_android.handler.RegisterPushHandler;

import ru.noties.debug.Debug;

/**
 * Handles notification token update detected. After detection it will reregister centrals with notifications on.
 */
@EService
public class MyInstanceIDListenerService extends InstanceIDListenerService implements RegisterPushHandler
{
	@App
	protected Perfecta app;

	@Override
	public void onTokenRefresh()
	{
		Debug.i("GCM token changed, registering again for notifications.");
		try
		{
			final List<Central> centrals = DatabaseHelper.getInstance(this).getCentralsDao().getCentralsWithNotificationsOn();
			if (centrals != null && !centrals.isEmpty())
			{
				for (Central central : centrals)
				{
					// The IMEI is sent with "1" appended, together with the central's code and its
					// notification filter.
					new PushServerRegistrationAT(
							this,
							central.getImei() + "1",
							central.getCode(),
							this,
							central.getNotificationsFilter());
				}
			}
		}
		catch (Exception e)
		{
			Debug.e("Register with new token failed.", e);
		}
	}

	/**
	 * Registration outcomes, success or failure, are ignored here and in the four callbacks below.
	 */
	@Override
	public void PushRegisterSuccess(String s)
	{
	}

	@Override
	public void PushRegisterDisabled(String s)
	{
	}

	@Override
	public void PushRegisterFail(String s)
	{
	}

	@Override
	public void PushRegisterWrongCentralType(String s)
	{
	}

	@Override
	public void PushRegisterUnexpectedFail(String s)
	{
	}
}
