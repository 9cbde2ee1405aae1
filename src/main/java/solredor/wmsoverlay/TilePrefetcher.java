/*
 * A confirmation dialog that shows how many tiles would be cached at a zoom level and the highest
 * zoom available. It passes the user's choice to the MainActivity held in the static ctx. Whoever
 * creates it must put the int arguments tiles, maxZoom and zoom into the fragment's Bundle,
 * because newInstance only attaches an empty one.
 */
package solredor.wmsoverlay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import solredor.maplab.MainActivity;
import solredor.maplab.R;

import java.util.List;

/**
 * Asks the users if they want to cache the map
 */
public class TilePrefetcher extends DialogFragment {
	TextView tv;
	/**
	 * Static, so it is shared by every instance and replaced by each newInstance or setHandler
	 * call.
	 */
	static MainActivity ctx;
	List<String> list;
	
	public static TilePrefetcher newInstance(MainActivity parent) {
	     ctx=parent;	
		 TilePrefetcher f = new TilePrefetcher();
	      	Bundle args = new Bundle();
	        f.setArguments(args);
			return f;
	}

	public void setHandler(MainActivity parent) {
	     ctx=parent;	
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		// Bundle.getInt returns 0 for any key the caller did not set.
		final int tiles = args.getInt("tiles");
		final int maxZoom = args.getInt("maxZoom");
		final int zoom = args.getInt("zoom");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.tile_prefetcher, null);
		tv= (TextView) v.findViewById(R.id.tile_count);
		String s;
		s=String.format(getResources().getString(R.string.tile_prefetcher_count), tiles , zoom);
		tv.setText(s);
		
		tv= (TextView) v.findViewById(R.id.tile_max);
		s=String.format(getResources().getString(R.string.id_tile_max), maxZoom);
		tv.setText(s);
		
		builder.setView(v)
		.setMessage(getResources().getString(R.string.tile_prefetcher_title))
		.setPositiveButton(getResources().getString(R.string.tile_load), new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Load starts caching tiles at this zoom.
				ctx.startCacheTiles(zoom);
		}
		})
		.setNeutralButton(getResources().getString(R.string.tile_skip), new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Skip moves on to the next zoom level without loading this one, passing false.
				ctx.cacheMaptype(zoom + 1, false);
		}
		})
		.setNegativeButton(getResources().getString(R.string.track_cancel), new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancel only dismisses the dialog.
				return;
		}
		});
		return builder.create();
	}

}
