package dorlaren.android.ontime.bauers.remote;

/**
 * The server answered 403: it refused the key or does not know the user.
 */
public class HTTPForbiddenAccessException extends Exception {
}
