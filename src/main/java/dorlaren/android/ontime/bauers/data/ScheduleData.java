/*
 * Fetches route, vehicle, client and schedule data from a forecasting server over HTTP GET and
 * turns the JSON replies into model objects. Each public method builds a query with Uri.Builder,
 * hands it to internalExecute, then parses the body with Jackson or org.json. When a user is
 * given, internalExecute appends a key derived from the server's time string. getDateKey fetches
 * that string once and caches it, with its fetch time and the derived key, in static fields shared
 * by every call. A 403 reply once the key is over 2000000 ms old triggers one key renewal and one
 * retry.
 */
package dorlaren.android.ontime.bauers.data;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.android.ontime.bauers.remote.AESEncryptor;
import dorlaren.android.ontime.bauers.remote.FatalException;
import dorlaren.android.ontime.bauers.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.bauers.remote.ServerConnectionException;
import dorlaren.android.ontime.bauers.shared.ClientLocation;
import dorlaren.android.ontime.bauers.shared.ForecastingUpdateResponse;
import dorlaren.android.ontime.bauers.shared.FormattedStopSchedule;
import dorlaren.android.ontime.bauers.shared.SimpleRoute;
import dorlaren.android.ontime.bauers.shared.VehicleOnRoute;

public class ScheduleData {
	
	/**
	 * These are milliseconds, 40 s to connect and 60 s to read, set on both the first request and
	 * the retry in internalExecute.
	 */
	protected static final int SERVER_CONNECT_TIMEOUT = 40000;
	protected static final int SERVER_READ_TIMEOUT = 60000;
	/**
	 * Holds the raw server time reply, and null makes the next getDateKey call fetch a new one;
	 * internalExecute nulls it to force renewal.
	 */
	private static String dateKey = null;
	/**
	 * Sent as the key query parameter and built from the user and dateKey.
	 */
	private static String mobileKey = null;
	/**
	 * Set when a fetch starts, before the server answers, and the age check in internalExecute
	 * measures from here.
	 */
	private static Date dateKeyDate = null;
	
	/**
	 * The base is read from a system property so it can be overridden at launch, and every URI
	 * below is built on it.
	 */
	public static final String SERVER_BASE_URL = System.getProperty("ontime.server.url", "http://tds1.forecast-server.example/forecasting");
	public static final String VEHICLE_POSITION_URI = SERVER_BASE_URL + "/forecastingVehicleUpdateRequest/json";
	public static final String SINGLE_STOP_SCHEDULE_URI = SERVER_BASE_URL + "/forecastingStopScheduleUpdateRequest/json";
	public static final String ACTIVE_ROUTES_LINKS_URI = SERVER_BASE_URL + "/clientactiverouteswithlinks/json";
	public static final String CLIENT_LOCATIONS_URI = SERVER_BASE_URL + "/companyclientlocations.ws";
	public static final String FORECASTING_UPDATE_REQUEST_URI = SERVER_BASE_URL + "/forecastingUpdateRequest.do";
	public static final String VALIDATE_CLIENT_URI = SERVER_BASE_URL + "/validateclient.ws";
	public static final String SERVER_TIME_URI = SERVER_BASE_URL + "/gettime.do";
	
	/**
	 * Returns the cached server time string and fetches it only when null. The fetch passes a null
	 * user, so internalExecute adds no key and never calls back into this method. IO, crypto and
	 * 403 failures are wrapped as FatalException.
	 */
	private static String getDateKey(String tdsUser) throws FatalException, ServerConnectionException {
		if (dateKey == null) {
			// Stamped before the request, so the age includes the round trip and a failed fetch
			// still moves the stamp.
			dateKeyDate = new Date();
			try {
				dateKey = internalExecute(SERVER_TIME_URI, null);
				mobileKey = AESEncryptor.getEncryptedKey(tdsUser, dateKey);
			} catch (IOException e) {
				e.printStackTrace();
				throw new FatalException(e);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				throw new FatalException(e);
			} catch (HTTPForbiddenAccessException e) {
				e.printStackTrace();
				throw new FatalException(e);
			}
		}
		return dateKey;
	}
	
	/**
	 * Reads the whole body line by line in the platform default charset. readLine drops line
	 * breaks, so lines are joined with no separator. The reader, and with it the stream, is closed
	 * even when reading fails.
	 */
	private static String getConnectionResponseBodyAsString(HttpURLConnection conn)
    throws IllegalStateException, IOException {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
	    
	    try {
	        InputStream is = conn.getInputStream();
	        InputStreamReader r = new InputStreamReader(is);
	        br = new BufferedReader(r, 4096);
	        String currentLine;
	        while ((currentLine = br.readLine()) != null) {  
	            sb.append(currentLine);  
	        } 
	    } finally {
	        if (br != null) {
	            br.close();
	        }
	    }
	    return sb.toString();
	}

	
	/**
	 * Sends one GET and returns the body on a 200 reply. With a non-null user it first makes sure
	 * mobileKey exists and appends it after an ampersand, which needs the uri to already hold a
	 * query; every public caller adds at least one parameter first. A null user never gets a key,
	 * and a 403 for it becomes ServerConnectionException.
	 */
	private static String internalExecute(String uri, String tdsUser) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException {
		String stringJSON = null;
		String urlString = uri;
		try
		{
			if (tdsUser != null) {
				if (mobileKey == null) {
					getDateKey(tdsUser);
				}
				urlString = urlString + "&key=" + mobileKey;
			}
			
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	        conn.setReadTimeout(SERVER_READ_TIMEOUT);
			conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();

			int response = conn.getResponseCode();
			
			if (response == HttpURLConnection.HTTP_OK) {
				stringJSON = getConnectionResponseBodyAsString(conn);
			} else if (response == HttpURLConnection.HTTP_FORBIDDEN) {
				Date now = new Date();
				if (tdsUser == null) {
					throw new ServerConnectionException(new RuntimeException("Bad Status code returned from server, code = "+response));
				}
				// Only renew the key once it is more than 2000000 ms old
				if ((now.getTime() - dateKeyDate.getTime()) <= 2000000) {
					// A key this young counts as truly rejected, so the caller gets
					// HTTPForbiddenAccessException with no retry; a key fetched 600000 ms ago
					// fails here.
					throw new HTTPForbiddenAccessException();
				}
				// Clearing dateKey makes getDateKey fetch a fresh server time and rebuild
				// mobileKey, and the URL is rebuilt from the original uri so the old key is not
				// carried over.
				dateKey = null;
				getDateKey(tdsUser);
				urlString = uri + "&key=" + mobileKey;
				url = new URL(urlString);
				conn = (HttpURLConnection)url.openConnection();
		        conn.setReadTimeout(SERVER_READ_TIMEOUT);
				conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
			
				response = conn.getResponseCode();
				// A second refusal right after renewal is passed up rather than retried, so at
				// most two data requests go out per call.
				if (response == HttpURLConnection.HTTP_OK) {
					stringJSON = getConnectionResponseBodyAsString(conn);
				} else if (response == HttpURLConnection.HTTP_FORBIDDEN) {
					throw new HTTPForbiddenAccessException();
				} else {
					throw new ServerConnectionException(new RuntimeException("Bad Status code returned from server, code = "+response));
				}
			} else {
				throw new ServerConnectionException("Bad Status code returned from server, code = "+response);
			}
		}
		catch (MalformedURLException e)
		{
			// Caught before IOException, which it extends: a malformed URL becomes FatalException,
			// while other IO failures, timeouts included, become ServerConnectionException.
			e.printStackTrace();
			throw new FatalException(e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new ServerConnectionException(e);
		}
		
		return stringJSON;
	}
	
	/**
	 * Returns null for a missing or empty body, and any Jackson failure is rewrapped as
	 * ServerConnectionException. A null companyLocationId or clientId throws NullPointerException
	 * when turned into text.
	 */
	public static SimpleRoute[] getSimpleRoutes(String tdsUser, Long companyLocationId, Long clientId) throws FatalException, ServerConnectionException, HTTPForbiddenAccessException, JSONException {
		SimpleRoute[] simpleRoutes = null;
		Uri.Builder uriBuilder = Uri.parse(ACTIVE_ROUTES_LINKS_URI).buildUpon();
		uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
		uriBuilder.appendQueryParameter("clientID", clientId.toString());
		uriBuilder.appendQueryParameter("routePathType", "stopToStop");
		
		String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);
		
		if(stringJSON != null && !stringJSON.equals("")) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				simpleRoutes = mapper.readValue(stringJSON, SimpleRoute[].class);
			} catch (JsonMappingException jme) {
				throw new ServerConnectionException(jme);
			} catch (JsonParseException jpe) {
				throw new ServerConnectionException(jpe);
			} catch (IOException ioe) {
				throw new ServerConnectionException(ioe);
			}            
		}
		return simpleRoutes;
	}
	
	/**
	 * Looks up one client by name under a company location and returns null on an empty body.
	 * Malformed JSON becomes ServerConnectionException, but a missing field in valid JSON escapes
	 * from the getters as JSONException.
	 */
	public static ClientLocation validateClient(String clientName, Long companyLocationId, String tdsUser) throws FatalException, ServerConnectionException, HTTPForbiddenAccessException, JSONException {
		
		ClientLocation clientLocation = null;
		Uri.Builder uriBuilder = Uri.parse(VALIDATE_CLIENT_URI).buildUpon();
		uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
		uriBuilder.appendQueryParameter("clientID", clientName);

		String clientLocationJson = internalExecute(uriBuilder.toString(), tdsUser);
		
		if (clientLocationJson != null && !clientLocationJson.equals("")) {
			JSONObject clientJs;
			try {
				clientJs = new JSONObject(clientLocationJson);
			} catch (JSONException je) {
				throw new ServerConnectionException(je);
			}
			clientLocation = new ClientLocation();
			clientLocation.setClientID(clientJs.getLong("clientID"));
			clientLocation.setClientName(clientJs.getString("clientName"));
			clientLocation.setCompanyLocationId(clientJs.getLong("companyLocationId"));
			// Only the exact string Y marks the client visible; any other value, lower-case y
			// included, gives false.
			clientLocation.setVisible((clientJs.getString("visible").equals("Y"))?true:false);
		}
		
		return clientLocation;
	}
	
	public static VehicleOnRoute[] getVehicleRoutes(int[] selectedRoutes, String tdsUser, Long companyLocationId) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException, JSONException {
		
		// Starts as an empty array rather than null, so an empty body yields zero vehicles.
		VehicleOnRoute[] vehicles = new VehicleOnRoute[0];
		Uri.Builder uriBuilder = Uri.parse(VEHICLE_POSITION_URI).buildUpon();
		uriBuilder.appendQueryParameter("companyLocationId", companyLocationId.toString());
		// Each route id becomes its own routeId parameter, so {3, 7} gives routeId=3&routeId=7,
		// and an empty array sends none.
		for(int i=0; i< selectedRoutes.length; i++) {
			uriBuilder.appendQueryParameter("routeId", Integer.toString(selectedRoutes[i]));
		}
		String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);
		
		if(stringJSON != null && !stringJSON.equals("")) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				vehicles = mapper.readValue(stringJSON, VehicleOnRoute[].class);
			} catch (JsonMappingException jme) {
				throw new ServerConnectionException(jme);
			} catch (JsonParseException jpe) {
				throw new ServerConnectionException(jpe);
			} catch (IOException ioe) {
				throw new ServerConnectionException(ioe);
			}            
		}
		return vehicles;
	}

	public static ClientLocation[] getClientLocations(Long companyId, String tdsUser) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException, JSONException {
	
		ClientLocation[] clientLocations = null;
		Uri.Builder uriBuilder = Uri.parse(CLIENT_LOCATIONS_URI).buildUpon();
		uriBuilder.appendQueryParameter("companyID", companyId.toString());

		String clientLocationJson = internalExecute(uriBuilder.toString(), tdsUser);
		
		// Only null is checked, so an empty body reaches JSONArray and fails there as
		// ServerConnectionException instead of returning null. Unlike validateClient, missing
		// fields inside the loop are wrapped too.
		if (clientLocationJson != null) {
			try {
				JSONArray clientJSArray = new JSONArray(clientLocationJson);
				clientLocations = new ClientLocation[clientJSArray.length()];
				for (int i = 0; i < clientJSArray.length(); i++) {
					JSONObject clientJs = clientJSArray.getJSONObject(i);
					clientLocations[i] = new ClientLocation();
					clientLocations[i].setClientID(clientJs.getLong("clientID"));
					clientLocations[i].setClientName(clientJs.getString("clientName"));
					clientLocations[i].setCompanyLocationId(clientJs.getLong("companyLocationId"));
					String visible = clientJs.getString("visible");
					clientLocations[i].setVisible((visible.equals("Y"))?true:false);
				}
			} catch (JSONException e) {
				throw new ServerConnectionException(e);
			}
		}
		
		return clientLocations;
	}
	
	public static ForecastingUpdateResponse[] getForecastingUpdateResponse(List<Integer> routeId,
		Boolean noPredictionsInDisplaySchedule, Boolean displayScheduleAsMinutes,
		Integer displayScheduleLength, String tdsUser, Long companyLocationId) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException, JSONException {
		
		ForecastingUpdateResponse[] forecastingUpdateResponse = null;
		Uri.Builder uriBuilder = Uri.parse(FORECASTING_UPDATE_REQUEST_URI).buildUpon();
		// Boolean and Integer values are sent as their toString text, such as true or 10, and a
		// null argument throws NullPointerException.
		uriBuilder.appendQueryParameter("noPredictionsInDisplaySchedule", noPredictionsInDisplaySchedule.toString());
		uriBuilder.appendQueryParameter("displayScheduleAsMinutes", displayScheduleAsMinutes.toString());
		uriBuilder.appendQueryParameter("displayScheduleLength", displayScheduleLength.toString());
		uriBuilder.appendQueryParameter("companyLocationId", companyLocationId.toString());
		for (Integer integer : routeId) {
			uriBuilder.appendQueryParameter("routeId", integer.toString());
		}
		String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);
		
		if(stringJSON != null && !stringJSON.equals("")) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				forecastingUpdateResponse = mapper.readValue(stringJSON, ForecastingUpdateResponse[].class);
			} catch (JsonMappingException jme) {
				throw new ServerConnectionException(jme);
			} catch (JsonParseException jpe) {
				throw new ServerConnectionException(jpe);
			} catch (IOException ioe) {
				throw new ServerConnectionException(ioe);
			}            
		}
		return forecastingUpdateResponse;
	
	}

	public static FormattedStopSchedule[] getFormattedStopInfoForSingleStop(Integer routeId, Long stopId, String tdsUser, Long companyLocationId) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException, JSONException {

		FormattedStopSchedule[] stopScheduleInfo = null;
		Uri.Builder uriBuilder = Uri.parse(SINGLE_STOP_SCHEDULE_URI).buildUpon();
		// The same company location id is sent under both spellings of the parameter name.
		uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
		uriBuilder.appendQueryParameter("companyLocationId", companyLocationId.toString());
		uriBuilder.appendQueryParameter("routeId", routeId.toString());
		uriBuilder.appendQueryParameter("stopId", stopId.toString());
		String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);

		if(stringJSON != null && !stringJSON.equals("")) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				stopScheduleInfo = mapper.readValue(stringJSON, FormattedStopSchedule[].class);
			} catch (JsonMappingException jme) {
				throw new ServerConnectionException(jme);
			} catch (JsonParseException jpe) {
				throw new ServerConnectionException(jpe);
			} catch (IOException ioe) {
				throw new ServerConnectionException(ioe);
			}            
		}
		return stopScheduleInfo;
	}
}
