package de.galdalio.trainer.license;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.util.TrainerHtmlUtil;
import de.galdalio.trainer.util.TrainerTextResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.MaskFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles all actions concerning the
 * galdaLio License<br>
 * It asks the user for a licence key and validates it against the
 * hashes of the known key space.
 */
public class GaldalioLicenseHandler
{

	public static final String	LICENSE_KEY_FORMAT_MASK	= "AAAA-AAAA-AAAA-AAAA-AAAA-AAAA-AAAA-AAAA";
	private static GaldalioLicenseHandler s_instance;
	private static Logger logger;
	private Boolean hasValidLicense = null;

	private GaldalioLicenseHandler()
	{
		logger = LoggerFactory.getLogger(GaldalioLicenseHandler.class);
	}

	/**
	 * Returns a Singleton-istance of this class.
	 *
	 * @return the single instance
	 */
	public static GaldalioLicenseHandler getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new GaldalioLicenseHandler();
		}
		return s_instance;
	}

	/**
	 * Removes the stored licence and shows a dialog asking for a licence key.
	 *
	 * @param parent
	 * @param okRunnable
	 */
	public void askForLicenseKey(final Component parent, final Runnable okRunnable)
	{
		final String licenceKey = LicenseFileHandler.getCurrentLicenceKey();
		LicenseFileHandler.resetProperties();

		final boolean keyfilevalid = licenceKey != null;

		final String message;
		if (keyfilevalid)
		{
			message = TrainerTextResources.getStringWithSubstitution("LICENCE_TEXT_INVALID_KEY", "2023");
		} else if (GaldalioGlobals.dataExists())
		{
			message = TrainerTextResources.getStringWithSubstitution("LICENCE_TEXT_NEW_KEY_FULL",
					new String[] { "2023", "2023" });
		} else
		{
			message = TrainerTextResources.getStringWithSubstitution("LICENCE_TEXT_NEW_KEY_DEMO",
					new String[] { "2023", "2023" });
		}

		JScrollPane sp = TrainerHtmlUtil.createHTMLMessageScrollPane(message);
		BorderLayout gbl = new BorderLayout();
		gbl.setVgap(15);
		final JPanel pan = new JPanel(gbl);
		pan.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		pan.add(sp, BorderLayout.CENTER);

		MaskFormatter formatter = null;
		try
		{
			formatter = new MaskFormatter(LICENSE_KEY_FORMAT_MASK);
			formatter.setPlaceholderCharacter('.');
		} catch (ParseException exc)
		{
			//formatter is null. That's ok...
		}

		final JFormattedTextField licenceTextField = new JFormattedTextField(formatter);
		licenceTextField.setFont(new Font("Monospaced", Font.PLAIN, licenceTextField.getFont().getSize()));
		if (keyfilevalid)
		{
			licenceTextField.setText(licenceKey);
		}
		licenceTextField.setMaximumSize(new Dimension(licenceTextField.getPreferredSize().width + 2,
				licenceTextField.getPreferredSize().height));
		licenceTextField.setPreferredSize(licenceTextField.getMaximumSize());

		JPanel pan2 = new JPanel();
		pan2.setLayout(new BoxLayout(pan2, BoxLayout.X_AXIS));
		pan2.add(Box.createHorizontalGlue());
		pan2.add(licenceTextField);
		pan2.add(Box.createHorizontalGlue());

		pan.add(pan2, BorderLayout.SOUTH);
		
		licenceTextField.addPropertyChangeListener("ancestor", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				licenceTextField.requestFocus();
			}
		});

	licenceTextField.addFocusListener(new FocusListener()
	{
		public void focusGained(FocusEvent e)
		{
			Document doc = licenceTextField.getDocument();
			if (doc.getLength() == 0)
			{
				return;
			}
			// puts the caret to the start without selecting text
			licenceTextField.select(0, -1);
		}

		public void focusLost(FocusEvent e)
		{}
	});
	licenceTextField.setFocusLostBehavior(JFormattedTextField.COMMIT);

	final String title = TrainerTextResources.getString("LICENCE_DIALOG_TITLE");
	final String[] options = 		keyfilevalid ? 
			new String[] { TrainerTextResources.getString("LICENCE_BUTTON_OK"),
				TrainerTextResources.getString("LICENCE_BUTTON_DEMO"),
				TrainerTextResources.getString("LICENCE_BUTTON_RESET")	}
				:
				new String[] { TrainerTextResources.getString("LICENCE_BUTTON_OK"),
				TrainerTextResources.getString("LICENCE_BUTTON_DEMO")} ;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				int option = JOptionPane.showOptionDialog(parent, pan, title, JOptionPane.YES_NO_CANCEL_OPTION,
						keyfilevalid ? JOptionPane.QUESTION_MESSAGE : JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);

				if (option == 0) //Apply
				{
					String str = licenceTextField.getText().toUpperCase().replaceAll("\\.", "");
					LicenseFileHandler.setLicenseKey(str);
					if (checkLicense())
					{
						okRunnable.run(); //then we're alright
					} else
					{
						logger.warn("Entered licence key is invalid");
						askForLicenseKey(parent, okRunnable);
					}
				} else if (option == 1) //i want only demo
				{
					okRunnable.run();
				} else if (option == 2) //reset
				{
					askForLicenseKey(parent, okRunnable);
				}

			}
		});
	}

	/**
	 * Removes the stored licence.
	 */
	public void deleteLicense()
	{
		LicenseFileHandler.resetProperties();
	}

	/**
	 * Returns whether a valid licence is stored.
	 *
	 * @return true if the stored licence key is valid
	 */
	public boolean hasValidLicence()
	{
		if (hasValidLicense == null)
		{
			checkLicense();
		}
		return hasValidLicense;
	}

	/**
	 * Checks Licence
	 */
	private boolean checkLicense()
	{
		String licence = LicenseFileHandler.getCurrentLicenceKey();
		hasValidLicense = ((licence != null) && isValidLicence(licence, false));
		return hasValidLicense;
	}

	/**
	 * Checks if a given licenceKey matches one of the known key hashes
	 *
	 * @param licenceKey
	 * @param debugDescrambling skip hashes containing 'i' or 'o'
	 * @return true if the key is valid
	 */
	private boolean isValidLicence(String licenceKey, boolean debugDescrambling)
	{
		if ((licenceKey == null) || (LICENSE_KEY_FORMAT_MASK.length() != licenceKey.length()))
		{
			return false;
		}
		for (int i = 100000; i <= 129999; i++)
		{
			String ii = i + "";
			ii.substring(1);
			try
			{
				String ss = hash("kreawiTrainer2023" + ii);
				if (debugDescrambling && (ss.toLowerCase().contains("i") || ss.toLowerCase().contains("o")))
				{
					continue;
				}
				if (ss.equalsIgnoreCase(licenceKey))
				{
					return true;
				}
			} catch (NoSuchAlgorithmException | IOException exc)
			{
				//
			}
		}
		return false;
	}

	/**
	 * Creates a hash from the given string.
	 *
	 * @param string
	 * @return the hash as groups of base-36 digits
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	private String hash(String string) throws IOException, NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(string.getBytes("UTF-16"));
		String hash = "";
		for (int i = 0; i < digest.length; i++)
		{
			byte[] b = new byte[1];
			b[0] = digest[i];
			BigInteger bi = new BigInteger(1, b);
			String ss = bi.toString(36);
			if (ss.length() < 2)
			{
				ss = "0" + ss;
			}
			hash += ss;
			if (((i + 1) % 2 == 0) && (i + 1 < digest.length))
			{
				hash += "-";
			}
		}
		return hash.toUpperCase(new Locale("en"));
	}

	/**
	 * Debug main()
	 */
	public static void main(String[] args)
	{
		System.setProperty("trainerAppDir", GaldalioGlobals.getApplicationDirectory().getAbsolutePath());
		GaldalioLicenseHandler.getInstance().isValidLicence("XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX", true);
		logger.info("Fertig!");
	}
}
