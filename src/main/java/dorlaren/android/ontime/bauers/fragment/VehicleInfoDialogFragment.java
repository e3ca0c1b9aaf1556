/*
 * Shows a read-only dialog with a vehicle's name and route and, when known, its next stop and next
 * stop time, taken from fragment arguments or saved state. The host activity is bound as the
 * VehicleInfoDialogListener in onAttach. It is told when the dialog is cancelled or closed with
 * its only button.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class VehicleInfoDialogFragment extends DialogFragment {

    private VehicleInfoDialogListener mListener;
    private String routeName;
    private String assetName;
    private String nextStopTime;
    private String nextStopName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach time with a
            // ClassCastException.
            mListener = (VehicleInfoDialogListener)activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement VehicleInfoDialogListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mListener.onVehicleInfoCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get arguments from fragment
        Bundle args = getArguments();
        // Get the data (if fragment was created)
        if(args != null){
            routeName = args.getString("routeName");
            assetName = args.getString("assetName");
            nextStopTime=args.getString("nextStopTime");
            nextStopName=args.getString("nextStopName");

        } else if (savedInstanceState != null) {
            routeName = savedInstanceState.getString("routeName");
            assetName = savedInstanceState.getString("assetName");
            nextStopTime=savedInstanceState.getString("nextStopTime");
            nextStopName=savedInstanceState.getString("nextStopName");


        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Vehicle Info");
        // Name and route are always included, so a missing value appears as "null", and each part
        // is separated by a blank line. With next stop "Main St" and no time, the message ends
        // with "Next Stop:\nMain St".
        String message = "Name:\n" + assetName + "\n\n" +
                "Route:\n" + routeName;
        // The next-stop parts are added only for non-null, non-empty values.
        if(nextStopName != null && !nextStopName.equals("")) {
            message +=  "\n\n" + "Next Stop:\n" + nextStopName;
        }
        if(nextStopTime != null && !nextStopTime.equals("")) {
            message +=  "\n\n" + "Next Stop Time:\n" + nextStopTime;
        }
        builder.setMessage(message);
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mListener.onVehicleInfoCanceled();
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Keys mirror those read in onCreateDialog so the text can be rebuilt after recreation.
        savedInstanceState.putString("routeName", routeName);
        savedInstanceState.putString("assetName", assetName);
        savedInstanceState.putString("nextStopTime", nextStopTime);
        savedInstanceState.putString("nextStopName", nextStopName);


    }

    public interface VehicleInfoDialogListener {
        public void onVehicleInfoCanceled();
    }

}
