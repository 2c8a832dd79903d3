/*
 * Holds a latitude and longitude in degrees that the constructor sets once and never changes, and
 * builds a new GeoPosition from them each time one is asked for.
 */
package data.coordinate;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * A latitude and longitude in degrees.
 */
public class LatLon
{
	private final double latitude;
	private final double longitude;

	public LatLon(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public GeoPosition getGeoPosition()
	{
		return new GeoPosition(latitude, longitude);
	}
}
