/*
 * Lets the user tick any number of routes in a multi-choice dialog and, on OK, gives the host
 * activity both the starting ticks and the current ones. routeNames and routeSelections come from
 * the arguments or from saved state. Each check-box index addresses both arrays, so they must be
 * the same length. Both the Cancel button and back press end in onRouteSelectionCanceled.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class RouteListDialogFragment extends DialogFragment {
	
	private RouteListListener mListener;
	
    private String[] routeNames;
	/**
	 * The starting state as supplied; the dialog only reads it.
	 */
	private boolean[] routeSelections;
	/**
	 * The live ticks shown by the dialog and changed by its click listener.
	 */
	private boolean[] selections;
	
	public interface RouteListListener {
		public void onRouteSelectionOKButtonPressed(boolean[] oldSelections, boolean[] newSelections);
		public void onRouteSelectionCanceled();
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (RouteListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RouteListListener");
        }
	}

	@Override
	public void onCancel( DialogInterface dialog ) {
		mListener.onRouteSelectionCanceled();
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle bundle = getArguments();
    	
    	if (bundle != null) {
    		routeNames = bundle.getStringArray("routeNames");
    		routeSelections = bundle.getBooleanArray("routeSelections");
    	}
    	else if (savedInstanceState != null) {
    		routeNames = savedInstanceState.getStringArray("routeNames");
    		routeSelections = savedInstanceState.getBooleanArray("routeSelections");
    	}
    	
    	// Checks are made on a copy so routeSelections keeps the starting state; OK passes both
    	// arrays so the listener can compare them. The copy saved at recreation keeps the checks.
    	selections = savedInstanceState != null && savedInstanceState.containsKey("selections")
    			? savedInstanceState.getBooleanArray("selections") : routeSelections.clone();
    	
        return new AlertDialog.Builder(getActivity())
                .setTitle("Select routes")
                .setMultiChoiceItems(routeNames, selections, new DialogInterface.OnMultiChoiceClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                        // For example, ticking row 1 sets selections[1] to true while
                        // routeSelections[1] keeps its old value.
                        selections[whichButton] = isChecked;  
                    }  
                })
                .setPositiveButton("OK",
                		new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	// The listener receives the fragment's own arrays, so it sees the
                            	// live ticks as they stand at the moment OK is pressed.
                            	mListener.onRouteSelectionOKButtonPressed(routeSelections, selections);
                            }
                        })
                .setNegativeButton("Cancel",
                		new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	mListener.onRouteSelectionCanceled();
                            }
                        })
                .create();
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("routeNames", routeNames);
        outState.putBooleanArray("selections", selections);
        // routeSelections is saved too, so the comparison handed over on OK still starts from the
        // original state after recreation.
        outState.putBooleanArray("routeSelections", routeSelections);
    }
}
