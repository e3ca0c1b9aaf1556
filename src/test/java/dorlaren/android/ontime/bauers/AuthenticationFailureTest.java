/*
 * Tests a key that the server no longer accepts. The one-time setup gets a key through
 * ScheduleData, then replaces the server with a fresh one that never issued it. The first test
 * follows the refusal through the activity's dialog to FinActivity. The second calls the loader
 * directly and checks how it reports the refusal.
 */
package dorlaren.android.ontime.bauers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorlaren.android.ontime.bauers.data.ScheduleData;
import dorlaren.android.ontime.bauers.loaders.ClientLocationsAsyncLoader;
import dorlaren.android.ontime.bauers.remote.HTTPForbiddenAccessException;

/** Job 18: a key that the server refuses, as after it restarted and forgot the keys it issued. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationFailureTest {

	private static boolean keyRefused;

	@Before
	public void refuseKey() throws Exception {
		if (!keyRefused) {
			AppHost.startServer();
			// This call leaves ScheduleData holding a key from the first server. The restart that
			// follows gives a server that refuses that key.
			ScheduleData.getClientLocations(1L, "mobileuser");
			AppHost.restartServerAfresh();
			keyRefused = true;
		}
	}

	@Test
	public void job18_refusedKeyEndsTheAppThroughFinActivity() throws Exception {
		ClientLocationTest.saveLocation("Riverside Transit");
		OnTimeActivity activity = AppHost.launch().get();
		AlertDialog dialog = AppHost.dialog(activity, "authenticationFailureFragment");

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An always-true condition makes waitFor idle the main looper once, so the work posted by
		// the click runs before the checks.
		AppHost.waitFor(() -> true);

		assertEquals(FinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedKeyReachesTheLoader() {
		ClientLocationsAsyncLoader loader = new ClientLocationsAsyncLoader(RuntimeEnvironment.getApplication(), 1L, "mobileuser");

		// The loader signals failure by returning null and keeping the exception.
		// hasAuthorizationException marks the refused-key case apart from other errors.
		assertNull(loader.loadInBackground());
		assertTrue(loader.getError() instanceof HTTPForbiddenAccessException);
		assertTrue(loader.hasAuthorizationException());
	}
}
