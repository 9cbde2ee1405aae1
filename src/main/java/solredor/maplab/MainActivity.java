/*
 * Shows a map screen that follows the device's GPS position, records GPX tracks with waypoints,
 * shows loaded tracks with spoken waypoint announcements, caches tiles for an offline tile layer
 * and can report the position to a tracking server. GPS fixes arrive in onGPSUpdate and a
 * one-second timer runs checkGPS; both hand work to the UI thread through Runnables that move the
 * camera, extend the recording and send the position. Settings and camera state live in
 * SharedPreferences and are read back in onCreate. Child activities return through
 * onActivityResult, which mostly just stores a doAction code that onResume then carries out. The
 * map exists only after onMapReady, so map-dependent work and GPS listening start there.
 */
package solredor.maplab;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import solredor.GoogleRoute.FetchUrl;
import solredor.tracks.AddWaypoint;
import solredor.tracks.GpxRecordDialog;
import solredor.tracks.GpxWordPressRequester;
import solredor.tracks.LoadTrackOverlay;
import solredor.tracks.LocationDialogFragment;
import solredor.tracks.MarkerTag;
import solredor.util.GpxAltiTime;
import solredor.util.ReversGeoCoder;
import solredor.util.SelfSigningClientBuilder;
import solredor.util.util;
import solredor.wmsoverlay.CachedTileProvider;
import solredor.wmsoverlay.TilePrefetcher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * The activity is the GPS callback, the camera listener for the map, the slide-menu animation
 * listener and the marker click handler all at once, so every one of those callbacks reads and
 * writes the same fields below.
 */
public class MainActivity extends FragmentActivity implements GPSReceiver
        , GoogleMap.OnCameraMoveStartedListener
        , GoogleMap.OnCameraMoveListener
        , GoogleMap.OnCameraMoveCanceledListener
        , GoogleMap.OnCameraIdleListener
        , OnMapReadyCallback,
        Animation.AnimationListener,
        GoogleMap.OnMarkerClickListener {

    //constants
    static final float ALPHA = 0.33f;
    /**
     * Default camera target and zoom, used only when the preferences hold no saved position yet.
     */
    static final double startLat=51.48854;
    static final double startLng=8.046798;
    static final double startZoom=13;
    /**
     * Codes stored in doAction and carried out by the switch in onResume; they only need to differ
     * from each other, not from the activity request codes further down.
     */
    public static final int LOAD_LOCAL_FILE_ROUTE = 5;
    public static final int SAVE_LOCAL_FILE_ROUTE = 6;
    public static final int SAVE_GOOGLE_ROUTE = 7;
    public static final int SET_LOCAL_FILE_ROUTE = 1;
    public final static String PREF_FILE_NAME = "PrefFile";

    /**
     * Two more doAction codes, followed by the tile-source modes that are handed to
     * CachedTileProvider.setTilesMode.
     */
    public static final int SET_PREFETCH = 10;
    public static final int SET_LOCATION_MARKER = 11;
    public static final int MAP_CACHE_ONLY = 1;
    public static final int MAP_SERVER_ONLY = 2;
    public static final int MAP_SERVER_CACHE = 3;

    /**
     * Values of the recording field; code elsewhere tests recording >= RECORD_START or recording >
     * RECORD_STOP, so a paused recording counts as active.
     */
    public static final int RECORD_STOP = 0;
    public static final int RECORD_START = 1;
    public static final int RECORD_PAUSE = 2;

    /**
     * SET_GET_AUDIO_PERMISSION is also used as a doAction code, and onResume turns it into the
     * register dialog.
     */
    public static final int SET_GET_STORAGE_PERMISSION = 2;
    public static final int SET_GET_AUDIO_PERMISSION = 3;

    private static final String TAG = "MapLab MainActivity";

    // request codes we use when invoking an external activity
    private static final int MAP_MENU = 0;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
     * by these, together with READ_REQUEST_CODE (8) and SAVE_FILE_RESULT_CODE (9).
     */
    private static final int TRACK_MENU = 1;
    private static final int SETTING_MENU = 2;
    private static final int REGISTER_MENU = 3;
    private static final int START_REGISTER_MENU= 4;
    private static final int START_INFO_MENU = 5;

    /**
     * Set only at the very end of onCreate, so getInstance returns null until the first activity
     * has been created.
     */
    private static MainActivity instance;

    // for WMS server
    public static int currentMapType=GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Created anew by changeMaptype every time the offline tile layer (map type NONE) is chosen;
     * its database is closed when that layer is removed and in onDestroy.
     */
    public CachedTileProvider osmTileProvider;
    public String cacheFileSize;
    public int mapTileCount;
    /**
     * Zoom level that the running tile prefetch is fetching; startCacheTiles raises it one step
     * after each finished pass.
     */
    int cacheZoom;


    // waypoints
    public ArrayList<Marker> trackMarkerOverlay;
    public ArrayList<Marker> markerOverlay;
    public ArrayList<Polyline> polyOverlay;
    public String wpBlog;

    // show Tourscout
    public String tourscoutUser;
    // pointer to the map fragment - is needed for all map operations
    public GoogleMap mMap;
    /**
     * Added under the scaleBar view in setUpMap and invalidated in onCameraIdle so it redraws for
     * the new zoom.
     */
    ScaleBar mScaleBar;
    private TextView mSearchText;
    public ProgressBar progressBar = null;
    /**
     * Speaks waypoint texts and the route-left warning; its language is set to the device locale
     * once the init callback reports success.
     */
    public TextToSpeech tts;

    // needed for GPS position
    private GPSService gpsService = null;
    private double currentLat;
    private double currentLng;
    private float currentAltitude = 0;
    /**
     * Added to every raw GPS altitude in onGPSUpdate before the value is stored in
     * currentAltitude.
     */
    private float geoidAltitudeOffest = -42;
    private float currentZoom;
    private float currentTilt = 0;
    private float currentBearing = 0;
    private float currentSpeed = 0;


    /**
     * isGPS follows the GPS toggle button; updateGPS is true only between a fresh fix and the next
     * camera idle or GPS timeout, and picks the arrow or the circle icon in drawLocationMarker.
     */
    private boolean isGPS = true;
    private boolean isRotate = true;
    private boolean isFullScreen = true;
    private boolean updateGPS = false;
    private Marker gpsMarker = null;
    @SuppressWarnings("unused")
    private Circle circle = null;
    private LatLngBounds currentbounds = null;

    /**
     * Restored from the preferences in onCreate.
     */
    private int mSearchMode = -1;
    private Menu myActionMenu = null;
    private MenuItem miSearchMode;

    private MenuItem mGpsSwitch;
    public TileOverlay wmsTileOverlay = null;
    /**
     * Uptime deadline in milliseconds before which moveMapLocation leaves the camera alone;
     * dispatchTouchEvent pushes it forward on every touch.
     */
    private int mapMoves = 0;

    public String geoPosition = "";
    /**
     * Holds RECORD_STOP, RECORD_START or RECORD_PAUSE and is set by clearRecordOverlay and
     * recordManager.
     */
    public int recording = 0;
    public boolean audioOut = false;
    public int versionNumber=-1;
    public String versionName="";
    Uri fileName;

    public Marker recMarker;
    /**
     * Waypoints of the current recording; a marker's MarkerTag keeps its index here so a drag can
     * update the right entry.
     */
    public ArrayList<Marker> recordMarkerList;
    /**
     * Each start or restart in recordManager adds a polyline segment and a matching GpxAltiTime,
     * so entry n of both lists describes the same segment.
     */
    public ArrayList<Polyline> recordOverlayList;
    public ArrayList<GpxAltiTime> recordOverlayTime;
    /**
     * The segment that moveMapLocation is extending right now; it is always the last entry of
     * recordOverlayList.
     */
    public Polyline recordOverlay;
    public GpxAltiTime altiTime;
    private ArrayList gpxList = null;
    private LatLngBounds lastbounds = null;
    public Uri lastTrack = null;  // to save a track

    /**
     * Work that onActivityResult or a dialog asks for and onResume carries out, because
     * onActivityResult runs before the activity resumes; onResume resets it to 0 afterwards.
     */
    public int doAction = 0;
    /**
     * The doAction code to apply once the save picker opened by performFileSave returns a URI.
     */
    int nextToDo;

    int infoPage = 0;

    //----- restrictions of the unregistered version: audio waypoints only 3 times,
    //----- limited features after the trial period since the first start
    private boolean restricted = false;
    /**
     * Spoken or played waypoint announcements left before a restricted install is sent to the
     * register screen; startWptAudio counts it down on every call.
     */
    private int restCounter = 3;
    /**
     * Marker id of the web track that is shown right now, or null; a second click on the same
     * marker hides the track again.
     */
    private String trackShown;
    /**
     * Tile source mode for CachedTileProvider; onCreate forces it back to MAP_SERVER_ONLY once the
     * trial has run out.
     */
    private int mapMode = MAP_SERVER_ONLY;  // used in TileProvider
    private long firstTime;
    /**
     * True when onResume should show the Splash screen; onCreate sets it false on the very first
     * run only.
     */
    boolean startUp = true;
    private boolean isProfessional;
    private String proKey;
    //---- end Professional Field ----


    //-------------- start PopUp Fragments -------------------

    private SharedPreferences preferences;
    /**
     * Runs checkGPS once per second on the timer's own thread, which is why checkGPS passes all UI
     * work to runOnUiThread.
     */
    private Timer gpsCheckTimer; // checks the GPS every second while the screen lives
    public String mapStorage;
    private static final int READ_REQUEST_CODE = 8; // request code to load a local file

    /**
     * Closes the tracking socket with the normal closure code when the activity is no longer
     * visible; sendSock opens a new one on a later call because the listener nulls ws.
     */
    @Override
    public void onStop() {
        if (ws != null) {
            ws.close(TrackingWebSocketListener.NORMAL_CLOSURE_STATUS, null);
        }
        super.onStop();
    }

    /**
     * Stops the GPS timer so checkGPS never runs after destruction, and closes the tile database
     * only while the offline tile overlay exists.
     */
    @Override
    public void onDestroy() {
        gpsCheckTimer.cancel();
        if (wmsTileOverlay !=null)
            osmTileProvider.closeMapDB();
        super.onDestroy();
    }

    /**
     * Window flags must be requested before setContentView, which is why the full-screen
     * preference is read first and why changing it later restarts the activity.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // descend querry google play service availabality
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Without Play services the map cannot be shown; the platform error dialog is offered only
        // when the user can resolve the problem, and 9000 is the request code passed to it.
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        9000).show();
            }
        }

        preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        isFullScreen = preferences.getBoolean("isFullScreen", true);

        if(isFullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_main);
        // The button that leaves full screen is visible only while the app runs full screen.
        ImageButton fullSToggle = (ImageButton) findViewById(R.id.to_full_screen);
        if(isFullScreen)
            fullSToggle.setVisibility(View.VISIBLE);
        else
            fullSToggle.setVisibility(View.INVISIBLE);

        // The version name is handed to the register screen as "Version: " plus this name.
        versionNumber = 50107;   // code and name should be updated together
        versionName = "5.0.1 build: 7";

        // set up variables
        trackMarkerOverlay = new ArrayList<Marker>();
        // The overlay lists are created before the map is ready, so later callbacks that add to
        // them never find null.
        markerOverlay = new ArrayList<Marker>();
        polyOverlay = new ArrayList<Polyline>();
        recordOverlayList = new ArrayList<Polyline>();
        recordOverlayTime = new ArrayList<GpxAltiTime>();
        recordMarkerList = new ArrayList<Marker>();
        mSearchText = new TextView(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.INVISIBLE);

        // The last camera state and settings are restored from the preferences, falling back to
        // the start constants; positions are stored as floats, so they come back with float
        // precision.
        currentLat= preferences.getFloat("currentLat", (float) startLat);
        currentLng= preferences.getFloat("currentLon", (float) startLng);
        currentZoom = preferences.getFloat("currentZoom",(float) startZoom);
        currentBearing = preferences.getFloat("currentBearing",(float) 0);
        currentTilt = preferences.getFloat("currentTilt",(float) 0);
        isRotate=preferences.getBoolean("isRotate",true);
        // The saved map type defaults to MAP_TYPE_NONE, so a fresh install starts on the cached
        // tile layer through changeMaptype.
        currentMapType=preferences.getInt("currentMapType",GoogleMap.MAP_TYPE_NONE);
        mSearchMode = preferences.getInt("mSearchMode",-1);

        tourscoutUser=preferences.getString("tourscoutUser","tourscout");
        wpBlog=preferences.getString("wpBlog","http://www.blog.example");

        wssAddress = preferences.getString("wssAddress","ws://a-websock-track-client:4649");
        isWssTrack = preferences.getBoolean("isWssTrack",false);

        // Number of send calls to skip between two position reports; see sendSock for how the
        // counter uses it.
        wssIntervall = preferences.getLong("wssIntervall",1);

        audioOut = preferences.getBoolean("audioOut", true);

        infoPage = preferences.getInt("infoPage", 0);
        mapStorage = preferences.getString("mapStorage", getFilesDir().toString());
        mapMode = preferences.getInt("mapMode", MainActivity.MAP_SERVER_ONLY);
        proKey = preferences.getString("proKey","");

        // The install counts as professional when the stored key equals the key that Register
        // derives from this device's serial.
        if (proKey.equals(Register.getKey(Register.getSerial(this))))
            isProfessional = true;
        else
            isProfessional = false;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        firstTime = preferences.getLong("firstTime",0);
        // A stored firstTime of 0 means the first run: util.getFirstTime supplies the value, it is
        // saved, and no splash screen is shown this time.
        if (firstTime == 0) {
            firstTime = util.getFirstTime(this,currentTime);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("firstTime", firstTime);
            editor.apply();
            startUp = false;
        } else
            startUp= true;  // yes start splash screen

        // 28 × 24 × 3600 × 1000 gives 2,419,200,000 ms; past that point an unregistered install
        // loses cached tiles and socket tracking.
        if (!isProfessional && currentTime - firstTime > 2419200000L)  // 28 days
        {
            restricted = true;
            mapMode = MainActivity.MAP_SERVER_ONLY;
            isWssTrack = false;
        }

        // From API 23 on, everything is asked for in one request with code 1; older versions ask
        // in four groups with codes 990 to 993, and only 990 and 991 are handled in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.WAKE_LOCK,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.SYSTEM_ALERT_WINDOW,
                            Manifest.permission.READ_PHONE_STATE }, 1);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.INTERNET},
                    990);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    992);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    991);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                 Manifest.permission.ACCESS_COARSE_LOCATION},
                    993);
        }
        // Having no active network only shows a notice here; sendSock checks the network again
        // before each report.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null)
            ToastIt(R.string.no_network);

        // The map is set up asynchronously and onMapReady continues the setup, so mMap is still
        // null for the rest of onCreate.
        setUpMapIfNeeded();
        initMenuAnimation();

        // A positive sendCount makes sendSock report at once, whatever the interval counter says.
        sendCount = 1;

        final TimerTask gpsCheckTick = new TimerTask() {
            @Override
            public void run() {
                checkGPS();
            }
        };
        gpsCheckTimer = new Timer();
        // The first tick comes after one second and then every second.
        gpsCheckTimer.schedule(gpsCheckTick, 1000,1000);

        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // The language is set only after a successful init; a missing or unsupported
                    // language is only logged and speech goes on with whatever the engine picks.
                    int result = tts.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("error", "This Language is not supported");
                    }
                } else {
                    Log.e("error", "Initilization Failed!");
                }
            }
        });

        instance = this;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Distance summed over all accepted GPS fixes since the last resetDistance, in util.calcDist
     * units.
     */
    public float getDistance() {
        return distance;
    }

    public void resetDistance () {
        distance = 0;
    }

    public float getSpeed() {
        return currentSpeed;
    }

    public float getAltitude() {
        return currentAltitude;
    }

    public int getRecWaypoints() {
        int i = 0;
        if (recordMarkerList != null)  {
            i = recordMarkerList.size();
        }
        return i;
    }

    /**
     * Walks the points of the active recording segment, or when nothing is recording the first
     * loaded track polyline, and adds the gap between each pair of neighbours; three points give
     * two gaps. Earlier recording segments are not included.
     */
    public float getRecDistance() {
        double d = 0.0D;
        List<LatLng> points = null;
        if (recordOverlay != null) {
            points = recordOverlay.getPoints();
        } else if ((polyOverlay != null) && (polyOverlay.size() > 0)) {
            points = polyOverlay.get(0).getPoints();
        }
        if (points != null) {
            for (int i = 0;i < points.size();i++) {
                if (i > 0) {
                    d += util.calcDist(points.get(i - 1).latitude, points.get(i - 1).longitude, points.get(i).latitude, points.get(i).longitude);
                }
            }
        }
        return (float)d;
    }

    /**
     * Counting tiles and measuring the database runs on a plain background thread and writes
     * mapTileCount and cacheFileSize, which the settings screen later receives.
     */
    private void countTiles() {
        new Thread() {
            public void run() {
                getCacheFileSize();
            }
        }.start();
    }

    /**
     * getMapAsync calls onMapReady later; the null check stops a second request once mMap is set.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Applies the saved map type and camera, then adds the scale bar, which needs the map object.
     */
    private void setUpMap() {
            mMap.setMapType(currentMapType);
            changeMaptype(currentMapType);
            moveMapLocation();
        mMap.setOnMarkerClickListener(this);

        ViewGroup linear = (ViewGroup) findViewById(R.id.scaleBar);
        mScaleBar = new ScaleBar(this, mMap);
        linear.addView(mScaleBar);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        // Hides the toolbar buttons that the map shows on a marker click.
        mMap.getUiSettings().setMapToolbarEnabled(false);  // disable google maps external apps buttons on marker click
        // camera listeners
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraMoveCanceledListener(this);

        // GPS callbacks move the camera and draw markers on mMap, so listening starts only after
        // the map has been assigned and set up.
        if (mMap != null) {
            setUpMap();
            setMarkerDragListener(mMap);
        } else
            ToastIt(R.string.no_map);

        //  now its fully safe to start GPS listening
        gpsService = new GPSService();
        gpsService.setGPSCallback(this);
        if (!gpsService.startListening(this)) {
            Toast.makeText(
                    this,
                    R.string.no_gps, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs when a camera move ends and saves only what changed: bearing, zoom and tilt, each
     * written on its own.
     */
    @Override
    public void onCameraIdle() {
        SharedPreferences.Editor editor = preferences.edit();

        if (mMap.getCameraPosition().bearing != currentBearing) {
            currentBearing = mMap.getCameraPosition().bearing;
            editor.putFloat("currentBearing", currentBearing).apply();
        }

        if (currentZoom != mMap.getCameraPosition().zoom ) {
            // With the tile overlay active, the maximum zoom is capped at what the online provider
            // offers for the map centre.
            if (wmsTileOverlay !=null) {
                mMap.setMaxZoomPreference(osmTileProvider.mOnlineProvider.getMaxZoom(mMap.getCameraPosition().target.latitude,
                        mMap.getCameraPosition().target.longitude));
            }
            currentZoom = mMap.getCameraPosition().zoom;
            editor.putFloat("currentZoom",currentZoom).apply();
        }
        if (mMap.getCameraPosition().tilt != currentTilt) {
            currentTilt = mMap.getCameraPosition().tilt;
            editor.putFloat("currentTilt", currentTilt).apply();
        }
        // Clearing updateGPS switches the location icon from arrow to circle until the next fix
        // arrives.
        updateGPS = false;
        mScaleBar.invalidate();
        TextView t = (TextView) findViewById(R.id.viewZoom);
        // Shows the zoom with two decimals in the viewZoom label; a click on it rounds the zoom to
        // a whole level.
        t.setText(String.format("%.2f", currentZoom));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The splash screen appears once per process for unregistered installs; its result comes
        // back under START_REGISTER_MENU.
        if (!isProfessional && startUp) {
            startUp = false;
            Intent intents = new Intent(this, Splash.class);
            intents.putExtra("regAfter", false);
            startActivityForResult(intents, START_REGISTER_MENU);
        }

        // Carries out the work queued by onActivityResult or a dialog, now that the activity is in
        // front again.
        switch (doAction) {
            case MainActivity.SET_LOCATION_MARKER:
                moveMapLocation();
                break;

            case MainActivity.SET_LOCAL_FILE_ROUTE:
                onLoadLocalFileRoute();
                break;

            // Writes the recording as GPX to the URI that the save picker returned; only a
            // successful write clears the recording and remembers the file as lastTrack.
            case MainActivity.SAVE_LOCAL_FILE_ROUTE:
                String gpxS = null;
                try {
                    gpxS = util.saveGpxFile(recordOverlayList, recordMarkerList, recordOverlayTime, fileName.getPath());
                    // The content resolver opens the document URI from ACTION_CREATE_DOCUMENT;
                    // try-with-resources closes the stream even when the write fails.
                    try (OutputStream output = getContentResolver().openOutputStream(fileName)) {
                        output.write(gpxS.getBytes());
                        output.flush();
                    }
                } catch (IOException e) {
                    ToastIt(R.string.msg_fail);
                    gpxS = null; // not written: the recording stays
                }
                if (gpxS == null)
                    ToastIt(R.string.not_saved);
                else {
                    lastTrack = fileName;
                    ImageButton b = (ImageButton) findViewById(R.id.menu_waypoint);
                    b.setBackgroundResource(android.R.color.holo_blue_dark);
                    clearRecordOverlay(RECORD_STOP);
                    ToastIt(R.string.file_saved);
                }
                progressBar.setVisibility(View.INVISIBLE);

                break;
            // Saves the last route result as GPX to the picked URI; the route overlay itself stays
            // on the map.
            case MainActivity.SAVE_GOOGLE_ROUTE:
                gpxS = util.saveGpxParcelFile(routeResult);
                try (OutputStream output = getContentResolver().openOutputStream(fileName)) {
                    output.write(gpxS.getBytes());
                    output.flush();
                } catch (IOException e) {
                    ToastIt(R.string.msg_fail);
                }

                if (gpxS == null)
                    ToastIt(R.string.not_saved);
                else {
                    lastTrack = fileName;
                }
                progressBar.setVisibility(View.INVISIBLE);

                break;
            // Opens the prefetch dialog for the visible area at the current zoom, truncated to a
            // whole level.
            case MainActivity.SET_PREFETCH:
                cacheMaptype((int)currentZoom, true);
                break;
            // loadFiles is filled by the READ_REQUEST_CODE case of onActivityResult with the URI
            // of the picked document.
            case MainActivity.LOAD_LOCAL_FILE_ROUTE:
                if (loadFiles.isEmpty() == false)
                    loadGPXMulti(loadFiles);
                break;

            case MainActivity.SET_GET_AUDIO_PERMISSION:
                setRegDialog(false);
                break;
        }
        // Reset after every resume so a queued action runs only once.
        doAction = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends the task to the background instead of finishing, so the activity with its GPS
     * listener, timer and recording stays alive.
     */
    @Override
    public void onBackPressed()
    {
        moveTaskToBack(true);
    }

    /**
     * Results for request 1 from the API 23 path reach none of these cases.
     */
    public void onRequestPermissionsResult(int reqCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        switch (reqCode) {
            case 990: {     // permission to access the internet/network state
                if (grantResults.length > 0) {
                    int readGranted = grantResults[0];
                }
            }
            break;

            // When audio is refused and the system allows a rationale, a dialog explains it; its
            // OK button queues SET_GET_AUDIO_PERMISSION, which the next onResume turns into the
            // register screen.
            case 991: {     // permission to record audio
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // nowhere used
                } else {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setMessage("This permission is for speech control.")
                                .setTitle("Need permission");

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                doAction = MainActivity.SET_GET_AUDIO_PERMISSION;
                            }
                        });
                        builder.show();
                    }
                }
            }
        }
    }

    public LatLng getCurrentPosition() {
        return new LatLng(this.currentLat, this.currentLng);
    }

    /**
     * Returning true consumes the click; returning false lets the map run its default marker
     * behaviour such as showing the info window.
     */
    public boolean onMarkerClick(final Marker marker) {
        // While recording, every click is consumed; only markers with a MarkerTag, i.e. recorded
        // waypoints, open the waypoint dialog, and recMarker tells the dialog which marker to
        // edit.
        if (recording >= RECORD_START) {
            MarkerTag mt = (MarkerTag)marker.getTag();
            if (mt != null) {
                recMarker = marker;
                AddWaypoint p = AddWaypoint.newInstance(this);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(p, "dummy");
                ft.commit();
            }
            return true;
        }
        // A snippet that holds an http or https address containing ".gpx" marks a web track
        // marker, and clicking it toggles that track.
        if (null != marker.getSnippet()) {   // loading track overlay and click on track
            String Url = marker.getSnippet();
            if (Url != null && (Url.contains("http://") || Url.contains("https://")) && Url.contains(".gpx")) {  // just tracks are have urls as snippets ;-)
                // On the first track shown, the visible area is saved so that hiding the track
                // later can bring the view back.
                if (trackShown == null ) {
                    lastbounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                    trackShown = marker.getId();
                    loadGPX(Url);
                } else {
                    if (trackShown.equals(marker.getId()) == false) {
                        clearTrackOverlays();
                        trackShown = marker.getId();
                        loadGPX(Url);
                    } else {
                        // A second click on the same marker hides the track and fits the camera to
                        // the saved corners; clearTrackOverlays just reset the bounds builder, so
                        // only those two corners count.
                        trackShown = null;
                        clearTrackOverlays();
                        addBounds(lastbounds.northeast);
                        addBounds(lastbounds.southwest);
                        setCurrentBounds();
                    }                }
                return true;
            }
        }
        // Other markers are spoken or played when audio output is on; the default marker behaviour
        // still runs because false is returned.
        if (audioOut) {
            startWptAudio(marker);
        }
        return false;
    }

    /**
     * Only drag end matters: a dragged recorded waypoint writes its new position to the list entry
     * whose index is stored in its MarkerTag.
     */
    private void setMarkerDragListener(final GoogleMap map) {
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }
            @Override
            public void onMarkerDrag(Marker marker) {
            }
            @Override
            public void onMarkerDragEnd(Marker marker) {
                MarkerTag mt = (MarkerTag)marker.getTag();
                if (mt != null)     // a recorded marker
                    recordMarkerList.get(mt.listPosition).setPosition(marker.getPosition());
            }
        });
    }

    /**
     * Opens a local audio file in an external player and brings this activity back to the front
     * one second later.
     */
    public void startAudioIntend (String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(fileName)), "audio/*");
        startActivity(intent);

        // After one second a PendingIntent with CLEAR_TOP and SINGLE_TOP brings the existing
        // MainActivity back instead of starting a new one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mStartActivity = new Intent(getBaseContext(), MainActivity.class);
                int mPendingIntentId = 0;
                mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), mPendingIntentId,    mStartActivity, 0);
                try {
                    mPendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Announces a marker: the title and snippet are spoken through the TTS queue, unless the
     * snippet ends in ".mp3", which starts the external player for that file instead.
     */
    public void startWptAudio(Marker m) {
        // Only a restricted install is blocked, and only once the counter has reached zero; with
        // restCounter at 3 the first three calls announce and the fourth opens the register
        // screen.
        if (restCounter <= 0) {   // nC pro version
            if (restricted) {
                setRegDialog(true);
                return;
            }
        }
        restCounter--;  // no Professional Version
        String toSpeak = "";
        if (m.getTitle() != null)
            toSpeak = m.getTitle();
        if (m.getSnippet()!= null) {
            if (m.getSnippet().toLowerCase().endsWith(".mp3")) {
                startAudioIntend(m.getSnippet());
            } else
                toSpeak += " " + m.getSnippet();
        }
        // QUEUE_ADD lets several waypoints passed in quick succession be spoken one after another.
        if (!toSpeak.isEmpty())
            tts.speak(toSpeak, TextToSpeech.QUEUE_ADD, null);
    }

    /**
     * Collects points for fitting the camera; clearTrackOverlays replaces it with an empty
     * builder.
     */
    private LatLngBounds.Builder bounds = new LatLngBounds.Builder();

    /**
     * Fits the camera to all points added since the last clear, with 50 pixels of padding;
     * LatLngBounds.Builder.build throws when no point has been added.
     */
    public void setCurrentBounds() {
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
    }

    public void addBounds(LatLng latLng) {
        bounds.include(latLng);
    }

    /**
     * Clears the shown tracks, then starts one LoadTrackOverlay task per file; only the last one
     * gets true as its second argument and becomes lastTrack.
     */
    public void loadGPXMulti(ArrayList<String> listFile) {
        clearTrackOverlays();
        for (int i=0; i<listFile.size(); i++) {
            boolean last = false;
            if (i == listFile.size()-1)
                last = true;
            LoadTrackOverlay load = new LoadTrackOverlay(this, last);
            load.execute(listFile.get(i));
            if (last)
                lastTrack = Uri.parse(listFile.get(i));
        }
    }

    /**
     * Loads a single track, replacing any that are shown; the task gets true as its second
     * argument, as the last file does in loadGPXMulti.
     */
    public void loadGPX(String url) {
        clearTrackOverlays();
        LoadTrackOverlay load = new LoadTrackOverlay(this, true);
        load.execute(url);
    }

    /**
     * Does nothing until a tile provider exists, i.e. until the tile layer has been chosen once.
     */
    private void getCacheFileSize(){
        if (osmTileProvider != null) {
            mapTileCount = osmTileProvider.cntTiles();
            cacheFileSize = osmTileProvider.dbSize();
        }
    }

    /**
     * Switches between the built-in Google map types and the cached tile layer, which is shown for
     * MAP_TYPE_NONE.
     */
    public void changeMaptype(int Maptype) {

        currentMapType = Maptype;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("currentMapType", currentMapType);
        // commit writes the new type synchronously, unlike the apply calls elsewhere.
        editor.commit();
        // The tile layer always gets a fresh provider that takes the current storage folder and
        // mapMode, so changing either in the settings takes effect by calling this method again.
        if (currentMapType == GoogleMap.MAP_TYPE_NONE) {
            if (wmsTileOverlay != null) {
                wmsTileOverlay.remove();
                wmsTileOverlay = null;
            }
            osmTileProvider = new CachedTileProvider(this);
            osmTileProvider.setMapSpace(mapStorage);
            osmTileProvider.setTilesMode(mapMode);
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                wmsTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().
                        tileProvider(osmTileProvider));
                // Clearing the tile cache makes the map request every tile from the new provider
                // instead of reusing old images.
                wmsTileOverlay.clearTileCache();
                getCacheFileSize();
        } else {

            // Leaving the tile layer closes the provider's database before the overlay is removed.
            if (wmsTileOverlay != null) {
                osmTileProvider.closeMapDB();
                wmsTileOverlay.remove();
                wmsTileOverlay = null;
            }
        }
        mMap.setMapType(currentMapType);
    }

    /**
     * Removes the old location marker and adds a new flat one at the current position, rotated by
     * the current bearing.
     */
    private void drawLocationMarker() {
        BitmapDescriptor locationMarker = null;
        // The arrow shows only while GPS is on and a fresh fix has arrived; otherwise the circle
        // shows.
        if (isGPS && updateGPS)
            locationMarker = BitmapDescriptorFactory.fromResource(R.drawable.arrow);
        else
            locationMarker = BitmapDescriptorFactory.fromResource(R.drawable.circle);

        if (gpsMarker != null) {
            gpsMarker.remove();
        }
        gpsMarker = null;
        if (!isRotate) {
            gpsMarker = mMap.addMarker(new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .position(new LatLng(currentLat, currentLng))
                    .rotation(currentBearing)
                    .flat(true)
                    .icon(locationMarker));
        } else { // isRotate
            gpsMarker = mMap.addMarker(new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .position(new LatLng(currentLat, currentLng))
                    .rotation(currentBearing)
                    .flat(true)
                    .icon(locationMarker));
        }

    }

    /**
     * Downloads every tile in tileList at the given zoom on a background thread and reports
     * progress through handler onto the UI thread.
     */
    public void startCacheTiles(int zoom) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        cacheZoom = zoom;

        // implement a thread to run in background de-racing proggressbar somehow
        new Thread(new Runnable() {
            // Fields of the Runnable, shared between the download loop and the cancel button's
            // click handler.
            int index = 0;
            int progressStatus = 0;
            int loaded = 0;
            boolean canclePressed = false;
            @Override
            public void run() {
                final Button cancle = (Button) findViewById(R.id.loadCancle);
                final TextView tv = (TextView)findViewById(R.id.tileLoadView);
                cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel works by moving index to the end of the list, which ends the loop
                        // after the current tile and stops the step to the next zoom.
                        index = tileList.size();
                        canclePressed = true;
                    }
                });

                // Views are changed only through handler.post, which runs on the UI thread.
                handler.post(new Runnable() {
                    public void run() {
                        cancle.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        progressBar.setProgress(progressStatus);
                    }
                });

                // A failed download only sets newMsg, which is shown later; the loop moves on to
                // the next tile.
                while (index < tileList.size()) {
                    try {
                        if (osmTileProvider.prefetchTile(tileList.get(index).x, tileList.get(index).y, cacheZoom) == false) {
                            newMsg = String.format("failed download tile %d !", index);
                        } else {
                            loaded++;
                            handler.post(new Runnable() {
                                public void run() {
                                    tv.setText(String.format(" %d / %d", loaded, tileList.size()));
                                }
                            });
                        }
                        index++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // When the pass ends, the tile count is refreshed; if the provider allows a deeper
                // zoom and cancel was not pressed, the next zoom is offered over the same area, so
                // starting at 15 with a maximum of 17 offers 16 and then 17.
                handler.post(new Runnable() {
                    public void run() {
                        cancle.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                        countTiles();
                        progressBar.setVisibility(View.INVISIBLE);
                        int maxZoom = osmTileProvider.mOnlineProvider.getMaxZoom(mMap.getCameraPosition().target.latitude,
                                mMap.getCameraPosition().target.longitude);
                        if (cacheZoom < maxZoom) {
                            if (!canclePressed) {
                                cacheZoom++;
                                cacheMaptype(cacheZoom, false);
                                wmsTileOverlay.clearTileCache();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Computes the tiles for an area and zoom and opens TilePrefetcher with their count; it only
     * does anything while the tile layer is shown.
     */
    public void cacheMaptype(int Zoom, boolean first) {

        if (currentMapType == GoogleMap.MAP_TYPE_NONE) { // map from WMS selected
            int maxZoom = osmTileProvider.mOnlineProvider.getMaxZoom(mMap.getCameraPosition().target.latitude,
                    mMap.getCameraPosition().target.longitude);
            if (maxZoom >= Zoom) {
                // The first call takes the visible area; later calls from startCacheTiles pass
                // false and reuse that area, so the user can pan meanwhile without changing it.
                if (first)
                    prefetchCache = mMap.getProjection().getVisibleRegion().latLngBounds;

                osmTileProvider.setProjection(mMap.getProjection());
                // The provider needs the current projection before it can list the tiles covering
                // the area.
                tileList = osmTileProvider.GetAreaTileList(prefetchCache, Zoom, 0);
                Bundle args = new Bundle();
                args.putInt("tiles", tileList.size());
                args.putInt("zoom", Zoom);
                args.putInt("maxZoom", maxZoom);
                TilePrefetcher dialog = new TilePrefetcher();
                dialog.setHandler(this);
                dialog.setArguments(args);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(dialog, "Location Marker Info Window");
                ft.commit();
            } else
                ToastIt(R.string.max_zoom);
        }
    }

    /**
     * prefetchCache is the area being prefetched across zoom steps; tileList is the list that
     * startCacheTiles downloads.
     */
    LatLngBounds prefetchCache;
    List<Point>tileList;

    /**
     * Redraws the location marker, extends the active recording and, unless a recent touch holds
     * it, moves the camera to the current position.
     */
    private void moveMapLocation(){
        // add the marker to the map and move to current position and zoom level
        drawLocationMarker();

        // Only a running recording is extended; while paused, fixes add no points.
        if (recording == RECORD_START) {
            List<LatLng> line = recordOverlay.getPoints();
            if (line.size() > 0 ) {
                // The minimum gap between recorded points depends on the rounded zoom: 17.4 rounds
                // to 17 and gives scaleZoom[3] = 0.003, above 19 it is 0.0, and 14 or below gives
                // 0.05.
                double recZoomLev = Math.round(currentZoom);
                double recZoom;
                if (recZoomLev > 19)
                    recZoom = scaleZoom[6];
                else if ((int) recZoomLev == 19)
                    recZoom = scaleZoom[5];
                else if ((int)recZoomLev == 18)
                    recZoom = scaleZoom[4];
                else if ((int)recZoomLev == 17)
                    recZoom = scaleZoom[3];
                else if ((int)recZoomLev == 16)
                    recZoom = scaleZoom[2];
                else if ((int)recZoomLev == 15)
                    recZoom = scaleZoom[1];
                else recZoom = scaleZoom[0];
                LatLng lastP = line.get(line.size()-1);
                double distance = util.calcDist(currentLat, currentLng, lastP.latitude, lastP.longitude);
                // A new point is added only when the fix is farther than that gap from the last
                // recorded point; each added point gets an altitude and an RFC 3339 time at the
                // same index of altiTime.
                if (distance > recZoom) {
                    line.add(new LatLng(currentLat, currentLng));
                    recordOverlay.setPoints(line);

                    altiTime.altitude.add(String.valueOf(currentAltitude / 100 * 100));
                    Time now = new Time();
                    now.setToNow();
                    altiTime.dateTime.add(now.format3339(false));
                }
            } else {        // the first point write at any rate
                // An empty segment always takes the first fix, so every segment starts where
                // recording began.
                line.add(new LatLng(currentLat, currentLng));
                recordOverlay.setPoints(line);

                altiTime.altitude.add(String.valueOf(currentAltitude / 100 * 100));
                Time now = new Time();
                now.setToNow();
                altiTime.dateTime.add(now.format3339(false));
            }
        }

        // The camera follows only after the deadline set by dispatchTouchEvent has passed, so the
        // user can pan without being pulled back.
        if (mapMoves < (int) SystemClock.uptimeMillis()) {
            CameraPosition cameraPosition = null;
            // With rotation on, the camera also turns to the GPS bearing; without it, the bearing
            // is left out of the position.
            if (!isRotate)
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(currentLat, currentLng)).zoom(currentZoom)
                        .tilt(currentTilt)
                        .build();
            else // with bearing
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(currentLat, currentLng)).zoom(currentZoom)
                        .bearing(currentBearing)
                        .tilt(currentTilt)
                        .build();

            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * haveGPS counts timer ticks since the last fix; onGPSUpdate resets it and checkGPS treats
     * more than 5 as lost GPS.
     */
    int haveGPS = 0,gpsChaged = -1;
    /**
     * Created on the UI thread together with the activity, so posts to it run on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Run by checkGPS after the GPS timeout; besides redrawing the marker it is the only place
     * where messages in newMsg are shown, so they appear once more than five ticks have passed
     * without a fix.
     */
    private Runnable updateLocationMarker = new Runnable() {
        @Override
        public void run() {
            drawLocationMarker();
            // Bulk Operarion Message box Handler
            if (newMsg != null) {
                ToastStr(newMsg);
                newMsg = null;
            }
        }
    };
    /**
     * Lets onGPSUpdate move the map from whatever thread the GPS callback runs on.
     */
    private Runnable updateMapLocation = new Runnable() {
        @Override
        public void run() {
            moveMapLocation();
        }
    };

    /**
     * Takes a fix: stores speed, bearing and altitude, adds the step to the trip distance, saves
     * the position and queues the camera update and the position report on the UI thread.
     */
    @Override
    public void onGPSUpdate(Location location) {
        haveGPS = 0;

        // Fixes without an accuracy value are ignored completely and also do not count as a fix
        // for the timeout, although haveGPS was already reset above.
        if (location.hasAccuracy()) {
            if (location.hasSpeed()) {
                currentSpeed = location.getSpeed();
            }
            if (location.hasBearing() && currentBearing != location.getBearing()) {
                currentBearing = location.getBearing();
            }
            if (location.hasAltitude()) {
                // The offset is added to the raw GPS altitude before storing.
                currentAltitude = (float)location.getAltitude()+ geoidAltitudeOffest;
            }

            // The step is measured from the previous position before it is overwritten below.
            if (location.hasAccuracy())
                distance += util.calcDist(currentLat, currentLng, location.getLatitude(), location.getLongitude());
            currentLat = location.getLatitude();
            currentLng = location.getLongitude();
            // The position is saved on every accepted fix, so the next start opens at the last
            // known place.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("currentLat",(float) currentLat);
            editor.putFloat("currentLon",(float) currentLng);
            editor.apply();
            updateGPS = true;
            // The camera update and the report both run on the UI thread; the report then sees
            // updateGPS true and sends status 'A'.
            runOnUiThread(updateMapLocation);
            runOnUiThread(SendSockUI);
        }
    }

    /**
     * nextNav is set when a marker is passed; lastPassedMarker keeps the index of the last passed
     * marker.
     */
    int nextNav = -1,nextTkpt = -1;
    /**
     * Run every second from checkGPS while markers are loaded and audio is on: announces the first
     * marker that has not been passed and is close enough, then checks whether the route has been
     * left.
     */
    private Runnable calcNextTTS = new Runnable() {
        @Override
        public void run() {
            // calculate the threshold by the current velocity, but not below the minimum
            double thld = currentSpeed * 7 / 1000;
            // The radius is seven times the speed divided by 1000, never below 0.025; at 5 m/s it
            // is 0.035, while standing still it stays at 0.025.
            if (thld < 0.025)
                thld = 0.025;

            double sDist = 0;
            // find the next not yet passed marker within the threshold
            for (int i=0; i< markerOverlay.size(); i++) {
                Marker m = markerOverlay.get(i);
                sDist = util.calcDist(markerOverlay.get(i).getPosition().latitude,
                        markerOverlay.get(i).getPosition().longitude,
                        currentLat, currentLng);
                // Markers with no tag have not been passed yet; recorded waypoints carry a
                // MarkerTag instead.
                if (m.getTag() == null) {
                    if (sDist < thld) {
                        // Tagging the marker means it is announced only once; the break announces
                        // at most one marker per tick.
                        m.setTag("gone");                   // mark as passed
                        markerOverlay.set(i,m);
                        startWptAudio(m);
                        // Route checking runs only while a passed marker is not the last one in
                        // the list.
                        if (i < markerOverlay.size()-1)
                            navRunnning = true;    // have next to check  point
                        else navRunnning = false;
                        nextNav = i;
                        lastPassedMarker = i;
                        break;
                    }
                }
            }
            if (nextNav != -1)
                nextNav= -1;

            // check the distance to the route polylines - announce when the route is left
            if ((polyOverlay != null) && (polyOverlay.size() > 0) && (navRunnning != false)) {
                // sdist keeps the smallest distance from any route point so far; dist is the
                // length of the segment to the next point plus 0.01, and the last point of a line
                // reuses the previous segment's value.
                boolean outof = true;
                double sdist = 1000.0D;
                double dist = 0.0D;
                for (int i = 0; i < polyOverlay.size(); i++) {
                    List<LatLng> points = polyOverlay.get(i).getPoints();
                    for (int j=0;j < points.size(); j++) {
                        if (j < points.size() - 1)
                            dist = 0.01D + util.calcDist(points.get(j).latitude, points.get(j).longitude, points.get(j + 1).latitude, points.get(j + 1).longitude);
                        double d = util.calcDist(points.get(j).latitude, points.get(j).longitude, currentLat, currentLng);
                        if (d < sdist)
                            sdist = d;
                        // The position counts as on the route once the nearest point so far is
                        // closer than that segment length; for a segment of 0.2 the tolerance is
                        // 0.21.
                        if (sdist < dist) {
                            outof = false;
                            break;
                        }
                    }
                }
                // Leaving the route flushes the speech queue, speaks the warning and stops
                // checking until another marker is passed.
                if (outof != false) {
                    tts.speak(getResources().getString(R.string.id_route_left), TextToSpeech.QUEUE_FLUSH, null);
                    navRunnning = false;
                }
            }
        }
    };
    int lastPassedMarker = -1;

    // minimum distance between recorded track points per zoom level
    double[] scaleZoom = {
            0.05, 0.01, 0.008, 0.003, 0.001, 0.0005, 0.0
    };

    /**
     * Set when a marker that is not the last one is passed; cleared when the route is left, when
     * overlays are cleared and when a new route is requested.
     */
    boolean navRunnning=false;

    /**
     * Runs on the timer thread once per second; everything that touches views or the map goes
     * through runOnUiThread.
     */
    private void checkGPS(){
        haveGPS++;
        // After more than five silent ticks (about six seconds) the fix counts as lost: speed
        // drops to zero and the marker switches to the circle.
        if (haveGPS > 5) {
            gpsChaged = -1;
            haveGPS = 0;
            updateGPS = false;
            currentSpeed = 0;
            runOnUiThread(updateLocationMarker);
        }

        // Without a fresh fix, the position is still reported on every tick, marked as not valid;
        // with fixes arriving, onGPSUpdate sends the reports.
        if (!updateGPS)
            runOnUiThread(SendSockUI);

        if (markerOverlay.size() > 0 && audioOut)
            runOnUiThread(calcNextTTS);
    }

    /**
     * Every touch first pushes back the automatic camera follow, then the event goes on to the
     * normal views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // don't block - move map less in the future
        switch (motionEvent.getAction()) {
            // While a finger is down the camera stays put for up to 40 seconds; after it lifts,
            // one more second.
            case MotionEvent.ACTION_DOWN:
                mapMoves = (int) SystemClock.uptimeMillis() + 40000;
                break;
            case MotionEvent.ACTION_UP:
                mapMoves = (int) SystemClock.uptimeMillis() + 1000;
                // When the slide menu is out, a touch release schedules it to slide back after 300
                // ms; the timer thread hands the animation to the UI thread.
                if (swipeOut) {
                    final TimerTask slideOutTick = new TimerTask() {
                        @Override
                        public void run() {
                            postSlideMenuOut();
                        }
                    };
                    final Timer slideOutTimer = new Timer();
                    slideOutTimer.schedule(slideOutTick, 300);
                }
                break;
        }
        // The result of the normal dispatch is ignored; the return value comes from onTouchEvent.
        super.dispatchTouchEvent(motionEvent);
        return onTouchEvent(motionEvent);
    }

    /**
     * Asks the user for a file to create; the URI returns under SAVE_FILE_RESULT_CODE and nextToDo
     * then decides in onResume what is written into it.
     */
    public void performFileSave(int requestCode, String dateString) {
        nextToDo = requestCode;  // So the next activity knows what's to do
        progressBar.setVisibility(View.VISIBLE);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);  // Filter to only show results that can be "opened", such as a file (as opposed to a list of contacts or timezones)
        intent.setType("*/*"); // Filter to only show results that represent a file of the given type
        intent.putExtra(Intent.EXTRA_TITLE, dateString);
        try {
            startActivityForResult(intent, SAVE_FILE_RESULT_CODE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Request code for the save picker, distinct from the other request codes.
     */
    private static final int SAVE_FILE_RESULT_CODE = 9;

    /**
     * Opens the document picker; the chosen URI returns under READ_REQUEST_CODE and is loaded in
     * onResume.
     */
    public  void onLoadLocalFileRoute() {
        Intent intent;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);  // Filter to only show results that can be "opened", such as a file (as opposed to a list of contacts or timezones)
        intent.setType("*/*"); // Filter to only show results that represent a file of the given type
        startActivityForResult(intent, READ_REQUEST_CODE);
    }


    /**
     * Returns at once while gpxList is null; otherwise loads the entry at curRoute as a single
     * track.
     */
    public void loadRouteFromUrl(int curRoute) {
        if (gpxList == null)
            return;

        LoadTrackOverlay load = new LoadTrackOverlay(MainActivity.this, true);
        load.execute((String)gpxList.get(curRoute));

    }


    /**
     * Removes loaded track markers and polylines from both the map and the lists, resets the
     * bounds builder and stops route checking.
     */
    public void clearTrackOverlays() {
        bounds = new LatLngBounds.Builder();

        while (markerOverlay.size() > 0) {
            markerOverlay.get(0).remove();
            markerOverlay.remove(0);
        }
        markerOverlay.clear();
        while (polyOverlay.size() > 0) {
            polyOverlay.get(0).remove();
            polyOverlay.remove(0);
        }
        polyOverlay.clear();
        navRunnning = false;
    }

    /**
     * Removes the blog track markers as well as the loaded tracks.
     */
    public void clearWordpressOverlay() {
        clearTrackOverlays();

        for (int ix=0; ix<trackMarkerOverlay.size(); ix++) {
            trackMarkerOverlay.get(ix).remove();
        }
        trackMarkerOverlay.clear();
    }

    /**
     * Removes all recorded segments, waypoints and their timing data, sets the record button icon
     * for the new state and stores it in recording.
     */
    public void clearRecordOverlay(int steering) {

        if (recordOverlay!=null)
            recordOverlay.remove();
        recordOverlay = null;
        for (int ix=0; ix<recordOverlayList.size(); ix++) {
            recordOverlayList.get(0).remove();
            recordOverlayList.get(ix).remove();
        }
        recordOverlayList.clear();
        // remove Marker
        for (int ix=0; ix<recordMarkerList.size(); ix++) {
            recordMarkerList.get(0).remove();
            recordMarkerList.get(ix).remove();
        }
        recordMarkerList.clear();
        for (int ix=0; ix< recordOverlayTime.size(); ix++) {
            recordOverlayTime.remove(ix);
        }
        recordOverlayTime.clear();
        // Pause icon when a recording starts, play icon otherwise.
        ImageButton mb = (ImageButton) findViewById(R.id.menu_track_recording);
        if (steering == RECORD_START)
            mb.setImageResource(android.R.drawable.ic_media_pause);
        else
            mb.setImageResource(android.R.drawable.ic_media_play);
        recording = steering;
    }

    /**
     * Handles the button chosen in the stop dialog: neutral discards the recording, positive stops
     * it and opens the save picker named after util.gregDate(false).
     */
    public void saveRecord (int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL)
            clearRecordOverlay(RECORD_STOP);
        else if (which == DialogInterface.BUTTON_POSITIVE){
            // The overlay stays on the map until onResume has written the file; a failed write
            // keeps it so it can be saved again.
            performFileSave(SAVE_LOCAL_FILE_ROUTE, util.gregDate(false));
            recording = RECORD_STOP;
            ImageButton b = (ImageButton) findViewById(R.id.menu_track_recording);
            b.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    /**
     * RECORD_START begins from scratch; any other value only changes recording, keeps the existing
     * segments and starts a new one.
     */
    public void recordManager (int steering) {
        if (steering == RECORD_START) {
            clearRecordOverlay(steering);
        } else
            recording = steering;

        // The new segment starts empty and lies above tracks with zIndex 1; moveMapLocation always
        // adds its first point, whatever the distance.
        recordOverlay = mMap.addPolyline(new PolylineOptions().add().zIndex(1));
        recordOverlayList.add(recordOverlay);
        altiTime = new GpxAltiTime();
        recordOverlayTime.add(altiTime);
        // Looks up the address of the current position in the background through ReversGeoCoder.
        ReversGeoCoder m = new ReversGeoCoder(MainActivity.this);
        m.execute(getCurrentPosition());
    }

    /**
     * Replaces the temporary recMarker with a draggable marker that keeps the title, snippet,
     * position and MarkerTag icon of m; m must carry a MarkerTag.
     */
    public void setWaypoint(Marker m) {
        MarkerTag mt = (MarkerTag)m.getTag();
        m = mMap.addMarker(new MarkerOptions().
                position(m.getPosition()).draggable(true).
                title(m.getTitle()).snippet(m.getSnippet()).
                icon(BitmapDescriptorFactory.fromResource(mt.iconRes)));
        m.setTag(mt);
        // The temporary marker is removed after the copy is made, and only the copy is kept in
        // recordMarkerList.
        recMarker.remove();
        recordMarkerList.add(m);
    }

    /**
     * Shows the address found for the map centre in LocationDialogFragment, which gets this
     * activity through setHandler.
     */
    public void showLocationInfo(String addr) {
        Bundle args = new Bundle();
        args.putString("address", addr);
        LocationDialogFragment dialog = new LocationDialogFragment();
        dialog.setHandler(this);
        dialog.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "Location Marker Info Window");
        ft.commit();
    }


    /**
     * The menu is kept in myActionMenu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        // keep a reference to the menu
        myActionMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the slide-in and slide-out animations; the activity listens to both, but only the end
     * of the slide-out changes any state.
     */
    public void initMenuAnimation() {
        viewAnimator = (ViewAnimator) findViewById(R.id.viewAnimator);
        viewAnimator.setVisibility(View.INVISIBLE);
        animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_right);
        animFadeOut.setAnimationListener(this);
        animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_right);
        animFadeIn.setAnimationListener(this);
    }

    /**
     * True while the menu is out, so that the next touch release slides it back.
     */
    boolean swipeOut = false;
    public Animation animFadeIn;
    public Animation animFadeOut;
    public ViewAnimator viewAnimator;

    /**
     * After the slide-out, the animation is cleared from the view; getAnimation then returns null
     * and onMenuSlide can slide it in again.
     */
    public void onAnimationEnd(Animation animation) {
        if (animation.equals(animFadeOut)) {
            viewAnimator.clearAnimation();

            swipeOut = false;
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onCameraMoveCanceled() {
    }

    @Override
    public void onCameraMoveStarted(int reason) {
    }

    public void onMenuSlideBtn (View v) {
        onMenuSlide(null);
    }


    /**
     * A slide starts only when no animation is attached, so taps during an open menu or a running
     * slide do nothing.
     */
    public void onMenuSlide(MenuItem item) {
        if (viewAnimator.getAnimation() == null) {
            swipeOut = true;
            viewAnimator.startAnimation(animFadeIn);
        }
    }

    /**
     * Opens the register screen with the current licence state; its result comes back under
     * REGISTER_MENU.
     */
    private void setRegDialog (boolean noTryError) {
        Intent intent = new Intent(this, Register.class);
        intent.putExtra("noTryError", noTryError);
        intent.putExtra("isProfessional", isProfessional);
        intent.putExtra("proKey", proKey);
        intent.putExtra("verCode", "Version: " + versionName);
        startActivityForResult(intent, MainActivity.REGISTER_MENU);
    }

    /**
     * Runs on the UI thread after the 300 ms timer; swipeOut is cleared first, so further releases
     * do not schedule another slide.
     */
    private Runnable slideMenuOut = new Runnable() {
        @Override
        public void run() {
            swipeOut = false;
            viewAnimator.startAnimation(animFadeOut);
        }
    };

    private void postSlideMenuOut() {
        //This method is called directly by the timer
        // and runs in the same thread as the timer.

        //We call the method that will work with the UI
        // through the runOnUiThread method.
        this.runOnUiThread(slideMenuOut);
    }

    /**
     * One click handler for all the menu buttons, told apart by view id.
     */
    public void onMenuButttonClick (View v) {
        ImageButton mb=null;
        switch (v.getId()) {
            case R.id.ic_menu_help:
                Intent intentHeip = new Intent(this, Info.class);
                intentHeip.putExtra("page", infoPage);
                startActivityForResult(intentHeip, START_INFO_MENU);
                break;
            case R.id.ic_menu_settings:
                Intent intent = new Intent(this, SettingsMenu.class);
                intent.putExtra("isProfessional", isProfessional);
                intent.putExtra("isRestricted", restricted);
                intent.putExtra("isFullScreen", isFullScreen);
                intent.putExtra("audioOut", audioOut);
                intent.putExtra("isRotate",isRotate);
                intent.putExtra("mapCacheSize", cacheFileSize);
                intent.putExtra("mapTileCount", mapTileCount);
                intent.putExtra("mapMode", mapMode);
                intent.putExtra("mapStorage", mapStorage);

                intent.putExtra("isWssTrack", isWssTrack);
                intent.putExtra("wssAddress", wssAddress);
                intent.putExtra("wssIntervall", wssIntervall);
                startActivityForResult(intent, SETTING_MENU);
                break;
            // The first press starts recording; while recording or paused, the dialog decides
            // whether to pause, save or discard.
            case R.id.menu_track_recording:
                mb = (ImageButton) findViewById(R.id.menu_track_recording);
                if (recording ==RECORD_STOP) {
                    mb.setImageResource(android.R.drawable.ic_media_pause);
                    recordManager(RECORD_START);
                } else {
                    GpxRecordDialog gpxDialog = GpxRecordDialog.newInstance(this);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(gpxDialog, "dummy");
                    ft.commit();
                }
                break;
            // Waypoints can only be added during a recording; the marker is placed at the map
            // centre, hidden, and handed to AddWaypoint through recMarker.
            case R.id.menu_waypoint:
                if (recording > RECORD_STOP) {
                    Geocoder g = new Geocoder(this, Locale.getDefault());
                    String waypoint = getResources().getString(R.string.waypoint);
                    LatLng llp = new LatLng(mMap.getCameraPosition().target.latitude,
                            mMap.getCameraPosition().target.longitude);
                    recMarker = mMap.addMarker(new MarkerOptions().
                            position(llp).title(waypoint).icon(BitmapDescriptorFactory.
                            fromResource(R.drawable.an_info_point)).snippet(""));
                    recMarker.setVisible(false);
                    AddWaypoint p = AddWaypoint.newInstance(this);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(p, "dummy");
                    ft.commit();
                } else
                    ToastIt(R.string.start_record_first);
                break;
            case R.id.menu_load_track:
                Intent i = new Intent(this, TrackMenu.class);
                i.putExtra("tourscoutUser", tourscoutUser);
                i.putExtra("wpBlog", wpBlog);
                startActivityForResult(i, TRACK_MENU);
                break;

            case R.id.menu_map_select:
                startActivityForResult(new Intent(this, MapMenu.class), MAP_MENU);
                break;

            // Turning GPS off stops the listener; the timeout in checkGPS then turns the marker to
            // the circle.
            case R.id.menu_gps_switch:
                mb = (ImageButton) findViewById(R.id.menu_gps_switch);

                if (isGPS) {
                    isGPS = false;
                    mb.setImageResource(android.R.drawable.ic_menu_view);
                    gpsService.stopListening();
                } else {
                    isGPS = true;
                    mb.setImageResource(android.R.drawable.ic_menu_mylocation);
                    gpsService.startListening(this);
                }
                break;

            // Looks up the address of the map centre; any failure, including an empty result,
            // shows the dialog with an empty address and a network notice.
            case R.id.ic_menu_myplaces:
                Geocoder g = new Geocoder(this, Locale.getDefault());
                List<android.location.Address> addr;
                try {
                    addr = g.getFromLocation(mMap.getCameraPosition().target.latitude,
                        mMap.getCameraPosition().target.longitude, 1);
                    String info = addr.get(0).getAddressLine(0);
                    if (addr.get(0).getSubLocality() != null)
                        info += " - " + addr.get(0).getSubLocality();
                    showLocationInfo(info);
                } catch (Exception e) {
                    showLocationInfo("");
                    ToastIt(R.string.no_network);
                }
                break;

            case R.id.ic_menu_register:
                setRegDialog(false);
                break;

            // Rounds the zoom to the nearest whole level, e.g. 13.62 becomes 14.
            case R.id.viewZoom:
                currentZoom = (float) Math.round(mMap.getCameraPosition().zoom);  // round to full zoom stops
                mMap.animateCamera(CameraUpdateFactory.zoomTo(currentZoom));
                break;
        }
    }


    /**
     * Results are processed only for RESULT_OK with data; the cases mostly store doAction so the
     * work runs in onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {

                // The saved nextToDo becomes the action for onResume, which then writes to this
                // URI.
                case SAVE_FILE_RESULT_CODE:
                    fileName = data.getData();
                    doAction = nextToDo;
                    break;

                // The map is changed only when the type actually differs.
                case MAP_MENU:
                    int mapType = data.getIntExtra("MapType", GoogleMap.MAP_TYPE_NONE);
                    if (mapType != currentMapType) {
                        changeMaptype(mapType);
                    }
                    break;

                // Every branch of this case ends with break, so it never falls through into the
                // next case; a changed blog address is saved and nothing else is done.
                case TRACK_MENU:
                    if (!data.getStringExtra("wpBlog").equals(wpBlog)) {
                        wpBlog = data.getStringExtra("wpBlog");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("wpBlog",wpBlog);
                        editor.apply();
                        ToastThat(R.string.wp_blog_set, wpBlog);
                        break;
                    }
                    // Opening a local file needs the document picker, which is started from
                    // onResume.
                    if (data.getIntExtra("loadFile",0) == TrackMenu.LOCAL_FILE)  {
                        doAction = MainActivity.SET_LOCAL_FILE_ROUTE;
                        break;
                    }
                    if (data.getIntExtra("loadFile",0) == TrackMenu.TOURSCOUT_DB) {
                        break;
                    }
                    // The blog request starts 100 ms later on a Handler; "all" is passed as a
                    // second argument when wpBlogAll is set.
                    if (data.getIntExtra("loadFile",0) == TrackMenu.WORDPRESS_BLOG) {
                        final boolean wpAll = data.getBooleanExtra("wpBlogAll", false);

                        new Handler().postDelayed(new Runnable() { // delay load Handler
                            @Override
                            public void run() {
                        GpxWordPressRequester m = new GpxWordPressRequester(MainActivity.this);
                       if (wpAll)
                           m.execute(wpBlog, "all");
                        else m.execute(wpBlog);
                            }
                        }, 100);
                        break;
                    } else {
                        // Any other load choice only clears the shown tracks, also 100 ms later.
                        new Handler().postDelayed(new Runnable() { // delay load Handler
                            @Override
                            public void run() {
                                clearTrackOverlays();
                            }
                        }, 100);
                        break;
                    }
                // Only the last picked URI is kept; onResume loads it through loadGPXMulti.
                case READ_REQUEST_CODE:
                    if (data != null) {
                        Uri uri = data.getData();
                        loadFiles.clear();
                        loadFiles.add(uri.toString());
                        doAction = LOAD_LOCAL_FILE_ROUTE;
                    }
                    break;

                // When a restricted install asked for a professional feature, the register screen
                // opens and the tracking and prefetch settings are not applied; the display
                // settings further down are applied either way.
                case SETTING_MENU:
                      if (restricted && (data.getBooleanExtra("proFeatureFail", false) == true )) {
                          ToastIt(R.string.pro_only);
                          setRegDialog(true);
                      } else {
                          // A new address closes the current socket so sendSock connects to the
                          // new one; with tracking on, sendCount makes the next report go out at
                          // once.
                          if (wssAddress.compareTo(data.getStringExtra("wssAddress")) != 0) {
                              wssAddress = data.getStringExtra("wssAddress");
                              SharedPreferences.Editor editor = preferences.edit();
                              editor.putString("wssAddress", wssAddress);
                              editor.apply();
                              if (ws != null)
                                  ws.close(TrackingWebSocketListener.NORMAL_CLOSURE_STATUS,"Goodbye !");
                              if (isWssTrack)
                                  sendCount++;
                          }

                          // Turning tracking on forces an immediate report; turning it off clears
                          // the pending ones.
                          if (isWssTrack != data.getBooleanExtra("isWssTrack", false)) {
                              isWssTrack = data.getBooleanExtra("isWssTrack", false);
                              SharedPreferences.Editor editor = preferences.edit();
                              editor.putBoolean("isWssTrack", isWssTrack);
                              editor.apply();
                              if (isWssTrack == true)
                                  sendCount++;
                              else sendCount = 0;
                          }
                          if (wssIntervall != data.getLongExtra("wssIntervall", 1)) {
                              wssIntervall = data.getLongExtra("wssIntervall", 1);
                              SharedPreferences.Editor editor = preferences.edit();
                              editor.putLong("wssIntervall", wssIntervall);
                              editor.apply();
                          }
                          // The prefetch opens from onResume, when the map is visible again.
                          if (data.getBooleanExtra("startCacheMap", false) == true )
                              doAction = MainActivity.SET_PREFETCH;
                      }

                        // The full-screen flag only works before setContentView, so a change
                        // restarts the activity 100 ms later.
                        if (isFullScreen != data.getBooleanExtra("isFullScreen",false)) {
                            isFullScreen = data.getBooleanExtra("isFullScreen",false);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("isFullScreen",isFullScreen);
                            editor.apply();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                    startActivity(getIntent());

                                }
                            }, 100);
                        }
                        if (audioOut != data.getBooleanExtra("audioOut", true)) {
                            audioOut = data.getBooleanExtra("audioOut", true);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("audioOut",audioOut);
                            editor.apply();
                        }
                        // Rotation gestures follow the setting at once, and the camera is redrawn
                        // from onResume with or without bearing.
                        if (isRotate != data.getBooleanExtra("isRotate",false)) {
                            isRotate = data.getBooleanExtra("isRotate",false);
                            mMap.getUiSettings().setRotateGesturesEnabled(isRotate);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("isRotate",isRotate);
                            editor.apply();
                            doAction = MainActivity.SET_LOCATION_MARKER;
                        }

                        // The tile provider receives mapMode only when it is created, so the map
                        // type is rebuilt to use the new mode.
                        if (mapMode != data.getIntExtra("mapMode", MainActivity.MAP_SERVER_ONLY)) {
                            mapMode = data.getIntExtra("mapMode", MainActivity.MAP_SERVER_ONLY);
                            SharedPreferences.Editor e = preferences.edit();
                            e.putInt("mapMode", mapMode);
                            e.apply();
                            changeMaptype(currentMapType);
                        }
                    break;
                // A changed key is saved, lifts the restriction and rebuilds the map type so
                // mapMode applies to a new provider.
                case REGISTER_MENU:
                    if (isProfessional != data.getBooleanExtra("isProfessional",false))
                        isProfessional = data.getBooleanExtra("isProfessional",false);
                    if (proKey.compareTo(data.getStringExtra("proKey")) != 0) {
                        proKey = data.getStringExtra("proKey");
                        restricted = false;
                        SharedPreferences.Editor e = preferences.edit();
                        e.putString("proKey", proKey);
                        e.apply();
                        changeMaptype(currentMapType);
                    }
                    break;

                // The splash screen can ask for the register screen, which onResume opens through
                // this doAction code.
                case START_REGISTER_MENU:
                    if (data.getBooleanExtra("startReg",false))
                        doAction = MainActivity.SET_GET_AUDIO_PERMISSION;
                    break;

                // The help page the user last viewed is saved so Info opens there next time.
                case START_INFO_MENU:
                    int newInfoPage = data.getIntExtra("page",0);
                    if (infoPage != newInfoPage) {
                        infoPage = newInfoPage;
                        SharedPreferences.Editor e = preferences.edit();
                        e.putInt("infoPage", infoPage);
                        e.apply();
                    }
                    break;
            }
        }
    }

    /**
     * Tracking state: the socket is null whenever no connection is open, and sendSock then builds
     * a new client and socket.
     */
    boolean isWssTrack;
    WebSocket ws;
    String wssAddress;
    private OkHttpClient client;
    /**
     * Number of send calls skipped between two reports; 1 reports on every second call.
     */
    long wssIntervall;

    /**
     * Looks up the typed place with the Geocoder on the calling thread and moves the camera to the
     * first match.
     */
    public void onGotoPlaceSubmit(String place) {
        Geocoder g = new Geocoder(this);
        ToastThat(R.string.id_search, " \n" + place);
        if (Geocoder.isPresent())
        {
            progressBar.setVisibility(View.VISIBLE);
            try {
                List<Address> addrs = g.getFromLocationName(place, 1);
                if (addrs.size() > 0) {
                    Address a = addrs.get(0);
                    // The result is cast to float, the precision at which positions are also
                    // saved.
                    currentLat = (float) a.getLatitude();
                    currentLng = (float) a.getLongitude();
                    moveMapLocation();
                } else
                    ToastIt(R.string.id_notfound);
            }  catch (IOException e) {
                e.printStackTrace();
                ToastIt(R.string.id_nolocation);
            }
            progressBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Geocodes the destination, then requests a route from the map centre to it through FetchUrl;
     * with saveRoute set, routeName becomes place_vehicle.gpx.
     */
    public void onQueryRouteSubmit(String place, String vehicle, boolean saveRoute) {
        navRunnning = false;
        saveDisk = saveRoute;
        if (saveDisk == true)
            routeName = place + "_" + vehicle +".gpx";
        else routeName = "";

        Geocoder g = new Geocoder(this);

        if (Geocoder.isPresent())
        {
            try {
                // Only the first geocoder match is used; an empty result shows "not found" and no
                // request is made.
                List<Address> addrs = g.getFromLocationName(place, 1);
                if (addrs.size() > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    Address a = addrs.get(0);
                    String url = getUrl(new LatLng(mMap.getCameraPosition().target.latitude,
                            mMap.getCameraPosition().target.longitude),
                            new LatLng(a.getLatitude(), a.getLongitude())
                            , vehicle);
                    clearTrackOverlays();
                    // implement fetch data's
                    FetchUrl fetchUrl =  new FetchUrl(this);
                    fetchUrl.execute(url);
                } else
                    ToastIt(R.string.id_notfound);
            }  catch (IOException e) {
                e.printStackTrace();
                ToastIt(R.string.id_nolocation);
            }
        }
    }

    /**
     * Builds the request URL for the Directions web service: origin and destination as
     * latitude,longitude pairs, then key, travel mode and the language from the string resources.
     */
    private String getUrl(LatLng origin, LatLng dest, String mode) {
        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        // mode of transport
        String str_mode = "mode=" + mode;

        String language = "&language=" + getResources().getString(R.string.id_lang);

        String BrouserKey = "&key=YOUR_API_KEY";
        String output = "json";
        //Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+str_origin+"&"+str_dest+BrouserKey+"&"+str_mode+language+"&sensor=false";
        return url;
    }


    /**
     * Trip distance added up by onGPSUpdate and read through getDistance.
     */
    float distance = 0;
    /**
     * Turns decimal degrees into NMEA ddmm.mmmm fields with hemisphere letters, e.g. 51.48854
     * becomes 51 degrees and 0.48854 × 60 = 29.3124 minutes, printed as "5129.312400,N,".
     */
    private String ddToNmea(double lat, double lng) {
        double d1, ndeg;
        double nmin;
        String ptNS; // North-South
        String ptWE; // West-East
        StringBuilder out = new StringBuilder();

        d1 = Math.abs(lat);
        ndeg = Math.floor(d1); // get the degrees part
        // minutes part
        nmin = (d1 - ndeg) * 60;
        // Exactly 0 gets "S" or "W", as only positive values count as north or east.
        if (lat > 0)
            ptNS = "N";
        else
            ptNS = "S";
        // "%3f" sets only a minimum width, so six decimals are always printed.
        out.append (String.format(Locale.US, "%3f,%s,", ndeg * 100 + nmin, ptNS));

        d1 = Math.abs(lng);
        ndeg = Math.floor(d1);
        nmin = (d1 - ndeg) * 60;
        if (lng > 0)
            ptWE = "E";
        else
            ptWE = "W";
        out.append(String.format(Locale.US, "%3f,%s", ndeg * 100 + nmin, ptWE));

        return out.toString();
    }

    /** The NMEA checksum "*hh": the XOR of the sentence's characters after its '$'. */
    private static String nmeaChecksum(String sentence) {
        int sum = 0;
        // indexOf returns -1 when there is no '$', so the loop then covers the whole string.
        for (int k = sentence.indexOf('$') + 1; k < sentence.length(); k++)
            sum ^= sentence.charAt(k);
        return String.format("*%02X", sum);
    }

    public boolean saveDisk = false;
    boolean isHttp = false;
    String newMsg = null;
    /**
     * Counts report attempts without a network, and also socket failures in the listener.
     */
    int connTimeout = 0;
    /**
     * Pending reports that must go out at once; the listener, settings changes and server requests
     * raise it.
     */
    int sendCount = 0;
    /**
     * Counts down on each call that does not send; it is reloaded from wssIntervall after each
     * report.
     */
    long wssIntervallCounter = 0;
    /**
     * Reports the position to the address in wssAddress: http and https addresses get one GET
     * request per report, any other address is treated as a WebSocket that receives NMEA text
     * lines.
     */
    private void sendSock(boolean gpsValid) {
        char validChar;
        ImageButton i = (ImageButton)findViewById(R.id.statusLed);

        // With tracking off or the install restricted, any open socket is closed and pending
        // reports are dropped.
        if (isWssTrack && (restricted == false)) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            // Without a network the report is skipped; on the sixth call in a row the socket is
            // closed, the counter restarts and a message is queued in newMsg.
            if (netInfo == null) {
                if (connTimeout < 5) {
                    connTimeout++;
                } else {
                    connTimeout = 0;
                    if (ws != null)
                        ws.close(TrackingWebSocketListener.NORMAL_CLOSURE_STATUS,"no-network");
                    newMsg = getResources().getString(R.string.tracking_failed)
                            + " - " + getResources().getString(R.string.no_network);
                }
                return;
            }

            // The status LED shows while a report is being prepared and hides again once it has
            // been handed off.
            if (wssAddress.startsWith("https://") || wssAddress.startsWith("http://")) {
                i.setVisibility(View.VISIBLE);
                if (gpsValid == true)
                    validChar = 'A';
                else  validChar = 'V';
                String dateFormat = null;
                Time now = new Time("UTC");
                now.setToNow();
                now.switchTimezone("UTC");
                String dformat = "%d%m%y";
                String tformat = "%H%M%S.000";
                dateFormat = now.format(dformat);
                String timeFormat = now.format(tformat);

                // An RMC sentence carrying the UTC time, the status 'A' for a fresh fix or 'V'
                // otherwise, the position, the speed as stored from the fix, the bearing and the
                // date, sent as the gprmc query parameter.
                String gprmc = String.format(Locale.US, "?gprmc=$GPRMC,%s,%s,%s,%3.2f,%.2f,%s,,",
                        timeFormat, validChar,
                        ddToNmea(currentLat, currentLng),
                        currentSpeed, currentBearing, dateFormat);
                // The checksum skips the "?gprmc=" prefix because it starts after the '$'.
                gprmc += nmeaChecksum(gprmc);
                String alt = String.format(Locale.US, "&alt=%.2f", currentAltitude);
                // Sends when the interval has run out or a report is pending; with wssIntervall 3
                // a report goes out, the next three calls count 3 to 0, and the fifth call sends
                // again.
                if (wssIntervallCounter <= 0|| sendCount > 0) {
                    try {
                        new PositonSendHttp().execute(wssAddress + gprmc + alt);
                        if (sendCount > 0)
                            sendCount--;
                        // After a send, sendCount always ends at zero here, so any pending reports
                        // are used up by this one.
                        wssIntervallCounter = wssIntervall;
                        i.setVisibility(View.INVISIBLE);
                        sendCount = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastThat(R.string.tracking_failed, ": " + e.getMessage());
                    }
                } else wssIntervallCounter--;

            } else {
                // With an open socket, the same RMC sentence goes out as a text line ending in a
                // newline, timed by the same counters as HTTP.
                if (ws != null) {
                i.setVisibility(View.VISIBLE);
                    if (gpsValid == true)
                        validChar = 'A';
                    else validChar = 'V';
                    Time now = new Time("UTC");
                    now.setToNow();
                    String outStr = String.format(Locale.US,
                            "$GPRMC,%s,%s," + "%s,%3.2f,%.2f,%s,,,",
                            now.format("%H%M%S.000"), validChar,
                            ddToNmea(currentLat, currentLng),
                            currentSpeed, currentBearing, now.format("%d%m%y"));
                    outStr += nmeaChecksum(outStr) + "\n";
                    // A false return from send means the socket is closing or already closed; ws
                    // is set to null so the next call opens a new one.
                    if (wssIntervallCounter <= 0|| sendCount > 0) {
                        try {
                            if (!ws.send(outStr)) { // failed before newWebSocket returned: open it again
                                ws = null;
                                return;
                            }
                            if (sendCount > 0)
                                sendCount--;
                            wssIntervallCounter = wssIntervall;

                        } catch (RuntimeException e) {
                            ToastThat(R.string.tracking_failed, ": " + e.getMessage());
                        }
                    } else wssIntervallCounter--;

                } else {
                    i.setVisibility(View.INVISIBLE);
                    if (wssAddress.startsWith("wss://")) {
                        client = SelfSigningClientBuilder.createClient(this);
                    } else if (wssAddress.startsWith("ws//")) {
                        wssAddress = "ws://" + wssAddress.substring(4);
                        client = new OkHttpClient();
                    } else {
                        client = new OkHttpClient();
                    }
                    try {
                        Request request = new Request.Builder().url(wssAddress).build();
                        TrackingWebSocketListener listener = new TrackingWebSocketListener();
                        ws = client.newWebSocket(request, listener);
                        // A fresh client is built for each connection, and its dispatcher's
                        // executor is shut down as soon as the socket has been requested.
                        client.dispatcher().executorService().shutdown();
                    } catch (RuntimeException e) {
                        ToastThat(R.string.tracking_failed, ": " + e.getMessage());
                    }
                }
            }
        } else {
            // Covers the disabled case from the check at the top.
            if (ws != null)
                ws.close(TrackingWebSocketListener.NORMAL_CLOSURE_STATUS,"Goodbye !");
            i.setVisibility(View.INVISIBLE);
            sendCount = 0;
        }
    }

    /**
     * Lets timer and GPS callbacks send on the UI thread, where sendSock's view lookups must run.
     */
    private Runnable SendSockUI = new Runnable() {
        @Override
        public void run() {
            sendSock(updateGPS);
        }
    };

    /**
     * Handles socket events on OkHttp's threads; it shares sendCount, ws, newMsg and connTimeout
     * with sendSock.
     */
    private final class TrackingWebSocketListener extends WebSocketListener {
        private static final int NORMAL_CLOSURE_STATUS = 1000;
        /**
         * When the server closes with code 1005, a report is queued so the next call reconnects
         * and sends at once.
         */
        private static final int SERVER_CLOSURE_STATUS = 1005;



        @Override
        public void onOpen(WebSocket webSocket, Response response) {
        }


        /**
         * A text message equal to this device's serial asks for a position; at least one report is
         * queued and sent straight away on the UI thread.
         */
        @Override public void onMessage(WebSocket webSocket, String text) {
            String devId = Register.getSerial(MainActivity.this);
            if (devId.equals(text) ) { // the server requests a position for this device
                if (sendCount <= 0)
                    sendCount++;
                runOnUiThread(SendSockUI);
            }
        }

        @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
        }



        /**
         * The close is answered with the normal closure code and ws is cleared, so sendSock opens
         * a new socket later.
         */
        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            if (code == SERVER_CLOSURE_STATUS)
                sendCount++;
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            ws = null;
        }


        /**
         * A failure clears ws and queues a report so the next call reconnects; the first error
         * text is kept in newMsg, and every fourth failure replaces it with the general
         * tracking-failed message.
         */
        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {

            if (newMsg == null)
                newMsg = getResources().getString(R.string.msg_fail) + t.getMessage();
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            ws = null;
            sendCount++;

            if (connTimeout < 3) {
                connTimeout++;
            } else {
                connTimeout = 0;
                newMsg = getResources().getString(R.string.tracking_failed);
            }
        }
    }

    /**
     * Sends one position report as an HTTP GET off the UI thread; errors only leave a message in
     * newMsg.
     */
    private final class PositonSendHttp extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            // https addresses use SelfSigningClientBuilder and http addresses a plain client, the
            // same split as for the socket.
            OkHttpClient httpClient = urls[0].startsWith("https://")
                    ? SelfSigningClientBuilder.createClient(MainActivity.this) : new OkHttpClient();
            try (Response response = httpClient.newCall(new Request.Builder().url(urls[0]).build()).execute()) {
                // The body is read and dropped; try-with-resources closes the response either way.
                response.body().string();
            } catch (Exception e) {
                newMsg = getResources().getString(R.string.tracking_failed) + ": " + e.getMessage();
            }
            return null;
        }
    }

    /**
     * Shows a long toast with the text of a string resource.
     */
    public void ToastIt(int id) {
        Toast toast;
        // An empty toast is made and cancelled before the real one is shown.
        toast = Toast.makeText(this,"",Toast.LENGTH_SHORT); toast.cancel();
        toast = Toast.makeText(this, getResources().getString(id),
            Toast.LENGTH_LONG);   toast.show();
    }

    public void ToastStr(String str) {
        Toast toast;
        toast = Toast.makeText(this,"",Toast.LENGTH_SHORT); toast.cancel();
        toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Shows the text of a string resource and a detail text on two lines.
     */
    public void ToastThat(int strId, String str) {
        String outStr = String.format("%s\n%s", getResources().getString(strId), str);
        Toast toast = Toast.makeText(this,outStr,
                Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * routeName is set by onQueryRouteSubmit; routeResult is what the SAVE_GOOGLE_ROUTE case of
     * onResume writes as GPX.
     */
    public String routeName;
    public ArrayList<Parcelable> routeResult = null;
    /**
     * Filled by the READ_REQUEST_CODE result and read by the LOAD_LOCAL_FILE_ROUTE case in
     * onResume.
     */
    ArrayList<String> loadFiles = new ArrayList<String>();

    /**
     * Speech recognition callbacks; each event is logged under TAG.
     */
    class listener implements RecognitionListener {
        public void onReadyForSpeech(Bundle params) {
            Log.d(TAG, "onReadyForSpeech");
        }
        public void onBeginningOfSpeech() {
            Log.d(TAG, "onBeginningOfSpeech");
        }
        public void onRmsChanged(float rmsdB) {
            Log.d(TAG, "onRmsChanged");
        }
        public void onBufferReceived(byte[] buffer) {
            Log.d(TAG, "onBufferReceived");
        }
        public void onEndOfSpeech() {
            Log.d(TAG, "onEndofSpeech");
        }
        public void onError(int error) {
            Log.d(TAG,  "error " +  error);
        }
        /**
         * All recognised alternatives are logged and joined into one string, which stays local to
         * this method.
         */
        public void onResults(Bundle results) {
            String str = new String();
            Log.d(TAG, "onResults " + results);
            ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for (int i = 0; i < data.size(); i++)
            {
                Log.d(TAG, "result " + data.get(i));
                str += data.get(i);
            }
        }
        public void onPartialResults(Bundle partialResults) {
            Log.d(TAG, "onPartialResults");
        }
        public void onEvent(int eventType, Bundle params) {
            Log.d(TAG, "onEvent " + eventType);
        }
    }

    public void startWptDlg() {

    }
}
