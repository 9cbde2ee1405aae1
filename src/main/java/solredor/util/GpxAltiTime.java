/*
 * Parallel per-point elevation and timestamp strings for one track segment.
 */
package solredor.util;

import java.util.ArrayList;

public class GpxAltiTime{
	
	public ArrayList<String> altitude = new ArrayList<String>();
	public ArrayList<String> dateTime = new ArrayList<String>();
	
}
