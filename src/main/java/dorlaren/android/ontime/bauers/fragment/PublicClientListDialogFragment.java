/*
 * Shows the public client names passed in as a tappable list in an alert dialog and reports the
 * chosen name, or a cancel, to the host activity. The names come from the "publicClientNames"
 * argument, or from saved state when there are no arguments, and are saved again on each state
 * save.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class PublicClientListDialogFragment extends DialogFragment {
	
	private PublicClientListListListener mListener;
	
    private String[] publicClientNames;
	
	public interface PublicClientListListListener {
		public void onPublicClientSelected(String publicClientName);
		public void onPublicClientListCanceled();
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (PublicClientListListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PublicClientListListListener");
        }
	}

	@Override
	public void onCancel( DialogInterface dialog ) {
		// Runs for back press or an outside touch; the Cancel button reports the same event
		// through its own listener.
		mListener.onPublicClientListCanceled();
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle bundle = getArguments();
    	
    	// Arguments take priority; saved state is read only when the fragment has none.
    	if (bundle != null) {
    		publicClientNames = bundle.getStringArray("publicClientNames");
    	}
    	else if (savedInstanceState != null) {
    		publicClientNames = savedInstanceState.getStringArray("publicClientNames");
    	}
    	
        return new AlertDialog.Builder(getActivity())
                .setTitle("Select a Public Client")
                .setItems(publicClientNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// which is the tapped row's index, so the name is taken from the same
                    	// array the list was built from.
                    	mListener.onPublicClientSelected(publicClientNames[which]);
                    }
                })
                .setNegativeButton("Cancel",
                		new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	mListener.onPublicClientListCanceled();
                            }
                        })
                .create();
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("publicClientNames", publicClientNames);
    }
}
