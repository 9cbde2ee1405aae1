package solredor.wmsoverlay;

/** 
 * Class that wraps information about a point as a long value.
 * 
 */
public class GPoint {

	public long x;
	public long y;
	public static GPoint Empty = new GPoint(0L, 0L);

	public GPoint(long x, long y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * A real point at (0,0) also counts as empty.
	 */
	public boolean IsEmpty() {
		return (x == 0 && y == 0);
	}

}
