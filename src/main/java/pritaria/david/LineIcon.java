package pritaria.david;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * A legend icon: a short thick line in the route colour, across the middle of the icon.
 */
public class LineIcon implements Icon
{
	private final Color color;
	private final int width;
	private final int height;

	public LineIcon(Color color, int width, int height)
	{
		this.color = color;
		this.width = width;
		this.height = height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// Drawn on a copy, so the colour and stroke set here stay out of the caller's Graphics.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setColor(color);
		// The line is a quarter of the height thick: a 16-pixel icon gets a 4-pixel line at y + 8.
		g2d.setStroke(new BasicStroke(height/4f));
		g2d.drawLine(x, y + height/2, x + width, y + height/2);
		g2d.dispose();
	}

	@Override
	public int getIconWidth()
	{
		return width;
	}

	@Override
	public int getIconHeight()
	{
		return height;
	}
}
