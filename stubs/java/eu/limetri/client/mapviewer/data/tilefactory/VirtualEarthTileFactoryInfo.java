/*
 * Stand-in for the outside VirtualEarthTileFactoryInfo of eu.limetri.client.mapviewer, which no
 * registry serves. It hands on to jxmapviewer2's VirtualEarthTileFactoryInfo, which does the
 * same work; HYBRID, MAP and SATELLITE are that class's modes.
 */
package eu.limetri.client.mapviewer.data.tilefactory;

public class VirtualEarthTileFactoryInfo extends org.jxmapviewer.VirtualEarthTileFactoryInfo
{
	public VirtualEarthTileFactoryInfo(MVEMode mode)
	{
		super(mode);
	}
}
