package de.galdalio.trainer.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.util.TrainerTextResources;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a valid licence with the registration server and keeps the registration state in the
 * licence file (through LicenseFileHandler). The server's address is taken from the system
 * property trainer.registrationServer.<br>
 * Protocol: POST of a JSON object {uid, email, computerName, licenceKey, product} to
 * &lt;server&gt;/register or &lt;server&gt;/unregister; the server answers with a JSON object
 * {status, reason}, status 1 meaning accepted and 0 refused.<br>
 * Registration counts as OK, and the licence as unlocked, only while a valid licence is stored and
 * the server's last answer to its registration was "accepted".
 */
public class RegistrationHandler
{
	/**
	 * System property with the base address of the registration server
	 */
	public static final String SERVER_PROPERTY = "trainer.registrationServer";

	public static final String DEFAULT_SERVER = "https://registration.example/trainer2023";

	/** No answer of the server is stored (value of LicenseFileHandler.getRegLastServerStatus()). */
	public static final int STATUS_NONE = -1;

	public static final int STATUS_REFUSED = 0;

	public static final int STATUS_ACCEPTED = 1;

	private static final String PRODUCT = "2023";

	private static final int CONNECTION_TIMEOUT_MS = 20000;

	private static RegistrationHandler s_instance;

	private static final Logger logger = LoggerFactory.getLogger(RegistrationHandler.class);

	/**
	 * Answer of the registration server
	 */
	private static class ServerAnswer
	{
		final int status;
		final String reason;

		ServerAnswer(int status, String reason)
		{
			this.status = status;
			this.reason = reason;
		}
	}

	private RegistrationHandler()
	{
	}

	public static synchronized RegistrationHandler getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new RegistrationHandler();
		}
		return s_instance;
	}

	/**
	 * @return true if a valid licence is stored and the server accepted its registration
	 */
	public static boolean isRegistrationOk()
	{
		return GaldalioLicenseHandler.getInstance().hasValidLicence() && LicenseFileHandler.getRegUid() != null
				&& LicenseFileHandler.getRegLastServerStatus() == STATUS_ACCEPTED;
	}

	/**
	 * @return true if the full version may be used, i.e. the registration is OK
	 */
	public static boolean isFullVersionAllowed()
	{
		return isRegistrationOk();
	}

	/**
	 * @return true unless the registration is OK
	 */
	public static boolean isLicenseLocked()
	{
		return !isRegistrationOk();
	}

	/**
	 * Registers the stored licence with the server, asking the user for an e-mail address first.
	 * Runs onSuccess when the registration is (or already was) accepted, and also when the server
	 * can't be reached (the licence stays locked then); runs onFailure when the user cancels or the
	 * server refuses. To be called on the event dispatch thread.
	 */
	public void registerLicense(final TrainerFrame frame, final Runnable onSuccess, final Runnable onFailure)
	{
		if (isRegistrationOk())
		{
			onSuccess.run();
			return;
		}

		final String title = TrainerTextResources.getString("REGISTRATION_TITLE");
		String email = LicenseFileHandler.getRegEmail();
		do
		{
			email = (String) JOptionPane.showInputDialog(frame, TrainerTextResources.getString("REGISTRATION_EMAIL_TEXT"), title,
					JOptionPane.QUESTION_MESSAGE, null, null, email);
			if (email == null)
			{
				logger.info("Registration cancelled by the user.");
				onFailure.run();
				return;
			}
			email = email.trim();
		} while (!email.contains("@"));

		final String uid = LicenseFileHandler.getRegUid() != null ? LicenseFileHandler.getRegUid() : UUID.randomUUID().toString();
		final String computerName = getComputerName();
		final String regEmail = email;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final ServerAnswer answer = post("/register", uid, regEmail, computerName);
					LicenseFileHandler.setRegistration(uid, regEmail, computerName, answer.status);
					LicenseFileHandler.setRegLastServerStatus(answer.status, answer.reason);

					if (answer.status == STATUS_ACCEPTED)
					{
						logger.info("Registration accepted.");
						SwingUtilities.invokeLater(onSuccess);
					}
					else
					{
						logger.warn("Registration refused: " + answer.reason);
						String message = TrainerTextResources.getStringWithSubstitution("REGISTRATION_REFUSED_TEXT",
								answer.reason == null ? "" : answer.reason);
						frame.showMessageDialog(title, message, JOptionPane.ERROR_MESSAGE, onFailure);
					}
				} catch (IOException | RuntimeException ex)
				{
					logger.error("Registration failed!", ex);
					String message = TrainerTextResources.getString("REGISTRATION_SERVER_ERROR_TEXT");
					frame.showMessageDialog(title, message, JOptionPane.WARNING_MESSAGE, onSuccess);
				}
			}
		}, "Registration").start();
	}

	/**
	 * Asks the server to delete the registration and, if it agrees, removes the registration from
	 * the licence file.
	 *
	 * @return true if there was no registration or the server deleted it
	 */
	public boolean deleteRegistration()
	{
		String uid = LicenseFileHandler.getRegUid();
		if (uid == null)
		{
			return true;
		}

		try
		{
			ServerAnswer answer = post("/unregister", uid, LicenseFileHandler.getRegEmail(), LicenseFileHandler.getRegComputerName());
			if (answer.status == STATUS_ACCEPTED)
			{
				LicenseFileHandler.setRegistration(null, null, null, STATUS_NONE);
				LicenseFileHandler.setRegLastServerStatus(STATUS_NONE, null);
				logger.info("Registration deleted.");
				return true;
			}
			logger.warn("Deletion of the registration refused: " + answer.reason);

		} catch (IOException | RuntimeException ex)
		{
			logger.error("Deletion of the registration failed!", ex);
		}
		return false;
	}

	private static String getServerAddress()
	{
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}

	private static String getComputerName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex)
		{
			String name = System.getenv("COMPUTERNAME");
			if (name == null)
			{
				name = System.getenv("HOSTNAME");
			}
			return name == null ? "" : name;
		}
	}

	private ServerAnswer post(String path, String uid, String email, String computerName) throws IOException
	{
		ObjectMapper mapper = new ObjectMapper();

		ObjectNode request = mapper.createObjectNode();
		request.put("uid", uid);
		request.put("email", email);
		request.put("computerName", computerName);
		request.put("licenceKey", LicenseFileHandler.getLicenseKey());
		request.put("product", PRODUCT);

		HttpPost post = new HttpPost(getServerAddress() + path);
		post.setConfig(RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT_MS).setSocketTimeout(CONNECTION_TIMEOUT_MS)
				.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS).build());
		post.setEntity(new StringEntity(mapper.writeValueAsString(request), ContentType.APPLICATION_JSON));

		logger.info("Contacting registration server: " + post.getURI());

		HttpClient client = HttpClients.createDefault();
		HttpResponse response = client.execute(post);

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != 200)
		{
			throw new IOException("Registration server answered with status code " + statusCode);
		}

		HttpEntity entity = response.getEntity();
		if (entity == null)
		{
			throw new IOException("No answer from registration server");
		}

		try (InputStream in = entity.getContent())
		{
			JsonNode answer = mapper.readTree(in);
			if (answer == null || !answer.has("status"))
			{
				throw new IOException("Invalid answer from registration server");
			}
			return new ServerAnswer(answer.get("status").asInt(STATUS_REFUSED), answer.hasNonNull("reason") ? answer.get("reason").asText() : null);
		}
	}
}
