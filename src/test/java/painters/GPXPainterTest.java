package painters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import data.gpx.GPXData;
import io.GPXReader;

import java.awt.Color;
import java.awt.Graphics2D;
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
	/**
	 * Paints one route over a blank map and returns the colours drawn.
	 */
	private static Set<Integer> paint(String trackName, String lastColor) throws Exception
	{
		String color = lastColor == null ? "" : "<extensions><color>" + lastColor + "</color></extensions>";
		String xml = "<gpx><trk><name>" + trackName + "</name><trkseg><trkpt lat='42' lon='-74.5'/>"
				+ "<trkpt lat='42' lon='-74.4'/></trkseg></trk>" + color + "</gpx>";
		GPXData route = new GPXReader(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getGPXDataObject();

		JXMapViewer viewer = new JXMapViewer();
		viewer.setTileFactory(new DefaultTileFactory(new OSMTileFactoryInfo()));
		viewer.setSize(200, 100);
		viewer.setZoom(10);
		viewer.setCenterPosition(new GeoPosition(42, -74.45));
		GPXPainter painter = new GPXPainter();
		painter.addRoute("route", route, null);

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

	private static Set<Integer> only(Color color)
	{
		return new TreeSet<Integer>(java.util.Collections.singleton(color.getRGB()));
	}

	@Test
	void tracksAreColouredByNamePrefixUnlessALastColourIsKnown() throws Exception
	{
		assertEquals(only(Color.orange), paint("dirt road", null));
		assertEquals(only(ColorMap.Purple), paint("street road", null));
		assertEquals(only(Color.YELLOW), paint("road", null));
		// A category or a Color field name overrides the name; an unknown one does not.
		assertEquals(only(Color.blue), paint("dirt road", "scenic"));
		assertEquals(only(Color.magenta), paint("dirt road", "magenta"));
		assertEquals(only(Color.orange), paint("dirt road", "nosuchcolour"));
	}
}
