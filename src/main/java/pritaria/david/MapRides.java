/*
 * Builds a Swing window that draws GPS routes from GPX data over a tiled JXMapViewer map. A
 * serialized index of bundled resources maps each tab name to its GPX file names, and the
 * constructor makes one tab of toggle buttons per entry. Toggling a button loads that route, plus
 * any matching .txt description, into the shared GPXPainter overlay, or removes it again. The
 * slider and the mouse wheel both drive the map zoom and are kept in step by listeners, and the
 * tile-source menu swaps tile factories while shifting the zoom between their scales. File menu
 * items export the bundled tracks as GPX or KML, import local GPX files, open KML copies of the
 * shown routes through the desktop, and print one map or a booklet with one page per chosen track.
 */
package pritaria.david;

import data.Bounds;
import data.coordinate.LatLon;
import data.gpx.GPXData;

import eu.limetri.client.mapviewer.data.tilefactory.EarthAtNightTileFactoryInfo;
import eu.limetri.client.mapviewer.data.tilefactory.VirtualEarthTileFactoryInfo;

import io.GPXReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.input.CenterMapListener;
import org.jxmapviewer.input.PanMouseInputListener;
import org.jxmapviewer.input.ZoomMouseWheelListenerCursor;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.LocalResponseCache;
import org.jxmapviewer.viewer.TileFactoryInfo;

import painters.ColorMap;
import painters.GPXPainter;

@SuppressWarnings("serial")
public class MapRides extends JFrame
{
	private final JMenuItem mntmPrintBooklet = new JMenuItem("Print Booklet");
	private final JSplitPane	splitPane	= new JSplitPane();
	private final JPanel	panelTop	= new JPanel();
	/**
	 * Set in the constructor to the class name plus .properties inside the tile cache directory;
	 * read by loadProps and written by saveProps.
	 */
	private File	propertiesFile;
	/**
	 * Initial window size; also used to centre the window on screen and to place the first divider
	 * 200 pixels above its bottom edge.
	 */
	private static Dimension	 prefSize	= new Dimension(1024, 768);
	
	/**
	 * Starting folder for every file chooser; replaced after a confirmed export or import, so the
	 * next dialog opens where the last one ended.
	 */
	private File	lastDir	= new File("C:/");
	
	/**
	 * Zoom level given to both the map and the slider at start.
	 */
	private static final int InitialZoom = 10;
	protected final JXMapViewer mapViewer = new JXMapViewer();

	protected final JSlider slider = new JSlider();
	
	/**
	 * Buttons clicked once at startup so their routes show on first display; the constructor fills
	 * this with index entries whose names start with IfUCanOnlyDo1.
	 */
	public final ArrayList<JToggleButton> autoButtons = new ArrayList<JToggleButton>();
	/**
	 * Every route toggle button, bundled or imported, in creation order.
	 */
	public final ArrayList<JToggleButton> allButtons = new ArrayList<JToggleButton>();
	/**
	 * Single worker thread, so queued KML exports run one after another instead of overlapping.
	 */
	Executor executer = Executors.newSingleThreadExecutor();
	/**
	 * Builds and centres the window, installs the local tile response cache and shows the window;
	 * it must run on the event thread. The auto buttons and the saved divider are applied in a
	 * later event, so they act on the laid-out, visible frame: loadProps only moves the divider
	 * once the split pane has a height.
	 */
	public static void launch(String[]args) throws Throwable
	{
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		mapForm = new MapRides();
		mapForm.setSize(prefSize);
		Dimension screenSz = Toolkit.getDefaultToolkit().getScreenSize();
		mapForm.setLocation((screenSz.width - prefSize.width)/2, 
				(screenSz.height - prefSize.height)/2);
		
		mapForm.setDefaultCloseOperation(EXIT_ON_CLOSE);
		LocalResponseCache.installResponseCache();
		mapForm.setVisible(true);
		
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run() {
				try 
				{
					// doClick fires buttonActionListener, so each click loads its route into the
					// overlay.
					for ( JToggleButton button: mapForm.autoButtons)
					{
						button.doClick();
					}
					mapForm.loadProps();
				} catch (Throwable e) {
					handleException(e);
				}
			}	
		});

	}
	/**
	 * Hands all start-up to the event thread; any failure, look-and-feel errors included, ends in
	 * an error dialog.
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					launch(args);
				} 
				catch (Throwable e) 
				{
					handleException(e);
				}
			}	
		});
	}
    /**
     * Wheel zooming changes the map directly, so this copies the new zoom into the slider; the
     * slider's own listener then sees equal values and does not set the zoom again.
     */
    private MouseWheelListener zoomListener = new MouseWheelListener()
	{
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			slider.setValue(mapViewer.getZoom());
		}
    };
	/**
	 * Route painter of the main map; routes are keyed by their path, which is also the toggle
	 * button's name.
	 */
	GPXPainter overlay;
	/**
	 * Toggle handler for bundled routes: the button name is a resource path, selecting adds the
	 * route and deselecting removes it, and the map repaints in both cases.
	 */
	private ActionListener buttonActionListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e) {
			JToggleButton button = (JToggleButton) e.getSource();
			String path = button.getName();
			
			try {
				if ( button.isSelected() )
				{
					loadGPXPainter ( path );
				}
				else
				{
					unloadGPXPainter( path);
				}
			} catch (Throwable e1) {
				handleException (e1);
			}
			mapViewer.repaint();
		}
	};
	private JTabbedPane tabbedPane;

	private final JMenuBar menuBar = new JMenuBar();

	private final JMenu mnFile = new JMenu("File");

	private final JMenuItem mntmExportGpxFiles = new JMenuItem("Export Gpx Files");

	private final JMenuItem mntmImportGpxFile = new JMenuItem("Import Gpx File");

	private final JMenu mnAdmin = new JMenu("Admin");

	private final JMenuItem mntmAbout = new JMenuItem("About");

	private final JMenuItem mntmOverview = new JMenuItem("Overview");
	
	private final JMenuItem mntmDeleteTiles = new JMenuItem("Delete map tiles");
	private final JMenuItem mntmPrintScreen = new JMenuItem("Print Single");
	
	/**
	 * Tile source now shown; it is compared by identity with the five instances below to decide
	 * how the zoom must shift when switching.
	 */
	private TileFactoryInfo tileFactory;
	private TileFactoryInfo veHybridTileFactory = new VirtualEarthTileFactoryInfo(VirtualEarthTileFactoryInfo.HYBRID);
	private TileFactoryInfo veMapTileFactory = new VirtualEarthTileFactoryInfo(VirtualEarthTileFactoryInfo.MAP);
	private TileFactoryInfo veSatelliteFactory = new VirtualEarthTileFactoryInfo(VirtualEarthTileFactoryInfo.SATELLITE);
	private TileFactoryInfo openStreetMapFactory = new OpenStreetMapTileFactoryInfo();
	private TileFactoryInfo earthAtNightFactory = new EarthAtNightTileFactoryInfo();
	
	/**
	 * Keeps directories visible so the user can move through folders, and matches the .GPX
	 * extension in any letter case.
	 */
	private FileFilter gpxFileFilter = new FileFilter()
	{
		@Override
		public String getDescription() {
			return "GPS XML (.GPX) Files";
		}
		
		@Override
		public boolean accept(File f) {
			if ( f.isDirectory())
			{
				return true;
			}
			return f.getName().toUpperCase().endsWith(".GPX");
		}
	};
	private final JMenu mnTileSource = new JMenu("TileSource");
	private final JRadioButtonMenuItem rdbtnmntmMap = new JRadioButtonMenuItem("Virtual Earth Map");
	private final JRadioButtonMenuItem rdbtnmntmHybrid = new JRadioButtonMenuItem("Virtual Earth Hybrid");
	private final JRadioButtonMenuItem rdbtnmntmAtNight = new JRadioButtonMenuItem("Earth At Night");
	
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private final JRadioButtonMenuItem rdbtnmntmSatellite = new JRadioButtonMenuItem("Virtual Earth Satellite");
	private final JRadioButtonMenuItem rdbtnmntmOpenStreetMap = new JRadioButtonMenuItem("Open Street Map");
	private final JPanel panelNorth = new JPanel();
	private final JPanel panelWest = new JPanel();
	
	/**
	 * Legend labels; each pairs its text with a line icon in the colour used for that kind of
	 * road.
	 */
	private final JLabel lblZoom = new JLabel("Zoom");
	private final JLabel lblscenic = new JLabel("Scenic or Twisty");
	private final JLabel lblBlacktop = new JLabel("Blacktop");
	private final JLabel lblPrimitive = new JLabel("Primitive");
	private final JLabel lblDirt = new JLabel("Dirt");
	private final JLabel lblBypass = new JLabel("Easier Bypass");
	private final JLabel lblProposed = new JLabel("Proposed");
	private final JLabel lblNonAdv = new JLabel("Street Rt");
	
	/**
	 * Copies every bundled track listed in the index to chosen folder/tab/file name, creating the
	 * tab folders as needed. Each resource is streamed through a 16 KB buffer, and both streams
	 * are closed in finally blocks even if a copy fails. A cancelled dialog changes nothing.
	 */
	protected void exportGpxFiles() throws IOException 
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(lastDir);
		
		chooser.setDialogTitle("Choose directory to export GPX Files");
		chooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		int result = chooser.showDialog(this, "Export");

		if ( result == JFileChooser.APPROVE_OPTION)
		{
			File directory = chooser.getSelectedFile();
			TreeMap<String,ArrayList<String>> index = readIndex();
			for ( String tab: index.keySet())
			{
				File tabDir = new File ( directory, tab);
				tabDir.mkdirs();
				ArrayList<String> tracks = index.get(tab);
				for ( String track:tracks)
				{
					File trackFile = new File (tabDir, track);
					String path = "/tracks/" + tab+"/"+track;
					InputStream is = getClass().getResourceAsStream(path);
					try 
					{
						FileOutputStream fos = new FileOutputStream(trackFile);
						try 
						{
							byte[] buffer = new byte[16384];
							int len;
							while ( (len = is.read(buffer)) != -1 )
							{
								fos.write(buffer, 0, len);
							}
						} 
						finally 
						{
							fos.close();
						}
					} 
					finally 
					{
						is.close();	
					}
				}
			}
			lastDir = directory;
		}
	}
	/**
	 * Walks the same index as exportGpxFiles, but converts each bundled GPX resource through
	 * KmlTrack and writes a .kml file with the same base name into the tab's folder. An exception
	 * leaves the files already written in place and passes to the menu handler.
	 */
	protected void exportKmlFiles() throws XMLStreamException, ParseException, FactoryConfigurationError, IOException 
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(lastDir);
		
		chooser.setDialogTitle("Choose directory to export KML Files");
		chooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		int result = chooser.showDialog(this, "Export KML");

		if ( result == JFileChooser.APPROVE_OPTION)
		{
			File directory = chooser.getSelectedFile();
			TreeMap<String,ArrayList<String>> index = readIndex();
			for ( String tab: index.keySet())
			{
				File tabDir = new File ( directory, tab);
				tabDir.mkdirs();
				ArrayList<String> tracks = index.get(tab);
				for ( String track:tracks)
				{
					String path = "/tracks/" + tab+"/"+track;
					InputStream is = getClass().getResourceAsStream(path);
					KmlTrack kmlTrack = new KmlTrack (is );
					File outFile = new File ( tabDir, track.replaceAll(".gpx", ".kml"));
					kmlTrack.write(outFile, false);
				}
			}
			lastDir = directory;
		}
	}
	/**
	 * Writes a KML copy of each route now on the map into the tile cache directory and asks the
	 * desktop to open each file as it is produced. The work runs as a SwingWorker on the
	 * single-thread executor; publish hands each file to process, which runs on the event thread.
	 */
	protected void exportToGoogleEarth()
	{
		// A copy taken on the event thread, so toggling routes during the export does not change
		// the map being iterated.
		final TreeMap<String,GPXData> routes = new TreeMap<String,GPXData>(overlay.routeMap);
		SwingWorker<Void,File> geWorker = new SwingWorker<Void,File>()
		{
			protected Void doInBackground()
			{
				try
				{
					File outDir = LocalResponseCache.CHACHE_DIR;
					for ( String trackName:routes.keySet())
					{
						GPXData route = routes.get(trackName);
						KmlTrack kmlTrack = new KmlTrack ( route );
						File path = new File(trackName);
						// Only the last path part is used, and only a trailing .gpx is swapped, so
						// /tracks/North/loop.gpx becomes loop.kml.
						File outFile = new File(outDir, path.getName().replaceAll("\\.gpx$",".kml"));
						kmlTrack.write(outFile, false);
						publish(outFile);
						// Waits ten seconds after each file, so with three routes the last one
						// opens about twenty seconds after the first.
						Thread.sleep(10000);
					}
				} catch (final Exception e)
				{
					// The first failure ends the loop; the dialog is raised on the event thread
					// because this code runs on the worker thread.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							handleException(e);
						}
					});
				}
				return null;

			}
			protected void process (List<File> chunks)
			{
				for ( File file: chunks)
				{
					// Without desktop support the files are still written, but none is opened.
					if (Desktop.isDesktopSupported())
					{
						try {
							Desktop.getDesktop().open(file);
							System.out.println (file);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		executer.execute(geWorker);
		
	}
	/**
	 * Selects a route tab by position; the index must be within the tab count, or JTabbedPane
	 * throws.
	 */
	public void setSelectedIndex(int index)
	{
		tabbedPane.setSelectedIndex(index);
	}

	/**
	 * Switches to OpenStreetMap tiles and keeps the centre, which is read before the factory
	 * change and put back after it. Setting the slider is what changes the map zoom, through the
	 * slider's change listener. For example, Virtual Earth hybrid at zoom 12 becomes 10, which is
	 * then clamped to the factory's minimum and maximum.
	 */
	protected void setOpenStreetMapTile()
	{

		int zoom = mapViewer.getZoom();
		// OSM is drawn two zoom steps lower than the Virtual Earth sources, so leaving a Virtual
		// Earth source subtracts 2. Coming from Earth At Night or OSM itself needs no shift,
		// because they use the same scale.
		if ( tileFactory != this.earthAtNightFactory && tileFactory != this.openStreetMapFactory) slider.setValue(zoom - 2);
		
		tileFactory = this.openStreetMapFactory;
		GeoPosition center = mapViewer.getCenterPosition();
		mapViewer.setTileFactory(new DefaultTileFactory(tileFactory));
		mapViewer.setCenterPosition(center);
		if ( slider.getValue() < tileFactory.getMinimumZoomLevel()) slider.setValue(tileFactory.getMinimumZoomLevel());
		if ( slider.getValue() > tileFactory.getMaximumZoomLevel()) slider.setValue(tileFactory.getMaximumZoomLevel());

		repaint();
		
	}

	protected void setSatelliteTile() 
	{

		// The reverse of the OSM shift: coming from OSM or Earth At Night adds 2, so zoom 8 there
		// becomes 10 here; between Virtual Earth sources the zoom is left alone.
		if ( tileFactory == this.openStreetMapFactory || tileFactory == this.earthAtNightFactory)
			slider.setValue(mapViewer.getZoom()+2);
		tileFactory = this.veSatelliteFactory;
		GeoPosition center = mapViewer.getCenterPosition();
		mapViewer.setTileFactory(new DefaultTileFactory(tileFactory));
		mapViewer.setCenterPosition(center);
		repaint();
	}

	/**
	 * Same steps as setSatelliteTile, with the Virtual Earth road map.
	 */
	protected void setMapTile() {
		if ( tileFactory == this.openStreetMapFactory || tileFactory == earthAtNightFactory)
			slider.setValue(mapViewer.getZoom()+2);
		tileFactory = this.veMapTileFactory;
		GeoPosition center = mapViewer.getCenterPosition();
		mapViewer.setTileFactory(new DefaultTileFactory(tileFactory));
		mapViewer.setCenterPosition(center);
		repaint();
		
	}

	/**
	 * Same steps again, with the Virtual Earth hybrid tiles, which are the source selected at
	 * start.
	 */
	protected void setHybridTile() 
	{
		if ( tileFactory == this.openStreetMapFactory || tileFactory == earthAtNightFactory)
			slider.setValue(mapViewer.getZoom()+2);
		tileFactory = this.veHybridTileFactory;
		GeoPosition center = mapViewer.getCenterPosition();
		mapViewer.setTileFactory(new DefaultTileFactory(tileFactory));
		mapViewer.setCenterPosition(center);
		repaint();

	}
	/**
	 * Switches to night imagery. From a Virtual Earth source the zoom drops by 2 and is held
	 * between 10 and 14: zoom 17 gives 15 and then 14, zoom 8 gives 6 and then 10. The factory's
	 * own limits are applied after that.
	 */
	protected void setEarthAtNightTile()
	{
		if ( tileFactory != this.openStreetMapFactory && tileFactory != this.earthAtNightFactory)
		{
			int newZoom = Math.max(mapViewer.getZoom()-2,10);
			newZoom = Math.min(newZoom, 14);
			slider.setValue(newZoom);
		}
		tileFactory = this.earthAtNightFactory;
		GeoPosition center = mapViewer.getCenterPosition();
		mapViewer.setTileFactory(new DefaultTileFactory(tileFactory));
		mapViewer.setCenterPosition(center);
		if ( slider.getValue() < tileFactory.getMinimumZoomLevel()) slider.setValue(tileFactory.getMinimumZoomLevel());
		if ( slider.getValue() > tileFactory.getMaximumZoomLevel()) slider.setValue(tileFactory.getMaximumZoomLevel());

		repaint();
	}

	/**
	 * Removes the files directly inside the local tile cache directory and then the directory
	 * itself, so tiles are fetched again when next needed. The properties file sits in the same
	 * directory, so the saved divider height goes too, and the next launch falls back to the
	 * default.
	 */
	protected void deleteTiles()
	{
		File dir = LocalResponseCache.CHACHE_DIR;
		
		File[] mapTiles = dir.listFiles();
		// listFiles returns null when the cache directory does not exist, as on a second call.
		if ( mapTiles == null ) return;
		for ( File file:mapTiles)
		{
			file.delete();
		}
		dir.delete();
		
	}
	
	/**
	 * Toggle handler for imported routes: the button name is a filesystem path read with a
	 * FileInputStream. A read or parse error is shown in a dialog and adds nothing to the overlay.
	 */
	private ActionListener importActionListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e) {
			JToggleButton button = (JToggleButton) e.getSource();
			String path = button.getName();
			
			try {
				if ( button.isSelected() )
				{
					GPXReader reader;
					try {
						reader = new GPXReader(new FileInputStream(path));
						GPXData route = reader.getGPXDataObject();
						overlay.addRoute(path, route,"");
					} catch (Throwable re)
					{
						handleException (re);
					}
				}
				else
				{
					overlay.removeRoute( path);
				}
			} catch (Throwable e1) {
				handleException (e1);
			}
			mapViewer.repaint();
		}
	};
	private final JMenuItem mntmExportToGoogle = new JMenuItem("Export to Google Earth");
	private final JMenuItem mntmExportKmlFiles = new JMenuItem("Export Kml Files");

	/**
	 * The single window, set by launch; handleException uses it as the dialog owner, so a dialog
	 * raised before launch sets it has no owner.
	 */
	private static MapRides mapForm;

	/**
	 * Panel of the Imports tab; created on the first import and reused after that.
	 */
	private JPanel importPanel;
	
	/**
	 * Lets the user pick one or more GPX files and adds a toggle button for each to the Imports
	 * tab, creating that tab on first use. Each new button is clicked at once, so its route loads
	 * through importActionListener and shows right away. The Imports tab is then brought to the
	 * front.
	 */
	protected void importGpxFiles() throws IOException, XMLStreamException, ParseException 
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(lastDir);
		
		chooser.setDialogTitle("Choose gpx file to import");
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter( gpxFileFilter);
		String tabName = "Imports";
		
		int result = chooser.showOpenDialog( this);
		if ( result == JFileChooser.APPROVE_OPTION)
		{
			File [] gpxFiles = chooser.getSelectedFiles();
			for ( File gpxFile: gpxFiles )
			{
				if ( importPanel == null )
				{
					importPanel = new JPanel();
					tabbedPane.addTab( tabName, null, importPanel,null);
				}
				JToggleButton button = new JToggleButton ();
				button.setFont ( buttonFont);
				button.setMargin(new Insets(1, 1, 1, 1));
				// The full path goes into the name, which importActionListener and printing read
				// back; the text shows Loop.gpx as LOOP.
				button.setName(gpxFile.getPath());
				button.setText(gpxFile.getName().toUpperCase().replaceAll("\\.GPX$",""));
				allButtons.add (button);
				button.addActionListener ( importActionListener);
				importPanel.add(button);

				button.doClick();
				lastDir = chooser.getCurrentDirectory();
			}
			int importPaneIndex = tabbedPane.indexOfTab(tabName);
			if ( importPaneIndex != -1 ) 
				tabbedPane.setSelectedIndex( importPaneIndex );
		}
		repaint();
	}

	/**
	 * Reads the serialized /index.ser resource, a map from tab name to the GPX file names under
	 * /tracks/tab/. The TreeMap keeps the tabs in sorted name order. Any failure, a missing
	 * resource included, is shown in a dialog and yields an empty map, so callers get no entries
	 * instead of an exception.
	 */
	private TreeMap<String,ArrayList<String>> readIndex()
	{
		try {
			ObjectInputStream ois;
			ois = new ObjectInputStream(getClass().getResourceAsStream("/index.ser"));
			try{
				@SuppressWarnings("unchecked")
				TreeMap<String,ArrayList<String>> trackNames = ( TreeMap<String, ArrayList<String>>) ois.readObject();
				return trackNames;
			}
			finally
			{
				ois.close();
			}
		} 
		catch (Throwable t) 
		{
			MapRides.handleException(t);
			return new TreeMap <String,ArrayList<String>>();
		}
	}
	/**
	 * Bold 18-point font shared by the route buttons and the legend labels.
	 */
	private Font buttonFont;
	
	/**
	 * Builds the map, the legend, the zoom slider, the menus and one tab of route buttons per
	 * index entry. The window listener saves the divider height when the window closes.
	 */
	public MapRides() 
	{
		propertiesFile = new File(LocalResponseCache.CHACHE_DIR, getClass().getName() + ".properties");
		
		addWindowListener(new WindowAdapter () {
			@Override
			public void windowClosing(WindowEvent e) {
				saveProps();
			}		
		});
		

		
		setTitle("Catskill Dual Sport Adventure Rides");
		overlay = new GPXPainter ();
		tileFactory = veHybridTileFactory;
		buttonFont = new Font ("Arial",Font.BOLD, 18);
		int width = 16;
		
		panelTop.setLayout(new BorderLayout(0, 0));
        panelTop.add(mapViewer, BorderLayout.CENTER);
        mapViewer.setPreferredSize(new Dimension(200,200));
        // The map starts on Virtual Earth hybrid tiles, matching the radio item selected below.
        mapViewer.setTileFactory(new DefaultTileFactory(tileFactory));
		mapViewer.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        
        // Initial centre is latitude 41.8, longitude -74.7, at zoom InitialZoom.
        mapViewer.setAddressLocation(new GeoPosition(41.8, -74.7));
        mapViewer.setZoom(InitialZoom);
		// Mouse input is layered: a click recentres the map, dragging pans it, and the wheel zooms
		// about the cursor.
		mapViewer.addMouseListener(new CenterMapListener(mapViewer));
		PanMouseInputListener panListener = new PanMouseInputListener(mapViewer);
		mapViewer.addMouseListener(panListener);
		mapViewer.addMouseMotionListener(panListener);
		mapViewer.addMouseWheelListener(new ZoomMouseWheelListenerCursor(mapViewer));
        mapViewer.setOverlayPainter ( overlay );
        
        
        FlowLayout flowLayout = (FlowLayout) panelNorth.getLayout();
        flowLayout.setHgap(10);
        
        panelTop.add(panelNorth, BorderLayout.NORTH);
        panelNorth.setBackground(Color.LIGHT_GRAY);
        lblDirt.setHorizontalTextPosition(SwingConstants.LEADING);
        panelNorth.add(lblDirt);
        lblDirt.setIcon(new LineIcon(Color.red, width, width));
        lblDirt.setFont(buttonFont);
        lblDirt.setForeground(Color.red);
        lblscenic.setHorizontalTextPosition(SwingConstants.LEADING);
        
        panelNorth.add(lblscenic);
        lblscenic.setIcon(new LineIcon(Color.BLUE, width, width));
        lblscenic.setFont(buttonFont);
        lblscenic.setForeground(Color.BLUE);
        lblBlacktop.setHorizontalTextPosition(SwingConstants.LEADING);
        
        panelNorth.add(lblBlacktop);
        lblBlacktop.setIcon(new LineIcon(Color.black, width, width));
        lblBlacktop.setFont(buttonFont);
        lblBlacktop.setForeground(Color.black);
        lblPrimitive.setHorizontalTextPosition(SwingConstants.LEADING);
        
        panelNorth.add(lblPrimitive);
        lblPrimitive.setIcon(new LineIcon(Color.green, width, width));
        lblPrimitive.setFont(buttonFont);
        lblPrimitive.setForeground(Color.green);
        lblBypass.setHorizontalTextPosition(SwingConstants.LEADING);
        
        panelNorth.add(lblBypass);
        lblBypass.setIcon(new LineIcon(Color.yellow, width, width));
        lblBypass.setFont(buttonFont);
        lblBypass.setForeground(Color.yellow);
        lblProposed.setHorizontalTextPosition(SwingConstants.LEADING);
        
        panelNorth.add(lblProposed);
        lblProposed.setIcon(new LineIcon(Color.cyan, width, width));
        lblProposed.setFont(buttonFont);
        lblProposed.setForeground(Color.cyan);
        lblNonAdv.setHorizontalTextPosition(SwingConstants.LEADING);
        lblNonAdv.setIcon(new LineIcon(ColorMap.Purple,width, width));
        lblNonAdv.setFont(buttonFont);
        lblNonAdv.setForeground(ColorMap.Purple);
        
        panelNorth.add(lblNonAdv);
        
        panelTop.add(panelWest, BorderLayout.WEST);
        panelWest.setLayout(new BoxLayout(panelWest, BoxLayout.Y_AXIS));
		lblZoom.setHorizontalAlignment(SwingConstants.LEFT);
		lblZoom.setFont(buttonFont);
		
		panelWest.add(lblZoom);
		panelWest.add(slider);
		slider.setOrientation(SwingConstants.VERTICAL);
		slider.setAlignmentY(0.0f);
		slider.setAlignmentX(0.0f);
		slider.setToolTipText("Select Zoom with slider or use mouse scroll wheel. \nClick and drag map to move north, south, east or west.");
		slider.setPaintLabels(true);
		slider.setSnapToTicks(true);
		slider.setMajorTickSpacing(1);
		// The slider sets the map zoom only when the two differ, which stops a loop with
		// zoomListener and lets the tile setters change the zoom by calling slider.setValue.
		slider.addChangeListener(new ChangeListener ()
		{

			@Override
			public void stateChanged(ChangeEvent e) {
				int sliderZoom = slider.getValue();
				if ( sliderZoom != mapViewer.getZoom())
					mapViewer.setZoom (slider.getValue());
			}
		});
		// The slider runs from the default minimum of 0 up to 17, with one labelled tick per step.
		slider.setMaximum(17);
		slider.setPaintTicks(true);
		slider.setValue(InitialZoom);
		
		tabbedPane = new JTabbedPane();
		// Caps the button area at 190 pixels high, so the map takes most of the window.
		tabbedPane.setMaximumSize(new Dimension(32767, 190));
		tabbedPane.setPreferredSize(new Dimension(20, 20));
		
		mapViewer.addMouseWheelListener(zoomListener);
		// The overlay also receives mouse motion over the map.
		mapViewer.addMouseMotionListener(overlay);
	    // 90% of any extra height goes to the map half when the window grows.
	    splitPane.setResizeWeight(0.9);
	    splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		splitPane.setLeftComponent(panelTop);
		splitPane.setRightComponent(tabbedPane);
		
		menuBar.setFont(new Font("Segoe UI", Font.PLAIN, 18));
		setJMenuBar(menuBar);
		
		menuBar.add(mnFile);
		
		mntmExportGpxFiles.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				try {
					exportGpxFiles();
				} catch (IOException e1) 
				{
					handleException (e1);
				}
			}
			
		});
		
		mntmExportKmlFiles.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				try {
					exportKmlFiles();
				} catch (Throwable e1) 
				{
					handleException (e1);
				}
			}
			
		});

		mnFile.add(mntmExportKmlFiles);
		mnFile.add(mntmExportGpxFiles);
		
		mntmImportGpxFile.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					importGpxFiles();
				} catch (Throwable e1) {
					handleException (e1);
				}
			}
			
		});
		mntmExportToGoogle.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				exportToGoogleEarth();
			}
		});
		mnFile.add(mntmExportToGoogle);
		mnFile.add(mntmImportGpxFile);
		mntmPrintScreen.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showPrintPreview();
			}
		});
		mnFile.add(mntmPrintScreen);
		mntmPrintBooklet.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				printBook();
			}
		});
		mnFile.add(mntmPrintBooklet);

		menuBar.add(mnTileSource);
		
		buttonGroup.add(rdbtnmntmHybrid);
		rdbtnmntmHybrid.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				setHybridTile();
			}
			
		});
		rdbtnmntmHybrid.setSelected(true);
		
		mnTileSource.add(rdbtnmntmHybrid);
		buttonGroup.add(rdbtnmntmMap);
		rdbtnmntmMap.addActionListener(new ActionListener (){
			public void actionPerformed(ActionEvent e) 
			{
				setMapTile();
			}
		});
		
		mnTileSource.add(rdbtnmntmMap);

		buttonGroup.add(rdbtnmntmSatellite);
		
		rdbtnmntmSatellite.addActionListener(new ActionListener (){
			public void actionPerformed(ActionEvent e) 
			{
				setSatelliteTile();
			}
		});
		
		mnTileSource.add(rdbtnmntmSatellite);
		buttonGroup.add(rdbtnmntmOpenStreetMap);
		rdbtnmntmOpenStreetMap.addActionListener(new ActionListener (){
			public void actionPerformed(ActionEvent e) 
			{
				setOpenStreetMapTile();
			}
		});
		
		mnTileSource.add(rdbtnmntmOpenStreetMap);
		buttonGroup.add(rdbtnmntmAtNight);
		rdbtnmntmAtNight.addActionListener( new ActionListener()
		{
			public void actionPerformed ( ActionEvent e)
			{
				setEarthAtNightTile();
			}
		});
		
		mnTileSource.add(rdbtnmntmAtNight);
		
		menuBar.add(mnAdmin);
		
		mnAdmin.add(mntmOverview);
		
		mnAdmin.add(mntmDeleteTiles);
		
		mnAdmin.add(mntmAbout);
		
		
		mntmDeleteTiles.addActionListener( new ActionListener () 
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					deleteTiles ( );
				}
			});
		// One tab per index key; each route button stores its resource path /tracks/tab/file as
		// its name and shows the file name without .gpx.
		TreeMap<String,ArrayList<String>> index = readIndex();
		for ( String tabName:index.keySet())
		{
			JPanel panel = new JPanel ();
			tabbedPane.addTab( tabName, null, panel,null);
			ArrayList<String> routeNames = index.get(tabName);
			for ( String routeName: routeNames )
			{
				String buttonName = routeName.replaceAll(".gpx","");
				JToggleButton button = new JToggleButton ();
				button.setFont ( buttonFont);
				button.setMargin(new Insets(1, 1, 1, 1));
				button.setName( "/tracks/" + tabName + "/" + routeName);
				button.setText(buttonName);
				// Routes named this way are loaded automatically by launch.
				if ( buttonName.startsWith("IfUCanOnlyDo1"))
				{
					autoButtons.add (button);
				}
				allButtons.add (button);
				button.addActionListener ( buttonActionListener);
				panel.add(button);
			}
			
		}
		// Starts on the first tab and puts the divider 200 pixels above the initial window height,
		// which is 568 for a 768-pixel window.
		tabbedPane.setSelectedIndex(0);
		splitPane.setDividerLocation( prefSize.height - 200);
	}
	/**
	 * Parses the GPX resource at path and adds it to the overlay under that path, with the text of
	 * a sibling .txt resource as its description. A missing .txt gives a null description;
	 * otherwise line breaks become spaces. Errors are shown in a dialog here, and the route is not
	 * added.
	 */
	protected void loadGPXPainter(String path) throws URISyntaxException, IOException 
	{
		GPXReader reader;
		try {
			reader = new GPXReader(getClass().getResourceAsStream(path));
			GPXData route = reader.getGPXDataObject();
			String text = path.replaceAll(".gpx", ".txt");
			InputStream is = getClass().getResourceAsStream(text);
			String description = getRouteDescription (is );
			if ( description != null )
			{
				description = description.replaceAll("\n", " ");
			}
			overlay.addRoute(path, route, description );
		} catch (Throwable re)
		{
			handleException (re);
		}

	}
	/**
	 * Reads the whole stream in 1024-byte chunks, decoding each chunk with the platform default
	 * charset, then closes it; a null stream gives null.
	 */
	private String getRouteDescription(InputStream is) throws IOException
	{
		if ( is == null ) return null;
		StringBuilder sb = new StringBuilder ();
		byte[] buffer = new byte[1024];
		int n = -1;
		while ((n = is.read(buffer)) != -1)
		{
			sb.append ( new String (buffer,0,n));
		}
		is.close();
		return sb.toString();
	}
	/**
	 * Removes the route keyed by path; the key must match the one given to addRoute.
	 */
	protected void unloadGPXPainter(String path) throws URISyntaxException, IOException 
	{
		overlay.removeRoute ( path);
	}
	
	/**
	 * Shows the full stack trace in a 600 by 250 scrolling text area inside an error dialog titled
	 * with the exception's class name. The dialog blocks until it is dismissed and belongs on the
	 * event thread, so worker code posts this call with invokeLater.
	 */
	protected static void handleException(Throwable t) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(baos);
		t.printStackTrace(printStream);
		JTextArea ta = new JTextArea(baos.toString());
		try {baos.close();}catch(Exception e){};
		JScrollPane jsp = new JScrollPane(ta);
		jsp.setPreferredSize( new Dimension(600,250));
		JOptionPane.showMessageDialog(
				mapForm, 
				jsp,t.getClass().getCanonicalName(), 
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Asks for a landscape page with an 8.5 by 11 inch printable area, then opens the print panel
	 * with the live map, its overlay and the chosen format.
	 */
	public void showPrintPreview() 
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		
		PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
		attr.add(OrientationRequested.LANDSCAPE);
		attr.add( new MediaPrintableArea( 0, 0, 8.5f, 11f, Size2DSyntax.INCH) );
		PageFormat pf = job.pageDialog(attr);
		// A cancelled page dialog gives null, and nothing is shown.
		if ( pf == null ) return;
		PrintPanel printDialog = new PrintPanel(this, mapViewer,overlay,pf);
		printDialog.setLocationRelativeTo(this);
		printDialog.setVisible(true);
	}
	/**
	 * Prints one landscape page for each track the user picks in SelectTracksDialog. Each page
	 * gets its own TrackPrintable in a Book, and all pages share the format chosen in the page
	 * dialog. Cancelling that dialog or choosing no track prints nothing. Any failure, including
	 * one thrown while a page is drawn, ends in an error dialog.
	 */
	protected void printBook()
	{
		try 
		{
			PrinterJob job = PrinterJob.getPrinterJob();
			PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
			attr.add( OrientationRequested.LANDSCAPE );
			attr.add( new MediaPrintableArea( 0, 0, 8.5f, 11f, Size2DSyntax.INCH) );
			PageFormat pf = job.pageDialog(attr);
			if ( pf == null ) return;
			List<String[]> tracksToPrint = promptForTracksToPrint();
			if ( tracksToPrint.size()==0) return;
			Book book = new Book ( );
			for ( String[] trackInfo:tracksToPrint )
			{
				// Element 0 is the tab title; element 1 is the route path used for loading.
				String trackname = trackInfo[1];
				book.append( new TrackPrintable ( trackname ),pf);
			}
			job.setPageable( book );
			try{job.print();}
			catch (PrinterException ex){handleException(ex);}
		} catch(Throwable e) {handleException(e);};
	}
	/**
	 * Collects a tab title and route path pair for every toggle button on every tab, the Imports
	 * tab included, and returns the pairs the dialog reports as chosen. Each tab component must be
	 * a JPanel holding only toggle buttons, or the casts fail.
	 */
	private List<String[]> promptForTracksToPrint() 
	{
		ArrayList<String[]> trackList = new ArrayList<String[]>();
		for ( int i = 0 ; i < tabbedPane.getTabCount(); i++)
		{
			String category = tabbedPane.getTitleAt(i);
			JPanel categoryPanel = (JPanel) tabbedPane.getComponentAt(i);
			int numberTracks =categoryPanel.getComponentCount();
			for (int j = 0; j < numberTracks; j++)
			{
				JToggleButton jtButton = (JToggleButton) categoryPanel.getComponent(j);
				String trackName = jtButton.getName();
				String [] track = {category, trackName};
				trackList.add(track);
			}
		}
		SelectTracksDialog dialog = new SelectTracksDialog ( trackList );
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		return dialog.getTracksToPrint();
	}
	/**
	 * Draws one track on its own map, apart from what is shown on screen.
	 */
	class TrackPrintable implements Printable
	{
		private String trackName;

		public TrackPrintable ( String trackName  ) throws FileNotFoundException, XMLStreamException, ParseException
		{
			this.trackName = trackName;
		}
		 
		/**
		 * Builds a fresh MapPrinter sized to the page's imageable area on each call, reusing the
		 * main map's tile factory and loading image, and titles it with the file part of the path.
		 * The route is read, the map is zoomed to fit it, and the whole component is painted at
		 * the imageable origin. Book calls this only for the page it holds, so the page index is
		 * not consulted.
		 */
		public int print(Graphics g, PageFormat pf, int pageIndex)
				throws PrinterException 
		{
			Dimension  imageableDimension = new Dimension((int) pf.getImageableWidth(),(int) pf.getImageableHeight());
			final MapPrinter bookMapViewer = new MapPrinter (1);
			bookMapViewer.setDoubleBuffered(false);
			bookMapViewer.setTileFactory(mapViewer.getTileFactory());
			bookMapViewer.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
			bookMapViewer.addMouseListener(new CenterMapListener(bookMapViewer));
			bookMapViewer.setLoadingImage(mapViewer.getLoadingImage());
			
			GPXPainter bookMapOverlay = new GPXPainter ();
			
			bookMapViewer.setOverlayPainter ( bookMapOverlay );
			bookMapViewer.setPreferredSize(imageableDimension);
			bookMapViewer.setSize(imageableDimension);

			int lastSlash = trackName.lastIndexOf('/');
			String titleTrack = trackName.substring(lastSlash+1);
			bookMapViewer.setTitle( titleTrack);
			
			bookMapOverlay.removeAllRoutes();
			
			try 
			{
				// Bundled tracks are resources; imported ones are files.
				InputStream in = getClass().getResourceAsStream(trackName);
				if ( in == null ) in = new FileInputStream(trackName);
				GPXReader reader = new GPXReader(in);
				GPXData route = reader.getGPXDataObject();
				bookMapOverlay.addRoute(trackName, route,"");
				Set<GeoPosition> geoBounds = new HashSet <GeoPosition> ();
				
				// stretch the bounds upwards by 20% of the track's latitude span
				double deltaLat = route.getBounds().max.getLatitude() - route.getBounds().min.getLatitude();
				// For latitudes 41.0 to 41.5 the span is 0.5 and the new top is 41.6, which leaves
				// room above the track.
				double roomAtTop = route.getBounds().min.getLatitude() + 1.20 * deltaLat;
				GeoPosition newMax = new GeoPosition ( roomAtTop, route.getBounds().max.getLongitude());
				geoBounds.add(newMax);
				geoBounds.add(route.getBounds().min.getGeoPosition());
				bookMapViewer.calculateZoomFrom(geoBounds);
			} catch (Exception e) 
			{
				// A read or zoom error reaches the print job as a PrinterException that carries
				// only the message.
				throw new PrinterException (e.getMessage());
			}
			
			Graphics2D g2d = (Graphics2D) g;
			g2d.translate(pf.getImageableX(), pf.getImageableY());

			bookMapViewer.printAll(g2d);
			
			// Routes are cleared after painting, since this overlay serves this page only.
			bookMapOverlay.removeAllRoutes();
			 
			return Printable.PAGE_EXISTS;
			
		}
		/**
		 * Returns a point 90% of the way up the latitude span, at the middle longitude; latitudes
		 * 41.0 to 41.5 with longitudes -74.0 to -74.4 give 41.45, -74.2.
		 */
		private LatLon getOffsetCenter(Bounds bounds) {
			double deltaLat = bounds.max.getLatitude() - bounds.min.getLatitude();
			double offsetCenter = bounds.min.getLatitude() + 0.90 * deltaLat;
			return new LatLon(offsetCenter ,
					(bounds.min.getLongitude()+bounds.max.getLongitude())/2);
		}
		
	}
	/**
	 * Reads the button-area height from the properties file and places the divider that far above
	 * the split pane's bottom. A missing file, a missing key or a bad number keeps the default of
	 * 150, and nothing moves while the pane has no height yet.
	 */
	private void loadProps()
	{
		int buttonDivisonHeight = 150;
		try {
			try (FileReader reader = new FileReader(propertiesFile))
			{
				props.load(reader);
			}
			buttonDivisonHeight  = Integer.parseInt(props.getProperty("buttonDivisonHeight"));
		} 
		catch (Throwable e) 
		{  // handled by fall through
		}
		if ( splitPane.getHeight() > 0 )
		{
			int dl = splitPane.getHeight()-buttonDivisonHeight;
			if ( splitPane.getDividerLocation() != dl )
			{
				splitPane.setDividerLocation(dl);
			}
		}
	}
	/**
	 * Stores the button-area height, the pane height minus the divider location, so the same area
	 * is kept at another window size: a 700-pixel pane with the divider at 550 saves 150. Nothing
	 * is written unless both values are positive, and write errors are dropped.
	 */
	private void saveProps() 
	{
		int spheight = splitPane.getSize().height;
		int currentDl = splitPane.getDividerLocation();
		if ( currentDl > 0 && spheight > 0 )
		{
			props.setProperty("buttonDivisonHeight", Integer.toString(spheight - currentDl));
			try {
				try (FileWriter writer = new FileWriter ( propertiesFile ))
				{
					props.store(writer,"");
				}
			} 
			catch (IOException e1) {} // Not able to store, don't worry about it.
		}
	}
	/**
	 * Shared by loadProps and saveProps, so keys read at start are written back with the new
	 * height on close.
	 */
	final Properties props = new Properties ();

}
