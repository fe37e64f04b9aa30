/*
 * Sends requests to an online game server over HTTP: JSON reads by GET, JSON submissions by POST,
 * and multipart profile uploads. A session token held in the shared model goes out as the
 * "session" header on every request. It is fetched through requestSession before the first call
 * that needs it, and fetched again with the call retried when the server answers 412. Response
 * bodies are read as UTF-8 and mapped by Jackson, which ignores unknown fields. Any other status
 * besides 200 becomes an exception that carries the parsed server error or the HTTP reason phrase.
 */
package de.galdalio.trainer.onlinegame.net;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.galdalio.trainer.onlinegame.OnlineGameModel;
import de.galdalio.trainer.onlinegame.entities.OnlineGameProfile;
import de.galdalio.trainer.onlinegame.entities.OnlineGameServerError;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OnlineGameCommunicator {
	
	protected final static String ONLINE_GAME_PROTOCOL = "https://";
	protected final static String ONLINE_GAME_SERVER = "quizserver.example";
	private final static String ONLINE_GAME_VERSION_PREFIX = "/v1";
			
	/**
	 * Used for all three client timeouts in getRequestConfig: waiting for a pooled connection,
	 * connecting, and reading from the socket.
	 */
	private final static int CONNECTION_TIMEOUT_MS = 20000;
	
	public final static String RECORD_TYPE_QUIZ = "quiz";
	private final static String RECORD_TYPE_CHALLENGE = "challenge";
		
	public interface ServerFailureCallback {
		public void run(String error);
	}
	
	/**
	 * Shared state: the server session token is read from and written back to this model, so every
	 * request made through this communicator uses the latest token.
	 */
	protected final OnlineGameModel model;
	
	private final Logger logger = LoggerFactory.getLogger(OnlineGameCommunicator.class);
	
	public OnlineGameCommunicator(OnlineGameModel model) {
		this.model = model;
	}

	/**
	 * The session is checked before building the request, so a first call with no token triggers
	 * requestSession and never sends an empty header from the start.
	 */
	protected <T>T receiveJsonData(String path, Map<String, String> parameters, Class<T> resultType) throws MalformedURLException, IOException, JsonParseException, JsonMappingException, OnlineGameCommunicatorException {

		if(!model.hasServerSession()) {
			requestSession();
		}
		
		String url = createUrl(path, parameters);

		// A new client is created and closed for each call, so no connection is reused between
		// requests.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
		
			HttpGet get = new HttpGet(url);
		
			get.setConfig(getRequestConfig());
		
		  get.setHeader("session", model.getServerSession());
		
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
		
			// A 412 status means the session has expired. A new one is requested, and the whole
			// call repeats recursively with the same arguments. No retry limit exists, so a server
			// that keeps answering 412 keeps this loop going.
			if(statusCode == 412) {
				
				requestSession();
				return receiveJsonData(path, parameters, resultType);
			
			} else if(statusCode != 200) {
				OnlineGameServerError serverError = getServerError(response);
				String errorDescription = createErrorDescription(serverError, response);
				throw new IllegalArgumentException("Wrong status code in response: " + statusCode + " ("+ errorDescription +")");
			}
			
			HttpEntity entity = response.getEntity();
			if(entity != null) {
			
				try (InputStream content = entity.getContent();
						 InputStreamReader reader = new InputStreamReader(content, StandardCharsets.UTF_8);
						 BufferedReader bufferedReader = new BufferedReader(reader)) {	
		
						ObjectMapper objectMapper = new ObjectMapper();
						objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
						return objectMapper.readValue(bufferedReader, resultType);
				}
			
			}
		
			// Reached only when the 200 response has no entity. A body that parses is returned
			// from inside the try block above.
			throw new IllegalArgumentException("No response entity data!");
		}
		
	}
	
	/**
	 * Sends the current token, which may be absent, together with the profile email to
	 * "/requestSession". It stores the raw response text as the new token. The call passes
	 * session=false, so submitJsonData neither calls back into this method beforehand nor retries
	 * after a 412. That keeps the session request from recursing into itself.
	 */
	private void requestSession() throws ClientProtocolException, IOException, OnlineGameCommunicatorException {
		
		final String session = model.getServerSession();
		final String eMail = model.getSettings().getProfileUser().getEmail();
		
		final String serverSession = submitJsonData("/requestSession", new ObjectMapper().writeValueAsString(new RequestSessionData("APP_NAME", eMail, session)), String.class, false);
		
		model.setServerSession(serverSession);
		
	}
	
	/**
	 * The system property "trainer.onlineGameServer" replaces the whole default base, version
	 * prefix included. The path is appended as given.
	 */
	private static String createUrl(String path, Map<String, String> parameters) {
		
		String url = System.getProperty("trainer.onlineGameServer", ONLINE_GAME_PROTOCOL + ONLINE_GAME_SERVER + ONLINE_GAME_VERSION_PREFIX) + path;
		// A null or empty map yields the bare URL. Otherwise the first pair is joined with "?" and
		// the rest with "&", in the map's iteration order. For example, {a=1, b=2} on "/x" gives
		// ".../x?a=1&b=2". Keys and values are inserted exactly as given.
		if(parameters != null && parameters.size() > 0) {
			String parameterString = "";
			for(String key : parameters.keySet()) {
				parameterString += (parameterString.length() > 0 ? "&" : "?") + key + "=" + parameters.get(key);
			}
			url += parameterString;
		}
		return url;
		
	}
	
	/**
	 * Does not check for a session first and does not handle 412 specially. Such a response falls
	 * into the general error branch, and the current model token is sent as is.
	 */
	protected OnlineGameUser submitProfileData(final String path, final OnlineGameProfile data) throws ClientProtocolException, IOException, OnlineGameCommunicatorException {
		
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(createUrl(path, null));
	  
			post.setConfig(getRequestConfig());
			post.setHeader("session", model.getServerSession());
		
			final MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			final Map<String, String> parameters = data.getParameters();
		
			// Parameters with null values are left out of the form entirely rather than sent as
			// empty fields.
			for(Map.Entry<String, String> parameterEntry : parameters.entrySet()) {
				if(parameterEntry.getValue() != null) {
					multipartEntityBuilder.addTextBody(parameterEntry.getKey(), parameterEntry.getValue(), ContentType.TEXT_PLAIN);
				}
			}
		
			final Path profileImagePath = data.getProfileImage();
			// An image is attached only when a path is set and the file exists on disk. A missing
			// file silently produces an upload without the "profileImage" part.
			final boolean addImage = profileImagePath != null && Files.exists(profileImagePath); 
				
			if(addImage) {
			
				multipartEntityBuilder.addBinaryBody("profileImage", profileImagePath.toFile(), ContentType.APPLICATION_OCTET_STREAM, profileImagePath.getFileName().toString());
			
			}
		
			post.setEntity(multipartEntityBuilder.build());
		
			// execute HTTP post request; the session token is not written to the log
			logger.debug("Anzahl header: " + post.getAllHeaders().length);
			for(Header header : post.getAllHeaders()) {
				logger.debug(header.getName() + ": " + ("session".equalsIgnoreCase(header.getName()) ? "***" : header.getValue()));
			}
		
			HttpResponse response = client.execute(post);
		
			int statusCode = response.getStatusLine().getStatusCode();
		
			// A 413 status means the request body is too large, which here means the image. This
			// case is reported with a user-facing message instead of the server's error body.
			if(statusCode == 413) {
				final OnlineGameServerError error = new OnlineGameServerError();
				error.setMessage("Bilddatei zu groß! \n"
						+ "Bitte wählen Sie eine kleinere Bilddatei!");
				throw new OnlineGameCommunicatorException(error);
			} else if(statusCode != 200) {
				OnlineGameServerError serverError = getServerError(response);
				String errorDescription = createErrorDescription(serverError, response);
				IllegalArgumentException error = new IllegalArgumentException("Wrong status code in response: " + statusCode + " ("+ errorDescription +")");
				logger.error("Error on submitting profile data!", error);
				// getServerError may have returned null if the body was not valid error JSON, so
				// the thrown exception can carry a null error. The full status detail is only in
				// the log entry above.
				throw new OnlineGameCommunicatorException(serverError);
			}
			
			HttpEntity entity = response.getEntity();
			if(entity != null) {
			
				try (InputStream content = entity.getContent();
						 InputStreamReader reader = new InputStreamReader(content, StandardCharsets.UTF_8);
						 BufferedReader bufferedReader = new BufferedReader(reader)) {	
		
						ObjectMapper objectMapper = new ObjectMapper();
						objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
						return objectMapper.readValue(bufferedReader, OnlineGameUser.class);
				}
			
			}
		
			throw new IllegalArgumentException("No response entity data!");
		}
		
	}

	/**
	 * Convenience form for calls that need a session, so a missing token is requested first and a
	 * 412 triggers renewal.
	 */
	protected <T>T submitJsonData(String path, String jsonBody, Class<T> resultClass) throws ClientProtocolException, IOException, OnlineGameCommunicatorException {
		return submitJsonData(path, jsonBody, resultClass, true);
	}
	
	protected <T>T submitJsonData(final String path, final String jsonBody, final Class<T> resultClass, final boolean session) throws ClientProtocolException, IOException, OnlineGameCommunicatorException  {
		
		if(session && !model.hasServerSession()) {
			requestSession();
		}
		
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(createUrl(path, null));

		  post.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
		  post.setHeader("Content-Type", "application/json;charset=utf-8");
		  post.setConfig(getRequestConfig());
		  post.setHeader("session", model.getServerSession());
		
			// execute HTTP post request

			HttpResponse response = client.execute(post);
		
			int statusCode = response.getStatusLine().getStatusCode();
		
			if(statusCode == 412) {
			
				logger.info("Session expired. Renewing...");
			
				// Only the session request itself uses session=false. Failing here instead of
				// renewing prevents endless recursion between this method and requestSession.
				if(!session) {
					OnlineGameServerError serverError = getServerError(response);
					String errorDescription = createErrorDescription(serverError, response);
				
					throw new IllegalArgumentException("Status code " + statusCode + ", but session header should not be appended! Error: " + errorDescription);
				}
			
				requestSession();
				// The retry goes through the three-argument overload, so session stays true for
				// the repeated call.
				return submitJsonData(path, jsonBody, resultClass);
			
			} else if(statusCode != 200) {
				OnlineGameServerError serverError = getServerError(response);
				String errorDescription = createErrorDescription(serverError, response);
			
				IllegalArgumentException error = new IllegalArgumentException("Wrong status code in response: " + statusCode + " ("+ errorDescription +")");
				logger.error("Error on submitting json data!", error);
				throw new OnlineGameCommunicatorException(serverError);
			}
			
			HttpEntity entity = response.getEntity();
			if(entity != null && resultClass != null) {
			
				try (InputStream content = entity.getContent();
						 InputStreamReader reader = new InputStreamReader(content, StandardCharsets.UTF_8);
						 BufferedReader bufferedReader = new BufferedReader(reader)) {
				
					// String results are returned as the raw body text without JSON parsing.
					// requestSession relies on this to read the token.
					if(resultClass == String.class) {
						return resultClass.cast(IOUtils.toString(bufferedReader));
					} else {	
						ObjectMapper objectMapper = new ObjectMapper();
						objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
						return objectMapper.readValue(bufferedReader, resultClass);
					}
				}
			
			}
					
			else if(resultClass != null) {
				throw new IllegalArgumentException("No response entity data! Should be: " + resultClass.getName());
			} else {
				return null;
			}
		}
		
	}

	/**
	 * Prefers the parsed server error's text. It falls back to the HTTP reason phrase, such as
	 * "Not Found", when parsing failed.
	 */
	private String createErrorDescription(OnlineGameServerError e, HttpResponse response) throws IOException {
		
		String errorDescription;
		
		if(e != null) {
			errorDescription = e.toString();
		} else {
			errorDescription = response.getStatusLine().getReasonPhrase();
		}
		return errorDescription;
		
	}

	/**
	 * Any failure is logged and turned into a null result, whether a missing entity, an unreadable
	 * stream, or JSON that doesn't match. Reading consumes the response body, so it can only be
	 * called once per response.
	 */
	private OnlineGameServerError getServerError(HttpResponse response) {
	
		HttpEntity entity = response.getEntity();
		
		OnlineGameServerError serverError = null;
		try (InputStream content = entity.getContent();
				InputStreamReader reader = new InputStreamReader(content, StandardCharsets.UTF_8);
				BufferedReader bufferedReader = new BufferedReader(reader)) {	
						
					ObjectMapper objectMapper = new ObjectMapper();
					objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					serverError = objectMapper.readValue(bufferedReader, OnlineGameServerError.class);
		} catch (Exception e) {
			logger.error("Could not parse error content!", e);
		}
		
		return serverError;
		
	}
		
	private static RequestConfig getRequestConfig() {
		
		return RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS).setConnectTimeout(CONNECTION_TIMEOUT_MS).setSocketTimeout(CONNECTION_TIMEOUT_MS).build();
		
	}
	
	/**
	 * Serialized by Jackson through its getters to form the JSON body of the session request.
	 */
	private class RequestSessionData {
		
		private final String appName;
		private final String email;
		private final String session;
	
		public RequestSessionData(String appName, String email, String session) {
			this.appName = appName;
			this.email = email;
			this.session = session;
		}

		public String getAppName() {
			return appName;
		}

		public String getEmail() {
			return email;
		}

		public String getSession() {
			return session;
		}	
		
	}
		
}
