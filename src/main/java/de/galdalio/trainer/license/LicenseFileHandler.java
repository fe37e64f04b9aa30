package de.galdalio.trainer.license;

import de.galdalio.trainer.GaldalioGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for writing and reading the licenceFile.<br>
 * galdaLio License<br>
 */
public class LicenseFileHandler
{
	/**
	 * The properties belonging to the licence.xml file
	 */
	private static Properties s_keyProperties;

	/**
	 * The licence.xml file
	 */
	protected static File s_keyFile;

	/**
	 * Name of the license-file.<br>
	 */
	private static final String LICENSE_FILE_NAME = "licence.xml";

	public static final String KEY_FAILED_COUNT = "lusefrjh2023";

	public static final String KEY_FIRST_START = "AAAAAAA2023";

	public static final String KEY_REG_CLIENT_UID = "XYZ2023";
	
	public static final String KEY_REG_EMAIL_ADDRESS = "email2023";
	
	public static final String KEY_REG_COMPUTER_NAME = "computerName2023";

	
	/**
	 * Speichert, welches der letzte ermittelte Registrierstatus war
	 */
	public static final String KEY_REG_LAST_SERVER_STATUS = "ggg2023";

	
	/**
	 * Speichert, welches der letzte ermittelte Registrierstatus kommentar war
	 */
	public static final String KEY_REG_LAST_SERVER_STATUS_REASON = "rrr2023";

	private static final Logger logger = LoggerFactory.getLogger(LicenseFileHandler.class);

	private LicenseFileHandler()
	{
	}

	/**
	 * Provides the property key for the licenceKey
	 * 
	 * @return the property key
	 */
	private static String getLicenseKeyPropertyKey()
	{
		return "licenceKey";
	}
	
	/**
	 * Loads the licence-Key.<br>
	 * The returned string could be null, meaning there is no Licence in properties.<br>
	 * This permits distinction between first start and 'denied licence'.
	 * 
	 * @return The current Licence Key.
	 */
	public static String getCurrentLicenceKey()
	{
		return getProperty(getLicenseKeyPropertyKey());
	}

	/**
	 * @return the stored licence key, or null
	 */
	public static String getLicenseKey()
	{
		return getProperty(getLicenseKeyPropertyKey());
	}


	/**
	 * Stores the licence key; null removes it.
	 */
	public static void setLicenseKey(String licenceKey)
	{
		setProperty(getLicenseKeyPropertyKey(), licenceKey);
	}


	/**
	 * sets the first start date if it isn't already set
	 */
	public static void possiblySetFirstStart()
	{
		if (containsKey(KEY_FIRST_START))
		{
			return;
		}
		setProperty(KEY_FIRST_START, Long.toHexString(System.currentTimeMillis()));
	}

	/**
	 * Gets the first start time.<br>
	 * 
	 * @return 0 If it could not be found
	 */
	public static long getFirstStart()
	{
		String temp = getProperty(KEY_FIRST_START);
		return temp == null ? 0L : Long.parseLong(temp, 16);
	}

	

	/**
	 * Trägt die Registrierdaten und den Status ein
	 */
	public static void setRegistration(String uid, String email, String pcName, int status)
	{
		setProperty(KEY_REG_CLIENT_UID, uid);
		setProperty(KEY_REG_EMAIL_ADDRESS, email);
		setProperty(KEY_REG_COMPUTER_NAME, pcName);
		setProperty(KEY_REG_LAST_SERVER_STATUS, ""+status);
	}

	
	
	/**
	 * beschreibt Getter
	 */
	public static String getRegUid()
	{
		return getProperty(KEY_REG_CLIENT_UID);
	}
	
	/**
	 * beschreibt Getter
	 */
	public static String getRegEmail()
	{
		return getProperty(KEY_REG_EMAIL_ADDRESS);
	}
	
	/**
	 * beschreibt Getter
	 */
	public static String getRegComputerName()
	{
		return getProperty(KEY_REG_COMPUTER_NAME);
	}
	
	/**
	 * setzt neuen Status
	 */
	public static void setRegLastServerStatus(int status, String reason)
	{
		setProperty(KEY_REG_LAST_SERVER_STATUS, ""+status);
		setProperty(KEY_REG_LAST_SERVER_STATUS_REASON, reason);
	}
	
	/**
	 * 
	 * @return -1 if none exists.
	 */
	public static int getRegLastServerStatus()
	{
		String temp = getProperty(KEY_REG_LAST_SERVER_STATUS);
		if (temp != null)
		{
			return Integer.parseInt(temp);
		} else
		{
			return -1;
		}
	}
	
	/**
	 * Returns the reason
	 * @return the reason, or an empty string if none exists
	 */
	public static String getRegLastServerStatusReason()
	{
		String temp = getProperty(KEY_REG_LAST_SERVER_STATUS_REASON);
		if (temp != null)
		{
			return temp;
		} else
		{
			return "";	
		}
	}
	
	/**
	 * Stores the failed count; null removes it.
	 */
	public static void setFailedCount(String licenceKey)
	{
		setProperty(KEY_FAILED_COUNT, licenceKey);
	}

	/**
	 * @return the stored failed count, or null
	 */
	public static String getFailedCount()
	{
		return getProperty(KEY_FAILED_COUNT);
	}

	/**
	 * Checks weather the Property Properties file contains a key
	 * 
	 * @param key
	 */
	private static boolean containsKey(String key)
	{
		return getProperties().containsKey(key);
	}

	/**
	 * Sets a property and stores the file; a null value removes the property.
	 */
	private static void setProperty(String key, String value)
	{
		if (value == null)
		{
			removeProperty(key);
		} else
		{
			getProperties().setProperty(key, value);
			storeProperties();
		}
	}

	private static String getProperty(String key)
	{
		return getProperties().getProperty(key);
	}

	private static void removeProperty(String key)
	{
		getProperties().remove(key);
		storeProperties();
	}

	/**
	 * Returns the current properties and if it doesn't exists create or read it
	 * 
	 * @return Properties properties
	 */
	private static Properties getProperties()
	{
		if (s_keyProperties == null)
		{
			s_keyProperties = new Properties();
			//The file "licence.xml" with all the properties
			s_keyFile = new File(GaldalioGlobals.getApplicationDirectory(), LICENSE_FILE_NAME);

			try (FileInputStream in = new FileInputStream(s_keyFile))
			{
				s_keyProperties.loadFromXML(in);
				logger.info("Successfully read license file ("+s_keyFile+")");
			} catch (InvalidPropertiesFormatException exc)
			{
				logger.error("Error while loading license file!", exc);
			} catch (FileNotFoundException exc)
			{
				logger.info("License file not found. Creating new one!");
				// this is ok. only first start...
			} catch (IOException exc)
			{
				logger.error("Error while loading license file!", exc);
			}
		}
		return s_keyProperties;
	}

	/**
	 * Stores the properties to the file licence.xml
	 */
	private static void storeProperties()
	{
		try (FileOutputStream out = new FileOutputStream(s_keyFile))
		{
			getProperties().storeToXML(out, null);
		} catch (FileNotFoundException exc)
		{
			logger.error("lklflclnlblwl!", exc);
		} catch (IOException exc)
		{
			logger.error("lklflclnlblwl!", exc);
		}
	}

	/**
	 * Clears all galdalio-properties and deletes the licence file
	 */
	public static void resetProperties()
	{
		s_keyProperties.clear();
		s_keyFile.delete();
	}

}
