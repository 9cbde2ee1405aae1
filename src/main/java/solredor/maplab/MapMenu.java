/*
 * Shows R.array.map_types as a simple list. The index of a tapped row is turned into a GoogleMap
 * map type through MAP_TYPES and returned with RESULT_OK. The screen keeps no state of its own.
 */
package solredor.maplab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

/**
 * Lists the map types; a tap hands the chosen one back as "MapType" and closes the screen. Back
 * leaves without a result, so the map type stays.
 */
public class MapMenu extends Activity {

    /**
     * The map type of each entry of R.array.map_types, in the same order. MAP_TYPE_NONE stands for
     * the tile overlay (offline cache).
     */
    static final int[] MAP_TYPES = {
            GoogleMap.MAP_TYPE_NONE,
            GoogleMap.MAP_TYPE_NORMAL,
            GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_TERRAIN,
            GoogleMap.MAP_TYPE_HYBRID
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_menu);

        ListView list = (ListView) findViewById(R.id.map_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.map_types)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent in = new Intent();
                // position indexes MAP_TYPES directly, so a string array longer than MAP_TYPES
                // would throw here. The first row, for example, gives MAP_TYPE_NONE.
                in.putExtra("MapType", MAP_TYPES[position]);
                // The result must be set before finish so the caller receives it.
                setResult(RESULT_OK, in);
                finish();
            }
        });
    }
}
