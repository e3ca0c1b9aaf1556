/*
 * Tests the rules that the jobs rest on by calling the helpers directly, without a server or a
 * map: the countdown text of a stop time row, how route colours are spread over the hues, how a
 * vehicle's course is interpolated across north, and how loaders sort the errors they are given
 * into fatal, authorization and other failures.
 */
package dorlaren.android.ontime.bauers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorlaren.android.ontime.bauers.animation.RotationInterpolator;
import dorlaren.android.ontime.bauers.art.ColorPicker;
import dorlaren.android.ontime.bauers.fragment.StopTimeAdapter;
import dorlaren.android.ontime.bauers.loaders.ClientLocationAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.ClientLocationsAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.ExceptionHandlingAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.ForecastingUpdateRequestInfoAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.SimpleRoutesDataAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.SingleStopInfoAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.VehiclePositionAsyncLoader;
import dorlaren.android.ontime.bauers.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.bauers.remote.ServerConnectionException;
import dorlaren.android.ontime.bauers.shared.FormattedStopSchedule;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** The "which is in" text of a stop time row whose next departure is that many ms away. */
	private static String timeUntil(long millis) {
		FormattedStopSchedule schedule = new FormattedStopSchedule();
		// The extra 500 ms in each call below absorbs the time that passes before the row is
		// drawn.
		schedule.setNextStopTime(new Date(System.currentTimeMillis() + millis));
		StopTimeAdapter adapter = new StopTimeAdapter(Robolectric.buildActivity(FinActivity.class).get(),
				android.R.layout.simple_list_item_1, new String[] {"1"}, new FormattedStopSchedule[] {schedule});
		return ((TextView) adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()))
				.findViewById(R.id.stopTimeNextDepartureIn)).getText().toString();
	}

	@Test
	public void stopTimeAdapterTellsTimeUntilDeparture() {
		timeUntil(0);
		assertEquals("45 secs", timeUntil(45500));
		// 125500 ms is 125.5 s, giving 2 minutes and 5 seconds.
		assertEquals("2 mins and 5 secs", timeUntil(125500));
		assertEquals("2 hrs and 5 mins", timeUntil(7500500));
		// 3605500 ms is 1 h 0 min 5.5 s; the seconds are dropped once hours show, and zero minutes
		// are left out.
		assertEquals("1 hr", timeUntil(3605500));
		// 90000500 ms is just over 25 h; 200000500 ms is about 55.5 h, past two days.
		assertEquals("> 25 hours", timeUntil(90000500));
		assertEquals("> 2 days", timeUntil(200000500));
		assertEquals("--", timeUntil(-10000));
	}

	@Test
	public void colorPickerSpreadsRoutesOverTheHues() {
		assertEquals(Color.rgb(255, 0, 0), ColorPicker.getColor(0, 3));
		// The expected colours fit hue 360·(1 − i/n): 1 of 3 gives 240° blue, 1 of 2 gives 180°
		// cyan and 1 of 4 gives 270°.
		assertEquals(Color.rgb(0, 0, 255), ColorPicker.getColor(1, 3));
		assertEquals(Color.rgb(0, 255, 255), ColorPicker.getColor(1, 2));
		assertEquals(Color.rgb(127, 0, 255), ColorPicker.getColor(1, 4));
	}

	@Test
	public void courseInterpolationWrapsAcrossNorth() {
		RotationInterpolator interpolator = new RotationInterpolator.CourseLinear();
		// 350 to 10 takes the short way of +20 through north: a quarter of the way is 355, and
		// three quarters is 365, which wraps to 5.
		assertEquals(355f, interpolator.interpolate(0.25f, 350, 10), 1e-3);
		assertEquals(5f, interpolator.interpolate(0.75f, 350, 10), 1e-3);
		// Going back from 10 to 350 turns by −20, so three quarters is −5, which wraps to 355.
		assertEquals(355f, interpolator.interpolate(0.75f, 10, 350), 1e-3);
		assertEquals(45f, interpolator.interpolate(0.5f, 30, 60), 1e-3);
	}

	@Test
	public void loadersSplitFatalAuthorizationAndOtherErrors() {
		Context context = RuntimeEnvironment.getApplication();
		// The constructor arguments are placeholders; the loaders are never started, only their
		// error checks are used.
		ExceptionHandlingAsyncLoader[] loaders = {
				new ClientLocationAsyncLoader(context, "a", 1L, "u"),
				new ClientLocationsAsyncLoader(context, 1L, "u"),
				new SimpleRoutesDataAsyncLoader(context, "u", 1L, 1L),
				new VehiclePositionAsyncLoader(context, new int[0], "u", 1L),
				new ForecastingUpdateRequestInfoAsyncLoader(context, null, 1L, 0, "u", 1L),
				new SingleStopInfoAsyncLoader(context, 1, 1L, null, 0, 0, 0, "u", 1L)};
		for (ExceptionHandlingAsyncLoader loader : loaders) {
			// Bad JSON counts as fatal, a forbidden reply as an authorization failure, and a lost
			// connection as neither.
			loader.setError(new JSONException("bad"));
			assertTrue(loader.hasFatalException() && !loader.hasAuthorizationException());
			loader.setError(new HTTPForbiddenAccessException());
			assertTrue(!loader.hasFatalException() && loader.hasAuthorizationException());
			loader.setError(new ServerConnectionException("down"));
			assertFalse(loader.hasFatalException() || loader.hasAuthorizationException());
		}
	}
}
