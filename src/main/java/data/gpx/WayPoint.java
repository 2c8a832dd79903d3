package data.gpx;

import data.coordinate.LatLon;

/**
 * A GPX point: a track point or a named waypoint.
 */
public class WayPoint
{
	private final LatLon coordinates;
	/**
	 * Null until a name element inside this point sets it.
	 */
	private String name;

	public WayPoint(LatLon coordinates)
	{
		this.coordinates = coordinates;
	}

	public LatLon getCoordinates()
	{
		return coordinates;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
