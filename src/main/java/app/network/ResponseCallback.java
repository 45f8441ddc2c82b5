package app.network;

/**
 * The answer of a request to one of the maker's servers, delivered on the main thread
 */
public interface ResponseCallback {
	/**
	 * The server answered with success (2xx); its body
	 */
	void onSuccess(String response);

	/**
	 * The request did not reach the server or its answer could not be read
	 */
	void onFailure(Exception e);

	/**
	 * The server answered with an error: its status code and body
	 */
	void onError(int code, String error);
}
