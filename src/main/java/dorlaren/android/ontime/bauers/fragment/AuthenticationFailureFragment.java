package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import dorlaren.android.ontime.bauers.R;

/**
 * Non-cancelable dialog shown when the server refuses the key or the user; OK hands the end of the
 * session to the host activity.
 */
public class AuthenticationFailureFragment extends DialogFragment {

	private AuthenticationFailureOKSelectedListener mListener;

	public interface AuthenticationFailureOKSelectedListener {
		public void onAuthenticationFailureOKSelected();
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (AuthenticationFailureOKSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AuthenticationFailureOKSelectedListener");
        }
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog myDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.authentication_error_title))
                .setCancelable(false)
                .setMessage(getString(R.string.authentication_error_message))
                .setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mListener.onAuthenticationFailureOKSelected();
                        }
                    }
                )
                .create();

		setCancelable(false);
    	return myDialog;
    }
}
