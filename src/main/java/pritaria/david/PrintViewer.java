/*
 * A map viewer that reports a width and height enlarged by a power of two, then paints its tiles
 * and overlay through a matching down-scale, so more map detail fits in the same on-screen or
 * printed area. For example, a boost of 1 gives a resolutionZoom of 2 and a scaledown of 0.5.
 */
package pritaria.david;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.jxmapviewer.JXMapViewer;

@SuppressWarnings("serial")
public class PrintViewer extends JXMapViewer {


	public int getWidth() {
		return super.getWidth()*resolutionZoom;

	}

	public int getHeight() {
		return super.getHeight()*resolutionZoom;
	}

	int resZoomSteps=1;
	int resolutionZoom = 1;
	float scaledown = 1;
	public PrintViewer(int resolutionBoost)
	{
		super();

		this.resZoomSteps=resolutionBoost;
		resolutionZoom = 1 << resolutionBoost;
		scaledown = 1f/resolutionZoom;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		if (!isDesignTime())
		{
			Graphics2D g2d = (Graphics2D) g;

			// Scale the enlarged virtual size back down to the real component size
			int zoom = getZoom();
			AffineTransform transformer = new AffineTransform();
			transformer.scale(scaledown, scaledown);
			g2d.transform(transformer);

			Rectangle viewportBounds = getViewportBounds();
			drawMapTiles(g2d, zoom, viewportBounds);

			// getWidth and getHeight here return the enlarged size, which matches the scaled
			// graphics.
			getOverlayPainter().paint(g2d, this, getWidth(), getHeight());
		}
		super.paintBorder(g);


	}




}
