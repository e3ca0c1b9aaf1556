/*
 * Robolectric tests that open the map for a saved location and drive it the way a user would:
 * route lines and arrows, stop and vehicle markers, the options menu, the dialogs it opens and the
 * preferences it writes. Each test starts from openMap, which starts the server, saves a location,
 * launches the activity and waits until the map has its five polylines and its two markers titled
 * Bus 503. The helpers look up markers by exact title on whatever map the current activity holds.
 * select builds the options menu on first use and keeps it in the menu field, so later picks see
 * the same items.
 */
package dorlaren.android.ontime.bauers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import dorlaren.android.ontime.bauers.art.ColorPicker;
import dorlaren.android.ontime.bauers.shared.MapDisplayVehicle;

/** Jobs 7 to 16: the map of a chosen location, its menus, dialogs and saved state. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Kept so tests can pause, resume, stop or recreate the activity that openMap launched.
	 */
	private ActivityController<OnTimeActivity> controller;
	/**
	 * Reassigned by tests that recreate or relaunch, so map() and the marker helpers always read
	 * the current activity.
	 */
	private OnTimeActivity activity;
	/**
	 * Null until the first select call in a test, which then builds it.
	 */
	private Menu menu;

	@Before
	public void openMap() throws Exception {
		AppHost.startServer();
		ClientLocationTest.saveLocation("Riverside Transit");
		controller = AppHost.launch();
		activity = controller.get();
		// All three parts of the condition matter: the map must exist, the five route lines must
		// be drawn and the vehicle markers must have arrived, otherwise tests race the loaders.
		AppHost.waitFor(() -> map() != null && map().getPolylines().size() == 5 && vehicleMarkers("Bus 503").size() == 2);
	}

	/**
	 * Can be null before the map is ready, which is why the waits check it first.
	 */
	private GoogleMap map() {
		return AppHost.map(activity);
	}

	private List<Marker> markers(String title) {
		// An exact title match; a marker with no title never matches because title.equals(null) is
		// false.
		return map().getMarkers().stream().filter(m -> title.equals(m.getTitle())).collect(Collectors.toList());
	}

	private List<Marker> vehicleMarkers(String title) {
		// A null-safe form for use inside waits, giving an empty list while the map is not there
		// yet.
		return map() == null ? new ArrayList<>() : markers(title);
	}

	private boolean shown(String title) {
		// False both when no marker has the title and when every such marker is hidden.
		return markers(title).stream().anyMatch(Marker::isVisible);
	}

	/** Picks an item of the action bar's menu, made once as the window makes it. */
	private MenuItem select(int itemId) {
		// Built only once so that an item's state, such as the refresh item's action view, carries
		// over between picks.
		if (menu == null) {
			menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
		}
		activity.onOptionsItemSelected(menu.findItem(itemId));
		// Looked up again after the pick so the caller can watch the item change, as job 8 does
		// with its action view.
		return menu.findItem(itemId);
	}

	/** The text views of each row of the stop times dialog, as they are shown. */
	private List<String> stopTimeRows() throws InterruptedException {
		AlertDialog dialog = AppHost.dialog(activity, "stopTimesDialogFragment");
		ListView list = dialog.findViewById(R.id.trip_list);
		List<String> rows = new ArrayList<>();
		// Each row becomes "route|next|in|times|"; a part that is not VISIBLE leaves its field
		// empty, so "Night Owl|||No service...|" means the first two parts were hidden.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each index.
			View row = list.getAdapter().getView(i, null, list);
			String text = ((TextView) row.findViewById(R.id.stopTimeRouteName)).getText() + "|";
			for (int id : new int[] {R.id.nextDepartureAt, R.id.whichIsIn, R.id.departureTimes}) {
				ViewGroup part = row.findViewById(id);
				text += part.getVisibility() == View.VISIBLE ? ((TextView) part.getChildAt(1)).getText() : "";
				text += "|";
			}
			rows.add(text);
		}
		return rows;
	}

	@Test
	public void job7_routesBecomeLinesArrowsAndSortedStops() {
		List<Integer> colours = map().getPolylines().stream().map(Polyline::getColor).distinct().collect(Collectors.toList());
		// distinct keeps the first-seen order, so the five lines use three colours and the second
		// comes from ColorPicker for index 1 of 3.
		assertEquals(List.of(Color.argb(255, 200, 40, 40), ColorPicker.getColor(1, 3), Color.argb(255, 40, 40, 160)), colours);
		// Pixel (16, 20) samples the arrow icon; it differs from the plain DIRECTION_UP bitmap and
		// between the two routes, so arrows are tinted per route.
		int route1Arrow = markers("Bus 501").get(0).getIcon().getBitmap().getPixel(16, 20);
		int route2Arrow = markers("Bus 503").get(0).getIcon().getBitmap().getPixel(16, 20);
		assertNotEquals(OnTimeActivity.DIRECTION_UP.getPixel(16, 20), route1Arrow);
		assertNotEquals(route1Arrow, route2Arrow);
		assertArrayEquals(new String[] {"Central Station", "Depot", "Elm Avenue", "Harbor Plaza", "Lighthouse", "Marina"},
				activity.getStopNames());
		// Harbor Plaza is served by two routes (see job 11), yet it gets a single marker.
		assertEquals(1, markers("Harbor Plaza").size());
		assertTrue(shown("Depot") && shown("Marina"));
		LatLng target = map().getCameraPosition().target;
		// The camera is centred on the stops' extent: (37.544 + 37.579) / 2 = 37.5615 and
		// (-122.255 - 122.198) / 2 = -122.2265.
		assertEquals((37.544 + 37.579) / 2, target.latitude, 1e-9);
		assertEquals((-122.255 - 122.198) / 2, target.longitude, 1e-9);
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.loadingHolderFragment)).getChildCount());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void job8_vehiclesAreShownRefreshedAndDroppedWhenStale() throws Exception {
		// Van 504 belongs to the Hillview Shuttle location, which job 14 switches to.
		assertTrue(markers("Van 504").isEmpty());
		for (String bus : new String[] {"Bus 501", "Bus 502", "Bus 503"}) {
			assertEquals(1, markers(bus).stream().filter(Marker::isVisible).count());
		}
		LatLng first = markers("Bus 501").get(0).getPosition();

		// The 15 s timer fetches the vehicles again, and the known ones are animated to their new place.
		AppHost.waitFor(() -> {
			// Each poll moves Robolectric's main looper on by 200 ms, so the 15 s timer can fire
			// without waiting 15 real seconds.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			return markers("Bus 501").get(0).getPosition().latitude != first.latitude;
		});
		MenuItem refresh = select(R.id.mail_refresh);
		AppHost.waitFor(() -> refresh.getActionView() != null);
		// Waiting for the action view to appear and then to clear covers a whole manual refresh
		// cycle.
		AppHost.waitFor(() -> refresh.getActionView() == null);
		assertEquals(2, markers("Bus 501").size());

		java.lang.reflect.Field field = OnTimeActivity.class.getDeclaredField("myVehicles");
		field.setAccessible(true);
		for (MapDisplayVehicle vehicle : (List<MapDisplayVehicle>) field.get(activity)) {
			// Makes every vehicle's location six minutes old, so the pause and resume below must
			// drop them as stale.
			vehicle.setLocTime(System.currentTimeMillis() - 6 * 60 * 1000);
		}
		controller.pause().resume();
		assertTrue(markers("Bus 501").isEmpty());
	}

	@Test
	public void job9_routesMenuHidesARouteAndItsVehicles() throws Exception {
		select(R.id.route_menu);
		AlertDialog dialog = AppHost.dialog(activity, "routeListDialog");
		// Index 1 is the second route; the click unchecks it before OK is pressed.
		shadowOf(dialog.getListView()).performItemClick(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> !shown("Bus 503") && shown("Bus 501"));

		// The hidden route owns two of the five polylines.
		assertEquals(2, map().getPolylines().stream().filter(p -> !p.isVisible()).count());
		assertFalse(shown("Marina") || shown("Lighthouse"));
		// Harbor Plaza stays visible because Main Street, which is still shown, also serves it.
		assertTrue(shown("Harbor Plaza"));
		assertArrayEquals(new String[] {"Central Station", "Depot", "Elm Avenue", "Harbor Plaza"}, activity.getStopNames());
		assertFalse(activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE)
				.getBoolean("Route_2", true));
		// Recentred on the remaining stops only: (37.544 + 37.570) / 2 = 37.557.
		assertEquals((37.544 + 37.570) / 2, map().getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void job9_routeChecksSurviveRotation() throws Exception {
		select(R.id.route_menu);
		shadowOf(AppHost.dialog(activity, "routeListDialog").getListView()).performItemClick(1);
		// Recreating stands for a rotation; the unchecked item must survive it for OK on the new
		// dialog to hide the route.
		activity = controller.recreate().get();
		AppHost.dialog(activity, "routeListDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> map() != null && !shown("Bus 503") && shown("Bus 501"));
	}

	@Test
	public void job10_stopsMenuShowsStopTimesWithNoServiceRow() throws Exception {
		select(R.id.stop_menu);
		// Item 0 is the first stop in sorted order, Central Station.
		shadowOf(AppHost.dialog(activity, "stopListDialog")).clickOnItem(0);

		List<String> rows = stopTimeRows();
		assertEquals(2, rows.size());
		// Expects a clock time such as 7:05 PM, a countdown in min or sec, and a list of departure
		// times.
		assertTrue(rows.get(0), rows.get(0).matches("Main Street\\|\\d+:\\d\\d [AP]M\\|.*(min|sec).*\\|\\d+:\\d\\d [AP]M, .*\\|"));
		assertEquals("Night Owl|||No service currently dispatched for this stop|", rows.get(1));
	}

	@Test
	public void job11_tappingAStopMarkerShowsItsTimes() throws Exception {
		// True means the click is consumed and the stop times dialog opens.
		assertTrue(activity.onMarkerClick(markers("Harbor Plaza").get(0)));

		List<String> rows = stopTimeRows();
		// Main Street serves this stop in both directions: one row a route.
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).startsWith("Main Street|") && rows.get(1).startsWith("Harbor Loop|"));
		assertFalse(rows.get(1).contains("No service"));
	}

	@Test
	public void job12_tappingAVehicleShowsItsInfo() throws Exception {
		assertTrue(activity.onMarkerClick(markers("Bus 503").get(1)));

		String message = shadowOf(AppHost.dialog(activity, "vehicleInfoDialogFragment")).getMessage().toString();
		assertTrue(message, message.startsWith("Name:\nBus 503\n\nRoute:\nHarbor Loop\n\nNext Stop:\n"));
		assertTrue(message, message.matches("(?s).*Next Stop Time:\n\\d+:\\d\\d [AP]M"));
	}

	@Test
	public void job13_directionsStartNavigationToTheStop() throws Exception {
		// Registering an activity that handles google.navigation VIEW intents lets the directions
		// intent resolve.
		ComponentName navigation = new ComponentName("com.example.navigation", "com.example.navigation.Navigate");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("google.navigation");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(navigation);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(navigation, filter);
		// Relaunched after the package manager has been told about the navigation activity.
		activity = AppHost.launch().get();
		AppHost.waitFor(() -> map() != null && shown("Central Station"));

		activity.onMarkerClick(markers("Central Station").get(0));
		AppHost.dialog(activity, "stopTimesDialogFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(AppHost.dialog(activity, "directionsListDialogFragment")).clickOnItem(0);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// ll is Central Station's position and mode=w is the mode the app asks for.
		assertEquals("google.navigation:ll=37.552,-122.241&mode=w", started.getData().toString());
	}

	@Test
	public void job14_changeLocationReplacesTheMapOrKeepsIt() throws Exception {
		// Menu.FIRST + 3 opens the location picker; backing out of it must leave the current map
		// in place.
		select(Menu.FIRST + 3);
		ClientLocationActivity picker = ClientLocationTest.loadedPicker(activity);
		picker.onBackPressed();
		AppHost.returnResult(picker, activity);
		assertFalse(activity.isFinishing());
		assertEquals(5, map().getPolylines().size());

		select(Menu.FIRST + 3);
		picker = ClientLocationTest.loadedPicker(activity);
		ClientLocationTest.typeName(picker, "Hillview Shuttle");
		AppHost.returnResult(picker, activity);
		AppHost.waitFor(() -> map().getPolylines().size() == 1 && shown("Van 504"));

		assertArrayEquals(new String[] {"Hillview Gate", "Summit"}, activity.getStopNames());
		assertTrue(markers("Central Station").isEmpty() && markers("Bus 501").isEmpty());
		// Recentred on the new location's stops: (37.501 + 37.511) / 2 = 37.506.
		assertEquals((37.501 + 37.511) / 2, map().getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void job15_mapOptionsToggleTheMap() throws Exception {
		select(Menu.FIRST + 2);
		assertTrue(map().isTrafficEnabled());
		select(Menu.FIRST + 4);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
		select(Menu.FIRST + 5);
		assertTrue(map().isMyLocationEnabled());
		// A second pick of the traffic item turns traffic off again.
		select(Menu.FIRST + 2);
		assertFalse(map().isTrafficEnabled());

		android.content.SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
		// Map type and my-location are both stored, so they can be restored later.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, prefs.getInt(activity.getString(R.string.prefs_google_map_type), 0));
		assertTrue(prefs.getBoolean(activity.getString(R.string.prefs_google_my_location), false));
	}

	@Test
	public void job16_cameraAndMapTypeAreRestoredAtNextLaunch() throws Exception {
		map().moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(
				new com.google.android.gms.maps.model.LatLngBounds(new LatLng(37.50, -122.30), new LatLng(37.52, -122.28)), 0));
		map().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		controller.pause().stop();

		activity = AppHost.launch().get();
		AppHost.waitFor(() -> map() != null && map().getPolylines().size() == 5);
		assertEquals(37.51, map().getCameraPosition().target.latitude, 1e-9);
		assertEquals(-122.29, map().getCameraPosition().target.longitude, 1e-9);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
		// The location is already saved, so the relaunch must not open the picker.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNotNull(activity.getStopNames());
	}
}
