/*
 * Edits the app's display, map-cache and tracking-server settings. The values arrive as extras on
 * the launching Intent, and each control's listener copies its edits into fields. putResults packs
 * those fields into the activity result. It runs on back, on the home button, when the
 * server-address editor action fires, and from the pro-only paths. Picking a map mode shows the
 * external cache selector for cache modes and hides it for server-only. For a caller marked
 * restricted and not professional, those paths set proFeatureFail and leave at once.
 */
package solredor.maplab;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.os.EnvironmentCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsMenu extends Activity {

    boolean isRestricted;
    boolean isProfessional;
    boolean isFullScreen;
    boolean audioOut;
    boolean isRotate;
    boolean isWssTrack;
    private String wssAddr;
    private long wssIntervall;
    boolean startCacheMap = false;
    private boolean proFeatureFail = false;
    int mapMode= MainActivity.MAP_SERVER_ONLY;
    private String mapStorage;

    /**
     * Returns the roots of removable (Lollipop and later) or mounted (KitKat) storage volumes. It
     * cuts each app-specific external directory at "/Android", so
     * "/storage/sdcard1/Android/data/pkg/files" gives "/storage/sdcard1". Null entries are
     * skipped. Below KitKat the list is empty. After an exception it holds whatever was gathered
     * before the failure.
     */
    public List<String> getExternalStorageDirectories() {
        List<String> results = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                File[] externalDirs = getApplicationContext().getExternalFilesDirs(null);

                for (File file : externalDirs) {
                    if (file == null)
                        continue;
                    String path = file.getPath().split("/Android")[0];

                    boolean addPath = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        addPath = Environment.isExternalStorageRemovable(file);
                    else
                        addPath = Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file));

                    if (addPath) {
                        results.add(path);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Leaving through onBackPressed makes putResults run, so the flag set here reaches the caller
     * in the result Intent.
     */
    public void onMapCacheClick(View v){
        if (!isProfessional && isRestricted) {
            proFeatureFail = true;
            SettingsMenu.this.onBackPressed();
        } else {
            startCacheMap = true;
            SettingsMenu.this.onBackPressed();
        }
    }

    private void setWssAddress() {
        TextView  ww = (TextView) this.findViewById(R.id.editWssAdress);

        final EditText wssAdrEdit = new EditText(this);
        wssAdrEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        wssAdrEdit.setText(wssAddr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Intent intent = getIntent();
        final LinearLayout extCacheSelect = (LinearLayout) this.findViewById(R.id.extCacheSelect);
        // If the caller sends no mode, server-only is assumed. The switch then picks the matching
        // radio button.
        mapMode = intent.getIntExtra("mapMode", MainActivity.MAP_SERVER_ONLY);
        RadioGroup mapGroup = ((RadioGroup)this.findViewById(R.id.mapMode));
        int idButton=R.id.serverOnly;
        switch (mapMode){
            case MainActivity.MAP_CACHE_ONLY:
                idButton=R.id.cacheOnly;
                break;
            case MainActivity.MAP_SERVER_ONLY:
                idButton=R.id.serverOnly;
                extCacheSelect.setVisibility(View.GONE);
                break;
            case MainActivity.MAP_SERVER_CACHE:
                idButton=R.id.cacheServer;
                break;
        }

        RadioButton btn = (RadioButton)mapGroup.findViewById(idButton);
        // The initial button is checked before the listener is attached, so this setup does not
        // count as a user change or trigger the pro-feature gate.
        btn.setChecked(true);

        mapGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                // The gate reads the flags at click time, so it sees the values assigned below.
                // Because both flags default to true, it blocks only when the caller sends
                // isProfessional false and isRestricted true.
                if (!isProfessional && isRestricted){
                    proFeatureFail = true;
                    mapMode = 2;
                    SettingsMenu.this.onBackPressed();
                } else {
                    switch (checkedId) {

                        case R.id.cacheOnly:
                            mapMode = MainActivity.MAP_CACHE_ONLY;
                            extCacheSelect.setVisibility(View.VISIBLE);
                            break;
                        case R.id.cacheServer:
                            mapMode = MainActivity.MAP_SERVER_CACHE;
                            extCacheSelect.setVisibility(View.VISIBLE);
                            break;
                        case R.id.serverOnly:
                            mapMode = MainActivity.MAP_SERVER_ONLY;
                            extCacheSelect.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        });

        // Missing extras default to restricted and professional.
        isRestricted = intent.getBooleanExtra("isRestricted", true);
        isProfessional = intent.getBooleanExtra("isProfessional", true);

        isFullScreen= intent.getBooleanExtra("isFullScreen", false);
        Switch fs = (Switch)this.findViewById(R.id.fullScreen);
        fs.setChecked(isFullScreen);
        fs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isFullScreen = isChecked;
            }
        });

        isRotate= intent.getBooleanExtra("isRotate", false);
        Switch rt = (Switch)this.findViewById(R.id.rotate);
        rt.setChecked(isRotate);
        rt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isRotate = isChecked;
            }
        });

        audioOut= intent.getBooleanExtra("audioOut", false);
        Switch ao = (Switch)this.findViewById(R.id.audio);
        ao.setChecked(audioOut);
        ao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                audioOut = isChecked;
            }
        });

        // The cache size is shown exactly as the caller formatted it. A missing tile count shows
        // 0.
        TextView view = (TextView)this.findViewById(R.id.map_cache_size);
        view.setText(intent.getStringExtra("mapCacheSize"));
        view = (TextView)this.findViewById(R.id.map_cache_count);
        view.setText(Integer.toString(intent.getIntExtra("mapTileCount", 0)));

        isWssTrack = intent.getBooleanExtra("isWssTrack", false);
        Switch srv = (Switch)this.findViewById(R.id.switchWSS);
        srv.setChecked(isWssTrack);
        srv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isWssTrack = isChecked;
            }
        });

        final EditText wssAdrEdit = (EditText)this.findViewById(R.id.editWssAdress);
        wssAddr = intent.getStringExtra("wssAddress");
        wssAdrEdit.setText(wssAddr);
        wssAdrEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The address is stored only when an editor action fires. The result is refreshed
                // at once, so the confirmed value is returned even if the activity ends some other
                // way.
                wssAddr = v.getText().toString();
                Toast.makeText(getBaseContext(), getResources().getString(R.string.wss_adr)+": "+v.getText(), Toast.LENGTH_SHORT).show();
                putResults();
                return false;
            }
        });

        // As with the address, a typed interval counts only once an editor action fires.
        // Unconfirmed text is not returned.
        wssIntervall = intent.getLongExtra("wssIntervall", 1);
        final EditText wssIntervallEdit = (EditText)this.findViewById(R.id.wssIntervall);
        wssIntervallEdit.setText(Long.toString(wssIntervall));
        wssIntervallEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    wssIntervall = Long.parseLong(v.getText().toString());
                } catch (NumberFormatException e) {
                    // keep the previous interval on empty or invalid input
                }
                return false;
            }
        });

    }

    /**
     * Each call replaces the pending result, so the last call before finishing decides what the
     * caller receives. Every field is written, including ones the user never touched.
     */
    public boolean putResults() {
        Intent in = new Intent();
        in.putExtra("isFullScreen", isFullScreen);
        in.putExtra("audioOut", audioOut);
        in.putExtra("isRotate", isRotate);
        in.putExtra("wssAddress", wssAddr);
        in.putExtra("isWssTrack", isWssTrack);
        in.putExtra("wssIntervall", wssIntervall);
        in.putExtra("proFeatureFail", proFeatureFail);
        in.putExtra("startCacheMap", startCacheMap);
        in.putExtra("mapMode", mapMode);
        setResult(RESULT_OK, in);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The result is set before the superclass finishes the activity, so it is delivered with
        // it.
        if (!putResults()) ToastIt(R.string.dir_not_writeable);
        super.onBackPressed();
    }

    public void ToastIt(int id) {
        Toast.makeText(getBaseContext(), getResources().getString(id), Toast.LENGTH_LONG).show();
    }
}
