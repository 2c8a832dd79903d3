package pritaria.david;

import org.jxmapviewer.viewer.TileFactoryInfo;

/**
 * OpenStreetMap tiles. The total map zoom is 17, two steps below Virtual Earth's 19, so the tile
 * level is 17 less the map zoom.
 */
public class OpenStreetMapTileFactoryInfo extends TileFactoryInfo
{
	private static final int TOTAL_MAP_ZOOM = 17;

	public OpenStreetMapTileFactoryInfo()
	{
		super("OpenStreetMap", 1, TOTAL_MAP_ZOOM, TOTAL_MAP_ZOOM, 256, true, true,
				"http://tile.openstreetmap.org", "x", "y", "z");
	}

	@Override
	public String getTileUrl(int x, int y, int zoom)
	{
		// Zoom counts up from the most detailed level: map zoom 8 asks for tile level 17 - 8 = 9.
		return baseURL + "/" + (TOTAL_MAP_ZOOM - zoom) + "/" + x + "/" + y + ".png";
	}
}
