package data;

import data.coordinate.LatLon;

/**
 * The south-west (min) and north-east (max) corners of an area.
 */
public class Bounds
{
	/**
	 * Smallest latitude and longitude, each taken separately, so not always one real point.
	 */
	public LatLon min;
	public LatLon max;

	public Bounds(LatLon min, LatLon max)
	{
		this.min = min;
		this.max = max;
	}
}
