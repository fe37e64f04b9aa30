/*
 * Builds and runs the main application window: one frame whose content is a card stack of panels,
 * such as the start screen, question selection, history, quiz, evaluation and JavaFX-backed panes,
 * switched by string keys taken from each panel's class. Menu items and panel buttons share one
 * map of Swing actions built in initActions, and the panels receive that map and navigate through
 * it. buildInterface must run after construction and before the frame is shown. Showing the frame
 * starts a chain of startup checks in which each task fetches and runs its successor. The card-box
 * and repeat-incorrect paths write the current quiz to disk and discard its panels before
 * installing a new quiz in the model.
 */
package de.galdalio.trainer;

import com.jgoodies.forms.util.FormUtils;
import com.jgoodies.looks.HeaderStyle;
import com.jgoodies.looks.LookUtils;
import com.jgoodies.uif_lite.component.Factory;
import com.jquizengine.questions.Question;
import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.db.QuestionAttributesModel;
import de.galdalio.trainer.db.TrainerSettingsModel;
import de.galdalio.trainer.dialogs.EvaluationDialog;
import de.galdalio.trainer.dialogs.FxDialog;
import de.galdalio.trainer.dialogs.HelpDialog;
import de.galdalio.trainer.dialogs.GaldalioNewsDialog;
import de.galdalio.trainer.dialogs.MainDialogFx;
import de.galdalio.trainer.dialogs.PreferencesDialog;
import de.galdalio.trainer.dialogs.backup.TrainerBackup;
import de.galdalio.trainer.dialogs.history.McHistoryDialog;
import de.galdalio.trainer.dialogs.history.TextHistoryDialog;
import de.galdalio.trainer.dialogs.quiz.QuizDialog;
import de.galdalio.trainer.dialogs.selection.ExamSelection;
import de.galdalio.trainer.dialogs.selection.MCCategorySelectionDialog;
import de.galdalio.trainer.dialogs.selection.MCICUSelectionDialog;
import de.galdalio.trainer.dialogs.selection.TextCategorySelectionDialog;
import de.galdalio.trainer.dialogs.selection.TextICUSelectionDialog;
import de.galdalio.trainer.exceptions.TrainerStorageException;
import de.galdalio.trainer.license.GaldalioLicenseHandler;
import de.galdalio.trainer.license.RegistrationHandler;
import de.galdalio.trainer.news.GaldalioNewsCallback;
import de.galdalio.trainer.news.GaldalioNewsHandler;
import de.galdalio.trainer.news.GaldalioNewsMessage;
import de.galdalio.trainer.onlinegame.net.OnlineGameCommunicator;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.tutorial.TutorialHandler;
import de.galdalio.trainer.util.OSDetector;
import de.galdalio.trainer.util.TrainerHtmlUtil;
import de.galdalio.trainer.util.TrainerTextResources;
import de.galdalio.trainer.util.TrainerUtil;
import de.galdalio.trainer.util.swingx.CursorToolkit;
import de.galdalio.trainer.util.swingx.DesktopApi;
import de.galdalio.trainer.util.swingx.PleaseWaitDialog;
import de.galdalio.trainer.util.swingx.WindowToolkit;
import de.jalmero.awt.Gradient;
import de.jalmero.help.HelpRegistry;
import de.jalmero.swing.GradientPanel;
import de.jalmero.util.Util;
import de.jalmero.util.config.Config;
import de.jalmero.util.config.ConfigComponentHandler;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import net.roydesign.app.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainerFrame extends javax.swing.JFrame
{

    /**
     * Shared by every method and anonymous action in the frame, including background SwingWorkers
     * and the uncaught-exception handler.
     */
    private static final Logger logger = LoggerFactory.getLogger(TrainerFrame.class);
    /**
     * Kept for two uses: the lazily built LatestVersionHandler and the final main.exit call, which
     * receives the forced-shutdown flag.
     */
    private TrainerMain main;

    /**
     * Keys of actionMap. Each constant that initActions registers gets exactly one Action
     * instance, shared by the menu bar and the panels that receive the map. The map is a HashMap,
     * so looking up a constant that initActions did not register returns null.
     */
    public enum Actions
    {

        WRITTEN_BY_CATEGORY,
        WRITTEN_BY_EXAM,
        ORAL_BY_CATEGORY,
        ORAL_BY_EXAM,
        BACK_TO_MAIN_DIALOG,
        TO_EVALUATION,
        ABOUT,
        EXIT,
        CHECK_FOR_UPDATES,
        BACK_TO_QUIZ,
        START_CARD_BOX_QUIZ,
        NEW_QUESTION_SELECTED,
        JUSTIFY_TEXT,
        SHOW_ONLINE_GAME,
        DELETE_ONLINE_GAME_PROFILE,
        CHECK_FOR_UPDATE_ON_STARTUP,
        TECHNICAL_SUPPORT,
        OPEN_LOG_DIR,

        REPEAT_INCORRECT,
        INCORRECT_QUESTIONS_INTO_ICU,
        TEXT_INTENSIVE_CARE,
        MC_INTENSIVE_CARE,
        RESET_INTENSIVE_CARE,
        RESET_NOTES,
        RESET_QUESTION_ATTRIBUTES,
        EDIT_QUESTION,
        HELP_CONTENTS,
        PREFERENCES,
        MC_HISTORY,
        TEXT_HISTORY,
        BACKUP_USER_DATA,
        RESTORE_USER_DATA,
        MC_RANDOM_QUIZ,
        TEXT_RANDOM_QUIZ,
        DELETE_LICENSE,
        TUTORIAL,
        /** Zeigt den Galdalio-News-Dialog an.*/
        GALDALIO_NEWS,
        /** Pruefen, ob neue Galdalio-News vorhanden sind.*/
        REFRESH_GALDALIO_NEWS;
    }
    // Strings for Action values
    public static final String ACTION_SELECTED_KEY = "trainer.selected";
    /**
     * Action property read by BACK_TO_MAIN_DIALOG. When it holds Boolean.TRUE, the back action
     * first offers the evaluation. It is reset to false after every back or evaluation press, so
     * each true value is consumed once.
     */
    public static final String ACTION_PROPOSE_EVALUATION_KEY = "trainer.proposeEvaluation";
    /**
     * Action property holding the Integer compartment level that START_CARD_BOX_QUIZ passes to
     * startCardBoxQuiz. The action unboxes it, so it must be set before the action fires.
     */
    public static final String ACTION_CARD_BOX_LEVEL_KEY = "trainer.cardBoxLevel";
    // Begin instance variables
    private TrainerModel model;
    /**
     * Built once in initActions. Until then it is null, which updateIcuEnabledState checks because
     * the ICU listener can fire before buildInterface runs.
     */
    private Map<Actions, Action> actionMap;
    /**
     * Shared by switchDialog and every add to mainPanel. The name under which a panel is added is
     * the key switchDialog later shows.
     */
    private java.awt.CardLayout dialogCards;
    private javax.swing.JPanel mainPanel;
    private MainDialogFx mainDialog;
    private QuizDialog quizDialog;
    private EvaluationDialog evalDialog;
    private LatestVersionHandler latestVersionHandler;
    private GaldalioNewsHandler galdalioNewsHandler;
    private TextHistoryDialog textHistoryDialog;
    private TextICUSelectionDialog textICUSelectionDialog;
    private ExamSelection textExamSelectionDialog;
    private TextCategorySelectionDialog textCategorySelectionDialog;
    private McHistoryDialog mcHistoryDialog;
    private MCICUSelectionDialog mcicuSelectionDialog;
    private ExamSelection mcExamSelectionDialog;
    private MCCategorySelectionDialog mcCategorySelectionDialog;
    /**
     * Holds the most recent wait dialog, so that exit() can cancel its task instead of closing
     * while work is running.
     */
    private PleaseWaitDialog m_pleaseWaitDialog;

    /**
     * Final, built in the constructor. setVisible pulls the first task from it; each startup task
     * then pulls the next one before deciding whether to run it directly or hand it to a dialog.
     */
    private final StartupMessageQueue startupMessageQueue;

    /**
     * SMALL_DIALOG_SIZE sizes the About scroll pane. FRAME_SIZE is the base size in
     * setSizeAndLocation, the maximum size of the content, and the size given to quiz and FX
     * panes.
     */
    public static final Dimension SMALL_DIALOG_SIZE = new Dimension(680, 560);
    public static final Dimension MEDIUM_DIALOG_SIZE = new Dimension(800, 630);
    public static final Dimension FRAME_SIZE = new Dimension(1008, 800);

    /**
     * Only wires model listeners and the startup queue. No Swing components exist yet, so the
     * listeners rely on buildInterface having run before they need mainPanel or actionMap.
     */
    public TrainerFrame(TrainerMain main, TrainerModel model)
    {
        this.main = main;
        this.model = model;

        // Fires whenever the model's intensive-care set changes, so the two ICU actions' enabled
        // state and tooltip counts follow it.
        this.model.getQuestionAttributes().addIcuChangedListener(new QuestionAttributesModel.IcuChangedListener()
        {

            @Override
            public void icuChanged()
            {
                updateIcuEnabledState();
            }
        });

        // When the model reports a prepared quiz, startNewQuiz builds a fresh QuizDialog card for
        // it and switches to it.
        model.addNewQuizPreparedListener(new TrainerModel.NewQuizPreparedListener()
        {

            @Override
            public void newQuizPrepared(GaldalioQuiz quiz)
            {
                startNewQuiz();
            }
        });

        startupMessageQueue = initStartupMessageQueue();

    }

    /**
     * Must run once before setVisible. The order matters: actions come first because the panels,
     * the menu bar and updateIcuEnabledState all read actionMap; the card layout must exist before
     * any panel is added; and the start panel is added before switching to its key.
     */
    void buildInterface()
    {
        if (GaldalioGlobals.isDevMode() || GaldalioGlobals.isBetaMode())
        {
            logger.info("TrainerFrame.buildInterface: Method called!");
        }

        //set up actions
        initActions();

        dialogCards = new CardLayout();

        // The gradient background is used only when the look-and-feel defaults enable it and do
        // not also request the low-colour-depth variant; otherwise a plain JPanel carries the same
        // CardLayout.
        if (Boolean.TRUE.equals(UIManager.getDefaults().get("useGradientBackground"))
                && !Boolean.TRUE.equals(UIManager.getDefaults().get("useLowColorDepthBackground")))
        {
            mainPanel = new GradientPanel(dialogCards,
                    Color.WHITE,
                    Gradient.Direction.VERTICAL, true);
        }
        else
        {
            mainPanel = new JPanel(dialogCards);
        }
        // The card panel sits inside a stripped scroll pane, so content larger than the window can
        // scroll instead of being clipped.
        setContentPane(Factory.createStrippedScrollPane(mainPanel));
        if (GaldalioGlobals.isDevMode() || GaldalioGlobals.isBetaMode())
        {
            logger.info("TrainerFrame.buildInterface: Adding MainDialog!");

        }
        mainDialog = new MainDialogFx(actionMap, model, this);
        mainPanel.add(mainDialog, MainDialogFx.class.toString());

        addQuestionPanels();

        // The start panel is the first card shown. CardLayout otherwise shows whichever component
        // was added first.
        switchDialog(MainDialogFx.class.toString());

        setJMenuBar(buildMenuBar());
        // Runs after the menu bar is set, and needs mainPanel to exist because it sets that
        // panel's maximum size.
        setSizeAndLocation();
        String titleSuffix = "";
        // The demo suffix takes precedence over beta. With neither, the suffix stays empty and no
        // trailing space is appended to the title.
        if (GaldalioGlobals.isDemo())
        {
            titleSuffix = TrainerTextResources.getString("APPLICATION_TITLE_SUFFIX_DEMO");
        }
        else if (GaldalioGlobals.isBetaMode())
        {
            titleSuffix = TrainerTextResources.getString("APPLICATION_TITLE_SUFFIX_BETA");
        }
        setTitle(TrainerTextResources.getStringWithSubstitution("APPLICATION_TITLE_LONG", "2023") + (titleSuffix.length() > 0 ? " " + titleSuffix : ""));
        setIcon();
        // Closing the window does nothing by itself. The window listener routes it through exit(),
        // which can ask for confirmation and return without closing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e)
            {
                exit();
            }
        });
        // Runs once the actions exist, because the listener-driven calls before buildInterface
        // returned early on a null actionMap.
        updateIcuEnabledState();

        registerHelpItems();
        // The card-box help texts embed level numbers read from these two settings, so changing
        // either one re-registers all help items to refresh the numbers.
        model.getSettings().addSettingChangedListener(new TrainerSettingsModel.SettingsChangedListener()
        {
            @Override
            public void settingChanged(String key)
            {
                if (key.equals("maxCardBoxLevel") || key.equals("defaultCardBoxLevel"))
                {
                    registerHelpItems();
                }
            }
        });
    }

    /**
     * Fixes the startup order: license, registration, data presence, news, update check, tutorial.
     * Each task calls nextTask() itself and runs it directly, after a dialog, or from a handler
     * callback. The tutorial task is the last one and fetches no successor.
     */
    private StartupMessageQueue initStartupMessageQueue()
    {
        StartupMessageQueue result = new StartupMessageQueue();
        result.addMessageTask(() -> possiblyAskForLicense());
        result.addMessageTask(() -> possiblyAskForRegistration());
        result.addMessageTask(() -> checkDataExistence());
        result.addMessageTask(() -> checkForGaldalioNews());
        result.addMessageTask(() -> checkForNewVersion());
        result.addMessageTask(() -> possiblyShowTutorial());
        return result;
    }

    /**
     * Besides showing the frame, this installs a JVM-wide handler for uncaught exceptions and
     * starts the startup task chain, so these happen on each call.
     */
    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);

        // Every uncaught exception is logged. Only the first one shows the error dialog, whose
        // callback exits the application; later ones are only logged because fatalErrorOccurred is
        // already true.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable)
            {
                logger.error("Nicht aufgefangener Anwendungsfehler!", throwable);
                if (!fatalErrorOccurred)
                {
                    showFatalErrorDialogAndQuit();
                    fatalErrorOccurred = true;
                }
            }
        });

        // After the size is logged, the first queued task (possiblyAskForLicense) runs on the
        // calling thread, and the rest of the chain follows from it.
        logger.info("TrainerFrame width: " + this.getWidth() + "; height: " + this.getHeight());

        // Start first task
        startupMessageQueue.nextTask().run();
    }

    /**
     * Set after the first uncaught exception so that a burst of errors produces a single quit
     * dialog.
     */
    protected boolean fatalErrorOccurred = false;

    /**
     * The dialog callback calls exit(), so the usual confirmation and save steps still apply after
     * a fatal error.
     */
    public void showFatalErrorDialogAndQuit()
    {
        showMessageDialog(
                TrainerTextResources.getString("APPLICATION_FATAL_ERROR_TITLE"),
                TrainerTextResources.getString("APPLICATION_FATAL_ERROR_WITH_QUIT_TEXT"),
                JOptionPane.ERROR_MESSAGE,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        exit();
                    }
                });
    }

    /**
     * Same title as the quitting variant but with a different text and no callback, so the
     * application keeps running.
     */
    public void showFatalErrorDialogWithoutQuit()
    {
        showMessageDialog(
                TrainerTextResources.getString("APPLICATION_FATAL_ERROR_TITLE"),
                TrainerTextResources.getString("APPLICATION_FATAL_ERROR_WITHOUT_QUIT_TEXT"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Always takes its successor from the queue first, so the chain advances whichever branch is
     * taken.
     */
    private void possiblyAskForLicense()
    {
        logger.info("Checking for valid license.");
        Runnable nextTask = startupMessageQueue.nextTask();

        // Full versions skip the license check entirely; only demo mode can require a key.
        if (!GaldalioGlobals.isDemo())
        {
            nextTask.run();
            return;
        }

        if (GaldalioLicenseHandler.getInstance().hasValidLicence())
        {
            nextTask.run();
        }
        else
        {
            // The license handler receives the next task and decides when to continue the chain.
            GaldalioLicenseHandler.getInstance().askForLicenseKey(TrainerFrame.this, nextTask);
        }
    }

    /**
     * Registration is only requested when a valid licence exists; otherwise the chain continues at
     * once.
     */
    private void possiblyAskForRegistration()
    {
        logger.info("Checking for valid registration.");
        final Runnable nextTask = startupMessageQueue.nextTask();

        if (!GaldalioLicenseHandler.getInstance().hasValidLicence())
        {
            nextTask.run();
            return;
        }

        // Handed to the registration handler as the alternative to continuing, so declining
        // registration can close the application.
        final Runnable exitTrainer = new Runnable()
        {
            @Override
            public void run()
            {
                exit();
            }
        };

        // Deferred to the event thread because the registration dialog is Swing UI and this task
        // may run from whichever thread called setVisible.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationHandler.getInstance().registerLicense(TrainerFrame.this, nextTask, exitTrainer);
            }
        });

    }

    /**
     * Three outcomes. With data present, a demo that is allowed the full version is offered a
     * restart. With data absent but the full version allowed, a download is offered. Otherwise the
     * chain simply continues.
     */
    private void checkDataExistence()
    {
        logger.info("Checking for full version data.");
        Runnable nextTask = startupMessageQueue.nextTask();

        if (GaldalioGlobals.dataExists())
        {
            // Example: the data exists, the build is a demo and full version is allowed, so the
            // running demo instance is asked to restart into the full version.
            if (GaldalioGlobals.isDemo() && RegistrationHandler.isFullVersionAllowed())
            {
                askRestart(nextTask);
            }
            else
            {
                nextTask.run();
            }
        }
        else
        {
            // Vollversion per Download
            if (RegistrationHandler.isFullVersionAllowed())
            {
                // The download prompt runs on the event thread. The next task runs after the
                // prompt whatever the choice, including closing the dialog.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String message = TrainerTextResources.getString("DATA_DOWNLOAD_TEXT");
                        String title = TrainerTextResources.getString("DATA_DOWNLOAD_TITLE");
                        String optionYes = TrainerTextResources.getString("DATA_DOWNLOAD_YES");
                        String optionNo = TrainerTextResources.getString("DATA_DOWNLOAD_NO");
                        Object[] options = new String[]
                        {
                            optionYes, optionNo
                        };

                        // The custom labels replace Yes/No, but the first button still returns
                        // YES_OPTION (0) and the second returns NO_OPTION (1).
                        int choice = JOptionPane.showOptionDialog(TrainerFrame.this, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, optionYes);
                        if (choice == JOptionPane.YES_OPTION)
                        {
                            getLatestVersionHandler().showLatestVersionDialog();
                        }
                        nextTask.run();
                    }
                });
            }
            else
            {
                nextTask.run();
            }
        }
    }

    /**
     * If the restart succeeds, System.exit inside restartApplication ends the JVM before nextTask
     * is reached. If it fails, a warning is shown and the chain continues.
     */
    private void askRestart(Runnable nextTask)
    {
        SwingUtilities.invokeLater(new Runnable()
        {

            @Override
            public void run()
            {
                String message = TrainerTextResources.getString("APPLICATION_RESTART_TEXT");
                String title = TrainerTextResources.getString("APPLICATION_RESTART_TITLE");
                String optionYes = TrainerTextResources.getString("APPLICATION_RESTART_YES");
                String optionNo = TrainerTextResources.getString("APPLICATION_RESTART_NO");
                String[] options = new String[]
                {
                    optionYes, optionNo
                };

                int choice = JOptionPane.showOptionDialog(TrainerFrame.this, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, optionYes);
                if (choice == JOptionPane.YES_OPTION)
                {
                    if (!restartApplication())
                    {
                        String failMessage = TrainerTextResources.getString("APPLICATION_RESTART_ERROR");
                        showMessageDialog(title, failMessage, JOptionPane.WARNING_MESSAGE);
                    }
                }
                nextTask.run();
            }
        });
    }

    /**
     * The update check needs a completed registration, a non-demo build and installed data. If any
     * condition is missing, the chain continues immediately.
     */
    private void checkForNewVersion()
    {
        final Runnable nextTask = startupMessageQueue.nextTask();

        if (RegistrationHandler.isRegistrationOk() && !GaldalioGlobals.isDemo() && GaldalioGlobals.dataExists())
        {
            logger.info("Checking for updates.");
            // Runs on a new thread so the check does not block the caller. The handler receives
            // nextTask and is responsible for continuing the chain.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    getLatestVersionHandler().checkForNewVersionOnStartup(nextTask);
                }
            }).start();
        }
        else
        {
            nextTask.run();
        }
    }

    /**
     * Starts the news check on a background thread and continues the startup chain without waiting
     * for it. The REFRESH_GALDALIO_NEWS menu action calls this too, which also advances the
     * startup queue.
     */
    public void checkForGaldalioNews()
    {

        logger.info("Checking for galdalio News.");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The callback ignores the messages it gets; it only asks the start screen to
                // refresh its news button.
                getGaldalioNewsHandler().checkForNews(new GaldalioNewsCallback()
                {
                    @Override
                    public void run(GaldalioNewsMessage[] messages)
                    {
                        possiblyUpdateGaldalioNewsButton();
                    }
                });
            }
        }).start();
        startupMessageQueue.nextTask().run();
    }

    private void possiblyUpdateGaldalioNewsButton()
    {
        // The start panel is JavaFX content, so its button update is posted to the FX application
        // thread instead of running on the caller's thread.
        Platform.runLater(() -> mainDialog.possiblyUpdateGaldalioNewsButton());
    }

    /**
     * Last startup task. It reads the setting at call time and shows a random tip on the event
     * thread using a Config wrapped around the current settings properties.
     */
    protected void possiblyShowTutorial()
    {
        if (model.getSettings().getBooleanValue("showTutorialOnStartup"))
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    TutorialHandler.showRandomTip(new Config(model.getSettings().getSettingProperties()), TrainerFrame.this);
                }
            });
        }
        else if (model.getSettings().getBooleanValue("showTutorialOnStartup"))
        {
        }
    }

    /**
     * Created on first use and then reused by the startup check, the menu check and the download
     * prompt.
     */
    private LatestVersionHandler getLatestVersionHandler()
    {
        if (latestVersionHandler == null)
        {
            latestVersionHandler = new LatestVersionHandler(this, model, main);
        }
        return latestVersionHandler;
    }

    /**
     * Created on first use with the GALDALIO_NEWS action, so initActions must have run; otherwise
     * actionMap is null and this throws.
     */
    private GaldalioNewsHandler getGaldalioNewsHandler()
    {
        if (galdalioNewsHandler == null)
        {
            galdalioNewsHandler = new GaldalioNewsHandler(model, actionMap.get(Actions.GALDALIO_NEWS));
        }
        return galdalioNewsHandler;
    }

    /**
     * Returns false when no restart command could be found or started. On success the JVM exits,
     * so the true return value is never seen by callers.
     */
    public boolean restartApplication()
    {
        try
        {
            // On macOS a fixed application bundle is launched as a new instance with the system
            // open command, working in the bundle's parent directory.
            if (OSDetector.getOs().isMac())
            {
                File fn = new File("/Applications/GaldalioTrainer2023.app");
                if (!fn.exists())
                {
                    // A missing bundle is reported through URISyntaxException so that it reaches
                    // the same catch branch as other failures and returns false.
                    throw new URISyntaxException(fn.getAbsolutePath(), "File doesn't exist!");
                }
                else
                {
                    Runtime.getRuntime().exec(new String[]
                    {
                        "open", "-na", fn.getAbsolutePath()
                    }, null, fn.getParentFile());
                }
            }
            else
            {
                // Elsewhere the code location of TrainerMain, as a File, is relaunched with the
                // running Java; a false result from that helper ends with false before exit.
                if (!TrainerUtil.startJarWithCurrentJava(new File(TrainerMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()), ""))
                {
                    return false;
                }
            }

            // Reached only after the new process started; the current instance then terminates.
            System.exit(0);
            return true;
        }
        catch (URISyntaxException e)
        {
            logger.error("Error when trying to determine restart command. ", e);
            return false;
        }
        catch (IOException e)
        {
            logger.error("Error when trying to execute restart command. ", e);
            return false;
        }
    }

    /**
     * Adds the selection and history panels as cards. Every panel gets the shared action map, and
     * each card is keyed by its class string so that the show methods can switch to it.
     */
    private void addQuestionPanels()
    {

        mcCategorySelectionDialog = new MCCategorySelectionDialog(this, model, actionMap, model.getMcQuestionsByCategories());
        mainPanel.add(mcCategorySelectionDialog, MCCategorySelectionDialog.class.toString());
        QuestionPool poolByExams = model.getMcQuestionsByExams();
        // The exam panels are only added when their pool has questions. Because ExamSelection
        // serves both question kinds, the text panel's key appends Question.Type.TEXT to keep the
        // two cards apart.
        if (poolByExams.getQuestionCount() > 0)
        {
            mcExamSelectionDialog = new ExamSelection(this, model, actionMap, poolByExams);
            mainPanel.add(mcExamSelectionDialog, ExamSelection.class.toString());
        }

        mcicuSelectionDialog = new MCICUSelectionDialog(this, model, actionMap, model.getAllMcQuestions());
        mainPanel.add(mcicuSelectionDialog, MCICUSelectionDialog.class.toString());

        mcHistoryDialog = new McHistoryDialog(this, model, actionMap);
        mainPanel.add(mcHistoryDialog, McHistoryDialog.class.toString());

        textCategorySelectionDialog = new TextCategorySelectionDialog(this, model, actionMap, model.getTextQuestionsByCategories());
        mainPanel.add(textCategorySelectionDialog, TextCategorySelectionDialog.class.toString());

        QuestionPool textPoolByExams = model.getTextQuestionsByExams();
        if (textPoolByExams.getQuestionCount() > 0)
        {
            textExamSelectionDialog = new ExamSelection(this, model, actionMap, textPoolByExams);
            mainPanel.add(textExamSelectionDialog, ExamSelection.class.toString() + Question.Type.TEXT);
        }

        textICUSelectionDialog = new TextICUSelectionDialog(this, model, actionMap, model.getAllTextQuestions());
        mainPanel.add(textICUSelectionDialog, TextICUSelectionDialog.class.toString());

        textHistoryDialog = new TextHistoryDialog(this, model, actionMap);
        mainPanel.add(textHistoryDialog, TextHistoryDialog.class.toString());

    }

    /**
     * Loads the window icon from the classpath relative to TrainerMain.
     */
    private void setIcon()
    {
        URL url = TrainerMain.class.getResource("/de/galdalio/trainer/resources/images/trainer_icon.gif");
        ImageIcon icon = new ImageIcon(url);
        this.setIconImage(icon.getImage());
    }

    /**
     * Sizes the window halfway between FRAME_SIZE and the available area, capped at that area, and
     * centres it. Example: for an area of 1920x1040 at (0,0), the width is min(1920, 1008+456) =
     * 1464 and the height is min(1040, 800+120) = 920, placed at (228, 60). For an area 800 wide,
     * 1008-104 = 904 is capped to 800.
     */
    private void setSizeAndLocation()
    {
        Rectangle spaceBounds = WindowToolkit.getAvailableWindowArea(getGraphicsConfiguration());

        double windowWidth = Math.min(spaceBounds.getWidth(),
                FRAME_SIZE.getWidth() + (spaceBounds.getWidth() - FRAME_SIZE.getWidth()) * 0.5);
        double windowHeight = Math.min(spaceBounds.getHeight(),
                FRAME_SIZE.getHeight() + (spaceBounds.getHeight() - FRAME_SIZE.getHeight()) * 0.5);

        double windowLeft = spaceBounds.getX() + (spaceBounds.getWidth() - windowWidth) * 0.5;
        double windowTop = spaceBounds.getY() + (spaceBounds.getHeight() - windowHeight) * 0.5;

        setSize(new Dimension((int) windowWidth, (int) windowHeight));
        setLocation((int) windowLeft, (int) windowTop);

        // Caps the content at FRAME_SIZE so the layout does not stretch beyond the base size.
        getContentPane().setMaximumSize(FRAME_SIZE);
        mainPanel.setMaximumSize(FRAME_SIZE);

        // Applied after the normal bounds are set, so restoring from maximized falls back to the
        // centred size. exit() saves this setting.
        if (model.getSettings().getBooleanValue("startMaximized"))
        {
            setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
        }
    }

    /**
     * This method enables switching between dialogs of the application by
     * showing the card of mainPanel specified by dialogKey.
     */
    private void switchDialog(String dialogKey)
    {
        // CardLayout does nothing for an unknown key, so switching to a panel that was never added
        // leaves the current card visible.
        dialogCards.show(mainPanel, dialogKey);
    }

    private JMenuBar buildMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();
        // Client properties read by the JGoodies look and feel to style the menu bar as a single
        // 3D header.
        menuBar.putClientProperty("Plastic.is3D", true);
        menuBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.SINGLE);

        menuBar.add(createFileMenu());
        menuBar.add(createViewMenu());
        menuBar.add(createInfoMenu());
        return menuBar;
    }

    /**
     * Builds the file menu from the shared actions, so a disabled action also greys out its menu
     * item. The edit entry appears only in dev mode.
     */
    private JMenu createFileMenu()
    {
        JMenu fileMenu = new JMenu(TrainerTextResources.getString("MENU_TITLE_FILE"));

        fileMenu.add(actionMap.get(Actions.PREFERENCES));

        fileMenu.addSeparator();

        fileMenu.add(actionMap.get(Actions.RESET_INTENSIVE_CARE));
        fileMenu.add(actionMap.get(Actions.RESET_NOTES));
        fileMenu.add(actionMap.get(Actions.RESET_QUESTION_ATTRIBUTES));

        fileMenu.addSeparator();

        fileMenu.add(actionMap.get(Actions.BACKUP_USER_DATA));
        fileMenu.add(actionMap.get(Actions.RESTORE_USER_DATA));

        if (GaldalioGlobals.isDevMode())
        {
            fileMenu.addSeparator();
            fileMenu.add(actionMap.get(Actions.EDIT_QUESTION));
        }

        // On macOS the EXIT action is attached to the system Quit menu item and the menu gets its
        // platform title. Elsewhere the EXIT action is appended at the bottom of the menu.
        if (OSDetector.getOs().isMac())
        {
            fileMenu.setText(TrainerTextResources.getString("MENU_TITLE_FILE_MAC"));
            Application.getInstance().getQuitJMenuItem().addActionListener(actionMap.get(Actions.EXIT));
        }
        else
        {
            fileMenu.addSeparator();
            fileMenu.add(actionMap.get(Actions.EXIT));
        }
        return fileMenu;
    }

    /**
     * The log-folder entry appears only in dev or beta mode; the other entries always appear.
     */
    private JMenu createInfoMenu()
    {
        JMenu infoMenu = new JMenu(TrainerTextResources.getString("MENU_TITLE_INFO"));

        infoMenu.add(actionMap.get(Actions.HELP_CONTENTS));
        infoMenu.add(actionMap.get(Actions.TUTORIAL));
        infoMenu.add(actionMap.get(Actions.REFRESH_GALDALIO_NEWS));
        infoMenu.add(actionMap.get(Actions.TECHNICAL_SUPPORT));
        if (GaldalioGlobals.isDevMode() || GaldalioGlobals.isBetaMode())
        {
            infoMenu.add(actionMap.get(Actions.OPEN_LOG_DIR));
        }
        infoMenu.addSeparator();

        // A check-box item does not read the custom selected key by itself, so its initial tick is
        // copied from the action. The action's handler then flips that key and the setting on each
        // click.
        JCheckBoxMenuItem miCheckForUpdateOnStartup = new JCheckBoxMenuItem(actionMap.get(Actions.CHECK_FOR_UPDATE_ON_STARTUP));
        miCheckForUpdateOnStartup.setSelected(miCheckForUpdateOnStartup.getAction().getValue(TrainerFrame.ACTION_SELECTED_KEY).equals(Boolean.TRUE));
        infoMenu.add(miCheckForUpdateOnStartup);

        infoMenu.add(actionMap.get(Actions.CHECK_FOR_UPDATES));

        infoMenu.addSeparator();

        infoMenu.add(actionMap.get(Actions.DELETE_LICENSE));

        infoMenu.addSeparator();

        infoMenu.add(actionMap.get(Actions.DELETE_ONLINE_GAME_PROFILE));

        infoMenu.addSeparator();

        infoMenu.add(actionMap.get(Actions.ABOUT));

        return infoMenu;
    }

    /**
     * Both items are check boxes whose initial state comes from ACTION_SELECTED_KEY, which
     * initActions seeds from the stored settings.
     */
    private JMenu createViewMenu()
    {
        JMenu viewMenu = new JMenu(TrainerTextResources.getString("MENU_TITLE_VIEW"));

        JCheckBoxMenuItem miJustifyText = new JCheckBoxMenuItem(actionMap.get(Actions.JUSTIFY_TEXT));
        miJustifyText.setSelected(miJustifyText.getAction().getValue(TrainerFrame.ACTION_SELECTED_KEY).equals(Boolean.TRUE));
        viewMenu.add(miJustifyText);

        viewMenu.addSeparator();

        JCheckBoxMenuItem miShowOnlineGame = new JCheckBoxMenuItem(actionMap.get(Actions.SHOW_ONLINE_GAME));
        miShowOnlineGame.setSelected(miShowOnlineGame.getAction().getValue(TrainerFrame.ACTION_SELECTED_KEY).equals(Boolean.TRUE));
        viewMenu.add(miShowOnlineGame);

        return viewMenu;
    }

    /**
     * Maps each help setting key to a title key and a message key, with optional substitution
     * values. It runs once during buildInterface and again whenever a card-box level setting
     * changes.
     */
    private void registerHelpItems()
    {
        HelpRegistry helpRegistry = model.getHelpRegistry();

        helpRegistry.registerHelpItem("showUnansweredFilterExplanationMessage",
                "SELECTION_LABEL_UNANSWERED_FILTER_EXPLANATION_TITLE",
                "SELECTION_LABEL_UNANSWERED_FILTER_EXPLANATION_MESSAGE");

        helpRegistry.registerHelpItem("showICUFilterExplanationMessage",
                "SELECTION_LABEL_ICU_FILTER_EXPLANATION_TITLE",
                "SELECTION_LABEL_ICU_FILTER_EXPLANATION_MESSAGE");

        helpRegistry.registerHelpItem("showTextSearchExplanationMessage",
                "SELECTION_LABEL_SEARCH_HELP_TITLE",
                "SELECTION_LABEL_SEARCH_HELP_MESSAGE");

        helpRegistry.registerHelpItem("showExamSelectionExplanationMessage",
                "SELECTION_LABEL_EXAM_SELECTION_EXPLANATION_TITLE",
                "SELECTION_LABEL_EXAM_SELECTION_EXPLANATION_MESSAGE");

        helpRegistry.registerHelpItem("showHistoryExplanationMessage",
                "HISTORY_EXPLANATION_TITLE",
                "HISTORY_EXPLANATION_MESSAGE",
                new String[]
                {
                    TrainerTextResources.getString("HISTORY_BUTTON_LOAD"),
                    TrainerTextResources.getString("HISTORY_BUTTON_DELETE"),
                    TrainerTextResources.getString("HISTORY_LABEL_FILTER")
                });

        helpRegistry.registerHelpItem("showNotesExplanationMessage",
                "QUIZ_SHOW_NOTES_EXPLANATION_TITLE",
                "QUIZ_SHOW_NOTES_EXPLANATION_MESSAGE");

        helpRegistry.registerHelpItem("showICUExplanationMessage",
                "QUIZ_CHECKBOX_INTENSIVE_CARE_EXPLANATION_TITLE",
                "QUIZ_CHECKBOX_INTENSIVE_CARE_EXPLANATION_MESSAGE");

        helpRegistry.registerHelpItem("showExamModeExplanationMessage",
                "SELECTION_LABEL_EXAM_MODE_EXPLANATION_TITLE",
                "SELECTION_LABEL_EXAM_MODE_EXPLANATION_MESSAGE",
                new String[]
                {
                    TrainerTextResources.getString("QUIZ_BUTTON_EVALUATION")
                });

        // Stored levels are zero-based, but users see them one-based. Example: defaultCardBoxLevel
        // 0 and maxCardBoxLevel 4 give the values "1", "2" and "5".
        int lowestCardBoxLevelNumber = model.getSettings().getIntValue("defaultCardBoxLevel") + 1;
        int secondLowestCardBoxLevelNumber = lowestCardBoxLevelNumber + 1;
        int highestCardboxLevelNumber = model.getSettings().getIntValue("maxCardBoxLevel") + 1;
        helpRegistry.registerHelpItem("showCardBoxFilterExplanationMessage",
                "SELECTION_LABEL_CARD_BOX_FILTER_EXPLANATION_TITLE",
                "SELECTION_LABEL_CARD_BOX_FILTER_EXPLANATION_MESSAGE",
                new String[]
                {
                    "" + lowestCardBoxLevelNumber,
                    "" + secondLowestCardBoxLevelNumber,
                    "" + highestCardboxLevelNumber
                });

        // The platform's modifier key name is substituted three times into each of the three
        // selection help messages that use this array.
        String modifierKey = Util.getModifierKeyName();
        String[] modifierKeyMessageParameter = new String[]
        {
            modifierKey, modifierKey, modifierKey
        };

        helpRegistry.registerHelpItem("showCategorySelectionMCExplanationMessage",
                "SELECTION_LABEL_CATEGORY_SELECTION_MC_EXPLANATION_TITLE",
                "SELECTION_LABEL_CATEGORY_SELECTION_MC_EXPLANATION_MESSAGE",
                modifierKeyMessageParameter);

        helpRegistry.registerHelpItem("showCategorySelectionTextExplanationMessage",
                "SELECTION_LABEL_CATEGORY_SELECTION_TEXT_EXPLANATION_TITLE",
                "SELECTION_LABEL_CATEGORY_SELECTION_TEXT_EXPLANATION_MESSAGE",
                modifierKeyMessageParameter);

        helpRegistry.registerHelpItem("showICUSelectionExplanationMessage",
                "SELECTION_LABEL_ICU_SELECTION_EXPLANATION_TITLE",
                "SELECTION_LABEL_ICU_SELECTION_EXPLANATION_MESSAGE",
                modifierKeyMessageParameter);

        helpRegistry.registerHelpItem("showOnlineGameSignupExplanationMessage",
                "ONLINE_GAME_SIGNUP_EXPLANATION_TITLE",
                "ONLINE_GAME_SIGNUP_EXPLANATION_MESSAGE");
    }

    /**
     * Creates every action, gives it its label and tooltip, and stores it under its enum key.
     * Actions that depend on question data are enabled from the model's pools at creation time.
     */
    private void initActions()
    {
        actionMap = new HashMap<>();

        //WRITTEN_BY_CATEGORY
        Action action;

        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showMCCategorySelection();
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("SELECTION_METHOD_CATEGORIES"));
        action.putValue(Action.SHORT_DESCRIPTION, TrainerTextResources.getString("SELECTION_METHOD_CATEGORIES_TOOL_TIP"));
        actionMap.put(TrainerFrame.Actions.WRITTEN_BY_CATEGORY, action);
        // Each selection action is enabled only when its pool has at least one category or exam.
        // An empty pool leaves the button greyed out.
        action.setEnabled(model.getMcQuestionsByCategories().getCategories().size() > 0);

        //WRITTEN_BY_EXAM
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showMCExamSelection();
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("SELECTION_METHOD_EXAMS"));
        action.putValue(Action.SHORT_DESCRIPTION, TrainerTextResources.getString("SELECTION_METHOD_EXAMS_WRITTEN_TOOL_TIP"));
        actionMap.put(TrainerFrame.Actions.WRITTEN_BY_EXAM, action);
        action.setEnabled(model.getMcQuestionsByExams().getExams().size() > 0);

        //Actions.ORAL_BY_CATEGORY,
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showTextCategorySelection();
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("SELECTION_METHOD_CATEGORIES"));
        action.putValue(Action.SHORT_DESCRIPTION, TrainerTextResources.getString("SELECTION_METHOD_CATEGORIES_TOOL_TIP"));
        actionMap.put(TrainerFrame.Actions.ORAL_BY_CATEGORY, action);
        action.setEnabled(model.getTextQuestionsByCategories().getCategories().size() > 0);

        //ORAL_BY_EXAM
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showTextExamSelection();
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("SELECTION_METHOD_EXAMS"));
        action.putValue(Action.SHORT_DESCRIPTION, TrainerTextResources.getString("SELECTION_METHOD_EXAMS_ORAL_TOOL_TIP"));
        actionMap.put(TrainerFrame.Actions.ORAL_BY_EXAM, action);
        action.setEnabled(model.getTextQuestionsByExams().getExams().size() > 0);

        //BACK_TO_MAIN_DIALOG
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The flag is read and then reset to false, so a single true value offers the
                // evaluation only once.
                backToMainDialogPerformed(Boolean.TRUE.equals(getValue(ACTION_PROPOSE_EVALUATION_KEY)));
                putValue(ACTION_PROPOSE_EVALUATION_KEY, false);
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("SELECTION_BUTTON_BACK"));
        action.putValue(ACTION_PROPOSE_EVALUATION_KEY, false);
        actionMap.put(TrainerFrame.Actions.BACK_TO_MAIN_DIALOG, action);

        //TO_EVALUATION
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                toEvaluationDialogPerformed();
                // Going to the evaluation also clears the back action's flag, so returning later
                // does not offer the evaluation again.
                actionMap.get(Actions.BACK_TO_MAIN_DIALOG).putValue(ACTION_PROPOSE_EVALUATION_KEY, false);
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("QUIZ_BUTTON_EVALUATION"));
        actionMap.put(TrainerFrame.Actions.TO_EVALUATION, action);

        //BACK_TO_QUIZ
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                backToQuizPerformed();
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("EVALUATION_BUTTON_BACK_TO_QUIZ"));
        actionMap.put(TrainerFrame.Actions.BACK_TO_QUIZ, action);

        //REPEAT_INCORRECT
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                repeatIncorrectPerformed();
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("EVALUATION_BUTTON_REPEAT_INCORRECT"));
        actionMap.put(TrainerFrame.Actions.REPEAT_INCORRECT, action);

        //START_CARD_BOX_QUIZ
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Casts the stored property to Integer; the level has to be placed on this action
                // under ACTION_CARD_BOX_LEVEL_KEY before it fires.
                startCardBoxQuiz((Integer) getValue(TrainerFrame.ACTION_CARD_BOX_LEVEL_KEY));
            }
        };
        actionMap.put(TrainerFrame.Actions.START_CARD_BOX_QUIZ, action);

        //CHECK_FOR_UPDATES
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                checkForUpdatesNow();
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("MENU_ITEM_CHECK_FOR_LATEST_VERSION"));
        actionMap.put(TrainerFrame.Actions.CHECK_FOR_UPDATES, action);

        //TECHNICAL_SUPPORT
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                technicalSupportNeededPerformed();
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("MENU_ITEM_TECHNICAL_SUPPORT"));
        actionMap.put(TrainerFrame.Actions.TECHNICAL_SUPPORT, action);

        //OPEN_LOG_DIR
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    GaldalioGlobals.openLogDir();
                }
                catch (IOException ex)
                {
                    showMessageDialog("Konnte Logging-Verzeichnis nicht öffnen!", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("MENU_ITEM_OPEN_LOG_DIR"));
        actionMap.put(TrainerFrame.Actions.OPEN_LOG_DIR, action);

        //ABOUT
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                toAboutDialogPerformed();
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("MENU_ITEM_ABOUT"));
        actionMap.put(TrainerFrame.Actions.ABOUT, action);

        //EXIT
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                exit();
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("MENU_ITEM_EXIT"));
        actionMap.put(TrainerFrame.Actions.EXIT, action);

        //JUSTIFY_TEXT
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_JUSTIFY_TEXT"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Toggles a custom selected flag, treating an absent value like false, and writes
                // the same value to the justifyText setting so the choice persists.
                if (getValue(TrainerFrame.ACTION_SELECTED_KEY) == null || getValue(TrainerFrame.ACTION_SELECTED_KEY).equals(Boolean.FALSE))
                {
                    putValue(TrainerFrame.ACTION_SELECTED_KEY, Boolean.TRUE);
                    model.getSettings().setBooleanValue("justifyText", true);
                }
                else if (getValue(TrainerFrame.ACTION_SELECTED_KEY).equals(Boolean.TRUE))
                {
                    putValue(TrainerFrame.ACTION_SELECTED_KEY, Boolean.FALSE);
                    model.getSettings().setBooleanValue("justifyText", false);
                }
            }
        };
        // Seeds the toggle from the stored setting before the version workaround may override it.
        action.putValue(TrainerFrame.ACTION_SELECTED_KEY, model.getSettings().getBooleanValue("justifyText"));

        // Workaround für Java 1.5.0_01 bis _10
        String version = System.getProperty("java.version");
        try
        {
            // Example: "1.5.0_07" gives substring "07", which is 7, below 11, so justification is
            // forced off and the action disabled. A suffix like "06-b05" fails to parse and only
            // logs.
            if (version.startsWith("1.5.0_") && Integer.parseInt(version.substring(6)) < 11)
            {
                action.putValue(TrainerFrame.ACTION_SELECTED_KEY, false);
                action.setEnabled(false);
            }
        }
        catch (NumberFormatException e)
        {
            logger.info("Workaround for older JRE versions, which do not render justifed html correctly, has failed!");
        }
        actionMap.put(TrainerFrame.Actions.JUSTIFY_TEXT, action);

        //SHOW_ONLINE_GAME
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_SHOW_ONLINE_GAME"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (getValue(TrainerFrame.ACTION_SELECTED_KEY) == null || getValue(TrainerFrame.ACTION_SELECTED_KEY).equals(Boolean.FALSE))
                {
                    putValue(TrainerFrame.ACTION_SELECTED_KEY, Boolean.TRUE);
                    model.getSettings().setBooleanValue("showOnlineGame", true);
                }
                else if (getValue(TrainerFrame.ACTION_SELECTED_KEY).equals(Boolean.TRUE))
                {
                    putValue(TrainerFrame.ACTION_SELECTED_KEY, Boolean.FALSE);
                    model.getSettings().setBooleanValue("showOnlineGame", false);
                }
                // Unlike the other toggles, this one also rebuilds the start panel's FX content on
                // the FX thread, so the view follows the setting at once.
                Platform.runLater(() -> mainDialog.initRootPaneContent());
            }
        };
        action.putValue(TrainerFrame.ACTION_SELECTED_KEY, model.getSettings().getBooleanValue("showOnlineGame"));
        actionMap.put(TrainerFrame.Actions.SHOW_ONLINE_GAME, action);

        //DELETE_ONLINE_GAME_PROFILE
        action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                deleteOnlineGameProfile();
            }
        };
        action.putValue(Action.NAME, TrainerTextResources.getString("MENU_ITEM_DELETE_ONLINE_GAME_PROFILE"));
        actionMap.put(TrainerFrame.Actions.DELETE_ONLINE_GAME_PROFILE, action);

        //CHECK_FOR_UPDATE_ON_STARTUP
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_CHECK_FOR_UPDATES_ON_STARTUP"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (getValue(TrainerFrame.ACTION_SELECTED_KEY) == null || getValue(TrainerFrame.ACTION_SELECTED_KEY).equals(Boolean.FALSE))
                {
                    putValue(TrainerFrame.ACTION_SELECTED_KEY, Boolean.TRUE);
                    model.getSettings().setBooleanValue("checkForUpdateOnStartup", true);
                }
                else if (getValue(TrainerFrame.ACTION_SELECTED_KEY).equals(Boolean.TRUE))
                {
                    putValue(TrainerFrame.ACTION_SELECTED_KEY, Boolean.FALSE);
                    model.getSettings().setBooleanValue("checkForUpdateOnStartup", false);
                }
            }
        };
        action.putValue(TrainerFrame.ACTION_SELECTED_KEY, model.getSettings().getBooleanValue("checkForUpdateOnStartup"));
        actionMap.put(TrainerFrame.Actions.CHECK_FOR_UPDATE_ON_STARTUP, action);

        //INCORRECT_QUESTIONS_INTO_ICU,
        action = new AbstractAction(TrainerTextResources.getString("EVALUATION_BUTTON_INCORRECT_TO_ICU"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                incorrectToIcuPerformed();
            }
        };
        actionMap.put(TrainerFrame.Actions.INCORRECT_QUESTIONS_INTO_ICU, action);

        //MC_INTENSIVE_CARE,
        action = new AbstractAction(TrainerTextResources.getString("SELECTION_METHOD_INTENSIVE_CARE"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showMCICUSelection();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, TrainerTextResources.getString("SELECTION_METHOD_INTENSIVE_CARE_TOOL_TIP"));
        actionMap.put(TrainerFrame.Actions.MC_INTENSIVE_CARE, action);

        //TEXT_INTENSIVE_CARE,
        action = new AbstractAction(TrainerTextResources.getString("SELECTION_METHOD_INTENSIVE_CARE"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showTextICUSelection();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, TrainerTextResources.getString("SELECTION_METHOD_INTENSIVE_CARE_TOOL_TIP"));
        actionMap.put(TrainerFrame.Actions.TEXT_INTENSIVE_CARE, action);

        //MC_HISTORY
        action = new AbstractAction(TrainerTextResources.getString("SELECTION_METHOD_HISTORY"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showMcHistory();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, TrainerTextResources.getString("SELECTION_METHOD_HISTORY_TOOL_TIP"));
        actionMap.put(TrainerFrame.Actions.MC_HISTORY, action);

        //TEXT_HISTORY
        action = new AbstractAction(TrainerTextResources.getString("SELECTION_METHOD_HISTORY"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showTextHistory();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, TrainerTextResources.getString("SELECTION_METHOD_HISTORY_TOOL_TIP"));
        actionMap.put(TrainerFrame.Actions.TEXT_HISTORY, action);

        //MC_RANDOM_QUIZ
        action = new AbstractAction(TrainerTextResources.getString("SELECTION_METHOD_RANDOM_QUIZ"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                startMcRandomQuiz();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, TrainerTextResources.getString("SELECTION_METHOD_RANDOM_QUIZ_TOOL_TIP"));
        actionMap.put(TrainerFrame.Actions.MC_RANDOM_QUIZ, action);

        //TEXT_RANDOM_QUIZ
        action = new AbstractAction(TrainerTextResources.getString("SELECTION_METHOD_RANDOM_QUIZ"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                startTextRandomQuiz();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, TrainerTextResources.getString("SELECTION_METHOD_RANDOM_QUIZ_TOOL_TIP"));
        actionMap.put(TrainerFrame.Actions.TEXT_RANDOM_QUIZ, action);

        //RESET_INTENSIVE_CARE
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_RESET_ICU"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                resetIcu();
            }
        };
        actionMap.put(TrainerFrame.Actions.RESET_INTENSIVE_CARE, action);

        //RESET_NOTES
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_RESET_NOTES"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                resetNotes();
            }
        };
        actionMap.put(TrainerFrame.Actions.RESET_NOTES, action);

        //RESET_QUESTION_ATTRIBUTES
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_RESET_QUESTION_ATTRIBUTES"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                resetCardBox();
            }
        };
        actionMap.put(TrainerFrame.Actions.RESET_QUESTION_ATTRIBUTES, action);

        //BACKUP_USER_DATA
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_BACKUP_USER_DATA"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showBackupUserDataDialog();
            }
        };
        actionMap.put(TrainerFrame.Actions.BACKUP_USER_DATA, action);

        //RESTORE_USER_DATA
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_RESTORE_USER_DATA"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showRestoreUserDataDialog();
            }
        };
        actionMap.put(TrainerFrame.Actions.RESTORE_USER_DATA, action);

        //EDIT_QUESTION
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_EDIT_QUESTION"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                editQuestionPerformed();
            }
        };
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
        actionMap.put(TrainerFrame.Actions.EDIT_QUESTION, action);

        //HELP_CONTENTS
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_HELP_CONTENTS"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showHelpDialog();
            }
        };

        // The help accelerator is platform specific: the menu shortcut modifier on macOS, plain F1
        // elsewhere.
        if (OSDetector.getOs().isMac())
        {
            // key code 63 ('?')
            action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(63, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
        else
        {
            action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        }

        actionMap.put(TrainerFrame.Actions.HELP_CONTENTS, action);

        //PREFERENCES
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_PREFERENCES"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showPreferencesDialog();
            }
        };
        actionMap.put(TrainerFrame.Actions.PREFERENCES, action);

        // DELETE_LICENSE
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_DELETE_LICENSE"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                confirmDeleteLicense();
            }
        };
        actionMap.put(TrainerFrame.Actions.DELETE_LICENSE, action);

        // TUTORIAL
        action = new AbstractAction(TrainerTextResources.getString("MENU_ITEM_TUTORIAL"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TutorialHandler.showRandomTip(new Config(model.getSettings().getSettingProperties()), TrainerFrame.this);
            }
        };
        actionMap.put(TrainerFrame.Actions.TUTORIAL, action);

        // Galdalio News
        action = new AbstractAction(TrainerTextResources.getString("GALDALIO_NEWS_TITLE"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showGaldalioNewsDialog();
            }
        };
        // The news action starts disabled with no new messages. Both properties can only change
        // through the news handler, which receives this action in getGaldalioNewsHandler.
        action.setEnabled(false);
        action.putValue("NEW_MESSAGES", new Boolean(false));
        actionMap.put(TrainerFrame.Actions.GALDALIO_NEWS, action);

        // Galdalio News neu checken
        action = new AbstractAction(TrainerTextResources.getString("GALDALIO_NEWS_REFRESH"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                checkForGaldalioNews();
            }
        };
        actionMap.put(TrainerFrame.Actions.REFRESH_GALDALIO_NEWS, action);

    }

    private void showMCCategorySelection()
    {
        switchDialog(MCCategorySelectionDialog.class.toString());
    }

    private void showMCExamSelection()
    {
        switchDialog(ExamSelection.class.toString());
    }

    private void showMCICUSelection()
    {
        switchDialog(MCICUSelectionDialog.class.toString());
    }

    private void showTextCategorySelection()
    {
        switchDialog(TextCategorySelectionDialog.class.toString());
    }

    private void showTextExamSelection()
    {
        // Uses the suffixed key under which addQuestionPanels stored the text exam panel, separate
        // from the written exam panel's key.
        switchDialog(ExamSelection.class.toString() + Question.Type.TEXT);
    }

    private void showTextICUSelection()
    {
        switchDialog(TextICUSelectionDialog.class.toString());
    }

    /**
     * Three buttons: index 0 (yes) starts the quiz in exam mode, index 1 (no) starts it without
     * exam mode, and cancel or closing the dialog starts nothing.
     */
    protected void startMcRandomQuiz()
    {
        final QuestionPool mcQuestions = model.getAllMcQuestions();

        String title = TrainerTextResources.getString("RANDOM_QUIZ_CONFIRM_TITLE");
        String message = TrainerTextResources.getString("RANDOM_QUIZ_ASK_EXAM_MODE");
        Object[] options = new String[]
        {
            TrainerTextResources.getString("RANDOM_QUIZ_EXAM_MODE_YES"),
            TrainerTextResources.getString("RANDOM_QUIZ_EXAM_MODE_NO"),
            TrainerTextResources.getString("RANDOM_QUIZ_EXAM_MODE_CANCEL")
        };
        int decision = JOptionPane.showOptionDialog(this, message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        if (decision != JOptionPane.CANCEL_OPTION && decision != JOptionPane.CLOSED_OPTION)
        {
            startRandomQuiz(mcQuestions, decision == JOptionPane.YES_OPTION);
        }

    }

    /**
     * Text random quizzes only ask for confirmation and are never started in exam mode.
     */
    protected void startTextRandomQuiz()
    {
        final QuestionPool textQuestions = model.getAllTextQuestions();

        String title = TrainerTextResources.getString("RANDOM_QUIZ_CONFIRM_TITLE");
        String message = TrainerTextResources.getString("RANDOM_QUIZ_CONFIRM_TEXT_QUIZ");
        int decision = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (decision == JOptionPane.OK_OPTION)
        {
            startRandomQuiz(textQuestions, false);
        }

    }

    /**
     * Builds a random quiz in the background from every category and exam of the given pool, then
     * hands it to the model on the event thread. A please-wait dialog covers the work and can
     * cancel it.
     */
    private void startRandomQuiz(final QuestionPool allQuestions, boolean examMode)
    {
        // Categories and exams are mixed into one raw list of groups, so the random pool draws
        // from both kinds of grouping.
        final ArrayList groups = new ArrayList();
        groups.addAll(allQuestions.getCategories());
        groups.addAll(allQuestions.getExams());

        SwingWorker<GaldalioQuiz, Void> worker = new SwingWorker<GaldalioQuiz, Void>()
        {
            @Override
            public GaldalioQuiz doInBackground()
            {
                // Runs off the event thread; it passes the groups and the constant 60 to the
                // pool's random selection, then orders the picked questions by id.
                QuestionPool randomPool = allQuestions.getRandomQuestionPoolForGroups(groups, 60);
                GaldalioQuiz quiz = new GaldalioQuiz(randomPool, examMode);
                quiz.sortQuestionsById();
                return quiz;
            }

            @Override
            public void done()
            {
                try
                {
                    // done() runs on the event thread, so the model update here is safe for
                    // listeners that touch Swing.
                    model.setSelectedQuestions(get());
                }
                catch (InterruptedException ex)
                {
                    logger.error("Erstellen der Zufallsprüfung unterbrochen!", ex);
                }
                catch (ExecutionException ex)
                {
                    logger.error("Fehler beim Erstellen der Zufallsprüfung!", ex);
                    // Only a failure inside doInBackground shows the non-quitting error dialog. An
                    // interrupt is just logged.
                    showFatalErrorDialogWithoutQuit();
                }
                catch (CancellationException ex)
                {
                    // Reached when the worker was cancelled, for example by exit() cancelling the
                    // visible please-wait dialog.
                    logger.info("Erstellen der Zufallsprüfung wurde vom Benutzer abgebrochen!");
                }
            }
        };

        showPleaseWaitDialog(TrainerTextResources.getString("RANDOM_QUIZ_LOADING"), worker);

    }

    /**
     * Either offers the evaluation or leaves the quiz. Leaving asks for confirmation only when the
     * quiz has answers and still has unanswered questions; it then saves, discards and returns to
     * the start card.
     */
    private void backToMainDialogPerformed(boolean proposeEvaluation)
    {

        // If the user declines the evaluation offer, the normal leave-quiz confirmation follows in
        // the else branch.
        if (proposeEvaluation && evaluationDesired())
        {
            toEvaluationDialogPerformed();
        }
        else
        {

            String title = TrainerTextResources.getString("QUIZ_CONFIRM_BACK_TO_MAIN_TITLE");
            String message = TrainerTextResources.getString("QUIZ_CONFIRM_BACK_TO_MAIN_MESSAGE");
            if (reallyDiscard(message, title, true))
            {
                // The quiz must be written before discard(), because discard clears the model's
                // selected quiz.
                possiblyWriteQuizToDisk();
                discard();
                switchDialog(MainDialogFx.class.toString());
            }
        }

    }

    /**
     * Starts a quiz over one card-box compartment. An empty compartment only shows a notice.
     * Otherwise the user confirms, and the questions are ordered by their card-box timestamps
     * before the current quiz is replaced.
     */
    private void startCardBoxQuiz(int level)
    {
        QuestionPool pool = model.getQuestionsForCardBoxLevel(level);
        if (pool.getQuestionCount() == 0)
        {
            showMessageDialog(TrainerTextResources.getString("CARD_BOX_COMPARTMENT_EMPTY"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        String levelString;
        // The top level is shown as the archive name instead of a number. Example: with
        // maxCardBoxLevel 4, level 4 is the archive and level 2 is shown as "3".
        if (level == model.getSettings().getIntValue("maxCardBoxLevel"))
        {
            levelString = TrainerTextResources.getString("CARD_BOX_COMPARTMENT_ARCHIVE");
        }
        else
        {
            levelString = "" + (level + 1);
        }

        String message = TrainerTextResources.getStringWithSubstitution("CARD_BOX_REPEAT_COMPARTMENT", levelString);
        int choice = JOptionPane.showConfirmDialog(this, message, null, JOptionPane.YES_NO_OPTION);
        if (choice != JOptionPane.YES_OPTION)
        {
            return;
        }

        GaldalioQuiz quiz = new GaldalioQuiz(pool, false, level);
        // Sorts ascending by card-box timestamp, so the questions with the oldest timestamps come
        // first.
        quiz.sortQuestions(new Comparator<Question>()
        {
            @Override
            public int compare(Question one, Question two)
            {
                return Long.valueOf(model.getCardBoxTimestamp(one)).compareTo(Long.valueOf(model.getCardBoxTimestamp(two)));
            }
        });
        // Save first, then discard, then install. discard() clears the selection, so the new quiz
        // must be set after it.
        possiblyWriteQuizToDisk();
        discard();
        model.setSelectedQuestions(quiz);
    }

    private void backToQuizPerformed()
    {
        if (quizDialog != null)
        {
            // toEvaluationDialogPerformed removed the quiz card, so it is added again before
            // switching back to it.
            mainPanel.add(quizDialog, QuizDialog.class.toString());
            switchDialog(QuizDialog.class.toString());
        }
    }

    /**
     * The evaluation panel is created on first use and reused until discard() drops it. The quiz
     * card is removed while the evaluation is shown, and backToQuizPerformed restores it.
     */
    private void toEvaluationDialogPerformed()
    {
        if (evalDialog == null)
        {
            evalDialog = new EvaluationDialog(this, model, actionMap);
            mainPanel.add(evalDialog, EvaluationDialog.class.toString());
        }

        if (quizDialog != null)
        {
            mainPanel.remove(quizDialog);
        }

        switchDialog(EvaluationDialog.class.toString());
    }

    /**
     * Passes false for onlyUnanswered, so confirmation is asked whenever any question was
     * answered, even in a finished quiz.
     */
    private void repeatIncorrectPerformed()
    {
        String title = TrainerTextResources.getString("QUIZ_CONFIRM_REPEAT_INCORRECT_TITLE");
        String message = TrainerTextResources.getString("QUIZ_CONFIRM_REPEAT_INCORRECT_MESSAGE");

        if (reallyDiscard(message, title, false))
        {
            // Starts from an empty pool derived from all questions and fills it with only the
            // incorrectly answered ones.
            QuestionPool pool = model.getAllQuestions().getEmptyQuestionPool();
            GaldalioQuiz quiz = model.getSelectedQuestions();

            pool.addAllQuestions(quiz.getIncorrectAnsweredQuestions());

            boolean examMode = quiz.isExamMode();
            GaldalioQuiz repeatQuiz;
            // A repeat of a card-box quiz keeps its compartment level; otherwise a plain quiz is
            // built. Exam mode is carried over in both cases.
            if (quiz.isCardBoxSelection())
            {
                repeatQuiz = new GaldalioQuiz(pool, examMode, quiz.cardBoxLevel());
            }
            else
            {
                repeatQuiz = new GaldalioQuiz(pool, examMode);
            }

            possiblyWriteQuizToDisk();
            discard();
            model.setSelectedQuestions(repeatQuiz);
        }
    }

    /**
     * Copies the current quiz's incorrectly answered questions into a fresh pool and adds them to
     * intensive care. The model's ICU listener then refreshes the ICU actions.
     */
    private void incorrectToIcuPerformed()
    {

        QuestionPool pool = model.getAllQuestions().getEmptyQuestionPool();
        pool.addAllQuestions(model.getSelectedQuestions().getIncorrectAnsweredQuestions());

        model.addAllQuestionsToIcu(pool);
    }

    /**
     * Builds the About text from a resource template with substitutions. License links are file
     * URLs resolved against the working directory, and library versions come from their jar
     * manifests.
     */
    private void toAboutDialogPerformed()
    {
        File licenseFile = new File("Lizenz.txt");
        File looksLicenseFile = new File("lib/JGoodies_Looks_LICENSE.txt");
        File formsLicenseFile = new File("lib/JGoodies_Forms_LICENSE.txt");
        File mrjLicenseFile = new File("lib/MRJAdapter_license.txt");
        File jlGuiLicenseFile = new File("lib/jlGui/LICENSE.txt");

        String licenseText = "";
        String looksText = "";
        String formsText = "";
        String mrjAdapterText = "";
        String jlGuiText = "";
        // The link strings are built in order. If one URL fails, that one and the ones after it
        // stay empty, and the error is only logged.
        try
        {
            licenseText = "<a href=\"" + licenseFile.toURI().toURL().toString() + "\">" + TrainerTextResources.getString("LICENSE") + "</a>";
            looksText = "(<a href=\"" + looksLicenseFile.toURI().toURL().toString() + "\">" + TrainerTextResources.getString("LICENSE") + "</a>) " + LookUtils.class.getPackage().getImplementationVersion();
            formsText = "(<a href=\"" + formsLicenseFile.toURI().toURL().toString() + "\">" + TrainerTextResources.getString("LICENSE") + "</a>) " + FormUtils.class.getPackage().getImplementationVersion();
            mrjAdapterText = "(<a href=\"" + mrjLicenseFile.toURI().toURL().toString() + "\">" + TrainerTextResources.getString("LICENSE") + "</a>)";
            jlGuiText = "(<a href=\"" + jlGuiLicenseFile.toURI().toURL().toString() + "\">" + TrainerTextResources.getString("LICENSE") + "</a>)";
        }
        catch (MalformedURLException ex)
        {
            logger.error("Could not generate some infos!", ex);
        }

        // Manifest versions can be missing, in which case the browser-launcher entry falls back to
        // an empty string.
        String browserLauncherVersion = BrowserLauncher.class.getPackage().getImplementationVersion();
        if (browserLauncherVersion == null)
        {
            browserLauncherVersion = "";
        }

        // Same precedence as the window title: the demo suffix wins over beta.
        String titleSuffix = "";
        if (GaldalioGlobals.isDemo())
        {
            titleSuffix = TrainerTextResources.getString("APPLICATION_TITLE_SUFFIX_DEMO");
        }
        else if (GaldalioGlobals.isBetaMode())
        {
            titleSuffix = TrainerTextResources.getString("APPLICATION_TITLE_SUFFIX_BETA");
        }

        JTextPane pane = TrainerHtmlUtil.createHtmlPane(TrainerTextResources.getStringWithSubstitution("ABOUT_DIALOG_TEXT", new String[]
        {
            "2023",
            Util.getVersion(TrainerMain.class) == null ? "N/A" : Util.getVersion(TrainerMain.class).toString(),
            titleSuffix,
            "2023",
            "2023",
            licenseText,
            looksText,
            formsText,
            browserLauncherVersion,
            mrjAdapterText,
            jlGuiText
        }));
        pane.setOpaque(true);

        // Wrap in scrollpane with fixed size
        JScrollPane scrollPane = Factory.createStrippedScrollPane(pane);
        scrollPane.setPreferredSize(SMALL_DIALOG_SIZE);
        scrollPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

        JOptionPane.showMessageDialog(
                this,
                scrollPane,
                TrainerTextResources.getString("ABOUT_DIALOG_TITLE"),
                JOptionPane.PLAIN_MESSAGE,
                new ImageIcon(TrainerMain.class.getResource("/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif")));
    }

    /**
     * The help panel shows the help registry's entries. A single back button closes it, so the
     * return value is not needed.
     */
    private void showHelpDialog()
    {
        String backText = TrainerTextResources.getString("HELP_DIALOG_BACK");
        Object[] options = new String[]
        {
            backText
        };
        JOptionPane.showOptionDialog(this, new HelpDialog(model.getHelpRegistry()), TrainerTextResources.getString("MENU_ITEM_HELP_CONTENTS"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, backText);
    }

    /**
     * Blocks until the modal news dialog closes, then marks every message read and refreshes the
     * start screen's news button to reflect that.
     */
    private void showGaldalioNewsDialog()
    {
        String backText = TrainerTextResources.getString("GALDALIO_NEWS_BACK");
        Object[] options = new String[]
        {
            backText
        };

        JOptionPane.showOptionDialog(this, new GaldalioNewsDialog(getGaldalioNewsHandler().currentMessages(), this), TrainerTextResources.getString("GALDALIO_NEWS_TITLE"), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, backText);
        getGaldalioNewsHandler().markAllMessagesRead();
        possiblyUpdateGaldalioNewsButton();
    }

    /**
     * The preferences panel works through a ConfigComponentHandler. commit() is called only when
     * the user confirms with OK; on cancel or close it is not called.
     */
    private void showPreferencesDialog()
    {
        Properties settings = model.getSettings().getSettingProperties();
        ConfigComponentHandler handler = new ConfigComponentHandler();
        int choice = JOptionPane.showOptionDialog(
                this,
                new PreferencesDialog(model.getConfig(), new Config(settings), handler),
                TrainerTextResources.getString("SETTINGS_DIALOG_TITLE"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                null);
        if (choice == JOptionPane.OK_OPTION)
        {
            handler.commit();
        }

    }

    /**
     * Demo builds only get a notice; otherwise the latest-version dialog opens on demand,
     * independent of the startup check setting.
     */
    private void checkForUpdatesNow()
    {
        if (GaldalioGlobals.isDemo())
        {
            showMessageDialog(
                    TrainerTextResources.getString("NOT_IN_DEMO_TITLE"),
                    TrainerTextResources.getString("NOT_IN_DEMO_TEXT"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        getLatestVersionHandler().showLatestVersionDialog();
    }

    /**
     * After confirmation it opens the support URL from the text resources. The desktop API is
     * tried first, then BrowserLauncher, and a warning appears only when both fail.
     */
    private void technicalSupportNeededPerformed()
    {
        int choice = JOptionPane.showConfirmDialog(
                this,
                TrainerTextResources.getString("TECHNICAL_SUPPORT_TEXT"),
                TrainerTextResources.getString("TECHNICAL_SUPPORT_TITLE"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                new ImageIcon(TrainerMain.class.getResource("/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif")));

        if (choice == JOptionPane.YES_OPTION)
        {

            String link = TrainerTextResources.getString("TECHNICAL_SUPPORT_URL");

            // zuerst DesktopAPI versuchen
            try
            {
                logger.info("Öffne URL: " + link);
                DesktopApi.browse(new URI(link));
            }
            catch (Exception e)
            {
                logger.error("Desktop.browse hat nicht funktioniert! (url: " + link + ")", e);
                BrowserLauncher browser;
                try
                {
                    browser = new BrowserLauncher();
                    browser.openURLinBrowser(link);
                }
                catch (Exception ex)
                {
                    logger.error("Konnte URL nicht öffnen! (url: " + link + ")", ex);
                    String message = TrainerTextResources.getString("TECHNICAL_SUPPORT_FAILED_TEXT");
                    showMessageDialog(TrainerTextResources.getString("TECHNICAL_SUPPORT_FAILED_TITLE"), message, JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }

    /**
     * Demo builds only get a notice. Otherwise, on the event thread, the user confirms, the
     * registration is removed, and the license is deleted. If removing the registration fails, a
     * second prompt asks whether to delete the license anyway.
     */
    private void confirmDeleteLicense()
    {
        if (GaldalioGlobals.isDemo())
        {
            showMessageDialog(
                    TrainerTextResources.getString("NOT_IN_DEMO_TITLE"),
                    TrainerTextResources.getString("NOT_IN_DEMO_TEXT"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        final String title = TrainerTextResources.getString("DELETE_LICENSE_TITLE");
        final String textConfirm = TrainerTextResources.getString("DELETE_LICENSE_TEXT");
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                String optionYes = TrainerTextResources.getString("DELETE_LICENSE_YES");
                String optionNo = TrainerTextResources.getString("DELETE_LICENSE_NO");
                Object[] options = new String[]
                {
                    optionYes, optionNo
                };
                int choice = JOptionPane.showOptionDialog(
                        TrainerFrame.this,
                        textConfirm,
                        title,
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        optionYes);

                if (choice == JOptionPane.YES_OPTION)
                {
                    // Deletes the license and then shows a success message whose callback calls
                    // exit(), so the application closes after the user acknowledges it.
                    final Runnable deleteTrainerSettings = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            GaldalioLicenseHandler.getInstance().deleteLicense();
                            Runnable showExitDialog = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    exit();
                                }
                            };
                            String message = TrainerTextResources.getString("DELETE_LICNESE_SUCCESS");
                            showMessageDialog(title, message, JOptionPane.INFORMATION_MESSAGE, showExitDialog);
                        }
                    };

                    // The registration removal is tried first. Its failure does not block license
                    // deletion, but requires a second explicit yes.
                    if (RegistrationHandler.getInstance().deleteRegistration())
                    {
                        deleteTrainerSettings.run();
                    }
                    else
                    {
                        String text = TrainerTextResources.getString("DELETE_LICENSE_ANYWAY_TEXT");
                        String yes = TrainerTextResources.getString("DELETE_LICENSE_ANYWAY_YES");
                        String no = TrainerTextResources.getString("DELETE_LICENSE_ANYWAY_NO");
                        Object[] opt = new String[]
                        {
                            yes, no
                        };
                        int choice2 = JOptionPane.showOptionDialog(
                                TrainerFrame.this,
                                text,
                                title,
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null,
                                opt,
                                yes);

                        if (choice2 == JOptionPane.YES_OPTION)
                        {
                            deleteTrainerSettings.run();
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks for confirmation on the event thread, using the license dialog's yes/no labels, and
     * then asks the online game to delete the profile with a success and a failure callback.
     */
    protected void deleteOnlineGameProfile()
    {
        final String title = TrainerTextResources.getString("DELETE_ONLINE_GAME_PROFILE_CONFIRM_TITLE");
        final String message = TrainerTextResources.getString("DELETE_ONLINE_GAME_PROFILE_CONFIRM_MESSAGE");
        SwingUtilities.invokeLater(() ->
        {
            String optionYes = TrainerTextResources.getString("DELETE_LICENSE_YES");
            String optionNo = TrainerTextResources.getString("DELETE_LICENSE_NO");
            String[] options = new String[]
            {
                optionYes, optionNo
            };
            int choice = JOptionPane.showOptionDialog(this, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, optionYes);

            if (choice == JOptionPane.YES_OPTION)
            {
                // On success the online-game view is switched off if it was on, and the FX content
                // rebuilt. The success message is posted to the event thread because the
                // callback's thread is not fixed here.
                Runnable success = () ->
                {
                    if (model.getSettings().getBooleanValue("showOnlineGame"))
                    {
                        model.getSettings().setBooleanValue("showOnlineGame", false);
                        Platform.runLater(() -> mainDialog.initRootPaneContent());
                    }

                    SwingUtilities.invokeLater(() ->
                    {
                        String successMessage = TrainerTextResources.getString("DELETE_ONLINE_GAME_PROFILE_SUCCESS");
                        showMessageDialog(title, successMessage, JOptionPane.INFORMATION_MESSAGE);
                    });
                };
                // The failure text has the server's error message substituted in and is shown on
                // the event thread.
                OnlineGameCommunicator.ServerFailureCallback failure = new OnlineGameCommunicator.ServerFailureCallback()
                {
                    @Override
                    public void run(String errorMessage)
                    {
                        SwingUtilities.invokeLater(() ->
                        {
                            String errorMessageContent = TrainerTextResources.getStringWithSubstitution("DELETE_ONLINE_GAME_PROFILE_FAILURE", errorMessage);
                            showMessageDialog(title, errorMessageContent, JOptionPane.ERROR_MESSAGE);
                        });
                    }
                };
                model.getOnlineGame().deleteProfile(success, failure);
            }
        });

    }

    private void editQuestionPerformed()
    {
    }

    /**
     * Closing sequence: a visible wait dialog is cancelled instead of closing; then an unfinished
     * quiz needs confirmation; repeated calls are ignored; and unless the system is shutting down,
     * the quiz and the maximized state are saved before main.exit.
     */
    public void exit()
    {

        // Test if currently pleaseWaitDialog is visible
        if (m_pleaseWaitDialog != null && m_pleaseWaitDialog.isVisible())
        {
            logger.info("Close-Window-Button pressed while closing! Canceling current action!");
            m_pleaseWaitDialog.cancel();
            return;
        }

        String title = TrainerTextResources.getString("QUIZ_CONFIRM_EXIT_TITLE");
        String message = TrainerTextResources.getString("QUIZ_CONFIRM_EXIT_MESSAGE");
        // Passes true for onlyUnanswered, so a fully answered quiz or a quiz without answers
        // closes without asking.
        if (!reallyDiscard(message, title, true))
        {
            return;
        }
        // The guard comes after the confirmation, so a declined exit never sets m_closing and a
        // later exit can still proceed.
        if (m_closing)
        {
            logger.warn("TrainerFrame.exit() called twice!!!");
            return;
        }
        m_closing = true;

        // During a forced system shutdown, saving is skipped and main.exit receives true.
        boolean forcedShutdown = TrainerUtil.isShuttingDown();

        try
        {

            if (forcedShutdown)
            {
                logger.warn("Detected forced shutdown. Not saving current quiz!");
            }
            else
            {
                // Save current quiz
                possiblyWriteQuizToDisk();

                // Save maximized state
                if (getExtendedState() == JFrame.MAXIMIZED_BOTH)
                {
                    model.getSettings().setBooleanValue("startMaximized", true);
                }
                else
                {
                    model.getSettings().setBooleanValue("startMaximized", false);
                }
            }

            main.exit(forcedShutdown);
        }
        catch (Exception e)
        {
            logger.error("Error while closing! Forcing shutdown!", e);
            main.exit(true);
        }

    } // End exit()

    /**
     * Returns true only when the first button is pressed. That index, 0, equals OK_OPTION and
     * YES_OPTION, while the second button or closing returns false.
     */
    public boolean evaluationDesired()
    {
        String[] options = new String[]
        {
            TrainerTextResources.getString("QUIZ_BUTTON_EVALUATION"), TrainerTextResources.getString("SELECTION_BUTTON_BACK")
        };
        return JOptionPane.showOptionDialog(this, TrainerTextResources.getString("QUIZ_COMPLETE_BACK_TO_MAIN_MESSAGE"), TrainerTextResources.getString("QUIZ_COMPLETE_BACK_TO_MAIN_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == JOptionPane.OK_OPTION;
    }

    /**
     * Each reset method asks a yes/no question and delegates to the model only on yes.
     */
    private void resetIcu()
    {
        String title = TrainerTextResources.getString("RESET_ICU_CONFIRM_TITLE");
        String message = TrainerTextResources.getString("RESET_ICU_CONFIRM_MESSAGE");
        int result = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION)
        {
            model.resetIcu();
        }
    }

    private void resetNotes()
    {
        String title = TrainerTextResources.getString("RESET_NOTES_CONFIRM_TITLE");
        String message = TrainerTextResources.getString("RESET_NOTES_CONFIRM_MESSAGE");
        int result = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION)
        {
            model.resetNotes();
        }
    }

    private void resetCardBox()
    {
        String title = TrainerTextResources.getString("RESET_QUESTION_ATTRIBUTES_CONFIRM_TITLE");
        String message = TrainerTextResources.getString("RESET_QUESTION_ATTRIBUTES_CONFIRM_MESSAGE");
        int result = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION)
        {
            model.resetCardBox();
        }
    }

    /**
     * Asks for a backup title in a text input. Cancel returns null and aborts; an empty title is
     * passed on unchanged. The backup itself runs in a SwingWorker with a wait cursor.
     */
    private void showBackupUserDataDialog()
    {
        String message = TrainerTextResources.getString("BACKUP_USER_DATA_MESSAGE");
        String title = TrainerTextResources.getString("BACKUP_USER_DATA_TITLE");
        Object[] options = new String[]
        {
            TrainerTextResources.getString("BACKUP_USER_DATA_CONFIRM"),
            TrainerTextResources.getString("BACKUP_USER_DATA_BACK")
        };

        String answer = JOptionPane.showInputDialog(
                this,
                message,
                title,
                JOptionPane.PLAIN_MESSAGE);

        if (answer == null)
        {
            return;
        }

        final String backupTitle = answer;

        SwingWorker<Void, Void> task = new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                model.backupUserData(backupTitle);
                return null;
            }

            @Override
            public void done()
            {
                // get() rethrows a failure from doInBackground as ExecutionException, which
                // selects the error message instead of the success message. The finally block
                // resets the cursor in both cases.
                try
                {
                    get();
                    String message = TrainerTextResources.getString("BACKUP_USER_DATA_SUCCESS");
                    showMessageDialog(title, message, JOptionPane.INFORMATION_MESSAGE);
                }
                catch (ExecutionException | InterruptedException ex)
                {
                    String message = TrainerTextResources.getString("BACKUP_USER_DATA_ERROR");
                    showMessageDialog(title, message, JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    CursorToolkit.stopWaitCursor(getRootPane());
                }
            }
        };
        // The wait cursor is set before execute(), and done() clears it in its finally block, so
        // the cursor is reset whether the backup succeeds or fails.
        CursorToolkit.startWaitCursor(getRootPane());
        task.execute();
    }

    /**
     * Lists the backups the model read in a selection dialog with the first entry preselected.
     * Cancel returns null, no backups gives a warning, and a storage error while reading gives an
     * error dialog.
     */
    private void showRestoreUserDataDialog()
    {
        String title = TrainerTextResources.getString("RESTORE_USER_DATA_TITLE");
        try
        {
            TrainerBackup[] backups = model.readBackups();
            if (backups.length > 0)
            {
                String message = TrainerTextResources.getString("RESTORE_USER_DATA_CHOOSE_BACKUP");
                TrainerBackup answer = (TrainerBackup) JOptionPane.showInputDialog(
                        this,
                        message,
                        title,
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        backups,
                        backups[0]);
                if (answer != null)
                {
                    restoreBackup(answer);
                }
            }
            else
            {
                String message = TrainerTextResources.getString("RESTORE_USER_DATA_NO_BACKUPS_FOUND");
                showMessageDialog(title, message, JOptionPane.WARNING_MESSAGE);
            }
        }
        catch (TrainerStorageException ex)
        {
            String message = TrainerTextResources.getString("RESTORE_USER_DATA_READ_BACKUPS_ERROR");
            showMessageDialog(title, message, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same worker pattern as the backup: the restore runs in the background, done() reports
     * success or failure, and the wait cursor is reset in every outcome.
     */
    private void restoreBackup(final TrainerBackup selectedBackup)
    {
        final String title = TrainerTextResources.getString("RESTORE_USER_DATA_TITLE");

        SwingWorker<Void, Void> task = new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                model.restoreBackup(selectedBackup);
                return null;
            }

            @Override
            public void done()
            {
                try
                {
                    get();
                    String message = TrainerTextResources.getString("RESTORE_USER_DATA_SUCCESS");
                    showMessageDialog(title, message, JOptionPane.INFORMATION_MESSAGE);
                }
                catch (ExecutionException | InterruptedException ex)
                {
                    String message = TrainerTextResources.getString("RESTORE_USER_DATA_RESTORING_ERROR");
                    showMessageDialog(title, message, JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    CursorToolkit.stopWaitCursor(getRootPane());
                }
            }
        };
        CursorToolkit.startWaitCursor(getRootPane());
        task.execute();

    }

    /**
     * Asks only when a quiz exists and has at least one answer, and, if onlyUnanswered is set,
     * still has unanswered questions. Example: 10 of 10 answered with onlyUnanswered true returns
     * true without a dialog; 3 of 10 answered asks.
     */
    public boolean reallyDiscard(String message, String title, boolean onlyUnanswered)
    {
        if (model.getSelectedQuestions() != null && model.getSelectedQuestions().getAnsweredQuestionCount() > 0 && (!onlyUnanswered || model.getSelectedQuestions().hasUnanswered(false)))
        {
            int result = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION);
            return result == JOptionPane.YES_OPTION;
        }

        // No quiz, no answers, or a complete quiz in onlyUnanswered mode counts as nothing to
        // lose.
        return true;
    }

    /**
     * Tears down the current quiz: removes its panels from the card stack, closes them, drops both
     * references, detaches all observers so the disk-writing observer stops, and clears the
     * model's selection.
     */
    private void discard()
    {
        // Removing a null component throws, and the catch lets the rest of discard run when either
        // panel was never created.
        try
        {
            mainPanel.remove(quizDialog);
            mainPanel.remove(evalDialog);
        }
        catch (NullPointerException e)
        {
            // Tritt auf, wenn einer der Dialoge null ist, darf ignoriert werden
        }
        if (evalDialog != null)
        {
            evalDialog.closeDialog();
        }
        evalDialog = null;
        if (quizDialog != null)
        {
            quizDialog.closeDialog();
        }
        quizDialog = null;

        if (model.getSelectedQuestions() != null)
        {
            model.getSelectedQuestions().deleteObservers();
        }
        model.setSelectedQuestions(null);
    }

    /**
     * Saves the model's selected quiz if one exists. It is called before every discard and by the
     * observer on each quiz change.
     */
    private void possiblyWriteQuizToDisk()
    {
        GaldalioQuiz quiz = model.getSelectedQuestions();
        if (quiz == null)
        {
            return;
        }
        try
        {
            model.writeQuizToDisk(quiz);
        }
        catch (TrainerStorageException e)
        {
            // Write failures are silent for users. Only dev mode shows the non-quitting error
            // dialog.
            if (GaldalioGlobals.isDevMode())
            {
                showFatalErrorDialogWithoutQuit();
            }
        }
    }

    private void showMcHistory()
    {
        switchDialog(McHistoryDialog.class.toString());
    }

    private void showTextHistory()
    {
        switchDialog(TextHistoryDialog.class.toString());
    }

    /**
     * Set once by exit() after confirmation, so a second exit call returns early instead of saving
     * and exiting twice.
     */
    private boolean m_closing = false;

    /**
     * Creates a new quiz card for the model's selected quiz and adds an observer so that each
     * change of the quiz writes it to disk. It needs a non-null selected quiz.
     */
    private void startNewQuiz()
    {
        quizDialog = new QuizDialog(this, model, actionMap);
        quizDialog.setSize(FRAME_SIZE);
        mainPanel.add(quizDialog, QuizDialog.class.toString());
        model.getSelectedQuestions().addObserver(new Observer()
        {
            @Override
            public void update(Observable o, Object arg)
            {
                possiblyWriteQuizToDisk();
            }
        });
        switchDialog(QuizDialog.class.toString());
    }

    /**
     * May be called from any thread; the add and switch run on the event thread. Every FX pane
     * uses the same key, so the most recently added pane is the one shown.
     */
    public void showFxDialog(final FxDialog pane)
    {
        SwingUtilities.invokeLater(() ->
        {
            pane.setSize(FRAME_SIZE);
            mainPanel.add(pane, FxDialog.class.toString());
            switchDialog(FxDialog.class.toString());
        });
    }

    /**
     * Returns to the start card on the event thread. The FX pane stays in the card stack.
     */
    public void backFromFxDialog()
    {
        SwingUtilities.invokeLater(() ->
        {
            switchDialog(MainDialogFx.class.toString());
        });
    }

    /**
     * Enables each ICU action only when its intensive-care pool holds questions and writes the
     * current count into its tooltip, which also contains newlines.
     */
    private void updateIcuEnabledState()
    {
        // Returns early when called through the constructor's listener before initActions built
        // the map, or while the model has no ICU set.
        if (actionMap == null || model.getIcuQuestions() == null)
        {
            return;
        }

        String description;
        if (actionMap.get(Actions.MC_INTENSIVE_CARE) != null)
        {
            int amount = model.getIcuQuestionsMc().getQuestionCount();
            actionMap.get(Actions.MC_INTENSIVE_CARE).setEnabled(amount > 0);
            description = "\"Sammelkorb\" für Fragen, die gezielt wiederholt werden sollen.\nZurzeit befinden sich "
                    + amount
                    + " Frage(n) aus den Themengebieten\nund den Original-Überprüfungen in der Intensivstation.";
            actionMap.get(Actions.MC_INTENSIVE_CARE).putValue(Action.SHORT_DESCRIPTION, description);
        }

        if (actionMap.get(Actions.TEXT_INTENSIVE_CARE) != null)
        {
            int amount = model.getIcuQuestionsText().getQuestionCount();
            actionMap.get(Actions.TEXT_INTENSIVE_CARE).setEnabled(amount > 0);
            description = "\"Sammelkorb\" für Fragen, die gezielt wiederholt werden sollen.\nZurzeit befinden sich "
                    + amount
                    + " Frage(n) aus den Themengebieten\nund den Original-Überprüfungen in der Intensivstation.";
            actionMap.get(Actions.TEXT_INTENSIVE_CARE).putValue(Action.SHORT_DESCRIPTION, description);
        }

    }

    /**
     * The plain variant shows an indeterminate bar; the progress variant passes false so the
     * dialog can show the worker's progress.
     */
    public void showPleaseWaitDialog(String message, SwingWorker task)
    {
        showPleaseWaitDialog(message, task, true);
    }

    public void showPleaseWaitDialogWithProgress(String message, SwingWorker task)
    {
        showPleaseWaitDialog(message, task, false);
    }

    private void showPleaseWaitDialog(String message, final SwingWorker task, boolean indeterminate)
    {
        // The dialog is kept in a field before it is shown, so exit() can find it and cancel the
        // task. It is made visible later on the event thread.
        m_pleaseWaitDialog = new PleaseWaitDialog(this, message, task, indeterminate);
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                m_pleaseWaitDialog.setVisible(true);
            }
        });
    }

    /**
     * All overloads end in the five-argument form. This one uses the short application title;
     * missing icons and callbacks are passed as null.
     */
    public void showMessageDialog(Object message, int messageType)
    {
        showMessageDialog(TrainerTextResources.getString("APPLICATION_TITLE_SHORT"), message, messageType, null, null);
    }

    public void showMessageDialog(String title, Object message, int messageType)
    {
        showMessageDialog(title, message, messageType, null, null);
    }

    public void showMessageDialog(String title, Object message, int messageType, Runnable callbackTask)
    {
        showMessageDialog(title, message, messageType, null, callbackTask);
    }

    public void showMessageDialog(String title, Object message, int messageType, ImageIcon icon)
    {
        showMessageDialog(title, message, messageType, icon, null);
    }

    /**
     * Delegates to TrainerMain with this frame's root pane as parent; the callback is handed over
     * with the rest.
     */
    public void showMessageDialog(String title, Object message, int messageType, ImageIcon icon, Runnable callbackTask)
    {
        TrainerMain.showMessageDialog(getRootPane(), title, message, messageType, icon, callbackTask);
    }

}
