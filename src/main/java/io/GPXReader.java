/*
 * Parses a GPX stream with StAX in one pass inside the constructor and fills a GPXData that
 * getGPXDataObject then hands out. Two cursors, the open track and the open point, decide where
 * each point and each name goes, and each is cleared at its own end tag. The reader and the input
 * stream are closed however parsing ends.
 */
package io;

import data.coordinate.LatLon;
import data.gpx.GPXData;
import data.gpx.GPXTrack;
import data.gpx.WayPoint;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a GPX 1.0 or 1.1 stream. Elements are matched by local name, whatever their namespace.
 */
public class GPXReader
{
	private final GPXData data = new GPXData();

	public GPXReader(InputStream ins) throws XMLStreamException
	{
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(ins);
		try
		{
			// This is null outside a trk element, so a trkpt found there is parsed but kept in no
			// list.
			GPXTrack track = null;
			WayPoint point = null;
			while (reader.hasNext())
			{
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT)
				{
					String element = reader.getLocalName();
					if (element.equals("trk"))
					{
						track = new GPXTrack();
						data.getTracks().add(track);
					}
					else if (element.equals("trkpt") || element.equals("wpt"))
					{
						// A missing lat or lon attribute makes parseDouble throw, which ends the
						// read.
						point = new WayPoint(new LatLon(
								Double.parseDouble(reader.getAttributeValue(null, "lat")),
								Double.parseDouble(reader.getAttributeValue(null, "lon"))));
						if (element.equals("wpt"))
							data.getWayPoints().add(point);
						else if (track != null)
							track.getTrackPoints().add(point);
					}
					else if (element.equals("name"))
					{
						// A name belongs to the innermost open point, else to the open track.
						String name = reader.getElementText().trim();
						if (point != null)
							point.setName(name);
						else if (track != null)
							track.setName(name);
					}
					else if (element.equals("color"))
					{
						// Each color element, wherever it stands, overwrites the one before, so a
						// color at file level that comes after a track's color wins.
						data.setLastColor(reader.getElementText().trim());
					}
				}
				else if (event == XMLStreamConstants.END_ELEMENT)
				{
					String element = reader.getLocalName();
					if (element.equals("trk"))
						track = null;
					else if (element.equals("trkpt") || element.equals("wpt"))
						point = null;
				}
			}
		}
		finally
		{
			reader.close();
			try {ins.close();} catch (IOException e) {}
		}
	}

	public GPXData getGPXDataObject()
	{
		return data;
	}
}
