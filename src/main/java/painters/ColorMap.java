/*
 * Maps a color name to a Color: eight names are preset, and any other name is looked up once by
 * reflection as a public static field of java.awt.Color. The result is cached, including null when
 * no such field exists.
 */
package painters;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.HashMap;

public class ColorMap {
	public static Color Purple = new Color(76,0,153);
	public static Color Brown = new Color(165,42,42);
	
	HashMap<String, Color> map = new HashMap<String, Color>();
	
	public ColorMap() {
		map.put("street", Purple);
		map.put("trk", Color.black);
		map.put("dirt", Color.red);
		map.put("bypass", Color.yellow);
		map.put("betterdirt", Color.orange);
		map.put("scenic", Color.blue);
		map.put("two", Color.green);
		map.put("unknown", Color.cyan);
	}
	
	public Color get(String colorName) {
		
		if (colorName == null) {
			return null;
		}
		
		if (!map.containsKey(colorName)) {
			try {
				// getField needs the exact field name, so both "orange" and "ORANGE" resolve but
				// "Orange" does not.
				Field field = Color.class.getField(colorName);
				Color color = (Color)field.get(null);
				map.put(colorName, color);
			}
			catch (Exception e) {
				// Caching null makes later calls for a bad name return null at once instead of
				// retrying reflection.
				map.put(colorName, null);
			}
		}
				
		return map.get(colorName);
	}
	
}
