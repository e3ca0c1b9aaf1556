/*
 * Drives the first launch, the location picker and later launches through Robolectric against the
 * local forecasting server. The picker is built from the intent that the main activity started for
 * a result, and AppHost hands its result back. The sample data must know Riverside Transit as
 * client 101 at company location 11, with a vehicle titled Bus 501. It must list two public
 * clients, the second being Hillview Shuttle at company location 12. Shared preferences carry the
 * chosen location between launches, and saveLocation seeds them so a launch skips the picker.
 */
package dorlaren.android.ontime.bauers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 to 6: the launch, the location picker and the returning launch. */
@RunWith(RobolectricTestRunner.class)
public class ClientLocationTest {

	/**
	 * startServer creates the server only on the first call and restarts it if stopped, so every
	 * test here uses the same one.
	 */
	@Before
	public void startServer() throws Exception {
		AppHost.startServer();
	}

	/**
	 * The entry field is not there right after setup, so this waits for client_name before a test
	 * types into it.
	 */
	static ClientLocationActivity loadedPicker(Activity caller) throws InterruptedException {
		ClientLocationActivity picker = AppHost.openPicker(caller);
		AppHost.waitFor(() -> picker.findViewById(R.id.client_name) != null);
		return picker;
	}

	static void typeName(ClientLocationActivity picker, String name) {
		EditText clientName = picker.findViewById(R.id.client_name);
		clientName.setText(name);
		// Submits the name through IME_ACTION_DONE, as the keyboard's done key would, without
		// pressing any button.
		clientName.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void job1_launchWithoutSavedLocationOpensPicker() {
		OnTimeActivity activity = AppHost.launch().get();

		assertNotNull(activity.findViewById(R.id.fragmentHolder));
		// One child in the loading holder: the activity shows its loading view as soon as it
		// launches.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.loadingHolderFragment)).getChildCount());
		// The first hit sent by the app's tracker must carry Home under the &cd parameter.
		assertEquals("Home", ((MyApp) activity.getApplication()).getTracker().getSentHits().get(0).get("&cd"));
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ClientLocationActivity.class.getName(), started.getComponent().getClassName());
		// getLongExtra returns the default 0 if the extra is missing, so this also proves the
		// company id was set.
		assertEquals(1L, started.getLongExtra("companyId", 0));
	}

	@Test
	public void job2_pickerShowsEntryWithPublicClientsButton() throws Exception {
		ClientLocationActivity picker = loadedPicker(AppHost.launch().get());

		// Zero children: the loading view is gone once the entry form is shown.
		assertEquals(0, ((ViewGroup) picker.findViewById(R.id.loadingHolderClientLocationFragment)).getChildCount());
		assertNotNull(picker.findViewById(R.id.public_clients));
	}

	@Test
	public void job2_rotatedPickerShowsOneEntryForm() throws Exception {
		Intent intent = shadowOf(AppHost.launch().get()).getNextStartedActivityForResult().intent;
		ActivityController<ClientLocationActivity> controller = Robolectric.buildActivity(ClientLocationActivity.class, intent).setup();
		AppHost.waitFor(() -> controller.get().findViewById(R.id.client_name) != null);
		// recreate() rebuilds the activity as a rotation would. The holder must then contain one
		// entry form, not a second one added beside the restored one.
		ClientLocationActivity picker = controller.recreate().get();
		AppHost.waitFor(() -> picker.findViewById(R.id.client_name) != null);
		assertEquals(1, ((ViewGroup) picker.findViewById(R.id.clientLocationEntryViewHolder)).getChildCount());
	}

	@Test
	public void job3_typedNameIsMatchedInAnyCaseAndLoadsTheMap() throws Exception {
		OnTimeActivity activity = AppHost.launch().get();
		ClientLocationActivity picker = loadedPicker(activity);
		TextView message = picker.findViewById(R.id.message);

		// An unknown name and an empty name both produce the same combined failure text. In both
		// cases the picker stays open.
		typeName(picker, "Nowhere Transit");
		assertEquals(picker.getText(R.string.login_activity_loginfail_text_both), message.getText().toString());
		message.setText("");
		typeName(picker, "");
		assertEquals(picker.getText(R.string.login_activity_loginfail_text_both), message.getText().toString());
		assertFalse(picker.isFinishing());

		// Matching ignores case, yet the saved name keeps the casing as typed, as the preference
		// check below shows.
		typeName(picker, "riverside TRANSIT");
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		AppHost.returnResult(picker, activity);

		SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
		// 101 and 11 are the ids the sample data gives the matched client; they reach the
		// preferences only through the returned result.
		assertEquals(101L, prefs.getLong(activity.getString(R.string.prefs_client_location), 0));
		assertEquals(11L, prefs.getLong(activity.getString(R.string.prefs_company_location_id), 0));
		assertEquals("riverside TRANSIT", prefs.getString(activity.getString(R.string.prefs_client_name), null));
		// The map loads in the background after the result comes back. The wait ends when a marker
		// titled Bus 501 appears.
		AppHost.waitFor(() -> AppHost.map(activity) != null && AppHost.map(activity).getMarkers().stream()
				.anyMatch(marker -> "Bus 501".equals(marker.getTitle())));
		assertFalse(AppHost.map(activity).getPolylines().isEmpty());
	}

	@Test
	public void job4_publicClientListPicksOrCancels() throws Exception {
		OnTimeActivity activity = AppHost.launch().get();
		ClientLocationActivity picker = loadedPicker(activity);

		picker.findViewById(R.id.public_clients).performClick();
		AlertDialog dialog = AppHost.dialog(picker, "publicClientListDialogFragment");
		// Two public clients are listed. The negative button closes the dialog and leaves the
		// picker open with its form.
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idles the looper once so the dialog's dismissal runs before the picker is checked.
		AppHost.waitFor(() -> true);
		assertFalse(picker.isFinishing());
		assertNotNull(picker.findViewById(R.id.client_name));

		picker.findViewById(R.id.public_clients).performClick();
		dialog = AppHost.dialog(picker, "publicClientListDialogFragment");
		// Clicking item 1, the second entry, chooses it at once. The picker finishes with that
		// client's name and company location in the result intent.
		shadowOf(dialog).clickOnItem(1);
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("Hillview Shuttle", result.getStringExtra(picker.getString(R.string.prefs_client_name)));
		assertEquals(12L, result.getLongExtra(picker.getString(R.string.prefs_company_location_id), 0));
	}

	@Test
	public void job5_leavingPickerWithoutLocationEndsTheApp() throws Exception {
		OnTimeActivity activity = AppHost.launch().get();
		ClientLocationActivity picker = loadedPicker(activity);

		// Back with no location chosen closes the picker. Once that result reaches the main
		// activity, it starts FinActivity and finishes itself.
		picker.onBackPressed();
		AppHost.returnResult(picker, activity);

		assertEquals(FinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Writes the three preferences that a chosen location leaves behind. Ids 11 and 101 are fixed
	 * and only the name varies. commit writes them synchronously, so the next launch reads them.
	 */
	static void saveLocation(String clientName) {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
				.putString(context.getString(R.string.prefs_client_name), clientName)
				.putLong(context.getString(R.string.prefs_company_location_id), 11L)
				.putLong(context.getString(R.string.prefs_client_location), 101L)
				.commit();
	}

	@Test
	public void job6_returningLaunchValidatesSavedName() throws Exception {
		saveLocation("Riverside Transit");
		OnTimeActivity activity = AppHost.launch().get();
		// With a saved location, no picker is started for a result.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// The map is ready once it holds five polylines for the saved client.
		AppHost.waitFor(() -> AppHost.map(activity) != null && AppHost.map(activity).getPolylines().size() == 5);

		// Same ids, but a name the server does not know. The launch checks the saved name and
		// reopens the picker.
		saveLocation("Moved Away");
		OnTimeActivity again = AppHost.launch().get();
		// peek leaves the intent in place so that the assertion below can still take it. The
		// picker is only started after the name check comes back.
		AppHost.waitFor(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
		assertEquals(ClientLocationActivity.class.getName(),
				shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
