package data.gpx;

import data.Bounds;
import data.coordinate.LatLon;

import java.util.ArrayList;

/**
 * The tracks and waypoints of one GPX file, and the text of its last color element.
 */
public class GPXData
{
	private final ArrayList<GPXTrack> tracks = new ArrayList<GPXTrack>();
	private final ArrayList<WayPoint> wayPoints = new ArrayList<WayPoint>();
	/**
	 * Null until a color element is read; each later one replaces it.
	 */
	private String lastColor;

	public ArrayList<GPXTrack> getTracks()
	{
		return tracks;
	}

	public ArrayList<WayPoint> getWayPoints()
	{
		return wayPoints;
	}

	public String getLastColor()
	{
		return lastColor;
	}

	public void setLastColor(String lastColor)
	{
		this.lastColor = lastColor;
	}

	/**
	 * The corners of the area holding every track point and waypoint.
	 */
	public Bounds getBounds()
	{
		// Copied, so adding track points leaves the waypoint list unchanged.
		ArrayList<WayPoint> points = new ArrayList<WayPoint>(wayPoints);
		for (GPXTrack track : tracks)
		{
			points.addAll(track.getTrackPoints());
		}
		// With no points at all these stay as set, so min is +Infinity and max is -Infinity.
		double minLat = Double.POSITIVE_INFINITY;
		double minLon = Double.POSITIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;
		double maxLon = Double.NEGATIVE_INFINITY;
		for (WayPoint point : points)
		{
			LatLon ll = point.getCoordinates();
			minLat = Math.min(minLat, ll.getLatitude());
			minLon = Math.min(minLon, ll.getLongitude());
			maxLat = Math.max(maxLat, ll.getLatitude());
			maxLon = Math.max(maxLon, ll.getLongitude());
		}
		return new Bounds(new LatLon(minLat, minLon), new LatLon(maxLat, maxLon));
	}
}
