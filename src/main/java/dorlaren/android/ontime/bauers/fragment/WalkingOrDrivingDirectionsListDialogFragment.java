/*
 * Asks whether the user wants walking or driving directions to a stop and hands the choice, with
 * the stop offset, to the host activity through WalkingOrDrivingDirectionsListener. The offset
 * comes from arguments or saved state and is written back on save so it survives recreation.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class WalkingOrDrivingDirectionsListDialogFragment extends DialogFragment {
    private WalkingOrDrivingDirectionsListener mListener;
    private int stopOffset;
    /**
     * The array order defines the mode passed to the listener: 0 is walking, 1 is driving.
     */
    private String[] directionTypes = { "Walking", "Driving" };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (WalkingOrDrivingDirectionsListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement WalkingOrDrivingDirectionsListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing without picking an item reports a cancel instead of a selection.
        mListener.onDirectionsListenerSelectionCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get arguments from fragment
        Bundle args = getArguments();

        // Get the data (if fragment was created)
        if (args != null) {
            // getInt returns 0 when the key is missing, so a caller that omits stopOffset gets
            // offset 0.
            stopOffset = args.getInt("stopOffset");
        } else if (savedInstanceState != null) {
            stopOffset = savedInstanceState.getInt("stopOffset");
        }
        // Chain together various setter methods to set the dialog
        // characteristics
        return new AlertDialog.Builder(getActivity())
                .setTitle("Would you like walking or driving directions?")
                .setItems(directionTypes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface myDialog, int position) {
                        // position is the index of the tapped item in directionTypes and is passed
                        // on as the mode.
                        mListener.onDirectionsListenerTypeSelected(stopOffset, position);
                    }
                }).create();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("stopOffset", stopOffset);
    }

    // Defines the listener interface
    public interface WalkingOrDrivingDirectionsListener {
        public void onDirectionsListenerTypeSelected(int stopOffset, int mode);
        public void onDirectionsListenerSelectionCanceled();
    }

}
