/*
 * Binds per-route stop schedules into list rows for a stop-times list. Each row shows a route
 * name, the formatted next departure, a countdown to that departure and the formatted schedule.
 * getView pairs items[position] with routeNames[position] and caches the row's child views in a
 * ViewHolder stored as the view tag. It then shows or collapses each section according to which
 * schedule values are present, and formatSeconds turns the remaining seconds into short text for
 * the countdown.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorlaren.android.ontime.bauers.R;
import dorlaren.android.ontime.bauers.shared.FormattedStopSchedule;

public class StopTimeAdapter extends ArrayAdapter<FormattedStopSchedule> {
    private final Activity context;
    private FormattedStopSchedule[] items;
    private String[] routeNames;
    private String routeName ;

    public String getRouteName() {
        return routeName;
    }

    /**
     * The items array is handed to ArrayAdapter, so the row count follows items.length. routeNames
     * is read at the same position and must be at least that long, or getView throws
     * ArrayIndexOutOfBoundsException.
     */
    public StopTimeAdapter(Activity context, int textViewResourceId, String[] routeNames, FormattedStopSchedule[] items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.routeNames=routeNames;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once and kept in a new holder. Recycled rows reuse the holder
        // from their tag instead.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.stop_time_row, null, true);
            // configure view holder
            holder = new ViewHolder();
            holder.stopTimeRouteNameTv = (TextView) rowView.findViewById(R.id.stopTimeRouteName);
            holder.stopTimeNextDepartureTv = (TextView) rowView.findViewById(R.id.stopTimeNextDeparture);
            holder.stopTimeNextDepartureInTv = (TextView)rowView.findViewById(R.id.stopTimeNextDepartureIn);
            holder.stopTimeDepartureTimesTv = (TextView)rowView.findViewById(R.id.stopTimeDepartureTimes);

            holder.nextDepartureAt = (LinearLayout)rowView.findViewById(R.id.nextDepartureAt);
            holder.whichIsIn = (LinearLayout)rowView.findViewById(R.id.whichIsIn);
            holder.departureTimes = (LinearLayout)rowView.findViewById(R.id.departureTimes);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Items and route names are parallel arrays, both read at the same position.
        final FormattedStopSchedule formattedStopSchedule = items[position];
        final String routeName = routeNames[position];


        holder.stopTimeRouteNameTv.setText(routeName);

        // A recycled row keeps whatever visibility and size it had for its previous item, so each
        // of the three sections sets both in both branches rather than only when shown.
        if(formattedStopSchedule.getFormattedNextStopTime() != null) {
            holder.stopTimeNextDepartureTv.setText(formattedStopSchedule.getFormattedNextStopTime());
            holder.nextDepartureAt.setVisibility(View.VISIBLE);
            holder.nextDepartureAt.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        } else {
            holder.nextDepartureAt.setVisibility(View.INVISIBLE);
            // INVISIBLE alone would still reserve the section's space; replacing the layout params
            // with 0 by 0 collapses it, and the shown branch restores MATCH_PARENT by
            // WRAP_CONTENT.
            holder.nextDepartureAt.setLayoutParams(new LinearLayout.LayoutParams(0,0));
        }

        if(formattedStopSchedule.getFormattedSchedule() != null) {
            holder.departureTimes.setVisibility(View.VISIBLE);
            holder.stopTimeDepartureTimesTv.setText(formattedStopSchedule.getFormattedSchedule());
            holder.departureTimes.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        } else {
            holder.departureTimes.setVisibility(View.INVISIBLE);
            holder.departureTimes.setLayoutParams(new LinearLayout.LayoutParams(0,0));
        }
        if(formattedStopSchedule.getNextStopTime() != null) {
            // The countdown is the next stop time minus now in milliseconds, divided by 1000, and
            // is fixed when the row is bound, so it only changes when the list rebinds. A
            // departure 125500 ms away gives 125 seconds, shown as "2 mins and 5 secs"; a time
            // already passed gives a negative value and shows "--".
            holder.stopTimeNextDepartureInTv.setText(formatSeconds((formattedStopSchedule.getNextStopTime().getTime() - System.currentTimeMillis())/1000));
            holder.whichIsIn.setVisibility(View.VISIBLE);
            holder.whichIsIn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        } else {
            holder.whichIsIn.setVisibility(View.INVISIBLE);
            holder.whichIsIn.setLayoutParams(new LinearLayout.LayoutParams(0,0));
        }




        return rowView;
    }
    /**
     * Returns "--" for null, zero or negative input. Above one day only a coarse "> N days" or ">
     * N hours" is given; otherwise the value is split into hours, minutes and seconds and at most
     * two units are joined with "and".
     */
    private String formatSeconds(Long seconds) {
        String rtnValue = "";
        try {
            if (seconds != null && seconds > 0) {
                //Over a day
                if (seconds > 86400) {
                    // Between one and two days the text is in hours, e.g. 90000 gives "> 25
                    // hours"; above two days it is in days, e.g. 200000 gives "> 2 days". Exactly
                    // 86400 is not over a day and falls to the breakdown below as "24 hrs".
                    if (seconds > (86400 * 2)) {
                        rtnValue = "> " + (int)Math.floor(seconds / 86400) + " days";
                    } else {
                        rtnValue = "> " + (int)Math.floor(seconds / 3600) + " hours";
                    }

                } else {

                    // Integer division already truncates, so the units are whole: 3725 gives 1
                    // hour with remainder 125, then 2 minutes and 5 seconds.
                    long hours = (long)Math.floor(seconds / 3600);
                    seconds = (seconds % 3600);
                    long minutes = (long)Math.floor(seconds / 60);
                    seconds = (seconds % 60);

                    String hoursPart = null;
                    if (hours > 0) {
                        if (hours > 1)
                            hoursPart = hours + " hrs";
                        else
                            hoursPart = hours + " hr";
                    }
                    String minutesPart = null;
                    if (minutes > 0) {
                        if (minutes > 1)
                            minutesPart = minutes + " mins";
                        else
                            minutesPart = minutes + " min";
                    }
                    String secondsPart = null;
                    if (seconds > 0) {
                        if (seconds > 1)
                            secondsPart = seconds + " secs";
                        else
                            secondsPart = seconds+ " sec";
                    }

                    // Only the largest non-zero unit and the one directly below it are kept, and
                    // the lower one is dropped when it is zero. For example, 3725 gives "1 hr and
                    // 2 mins", 3605 gives "1 hr", and 61 gives "1 min and 1 sec".
                    if (hoursPart != null) {
                        rtnValue =  hoursPart;
                        if (minutesPart != null)
                            rtnValue = rtnValue + " and " + minutesPart;
                    } else if (minutesPart != null) {
                        rtnValue = minutesPart;
                        if (secondsPart != null)
                            rtnValue = rtnValue + " and " + secondsPart;
                    } else if (secondsPart != null) {
                        rtnValue = secondsPart;
                    }
                }
            } else {
                rtnValue = "--";
            }
        } catch (Exception e) {
            // If formatting throws, the raw number of seconds is returned as text instead.
            rtnValue = seconds.toString();
        }
        return rtnValue;
    }
    /**
     * Holds the row's views, found once at inflation, so that rebinding a recycled row skips the
     * findViewById lookups. The three layouts are the sections that are shown or collapsed.
     */
    static class ViewHolder {
        public TextView stopTimeRouteNameTv;
        public TextView stopTimeNextDepartureTv;
        public TextView stopTimeNextDepartureInTv;
        public TextView stopTimeDepartureTimesTv;

        public LinearLayout nextDepartureAt;
        public LinearLayout whichIsIn;
        public LinearLayout departureTimes;

    }
}
