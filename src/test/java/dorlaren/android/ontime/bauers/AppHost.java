package dorlaren.android.ontime.bauers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import forecasting.standin.ForecastingServer;

/**
 * Plays the host's part for the tests, as Android would: the stand-in forecasting server on
 * 127.0.0.1 with the sample data, the launcher activity, the activities it starts for a result
 * and the results they hand back.
 */
public class AppHost {

	private static ForecastingServer server;
	private static int port;
	private static boolean running;

	/**
	 * One server for the JVM, as ScheduleData keeps its key for the life of the process; started
	 * again after a stop, on the same port and with the keys it issued.
	 */
	public static synchronized void startServer() throws Exception {
		if (server == null) {
			server = new ForecastingServer(new File("stubs/server/sample-data.json"));
			port = server.start(0);
			System.setProperty("ontime.server.url", "http://127.0.0.1:" + port + "/forecasting");
		} else if (!running) {
			server.start(port);
		}
		running = true;
	}

	/** A new server on the same port, which knows none of the keys that the old one issued. */
	public static synchronized void restartServerAfresh() throws Exception {
		stopServer();
		server = new ForecastingServer(new File("stubs/server/sample-data.json"));
		startServer();
	}

	public static synchronized void stopServer() {
		server.stop();
		running = false;
	}

	/** Runs the main looper until the condition holds, as background loads and timers finish. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the dialog fragment with the tag to be shown on the activity and returns its dialog. */
	public static AlertDialog dialog(Activity activity, String tag) throws InterruptedException {
		waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	public static ActivityController<OnTimeActivity> launch() {
		return Robolectric.buildActivity(OnTimeActivity.class).setup();
	}

	/** Launches the activity that the caller started for a result. */
	public static ClientLocationActivity openPicker(Activity caller) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		return Robolectric.buildActivity(ClientLocationActivity.class, started.intent).setup().get();
	}

	/** Hands the finished picker's result back to the activity that started it. */
	public static void returnResult(ClientLocationActivity picker, Activity caller) {
		shadowOf(caller).receiveResult(new Intent(caller, ClientLocationActivity.class),
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	public static GoogleMap map(Activity activity) {
		MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentByTag("MapFragment");
		return mapFragment == null ? null : mapFragment.getMap();
	}
}
