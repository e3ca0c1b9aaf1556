/*
 * Shows a text box where the user types a client name and hands that name to the host activity,
 * which must implement ClientLocationEntryListener. The name is sent either from the OK button or
 * from the keyboard's Done action. newInstance stores the company id, tdsUser and the
 * public-clients flag on the instance, onSaveInstanceState writes them to the bundle, and onCreate
 * reads them back after recreation, so hasPublicClients is set before onCreateView and onStart
 * read it. When that flag is true, the public-clients button forwards presses to the listener;
 * when false, its holder is removed from the layout and the soft keyboard is shown on start and
 * hidden after Done.
 */
package dorlaren.android.ontime.bauers.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dorlaren.android.ontime.bauers.R;

public class ClientLocationEntryFragment extends Fragment implements TextView.OnEditorActionListener {
	
	/**
	 * Set in onAttach from the host activity; the button, editor and public-client callbacks all
	 * report through it.
	 */
	private ClientLocationEntryListener mListener;
	
	private EditText mEditText;
	private TextView mMessage;
	private Button mOk;
	private Button mPublicClients;
	
	private Long companyId;
	private String tdsUser;
	private Boolean hasPublicClients;
	
	public interface ClientLocationEntryListener {
		public void onClientNameEntered( String clientName );
		public void onPublicClientButtonPressed();
	};
	
	/**
	 * Fields are set directly on the new instance; after the system recreates the fragment they
	 * come back only through the bundle written in onSaveInstanceState and read in onCreate.
	 */
	public static ClientLocationEntryFragment newInstance(Long companyId, String tdsUser, Boolean hasPublicClients ) {
		ClientLocationEntryFragment clientLocationEntryFragmentInstance = new ClientLocationEntryFragment();
		clientLocationEntryFragmentInstance.companyId = companyId;
		clientLocationEntryFragmentInstance.tdsUser = tdsUser;
    clientLocationEntryFragmentInstance.hasPublicClients = hasPublicClients;
		return clientLocationEntryFragmentInstance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (ClientLocationEntryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ClientLocationEntryListener");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A null bundle means a first creation, so the values set by newInstance are kept.
		if (savedInstanceState != null) {
			companyId = savedInstanceState.getLong("companyId");
			tdsUser = savedInstanceState.getString("tdsUser");
            hasPublicClients = savedInstanceState.getBoolean("hasPublicClients");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.client_location_entry, container, false);

		mEditText = (EditText)rootView.findViewById(R.id.client_name);
		mMessage = (TextView)rootView.findViewById(R.id.message);
		mOk = (Button)rootView.findViewById(R.id.ok);
        
        mMessage.setText(R.string.client_name_entry_prompt);
        
        // Focus goes to the name box so typed text and the keyboard requested in onStart go to it.
        mEditText.requestFocus();
        
        // Routes the keyboard's action key to onEditorAction below.
        mEditText.setOnEditorActionListener(this);
        
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Sends the text as typed, with no checks; an empty box gives an empty string.
            	mListener.onClientNameEntered(mEditText.getText().toString());
            }
        });

        // mPublicClients is looked up and wired only in this branch, so it stays null when the
        // flag is false.
        if (hasPublicClients){
            mPublicClients = (Button)rootView.findViewById(R.id.public_clients);
            mPublicClients.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    mListener.onPublicClientButtonPressed();
                }
            });
        }
        else{
            // The holder is removed from its parent, so the button and anything else inside the
            // holder take no room in the layout.
            ViewGroup publicHolder = (ViewGroup)rootView.findViewById(R.id.public_client_holder);
            ViewGroup mainView = (ViewGroup)publicHolder.getParent();
            mainView.removeView ( publicHolder );
        }


        return rootView;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// The keyboard is requested only when there is no public-clients button on screen.
		if (!hasPublicClients ) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Any other action returns false, so the system handles it as it normally would.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			mListener.onClientNameEntered(mEditText.getText().toString());
			// Hide the soft-input keyboard.
			if ( !hasPublicClients ) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
				InputMethodManager.RESULT_UNCHANGED_SHOWN);
			}
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Replaces the prompt set in onCreateView; mMessage exists only after onCreateView has run, so
	 * callers must wait until then.
	 */
	public void setMessage(CharSequence cs) {
		mMessage.setText(cs);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Keys match those read in onCreate.
        outState.putLong("companyId", companyId);
        outState.putString("tdsUser", tdsUser);
        outState.putBoolean("hasPublicClients", hasPublicClients);
    }
}
