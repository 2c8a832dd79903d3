/*
 * Converts GPX track data into a KML file with one styled line placemark per track. A constructor
 * loads the GPX data, either parsed from a file or stream or passed in ready-made. write then
 * reorders the tracks through optimize, which chains the main tracks end to start with
 * closestTrack and reverses any track that fits better backwards. It emits the document through
 * the shared writer field, which is set only inside write, so writeStyle, writeTrack and
 * writeLookAt work only while write is running. Track names drive both the ordering (start and
 * bypass markers) and the line style chosen for each track.
 */
package pritaria.david;

import data.coordinate.LatLon;
import data.gpx.GPXData;
import data.gpx.GPXTrack;
import data.gpx.WayPoint;

import io.GPXReader;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import painters.ColorMap;

public class KmlTrack
{

	/**
	 * Default namespace of the kml root; the gx prefix is bound to the second namespace and
	 * declared on the same root element.
	 */
	final String KML_NAMESPACE = "http://www.opengis.net/kml/2.2";
	final String GX_NAMESPACE = "http://www.google.com/kml/ext/2.2";

	/**
	 * Created anew in each write call and closed at its end; every write helper below emits
	 * through it.
	 */
	private XMLStreamWriter writer;
	private GPXData route;
	private static final double DEGREES_TO_RADIANS = Math.PI/180;

	public KmlTrack(File inFile) throws FileNotFoundException, XMLStreamException, ParseException
	{
		// The stream is handed to the stream constructor, which parses the whole route while the
		// object is being built.
		this(new FileInputStream(inFile));

	}

	public KmlTrack(InputStream ins) throws FileNotFoundException, XMLStreamException, ParseException
	{
		GPXReader reader = new GPXReader(ins);
		route = reader.getGPXDataObject();

	}

	public KmlTrack(GPXData route) throws FileNotFoundException, XMLStreamException, ParseException
	{
		// The given data is used as is, with no parsing.
		this.route = route;
	}

	public static void main (String[] args) throws Exception
	{

		// Fixed file names resolved against the working directory; the tracks are written as
		// separate placemarks, not merged into one line.
		File gpxFile = new File("HunterTour.gpx");
		File kmlFile = new File("HunterTour.kml");
		KmlTrack kmlTrack = new KmlTrack(gpxFile);
		kmlTrack.write(kmlFile, false);
	}

	/**
	 * Orders tracks for output: a track whose name contains "start" heads the list, the remaining
	 * main tracks follow in nearest-neighbour order, and tracks whose names contain "bypass" go
	 * last in their input order. "start" is tested first, so a name holding both markers counts as
	 * the start.
	 */
	private ArrayList<GPXTrack> optimize(ArrayList<GPXTrack> in)
	{
		ArrayList<GPXTrack> bypassTracks = new ArrayList<GPXTrack>();
		ArrayList<GPXTrack> mainTracks = new ArrayList<GPXTrack>();
		GPXTrack firstTrack = null;
		for (GPXTrack gpxTrack: in)
		{
			String trkName = gpxTrack.getName();
			if (trkName.contains("start"))
				firstTrack = gpxTrack;
			else if (trkName.contains("bypass"))
				bypassTracks.add(gpxTrack);
			else
				mainTracks.add(gpxTrack);
		}

		ArrayList<GPXTrack> sortedTracks = new ArrayList<GPXTrack>();

		int n=mainTracks.size();
		// With no main tracks there is no chain: the start track, if any, then the bypass tracks.
		if (n==0)
		{
			if (firstTrack!=null)
				sortedTracks.add(firstTrack);
			sortedTracks.addAll(bypassTracks);
			return sortedTracks;
		}
		// Without a start track, the first main track in input order opens the chain in its own
		// direction and is taken out of the candidates so it is not chained twice.
		if (firstTrack==null)
		{
			firstTrack = mainTracks.get(0);
			mainTracks.remove(firstTrack);
		}

		sortedTracks.add(firstTrack);


		// Each closestTrack call removes the track it returns from mainTracks, so the loop ends
		// after one pass per main track; the returned track becomes the tail that the next one is
		// measured from.
		while (mainTracks.size()>0)
		{
			firstTrack = closestTrack(firstTrack, mainTracks);
			sortedTracks.add(firstTrack);
		}

		sortedTracks.addAll(bypassTracks);
		return sortedTracks;
	}

	/**
	 * Scores each candidate by whichever of its two ends lies nearer the last point of lastTrack,
	 * keyed in a TreeMap by that distance, so firstEntry gives the closest. If a candidate's last
	 * point is the nearer end, its reversed form is stored so the chain can enter at that end.
	 * Example: lastTrack ends at (0,0) and a candidate runs from (0,5) to (0,1); it is about 1
	 * degree away at its end against 5 at its start, so it is reversed to run from (0,1) to (0,5).
	 * Needs a non-empty mainTracks and at least one point in every track involved.
	 */
	private GPXTrack closestTrack(GPXTrack lastTrack, ArrayList<GPXTrack> mainTracks) {

		ArrayList<WayPoint> lastTrackPoints = lastTrack.getTrackPoints();
		WayPoint lastPoint = lastTrackPoints.get(lastTrackPoints.size()-1);

		TreeMap<Double,GPXTrack> distanceMap = new TreeMap<Double,GPXTrack>();

		for (int i=0; i< mainTracks.size(); i++)
		{
			GPXTrack compareTrack = mainTracks.get(i);

			ArrayList<WayPoint> trackPoints = compareTrack.getTrackPoints();
			WayPoint beginPoint = trackPoints.get(0);
			WayPoint altBeginPoint = trackPoints.get(trackPoints.size()-1);

			LatLon ll1 = lastPoint.getCoordinates();
			LatLon ll2 = beginPoint.getCoordinates();
			LatLon ll3 = altBeginPoint.getCoordinates();

			double angle1 = linearDistance(ll1, ll2);
			double angle2 = linearDistance(ll1, ll3);
			if (angle1<angle2)
				distanceMap.put(angle1, compareTrack);
			else
				distanceMap.put(angle2, reverse(compareTrack));


		}

		GPXTrack closestTrack = distanceMap.firstEntry().getValue();
		mainTracks.remove(closestTrack);
		return closestTrack;

	}

	/**
	 * Flips the order of the list that getTrackPoints returns and hands back the same GPXTrack
	 * object, which keeps its original name.
	 */
	private GPXTrack reverse(GPXTrack compareTrack)
	{
		Collections.reverse(compareTrack.getTrackPoints());
		return compareTrack;
	}

	/**
	 * Writes the whole KML document: the document name and open flag, a LookAt on the first point
	 * of the first ordered track, the line styles, and then a Tracks folder holding a Paths folder
	 * of placemarks. With oneLineOnly false, each ordered track becomes its own placemark; with it
	 * true, the non-bypass tracks are joined into one placemark named after the file.
	 */
	public void write(File kmlFile, boolean oneLineOnly) throws FactoryConfigurationError,
	XMLStreamException, IOException, ParseException
	{
		if (kmlFile.exists())
			kmlFile.delete();

		ArrayList<GPXTrack> tracks = optimize(route.getTracks());

		// Only the trailing extension is removed.
		String name = kmlFile.getName().replaceAll("\\.kml$", "");
		// Fallback view point, used only when there is no track to take a first point from.
		WayPoint firstPoint = new WayPoint(new LatLon(41, 75));
		if (tracks.size()>0)
		{
			GPXTrack firstTrack = tracks.get(0);
			firstPoint = firstTrack.getTrackPoints().get(0);
		}

		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		FileWriter fwriter= new FileWriter(kmlFile);
		// The stream writer is closed before the FileWriter; closing a StAX stream writer does not
		// close the output beneath it, so both finally blocks are needed.
		try
		{
			writer = factory.createXMLStreamWriter(fwriter);
			try
			{

				writer.writeStartDocument();
				writer.writeCharacters("\n");
				writer.writeStartElement("kml");
				writer.writeDefaultNamespace(KML_NAMESPACE);
				// setPrefix binds gx for elements written later, while writeNamespace puts the
				// xmlns:gx declaration on the kml element itself.
				writer.setPrefix("gx", GX_NAMESPACE);
				writer.writeNamespace("gx", GX_NAMESPACE);
				writer.writeCharacters("\n");
				writer.writeStartElement("Document");
				writer.writeStartElement("name");
				writer.writeCharacters(name);
				writer.writeEndElement();
				writer.writeStartElement("open");
				writer.writeCharacters("1");
				writer.writeEndElement();
				writer.writeCharacters("\n");
				writeLookAt(firstPoint);
				// These style ids must match the names that getStyleForName returns, since each
				// placemark refers to one of them by #id.
				writeStyle("dirtStyle", Color.ORANGE);
				writeStyle("betterdirtStyle", Color.RED);
				writeStyle("trkStyle", Color.BLACK);
				writeStyle("twoTrackStyle", Color.GREEN);
				writeStyle("scenicStyle", Color.BLUE);
				writeStyle("unknownStyle", Color.cyan);
				writeStyle("streetStyle", ColorMap.Purple);
				writeStyle("bypassStyle", Color.YELLOW);

				writer.writeStartElement("Folder");
				writer.writeStartElement("name");
				writer.writeCharacters("Tracks");
				writer.writeEndElement();
				writer.writeStartElement("open");
				writer.writeCharacters("1");
				writer.writeEndElement();
				writer.writeCharacters("\n");
				writer.writeStartElement("Folder");
				writer.writeStartElement("name");
				writer.writeCharacters("Paths");
				writer.writeEndElement();

				if (oneLineOnly)
				{
					// Requires at least one ordered track. The first one (the start track or the
					// head of the chain) collects, in chain order, the points of every later
					// non-bypass track, appended onto its own point list; bypass tracks are left
					// out of the merged line.
					GPXTrack commonTrack = tracks.remove(0);

					ArrayList<WayPoint> commonWaypoints = commonTrack.getTrackPoints();

					for (GPXTrack gpxTrack: tracks)
					{
						if (gpxTrack.getName().contains("bypass"))
							continue;
						ArrayList<WayPoint> gpxWayPoints = gpxTrack.getTrackPoints();
						for (WayPoint wayPoint : gpxWayPoints)
						{
							commonWaypoints.add(wayPoint);
						}
					}
					// The merged track is renamed to the file's base name, so its style is chosen
					// from that name through getStyleForName.
					commonTrack.setName(name);
					writeTrack(commonTrack);
				}
				else
				{
					for (GPXTrack gpxTrack: tracks)
					{
						writeTrack(gpxTrack);
					}
				}
				writer.writeCharacters("\n");
				writer.writeEndElement(); // end folder

				// With the Paths folder closed, these three calls close the Tracks folder, the
				// Document and the kml root, in that order.
				writer.writeEndElement();

				writer.writeEndElement();
				writer.writeEndElement();


			}finally
			{
				writer.close();
			}
		}finally
		{
			fwriter.close();
		}


	}

	/**
	 * Emits one Style whose LineStyle has the given colour and a fixed width of 4; placemarks
	 * refer to it through the id in their styleUrl.
	 */
	private void writeStyle(String styleID, Color color) throws XMLStreamException {
		writer.writeStartElement("Style");
		writer.writeAttribute("id", styleID);
		writer.writeStartElement("LineStyle");
		writer.writeStartElement("color");
		writer.writeCharacters(encodeColorABGR(color));
		writer.writeEndElement();
		writer.writeStartElement("width");
		writer.writeCharacters("4");
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();

	}

	/**
	 * Emits one Placemark named after the track and styled through getStyleForName, holding a
	 * single LineString inside a MultiGeometry.
	 */
	private void writeTrack(GPXTrack gpxTrack) throws XMLStreamException {


		writer.writeCharacters("\n");
		writer.writeStartElement("Placemark");
		writer.writeStartElement("name");
		writer.writeCharacters(gpxTrack.getName());
		writer.writeEndElement();
		writer.writeStartElement("styleUrl");

		String style = getStyleForName(gpxTrack.getName());
		writer.writeCharacters(" #" + style);

		writer.writeEndElement();

		writer.writeStartElement("MultiGeometry");
		{
			writer.writeStartElement("LineString");
			writer.writeStartElement("coordinates");

			List<WayPoint> trackPoints = gpxTrack.getTrackPoints();
			for (WayPoint wayPoint : trackPoints)
			{
				// KML coordinate tuples are longitude,latitude,altitude, separated by spaces;
				// Double.toString always writes a dot as the decimal separator, whatever the
				// default locale.
				writer.writeCharacters(Double.toString(wayPoint.getCoordinates().getLongitude()));
				writer.writeCharacters(",");
				writer.writeCharacters(Double.toString(wayPoint.getCoordinates().getLatitude()));
				writer.writeCharacters(",");
				// altitude, 0 for now
				writer.writeCharacters("0 ");
			}

			writer.writeEndElement(); //coords
			writer.writeEndElement(); // line
		}

		writer.writeEndElement(); //multi

		writer.writeEndElement(); //placemark
	}

	/**
	 * Chooses a style id by a case-insensitive prefix of the track name, e.g. "Scenic loop" gives
	 * scenicStyle; names with no listed prefix get unknownStyle. Bypass is matched here by prefix,
	 * whereas optimize checks whether the name merely contains it.
	 */
	private String getStyleForName(String name) {
		String lname = name.toLowerCase();
		if (lname.startsWith("dirt"))
			return "dirtStyle";
		if (lname.startsWith("betterdirt"))
			return "betterdirtStyle";
		if (lname.startsWith("trk"))
			return "trkStyle";
		if (lname.startsWith("twotrack"))
			return "twoTrackStyle";
		if (lname.startsWith("scenic"))
			return "scenicStyle";
		if (lname.startsWith("street"))
			return "streetStyle";
		if (lname.startsWith("bypass"))
			return "bypassStyle";
		return "unknownStyle";
	}

	/**
	 * Writes the document's opening camera, centred on startPoint with a fixed altitude, heading,
	 * tilt and range. It uses the writer field, so it can only be called while write has that
	 * writer open.
	 */
	public void writeLookAt(WayPoint startPoint) throws XMLStreamException
	{
		writer.writeStartElement("LookAt");
		writer.writeStartElement("longitude");
		// Locale.US keeps a dot as the decimal separator; under a locale such as German, %f would
		// write a comma instead.
		writer.writeCharacters(
				String.format(Locale.US, "%f", startPoint.getCoordinates().getLongitude()));
		writer.writeEndElement();
		writer.writeStartElement("latitude");
		writer.writeCharacters(
				String.format(Locale.US, "%f", startPoint.getCoordinates().getLatitude()));
		writer.writeEndElement();
		writer.writeStartElement("altitude");
		writer.writeCharacters("20000");
		writer.writeEndElement();
		writer.writeStartElement("heading");
		writer.writeCharacters("0");
		writer.writeEndElement();
		writer.writeStartElement("tilt");
		writer.writeCharacters("0");
		writer.writeEndElement();
		writer.writeStartElement("range");
		writer.writeCharacters("2000");
		writer.writeEndElement();
		writer.writeStartElement("altitudeMode");
		writer.writeCharacters("relativeToGround");
		writer.writeEndElement();
		writer.writeEndElement();

	}

	/*
	 * Calculates the angle between two LatLons.
	 * Not an accurate representation of linear distance but works for comparison.
	 */
	public static double linearDistance(LatLon from, LatLon to)
	{
		double fromlat = from.getLatitude()*DEGREES_TO_RADIANS;
		double fromlong = from.getLongitude()*DEGREES_TO_RADIANS;
		double tolat = to.getLatitude()*DEGREES_TO_RADIANS;
		double tolong = to.getLongitude()*DEGREES_TO_RADIANS;
		// Checks for same locations
		if (fromlat == tolat && fromlong == tolong)
		{
			return 0.0;
		}

		// Planar distance in radians, with the longitude difference wrapped across the antimeridian
		double latd = tolat - fromlat;
		double lond = tolong - fromlong;

		// Example: going from longitude 179 to -179 gives a raw difference of -358 degrees; adding
		// 2π turns it into 2 degrees, the short way round.
		if (Math.abs(lond) > Math.PI) {
			if (lond > 0)
				lond = -(2*Math.PI - lond);
			else
				lond = 2*Math.PI + lond;
		}

		double distance = Math.hypot(latd,lond);


		return Double.isNaN(distance) ? 0.0 : distance;
	}

	public static String encodeColorABGR(Color color)
	{
		// KML colours are aabbggrr, so red goes in the lowest byte and alpha in the highest; e.g.
		// opaque orange (255,200,0) gives ff00c8ff.
		int rgba = ((color.getRed() &0xff) | (color.getGreen() &0xff) << 8 |
				(color.getBlue() & 0xff) << 16) | ((color.getAlpha() & 0xff ) << 24);
		// Exactly eight hex digits, as the KML colorType asks.
		return String.format("%08x", rgba);
	}
}
