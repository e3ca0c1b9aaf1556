/*
 * Reports a failed server request and offers Cancel or Try again to the host activity. The
 * arguments say which loader failed and carry the data it needs to run again, and those values are
 * also saved and restored. Try again builds a fresh bundle whose contents depend on the loader.
 * The dialog can't be dismissed by back press or an outside touch, so it ends only through one of
 * its two buttons.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.android.ontime.bauers.OnTimeActivity;
import dorlaren.android.ontime.bauers.R;

public class ServerConnectionFailureDialogFragment extends DialogFragment {
	
	private ServerConnectionFailureButtonListener mListener;
	
	/**
	 * Absent keys read back from a Bundle as 0 or null, the same as these defaults.
	 */
	private int routeId = 0;
	private Long stopId = (long)0;
	private int routeOffset = 0;
	private int stopOffset = 0;
	private int glnsOffset = 0;
	private String clientName = null;
	private String direction = null;
	/**
	 * Identifies which loader failed; it decides what the retry bundle holds and is handed back on
	 * Cancel.
	 */
	private int loader = 0;
	
	public interface ServerConnectionFailureButtonListener {
		public void onServerConnectionFailureTryAgainSelected(Bundle bundle);
		public void onServerConnectionFailureCancelSelected(int loader);
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (ServerConnectionFailureButtonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ServerConnectionFailureButtonListener");
        }
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle bundle = getArguments();
    	
    	if (bundle != null) {
    		routeId = bundle.getInt("routeId");
    		stopId = bundle.getLong("stopId");
    		stopOffset = bundle.getInt("stopOffset");
    		routeOffset = bundle.getInt("routeOffset");
    		glnsOffset = bundle.getInt("glnsOffset");
    		loader = bundle.getInt("loader");
    		clientName = bundle.getString("clientName");
    		direction = bundle.getString("direction");
    	}
    	else if (savedInstanceState != null) {
    		routeId = savedInstanceState.getInt("routeId");
    		stopId = savedInstanceState.getLong("stopId");
    		stopOffset = savedInstanceState.getInt("stopOffset");
    		routeOffset = savedInstanceState.getInt("routeOffset");
    		glnsOffset = savedInstanceState.getInt("glnsOffset");
    		loader = savedInstanceState.getInt("loader");
    		clientName = savedInstanceState.getString("clientName");
    		direction = savedInstanceState.getString("direction");
    	}

    	// Cancel takes the positive button slot and Try again the negative one, which sets the
    	// side of the dialog each one appears on.
    	AlertDialog myDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.server_connection_error_title))
                .setCancelable(false)
                .setMessage(getString(R.string.server_connection_error_message))
                .setPositiveButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Only the loader id is passed back, so the host knows which load to
                            // give up.
                            mListener.onServerConnectionFailureCancelSelected(loader);
                        }
                    }
                )
                // Set the action buttons
                .setNegativeButton(getString(R.string.try_again),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Bundle retryBundle = new Bundle();
                            // The loader id goes into every retry bundle so the host can restart
                            // the same load.
                            retryBundle.putInt("loader", loader);

                            // The stop info loader retries with the stop details; any other loader retries with the client name
                            if (loader == OnTimeActivity.STOP_INFO_DATA_LOADER)
                            {
                                retryBundle.putInt("routeId", routeId);
                                retryBundle.putLong("stopId", stopId);
                                retryBundle.putInt("stopOffset", stopOffset);
                                retryBundle.putInt("routeOffset", routeOffset);
                                retryBundle.putInt("glnsOffset", glnsOffset);
                                retryBundle.putString("direction", direction);
                            }
                            else
                            {
                                // For other loaders the client name is carried; the host adds
                                // what else the retried load needs.
                                retryBundle.putString("clientName", clientName);
                            }
                            // The new bundle holds only the keys for its branch plus the loader;
                            // nothing else from the arguments is passed along.
                            mListener.onServerConnectionFailureTryAgainSelected(retryBundle);
                        }
                    }
                )
                .create();


		// DialogFragment applies its own cancelable flag to the dialog it shows, so the flag is
		// cleared here as well as on the builder; otherwise back press could still dismiss the
		// dialog.
		setCancelable(false);
    	return myDialog;
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreateDialog, so a recreated dialog retries with the same
        // data.
        outState.putInt("routeId", routeId);
        outState.putLong("stopId", stopId);
        outState.putInt("stopOffset", stopOffset);
        outState.putInt("routeOffset", routeOffset);
        outState.putInt("glnsOffset", glnsOffset);
        outState.putInt("loader", loader);
        outState.putString("clientName", clientName);
        outState.putString("direction", direction);
    }
}
