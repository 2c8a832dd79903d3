package data.gpx;

import java.util.ArrayList;

/**
 * A GPX track: its name ("" when the file gives none) and the points of all its segments in order.
 */
public class GPXTrack
{
	private String name = "";
	/**
	 * The points of every trkseg are appended here in read order, so segment breaks are lost.
	 */
	private final ArrayList<WayPoint> trackPoints = new ArrayList<WayPoint>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the track's own list, so changes to it change the track.
	 */
	public ArrayList<WayPoint> getTrackPoints()
	{
		return trackPoints;
	}
}
