package dorlaren.android.ontime.bauers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Job 1: with no saved location the map screen loads and opens the location picker. */
	@Test
	public void launchWithoutSavedLocationOpensPicker() {
		OnTimeActivity activity = AppHost.launch().get();

		assertNotNull(activity.findViewById(R.id.fragmentHolder));
		assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.loadingHolderFragment)).getChildCount());
		assertEquals("Home", ((MyApp) activity.getApplication()).getTracker().getSentHits().get(0).get("&cd"));
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ClientLocationActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1L, started.getLongExtra("companyId", 0));
	}
}
