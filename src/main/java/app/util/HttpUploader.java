package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends data to a server with an HTTP POST, or gets a document with a GET
 */
public final class HttpUploader {

	private static final int TIMEOUT_MILLIS = 30000;

	private HttpUploader() {
	}

	/**
	 * Posts the body to the url and appends the server's answer to response; an answer outside 2xx fails with an
	 * IOException
	 */
	public static void upload(String url, byte[] body, String contentType, StringBuffer response) throws IOException {
		int status = send(url, body, contentType, response);
		if (status < 200 || status >= 300) {
			throw new IOException("upload to " + url + " failed with HTTP " + status);
		}
	}

	/**
	 * Posts the body to the url, or gets the url where the body is null; appends the server's answer to response
	 * and returns its status
	 */
	public static int send(String url, byte[] body, String contentType, StringBuffer response) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(body != null ? "POST" : "GET");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					char[] buffer = new char[4096];
					int read;
					while ((read = reader.read(buffer)) != -1) {
						response.append(buffer, 0, read);
					}
				}
			}
			return status;
		} finally {
			connection.disconnect();
		}
	}
}
