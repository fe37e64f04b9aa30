package de.galdalio.trainer.dialogs.backup;

import de.galdalio.trainer.util.TrainerTextResources;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;

/**
 * Encapsulates information about a backup made with a trainer version.
 */
public class TrainerBackup implements Serializable
{
	private static final long	serialVersionUID	= 2391690884465704732L;

	/**
	 * title of this backup, may be null or empty
	 */
	private String				title;

	/**
	 * creation time in milliseconds
	 */
	private long				time;

	private File				backupDir;

	private final boolean		dbBackup;

	private final boolean		otherTrainer;

	public TrainerBackup(final String title, final long time, final File backupDir) {
		this(title, time, backupDir, true, false);
	}

	public TrainerBackup(final String title, final long time, final File backupDir, boolean dbBackup,
			boolean otherTrainer) {
		super();
		this.title = title;
		this.time = time;
		this.backupDir = backupDir;
		this.dbBackup = dbBackup;
		this.otherTrainer = otherTrainer;
	}

	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return this.title;
	}

	/**
	 * @return the time
	 */
	public long getTime()
	{
		return this.time;
	}

	@Override
	public String toString()
	{
		final String dateTimeString = getDateTimeString(this.time);
		if (this.title != null && !"".equals(this.title))
		{
			return this.title + " (" + dateTimeString + ")";
		}

		return TrainerTextResources.getStringWithSubstitution("RESTORE_USER_DATA_DEFAULT_TITLE", dateTimeString);
	}

	/**
	 * Get a formatted a String containing date and time information.
	 */
	private String getDateTimeString(Long timeMillis)
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(timeMillis);
	}

	/**
	 * Get the backup folder.
	 */
	public File getBackupDir()
	{
		return this.backupDir;
	}

	/**
	 * true if this backup originates from a backup of the application's database, false otherwise.
	 */
	public boolean isDbBackup()
	{
		return this.dbBackup;
	}

	public boolean isOtherTrainer()
	{
		return this.otherTrainer;
	}

}
