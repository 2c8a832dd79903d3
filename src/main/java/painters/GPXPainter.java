/*
 * Draws GPX routes onto a JXMapViewer and shows a text popup when the mouse hovers a pin. paint
 * draws each track as line segments, colored by the route's color name or else by the track name
 * prefix. It puts a red pin on the first trackpoint of routes that have text and a green pin on
 * every waypoint, recording their screen points in startingPoints. mouseMoved hit-tests those
 * points, stores the hovered name in comments and repaints on change, so the next paint calls
 * paintPopup to draw the wrapped text in a box kept inside the viewport. mouseMoved does nothing
 * until paint has run once and set map.
 */
package painters;

import data.gpx.GPXData;
import data.gpx.GPXTrack;
import data.gpx.WayPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.painter.Painter;
import org.jxmapviewer.viewer.GeoPosition;

public class GPXPainter implements Painter<JXMapViewer>, MouseMotionListener
{
	/**
	 * Sorted by route name, so routes paint in name order and later names draw over earlier ones.
	 */
	public final TreeMap<String, GPXData> routeMap = new TreeMap<String, GPXData>();
	/**
	 * Only routes with an entry here get a start pin and a text popup.
	 */
	private final TreeMap<String, String> routeText = new TreeMap<String, String>();
	
	private ImageIcon specifiedPin;
	private ImageIcon poiPin;
	
	/**
	 * With a 12 by 20 icon, the offsets are 6 and 20, which puts the pin's bottom centre on the
	 * point.
	 */
	int pinOffsetX;
	int pinOffsetY;
	
	private JXMapViewer map;
	
	/**
	 * Viewport-relative pin points keyed by route or waypoint name, rebuilt on every paint; a
	 * waypoint with a route's name replaces that route's entry.
	 */
	HashMap<String, Point2D> startingPoints = new HashMap<String, Point2D>();
	
	// Font metrics for displaying text popups properly;
	private Font popupFont = new Font("SansSerif", Font.PLAIN, 18);
	private Color popupColor = new Color(0xffffcc);
	private LineBreakMeasurer lineMeasurer;
	
	/**
	 * Shared by all instances and keyed by name alone, so the same name requested through
	 * different classes returns the first icon loaded.
	 */
	private static ConcurrentHashMap<String, ImageIcon> iconCache = new ConcurrentHashMap<String, ImageIcon>();
	
	/**
	 * This function returns an ImageIcon corresponding to the resource name provided.
	 * @param object An object whose class is used to look up the resource.
	 * @param name A resource name or path to the file specified.
	 * @return A newly loaded ImageIcon, or the ImageIcon cached from a previous
	 * call to this method, or null if it could not be loaded.
	 */		
	
	static public ImageIcon loadIcon(Object object, String name) {
		if (iconCache.containsKey(name)) {
			return iconCache.get(name);
		}		
		
		try {
			
			// First try: read the resource stream into a byte array
			InputStream in = object.getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			try {
				byte[] buffer = new byte[8192];
				
				int numRead = 0;
				while ((numRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, numRead);
				}
				
			} catch (Exception e) {
				if (in == null) {System.out.println("DEBUG: inputstream is null [" + name + "]");}
				if (e instanceof IOException) {System.out.println("DEBUG: " + e.getMessage() + " [" + name + "]");}
				else {e.printStackTrace();}
			} finally {
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {}
			}	
			// No bytes read means the stream failed, so the URL fallback is tried; its result is
			// not cached.
			byte[] bytes = out.toByteArray();
			if(bytes == null || bytes.length == 0) {
				System.out.println("FAIL: Couldn't getResourceAsStream [" + name + "]");				
			} else {
				ImageIcon icon = new ImageIcon(bytes);
				// icon is valid
				iconCache.put(name, icon);
				return icon;
			}
			
			// Fallback: load from the resource URL
			try {
				// A missing resource gives a null URL, which makes this constructor throw, ending
				// in a null return.
				ImageIcon icon = new ImageIcon(object.getClass().getResource(name));
				System.out.println("SUCCESS: getResource [" + name + "]");
				return icon;			
			} catch (Exception ex) {
				System.out.println("FAIL: Couldn't getResource [" + name + "]");
				return null;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		
	}
	
	ColorMap colorMap = new ColorMap();
	
	private String comments = "";
	
	/**
	 * Both pin images must load, since a null red icon makes the offset lines throw.
	 */
	public GPXPainter() {
		specifiedPin = loadIcon(this, "mm_20_red.png");
		poiPin = loadIcon(this, "mm_20_green.png");
		
		pinOffsetX = specifiedPin.getIconWidth()/2;
		pinOffsetY = specifiedPin.getIconHeight();
	}
		
	public void paint(Graphics2D g, JXMapViewer map, int w, int h)
	{
		
		// Kept for mouseMoved and paintPopup, which need the viewport bounds and repaint.
		this.map = map;
		// Drawing on a copy keeps the translate and stroke changes off the caller's Graphics; the
		// copy is disposed at the end.
		g = (Graphics2D)g.create();
		
		//convert from viewport to world bitmap
		Rectangle rect = map.getViewportBounds();
		// geoToPixel gives world-bitmap pixels, so shifting by the viewport origin maps them onto
		// the component: world x 5000 with viewport x 4800 draws at 200.
		g.translate(-rect.x, -rect.y);

		g.setStroke(new BasicStroke(3.0f));
		
		// Cleared each time so removed routes stop being hoverable.
		startingPoints.clear();
		
		for (String routeName : routeMap.keySet()) {
			GPXData route = routeMap.get(routeName);
			
			// Null when the route's last color name is null or unknown, in which case each track's
			// name prefix picks its color.
			Color routeColor = colorMap.get(route.getLastColor());			
			Color trkColor = Color.black;
			
			ArrayList<GPXTrack> tracks = route.getTracks();
			for(GPXTrack track : tracks) {								
				ArrayList<WayPoint> wayPoints = track.getTrackPoints();
				
				// Prefixes are tested in order, and a name matching none is drawn yellow.
				if (routeColor == null) {
					String name = track.getName();				
					if (name.startsWith("street")) {
						trkColor = ColorMap.Purple;
					} else if (name.startsWith("trk")) {
						trkColor = Color.black;					
					} else if (name.startsWith("dirt")) {
						trkColor = Color.orange;
					} else if (name.startsWith("scenic")) {
						trkColor = Color.blue;
					} else if (name.startsWith("two")) {
						trkColor = Color.green;					
					} else if (name.startsWith("betterdirt")) {
						trkColor = Color.red;					
					} else if (name.startsWith("bypass")) {
						trkColor = Color.yellow;			
					} else if (name.startsWith("unknown")) {
						trkColor = Color.cyan;				
					} else {
						trkColor = Color.YELLOW;
					}
				} else {
					trkColor = routeColor;
				}
				
				// -1 marks "no previous point", so the first trackpoint only starts the line.
				int lx = -1;
				int ly = -1;
				g.setColor(trkColor);
				
				for(int i = 0; i < wayPoints.size(); i++) {
					WayPoint wayPoint = wayPoints.get(i);
					GeoPosition geoPosition = new GeoPosition(
							wayPoint.getCoordinates().getLatitude(),
							wayPoint.getCoordinates().getLongitude());
					
					//convert geo-coordinate to world bitmap pixel
					Point2D point = map.getTileFactory().geoToPixel(
							geoPosition, map.getZoom());
										
					if (lx != -1) {
						int x = (int)point.getX();
						int y = (int)point.getY();
						
						// Consecutive points that round to the same pixel, common when zoomed out,
						// draw nothing.
						if (lx != x || ly != y) {
							g.drawLine(lx, ly, x, y);
						}
						
					}
					
					lx = (int)point.getX();
					ly = (int)point.getY();
				}
				
			}
			
			if (tracks.size() > 0 && routeText.containsKey(routeName)) {
				GPXTrack firstTrack = tracks.get(0);
				ArrayList<WayPoint> waypoints = firstTrack.getTrackPoints();
				if (waypoints.size() > 0) {
					WayPoint firstWaypoint = waypoints.get(0);
					GeoPosition wpPosition = new GeoPosition(
							firstWaypoint.getCoordinates().getLatitude(),
							firstWaypoint.getCoordinates().getLongitude());
					
					Point2D wpoint = map.getTileFactory().geoToPixel(
							wpPosition, map.getZoom());
					
					int pinX = (int)wpoint.getX() - pinOffsetX;
					int pinY = (int)wpoint.getY() - pinOffsetY;
					
					g.drawImage(specifiedPin.getImage(), pinX, pinY, null);
					
					// convertGeoPositionToPoint gives viewport-relative coordinates, the same
					// space as mouse events, so the hit test needs no translation.
					startingPoints.put(routeName, map.convertGeoPositionToPoint(wpPosition));
				}
			}
			
			
			// Every waypoint gets a hover entry under its own name, and its popup shows that name
			// unless routeText has the same key.
			Collection<WayPoint> wayPoints = route.getWayPoints();
			for(WayPoint wayPoint : wayPoints) {
				GeoPosition wpPosition = new GeoPosition(
						wayPoint.getCoordinates().getLatitude(),
						wayPoint.getCoordinates().getLongitude());
				
				Point2D wpoint = map.getTileFactory().geoToPixel(
						wpPosition, map.getZoom());
				
				int pinX = (int)wpoint.getX() - pinOffsetX;
				int pinY = (int)wpoint.getY() - pinOffsetY;
				
				g.drawImage(poiPin.getImage(), pinX, pinY, null);
					
				startingPoints.put(wayPoint.getName(), map.convertGeoPositionToPoint(wpPosition));
			}
			
		}
		
		// Painted after all routes so the popup sits on top.
		paintPopup(g);
		g.dispose();
		
	}
	
	/**
	 * An existing name is replaced, and null text keeps any earlier text for that name.
	 */
	public void addRoute(String name, GPXData route, String text) {
		routeMap.put(name, route);
		
		if (text != null) {
			routeText.put(name, text);
		}
	}
	
	public void removeRoute(String path) {
		routeMap.remove(path);
		routeText.remove(path);
	}
	
	public void removeAllRoutes() {
		routeMap.clear();
		routeText.clear();
	}

	/**
	 * Dragging leaves the popup unchanged.
	 */
	public void mouseDragged(MouseEvent e) {
		
	}

	public void mouseMoved(MouseEvent e) {
		if (map == null) {
			return;
		}
		
		String newComments = checkCommentsHover(e.getPoint());
		
		// Repainting only when the hovered item changes avoids a repaint on every mouse move.
		if (!newComments.equals(comments)) {
			comments = newComments;
			map.repaint();
		}
	}
	
	private String checkCommentsHover(Point screenPoint) {
		for(String routeName : startingPoints.keySet()) {
			Point2D startingPoint = startingPoints.get(routeName);
			// The box spans the icon and ends at the point, so a pin at (100, 200) with offsets 6
			// and 20 covers x 94 to 105 and y 180 to 199.
			Rectangle rect = new Rectangle((int)startingPoint.getX() - pinOffsetX, (int)startingPoint.getY() - pinOffsetY, 2*pinOffsetX, pinOffsetY);

			if (rect.contains(screenPoint)) {
				return routeName;
			}  
		}
		
		// Empty means nothing is hovered, which paintPopup treats as no popup.
		return "";
	}
	
	private void paintPopup(Graphics2D g) {
		if (comments.equals("")) {
			return;
		}
		
		boolean shortText = false;
		
		String description = routeText.get(comments);
		// Waypoints and routes without text, or with empty text, show their name in a narrow popup
		// instead.
		if (description == null || description.isEmpty()) {
			description = comments;
			shortText = true;
		}
		
		// In world pixels, matching the translated Graphics.
		Rectangle bounds = map.getViewportBounds();
		Point2D lpt = startingPoints.get(comments);
		// The hovered route or waypoint may have been removed since the mouse last moved.
		if (lpt == null) {
			return;
		}
		
		// Paint content
		g.setColor(Color.black);
		g.setBackground(Color.white);
		
		// Creates an attributed string
		AttributedString as = new AttributedString(description);
		as.addAttribute(TextAttribute.FONT, popupFont);
		
		// Gets an iterator to go through the paragraph
		AttributedCharacterIterator paragraph = as.getIterator();
		int paragraphStart = paragraph.getBeginIndex();
		int paragraphEnd = paragraph.getEndIndex();
		
		FontRenderContext frc = g.getFontRenderContext();
		// Rebuilt each paint because the text and font render context can change.
		lineMeasurer = new LineBreakMeasurer(paragraph, frc);
		
		
		// Full text wraps at 75% of the map width, and name-only popups at 20%.
		float lineWidth = map.getBounds().width * 0.75f;
		
		if (shortText) {
			lineWidth = map.getBounds().width * 0.2f;
		}
		
		// First pass, determine total height of popup
		lineMeasurer.setPosition(paragraphStart);
		// The first pass only measures, so the box can be filled before the text is drawn over it.
		float textHeight = 0;
		while (lineMeasurer.getPosition() < paragraphEnd) {
			
			TextLayout layout = lineMeasurer.nextLayout(lineWidth);
			
			textHeight += layout.getAscent();
			textHeight += layout.getDescent() + layout.getLeading();
		}
		
		int border = 10;
		float popupWidth = lineWidth + 2*border;
		float popupHeight = textHeight + 2*border;
		
		float screenY = (float) lpt.getY();
		float screenX = (float) lpt.getX();
		
		// lpt is viewport-relative while g is in world pixels, so the viewport origin is added
		// back and the box is centred on the pin.
		float leftX = (float) (screenX + bounds.getX() - popupWidth/2);
		
		leftX = Math.max(leftX, (float) bounds.getMinX());
		// The min runs after the max, so a box wider than the viewport keeps its right edge
		// inside.
		leftX = Math.min(leftX, (float) bounds.getMaxX() - popupWidth);
		
		// The box is centred vertically on the pin, raised by the border, then clamped to the
		// viewport like leftX.
		float topY = (float) (screenY + bounds.getY() - border - popupHeight/2);
		
		topY = Math.max(topY, (float) bounds.getMinY());
		topY = Math.min(topY, (float) bounds.getMaxY() - popupHeight);
		
		RoundRectangle2D oval = new RoundRectangle2D.Float(leftX, topY, popupWidth, popupHeight, 10, 10);
		g.setColor(popupColor);
		g.fill(oval);
		g.setColor(Color.gray);
		g.draw(oval);
		
		// Second pass, do actual rendering
		g.setColor(Color.black);
		// The measurer is rewound so the second pass breaks lines exactly as the first did.
		lineMeasurer.setPosition(paragraphStart);
		while (lineMeasurer.getPosition() < paragraphEnd) {
			
			TextLayout layout = lineMeasurer.nextLayout(lineWidth);
			
			// Each baseline drops by the ascent and the text is inset by the border, so lines
			// stack inside the box.
			topY += layout.getAscent();
			layout.draw(g, leftX + border, topY + border);
			topY += layout.getDescent() + layout.getLeading();
		}
			
	}
		
}
