package pritaria.david;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * The booklet page viewer: a PrintViewer that writes the page title across the top of the page,
 * in the room that TrackPrintable leaves above the route.
 */
@SuppressWarnings("serial")
public class MapPrinter extends PrintViewer
{
	private String title = "";

	public MapPrinter(int resolutionBoost)
	{
		super(resolutionBoost);
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// The copy is taken before PrintViewer scales g, so the title is drawn at page size; getSize
		// gives the real width, where getWidth gives the enlarged one.
		Graphics2D g2d = (Graphics2D) g.create();
		super.paintComponent(g);
		// Drawn after super, so the title lies over the map.
		g2d.setFont(new Font("SansSerif", Font.BOLD, 24));
		FontMetrics metrics = g2d.getFontMetrics();
		// Centred: a 200-pixel-wide title on a 600-pixel page starts at x = 200.
		int x = (getSize().width - metrics.stringWidth(title))/2;
		g2d.setColor(Color.black);
		// The top of the text sits 10 pixels down; the baseline is that plus the ascent.
		g2d.drawString(title, x, 10 + metrics.getAscent());
		g2d.dispose();
	}
}
