/*
 * Paints GPXPainter routes onto a small off-screen image over a fixed map view and checks which
 * colours appear. The first test covers how a track's colour is chosen, and the second covers
 * hover text and the removal of a hovered route.
 */
package painters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.gpx.GPXData;
import io.GPXReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.OSMTileFactoryInfo;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;

public class GPXPainterTest
{
	private static GPXData route(String trackName, String lastColor) throws Exception
	{
		// With no colour, no extensions element is written, so the reader leaves lastColor null.
		String color = lastColor == null ? "" : "<extensions><color>" + lastColor + "</color></extensions>";
		String xml = "<gpx><trk><name>" + trackName + "</name><trkseg><trkpt lat='42' lon='-74.5'/>"
				+ "<trkpt lat='42' lon='-74.4'/></trkseg></trk>" + color + "</gpx>";
		return new GPXReader(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getGPXDataObject();
	}

	private static JXMapViewer viewer()
	{
		JXMapViewer viewer = new JXMapViewer();
		viewer.setTileFactory(new DefaultTileFactory(new OSMTileFactoryInfo()));
		// The 200 by 100 size matches the image in paint, so the screen points the viewer gives
		// fall inside that image.
		viewer.setSize(200, 100);
		viewer.setZoom(10);
		viewer.setCenterPosition(new GeoPosition(42, -74.45));
		return viewer;
	}

	/**
	 * Paints the painter's routes over a blank map and returns the colours drawn.
	 */
	private static Set<Integer> paint(GPXPainter painter, JXMapViewer viewer)
	{
		// A new RGB image starts black and only the painter draws on it, so every pixel that is
		// not black comes from the routes.
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		painter.paint(g, viewer, 200, 100);
		g.dispose();
		Set<Integer> colors = new TreeSet<Integer>();
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 100; y++)
				if (image.getRGB(x, y) != Color.black.getRGB())
					colors.add(image.getRGB(x, y));
		return colors;
	}

	private static Set<Integer> paint(String trackName, String lastColor) throws Exception
	{
		GPXPainter painter = new GPXPainter();
		// This passes null text, where the hover test passes an empty string.
		painter.addRoute("route", route(trackName, lastColor), null);
		return paint(painter, viewer());
	}

	private static Set<Integer> only(Color color)
	{
		return new TreeSet<Integer>(java.util.Collections.singleton(color.getRGB()));
	}

	@Test
	void tracksAreColouredByNamePrefixUnlessALastColourIsKnown() throws Exception
	{
		// Each of these names gives exactly one colour, so the line between the two points is
		// drawn in a single colour.
		assertEquals(only(Color.orange), paint("dirt road", null));
		assertEquals(only(ColorMap.Purple), paint("street road", null));
		assertEquals(only(Color.YELLOW), paint("road", null));
		// A category or a Color field name overrides the name; an unknown one does not.
		assertEquals(only(Color.blue), paint("dirt road", "scenic"));
		assertEquals(only(Color.magenta), paint("dirt road", "magenta"));
		assertEquals(only(Color.orange), paint("dirt road", "nosuchcolour"));
	}

	@Test
	void hoveredPinShowsTheNameForEmptyTextAndNothingOnceItsRouteIsRemoved() throws Exception
	{
		// Imported routes come with empty text.
		JXMapViewer viewer = viewer();
		GPXPainter painter = new GPXPainter();
		painter.addRoute("route", route("road", null), "");
		paint(painter, viewer);
		// The mouse is placed five pixels above the screen position of the route's first point.
		Point2D pin = viewer.convertGeoPositionToPoint(new GeoPosition(42, -74.5));
		painter.mouseMoved(new MouseEvent(viewer, MouseEvent.MOUSE_MOVED, 0, 0, (int) pin.getX(), (int) pin.getY() - 5, 0, false));
		// After the hover, the next paint is expected to contain the pale colour 0xffffcc
		// somewhere.
		assertTrue(paint(painter, viewer).contains(new Color(0xffffcc).getRGB()));
		// Removed while still hovered: the next paint draws nothing, and does not fail.
		painter.removeRoute("route");
		assertEquals(new TreeSet<Integer>(), paint(painter, viewer));
	}
}
