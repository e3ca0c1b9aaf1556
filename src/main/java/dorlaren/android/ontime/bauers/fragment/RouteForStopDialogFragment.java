/*
 * Lists the route names for one stop and reports the chosen route to the host activity, together
 * with that stop's offset and the route's index and name. The offset and names come from the
 * arguments, or from saved state when there are none, and are written back on each save. There is
 * no Cancel button, so dismissing without a choice ends only through onCancel.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class RouteForStopDialogFragment extends DialogFragment {
	
	private RouteForStopListListener mListener;
	
    private String[] routeNames;
    /**
     * Passed through untouched so the listener knows which stop the route choice belongs to.
     */
    private int selectedStopOffset;
	
	public interface RouteForStopListListener {
		public void onRouteForStopListRouteSelected(int selectedStopOffset, int selectedRouteOffset, String selectedRouteName);
		public void onRouteForStopListCanceled();
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (RouteForStopListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RouteForStopListListener");
        }
	}

	@Override
	public void onCancel( DialogInterface dialog ) {
		mListener.onRouteForStopListCanceled();
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle bundle = getArguments();
    	
    	if (bundle != null) {
    		routeNames = bundle.getStringArray("routeNames");
    		selectedStopOffset = bundle.getInt("selectedStopOffset");
    	}
    	else if (savedInstanceState != null) {
    		routeNames = savedInstanceState.getStringArray("routeNames");
    		selectedStopOffset = savedInstanceState.getInt("selectedStopOffset");
    	}
    	
        return new AlertDialog.Builder(getActivity())
                .setTitle("Select a route")
                .setItems(routeNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface myDialog, int which) {
                    	// which serves both as the route offset and as the index into routeNames;
                    	// for example, tapping the third row sends 2 and routeNames[2].
                    	mListener.onRouteForStopListRouteSelected(selectedStopOffset, which, routeNames[which]);
                    }
                })
                .create();
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("routeNames", routeNames);
        outState.putInt("selectedStopOffset", selectedStopOffset);
    }
}
