/*
 * Decides at startup and on demand whether to tell the user about a newer program version, a
 * bulletin message or the result of a previous update, and shows the matching Swing dialogs.
 * init() builds an AutoUpdater and fetches its update info once; checkForNewVersionOnStartup picks
 * one startup path and hands control on through the nextTask callback, and showLatestVersionDialog
 * builds the text and dialog. The user's choices are kept in the settings keys "update",
 * "checkForUpdateOnStartup", "latestUpdateMessage" and "latestBulletinMessage", and read back
 * through lazily filled caches.
 */
package de.galdalio.trainer;

import de.galdalio.trainer.update.autoupdate.AutoUpdater;
import de.galdalio.trainer.util.OSDetector;
import de.galdalio.trainer.util.TrainerHtmlUtil;
import de.galdalio.trainer.util.TrainerTextResources;
import de.galdalio.trainer.util.swingx.DesktopApi;
import de.jalmero.util.Util;
import de.jalmero.util.Version;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LatestVersionHandler {

	private final TrainerModel model;

	private final TrainerMain main;

	private final TrainerFrame mainframe;

	/**
	 * Stays null if init() fails to create it or fetch its info; hasFoundVersionInfo is the only
	 * check that guards against that.
	 */
	private AutoUpdater autoUpdater;

	/**
	 * Cache of the stored "latestBulletinMessage" value, filled on the first hasNewBulletinMessage
	 * call and cleared by init().
	 */
	private String dismissedBulletinTimestamp;

	/**
	 * Cache of the version the user chose not to be told about again, parsed from
	 * "latestUpdateMessage" on first use and cleared by init().
	 */
	private Version dismissedVersion;

	private Version currentVersion;

	private static final Logger logger = LoggerFactory.getLogger(LatestVersionHandler.class);

	public LatestVersionHandler(final TrainerFrame mainframe, final TrainerModel model, final TrainerMain main) {
		this.mainframe = mainframe;
		this.model = model;
		this.main = main;

		init();
	}

	/**
	 * Also called again from checkForNewVersionOnStartup, so it resets every cached value rather
	 * than assuming a fresh object.
	 */
	private void init() {
		autoUpdater = null;
		try {
			// An install counts as fresh when no data exists yet, and that flag is passed on to
			// the AutoUpdater.
			final boolean isFreshInstall = !GaldalioGlobals.dataExists();
			autoUpdater = new AutoUpdater(isFreshInstall);
			autoUpdater.retrieveUpdateInfos();
		} catch (final Exception e) {
			logger.error("Fehler beim Einlesen der Auto-Update-URL!", e);
		}

		this.dismissedBulletinTimestamp = null;
		this.dismissedVersion = null;

		// May be null, which the dialog texts show as "N/A" and hasNewVersion treats as "newer
		// version available".
		currentVersion = Util.getVersion(TrainerMain.class);
	}

	/**
	 * Exactly one branch runs, in this order: finished full-version data update, successful
	 * update, failed update, first-run question, enabled auto-check, nothing.
	 */
	public void checkForNewVersionOnStartup(final Runnable nextTask) {
		final boolean updateSetting = model.getSettings().getBooleanValue("update");
		final boolean fullVersionUpdate = GaldalioGlobals.isFullVersionUpdate();
		// Example: "update" is true, the full-version flag is set and the data now exists; both
		// flags are cleared, so the recursive call below cannot take this branch again and falls
		// through to the later checks.
		if (updateSetting && fullVersionUpdate && GaldalioGlobals.dataExists()) {

			logger.info("Successful full version data update detected. Checking for further updates!");
			model.getSettings().setBooleanValue("update", false);
			GaldalioGlobals.setFullVersionUpdate(false);

			// Recreates the updater, now with isFreshInstall false because the data exists, so the
			// following checks use fresh update info.
			init();

			checkForNewVersionOnStartup(nextTask);
			return;
		}

		if (main.isNewVersion()) {
			logger.info("Successful update detected. ");
			final String[] versionArgs = {Util.getVersion(TrainerMain.class).toString()};

			final String title = TrainerTextResources.getString("AUTO_UPDATE_SUCCESS_TITLE");
			final String text = TrainerTextResources.getStringWithSubstitution("AUTO_UPDATE_SUCCESS_TEXT", versionArgs);
			final ImageIcon icon = new ImageIcon(
					TrainerMain.class.getResource("/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif"));
			// nextTask is handed to the frame's dialog as the callback, so startup goes on only
			// through it.
			mainframe.showMessageDialog(title, text, JOptionPane.PLAIN_MESSAGE, icon,
					() -> nextTask.run());
		} else if (updateSetting) {
			logger.info("Failed update detected. ");
			String downloadUrl;
			if (autoUpdater != null && autoUpdater.isUpdateFullVersionData()) {
				downloadUrl = TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_DOWNLOAD_URL_FULL_VERSION",
						new String[] {"2023", "2023"});
			} else {
				downloadUrl = TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_DOWNLOAD_URL", "2023");
			}

			final String[] substitutes = {

					downloadUrl
			};
			// Built on the event thread; the settings write below runs right away, before the
			// dialog appears.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {

					final JLabel label
								= new JLabel(TrainerTextResources.getStringWithSubstitution("AUTO_UPDATE_FAILED_TEXT", substitutes));

					// The label text carries the link, so a click anywhere on the label opens the
					// download URL.
					label.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(final MouseEvent event) {
							try {
								logger.info("Öffne URL: " + downloadUrl);
								// Falls back to BrowserLauncher if the desktop browse call throws;
								// a second failure is only logged.
								DesktopApi.browse(new URI(downloadUrl));
							} catch (final Exception e) {
								logger.error("Desktop.browse hat nicht funktioniert! (url: " + downloadUrl + ")", e);
								try {
									final BrowserLauncher launcher = new BrowserLauncher();
									launcher.openURLinBrowser(downloadUrl);
								} catch (final Exception e2) {
									logger.error("Konnte URL nicht öffnen! (url: " + downloadUrl + ")", e2);
								}
							}
						}
					});

					final String title = TrainerTextResources.getString("AUTO_UPDATE_FAILED_TITLE");
					final ImageIcon icon = new ImageIcon(
							TrainerMain.class.getResource("/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif"));
					JOptionPane.showMessageDialog(mainframe, label, title, JOptionPane.PLAIN_MESSAGE, icon);

					// showMessageDialog is modal, so nextTask runs only after the user closes the
					// dialog.
					nextTask.run();
				}
			});
			// Clears the stored dismissed version so the next check can show an update message
			// again.
			model.getSettings().setValue("latestUpdateMessage", "0");
		}

		else if (!model.getSettings().isValueSet("checkForUpdateOnStartup")) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					final int result = JOptionPane.showConfirmDialog(mainframe,
							TrainerTextResources.getString("LATEST_VERSION_PERFORM_AUTOCHECK_QUESTION_MESSAGE"),
							TrainerTextResources.getString("LATEST_VERSION_PERFORM_AUTOCHECK_QUESTION_TITLE"),
							JOptionPane.YES_NO_OPTION);
					if (result == JOptionPane.YES_OPTION) {
						model.getSettings().setBooleanValue("checkForUpdateOnStartup", true);
						scheduleVersionCheck(nextTask);
					} else {
						model.getSettings().setBooleanValue("checkForUpdateOnStartup", false);
						nextTask.run();
					}
				}
			});
		} else if (model.getSettings().getBooleanValue("checkForUpdateOnStartup")) {
			scheduleVersionCheck(nextTask);
		} else {
			nextTask.run();
		}

	}

	/**
	 * Defers the check to the event thread so the dialog does not open inside the caller's stack.
	 */
	private void scheduleVersionCheck(final Runnable nextTask) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				showLatestVersionDialog(true, nextTask);
			}
		});
	}

	/**
	 * Manual check: no checkbox, no nextTask, and a message is shown even when nothing is new.
	 */
	public void showLatestVersionDialog() {
		showLatestVersionDialog(false, null);
	}

	/**
	 * auto marks the startup check, which may show nothing and must then hand control to nextTask.
	 */
	private void showLatestVersionDialog(final boolean auto, final Runnable nextTask) {
		// && binds tighter than ||: skip when there is no version info at all, or when there is
		// neither an unignored newer version nor a new bulletin.
		if (auto && (!hasFoundVersionInfo() || ((!hasNewVersion() || hasIgnoredNewVersion())) && !hasNewBulletinMessage())) {
			nextTask.run();
			return;
		}

		String title, messagetext;

		String message = "", otherMessage = "";

		// Full-version data updates take priority over every other branch, whether or not the
		// version is newer.
		if (autoUpdater != null && autoUpdater.isUpdateFullVersionData()) {
			// Messages of a single character are ignored; "<br />" is rewritten to "<br>" for the
			// Swing HTML view.
			if (autoUpdater.getUpdateMessage() != null && autoUpdater.getUpdateMessage().length() > 1) {
				message = autoUpdater.getUpdateMessage().replaceAll("<br />", "<br>");
			}
			final String downloadUrlText = TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_DOWNLOAD_URL_FULL_VERSION",
					new String[] {"2023", "2023"});
			final String autoUpdateAvailableString = getAutoUpdateAvailableString();

			messagetext = TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_FULL_VERSION_TEXT",
					new String[] {"2023", downloadUrlText, downloadUrlText, autoUpdateAvailableString, message});
			title = TrainerTextResources.getString("LATEST_VERSION_TITLE");

		} else if (!hasFoundVersionInfo() && !auto) {
			messagetext = TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_ERROR_TEXT", new String[] {"2023",
					(currentVersion == null ? "N/A" : currentVersion.toString()),
					TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_URL", "2023"),
					TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_DOWNLOAD_URL", "2023")});
			title = TrainerTextResources.getString("LATEST_VERSION_TITLE");

		} else if (hasNewVersion() && (!hasIgnoredNewVersion() || !auto)) {
			if (autoUpdater.getUpdateMessage() != null && autoUpdater.getUpdateMessage().length() > 1) {
				message = autoUpdater.getUpdateMessage().replaceAll("<br />", "<br>");
			}
			final String autoUpdateAvailableString = getAutoUpdateAvailableString();

			messagetext = TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_TEXT", new String[] {"2023",
					(currentVersion == null ? "N/A" : currentVersion.toString()), "2023",
					autoUpdater.getUpdateVersion().toString(),
					TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_DOWNLOAD_URL", "2023"),
					autoUpdateAvailableString, message});

			title = TrainerTextResources.getString("LATEST_VERSION_TITLE");
		} else if (hasNewBulletinMessage() && auto) {
			// Reached only when hasNewBulletinMessage already checked that the bulletin is
			// non-null and non-empty.
			otherMessage = autoUpdater.getBulletinMessage()

					.length() > 1 ? autoUpdater.getBulletinMessage()
							.replaceAll("<br />", "<br>") : "";

			messagetext = otherMessage;
			title = TrainerTextResources.getString("LATEST_BULLETIN_MESSAGE_TITLE");
		} else if (auto) {
			return;
		} else {
			messagetext = TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_GOT_LATEST_TEXT", new String[] {"2023",
					(currentVersion == null ? "N/A" : currentVersion.toString())});
			title = TrainerTextResources.getString("LATEST_VERSION_TITLE");
		}

		final JScrollPane scrollPane = TrainerHtmlUtil.createHTMLMessageScrollPane(messagetext);

		final BorderLayout wrapLayout = new BorderLayout();
		wrapLayout.setVgap(15);
		final JPanel wrapPanel = new JPanel(wrapLayout);
		wrapPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		wrapPanel.add(scrollPane, BorderLayout.CENTER);

		final JCheckBox cb = new JCheckBox(TrainerTextResources.getString("AUTO_UPDATE_MESSAGE_CHECKBOX"));
		// The "don't show again" checkbox is offered only in automatic mode.
		if (auto) {
			wrapPanel.add(cb, BorderLayout.SOUTH);
		}

		// The auto-update choice is offered only when an auto update can run and there is
		// something to install: no data yet, or a newer version that is not ignored in auto mode.
		if (autoUpdater == null || (GaldalioGlobals.dataExists() && (!hasNewVersion() || hasIgnoredNewVersion() && auto)) || !canPerformAutoUpdate()) {
			JOptionPane.showMessageDialog(mainframe, wrapPanel, title, JOptionPane.PLAIN_MESSAGE, new ImageIcon(
					TrainerMain.class.getResource("/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif")));
		} else {
			final String autoUpdate = TrainerTextResources.getString("AUTO_UPDATE");
			final String backForNow = TrainerTextResources.getString("LATEST_VERSION_BACK");

			final String[] choices = {
					autoUpdate,
					backForNow
			};
			final int result = JOptionPane.showOptionDialog(mainframe, wrapPanel, title, JOptionPane.YES_NO_OPTION,
					JOptionPane.PLAIN_MESSAGE, new ImageIcon(
							TrainerMain.class.getResource("/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif")),
					choices, choices[0]);
			// Index 0 is the "auto update" choice; closing the dialog returns another value and
			// changes nothing.
			if (result == 0) {
				// Choosing the update also records it below, so the same version is not announced
				// again.
				cb.setSelected(true);

				// Hands the updater to main, which performs the scheduled update.
				main.setAutoUpdater(autoUpdater);

				final String scheduledTitle = TrainerTextResources.getString("AUTO_UPDATE_SCHEDULED");
				final String scheduledMessage = TrainerTextResources.getString("AUTO_UPDATE_LONG");

				JOptionPane.showMessageDialog(mainframe, scheduledMessage, scheduledTitle,
						JOptionPane.PLAIN_MESSAGE,
						new ImageIcon(
								TrainerMain.class.getResource("/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif")));
			}
		}

		// Stores the bulletin timestamp when the dialog was about the bulletin, otherwise the
		// offered version; the caches are not refreshed here.
		if (cb.isSelected()) {
			if (!hasNewVersion() || hasIgnoredNewVersion()) {
				final String bulletinTimestamp = autoUpdater.getBulletinTimestamp();
				model.getSettings().setValue("latestBulletinMessage", bulletinTimestamp);
			} else {
				final String numericalVersion = autoUpdater.getUpdateVersion().toNumericalString();
				model.getSettings().setValue("latestUpdateMessage", numericalVersion);
			}
		}

		// The startup check goes on with its next task once the dialog is closed.
		if (auto) {
			nextTask.run();
		}
	}

	/**
	 * Returns the text for a possible auto update, or an empty string when no auto update is
	 * available.
	 */
	private String getAutoUpdateAvailableString() {
		final String autoUpdateAvailableString;
		if (canPerformAutoUpdate()) {
			autoUpdateAvailableString = TrainerTextResources.getString("AUTO_UPDATE_AVAILABLE");
		} else if (isAutoUpdateAvailable()) {
			autoUpdateAvailableString = TrainerTextResources.getString("AUTO_UPDATE_AVAILABLE_NO_PERMISSION");
		} else {
			autoUpdateAvailableString = "";
		}
		return autoUpdateAvailableString;
	}

	private boolean hasFoundVersionInfo() {
		return autoUpdater != null && autoUpdater.getUpdateVersion() != null;
	}

	/**
	 * Timestamps are compared as strings; with nothing stored the baseline is "0", so for example
	 * a timestamp "5" counts as new because "5".compareTo("0") > 0.
	 */
	private boolean hasNewBulletinMessage() {
		if (this.dismissedBulletinTimestamp == null) {
			dismissedBulletinTimestamp = model.getSettings().getValue("latestBulletinMessage");
			dismissedBulletinTimestamp = dismissedBulletinTimestamp == null ? "0" : dismissedBulletinTimestamp;
		}

		return autoUpdater.getBulletinMessage() != null && !"".equals(autoUpdater.getBulletinMessage()) &&
				autoUpdater.getBulletinTimestamp() != null &&
				(autoUpdater.getBulletinTimestamp()

						.compareTo(dismissedBulletinTimestamp) > 0);
	}

	/**
	 * Without a known current version any offered update is treated as new, so the user still sees
	 * the message.
	 */
	private boolean hasNewVersion() {
		if (currentVersion == null) {
			logger.info("Unable to determine current version for latest version check!");
			return true;
		}
		return autoUpdater.getUpdateVersion() != null && autoUpdater
				.getUpdateVersion().compareTo(currentVersion) > 0;
	}

	/**
	 * A stored value that Version rejects leaves the cache null, so the value is parsed again on
	 * the next call.
	 */
	private boolean hasIgnoredNewVersion() {
		if (this.dismissedVersion == null) {
			try {
				this.dismissedVersion = new Version(model.getSettings().getValue("latestUpdateMessage"));
			}
			catch (final IllegalArgumentException e) {
				// no valid dismissed version stored
			}
		}

		return dismissedVersion != null && dismissedVersion.equals(this.autoUpdater.getUpdateVersion());
	}

	private boolean isAutoUpdateAvailable() {
		return autoUpdater.isAutoUpdateAvailable();
	}

	/**
	 * Needs an available auto update plus either the permission check or a Windows system.
	 */
	private boolean canPerformAutoUpdate() {
		return isAutoUpdateAvailable() && (AutoUpdater.hasAutoUpdatePermissions() || OSDetector.getOs().isWindows());
	}
}
