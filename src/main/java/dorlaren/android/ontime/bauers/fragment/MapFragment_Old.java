/*
 * An empty support-library fragment with no views or behaviour of its own.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.support.v4.app.Fragment;

public class MapFragment_Old extends Fragment {
}
