/*
 * Stand-in for the outside EarthAtNightTileFactoryInfo of eu.limetri.client.mapviewer, which no
 * registry serves: night-lights imagery over http, from NASA GIBS' web-mercator city lights layer
 * (tile levels 0 to 8). It is on the OpenStreetMap scale, a total map zoom of 17, so the map zooms
 * 9 to 17 hold the 10 to 14 that MapRides clamps to.
 */
package eu.limetri.client.mapviewer.data.tilefactory;

import org.jxmapviewer.viewer.TileFactoryInfo;

public class EarthAtNightTileFactoryInfo extends TileFactoryInfo
{
	private static final int TOTAL_MAP_ZOOM = 17;

	public EarthAtNightTileFactoryInfo()
	{
		super("Earth At Night", TOTAL_MAP_ZOOM - 8, TOTAL_MAP_ZOOM, TOTAL_MAP_ZOOM, 256, true, true,
				"http://map1.vis.earthdata.nasa.gov/wmts-webmerc/VIIRS_CityLights_2012/default/2012-01-01/GoogleMapsCompatible_Level8",
				"x", "y", "z");
	}

	@Override
	public String getTileUrl(int x, int y, int zoom)
	{
		return baseURL + "/" + (TOTAL_MAP_ZOOM - zoom) + "/" + y + "/" + x + ".jpg";
	}
}
