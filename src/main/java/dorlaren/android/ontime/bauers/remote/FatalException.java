package dorlaren.android.ontime.bauers.remote;

/**
 * A failure that no retry can mend, such as a malformed server address or no key.
 */
public class FatalException extends Exception {

	public FatalException(Throwable cause) {
		super(cause);
	}
}
