package dorlaren.android.ontime.bauers.shared;

/**
 * One client location of a company, as the server lists it or validates it by name.
 */
public class ClientLocation {

	private long clientID;
	private String clientName;
	private long companyLocationId;
	private boolean visible;

	public long getClientID() {
		return clientID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public long getCompanyLocationId() {
		return companyLocationId;
	}

	public void setCompanyLocationId(long companyLocationId) {
		this.companyLocationId = companyLocationId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
