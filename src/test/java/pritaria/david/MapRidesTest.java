/*
 * Drives the real MapRides window through its jobs: the index tabs, route buttons, tile sources
 * and zoom, the tile cache and its deletion, booklet pages and single-page printing. The window is
 * started once for all tests on the event thread and shared between them, so a test that changes a
 * setting puts it back, such as the slider at 10 and the hybrid tile source.
 */
package pritaria.david;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.DataInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.LocalResponseCache;

import com.sun.net.httpserver.HttpServer;

import painters.ColorMap;
import painters.GPXPainter;

/**
 * The program's jobs, on a window started as main starts it.
 */
@Timeout(120)
public class MapRidesTest
{
	static final String START_ROUTE = "/tracks/Loops/IfUCanOnlyDo1.gpx";
	/**
	 * This is found among the open frames after launch, and every test reads and changes this one
	 * window.
	 */
	static MapRides map;

	@BeforeAll
	static void start() throws Exception
	{
		onEdt(() -> MapRides.launch(new String[0]));
		// launch clicks the auto buttons in a later event-queue task; this waits for it.
		onEdt(() -> {});
		for (Frame frame : Frame.getFrames())
			if (frame instanceof MapRides)
				map = (MapRides) frame;
	}

	interface EdtTask
	{
		void run() throws Throwable;
	}

	/**
	 * Runs the task on the event thread and waits for it; what it throws fails the test.
	 */
	static void onEdt(EdtTask task) throws Exception
	{
		// invokeAndWait blocks until the task ends. A checked throwable is wrapped so that it can
		// leave the Runnable, and invokeAndWait passes it on inside an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				task.run();
			}
			catch (Throwable e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	static boolean hasColor(BufferedImage image, Color color)
	{
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (image.getRGB(x, y) == color.getRGB())
					return true;
		return false;
	}

	@Test
	void startShowsATabPerIndexEntryAndTheStartRoute() throws Exception
	{
		TreeMap<?, ?> index;
		// The serialised index maps each tab title to a list with one entry per button on that
		// tab.
		try (ObjectInputStream ois = new ObjectInputStream(getClass().getResourceAsStream("/index.ser")))
		{
			index = (TreeMap<?, ?>) ois.readObject();
		}
		// The first route button sits in a tab panel whose parent is the tabbed pane.
		JTabbedPane tabs = (JTabbedPane) map.allButtons.get(0).getParent().getParent();
		assertEquals(index.size(), tabs.getTabCount());
		int tab = 0;
		for (Object tabName : index.keySet())
		{
			assertEquals(tabName, tabs.getTitleAt(tab));
			assertEquals(((ArrayList<?>) index.get(tabName)).size(), ((JPanel) tabs.getComponentAt(tab++)).getComponentCount());
		}
		assertTrue(map.autoButtons.get(0).isSelected());
		assertTrue(map.overlay.routeMap.containsKey(START_ROUTE));
	}

	@Test
	void routeButtonAddsThenRemovesItsRoute() throws Exception
	{
		JToggleButton tour = null;
		for (JToggleButton button : map.allButtons)
			if (button.getName().equals("/tracks/Tours/HunterTour.gpx"))
				tour = button;
		final JToggleButton button = tour;
		// The description is private to the painter, so it is read by reflection.
		Field routeText = GPXPainter.class.getDeclaredField("routeText");
		routeText.setAccessible(true);
		onEdt(button::doClick);
		assertTrue(map.overlay.routeMap.containsKey(button.getName()));
		// The painter keeps the route's text under the button's name, which is the route's
		// resource path.
		assertTrue(((TreeMap<?, ?>) routeText.get(map.overlay)).get(button.getName()).toString().startsWith("A loop around Hunter"));
		onEdt(button::doClick);
		assertFalse(map.overlay.routeMap.containsKey(button.getName()));
	}

	@Test
	void tileSourcesShiftAndClampTheZoom() throws Exception
	{
		int[] zooms = new int[4];
		onEdt(() -> {
			// Hybrid at slider 10 is the starting point. OpenStreetMap is expected two below at 8
			// and satellite back at 10, while Earth at Night is capped at 14 from the slider's 17
			// and the map tile is then two above that at 16.
			map.setHybridTile();
			map.slider.setValue(10);
			map.setOpenStreetMapTile();
			zooms[0] = map.mapViewer.getZoom();
			map.setSatelliteTile();
			zooms[1] = map.mapViewer.getZoom();
			map.slider.setValue(17);
			map.setEarthAtNightTile();
			zooms[2] = map.mapViewer.getZoom();
			map.setMapTile();
			zooms[3] = map.mapViewer.getZoom();
			map.setHybridTile();
			map.slider.setValue(10);
		});
		assertArrayEquals(new int[] {8, 10, 14, 16}, zooms);
		// Map zoom 8 is tile level 17 - 8 = 9, followed by x and then y.
		assertTrue(new OpenStreetMapTileFactoryInfo().getTileUrl(3, 5, 8).endsWith("/9/3/5.png"));
	}

	@Test
	void deleteTilesRemovesTheCachedTiles() throws Exception
	{
		AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is then read back from the server's
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.sendResponseHeaders(200, 4);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[] {1, 2, 3, 4});
			}
		});
		server.start();
		try
		{
			URL tile = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/9/3/5.png");
			for (int i = 0; i < 2; i++)
			{
				byte[] body = new byte[4];
				try (DataInputStream in = new DataInputStream(tile.openStream()))
				{
					in.readFully(body);
				}
				assertArrayEquals(new byte[] {1, 2, 3, 4}, body);
			}
			// The second read is served from the cache folder, so the server sees only one
			// request.
			assertEquals(1, hits.get());
			assertTrue(LocalResponseCache.CHACHE_DIR.listFiles().length > 0);
		}
		finally
		{
			server.stop(0);
		}
		// Deleting the tiles removes the folder itself and not just the files in it.
		map.deleteTiles();
		assertFalse(LocalResponseCache.CHACHE_DIR.exists());
		// With no cache folder left there is nothing to delete.
		map.deleteTiles();
	}

	@Test
	void bookletPageDrawsTheRouteAndTitleAndKeepsTheLiveRoutes() throws Exception
	{
		// An imported track is named by its file's path.
		File imported = new File("target/imported.gpx");
		// The copy gives an imported track whose name is a file path rather than a resource path.
		Files.copy(getClass().getResourceAsStream(START_ROUTE), imported.toPath(), StandardCopyOption.REPLACE_EXISTING);
		for (String track : new String[] {START_ROUTE, imported.getPath()})
		{
			PageFormat pf = new PageFormat();
			BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
			int[] result = new int[1];
			onEdt(() -> {
				Graphics2D g = page.createGraphics();
				result[0] = map.new TrackPrintable(track).print(g, pf, 0);
				g.dispose();
			});
			assertEquals(Printable.PAGE_EXISTS, result[0]);
			assertTrue(hasColor(page, Color.blue));
			// The top 40 rows of the imageable area are where the black title text is expected.
			BufferedImage title = page.getSubimage((int) pf.getImageableX(), (int) pf.getImageableY(), (int) pf.getImageableWidth(), 40);
			assertTrue(hasColor(title, Color.black));
			// Printing a booklet page leaves the start route on the live map.
			assertTrue(map.overlay.routeMap.containsKey(START_ROUTE));
		}
	}

	@Test
	void printSinglePrintsTheMapCentreOnPageZeroOnly() throws Exception
	{
		PageFormat pf = new PageFormat();
		BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
		int[] result = new int[2];
		onEdt(() -> {
			// Zoomed in and moved away from the start address, onto Liberty where the start
			// route begins.
			map.slider.setValue(4);
			map.mapViewer.setCenterPosition(new GeoPosition(41.8015, -74.7468));
			PrintPanel panel = new PrintPanel(map, map.mapViewer, map.overlay, pf);
			Graphics2D g = page.createGraphics();
			// Page 0 exists and page 1 does not, so a single print is exactly one page.
			result[0] = panel.print(g, pf, 0);
			result[1] = panel.print(g, pf, 1);
			g.dispose();
			panel.dispose();
			map.slider.setValue(10);
		});
		assertEquals(Printable.PAGE_EXISTS, result[0]);
		assertEquals(Printable.NO_SUCH_PAGE, result[1]);
		assertTrue(hasColor(page, ColorMap.Purple));
	}
}
