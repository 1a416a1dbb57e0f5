/*
 * Holds a central's name, id, IMEI-or-MAC and device kind as immutable serializable strings; the
 * constructor normalises the input and most getters substitute empty text for null.
 */
package pl.bralelix.perfectacontrol.features.management.qr;

import java.io.Serializable;

public class QrCentralData implements Serializable
{
	private final String	name;
	private final String	id;
	private final String	imeiOrMac;
	private final String	device;

	public enum Device
	{
		PERFECTA
	}

	public QrCentralData(String name, String id, String imeiOrMac, Device device)
	{
		this.name = name;
		// Spaces are stripped, so "12 34" becomes "1234"; a null id or imeiOrMac throws here, so
		// id is never null and getId needs no fallback.
		this.id = id.replaceAll(" ", "");
		this.imeiOrMac = imeiOrMac.replaceAll(" ", "");
		this.device = device.toString();
	}

	public String getName()
	{
		return name == null ? "" : name;
	}

	public String getId()
	{
		return id;
	}

	public String getImeiOrMac()
	{
		return imeiOrMac == null ? "" : imeiOrMac;
	}

	public String getDevice()
	{
		return device == null ? "" : device;
	}


}
