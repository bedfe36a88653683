package com.dormevio.android.corrlinksvideo.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dormevio.android.corrlinksvideo.common.VersionService;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for JSON calls to the server; callers pass a Context, used only to build the
 * User-Agent header.
 */
public class HttpClientService {
	private final static Logger logger = Logger.getLogger(HttpClientService.class.getName());
	/**
	 * Used for both connect and read timeouts: 1000 * 60 = 60000 ms, so 60 seconds each.
	 */
	private final static int defaultTimeout = 1000 * 60;
	protected final Context context;

	protected HttpClientService(Context context) {
		this.context = context;
	}

	/**
	 * The base URL of the server including protocol and host. Override to set a different host.
	 * 
	 * @return The base URL for the connection.
	 * @throws MalformedURLException
	 */
	protected URL baseURL() throws MalformedURLException {
		return new URL("https://service.example/");
	}

	/**
	 * Gets the URL for the requested relative address.
	 * 
	 * @param path The relative address.
	 * @return The full URL.
	 * @throws MalformedURLException
	 */
	protected URL getURL(String path) throws MalformedURLException {
		// Standard URL resolution against the base: "api/login" is added under the base path,
		// while "/api/login" replaces the whole base path.
		return new URL(baseURL(), path);
	}
	
	/**
	 * Sends a GET request to the server.
	 * 
	 * @param url The URL of the resource.
	 * @return The content of the server response.
	 * @throws IOException
	 */
	protected String get(URL url) throws IOException {
		HttpURLConnection connection = null;
		try {
			connection = openConnection(url);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Length", "0");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setDoInput(true);
			connection.connect();
			int status = connection.getResponseCode();
			// Any 4xx or 5xx status ends the call with an unchecked exception, not an IOException,
			// so callers catching only IOException will not see it.
			if (status >= 400)
				throw new RuntimeException("Invalid status from server: " + status);
			return readInputStream(connection.getInputStream());
		}
		finally {
			if (connection != null) {
				try {
					// Runs on both success and failure; a failed disconnect is only logged so it
					// cannot hide the real result or exception.
					connection.disconnect();
				}
				catch(Exception e) {
					logger.log(Level.WARNING, "Unable to close connection", e);
				}
			}
		}
	}

	/**
	 * Posts content to the server.
	 * 
	 * @param url The URL of the resource.
	 * @param content The content to send.
	 * @return The content of the server response.
	 * @throws IOException
	 */
	protected String post(URL url, String content) throws IOException {
		HttpURLConnection connection = null;
		try {
			// Byte count, not character count: "é" is one char but two UTF-8 bytes, so the header
			// says 2.
			int contentLength = getContentLength(content);
			connection = openConnection(url);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();

			// Null or empty content sends no body, and Content-Length is 0.
			if (contentLength > 0)
				writeOutputStream(connection.getOutputStream(), content);

			int status = connection.getResponseCode();
			if (status >= 400)
				throw new RuntimeException("Invalid status from server: " + status);

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Unlike get, each line keeps a trailing "\n", so the result always ends in a
				// newline when the body has any lines.
				builder.append(line).append("\n");
			}
			reader.close();
			return builder.toString();
		}
		finally {
			if (connection != null) {
				try {
					connection.disconnect();
				}
				catch(Exception e) {
					logger.log(Level.WARNING, "Unable to close connection", e);
				}
			}
		}
	}

	/**
	 * Converts an object to JSON (uses GSON).
	 * 
	 * @param value The value to serialize.
	 * @param <T> The type of value.
	 * @return The JSON serialized value.
	 */
	protected <T> String serialize(T value) {
		// Plain Gson without JsonService's Date and DateTime adapters, so dates use Gson's default
		// format here.
		Gson gson = new Gson();
		return gson.toJson(value);
	}

	/**
	 * Converts JSON to an object (using GSON).
	 * 
	 * @param json The json string.
	 * @param clazz The class type of the object.
	 * @param <T> The type of the object.
	 * @return The converted object.
	 */
	protected <T> T deserialize(String json, Class<T> clazz) {
		Gson gson = new Gson();
		return gson.fromJson(json, clazz);
	}

	private HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setUseCaches(false);
		connection.setAllowUserInteraction(false);
		// Both limits apply separately to the connect phase and to each read.
		connection.setConnectTimeout(defaultTimeout);
		connection.setReadTimeout(defaultTimeout);
		// Sends only the language code, such as "en", not the region.
		connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
		try {
			connection.setRequestProperty("User-Agent", HttpClientService.getUserAgent(context));
		}
		catch(PackageManager.NameNotFoundException e) {
			logger.log(Level.WARNING, "Unable to setup user agent string", e);
		}
		return connection;
	}

	private String readInputStream(InputStream in) throws IOException {
		InputStreamReader streamReader = new InputStreamReader(in, StandardCharsets.UTF_8);
		BufferedReader reader = new BufferedReader(streamReader);
		StringBuilder builder = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Lines are joined with no separator, so line breaks in the body are dropped.
			builder.append(line);
		}
		reader.close();
		return builder.toString();
	}

	private void writeOutputStream(OutputStream out, String content) throws IOException {
		OutputStreamWriter streamWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		BufferedWriter writer = new BufferedWriter(streamWriter);
		writer.write(content);
		writer.close();
	}

	private int getContentLength(String content) {
		int contentLength;
		// Null counts as an empty body.
		if (content == null)
			contentLength = 0;
		else
			contentLength = content.getBytes(StandardCharsets.UTF_8).length;
		return contentLength;
	}

	/**
	 * Builds a string shaped like "CorrVideoClientAndroid/<version> (<model>; Android <release>;
	 * <locale>)", where locale prints like "en_US".
	 */
	private static String getUserAgent(Context context) throws PackageManager.NameNotFoundException {
		VersionService versionService = new VersionService(context);
		String model = Build.MODEL;
		if (model == null)
			model = "Unknown";
		String version = Build.VERSION.RELEASE;
		if (version == null)
			version = "0";
		return String.format("CorrVideoClientAndroid/%s (%s; Android %s; %s)",
				versionService.getClientVersion().toString(),
				model,
				version,
				Locale.getDefault());
	}
}
