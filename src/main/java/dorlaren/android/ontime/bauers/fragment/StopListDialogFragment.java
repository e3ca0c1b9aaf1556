/*
 * Shows stop names in a dialog list and reports the tapped row's index, or a cancel, to the host
 * activity. The names come from the arguments, or from saved state when there are none, and are
 * saved again on each state save. The Cancel button, back press and an outside touch all reach
 * onStopListCanceled.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class StopListDialogFragment extends DialogFragment {
	
	private StopListListener mListener;
	
    private String[] stopNames;
	
	public interface StopListListener {
		public void onStopListStopSelected(int offset);
		public void onStopListCanceled();
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (StopListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StopListListener");
        }
	}

	@Override
	public void onCancel( DialogInterface dialog ) {
		// Covers dismissal by back press or an outside touch; the Cancel button reports through
		// its own listener.
		mListener.onStopListCanceled();
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle bundle = getArguments();
    	
    	if (bundle != null) {
    		// Arguments take priority; saved state is read only when the fragment has none.
    		stopNames = bundle.getStringArray("stopNames");
    	}
    	else if (savedInstanceState != null) {
    		stopNames = savedInstanceState.getStringArray("stopNames");
    	}
    	
        return new AlertDialog.Builder(getActivity())
                .setTitle(
                            "Select a stop"
                         )
                .setItems(stopNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface myDialog, int which) {
                    	// Only the index is sent, not the name, so the host finds the stop by the
                    	// same order it used when it passed in stopNames.
                    	mListener.onStopListStopSelected(which);
                    }
                })
                .setNegativeButton("Cancel",
                		new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	mListener.onStopListCanceled();
                            }
                        }
                 )
                .create();
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The names are saved on every state save; onCreateDialog reads them back only when the
        // fragment has no arguments.
        outState.putStringArray("stopNames", stopNames);
    }
}
