/*
 * Lets the user pick a client location for a company, either by typing a client name or by
 * choosing from a list of visible clients, and returns the choice to the caller as a result
 * intent. On creation it restores or reads companyId and tdsUser, shows a loading layout and
 * starts a loader that fetches the client locations. onLoadFinished copies the locations into
 * parallel arrays and posts a handler message that swaps the loading layout for the entry form or
 * for a failure dialog. The entry form and dialog callbacks then look names up in those arrays,
 * retry the load, or finish the activity.
 */
package dorlaren.android.ontime.bauers;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import dorlaren.android.ontime.bauers.fragment.AuthenticationFailureFragment;
import dorlaren.android.ontime.bauers.fragment.ClientLocationEntryFragment;
import dorlaren.android.ontime.bauers.fragment.PublicClientListDialogFragment;
import dorlaren.android.ontime.bauers.fragment.ServerConnectionFailureDialogFragment;
import dorlaren.android.ontime.bauers.loaders.ClientLocationsAsyncLoader;
import dorlaren.android.ontime.bauers.loaders.ExceptionHandlingAsyncLoader;
import dorlaren.android.ontime.bauers.shared.ClientLocation;

public class ClientLocationActivity extends Activity
        implements LoaderManager.LoaderCallbacks<Object>,
        ClientLocationEntryFragment.ClientLocationEntryListener,
        AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener,
        ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener,
        PublicClientListDialogFragment.PublicClientListListListener {

    /**
     * Parallel arrays filled together in onLoadFinished, so the same index gives one location's
     * company location id, client id and name.
     */
    private long[] companyLocationIds;
    private long[] clientIds;
    private String[] clientNames;
    /**
     * Names of only the visible locations, in load order; it stays unchanged when no location is
     * visible, which is null on a fresh start.
     */
    private String[] visibleClientNames;

    private String tdsUser;
    private Long companyId;

    /**
     * Loader id shared by initLoader in onCreate and restartLoader on retry, so a retry replaces
     * the same loader.
     */
    public static final int CLIENT_LOCATIONS_DATA_LOADER = 86;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // A saved state takes priority over intent extras, so a recreated activity keeps its
        // loaded arrays as well as its identity values.
        if(savedInstanceState!=null){
            //We are restoring
            companyId = savedInstanceState.getLong("companyId");
            tdsUser = savedInstanceState.getString("tdsUser");
            companyLocationIds = savedInstanceState.getLongArray("companyLocationIds");
            clientIds = savedInstanceState.getLongArray("clientIds");
            clientNames = savedInstanceState.getStringArray("clientNames");
            visibleClientNames = savedInstanceState.getStringArray("visibleClientNames");
        } else {
            //New Instance of the activity so get data from extras
            Bundle args = getIntent().getExtras();
            if(args!=null){
                companyId = args.getLong("companyId");
                tdsUser = args.getString("tdsUser");
            }
        }
        setContentView(R.layout.activity_client_location);
        // companyId and tdsUser must be set before this call, because onCreateLoader reads them;
        // after recreation initLoader reuses the existing loader, which delivers its last result
        // again.
        getLoaderManager().initLoader(CLIENT_LOCATIONS_DATA_LOADER, null, this);

        LayoutInflater mInflater = LayoutInflater.from(this);
        // The loading layout is attached inside the holder and stays until the handler clears the
        // holder for any outcome.
        mInflater.inflate(R.layout.loading, (ViewGroup)findViewById(R.id.loadingHolderClientLocationFragment), true);
    }

    @Override
    protected Dialog onCreateDialog(int id){
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.ui_activity_authenticating));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        // Cancelling the progress dialog finishes the whole activity rather than just closing the
        // dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                ClientLocationActivity.this.finish();
            }
        });
        return dialog;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("tdsUser", tdsUser);
        savedInstanceState.putLong("companyId", companyId);
        savedInstanceState.putLongArray("companyLocationIds", companyLocationIds);
        savedInstanceState.putLongArray("clientIds", clientIds);
        savedInstanceState.putStringArray("clientNames", clientNames);
        savedInstanceState.putStringArray("visibleClientNames", visibleClientNames);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        tdsUser = savedInstanceState.getString("tdsUser");
        // Unlike onCreate, a missing companyId here falls back to -1 instead of 0.
        companyId = savedInstanceState.getLong("companyId", -1);
        companyLocationIds = savedInstanceState.getLongArray("companyLocationIds");
        clientIds = savedInstanceState.getLongArray("clientIds");
        clientNames = savedInstanceState.getStringArray("clientNames");
        visibleClientNames = savedInstanceState.getStringArray("visibleClientNames");
    }

    /**
     * A name with no match leaves the activity open and shows a message on the entry form; a match
     * returns its ids and name with RESULT_OK.
     */
    public void onClientNameEntered(String clientName){
        ClientLocation clientLocation = validateClientName(clientName);

        if(clientLocation==null){
            ClientLocationEntryFragment clientEntryFragment =
                    (ClientLocationEntryFragment)getFragmentManager().findFragmentByTag("clientEntry");
            if(clientEntryFragment!=null){
                clientEntryFragment.setMessage(getText(R.string.login_activity_loginfail_text_both));
            }
        }else{
            Intent intent = new Intent();
            // Extra keys come from string resources, so the receiving activity must read them with
            // the same resource strings.
            intent.putExtra(this.getResources().getString(R.string.prefs_company_location_id), clientLocation.getCompanyLocationId());
            intent.putExtra(this.getResources().getString(R.string.prefs_client_location), clientLocation.getClientID());
            intent.putExtra(this.getResources().getString(R.string.prefs_client_name), clientLocation.getClientName());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Returns the first case-insensitive match, or null. For example, with clientNames {"Acme",
     * "ACME"} and input "acme", the loop stops at index 0, and the result carries clientIds[0] and
     * companyLocationIds[0]. The name stored is the text the user entered, not the spelling in
     * clientNames.
     */
    private ClientLocation validateClientName(String clientName){
        ClientLocation clientLocation = null;
        int offset = -1;

        // The offset == -1 condition ends the loop at the first match, so later duplicates are
        // never chosen.
        for(int i = 0; i < clientNames.length && offset == -1; i++){
            if(clientNames[i].equalsIgnoreCase(clientName)){
                offset = i;
            }
        }

        if(offset>-1){
            clientLocation = new ClientLocation();
            clientLocation.setClientID(clientIds[offset]);
            clientLocation.setCompanyLocationId(companyLocationIds[offset]);
            clientLocation.setClientName(clientName);
        }

        return clientLocation;
    }

    public void onPublicClientButtonPressed(){
        Bundle args = new Bundle();
        // Passes only the visible names, which may be null when no location is visible.
        args.putStringArray("publicClientNames", visibleClientNames);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        PublicClientListDialogFragment publicClientListDialogFragment = new PublicClientListDialogFragment();
        publicClientListDialogFragment.setArguments(args);
        publicClientListDialogFragment.show(ft, "publicClientListDialogFragment");
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Ignores id and args; the loader is built only from the activity's companyId and tdsUser.
        return new ClientLocationsAsyncLoader(this, companyId, tdsUser);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        ExceptionHandlingAsyncLoader exceptionHandlingAsyncLoader = (ExceptionHandlingAsyncLoader)loader;
        int visibleClients;
        // Results with no error fill the arrays; errors are sorted into fatal, authorization and
        // other failures.
        if(exceptionHandlingAsyncLoader.getError()==null){
            if(loader instanceof ClientLocationsAsyncLoader && result!=null){
                ClientLocation[] clientLocations = (ClientLocation[])result;
                companyLocationIds = new long[clientLocations.length];
                clientIds = new long[clientLocations.length];
                clientNames = new String[clientLocations.length];
                visibleClients = 0;
                // First pass copies every location and counts the visible ones, so the second pass
                // can size visibleClientNames exactly. For example, with visible flags true,
                // false, true, the count is 2 and the array holds names 0 and 2.
                for (int i = 0; i < clientLocations.length; i++) {
                    companyLocationIds[i] = clientLocations[i].getCompanyLocationId();
                    clientIds[i] = clientLocations[i].getClientID();
                    clientNames[i] = clientLocations[i].getClientName();
                    if(clientLocations[i].isVisible()) visibleClients++;
                }

                if(visibleClients>0) {
                    visibleClientNames = new String[visibleClients];
                    visibleClients = 0;
                    for (int i = 0; i < clientLocations.length; i++) {
                        if (clientLocations[i].isVisible())
                            visibleClientNames[visibleClients++] = clientLocations[i].getClientName();
                    }
                }

                // UI changes go through the handler instead of being made here, since committing
                // fragment transactions inside onLoadFinished can throw.
                handler.sendEmptyMessage(3);
            }
        }else {
            if (loader instanceof ClientLocationsAsyncLoader) {
                if(exceptionHandlingAsyncLoader.hasFatalException()){
                    // A fatal loader error is rethrown and crashes the activity instead of showing
                    // a dialog.
                    throw new RuntimeException(exceptionHandlingAsyncLoader.getError());
                }else if(exceptionHandlingAsyncLoader.hasAuthorizationException()){
                    handler.sendEmptyMessage(1);
                }else{
                    handler.sendEmptyMessage(2);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loaderObject) { }

    /**
     * Message codes: 1 means authorization failure, 2 means any other load failure, 3 means the
     * locations loaded. Every branch first clears the loading layout.
     */
    private Handler handler = new Handler(){

        public void handleMessage(Message msg){
            if(msg.what==1){
                //auth failure
                //clear the loading screen
                ViewGroup screen;
                if ((screen = (ViewGroup)findViewById(R.id.loadingHolderClientLocationFragment)) != null)
                    screen.removeAllViews();
                AuthenticationFailureFragment authenticationFailureFragment =
                        (AuthenticationFailureFragment)getFragmentManager().findFragmentByTag("authenticationFailureFragment");
                // Looking up the dialog by tag first means a repeated message, such as one after
                // recreation, does not stack a second dialog.
                if(authenticationFailureFragment==null) {
                    FragmentTransaction fragmentTransaction =
                            getFragmentManager().beginTransaction();
                    authenticationFailureFragment = new AuthenticationFailureFragment();
                    authenticationFailureFragment.show(fragmentTransaction, "authenticationFailureFragment");
                }
            }else if(msg.what==2){
                //general failure
                ViewGroup screen;
                if ((screen = (ViewGroup)findViewById(R.id.loadingHolderClientLocationFragment)) != null)
                    screen.removeAllViews();
                ServerConnectionFailureDialogFragment serverConnectionFailureFragment =
                        (ServerConnectionFailureDialogFragment)getFragmentManager().findFragmentByTag("serverConnectionFailureFragment");
                if(serverConnectionFailureFragment==null) {
                    FragmentTransaction fragmentTransaction =
                            getFragmentManager().beginTransaction();
                    serverConnectionFailureFragment = new ServerConnectionFailureDialogFragment();
                    serverConnectionFailureFragment.show(fragmentTransaction, "serverConnectionFailureFragment");
                }
            }else if(msg.what==3){
                //load the client fragment
                ViewGroup screen;
                if ((screen = (ViewGroup)findViewById(R.id.loadingHolderClientLocationFragment)) != null)
                    screen.removeAllViews();
                FragmentManager fragmentManager = getFragmentManager();
                // A result delivered again after recreation finds the restored entry form.
                if (fragmentManager.findFragmentByTag("clientEntry") != null) {
                    return;
                }
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                ClientLocationEntryFragment clientLocationEntryFragment =
                        ClientLocationEntryFragment.newInstance(
                                    companyId,
                                    tdsUser,
                                    visibleClientNames==null?false:true);
                fragmentTransaction.add(R.id.clientLocationEntryViewHolder, clientLocationEntryFragment, "clientEntry");
                fragmentTransaction.commit();

            }
        }
    };

    @Override
    public void onServerConnectionFailureCancelSelected(int loader) {
        // Finishes with no result data, so the caller only sees RESULT_CANCELED.
        this.setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onServerConnectionFailureTryAgainSelected(Bundle args) {
        // restartLoader drops the failed loader and its result, so the locations are fetched again.
        this.getLoaderManager().restartLoader(ClientLocationActivity.CLIENT_LOCATIONS_DATA_LOADER, null, this);
        LayoutInflater mInflater = LayoutInflater.from(this);
        // The loading layout is inflated again because the failure branch of the handler removed
        // it.
        mInflater.inflate(R.layout.loading, (ViewGroup)findViewById(R.id.loadingHolderClientLocationFragment), true);
    }

    @Override
    public void onAuthenticationFailureOKSelected() {
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing FinActivity in the
        // task, and FinActivity finishes itself right away.
        startActivity(new Intent(ClientLocationActivity.this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    public void onPublicClientSelected(String publicClientName) {
        // The name comes from visibleClientNames, so it is looked up in the full arrays to recover
        // its ids.
        ClientLocation clientLocation = validateClientName(publicClientName);
        Intent intent = new Intent();
        intent.putExtra(this.getResources().getString(R.string.prefs_company_location_id), clientLocation.getCompanyLocationId());
        intent.putExtra(this.getResources().getString(R.string.prefs_client_location), clientLocation.getClientID());
        intent.putExtra(this.getResources().getString(R.string.prefs_client_name), clientLocation.getClientName());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPublicClientListCanceled() {

    }
}
