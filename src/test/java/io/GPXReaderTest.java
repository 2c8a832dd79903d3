/*
 * Checks GPXReader against small GPX documents built in memory: tracks, waypoints, names, the last
 * colour and the bounds, then a missing colour and malformed XML.
 */
package io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import data.Bounds;
import data.gpx.GPXData;
import data.gpx.GPXTrack;
import data.gpx.WayPoint;

import java.io.ByteArrayInputStream;

import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;

public class GPXReaderTest
{
	private static GPXData read(String xml) throws Exception
	{
		return new GPXReader(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getGPXDataObject();
	}

	@Test
	void readsTracksWaypointsColourAndBounds() throws Exception
	{
		// The file's own color comes after the track's namespaced blue, so it is read last and
		// wins. The name at file level comes before any track or point and is dropped.
		GPXData data = read("<gpx xmlns='http://www.topografix.com/GPX/1/0' xmlns:x='urn:x'>"
				+ "<name>file</name>"
				+ "<wpt lat='41.5' lon='-74.1'><name>Gas</name></wpt>"
				+ "<trk><name> dirt one </name><x:extensions><x:color>blue</x:color></x:extensions>"
				+ "<trkseg><trkpt lat='42' lon='-75'/><trkpt lat='42.1' lon='-74.9'/></trkseg>"
				+ "<trkseg><trkpt lat='42.2' lon='-74.8'/></trkseg></trk>"
				+ "<trk><trkseg><trkpt lat='42.3' lon='-74.7'><name>pt</name></trkpt></trkseg></trk>"
				+ "<extensions><color>scenic</color></extensions></gpx>");

		assertEquals(2, data.getTracks().size());
		GPXTrack first = data.getTracks().get(0);
		assertEquals("dirt one", first.getName());
		StringBuilder lats = new StringBuilder();
		for (WayPoint point : first.getTrackPoints())
			lats.append(point.getCoordinates().getLatitude()).append(' ');
		// The points of both segments end up in one list in file order, and a latitude of 42
		// prints as 42.0.
		assertEquals("42.0 42.1 42.2 ", lats.toString());
		// A name inside a track point is the point's, so the second track stays nameless.
		assertEquals("", data.getTracks().get(1).getName());
		assertEquals("pt", data.getTracks().get(1).getTrackPoints().get(0).getName());

		assertEquals(1, data.getWayPoints().size());
		assertEquals("Gas", data.getWayPoints().get(0).getName());
		assertEquals("scenic", data.getLastColor());

		Bounds bounds = data.getBounds();
		// The bounds also take in the waypoint: its 41.5 is the lowest latitude and its -74.1 the
		// highest longitude.
		assertEquals(41.5, bounds.min.getLatitude());
		assertEquals(-75, bounds.min.getLongitude());
		assertEquals(42.3, bounds.max.getLatitude());
		assertEquals(-74.1, bounds.max.getLongitude());
	}

	@Test
	void noColourIsNullAndMalformedXmlFails() throws Exception
	{
		assertEquals(null, read("<gpx><trk><name>a</name></trk></gpx>").getLastColor());
		// The trk end tag does not match the open name element, so the stream reader throws while
		// parsing.
		assertThrows(XMLStreamException.class, () -> read("<gpx><trk><name>a</trk></gpx>"));
	}
}
