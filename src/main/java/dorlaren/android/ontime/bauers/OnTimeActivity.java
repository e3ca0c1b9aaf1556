/*
 * Runs a transit map screen: it resolves the user's saved client location, loads that location's
 * routes and stops, draws them on a Google map, and refreshes vehicle positions on a repeating
 * timer. Data arrives through LoaderManager callbacks keyed by the loader ids declared below, and
 * onLoadFinished either turns each result into map overlays or hands a Bundle to a Handler that
 * shows dialogs. Route choices flow from the route list dialog into setRouteSelections, which
 * toggles polylines, rebuilds the visible stop list and restarts the vehicle loader with the new
 * route ids. Offsets passed between dialogs and loaders index myGeoLocatedStops, so its order must
 * stay stable between showing a list and acting on a choice. Camera state, map type and per-route
 * selections persist in SharedPreferences.
 */
package dorlaren.android.ontime.bauers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import dorlaren.android.ontime.bauers.animation.LatLngInterpolator;
import dorlaren.android.ontime.bauers.animation.MarkerAnimation;
import dorlaren.android.ontime.bauers.animation.RotationInterpolator;
import dorlaren.android.ontime.bauers.art.ColorPicker;
import dorlaren.android.ontime.bauers.fragment.AuthenticationFailureFragment;
import dorlaren.android.ontime.bauers.fragment.RouteForStopDialogFragment;
import dorlaren.android.ontime.bauers.fragment.RouteListDialogFragment;
import dorlaren.android.ontime.bauers.fragment.RouteStopDirectionDialogFragment;
import dorlaren.android.ontime.bauers.fragment.ServerConnectionFailureDialogFragment;
import dorlaren.android.ontime.bauers.fragment.StopListDialogFragment;
import dorlaren.android.ontime.bauers.fragment.StopTimesDialogFragment;
import dorlaren.android.ontime.bauers.fragment.VehicleInfoDialogFragment;
import dorlaren.android.ontime.bauers.fragment.WalkingOrDrivingDirectionsListDialogFragment;
import dorlaren.android.ontime.bauers.loaders.ClientLocationAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.ExceptionHandlingAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.ForecastingUpdateRequestInfoAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.SimpleRoutesDataAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.SingleStopInfoAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.VehiclePositionAsyncLoader;
import dorlaren.android.ontime.bauers.shared.ClientLocation;
import dorlaren.android.ontime.bauers.shared.ForecastingUpdateResponse;
import dorlaren.android.ontime.bauers.shared.FormattedStopSchedule;
import dorlaren.android.ontime.bauers.shared.GeoLocatedNameAndExternalSystemId;
import dorlaren.android.ontime.bauers.shared.GeoLocatedStop;
import dorlaren.android.ontime.bauers.shared.MapDisplayVehicle;
import dorlaren.android.ontime.bauers.shared.SimpleRoute;
import dorlaren.android.ontime.bauers.shared.SimpleRouteStop;
import dorlaren.android.ontime.bauers.shared.VehicleOnRoute;

/**
 * The activity is the callback target for every loader and every dialog it opens, so dialog
 * results come back through the listener methods below rather than as return values.
 */
public class OnTimeActivity extends Activity implements LoaderManager.LoaderCallbacks<Object>, RouteListDialogFragment.RouteListListener, StopListDialogFragment.StopListListener,
		RouteForStopDialogFragment.RouteForStopListListener,
		RouteStopDirectionDialogFragment.RouteStopDirectionListListener,
		AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener, ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener, StopTimesDialogFragment.StopTimesDialogListener,
		WalkingOrDrivingDirectionsListDialogFragment.WalkingOrDrivingDirectionsListener, GoogleMap.OnMarkerClickListener, VehicleInfoDialogFragment.VehicleInfoDialogListener
		 {

	/**
	 * Fallback camera center; buildRouteAndStopOverlays compares the saved center strings against
	 * these exact strings to decide that the location is new and that the camera should be fitted
	 * to the routes instead.
	 */
	static private String defaultLatString = "37.56427218760795";
	static private String defaultLonString = "-122.22184393554926";
	/**
	 * Camera and map settings read from preferences in onCreate and used when the map fragment is
	 * first created.
	 */
	private double googleCenterLat;
	private double googleCenterLon;
	private String googleCenterLatString;
	private String googleCenterLonString;
	private float googleZoom;
	private float googleTilt;
	private int googleMapType;
	private boolean googleMyLocation;
	/**
	 * Cached by getMap once the map fragment exists; null until then.
	 */
	private GoogleMap map;
	private SharedPreferences mPrefs;
	static final int CLIENT_LOCATION_ACTIVITY = 22;
	/**
	 * Read from a string resource in onCreate and passed to ClientLocationActivity so it can offer
	 * locations.
	 */
	private Long companyId;
	/**
	 * Set from the client location loader or from the location picker result; data loaders are
	 * built with the current value, so it must be set before those loaders are created.
	 */
	private Long companyLocationId = 0L;
	static final int CLIENT_LOCATION_LOADER = 75;
	public static final int STOP_INFO_DATA_LOADER = 76;
	private static final int MENU_LOCATION = Menu.FIRST + 3;
	private static final int MENU_SAMPLES = Menu.FIRST + 1;
	private static final int MENU_TRAFFIC = Menu.FIRST + 2;
	private static final int MENU_SATELLITE = Menu.FIRST + 4;
	private static final int MENU_MY_LOCATION = Menu.FIRST + 5;
	public static final int MENU_LAST_ID = Menu.FIRST + 6;
	private MenuItem refreshMenuItem;
	public static final int FORECASTING_UPDATE_REQUEST_LOADER = 77;
	/**
	 * Parallel to mySimpleRoutes and routeNames: index i tells whether route i is shown. Null
	 * means buildRouteAndStopOverlays must initialise it from preferences.
	 */
	private boolean[] routeSelections;
	private String[] routeNames;
	/**
	 * Passed only to the simple routes loader; zero until a client location is known.
	 */
	private Long clientId = Long.valueOf(0L);
	private Timer myTimer;
	/**
	 * Wall-clock millis of the last vehicle refresh; checkTimer uses it to keep refreshes about 15
	 * seconds apart, and zero forces an almost immediate run.
	 */
	private long lastTimerRun = 0;
	/**
	 * Shared arrow images; each route gets recoloured copies from alterBitmap, and these untinted
	 * ones remain the fallback for vehicles whose route is not loaded.
	 */
	static public Bitmap DIRECTION_UP;
	static public Bitmap DIRECTION_DOWN;
    public static final int VEHICLE_POSITION_DATA_LOADER = 98;
    public static final int SIMPLE_ROUTES_DATA_LOADER = 99;
	/**
	 * Stops currently shown, kept sorted by addStopsForRoute; positions in this list are the
	 * stopOffset values handed to dialogs and loaders, and stopNames is built in the same order.
	 */
	private List<GeoLocatedStop> myGeoLocatedStops = new ArrayList<>();
	/**
	 * Vehicles placed on the map since the last removeVehicles; a vehicle missing from an update
	 * stays here with its marker hidden.
	 */
	private List<MapDisplayVehicle> myVehicles = new ArrayList<>();
	private SimpleRoute[] mySimpleRoutes = null;
	/**
	 * Every stop of every loaded route, deduplicated by GeoLocatedStop.getKey from name and
	 * position, whether or not it is shown.
	 */
	private Map<String, GeoLocatedStop> stops = new HashMap<>();
	/**
	 * Per-route stop entries keyed by route id and external system id joined with "|", plus the
	 * direction as buildRouteAndStopOverlays adds them.
	 */
	private Map<String, GeoLocatedNameAndExternalSystemId> glnesMap = new HashMap<>();

	/**
	 * Indexed [route offset][link]: one polyline per link of each route, created once per route
	 * load and then only shown or hidden.
	 */
	private Polyline[][] routeOverlays;
	private String tdsUser;
	private boolean googleNavigationInstalled = false;

	protected Bitmap STOP_BITMAP;
	protected int STOP_BITMAP_WIDTH;
	protected int STOP_BITMAP_HEIGHT;


	/**
	 * Route ids, not offsets, of the routes currently shown; VehiclePositionAsyncLoader receives
	 * this array when it is created.
	 */
	private int[] selectedRoutes = new int[0];

	public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 95;

	/**
	 * When Play Services are missing only their error dialog is shown and none of the setup runs,
	 * so fields such as mPrefs stay null. Otherwise it loads bitmaps and preferences, restores
	 * route state from a saved bundle, and either opens the location picker or starts the client
	 * location loader with the saved name; both paths lead to loading routes and vehicles.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int returnCode =  GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (returnCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(returnCode, this, SIMPLE_ROUTES_DATA_LOADER).show();
		} else {
			float[] hsv = new float[3];
			Color.colorToHSV(Color.parseColor("#397D02"), hsv);

			// Decoded on every creation and stored in static fields, so all instances share the
			// latest copies.
			DIRECTION_UP = BitmapFactory.decodeResource(getResources(),
					R.drawable.direction_up);
			DIRECTION_DOWN = BitmapFactory.decodeResource(getResources(),
					R.drawable.direction_down);
			STOP_BITMAP = BitmapFactory.decodeResource(getResources(),
					R.drawable.busstop);


			mPrefs = getSharedPreferences(getResources()
					.getString(R.string.prefs_name), Context.MODE_PRIVATE);

			setContentView(R.layout.activity_ontime);

			companyId = Long.valueOf(this.getResources().getString(
					R.string.app_company_id));
			tdsUser = this.getResources().getString(R.string.app_tdsUser);

			// Asks the package manager whether any activity handles a google.navigation view
			// intent; the answer goes to the stop times dialog so it can offer navigation only
			// when something can launch it.
			List<ResolveInfo> ri = getPackageManager().queryIntentActivities(
					new Intent(Intent.ACTION_VIEW, Uri
							.parse("google.navigation:ll=40.193117828,-85.387476220")),
					PackageManager.MATCH_DEFAULT_ONLY);
			googleNavigationInstalled = ri.size() > 0;

			// On recreation the route choices and list contents come back from
			// onSaveInstanceState, which keeps buildRouteAndStopOverlays from re-reading route
			// selections from preferences.
			if (savedInstanceState != null) {
				selectedRoutes = savedInstanceState.getIntArray("selectedRoutes");
				routeSelections = savedInstanceState.getBooleanArray("routeSelections");
				routeNames = savedInstanceState.getStringArray("routeNames");
				stopNames = savedInstanceState.getStringArray("stopNames");
			}


			String clientName = mPrefs.getString(getResources().getString(
					R.string.prefs_client_name), null);

			googleMapType = mPrefs.getInt(getResources().getString(
					R.string.prefs_google_map_type), GoogleMap.MAP_TYPE_NORMAL);

			googleCenterLatString = mPrefs.getString(getResources().getString(
					R.string.prefs_google_center_lat), defaultLatString);
			googleCenterLat = Double.valueOf(googleCenterLatString);
			googleCenterLonString = mPrefs.getString(getResources().getString(
					R.string.prefs_google_center_lon), defaultLonString);
			googleCenterLon = Double.valueOf(googleCenterLonString);
			googleZoom = mPrefs.getFloat(getResources().getString(
					R.string.prefs_google_zoom_level), (float) 10);
			googleTilt = mPrefs.getFloat(
					getResources().getString(R.string.prefs_google_tilt),
					(float) 0);
			googleMyLocation = mPrefs.getBoolean(getResources().getString(R.string.prefs_google_my_location), false);

			// No saved client name means no location has been picked yet, so the picker runs and
			// onActivityResult continues the setup.
			if (clientName == null) {
				Intent i = new Intent(OnTimeActivity.this,
						ClientLocationActivity.class);
				i.putExtra("companyId", companyId);
				i.putExtra("tdsUser", tdsUser);
				startActivityForResult(i, CLIENT_LOCATION_ACTIVITY);
			} else {

				// Gets the LayoutInflater from the Activity
				LayoutInflater mInflater = LayoutInflater.from(this);

				// Adds a loading view that onLoadFinished clears when any loader reports back.
				mInflater.inflate(R.layout.loading,
						(ViewGroup) findViewById(R.id.loadingHolder), true);

				// This local value is what the client location loader receives; the field of the
				// same name is only set once the loader returns a ClientLocation.
				Long companyLocationId = mPrefs.getLong(getResources()
						.getString(R.string.prefs_company_location_id), 0L);

				Bundle args = new Bundle();
				args.putString("clientName", clientName);
				args.putString("tdsUser", tdsUser);
				args.putLong("companyLocationId", companyLocationId);

				getLoaderManager().initLoader(CLIENT_LOCATION_LOADER, args,
						OnTimeActivity.this);
			}

			if (mySimpleRoutes != null && mySimpleRoutes.length > 0) {
				buildRouteAndStopOverlays(mySimpleRoutes);
			}
			// The refresh timer starts here and again in onResume whenever onPause or onStop has
			// cleared it.
			if (myTimer == null) {
				myTimer = new Timer();
				checkTimer();
			}

		}
	}

	/**
	 * Colour-burn blend of one 0 to 255 channel, with A the source pixel and B the tint. For A =
	 * 200, B = 100: (255 - 200) << 8 is 14080, divided by 100 gives 140, so the result is 255 -
	 * 140 = 115. A zero tint returns 0 without dividing, and results below zero clamp to 0.
	 */
	private int channelBlendColorBurn(int A, int B) {
		return ((B == 0) ? B : Math.max(0, (255 - ((255 - A) << 8) / B)));
	}

	/**
	 * Linear mix weighted by O in 0..1: O = 1 gives A, O = 0 gives B, O = 0.5 gives the average,
	 * truncated toward zero by the int cast.
	 */
	private int channelBlendAlpha(int A, int B, float O) {
		return (int) (O * A + (1 - O) * B);
	}

	/**
	 * Burns A with the tint B, then mixes the burned value back toward the original A by the
	 * opacity O. With A = 200, B = 100, O = 0.5: burned is 115, and 0.5 * 115 + 0.5 * 200 = 157.5,
	 * truncated to 157.
	 */
	private int channelBlendAlphaF(int A, int B, float O) {
		return channelBlendAlpha(channelBlendColorBurn(A, B), A, O);
	}

	/**
	 * Returns a new ARGB_8888 bitmap whose red, green and blue are tinted toward color through
	 * channelBlendAlphaF, with the tint's own alpha as the blend weight. Each pixel keeps its
	 * original alpha, so transparent parts of the arrow stay transparent, and the input bitmap is
	 * not changed.
	 */
	private Bitmap alterBitmap(Bitmap originalBitmap, int color
			) {
		int height = originalBitmap.getHeight();
		int width = originalBitmap.getWidth();
		int targetRed = Color.red(color);
		int targetGreen = Color.green(color);
		int targetBlue = Color.blue(color);

		float alpha = (float) (Color.alpha(color) / 255.0);

		// Both arrays hold width * height pixels in row-major order, so pixel (x, y) sits at y *
		// width + x.
		int[] rgbInval = new int[width * height];
		int[] rgbOutval = new int[width * height];
		originalBitmap.getPixels(rgbInval, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				int redIn = Color.red(rgbInval[i]);
				int greenIn = Color.green(rgbInval[i]);
				int blueIn = Color.blue(rgbInval[i]);
				int redOut = channelBlendAlphaF(redIn, targetRed, alpha);
				int greenOut = channelBlendAlphaF(greenIn, targetGreen, alpha);
				int blueOut = channelBlendAlphaF(blueIn, targetBlue, alpha);
				rgbOutval[i] = Color.argb(Color.alpha(rgbInval[i]), redOut,
						greenOut, blueOut);
			}
		}

		Bitmap alteredBitmap = Bitmap.createBitmap(rgbOutval, width, height,
				Bitmap.Config.ARGB_8888);

		return alteredBitmap;
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		View view = super.onCreateView(parent, name, context, attrs);
		
		return view;
	}
	
	/**
	 * Lazily fetches the GoogleMap from the fragment tagged "MapFragment" and applies zoom
	 * controls, compass and my-location settings once. Returns null while that fragment has not
	 * been added yet and tries again on the next call, so callers that run before the fragment
	 * exists get null.
	 */
	private GoogleMap getMap() {
		
		if (map == null) {
			
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag(
					"MapFragment");
			if (mapFragment != null) {
				map = mapFragment.getMap();
			    map.setMyLocationEnabled(googleMyLocation);
				UiSettings mapSettings;
				mapSettings = map.getUiSettings();
				mapSettings.setZoomControlsEnabled(true);
				mapSettings.setCompassEnabled(true);
				mapSettings.setMyLocationButtonEnabled(googleMyLocation);
			    // Marker taps go to onMarkerClick, which maps them back to stops or vehicles.
			    map.setOnMarkerClickListener(this);
			}
		}

		return map;
	}
	
	/**
	 * Adds the map fragment only when none is tagged "MapFragment", so repeated calls after a
	 * location change neither replace the map nor lose its overlays. The initial camera comes from
	 * the preference fields loaded in onCreate or reset in onActivityResult.
	 */
	private void buildMainScreenLayout() {
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag(
				"MapFragment");
		if (mapFragment == null) {
			// A map type of -1 skips the saved camera and type, so a fragment with default options
			// is used.
			if (googleMapType != -1) { 
				CameraPosition cameraPosition;
				cameraPosition = new CameraPosition.Builder().target(
	
				new LatLng(googleCenterLat, googleCenterLon)).zoom(googleZoom)
						.tilt(googleTilt).build();
				
				GoogleMapOptions googleMapOptions = new GoogleMapOptions();
				googleMapOptions.camera(cameraPosition);
				googleMapOptions.mapType(googleMapType);
				
				mapFragment = MapFragment.newInstance(googleMapOptions);
			} else {
				mapFragment = new MapFragment();
			}
		
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.fragmentHolder, mapFragment,
					"MapFragment");
			// The commit is applied asynchronously, so getMap can still return null right after
			// this call.
			fragmentTransaction.commit();
		}
	}

	/**
	 * Shows the route checklist only once route names exist; an existing instance is removed in
	 * the same transaction so two lists never stack. The dialog reports back through
	 * onRouteSelectionOKButtonPressed.
	 */
	private void showRoutes() {

		if (getRouteNames() != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager()
					.findFragmentByTag("routeListDialog");
			if (prev != null) {
				ft.remove(prev);
			}



			Bundle args = new Bundle();
			args.putStringArray("routeNames", getRouteNames());
			// The dialog gets the current selection array; the array it returns must have the same
			// length because setRouteSelections compares the two index by index.
			args.putBooleanArray("routeSelections", getRouteSelections());

			RouteListDialogFragment routeListDialogFragment = new RouteListDialogFragment();
			routeListDialogFragment.setArguments(args);
			routeListDialogFragment.show(ft, "routeListDialog");
		}
	}
	
	  /**
	   * Shows the names of visible stops; the chosen position comes back to onStopListStopSelected
	   * as an offset into myGeoLocatedStops, which matches because stopNames was built from that
	   * list in order.
	   */
	  private void showStops() {
		  
		  if (getStopNames() != null) {
		    FragmentTransaction ft = getFragmentManager().beginTransaction();
	
		    MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag(
					"MapFragment");
		    if (mapFragment != null) {
		    	Fragment prev = getFragmentManager().findFragmentByTag("stopListDialog");
		    	if (prev != null) {
		    		ft.remove(prev);
		    	}
	
		    	Bundle args = new Bundle();
				args.putStringArray("stopNames", getStopNames());
	
		    	StopListDialogFragment stopListDialogFragment = new StopListDialogFragment();
		    	stopListDialogFragment.setArguments(args);
		    	stopListDialogFragment.show(ft, "stopListDialog");
		    }
		  }
	  }

	/**
	 * Handles the location picker and Play Services recovery results. A successful pick saves the
	 * client and company location, makes sure the map exists, and starts the route and vehicle
	 * loaders. When a location was already set, the old overlays, vehicles, camera preferences and
	 * loaders are cleared first, so the new routes are framed from scratch and the loaders are
	 * rebuilt with the new ids.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case CLIENT_LOCATION_ACTIVITY:
			if (resultCode == RESULT_OK) { // Activity.RESULT_OK

				SharedPreferences mPrefs = getSharedPreferences(getResources()
						.getString(R.string.prefs_name), Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = mPrefs.edit();

				Long oldClientId = mPrefs.getLong(getResources().getString(
						R.string.prefs_client_location), 0L);

				// The intent extras use the same preference key strings as their names.
				clientId = data.getLongExtra(
						getResources()
								.getString(R.string.prefs_client_location), 0);
				companyLocationId = data.getLongExtra(getResources().getString(
						R.string.prefs_company_location_id), 0);
				String clientName = data.getStringExtra(getResources()
						.getString(R.string.prefs_client_name));

				edit.putLong(getResources().getString(
						R.string.prefs_client_location), clientId);
				edit.putLong(getResources().getString(
						R.string.prefs_company_location_id), companyLocationId);
				edit.putString(
						getResources().getString(R.string.prefs_client_name),
						clientName);

				buildMainScreenLayout();

				// First pick: nothing is drawn yet, so only the preferences need saving.
				if (oldClientId == 0l) {
					edit.commit();
				} else {
					
					removeRouteAndStopOverlays();
					removeVehicles();

					// reset, defaults
					edit.remove(getResources().getString(
							R.string.prefs_google_center_lat));
					edit.remove(getResources().getString(
							R.string.prefs_google_center_lon));
					// Restoring the default center strings is what makes buildRouteAndStopOverlays
					// treat the next route load as a new location and fit the camera to the
					// routes.
					googleCenterLatString = defaultLatString;
					googleCenterLat = Double.valueOf(googleCenterLatString);
					googleCenterLonString = defaultLonString;
					googleCenterLon = Double.valueOf(googleCenterLonString);
					edit.remove(getResources().getString(
							R.string.prefs_google_zoom_level));
					edit.remove(getResources().getString(
							R.string.prefs_google_tilt));
					edit.commit();
					googleZoom = 10;
					googleTilt = 0;

					// initLoader would otherwise reuse the existing loaders, which were built with
					// the previous client and company location ids.
					getLoaderManager().destroyLoader(SIMPLE_ROUTES_DATA_LOADER);
					getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);

				}

				getLoaderManager().initLoader(SIMPLE_ROUTES_DATA_LOADER, null,
						OnTimeActivity.this);
				getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null,
						OnTimeActivity.this);

			} else { // RESULT_CANCELED
				// Cancelling with no location ever saved leaves nothing to show, so the app moves
				// to FinActivity and closes this screen; cancelling a change keeps the current
				// location.
				if (mPrefs.getLong(
						getResources().getString(R.string.prefs_client_location), 0) == 0) {
					startActivity(new Intent(this, FinActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
				}
			}
			break;
		// Reached from showErrorDialog; declining Play Services recovery ends the activity.
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:	
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, "Google Play Services must be installed.",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Adds the location, traffic, satellite and my-location items after inflating the XML menu;
	 * their check marks start from the saved map type and my-location flag. The refresh item is
	 * kept so setRefreshing can swap its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		MenuItem mi;
		
		getMenuInflater().inflate(R.menu.ontime_menu, pMenu);
		pMenu.add(Menu.NONE, MENU_LOCATION, Menu.NONE, R.string.change_location).setIcon(
				android.R.drawable.ic_menu_preferences);
		pMenu.add(Menu.NONE, MENU_TRAFFIC, Menu.NONE, "Traffic").setCheckable(true);
		mi = pMenu.add(Menu.NONE, MENU_SATELLITE, Menu.NONE, "Satellite").setCheckable(true);
		if (googleMapType == GoogleMap.MAP_TYPE_SATELLITE) {	
			mi.setChecked(true);
		}	
		mi = pMenu.add(Menu.NONE, MENU_MY_LOCATION, Menu.NONE, "My Location").setCheckable(true);
		mi.setChecked(googleMyLocation);
		refreshMenuItem = pMenu.findItem(R.id.mail_refresh);

		return true;
	}

	/**
	 * Each checkable item flips its own check mark and applies the new state to the map; satellite
	 * and my-location also write it to preferences so onCreate restores it. Unknown ids return
	 * false so default handling still runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		SharedPreferences.Editor edit;
		
		switch (item.getItemId()) {
		// Traffic is not saved, so it is off again after the activity is recreated.
		case MENU_TRAFFIC: {
			if (item.isChecked()) {
				item.setChecked(false);
				getMap().setTrafficEnabled(false);
			} else {
				item.setChecked(true);
				getMap().setTrafficEnabled(true);
			}

			break;
		}
		case MENU_LOCATION: {
			Intent i = new Intent(this, ClientLocationActivity.class);
			i.putExtra("companyId", companyId);
			i.putExtra("tdsUser", tdsUser);
			startActivityForResult(i, CLIENT_LOCATION_ACTIVITY);
			break;
		}
		case MENU_SATELLITE: {
			edit = mPrefs.edit();
			if (item.isChecked()) {
				googleMapType = GoogleMap.MAP_TYPE_NORMAL;
				item.setChecked(false);
			} else {
				googleMapType = GoogleMap.MAP_TYPE_SATELLITE;
				item.setChecked(true);
			}
			getMap().setMapType(googleMapType);

			edit.putInt(getResources()
					.getString(R.string.prefs_google_map_type), googleMapType);
			edit.commit();
			break;
		}
		case MENU_MY_LOCATION: {
			edit = mPrefs.edit();
			googleMyLocation = !item.isChecked();
			item.setChecked(googleMyLocation);
			getMap().setMyLocationEnabled(googleMyLocation);
			UiSettings mapSettings; 
			mapSettings = getMap().getUiSettings();
			mapSettings.setMyLocationButtonEnabled(googleMyLocation);
			edit.putBoolean(getResources()
					.getString(R.string.prefs_google_my_location), googleMyLocation);
			edit.commit();
			break;
		}
		case R.id.route_menu: {
			showRoutes();
			break;
		}
		case R.id.stop_menu: {
			showStops();
			break;
		}
		// Refresh cancels the pending timer run and fetches vehicles right away.
		case R.id.mail_refresh: {
			refreshVehicles();
			break;
		}
		default: {
			return false;
		}
		}
		return true;
	}

	/**
	 * Name of the stop last shown in the stop times dialog.
	 */
	public String stopName;

	/**
	 * Display names of myGeoLocatedStops in the same order; rebuilt whenever that list changes in
	 * setRouteSelections or buildRouteAndStopOverlays.
	 */
	public String[] stopNames;


	/**
	 * Only the updated array is applied; setRouteSelections compares it against its own
	 * routeSelections field.
	 */
	@Override
	public void onRouteSelectionOKButtonPressed(boolean[] oldRouteSelections, boolean[] updatedRouteSelections) {
		setRouteSelections(updatedRouteSelections);
	}

	@Override
	public void onRouteSelectionCanceled() {
	}

	/**
	 * Opens stop times for the first active route of the stop, using that route's first entry. It
	 * needs at least one active route, which holds for stops in myGeoLocatedStops because
	 * addStopsForRoute adds one before listing a stop.
	 */
	private void commonStopSelectedHandling(int stopOffset,  GeoLocatedStop geoLocatedStop) {

		Integer routeId = geoLocatedStop.getActiveRoutes().get(0);
		List<GeoLocatedNameAndExternalSystemId> glnsList = geoLocatedStop.getGlnsMap().get(routeId);

		showStopTimes(stopOffset, glnsList.get(0));

	}
	
	@Override
	public void onStopListStopSelected(int stopOffset) {
		
		commonStopSelectedHandling(stopOffset, getMyGeoLocatedStops().get(stopOffset));
		
	}

	@Override
	public void onStopListCanceled() {
	}

	/**
	 * Shows a loading view in the fragment area each time the activity starts;
	 * buildRouteAndStopOverlays removes it once routes are drawn.
	 */
	@Override
	public void onStart() {
		super.onStart();

		trackerScreenHit("Home");
		getLayoutInflater().inflate(
				R.layout.loading,
				(ViewGroup) findViewById(R.id.loadingHolderFragment), true);

	}

	/**
	 * Reports a screen view through the tracker held by MyApp.
	 */
	private void trackerScreenHit(String screenName) {
		Tracker t = ((MyApp) this.getApplication())
				.getTracker();
		t.setScreenName(screenName);

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onRouteForStopListRouteSelected(int selectedStopOffset,
			int selectedRouteOffset, String routeName) {
	}

	@Override
	public void onRouteForStopListCanceled() {
	}

	@Override
	public void onRouteStopDirectionSelected(int selectedStopOffset,
			int selectedRouteOffset, int selectedDirectionOffset,
			String routeName, String stopName) {
	}
	
	/**
	 * Starts the forecasting loader for one stop with all of the stop's active route ids; the
	 * result arrives in onLoadFinished and is shown in the stop times dialog. The passed entry
	 * supplies the external stop id. restartLoader gives each request a fresh loader with these
	 * arguments instead of reusing the previous one.
	 */
	public void showStopTimes(int selectedStopOffset, GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId) {

		GeoLocatedStop geoLocatedStop = getMyGeoLocatedStops().get(
				selectedStopOffset);

		List<Integer> routeIds = geoLocatedStop.getActiveRoutes();


		// Gets the LayoutInflater from the Activity
		LayoutInflater mInflater = LayoutInflater.from(this);

		mInflater.inflate(R.layout.loading,
				(ViewGroup) findViewById(R.id.loadingHolder), true);


		Bundle args = new Bundle();
		// The cast needs getActiveRoutes to return an ArrayList; any other List type throws
		// ClassCastException here.
		args.putIntegerArrayList("routeId", (ArrayList<Integer>)routeIds);
		args.putLong("stopId", geoLocatedNameAndExternalSystemId.getExternalSystemId());
		args.putInt("stopOffset", selectedStopOffset);


		getLoaderManager().restartLoader(FORECASTING_UPDATE_REQUEST_LOADER, args, OnTimeActivity.this);

	}
	
	@Override
	public void onRouteStopDirectionCanceled() {
	}

	/**
	 * Builds the loader for each id, reading inputs from args when given and from fields
	 * otherwise. The vehicle and routes loaders take selectedRoutes, clientId and
	 * companyLocationId at creation time, so callers destroy and re-init them whenever those
	 * values change. An unknown id returns null.
	 */
	@Override
	public Loader<Object> onCreateLoader(int loaderID, Bundle args) {

		ExceptionHandlingAsyncLoader loader = null;
		switch (loaderID) {
            case FORECASTING_UPDATE_REQUEST_LOADER: {
                List<Integer> routeId = null;
                Long stopId = null;
                int stopOffset = 0;

                if (args != null) {
                    routeId = args.getIntegerArrayList("routeId");
                    stopId = args.getLong("stopId");
                    stopOffset = args.getInt("stopOffset");
                }

                loader = new ForecastingUpdateRequestInfoAsyncLoader(this,
                        routeId, stopId, stopOffset,
                        tdsUser, companyLocationId);
                break;
            }
            case VEHICLE_POSITION_DATA_LOADER: {
                loader = new VehiclePositionAsyncLoader(this,
                        selectedRoutes,
                        tdsUser, companyLocationId);
                break;
            }
            case STOP_INFO_DATA_LOADER: {
                Integer routeId = null;
                Long stopId = null;
                int routeOffset = 0;
                int stopOffset = 0;
                int glnsOffset = 0;
                String direction = null;

                if (args != null) {
                    // Missing keys read back as 0 or null here, as Bundle getters do.
                    routeId = args.getInt("routeId");
                    stopId = args.getLong("stopId");
                    routeOffset = args.getInt("routeOffset");
                    stopOffset = args.getInt("stopOffset");
                    glnsOffset = args.getInt("glnsOffset");
                    direction = args.getString("direction");
                }
                loader = new SingleStopInfoAsyncLoader(this, routeId,
                        stopId, direction,
                        stopOffset, routeOffset, glnsOffset,
                        tdsUser, companyLocationId);
                break;
            }
            case SIMPLE_ROUTES_DATA_LOADER: {
                loader = new SimpleRoutesDataAsyncLoader(this, tdsUser,
                        companyLocationId, clientId);
            }
            break;
            case CLIENT_LOCATION_LOADER: {
                String clientName = "";
                Long companyLocationId = 0L;
                String tdsUser = "";
                if (args != null) {
                    clientName = args.getString("clientName");
                    companyLocationId = args.getLong("companyLocationId");
                    tdsUser = args.getString("tdsUser");
                }
                loader = new ClientLocationAsyncLoader(
                        this, clientName, companyLocationId, tdsUser);
                break;
            }
		}
		return loader;
	}

	/**
	 * Dispatches on the loader's class. Successful results update map state directly or are packed
	 * into a Bundle for the Handler; errors split into fatal (rethrown), authorization (message 1)
	 * and connection (message 2, carrying enough arguments to retry). The loading overlay is
	 * cleared first whatever the outcome.
	 */
	@Override
	public void onLoadFinished(Loader<Object> loader, Object results) {

		final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);		
		if (viewGroup != null) {
			viewGroup.removeAllViews();
		}

		if (loader instanceof ForecastingUpdateRequestInfoAsyncLoader) {

			ForecastingUpdateRequestInfoAsyncLoader forecastingUpdateRequestInfoAsyncLoader = (ForecastingUpdateRequestInfoAsyncLoader) loader;

			// if there was no problem building the data
			if (forecastingUpdateRequestInfoAsyncLoader.getError() == null) {

				ForecastingUpdateResponse[] forecastingUpdateResponses = new ForecastingUpdateResponse[0];
				if (results != null) {
					forecastingUpdateResponses = (ForecastingUpdateResponse[])results;
				}

				// A response whose schedules hold no entry for the requested stop gets placeholder
				// text, so every route in the dialog shows something; where the stop has an entry
				// for each direction, the first one found is shown, one row a route.
				FormattedStopSchedule[] mySchedules = new FormattedStopSchedule[forecastingUpdateResponses.length];
				String[] routeNames = new String[forecastingUpdateResponses.length];

				int k = 0;
				for (int i = 0; i < forecastingUpdateResponses.length; i++) {

					routeNames[k] = getRouteNameForRouteId(forecastingUpdateResponses[i].getRouteId());
					if (forecastingUpdateResponses[i].getStopSchedules() == null || forecastingUpdateResponses[i].getStopSchedules().length <= 0) {
						FormattedStopSchedule formattedStopSchedule = new FormattedStopSchedule();
						formattedStopSchedule.setFormattedSchedule("No service currently dispatched for this stop");
						mySchedules[k++] = formattedStopSchedule;
					} else {
						boolean found = false;
						for (int j = 0; j < forecastingUpdateResponses[i].getStopSchedules().length && !found; j++) {
							// Schedules are matched to the requested stop by external system id
							// with equals, so both sides must be the same boxed type to match.
							if (forecastingUpdateResponses[i].getStopSchedules()[j].getExternalSystemId().equals(forecastingUpdateRequestInfoAsyncLoader.getStopId())) {
								mySchedules[k++] = forecastingUpdateResponses[i].getStopSchedules()[j];
								found = true;
							}
						}
						if (!found) {
							FormattedStopSchedule formattedStopSchedule = new FormattedStopSchedule();
							formattedStopSchedule.setFormattedSchedule("No service currently dispatched for this stop");
							mySchedules[k++] = formattedStopSchedule;
						}
					}
				}

				MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag(
						"MapFragment");
				if (mapFragment != null) {

					Bundle args = new Bundle();
					args.putStringArray("routeNames", routeNames);
					args.putParcelableArray("stopSchedules", mySchedules);
					args.putBoolean("googleNavigationInstalled", googleNavigationInstalled);


					GeoLocatedStop geoLocatedStop = getMyGeoLocatedStops()
							.get(forecastingUpdateRequestInfoAsyncLoader.getStopOffset());
					stopName = geoLocatedStop.getName();

					args.putString("stopName", stopName);

					args.putInt("stopOffset",
							forecastingUpdateRequestInfoAsyncLoader.getStopOffset());

					// Message 3 opens the stop times dialog from the Handler, after this loader
					// callback has returned, since fragment transactions should not be committed
					// inside onLoadFinished.
					Message message = new Message();
					message.what = 3;
					message.setData(args);
					handler.sendMessage(message);


				}
			}
		} else if (loader instanceof SingleStopInfoAsyncLoader) {

			SingleStopInfoAsyncLoader singleStopInfoAsyncLoader = (SingleStopInfoAsyncLoader) loader;

			// if there was no problem building the data
			if (singleStopInfoAsyncLoader.getError() == null) {

				Integer routeId = singleStopInfoAsyncLoader.getRouteId();
				int routeOffset = singleStopInfoAsyncLoader.getRouteOffset();
				int stopOffset = singleStopInfoAsyncLoader.getStopOffset();
				int glnsOffset = singleStopInfoAsyncLoader.getGlnsOffset();
				String direction = singleStopInfoAsyncLoader.getDirection();

				FormattedStopSchedule[] formattedStopSchedules = null;
				if (results != null) {
					formattedStopSchedules = (FormattedStopSchedule[])results;
				}

				MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag(
						"MapFragment");
				if (mapFragment != null) {

					if (formattedStopSchedules != null) {
						FormattedStopSchedule formattedStopSchedule = null;
						// Takes the first schedule whose direction equals the requested one; each
						// entry must have a non-null direction.
						for (int i = 0; i < formattedStopSchedules.length && formattedStopSchedule == null; i++) {
							if (formattedStopSchedules[i].getDirection().equals(direction)) {
								formattedStopSchedule = formattedStopSchedules[i];
							}
						}
						
						if (formattedStopSchedule != null) {
						
							Date now = new Date();
							Map<String, GeoLocatedNameAndExternalSystemId> glnesMap = getGlnesMap();
							// The fetched schedule is copied onto the shared entry so later
							// dialogs for the same stop can reuse it; nothing is copied when the
							// key has no entry.
							GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId = glnesMap.get(routeId + "|"+formattedStopSchedule.getExternalSystemId() + "|" + direction);
							if (geoLocatedNameAndExternalSystemId != null) {
								geoLocatedNameAndExternalSystemId.setFormattedSchedule(formattedStopSchedule.getFormattedSchedule());
								geoLocatedNameAndExternalSystemId.setFormattedNextStopTime(formattedStopSchedule.getFormattedNextStopTime());
								geoLocatedNameAndExternalSystemId.setNextStopTime(formattedStopSchedule.getNextStopTime());
								geoLocatedNameAndExternalSystemId.setLastUpdate(now);
							}
						}
					}
		
					GeoLocatedStop geoLocatedStop = getMyGeoLocatedStops()
							.get(stopOffset);
					String stopName = geoLocatedStop.getName();
					
					List<GeoLocatedNameAndExternalSystemId> glnsList = geoLocatedStop.getGlnsMap().get(routeId);
					GeoLocatedNameAndExternalSystemId geoLocatedNameAndExternalSystemId = glnsList.get(glnsOffset);
					
					// Fallback text so the dialog never shows an empty schedule.
					if (geoLocatedNameAndExternalSystemId.getFormattedSchedule() == null) {
						geoLocatedNameAndExternalSystemId.setFormattedSchedule("No service currently dispatched for this stop");						
					}
					
					Bundle args = new Bundle();
					
					args.putString("routeName", getRouteNameForRouteId(routeId));
					args.putString("stopName", stopName);
					args.putString("direction", geoLocatedNameAndExternalSystemId.getDirection());
					args.putString("departureTimes", geoLocatedNameAndExternalSystemId.getFormattedSchedule());
					args.putString("nextDepartureTime", geoLocatedNameAndExternalSystemId.getFormattedNextStopTime());
					// Sent only when a next time is known, so receivers must treat this key as
					// optional.
					if (geoLocatedNameAndExternalSystemId.getNextStopTime() != null) {
						args.putLong("nextDepartureEpoch", geoLocatedNameAndExternalSystemId.getNextStopTime().getTime());
					}
					args.putInt("stopOffset",stopOffset);
					args.putInt("routeOffset",routeOffset);
					args.putInt("glnsOffset",glnsOffset);
					args.putBoolean("googleNavigationInstalled", googleNavigationInstalled);

					Message message = new Message();
					message.what = 3;
					message.setData(args);
					handler.sendMessage(message);

					
				}
			} else {
				if (singleStopInfoAsyncLoader.hasFatalException()) {
					throw new RuntimeException(singleStopInfoAsyncLoader.getError());
				} else if (singleStopInfoAsyncLoader.hasAuthorizationException()) {
					handler.sendEmptyMessage(1);
				} else  {

					// Carries everything needed to rebuild the same stop request, plus the loader
					// id, so onServerConnectionFailureTryAgainSelected can restart it unchanged.
					Bundle args = new Bundle();
					args.putInt("routeId", singleStopInfoAsyncLoader.getRouteId());
					args.putLong("stopId", singleStopInfoAsyncLoader.getStopId());
					args.putInt("stopOffset", singleStopInfoAsyncLoader.getStopOffset());
					args.putInt("routeOffset",singleStopInfoAsyncLoader.getRouteOffset());
					args.putInt("glnsOffset",singleStopInfoAsyncLoader.getGlnsOffset());
					args.putString("direction",singleStopInfoAsyncLoader.getDirection());
					args.putInt("loader",STOP_INFO_DATA_LOADER);

					Message message = new Message();
					message.what = 2;
					message.setData(args);
					handler.sendMessage(message);
					
				}

			}

		} else if (loader instanceof ClientLocationAsyncLoader) {

			ClientLocationAsyncLoader clientLocationAsyncLoader = (ClientLocationAsyncLoader) loader;

			// if there was no problem building the data
			if (clientLocationAsyncLoader.getError() == null) {

				// A null result means the saved client name did not resolve to a location, so the
				// picker is shown again.
				if (results != null) {
					ClientLocation clientLocation = (ClientLocation)results;

					// These are the values the route and vehicle loaders need; message 4 then
					// rebuilds the layout and starts those loaders.
					clientId = clientLocation.getClientID();
					companyLocationId = clientLocation.getCompanyLocationId();

					Message message = new Message();
					message.what = 4;
					handler.sendMessage(message);

				} else {
					// no client location information so
					// prompt the user to pick one

					Intent i = new Intent(OnTimeActivity.this,
							ClientLocationActivity.class);
					i.putExtra("companyId", companyId);
					i.putExtra("tdsUser", tdsUser);
					startActivityForResult(i, CLIENT_LOCATION_ACTIVITY);
				}

			} else {
				if (clientLocationAsyncLoader.hasFatalException()) {
					throw new RuntimeException(clientLocationAsyncLoader.getError());
				} else if (clientLocationAsyncLoader.hasAuthorizationException()) {
					handler.sendEmptyMessage(1);
				} else  {

					Bundle args = new Bundle();
					args.putString("clientName", clientLocationAsyncLoader.getClientName());
					args.putInt("loader",CLIENT_LOCATION_LOADER);

					Message message = new Message();
					message.what = 2;
					message.setData(args);
					handler.sendMessage(message);

				} 
			}

		} else {

			// The remaining loaders are the route and vehicle loaders, which share the error
			// accessors of ExceptionHandlingAsyncLoader.
			ExceptionHandlingAsyncLoader exceptionHandlingAsyncLoader  = (ExceptionHandlingAsyncLoader) loader;
			// if there was no problem building the data
			if (exceptionHandlingAsyncLoader.getError() == null) {
				if (loader instanceof  SimpleRoutesDataAsyncLoader) {		

					// clean up old routes and stops, if anything there
					if (mySimpleRoutes != null) {

						// A reload replaces everything drawn for the previous routes: polylines
						// and stop markers leave the map and the per-route state is reset, so
						// buildRouteAndStopOverlays re-reads selections from preferences.
						if (routeOverlays != null) {
							for (int i = 0; i < routeOverlays.length; i++) {
								for (int j = 0; j < routeOverlays[i].length; j++) {
									routeOverlays[i][j].remove();
								}
							}
						}
						routeOverlays = null;

						if (myGeoLocatedStops != null) {
							Iterator<GeoLocatedStop> iterator = myGeoLocatedStops.iterator();
							while (iterator.hasNext()) {
								GeoLocatedStop gls = iterator.next();
								if (gls.getMarker() != null) {
									gls.getMarker().remove();
								}
							}
						} 
						myGeoLocatedStops =  new  ArrayList<>();
						mySimpleRoutes = null;
						routeSelections = null;
						stops =  new HashMap<>();
						glnesMap = new HashMap<>();

					}

					// Assigned before building because buildRouteAndStopOverlays, addStopsForRoute
					// and removeStopsForRoute read mySimpleRoutes by route offset.
					mySimpleRoutes = (SimpleRoute[]) results;	
					buildRouteAndStopOverlays(mySimpleRoutes
							);

				} else if (loader instanceof VehiclePositionAsyncLoader) {
					// Each vehicle result also ends the refresh indicator that timerMethod turned
					// on.
					setVehicles((VehicleOnRoute[]) results);
					setRefreshing(false);					
				}
			} else {

				if (loader instanceof  SimpleRoutesDataAsyncLoader) {	

					if (exceptionHandlingAsyncLoader.hasFatalException()) {
						throw new RuntimeException(exceptionHandlingAsyncLoader.getError());
					} else if (exceptionHandlingAsyncLoader.hasAuthorizationException()) {
						handler.sendEmptyMessage(1);
					} else  {
						// Other route loading errors show the server connection failure dialog
						// with an empty argument Bundle.
						handler.sendEmptyMessage(2);						
					}
				} else if (loader instanceof VehiclePositionAsyncLoader) {
					// A failed vehicle refresh only clears the indicator; the next timer run tries
					// again.
					setRefreshing(false);
				}
			}
		}
	}

	/**
	 * Reached through message 4 once the client location resolves: ensures the map fragment exists
	 * and starts route and vehicle loading. initLoader reuses loaders that already exist, so this
	 * does not refetch when they are still alive.
	 */
	private void rebuildScreenLayout() {

		buildMainScreenLayout();

		getLoaderManager().initLoader(SIMPLE_ROUTES_DATA_LOADER, null,
				OnTimeActivity.this);
		getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null,
				OnTimeActivity.this);

	}
	
	/**
	 * Resetting the vehicle loader hides every vehicle marker by passing an empty update; the
	 * markers stay in myVehicles.
	 */
	@Override
	public void onLoaderReset(Loader<Object> loader) {
		if (loader instanceof VehiclePositionAsyncLoader) {
			setVehicles(new VehicleOnRoute[0]);
		}
	}

	/**
	 * Runs dialog and layout work on the main thread after the loader callback has returned.
	 * Codes: 1 authentication failure dialog, 2 server connection failure dialog with the
	 * message's Bundle as arguments, 3 stop times dialog, 4 rebuildScreenLayout. The failure
	 * dialogs are added only when none with the same tag is present, so repeated errors do not
	 * stack them.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				AuthenticationFailureFragment authenticationFailureFragment = (AuthenticationFailureFragment) getFragmentManager().findFragmentByTag("authenticationFailureFragment");
				if (authenticationFailureFragment == null) {
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					new AuthenticationFailureFragment().show(fragmentTransaction, "authenticationFailureFragment");
				}
			} else if (msg.what == 2) {
				ServerConnectionFailureDialogFragment serverConnectionFailureFragment = (ServerConnectionFailureDialogFragment)getFragmentManager().findFragmentByTag("serverConnectionFailureFragment");
				if (serverConnectionFailureFragment == null) {
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					serverConnectionFailureFragment = new ServerConnectionFailureDialogFragment();
					serverConnectionFailureFragment.setArguments(msg.getData());
					serverConnectionFailureFragment.show(fragmentTransaction, "serverConnectionFailureFragment");
				}
			} else if (msg.what == 3) {

				FragmentTransaction ft = getFragmentManager().beginTransaction();

				StopTimesDialogFragment stopTimesDialogFragment = new StopTimesDialogFragment();
				stopTimesDialogFragment.setArguments(msg.getData());
				stopTimesDialogFragment.show(ft, "stopTimesDialogFragment");

			} else if (msg.what == 4) {
				rebuildScreenLayout();								
			}
		}
	};

	/**
	 * Shows the loading view again and restarts the failed loader with the arguments the failure
	 * message carried; any "loader" value other than STOP_INFO_DATA_LOADER restarts the client
	 * location loader with the user, company location and client name that the first load had,
	 * and drops the failed routes loader so that the retried location loads its routes afresh.
	 */
	@Override
	public void onServerConnectionFailureTryAgainSelected(Bundle args) {
		// Gets the LayoutInflater from the Activity
		LayoutInflater mInflater = LayoutInflater.from(this);
		mInflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);
		if (args.getInt("loader") == STOP_INFO_DATA_LOADER) {
			getLoaderManager().restartLoader(STOP_INFO_DATA_LOADER, args, OnTimeActivity.this);
		} else {
			args.putString("clientName", mPrefs.getString(getResources().getString(R.string.prefs_client_name), null));
			args.putString("tdsUser", tdsUser);
			args.putLong("companyLocationId", mPrefs.getLong(getResources().getString(R.string.prefs_company_location_id), 0L));
			getLoaderManager().destroyLoader(SIMPLE_ROUTES_DATA_LOADER);
			getLoaderManager().restartLoader(CLIENT_LOCATION_LOADER, args, OnTimeActivity.this);
		}
	}

	/**
	 * Authentication failures end the session by moving to FinActivity and closing this screen.
	 */
	@Override
	public void onAuthenticationFailureOKSelected() {

		startActivity(new Intent(this, FinActivity.class)
		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();

	}

	/**
	 * Passes the stop offset on so onDirectionsListenerTypeSelected can look up the same stop.
	 */
	@Override
	public void onStopTimesNavigationSelected(int stopOffset) {

		Bundle args = new Bundle();
		args.putInt("stopOffset", stopOffset);
		FragmentTransaction ft = getFragmentManager()
				.beginTransaction();

		WalkingOrDrivingDirectionsListDialogFragment walkingOrDrivingDirectionsListDialogFragment = new WalkingOrDrivingDirectionsListDialogFragment();
		walkingOrDrivingDirectionsListDialogFragment.setArguments(args);
		walkingOrDrivingDirectionsListDialogFragment.show(ft, "directionsListDialogFragment");
	}

	@Override
	public void onStopTimesCanceled() {
	}

	@Override
	public void onVehicleInfoCanceled() {
	}

	/**
	 * Opens the vehicle dialog with the vehicle's asset name, route and next stop as already
	 * merged by setVehicles.
	 */
	public void onVehicleClicked(int stopOffset, MapDisplayVehicle mapDisplayVehicle) {

			Bundle args = new Bundle();

			args.putString("assetName", mapDisplayVehicle.getAssetName());
			args.putString("routeName", mapDisplayVehicle.getRouteName());
			args.putString("nextStopName", mapDisplayVehicle.getNextStopName());
			args.putString("nextStopTime", mapDisplayVehicle.getNextStopTime());

			FragmentTransaction ft = getFragmentManager()
					.beginTransaction();

			VehicleInfoDialogFragment vehicleInfoDialogFragment = new VehicleInfoDialogFragment();
			vehicleInfoDialogFragment.setArguments(args);
			vehicleInfoDialogFragment.show(ft, "vehicleInfoDialogFragment");
	}
	/**
	 * Called from onMarkerClick with the stop's position in myGeoLocatedStops.
	 */
	public void onStopClicked(int stopOffset, GeoLocatedStop geoLocatedStop) {

		commonStopSelectedHandling(stopOffset, geoLocatedStop);

	}

	/**
	 * A failed stop lookup only closes the dialog; any other failure leaves the screen without
	 * usable data, so it exits.
	 */
	@Override
	public void onServerConnectionFailureCancelSelected(int loader) {
		if (loader != STOP_INFO_DATA_LOADER) {
			startActivity(new Intent(this, FinActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		}
	}

	/**
	 * Launches navigation to the stop at stopOffset in myGeoLocatedStops. Offset 0 adds the
	 * walking mode to the URI; other choices leave the mode out.
	 */
	@Override
	public void onDirectionsListenerTypeSelected(int stopOffset,
			int selectionOffset) {
		
		GeoLocatedStop geoLocatedStop = getMyGeoLocatedStops().get(
				stopOffset);

		String uri = "google.navigation:ll=" + geoLocatedStop.getLat() + "," + geoLocatedStop.getLon();

		if (selectionOffset == 0) {
			uri += "&mode=w";
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(uri));
		startActivity(intent);
		

	}

	@Override
	public void onDirectionsListenerSelectionCanceled() {

	}
	
	public String[] getRouteNames() {
		return routeNames;
	}

	public void setRouteNames(String[] routeNames) {
		this.routeNames = routeNames;
	}
	
	public int[] getSelectedRoutes() {
		return selectedRoutes;
	}

	public void setSelectedRoutes(int[] selectedRoutes) {
		this.selectedRoutes = selectedRoutes;
	}

	public String[] getStopNames() {
		return stopNames;
	}
	
	public List<GeoLocatedStop> getMyGeoLocatedStops() {
		return myGeoLocatedStops;
	}

	/**
	 * Linear search over the loaded routes that returns null when no route has this id;
	 * mySimpleRoutes must already be loaded.
	 */
	public String getRouteNameForRouteId(Integer routeId) {
		String routeName = null;
		for (int i = 0; i < mySimpleRoutes.length && routeName == null; i++) {
			if (mySimpleRoutes[i].getRouteId().equals(routeId)) {
				routeName = mySimpleRoutes[i].getName();
			}
		}
		return routeName;
	}

	public Map<String, GeoLocatedNameAndExternalSystemId> getGlnesMap() {
		return glnesMap;
	}
	
	/**
	 * Applies a new route checklist. Routes whose flag changed have their polylines and stops
	 * shown or hidden and the flag saved under "Route_" plus the id; every selected route, changed
	 * or not, contributes its id and bounding box. The camera is fitted to the union of selected
	 * boxes with 200 px padding, stopNames is rebuilt, and the vehicle loader is recreated to
	 * fetch only the selected routes. newRouteSelections must match routeSelections and
	 * mySimpleRoutes in length.
	 */
	public void  setRouteSelections(boolean[] newRouteSelections) {

		double minLat = Double.POSITIVE_INFINITY;
		double minLon = Double.POSITIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;
		double maxLon = Double.NEGATIVE_INFINITY;

		// Hides all vehicle markers until the recreated loader reports positions for the new
		// routes.
		setVehicles(new VehicleOnRoute[0]);

		// The current camera is saved first so it is kept even when no route is selected and the
		// camera stays where it is.
		SharedPreferences.Editor edit = mPrefs.edit();

		edit.putInt(getResources()
				.getString(R.string.prefs_google_map_type), getMap().getMapType());
		edit.putString(getResources()
				.getString(R.string.prefs_google_center_lat), Double
				.toString(getMap().getCameraPosition().target.latitude));
		edit.putString(getResources()
				.getString(R.string.prefs_google_center_lon), Double
				.toString(getMap().getCameraPosition().target.longitude));
		edit.putFloat(getResources()
				.getString(R.string.prefs_google_zoom_level),
				getMap().getCameraPosition().zoom);
		edit.putFloat(
				getResources().getString(R.string.prefs_google_tilt),
				getMap().getCameraPosition().tilt);	

		List<Integer> selectedRoutesList = new ArrayList<>();

		// Example: old {true, false}, new {true, true}: route 0 is unchanged but still counted,
		// route 1 is shown with its stops, both ids go into selectedRoutes and the camera covers
		// both boxes.
		for (int i =0; i < newRouteSelections.length; i++) {
			if (newRouteSelections[i] != routeSelections[i]) {
				if (newRouteSelections[i] == true) {
					for (int j = 0; j < routeOverlays[i].length; j++) {
						routeOverlays[i][j].setVisible(true);
					}
					addStopsForRoute(i);
					selectedRoutesList.add(mySimpleRoutes[i].getRouteId());
					edit.putBoolean("Route_"
							+ mySimpleRoutes[i].getRouteId().toString(),
							true);

					if (mySimpleRoutes[i].getMinLat() < minLat) {
						minLat = mySimpleRoutes[i].getMinLat();
					}
					if (mySimpleRoutes[i].getMinLon() < minLon) {
						minLon = mySimpleRoutes[i].getMinLon();
					}
					if (mySimpleRoutes[i].getMaxLat() > maxLat) {
						maxLat = mySimpleRoutes[i].getMaxLat();
					}
					if (mySimpleRoutes[i].getMaxLon() > maxLon) {
						maxLon = mySimpleRoutes[i].getMaxLon();
					}
				} else {
					for (int j = 0; j < routeOverlays[i].length; j++) {
						routeOverlays[i][j].setVisible(false);
					}
					removeStopsForRoute(i);
					edit.putBoolean("Route_"
							+ mySimpleRoutes[i].getRouteId().toString(),
							false);
					selectedRoutesList.remove(mySimpleRoutes[i].getRouteId());


				}
			} else {
				if (newRouteSelections[i] == true) {
					if (mySimpleRoutes[i].getMinLat() < minLat) {
						minLat = mySimpleRoutes[i].getMinLat();
					}
					if (mySimpleRoutes[i].getMinLon() < minLon) {
						minLon = mySimpleRoutes[i].getMinLon();
					}
					if (mySimpleRoutes[i].getMaxLat() > maxLat) {
						maxLat = mySimpleRoutes[i].getMaxLat();
					}
					if (mySimpleRoutes[i].getMaxLon() > maxLon) {
						maxLon = mySimpleRoutes[i].getMaxLon();
					}
					selectedRoutesList.add(mySimpleRoutes[i].getRouteId());
				}
			}
		}

		selectedRoutes = new int[selectedRoutesList.size()];
		int offset = 0;
		Iterator<Integer> iterator = selectedRoutesList.iterator();
		while (iterator.hasNext()) {
			selectedRoutes[offset++] = iterator.next();
		}

		List<String> stopNameList = new  ArrayList<>();
		Iterator<GeoLocatedStop> geoIterator = myGeoLocatedStops.iterator();
		while (geoIterator.hasNext()) {
			stopNameList.add(geoIterator.next().getName());
		}
		stopNames = stopNameList.toArray(new String[stopNameList.size()]);

		// With nothing selected the bounds would still be infinite, so the camera is left alone.
		if (selectedRoutesList.size() > 0) {
			LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));		
			getMap().moveCamera(
					CameraUpdateFactory.newLatLngBounds(bounds, 200));
		}

		edit.commit();

		// Stored after the loop because the loop compares against the previous array.
		this.routeSelections = newRouteSelections;

	    // Destroying first is needed because initLoader would otherwise keep the loader built with
	    // the old selectedRoutes array.
	    getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
		getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null,
				OnTimeActivity.this);

	}

	public boolean[] getRouteSelections() {
		return routeSelections;
	}

	/**
	 * Replaces the timer and clears lastTimerRun, which makes checkTimer schedule a run after 100
	 * ms.
	 */
	public void refreshVehicles() {
		if (myTimer != null) {
			myTimer.cancel();
		}
		if (myTimer != null) {
			myTimer.purge();
		}
		myTimer = new Timer();
		lastTimerRun = 0;
		checkTimer();
	}

	/**
	 * Schedules one timer run, which reschedules itself through timerMethod, so only one task is
	 * pending at a time. If more than 15 s passed since the last run it fires after 100 ms,
	 * otherwise after the rest of the 15 s but never under 500 ms. Example: last run 10 s ago
	 * gives 5000 ms; 14.8 s ago gives 200 ms, raised to 500. The task runs on the timer thread, so
	 * it posts timerMethod to the UI thread where loaders and views may be touched.
	 */
	private void checkTimer() {
		long nowMillis = System.currentTimeMillis();
		if ((nowMillis - lastTimerRun) > (15 * 1000)) {
			myTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					runOnUiThread(new Runnable() {

						public void run() {
							timerMethod();
						}
					});
				}
			}, 100);
		} else {
			long delayMillis = (15 * 1000)
					- (nowMillis - lastTimerRun);
			if (delayMillis < 500) {
				delayMillis = 500;
			}
			myTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					runOnUiThread(new Runnable() {

						public void run() {
							timerMethod();
						}
					});
				}
			}, delayMillis);
		}
	}

	/**
	 * Forces the vehicle loader to fetch again and schedules the next run. A null timer means
	 * onPause or onStop stopped refreshing, so the chain ends here without rescheduling.
	 */
	private void timerMethod() {

		if (myTimer != null) {

			lastTimerRun = (new Date()).getTime();
			setRefreshing(true);

			Loader<Object> loader = getLoaderManager().getLoader(VEHICLE_POSITION_DATA_LOADER);
			if (loader != null) {
				loader.forceLoad();
			}

			checkTimer();
		}
	}

	/**
	 * Swaps the refresh item's action view for a progress layout while loading and back when done;
	 * does nothing before the options menu exists.
	 */
	private void setRefreshing(boolean refreshing) {
		if (refreshMenuItem != null)
		{
			if (refreshing) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View abprogress = inflater.inflate(R.layout.actionbar_refresh_progress,
						null);
				refreshMenuItem.setActionView(abprogress);
			}  else {
				refreshMenuItem.setActionView(null);
			}
		}
	}

	/**
	 * Removes every route polyline and every stop marker in stops from the map and empties stops;
	 * called before another client location's routes are loaded.
	 */
	private void removeRouteAndStopOverlays() {

		if (routeOverlays != null) {
			for (int i = 0; i < routeOverlays.length; i++) {
				for (int j = 0; j < routeOverlays[i].length; j++) {
					routeOverlays[i][j].remove();
				}
			}
			routeOverlays = null;
		}

		if (stops != null) {
			Iterator<GeoLocatedStop> iterator = stops.values().iterator();
			while (iterator.hasNext()) {
				iterator.next().getMarker().remove();
			}

			stops = new  HashMap<>();
		}
	}

	/**
	 * Removes both markers of every vehicle from the map and forgets the vehicles, so the next
	 * update creates fresh markers.
	 */
	private void removeVehicles() {


		if (myVehicles != null) {
			Iterator<MapDisplayVehicle> iterator = myVehicles.iterator();
			while (iterator.hasNext()) {
				MapDisplayVehicle mdv = iterator.next();
					mdv.getDownMarker().remove();
					mdv.getUpMarker().remove();
			}

			myVehicles =  new  ArrayList<>();
		}


	}

	/**
	 * Creates polylines and hidden stop markers for every route and tints the direction arrows per
	 * route, then shows the selected routes with their stops and records their ids. Stops shared
	 * by routes get a single marker. The camera is fitted to the selected routes only when the
	 * saved center is still the default, and the vehicle loader is recreated at the end so it uses
	 * the new selectedRoutes. mySimpleRoutes must already hold simpleRoutes because it is read by
	 * offset.
	 */
	private void buildRouteAndStopOverlays(SimpleRoute[] simpleRoutes) {

		double minLat = Double.POSITIVE_INFINITY;
		double minLon = Double.POSITIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;
		double maxLon = Double.NEGATIVE_INFINITY;

		boolean initSelections = false;
		List<Integer> selectedRoutesList = new  ArrayList<>();
		List<String> stopNameList = new  ArrayList<>();

		// On first build, selections and names are sized to the routes; after a restore they are
		// kept as saved, and the loop runs over their length.
		if (this.routeSelections == null) {
			this.routeSelections = new boolean[simpleRoutes.length];
			this.routeNames = new String[simpleRoutes.length];	
			initSelections = true;
		}

		routeOverlays = new  Polyline[simpleRoutes.length][];
		for (int i = 0; i < this.routeSelections.length; i++) {

			SimpleRoute simpleRoute = simpleRoutes[i];
			if (initSelections) {
				// Routes default to shown when no preference has been saved for their id.
				this.routeSelections[i] = mPrefs.getBoolean("Route_" + simpleRoute.getRouteId().toString(), true);
				if (simpleRoute.getRouteNumber() != null) {
					this.routeNames[i] = simpleRoute.getRouteNumber() + " - " + simpleRoute.getName();
				} else {
					this.routeNames[i] = simpleRoute.getName();
				}
			}

			int numberOfLinks = simpleRoute.getLinks().length;
			int color;
			// A route with its own colour uses it as full ARGB; otherwise ColorPicker picks a
			// colour from the route index and the route count.
			if (simpleRoute.getRed() != null) {
				color = Color.argb(
						simpleRoute.getAlpha(), simpleRoute.getRed(), simpleRoute.getGreen(), simpleRoute.getBlue());
			} else {
				color = ColorPicker.getColor(i, this.routeSelections.length);
			}

			// Per-route arrows let vehicles on different routes be told apart;
			// setMarkersOnMapDisplayVehicle reads them from the route.
			simpleRoute.setDirectionDown(alterBitmap(
					DIRECTION_DOWN, color
					));
			simpleRoute.setDirectionUp(alterBitmap(
					DIRECTION_UP, color 
					));

		    routeOverlays[i] = new Polyline[numberOfLinks];
		    for (int j = 0; j < numberOfLinks; j++){

		    	PolylineOptions rectOptions = new PolylineOptions();
		    	rectOptions.color(color);
		    	rectOptions.width(15);
				// link coordinates are stored as consecutive lat/lon pairs
				for (int k = 0; k < simpleRoute.getLinks()[j].length; k += 2) {
					rectOptions.add(new LatLng(simpleRoute.getLinks()[j][k], simpleRoute.getLinks()[j][k + 1]));
				}

		    	// Polylines start visible; the selection step below hides those of unselected
		    	// routes.
		    	routeOverlays[i][j] = getMap().addPolyline(rectOptions);
		    }
		    
		    for (SimpleRouteStop simpleRouteStop : simpleRoute.getStops()) {

				GeoLocatedNameAndExternalSystemId gln = new GeoLocatedNameAndExternalSystemId();
				
				gln.setExternalSystemId(simpleRouteStop.getExternalSystemId());
				gln.setName(simpleRouteStop.getName());
				
				// A direction of "ANY" is left unset, so such entries carry a null direction.
				if (simpleRouteStop.getDirection() != null && !simpleRouteStop.getDirection().equals("ANY")) {
				    gln.setDirection(simpleRouteStop.getDirection());
				}
				
				double inLat = simpleRouteStop.getLat();
				double inLon = simpleRouteStop.getLon();

				// Key example: route 7, stop id 123, no direction gives "7|123|null", since
				// concatenating a null writes "null".
				glnesMap.put(simpleRoute.getRouteId() + "|" + gln.getExternalSystemId() + "|" + gln.getDirection(), gln);

				String searchKey = GeoLocatedStop.getKey(gln.getName(), inLat, inLon);
				GeoLocatedStop geoLocatedStop = stops.get(searchKey);

				// The first route to reach a stop creates its marker, hidden until
				// addStopsForRoute shows it; later routes reuse the same stop.
				if (geoLocatedStop == null) {
					geoLocatedStop = new GeoLocatedStop();
					
					
					geoLocatedStop.setLat(inLat);
					geoLocatedStop.setLon(inLon);

					geoLocatedStop.setName(gln.getName());

					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.title(gln.getName());
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(STOP_BITMAP));
					markerOptions.position(new LatLng(inLat, inLon));
					markerOptions.visible(false);
					markerOptions.flat(false);

					geoLocatedStop.setMarker(getMap().addMarker(markerOptions));
					geoLocatedStop.setmLocation(new LatLng(inLat, inLon));
					geoLocatedStop.setScreenCoords(new Point());
					
					synchronized (stops) {
						stops.put(searchKey, geoLocatedStop);
					}
				}
				gln.setGeoLocatedStop(geoLocatedStop);
				// Only the first entry for each route is recorded on a stop; later entries of the
				// same route at the same stop still reach glnesMap but not the stop's per-route
				// list.
				if (!geoLocatedStop.getRoutes().contains(simpleRoute.getRouteId())) {

					geoLocatedStop.getRoutes().add(simpleRoute.getRouteId());
					List<GeoLocatedNameAndExternalSystemId> glnsList = new  ArrayList<>();
					geoLocatedStop.getGlnsMap().put(simpleRoute.getRouteId(), glnsList);
					glnsList.add(gln);

				} 
			}

			// Stops are shown through addStopsForRoute so a stop shared with another selected
			// route is listed once.
			if (routeSelections[i]) {
				for (int j = 0; j < routeOverlays[i].length; j++) {
					routeOverlays[i][j].setVisible(true);
				}
				addStopsForRoute(i);
				selectedRoutesList.add(mySimpleRoutes[i].getRouteId());
				if (mySimpleRoutes[i].getMinLat() < minLat) {
					minLat = mySimpleRoutes[i].getMinLat();
				}
				if (mySimpleRoutes[i].getMinLon() < minLon) {
					minLon = mySimpleRoutes[i].getMinLon();
				}
				if (mySimpleRoutes[i].getMaxLat() > maxLat) {
					maxLat = mySimpleRoutes[i].getMaxLat();
				}
				if (mySimpleRoutes[i].getMaxLon() > maxLon) {
					maxLon = mySimpleRoutes[i].getMaxLon();
				}

			} else {
				for (int j = 0; j < routeOverlays[i].length; j++) {
					routeOverlays[i][j].setVisible(false);
				}
				removeStopsForRoute(i);
				selectedRoutesList.remove(mySimpleRoutes[i].getRouteId());
			}
		}

		selectedRoutes = new int[selectedRoutesList.size()];
		int offset = 0;
		Iterator<Integer> iterator = selectedRoutesList.iterator();
		while (iterator.hasNext()) {
			selectedRoutes[offset++] = iterator.next();
		}

		// this is a new location
		if (googleCenterLatString.equals(defaultLatString) &&
				googleCenterLonString.equals(defaultLonString) &&
				minLat < Double.POSITIVE_INFINITY) {		

	    	// The 200 px padding keeps the outer route edges away from the screen border.
	    	LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));		
			getMap().moveCamera(
					CameraUpdateFactory.newLatLngBounds(bounds, 200));
		}

		Iterator<GeoLocatedStop> geoIterator = myGeoLocatedStops.iterator();
		while (geoIterator.hasNext()) {
			stopNameList.add(geoIterator.next().getName());
		}
		stopNames = stopNameList.toArray(new String[stopNameList.size()]);

		// Removes the loading view that onStart added.
		final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolderFragment);
		if (viewGroup != null) {
			viewGroup.removeAllViews();
		}
		// Recreated rather than reused so the vehicle loader picks up the selectedRoutes array
		// built above.
		Loader<Object> loader = getLoaderManager().getLoader(VEHICLE_POSITION_DATA_LOADER);
		if (loader != null) {
			getLoaderManager().destroyLoader(VEHICLE_POSITION_DATA_LOADER);
		}
		getLoaderManager().initLoader(VEHICLE_POSITION_DATA_LOADER, null,
				OnTimeActivity.this);
	}

	/**
	 * Merges a position update into myVehicles. Known vehicles are matched by vehicle id, get
	 * their details and snippets updated, and are animated when position or course changed; new
	 * vehicles get two markers. Each previously known vehicle then has its current-direction
	 * marker shown if it was in this update and hidden if not. New vehicles are appended last so
	 * the flags still line up with the old list positions.
	 */
	public synchronized void setVehicles(VehicleOnRoute[] inVehicles) {

		List<MapDisplayVehicle> addedVehicles = new  ArrayList<>();
		// One flag per vehicle known before this update, in list order; j tracks the position
		// while searching.
		List<Boolean> updatedVehicles = new  ArrayList<>(myVehicles.size());

		for (int i =0; i < myVehicles.size(); i++) {
			updatedVehicles.add(false);
		}

		final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);		
		if (viewGroup != null) {
			viewGroup.removeAllViews();
		}

		for (int i =0; i < inVehicles.length; i++) {
			boolean foundVehicle = false;
			int j = 0;
			Iterator<MapDisplayVehicle> iterator = myVehicles.iterator();
			while (iterator.hasNext() && foundVehicle == false) {
				MapDisplayVehicle mdv = iterator.next();
				if (mdv.getVehicleId().equals(inVehicles[i].getVehicleId())) {

					foundVehicle = true;
					updatedVehicles.set(j, true);
					mdv.setRouteName(inVehicles[i].getRouteName());
					mdv.setNextStopName(inVehicles[i].getNextStopName());
					mdv.setNextStopTime(inVehicles[i].getNextStopTime());

					String snippet = null;
					if (mdv.getNextStopName() != null && !mdv.getNextStopName().equals("")) {
						snippet = "Next Stop:" + mdv.getNextStopName() + " - " + mdv.getNextStopTime();
					}

					mdv.getUpMarker().setSnippet(snippet);
					mdv.getDownMarker().setSnippet(snippet);

		        	// Animates only when something moved, so stationary vehicles are not redrawn
		        	// on every refresh.
		        	if (inVehicles[i].getLat().doubleValue() != mdv.getLat() ||
		        			inVehicles[i].getLon().doubleValue() != mdv.getLon() ||
		        			inVehicles[i].getCourse().intValue() != mdv.getCourse()) {
						// Uses the new position and course as animation targets; the stored fields
						// are overwritten right after.
						MarkerAnimation.animateMarkerToHC(mdv, new LatLng(inVehicles[i].getLat(), inVehicles[i].getLon()), new LatLngInterpolator.Spherical(), inVehicles[i].getCourse(), new  RotationInterpolator.CourseLinear());
					}
					mdv.setCourse(inVehicles[i].getCourse());
					mdv.setDisplaySignText(inVehicles[i].getDisplaySignText());
					mdv.setLat(inVehicles[i].getLat());
					mdv.setLon(inVehicles[i].getLon());
					if (!inVehicles[i].getRouteId().equals(mdv.getRouteId())) {
						mdv.setRouteId(inVehicles[i].getRouteId());
					}
					mdv.setSpeed(inVehicles[i].getSpeed());
					mdv.setLocTime(System.currentTimeMillis());
				}
				j++;
			}
			if (foundVehicle == false) {
				MapDisplayVehicle mdv = new MapDisplayVehicle();
				mdv.setVehicleId(inVehicles[i].getVehicleId());
				mdv.setAssetName(inVehicles[i].getName());
				mdv.setCourse(inVehicles[i].getCourse());
				mdv.setDisplaySignText(inVehicles[i].getDisplaySignText());
				mdv.setLat(inVehicles[i].getLat());
				mdv.setLon(inVehicles[i].getLon());
				mdv.setLocTime(System.currentTimeMillis());
				mdv.setRouteId(inVehicles[i].getRouteId());
				mdv.setRouteName(inVehicles[i].getRouteName());
				mdv.setNextStopName(inVehicles[i].getNextStopName());
				mdv.setNextStopTime(inVehicles[i].getNextStopTime());

				setMarkersOnMapDisplayVehicle(mdv);
				mdv.setSpeed(inVehicles[i].getSpeed());

				addedVehicles.add(mdv);
				
			}
		}

		// hide markers of vehicles that were not in this update, show those that were
		int i = 0; 
		Iterator<Boolean> iterator = updatedVehicles.iterator();
		while (iterator.hasNext()) {
			MapDisplayVehicle mdv = myVehicles.get(i++);
			Marker marker = mdv.getUpMarker();
			// Courses above 180 are drawn with the down arrow and the rest with the up arrow, so
			// only that marker's visibility is adjusted here.
			if (mdv.getCourse() > 180){
				marker = mdv.getDownMarker();
			}

			boolean vehicleValid = iterator.next();
			if (vehicleValid != marker.isVisible()) {
				marker.setVisible(vehicleValid);
			}

		}
		
		myVehicles.addAll(addedVehicles);
		
	}

	/**
	 * Creates both arrow markers for a new vehicle, using its route's tinted arrows when the route
	 * is loaded and the plain ones otherwise. The up arrow turns by the course and shows below
	 * 180; the down arrow turns by course - 180 and shows above 180, so course 270 shows the down
	 * arrow turned 90 degrees. At exactly 180 both start hidden. The centre anchor keeps the arrow
	 * on the vehicle position as it rotates.
	 */
	private void setMarkersOnMapDisplayVehicle(MapDisplayVehicle mdv) {
	
		Bitmap upImage = DIRECTION_UP;
		Bitmap downImage = DIRECTION_DOWN;
		SimpleRoute myRoute = null;
		if (mySimpleRoutes != null) {
			for (int i = 0; i < mySimpleRoutes.length && myRoute == null; i++) {
				// Ids are compared as strings, so equal digits match whatever the boxed types are.
				if (mySimpleRoutes[i].getRouteId().toString().equals(mdv.getRouteId().toString())) {
					myRoute = mySimpleRoutes[i];
				}
			}
		}
		if (myRoute != null) {
			upImage = myRoute.getDirectionUp();
			downImage = myRoute.getDirectionDown();
		}

		MarkerOptions downOptions = new MarkerOptions();
		downOptions.icon(BitmapDescriptorFactory.fromBitmap(downImage));
		downOptions.rotation(mdv.getCourse() - 180);
		downOptions.anchor((float)0.5, (float)0.5);
		downOptions.position(new LatLng(mdv.getLat(), mdv.getLon()));
		downOptions.visible(mdv.getCourse() > 180);
		downOptions.flat(true);
		downOptions.title(mdv.getAssetName());
		if (mdv.getNextStopName() != null &&!mdv.getNextStopName().equals("") ) {
	        downOptions.snippet("Next Stop:" + mdv.getNextStopName() + " - " + mdv.getNextStopTime());
		}

		mdv.setDownMarker(getMap().addMarker(downOptions));

		MarkerOptions upOptions = new MarkerOptions();
		upOptions.icon(BitmapDescriptorFactory.fromBitmap(upImage));
		upOptions.rotation(mdv.getCourse());
		upOptions.anchor((float)0.5, (float)0.5);
		upOptions.position(new LatLng(mdv.getLat(), mdv.getLon()));
		upOptions.visible(mdv.getCourse() < 180);
		upOptions.flat(true);
		upOptions.title(mdv.getAssetName());
		if (mdv.getNextStopName() != null && !mdv.getNextStopName().equals("") ) {
	        upOptions.snippet("Next Stop:" + mdv.getNextStopName() + " - " + mdv.getNextStopTime());
		}

		mdv.setUpMarker(getMap().addMarker(upOptions));

		
	}

	/**
	 * Marks the route active on each stop that serves it and lists stops not yet visible, showing
	 * their markers. The list is re-sorted after an addition, so stopNames and stop offsets follow
	 * the order of GeoLocatedStop's comparison. Locks stops, the same object
	 * buildRouteAndStopOverlays locks while inserting into it.
	 */
	public void addStopsForRoute(int routeOffset) {
		
				
		synchronized (stops) {
			Integer routeId = mySimpleRoutes[routeOffset].getRouteId();

			Iterator<GeoLocatedStop> iterator = stops.values().iterator();

			boolean addedStop = false;
			while (iterator.hasNext()) {
				GeoLocatedStop geoLocatedStop = iterator.next();
				if (geoLocatedStop.getRoutes().contains(routeId)) {
					geoLocatedStop.getActiveRoutes().add(routeId);
					if (!myGeoLocatedStops.contains(geoLocatedStop)) {
						myGeoLocatedStops.add(geoLocatedStop);
						geoLocatedStop.getMarker().setVisible(true);
						addedStop = true;
					}
				}
			}
			if (addedStop) {
				Collections.sort(myGeoLocatedStops);
			}
		}
	}

	/**
	 * Drops the route from each visible stop's active routes; a stop left with none is hidden and
	 * taken out of myGeoLocatedStops, which shifts the offsets of later stops.
	 */
	private void removeStopsForRoute(int routeOffset) {

		Integer routeId = mySimpleRoutes[routeOffset].getRouteId();

		Iterator<GeoLocatedStop> iterator = myGeoLocatedStops.iterator();

		while (iterator.hasNext()) {
			GeoLocatedStop geoLocatedStop = iterator.next();
			if (geoLocatedStop.getActiveRoutes().contains(routeId)) {

				// routeId is an Integer, so this removes the matching element rather than an
				// index.
				geoLocatedStop.getActiveRoutes().remove(routeId);
				if (geoLocatedStop.getActiveRoutes().size() == 0) {
					geoLocatedStop.getMarker().setVisible(false);
					iterator.remove();
				}
			}
		}
	}

	/**
	 * The request code brings the user's answer back to onActivityResult.
	 */
	void showErrorDialog(int code) {
		GooglePlayServicesUtil.getErrorDialog(code, this,
				REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}
	/**
	 * Returns true only when Play Services are available. A recoverable problem shows the system
	 * dialog; an unrecoverable one shows a toast and closes the activity.
	 */
	private boolean checkPlayServices() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				showErrorDialog(status);
			} else {
				Toast.makeText(this, "This device is not supported.",
						Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}


	/**
	 * Only the newest fix across all vehicles is compared, so one recent vehicle keeps all of
	 * them. Example: a newest fix 6 minutes old exceeds 300000 ms and every vehicle is removed,
	 * while 4 minutes keeps them. Nothing happens when Play Services are unavailable, and the
	 * timer is recreated only if onPause or onStop cleared it.
	 */
	@Override
	public void onResume() {
		if (checkPlayServices()) {
			long mostCurrentVehicleTime = Long.MIN_VALUE;
			if (myVehicles != null) {
				Iterator<MapDisplayVehicle> iterator = myVehicles.iterator();
				while (iterator.hasNext()) {

					MapDisplayVehicle mdv = iterator.next();

					if (mdv.getLocTime() != null && mdv.getLocTime() > mostCurrentVehicleTime) {
						mostCurrentVehicleTime = mdv.getLocTime();
					}

				}
				// drop vehicles whose positions are older than five minutes
				if (mostCurrentVehicleTime > Long.MIN_VALUE) {
					if (System.currentTimeMillis() - mostCurrentVehicleTime >  (5 * 60 * 1000)) {
						removeVehicles();
					}
				}
			}
			if (myTimer == null) {
				myTimer = new Timer();
				checkTimer();
			}
		}
		super.onResume();
	}

	/**
	 * Stopping the timer here and in onPause ends the refresh chain, because timerMethod sees a
	 * null timer; onResume starts a new one.
	 */
	@Override
	public void onStop() {
		if (myTimer != null) {
			myTimer.cancel();
		}
		if (myTimer != null) {
			myTimer.purge();
		}
		myTimer = null;

		super.onStop();
	}

	/**
	 * Saves map type and camera only after a client location has been chosen and the map exists,
	 * so the next onCreate restores the same view.
	 */
	@Override
	public void onPause() {

		if (mPrefs != null) {
			if (mPrefs.getLong(
					getResources().getString(R.string.prefs_client_location), 0) != 0) {

				
				if (getMap() != null) {

				
					SharedPreferences.Editor edit = mPrefs.edit();
					edit.putInt(getResources()
							.getString(R.string.prefs_google_map_type), getMap().getMapType());
					edit.putString(getResources()
								.getString(R.string.prefs_google_center_lat), Double
								.toString(getMap().getCameraPosition().target.latitude));
					edit.putString(getResources()
								.getString(R.string.prefs_google_center_lon), Double
								.toString(getMap().getCameraPosition().target.longitude));
					edit.putFloat(getResources()
								.getString(R.string.prefs_google_zoom_level),
								getMap().getCameraPosition().zoom);
					edit.putFloat(
								getResources().getString(R.string.prefs_google_tilt),
								getMap().getCameraPosition().tilt);
					edit.commit();
				
				}
			}
		}
		if (myTimer != null) {
			myTimer.cancel();
		}
		if (myTimer != null) {
			myTimer.purge();
		}
		myTimer = null;

		super.onPause();
	}
	

	/**
	 * Keeps route choices and list contents across recreation, and onCreate reads these keys back;
	 * map overlays are not saved and are rebuilt once routes load again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("saved", true);
		outState.putIntArray("selectedRoutes", selectedRoutes);
		outState.putBooleanArray("routeSelections", routeSelections);
		outState.putStringArray("routeNames", routeNames);
		outState.putStringArray("stopNames", stopNames);
	}
	
	/**
	 * Looks the marker up first among visible stops, then among vehicles; the stop's position in
	 * myGeoLocatedStops is the offset the stop times flow uses. Returning true for a known marker
	 * consumes the tap, so the map's default info window and camera move do not happen.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {

		GeoLocatedStop myGls = null;
		MapDisplayVehicle myMdv = null;

		int offset = 0;
		Iterator<GeoLocatedStop> iterator = myGeoLocatedStops.iterator();
		while (iterator.hasNext() && myGls == null) {

			GeoLocatedStop gls = iterator.next();
			if (gls.getMarker().equals(marker)) {
				myGls = gls;
			} else {
				offset++;
			}
		}
		if (myGls != null) {
			onStopClicked(offset, myGls);
		} else {
			offset = 0;
			Iterator<MapDisplayVehicle> iterator1 = myVehicles.iterator();
			while (iterator1.hasNext() && myMdv == null) {
				MapDisplayVehicle mdv = iterator1.next();
				// Both markers are compared because either one may be the visible arrow.
				if (mdv.getUpMarker().equals(marker) || mdv.getDownMarker().equals(marker)) {
					myMdv = mdv;
				}  else {
					offset++;
				}
			}
			if (myMdv != null) {
				onVehicleClicked(offset, myMdv);
			}
		}
		return myGls != null || myMdv != null;
	}
}
