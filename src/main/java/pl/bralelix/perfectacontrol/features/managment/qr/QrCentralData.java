package pl.bralelix.perfectacontrol.features.managment.qr;

import java.io.Serializable;

public class QrCentralData implements Serializable
{
	private final String	name;
	private final String	id;
	private final String	imei;

	public QrCentralData(String name, String id, String imei)
	{
		this.name = name;
		this.id = id.replaceAll(" ", "");
		this.imei = imei.replaceAll(" ", "");
	}

	public String getName()
	{
		return name == null ? "" : name;
	}

	public String getId()
	{
		return id;
	}

	public String getImei()
	{
		return imei == null ? "" : imei;
	}


}
