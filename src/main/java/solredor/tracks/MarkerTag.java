/*
 * Holds a marker's click position, icon resource and list position.
 */
package solredor.tracks;

public class MarkerTag {
	public int clickPos;
	public int iconRes;
	public int listPosition;

	public MarkerTag(int clickPos, int iconId) {
		this.clickPos = clickPos;
		this.iconRes = iconId;
	}
}
