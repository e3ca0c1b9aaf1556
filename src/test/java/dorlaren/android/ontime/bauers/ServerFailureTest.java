/*
 * Tests what the app does when the server is unreachable or answers with an error. Each test
 * begins with the server started and then stopped, and the ones that expect a retry start it again
 * before pressing try again. A failure while loading the map, while loading the location picker or
 * while loading a newly chosen location's routes shows a failure dialog; its negative button
 * retries and its positive button ends the app.
 */
package dorlaren.android.ontime.bauers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import dorlaren.android.ontime.bauers.data.ScheduleData;
import dorlaren.android.ontime.bauers.remote.ServerConnectionException;

/** Job 17: the server down or failing. */
@RunWith(RobolectricTestRunner.class)
public class ServerFailureTest {

	@Before
	public void serverDown() throws Exception {
		AppHost.startServer();
		// Starting before stopping leaves the server known but unreachable.
		AppHost.stopServer();
	}

	static AlertDialog failureDialog(Activity activity) throws InterruptedException {
		return AppHost.dialog(activity, "serverConnectionFailureFragment");
	}

	@Test
	public void job17_tryAgainLoadsOnceTheServerAnswers() throws Exception {
		ClientLocationTest.saveLocation("Riverside Transit");
		OnTimeActivity activity = AppHost.launch().get();
		AlertDialog dialog = failureDialog(activity);
		AppHost.startServer();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor(() -> AppHost.map(activity) != null && AppHost.map(activity).getPolylines().size() == 5);

		AppHost.stopServer();
		// A bare RoboMenuItem with the picker's id reaches the handler without building the
		// options menu.
		activity.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 3));
		ClientLocationActivity picker = AppHost.openPicker(activity);
		dialog = failureDialog(picker);
		AppHost.startServer();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor(() -> picker.findViewById(R.id.client_name) != null);
	}

	@Test
	public void job17_tryAgainReloadsFailedRoutes() throws Exception {
		AppHost.startServer();
		OnTimeActivity activity = AppHost.launch().get();
		ClientLocationActivity picker = ClientLocationTest.loadedPicker(activity);
		ClientLocationTest.typeName(picker, "Riverside Transit");
		// Stopped after the name is typed but before the result is returned, so only the route
		// load fails.
		AppHost.stopServer();
		AppHost.returnResult(picker, activity);
		AlertDialog dialog = failureDialog(activity);
		AppHost.startServer();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor(() -> AppHost.map(activity).getPolylines().size() == 5);
	}

	@Test
	public void cancelEndsTheApp() throws Exception {
		OnTimeActivity activity = AppHost.launch().get();
		ClientLocationActivity picker = AppHost.openPicker(activity);
		failureDialog(picker).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> true);
		assertTrue(picker.isFinishing());
		AppHost.returnResult(picker, activity);
		// A picker that was cancelled and returns to the main activity makes it start FinActivity.
		assertEquals(FinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void badStatusIsAConnectionFailure() throws Exception {
		AppHost.startServer();
		assertNotNull(ScheduleData.getClientLocations(1L, "mobileuser"));
		try {
			// The request for route 99 gets status 400, which must surface as a
			// ServerConnectionException whose message ends with the code.
			ScheduleData.getForecastingUpdateResponse(Arrays.asList(99), false, false, 3, "mobileuser", 11L);
			fail();
		} catch (ServerConnectionException e) {
			assertTrue(e.getMessage().endsWith("code = 400"));
		}
	}
}
