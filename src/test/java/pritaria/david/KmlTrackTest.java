/*
 * Exports KmlTrack routes to a temporary KML file and checks the text with regular expressions.
 * The tests cover the placemark names and styles of a bundled route, the order and direction of
 * tracks, and the ABGR colour encoding.
 */
package pritaria.david;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KmlTrackTest
{
	@TempDir
	File dir;

	private String write(KmlTrack track) throws Exception
	{
		File kml = new File(dir, "out.kml");
		track.write(kml, false);
		return new String(Files.readAllBytes(kml.toPath()), "UTF-8");
	}

	private List<String> write(KmlTrack track, String regex) throws Exception
	{
		// Collects the first group of each match in turn, so the list follows the order in which
		// the items appear in the file.
		Matcher matcher = Pattern.compile(regex).matcher(write(track));
		List<String> found = new ArrayList<String>();
		while (matcher.find())
			found.add(matcher.group(1));
		return found;
	}

	private static KmlTrack gpx(String tracks) throws Exception
	{
		String xml = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">" + tracks + "</gpx>";
		return new KmlTrack(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Every track lies on the equator and has two points, so only the longitudes tell the tracks
	 * and their direction apart.
	 */
	private static String trk(String name, double fromLon, double toLon)
	{
		return "<trk><name>" + name + "</name><trkseg><trkpt lat=\"0\" lon=\"" + fromLon
				+ "\"/><trkpt lat=\"0\" lon=\"" + toLon + "\"/></trkseg></trk>";
	}

	@Test
	void exportsABundledRouteWithPlacemarksStylesAndColours() throws Exception
	{
		String text = write(new KmlTrack(getClass().getResourceAsStream("/tracks/Tours/HunterTour.gpx")));
		List<String> placemarks = new ArrayList<String>();
		// Takes the first word of each placemark name together with its style id, as in "scenic
		// scenicStyle".
		Matcher matcher = Pattern.compile("<Placemark><name>(\\w+)[^<]*</name><styleUrl> #(\\w+)</styleUrl>").matcher(text);
		while (matcher.find())
			placemarks.add(matcher.group(1) + " " + matcher.group(2));
		assertEquals("[start unknownStyle, scenic scenicStyle, street streetStyle, twotrack twoTrackStyle, bypass bypassStyle]",
				placemarks.toString());
		// KML colours run alpha, blue, green, red: blue becomes ffff0000, and orange (255, 200, 0)
		// becomes ff00c8ff.
		assertTrue(text.contains("<Style id=\"scenicStyle\"><LineStyle><color>ffff0000</color>"));
		assertTrue(text.contains("<Style id=\"dirtStyle\"><LineStyle><color>ff00c8ff</color>"));
	}

	@Test
	void ordersStartFirstThenNearestThenBypass() throws Exception
	{
		// The start track comes first wherever it stands; "far" is nearer by its end, so it is
		// reversed; bypass tracks go last.
		String tracks = trk("bypass b", 9, 10) + trk("far", 5, 2) + trk("near", 0, 1) + trk("start s", -1, 0);
		assertEquals("[start s, near, far, bypass b]", write(gpx(tracks), "<Placemark><name>([^<]*)<").toString());
		// These are the first longitudes of the lines: start at -1, near at 0, far at 2 because it
		// is reversed, and bypass at 9.
		assertEquals("[-1.0, 0.0, 2.0, 9.0]", write(gpx(tracks), "<coordinates>(-?[\\d.]+),").toString());

		// Without a start track the first main track leads; without main tracks the start and bypass
		// tracks are still written.
		assertEquals("[far, near, bypass b]", write(gpx(trk("far", 5, 2) + trk("bypass b", 9, 10) + trk("near", 0, 1)),
				"<Placemark><name>([^<]*)<").toString());
		assertEquals("[start s, bypass b]", write(gpx(trk("start s", -1, 0) + trk("bypass b", 9, 10)), "<Placemark><name>([^<]*)<").toString());
	}

	@Test
	void coloursAreEightHexDigitsAlphaBlueGreenRed()
	{
		// Red 0x11, green 0x22, blue 0x33 and alpha 0x44 come out as alpha, blue, green, red,
		// giving 44 33 22 11.
		assertEquals("44332211", KmlTrack.encodeColorABGR(new Color(0x11, 0x22, 0x33, 0x44)));
		assertEquals("ff00c8ff", KmlTrack.encodeColorABGR(Color.ORANGE));
	}
}
