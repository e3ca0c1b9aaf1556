/*
 * Shows a dialog listing the stop times for routes at one stop and reports the user's choice to
 * the host activity. onAttach binds the activity as the StopTimesDialogListener. onCreateDialog
 * fills the fields from arguments or saved state and wraps a StopTimeAdapter list in an
 * AlertDialog, and onSaveInstanceState writes the same keys it reads back. The stop offset is
 * passed unchanged to the listener when directions are requested.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import dorlaren.android.ontime.bauers.R;
import dorlaren.android.ontime.bauers.shared.FormattedStopSchedule;

public class StopTimesDialogFragment extends DialogFragment {

    private StopTimesDialogListener mListener;
    private String[] routeNames;
    private FormattedStopSchedule[] stopSchedules;
    private String stopName;
    private int stopOffset;
    private boolean googleNavigationInstalled;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException naming the activity, before any dialog is built.
            mListener = (StopTimesDialogListener)activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement StopTimesDialogListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or an outside touch reports the same cancel event as the Cancel button.
        mListener.onStopTimesCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get arguments from fragment
        Bundle args = getArguments();
        // Get the data (if fragment was created)
        if(args != null) {

            // Arguments take priority: when they are present the saved state is not read, and
            // saved state is used only when the fragment has no arguments.
            routeNames = args.getStringArray("routeNames");
            stopName = args.getString("stopName");
            stopOffset = args.getInt("stopOffset");
            googleNavigationInstalled = args.getBoolean("googleNavigationInstalled");
            Parcelable[] stopScheduleParcelables =  args.getParcelableArray("stopSchedules");
            if (stopScheduleParcelables != null) {
                // getParcelableArray returns a Parcelable[] that cannot be cast to the subtype
                // array, so the elements are copied into a new FormattedStopSchedule[]. An element
                // of another type would raise ArrayStoreException, and if the key is absent the
                // field stays null.
                stopSchedules = Arrays.copyOf(stopScheduleParcelables, stopScheduleParcelables.length, FormattedStopSchedule[].class);
            }
        } else if (savedInstanceState != null) {
            stopOffset = savedInstanceState.getInt("stopOffset");
            stopName = savedInstanceState.getString("stopName");
            routeNames = savedInstanceState.getStringArray("routeNames");
            Parcelable[] savedStopScheduleParcelables = savedInstanceState.getParcelableArray("stopSchedules");
            if (savedStopScheduleParcelables != null) {
                stopSchedules = Arrays.copyOf(savedStopScheduleParcelables, savedStopScheduleParcelables.length, FormattedStopSchedule[].class);
            }
            googleNavigationInstalled = savedInstanceState.getBoolean("googleNavigationInstalled");
        }


        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.stop_times, null);
        TextView stopNameTitle = (TextView) v.findViewById(R.id.stopTimeStopName);
        // String.valueOf turns a missing stop name into the text "null" instead of throwing.
        stopNameTitle.setText(String.valueOf(stopName));
        TextView savedTripsTitle = (TextView) v.findViewById(R.id.saved_trips_dialog_title);
        savedTripsTitle.setText("Stop Times");
        // Listview Locations
        ListView mLocationList = (ListView) v.findViewById(R.id.trip_list);

        // routeNames and stopSchedules become the adapter's parallel arrays, so they must line up
        // by index.
        StopTimeAdapter adapter = new StopTimeAdapter(this.getActivity(),
                android.R.layout.simple_list_item_1,routeNames,stopSchedules);

        mLocationList.setAdapter(adapter);




        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.DialogSlideAnim);

        builder.setView(v);

        // The directions button is added only when the flag says navigation is installed; Cancel
        // is always present.
        if(googleNavigationInstalled) {
            builder.setPositiveButton("Directions to Stop", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mListener.onStopTimesNavigationSelected(stopOffset);
                }
            });
        }
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mListener.onStopTimesCanceled();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Keys match those read in onCreateDialog so the fields survive recreation.
        savedInstanceState.putStringArray("routeNames",routeNames);
        savedInstanceState.putParcelableArray("stopSchedules",stopSchedules);
        savedInstanceState.putString("stopName",stopName);
        savedInstanceState.putInt("stopOffset", stopOffset);
        savedInstanceState.putBoolean("googleNavigationInstalled",googleNavigationInstalled);
    }

    public interface StopTimesDialogListener {
        public void onStopTimesNavigationSelected(int index);

        public void onStopTimesCanceled();
    }

}
