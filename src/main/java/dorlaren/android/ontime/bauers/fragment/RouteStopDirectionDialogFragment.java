/*
 * Shows the directions available for a chosen route at a chosen stop, and passes the chosen
 * direction to the host activity along with the stop and route offsets and names it received. All
 * five values come from the arguments, or from saved state when there are none, and are saved
 * again. The title shows the route and stop names on two lines, and dismissing without a choice
 * ends in onRouteStopDirectionCanceled.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class RouteStopDirectionDialogFragment extends DialogFragment {
	
	private RouteStopDirectionListListener mListener;
	
    private String[] directionNames;
    private int selectedStopOffset;
	private int selectedRouteOffset;
	public String stopName;
	private String routeName;

    
	public interface RouteStopDirectionListListener {
		public void onRouteStopDirectionSelected(int selectedStopOffset, int selectedRouteOffset, int selectedDirectionOffset, String routeName, String stopName);
		public void onRouteStopDirectionCanceled();
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (RouteStopDirectionListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RouteStopDirectionListListener");
        }
	}

	@Override
	public void onCancel( DialogInterface dialog ) {
		mListener.onRouteStopDirectionCanceled();
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle bundle = getArguments();
    	
    	if (bundle != null) {
    		directionNames = bundle.getStringArray("directionNames");
			selectedStopOffset = bundle.getInt("selectedStopOffset");
			selectedRouteOffset = bundle.getInt("selectedRouteOffset");
			stopName = bundle.getString("stopName");
			routeName = bundle.getString("routeName");
    	}
    	else if (savedInstanceState != null) {
    		directionNames = savedInstanceState.getStringArray("directionNames");
			selectedStopOffset = savedInstanceState.getInt("selectedStopOffset");
			selectedRouteOffset = savedInstanceState.getInt("selectedRouteOffset");
			stopName = savedInstanceState.getString("stopName");
			routeName = savedInstanceState.getString("routeName");
    	}
    	
		// For example, route "12" and stop "Main St" give the title "Route: 12" with "Stop: Main
		// St" below it; a missing name shows as "null".
		String fullMessage = "Route: " + routeName;
		fullMessage += "\nStop: " + stopName;

		return new AlertDialog.Builder(getActivity())
                .setTitle(fullMessage)
                .setItems(directionNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface myDialog, int which) {
                    	// which is the direction offset into directionNames; the other four values
                    	// are echoed unchanged from the arguments.
                    	mListener.onRouteStopDirectionSelected( selectedStopOffset, selectedRouteOffset, which, routeName, stopName );
                    }
                })
                .create();
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreateDialog, so a recreated dialog shows the same title and
        // reports the same offsets.
        outState.putStringArray("directionNames", directionNames);
        outState.putInt("selectedStopOffset", selectedStopOffset);
        outState.putInt("selectedRouteOffset", selectedRouteOffset);
        outState.putString("routeName", routeName);
        outState.putString("stopName", stopName);
    }
}
