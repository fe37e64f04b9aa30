/*
 * Fetches an update-info page, pulls tagged values out of it, and then downloads either the
 * updater program or the update content. The page URL comes from a system property, or from a text
 * resource when the property is unset. retrieveUpdateInfos fills the version, the updater URL, the
 * content URL (with placeholders filled in), the size, the message and the bulletin fields.
 * performAutoupdaterUpdate and downloadUpdate read those fields, so retrieveUpdateInfos has to run
 * first. Several failures along the way do not throw; they clear isAutoUpdateAvailable instead,
 * and both download methods then do nothing.
 */
package de.galdalio.trainer.update.autoupdate;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.license.LicenseFileHandler;
import de.galdalio.trainer.util.OSDetector;
import de.galdalio.trainer.util.TrainerTextResources;
import de.galdalio.trainer.util.swingx.DownloaderWithProgress;
import de.jalmero.util.Util;
import de.jalmero.util.Version;
import de.jalmero.util.progress.ProgressInputStream;
import de.jalmero.util.progress.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUpdater
{
   /**
    * Item names passed to getItemFromHTML; on the page each value sits between "autoupdate.<tag>:"
    * and ":<tag>.autoupdate".
    */
   public final static String VERSION_TAG						= "version";

   public final static String UPDATER_URL_TAG					= "updaterUrl";
   public final static String MAC_UPDATER_URL_TAG				= "macUpdaterUrl";
   public final static String URL_TAG							= "url";
   public final static String SIZE_TAG							= "size";
   public final static String MESSAGE_TAG						= "message";

   public final static String BULLETIN_TIMESTAMP_TAG			= "bulletinTimestamp";
   public final static String BULLETIN_MESSAGE_TAG				= "bulletinMessage";

   /**
    * File names for the downloaded updater inside its temp directory: a tar.gz archive on Mac, a
    * jar elsewhere.
    */
   public final static String AUTO_UPDATER_JAR_NAME				= "updater.jar";
   public final static String MAC_UPDATER_ZIP_NAME				= "TrainerMacAutoUpdater.tar.gz";
   public final static String AUTO_UPDATER_ADMIN_EXE_NAME		= "UpdaterAdmin.exe";

   /**
    * These are regular expressions with the braces escaped, because they are given to
    * String.replaceAll; they match the literal text {sid}, {os} and {version} in the content URL.
    */
   private final static String SID_PLACEHOLDER   				= "\\{sid\\}";
   private final static String OS_PLACEHOLDER	 				= "\\{os\\}";
   private final static String VERSION_PLACEHOLDER	 			= "\\{version\\}";
   
   private URL autoUpdateUrl;
   private Version updateVersion;
   private URL updateUrl;
   /**
    * Stays 0 when the page has no size entry or the entry does not parse; downloadUpdate passes it
    * to ProgressInputStream as the expected total.
    */
   private int updateSize;
   private String updateMessage;
   /**
    * Starts true and is cleared only by failures in retrieveUpdateInfos; both download methods
    * check it.
    */
   private boolean isAutoUpdateAvailable = true;
   private URL updateUpdaterUrl;

   private String bulletinTimestamp;
   private String bulletinMessage;
   
   private final boolean updateFullVersionData;

   private static final Logger logger = LoggerFactory.getLogger(AutoUpdater.class);

   public AutoUpdater(boolean updateFullVersionData)
   {
      this.updateFullVersionData = updateFullVersionData;
      // Is null when the chosen URL string is malformed.
      this.autoUpdateUrl = getAutoUpdateUrl(updateFullVersionData);
      logger.info("AutoUpdater initialized with url " + autoUpdateUrl);
   }
   
   /**
    * The system property wins over the text resource default; a malformed result is logged and
    * null is returned instead of throwing.
    */
   private static URL getAutoUpdateUrl(boolean fullVersionData) 
   {
      String urlString = "";
      try 
      {
         if(fullVersionData) 
         {
            urlString = System.getProperty("trainer.autoUpdateUrlFullVersionData", TrainerTextResources.getStringWithSubstitution("AUTO_UPDATE_URL_FULL_VERSION_DATA", "2026"));
         }
         else 
         {
            urlString = System.getProperty("trainer.autoUpdateUrl", TrainerTextResources.getStringWithSubstitution("AUTO_UPDATE_URL", "2026"));
         }
         
         return new URL(urlString);
      }
      catch(MalformedURLException e) 
      {
         logger.error("WARNING: Problem while parsing URL '" + urlString + "'.", e);
      }
      return null;
   }


   /**
    * A failure to open the page marks the update unavailable and returns without throwing. A
    * version string that Version rejects becomes an IOException. Bad updater or content URLs only
    * clear availability, and the remaining items are still read.
    */
   public void retrieveUpdateInfos() throws IOException
   {

      // Initialisierung
      InputStream updateInfo;

      // Lade URL mit Update-Informationen
      try
      {
         updateInfo = this.autoUpdateUrl.openStream();
      }
      catch (IOException e)
      {
         logger.info("Konnte Update-Infos nicht laden! (" + e.toString() + ")");
         this.isAutoUpdateAvailable = false;
         return;
      }

      // Erzeuge String aus Infos
      byte[] readData  = new byte[1000];
      // Math.max turns the -1 from an empty stream into length 0, so an empty page yields an empty
      // string; each chunk is decoded with the platform default charset.
      int nextChunkRead = updateInfo.read(readData);
      String htmlSite = new String(readData, 0, Math.max(nextChunkRead, 0));

      // Appends each further chunk until read reports end of stream.
      while(nextChunkRead != -1)
      {
         // Lese nächsten Chunk Zeichen
         nextChunkRead = updateInfo.read(readData);

         // Operation_OK
         if(nextChunkRead!=-1)
         {
            String tempString = new String(readData, 0, nextChunkRead);
            htmlSite = htmlSite + tempString;
         }
      }
      updateInfo.close();

      // Lese Version
      try
      {
         // A missing tag yields "", which still goes to Version; an IllegalArgumentException from
         // Version is rethrown as IOException so the caller sees the failure.
         updateVersion = new Version(getItemFromHTML(htmlSite, VERSION_TAG));
      }
      catch(IllegalArgumentException e)
      {
         throw new IOException();
      }
      logger.info("Auto-update version is " + updateVersion);

      // Lese Updater-URL
      try
      {
      	// A missing tag gives "", which new URL rejects with MalformedURLException, so
      	// availability is cleared.
      	if(OSDetector.getOs().isMac()) 
      	   this.updateUpdaterUrl = new URL(getItemFromHTML(htmlSite, MAC_UPDATER_URL_TAG));      		
      	else
         	this.updateUpdaterUrl = new URL(getItemFromHTML(htmlSite, UPDATER_URL_TAG));
      }
      catch(MalformedURLException e)
      {
         logger.info("Konnte Updater-Url nicht lesen! (" + e.toString() + ")");
         this.isAutoUpdateAvailable = false;
      }
      
      // Lade Url aus Site
      try
      {
         String urlString = getItemFromHTML(htmlSite, URL_TAG);
         if(urlString!=null)
         {
            //Ersetze <sid>-Eintrag
            String sid;
            // The sid is the MD5 hash of the licence key, or empty when there is no key.
            String currentLicenceKey = LicenseFileHandler.getCurrentLicenceKey();
            if(currentLicenceKey==null)
               sid = "";
            else
            {
               try
               {
                  sid = Util.md5Hash(currentLicenceKey);
               }
               catch(NoSuchAlgorithmException | IOException e)
               {
                  sid = null;
               }
            }
            // OS name, architecture and version are joined with spaces and then URL-encoded, so
            // each space becomes "+".
            String systemName = System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version");
            systemName = URLEncoder.encode(systemName, "UTF-8");
            
            Version version = Util.getVersion();
            String versionString = "";
            // Stays empty when Util.getVersion returns null, so the {version} placeholder is
            // removed.
            if(version!=null) 
               versionString = URLEncoder.encode(version.toString(), "UTF-8");
            
            // replaceAll replaces every occurrence; for example "x?sid={sid}&v={version}" becomes
            // "x?sid=<hash>&v=<encoded version>".
            urlString = urlString.replaceAll(SID_PLACEHOLDER, sid);
            urlString = urlString.replaceAll(OS_PLACEHOLDER, systemName);
            urlString = urlString.replaceAll(VERSION_PLACEHOLDER, versionString);
            this.updateUrl = new URL(urlString);
            logger.info("Auto-update content URL is " + updateUrl);
         }
         else
         {
            logger.info("Konnte Updater-Url nicht lesen! (urlString ist NULL)");
            this.isAutoUpdateAvailable = false;
         }
      }
      catch(MalformedURLException e)
      {
         logger.info("Konnte Updater-Url nicht lesen! (" + e.toString() + ")");
         this.isAutoUpdateAvailable = false;
      }

      // Lese Größe des Updates aus
      String sizeString = getItemFromHTML(htmlSite, SIZE_TAG);
      if(sizeString!=null)
      {
         try 
         {
            updateSize = Integer.parseInt(sizeString.trim());            
         }
         catch(NumberFormatException e) 
         {
            logger.info("Update-Größe kann nicht als zahl geparst werden! (sizeString: '" + sizeString + "')");  
         }
      }

      // Lese Update-Beschreibung aus
      this.updateMessage = getItemFromHTML(htmlSite, MESSAGE_TAG);
      
      // BULLETIN
      this.bulletinTimestamp = getItemFromHTML(htmlSite, BULLETIN_TIMESTAMP_TAG);
      this.bulletinMessage = getItemFromHTML(htmlSite, BULLETIN_MESSAGE_TAG);
   }

   
   /**
    * Same download, with no progress reporting.
    */
   public File performAutoupdaterUpdate() throws IOException
   {
      return performAutoupdaterUpdate(null);
   }

   /**
    * Downloads the updater into a new temp directory and blocks until the downloader leaves the
    * DOWNLOADING state. Returns the file, or null when the download reports ERROR or no update is
    * available.
    */
   public File performAutoupdaterUpdate(SwingWorker swingWorker) throws IOException
   {
      if(this.isAutoUpdateAvailable)
      {
         logger.info("Downloading updater from " + updateUpdaterUrl);
         Path tempDir = Files.createTempDirectory("galdalioUpdate");

         File updaterDestinationFile;

         if(OSDetector.getOs().isMac()) 
            updaterDestinationFile = new File(tempDir.toFile(), MAC_UPDATER_ZIP_NAME);
         else 
            updaterDestinationFile = new File(tempDir.toFile(), AUTO_UPDATER_JAR_NAME);
         
         logger.info("   ... to " + updaterDestinationFile.getAbsolutePath());

         DownloaderWithProgress downloader = new DownloaderWithProgress(this.updateUpdaterUrl, updaterDestinationFile);
         if(swingWorker!=null)
         {
            downloader.addObserver(new Observer() {
               @Override
               public void update(Observable o, Object arg)
               {
                  int oldProgress = swingWorker.getProgress();
                  
                  // Download-Fortschritt auf maximal 97% abbilden
                  int newProgress = (int) (downloader.getProgress() * 0.97f);
                  
                  // Fires only when the value changes, so repeated observer calls at the same
                  // progress send no events.
                  if(oldProgress != newProgress)
                  {
                     if(GaldalioGlobals.isDevMode())
                        logger.info("Updating progress to " + newProgress);
                     swingWorker.firePropertyChange("progress", swingWorker.getProgress(), newProgress);
                  }
               }
            });
         }
         downloader.download();

         // Warten, solange der Download läuft (Status 0)
         while( (downloader.getStatus()==DownloaderWithProgress.DOWNLOADING) )
         {
            try
            {
               Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
               logger.error("Download-Fehler! ", e);
            }
         }

         logger.info("Updater download finished.");

         // Any end state other than ERROR counts as success.
         if(downloader.getStatus()==DownloaderWithProgress.ERROR)
         {
            logger.error("Download failed!");
            return null; // downloading failed
         }

         return updaterDestinationFile;
      }

      return null;
   }



   /**
    * Copies the content stream to trainerAutoupdate.zip in the working directory, replacing any
    * existing file; the listener's progress is measured against updateSize. Does nothing when no
    * update is available.
    */
   public void downloadUpdate(ProgressListener progressListener) throws IOException
   {
      if(this.isAutoUpdateAvailable)
      {
         // ProgressInputStream erzeugen
         ProgressInputStream progressInputStream = new ProgressInputStream(this.updateUrl.openStream());

         // ProgressListener hinzufügen
         progressInputStream.addProgressListener(progressListener);

         // Größe setzen
         progressInputStream.setSize(this.updateSize);

         // Kopiere den Datenstrom
         File outputZipFile = new File(System.getProperty("user.dir"), "trainerAutoupdate.zip");
         logger.info("Downloading update date file to '" + outputZipFile.getPath() + "'...");
         Util.copyStream(progressInputStream, new FileOutputStream(outputZipFile));
         logger.info("...finshed!");
      }
   }


   /**
    * The non-greedy group stops at the first closing marker and needs at least one character, and
    * "." does not cross line breaks. For example, "autoupdate.size:1234:size.autoupdate" yields
    * "1234"; no match yields "".
    */
   private String getItemFromHTML(final String htmlSite, final String itemName)
   {
      try
      {
         // Query: "autoupdate.<...>:(.+?):<...>.autoupdate".
         Matcher m = Pattern.compile("(autoupdate\\." + itemName + ":)(.+?)(:" + itemName + "\\.autoupdate)").matcher(htmlSite);
         if(m.find())
            return m.group(2); // The whole expression is in braces! So group(0) is everything, group(1) contains "autoupdate.<...>:" and so on.
         else
            return "";
      }
      catch(IllegalStateException e)
      {
         return "";
      }
   }

   // Statische Helfer-Methoden
   public static boolean hasAutoUpdatePermissions()
   {
      // The working directory is where downloadUpdate writes its zip, so write access there is the
      // check.
      File currentDirectory = new File(System.getProperty("user.dir"));
      return Util.canWriteInDirectory(currentDirectory);
   }


   public String getUpdateMessage()
   {
      return this.updateMessage;
   }

   public String getBulletinTimestamp()
   {
      return bulletinTimestamp;
   }

   public String getBulletinMessage()
   {
      return bulletinMessage;
   }

   public int getUpdateSize()
   {
      return this.updateSize;
   }

   public URL getUpdateUrl()
   {
      return updateUrl;
   }

   public Version getUpdateVersion()
   {
      return updateVersion;
   }

   public boolean isAutoUpdateAvailable()
   {
      return isAutoUpdateAvailable;
   }

   public boolean isUpdateFullVersionData()
   {
      return updateFullVersionData;
   }
}
