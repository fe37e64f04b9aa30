/*
 * Drives the online duel screens inside one StackPane. Each public action shows the wait layer and
 * hands success and failure callbacks to OnlineGameMain; those callbacks later swap in the next
 * page or an error overlay. Page changes are queued with Platform.runLater, so changes requested
 * one after another appear in call order. showPage replaces every child, while showWaitPage and
 * showErrorPage stack a layer on top of what is already there. The round-playing page is shown as
 * a dialog through TrainerFrame instead, and every other page change closes that dialog first.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.dialogs.FxDialog;
import de.galdalio.trainer.onlinegame.OnlineGameMain;
import de.galdalio.trainer.onlinegame.OnlineGameModel;
import de.galdalio.trainer.onlinegame.OnlineGameSettings;
import de.galdalio.trainer.onlinegame.entities.OnlineGameFriendList;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuestionResult;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;
import de.galdalio.trainer.onlinegame.entities.OnlineGameTopic;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;
import de.galdalio.trainer.onlinegame.net.FriendListReceiver;
import de.galdalio.trainer.onlinegame.net.OnlineGameCommunicator;
import de.galdalio.trainer.onlinegame.net.OnlineGameQuizCommunicator;
import de.galdalio.trainer.util.PasswordGenerator;
import de.galdalio.trainer.util.TrainerHyperlinkListener;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Later children of a StackPane are drawn on top, which is how the wait and error layers cover the
 * current page.
 */
public class OnlineGameContainer extends StackPane {
    
    /**
     * Milliseconds an error overlay stays visible before the Timer removes it.
     */
    private static final long ERROR_PAGE_DELAY = 3000;
    
    private final OnlineGameMain onlineGame;
    /**
     * Created on the first showDashboard and reused afterwards, so later calls show the same
     * instance.
     */
    private Dashboard dashboard;
    private final WaitPage waitPage;
    private FriendsList friendsListPage;
    /**
     * Non-null only while a PlayRound dialog is open through TrainerFrame; showPage, showWaitPage
     * and showErrorPage check it to close that dialog first.
     */
    private Pane externalPage;

    private final TrainerFrame trainerFrame;
    private final Runnable signupHelpAction;
    
    private static final Logger logger = LoggerFactory.getLogger(OnlineGameContainer.class);
    
    public OnlineGameContainer(OnlineGameMain onlineGame, TrainerFrame trainerFrame, Runnable signupHelpAction) {
        this.onlineGame = onlineGame;
        this.trainerFrame = trainerFrame;
        // waitPage must exist before showFirstPage runs, because login immediately shows it.
        waitPage = new WaitPage(this);
        this.signupHelpAction = signupHelpAction;
        showFirstPage();
    }

    /**
     * A null or empty stored login leads to sign-up; any other value starts a login with the
     * stored settings.
     */
    private void showFirstPage() {
        String login = onlineGame.getModel().getSettings().getLogin();
        if (login == null || "".equals(login)) {
            showSignupPage();
        } else {
            login();
        }
    }

    public void showDashboard() {
        Platform.runLater(() -> {
            if (dashboard == null) {
                dashboard = new Dashboard(onlineGame, this);
            }
            showPage(dashboard);
        });
    }

    private void showSignupPage() {
        Platform.runLater(() -> {
            showPage(new Signup(onlineGame, this));
        });
    }

    /**
     * Shows the wait layer, then asks the server to register the user; success shows
     * NotActivatedPage and failure shows an error overlay.
     */
    public void signup(String email, String userName) {
        showWaitPage();
        

        // No profile image and no mobile number are sent at sign-up; both stay null.
        Path imagePath = null;
        
        String mobile = null;
        
        Runnable submitCallback = () -> showPage(new NotActivatedPage(OnlineGameContainer.this));
        
        OnlineGameCommunicator.ServerFailureCallback errorPageCallback = new OnlineGameCommunicator.ServerFailureCallback() {
           @Override
           public void run(String msg) {
               // The server message is appended only when it is non-empty, e.g. msg "taken" adds a
               // line break, "Server meldet:" and "taken" below the fixed text.
               String notice = "Konnte diesen Benutzer nicht registrieren!" + (msg != null && !"".equals(msg) ? "\nServer meldet:\n" + msg : "");
               showErrorPage(notice);
           }
       };
       
        // The user does not type a password; one is produced here with argument 14 and passed with
        // the sign-up data.
        String password = PasswordGenerator.generateRandomPassword(14);
        onlineGame.signup(email, userName, password, imagePath, mobile, submitCallback, errorPageCallback);
    }

    public void login() {
        showWaitPage();
        // After a successful login the status is set to ONLINE, and the dashboard opens whether
        // that status call succeeds or fails.
        Runnable submitCallback = () -> {
            onlineGame.setStatus(OnlineGameModel.OnlineGameStatus.ONLINE, () -> showDashboard(), () -> showDashboard());
        };
        // Both steps are queued in this order, so the error overlay is added after
        // NotActivatedPage replaces the children and ends up on top of it.
        OnlineGameCommunicator.ServerFailureCallback errorPageCallback = msg -> {
            showPage(new NotActivatedPage(msg, this));
            showErrorPage("Konnte diesen Benutzer nicht anmelden!");
        };
        onlineGame.login(submitCallback, errorPageCallback);
    }

    public void showEditProfilePage() {
        Platform.runLater(() -> showPage(new EditProfile(onlineGame, this)));
    }


    public void editProfile(String email, String username) {

        // dashboard must already exist here; it is created by an earlier showDashboard before the
        // profile can be edited.
        Runnable submitCallback = () -> {
            logger.info("Successfully upadeted profile data.");
            Platform.runLater(() -> {
                dashboard.reloadProfile();
                showDashboard();
            });
        };

        // showDashboard changes the page one queue turn after its call, so the error overlay is
        // queued one turn later as well; it then lands on top of the dashboard instead of being
        // cleared by it. An empty or null message falls back to the fixed text.
        OnlineGameCommunicator.ServerFailureCallback failureCallback = (String msg) -> {
            logger.error("Error on upadeting profile data!");
            showDashboard();
            Platform.runLater(() -> {
                if (msg != null && msg.length() != 0) {
                    showErrorPage(msg);
                } else {
                    showErrorPage("Fehler beim Aktualisieren des Profils!");
                }
            });
        };

        showWaitPage();

        logger.info("Submitting new profile data...");

        OnlineGameSettings settings = onlineGame.getModel().getSettings();
        OnlineGameUser profileUser = settings.getProfileUser();

        // Passing a null image path means only the text fields change; updateProfileImage is the
        // path that sends a file.
        Path profileImage = null;
        onlineGame.editProfile(email, username,
                settings.getPassword(),
                profileImage, profileUser.getMobile(),
                submitCallback, failureCallback);
    }

    /**
     * Needs the container to be in a scene, because the modal file dialog is owned by
     * getScene().getWindow(); the call blocks until the user picks or cancels.
     */
    public void updateProfileImage() {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Neues Profilbild wählen");

        File initialDirectory = new File(System.getProperty("user.home"));
        fileChooser.setInitialDirectory(initialDirectory);
        // Image types are listed in both lower and upper case, and this filter is preselected;
        // "Alle Dateien" still lets any file be chosen.
        FileChooser.ExtensionFilter imageExtensionFilter = new FileChooser.ExtensionFilter("Bilddateien", "*.jpg", "*.JPG", "*.jpeg", "*.JPEG", "*.png", "*.PNG", "*.gif", "*.GIF");
        FileChooser.ExtensionFilter allExtensionFilter = new FileChooser.ExtensionFilter("Alle Dateien", "*.*");
        fileChooser.getExtensionFilters().addAll(imageExtensionFilter, allExtensionFilter);
        fileChooser.setSelectedExtensionFilter(imageExtensionFilter);

        File file = fileChooser.showOpenDialog(getScene().getWindow());

        // A cancelled dialog returns null, and then nothing is sent and no page changes.
        if (file != null) {
            Runnable submitCallback = () -> {
                logger.info("Successfully upadeted profile image.");

                Platform.runLater(() -> {
                    dashboard.reloadProfile();
                    showDashboard();
                });
            };
            // The overlay is queued one turn later, behind showDashboard's page change, as in
            // editProfile.
            OnlineGameCommunicator.ServerFailureCallback failureCallback = (String msg) -> {
                logger.error("Error on upadeting profile image!");
                showDashboard();
                Platform.runLater(() -> {
                    if (msg != null && msg.length() != 0) {
                        showErrorPage(msg);
                    } else {
                        showErrorPage("Fehler beim Aktualisieren des Profilbildes!");
                    }
                });
            };

            showWaitPage();

            logger.info("Submitting new profile image...");

            OnlineGameSettings settings = onlineGame.getModel().getSettings();
            OnlineGameUser profileUser = settings.getProfileUser();

            // The current email, user name, password and mobile from the settings are sent
            // unchanged, so only the image differs from the stored profile.
            onlineGame.editProfile(
                    profileUser.getEmail(), profileUser.getUserName(), settings.getPassword(),
                    file.toPath(), profileUser.getMobile(),
                    submitCallback, failureCallback);
        }
    }
    
    /**
     * After the data is cleared the stored login is empty, so the sign-up page is the matching
     * next screen.
     */
    public void resetAllData() {
        onlineGame.resetAllData();
        showSignupPage();
    }

    // show friend list
    public void showFriendsList() {

        // Fetches the friend list, builds a FriendsList page from it and caches it in
        // friendsListPage.
        showWaitPage();

        FriendListReceiver receiver = new FriendListReceiver() {
            @Override
            public void run(OnlineGameFriendList friendList) {
                // compareTo on String is case-sensitive, so "Zoe" sorts before "anna" because
                // uppercase letters have lower code points.
                Comparator<OnlineGameUser> userNameComparator = new Comparator<OnlineGameUser>() {
                    @Override
                    public int compare(OnlineGameUser o1, OnlineGameUser o2) {
                        return o1.getUserName().compareTo(o2.getUserName());
                    }
                };

                // Arrays.asList returns a fixed-size view, so sort reorders the wrapped array
                // itself.
                List<OnlineGameUser> normalUserList = Arrays.asList(friendList.getNormal());
                normalUserList.sort(userNameComparator);

                // The open users are sorted and their page built only when the button is pressed,
                // not when the list first arrives.
                Runnable onOpenButtonClicked = () -> {
                    showWaitPage();
                    Platform.runLater(() -> setCursor(Cursor.WAIT));
                    List<OnlineGameUser> openUserList = Arrays.asList(friendList.getOpen());
                    openUserList.sort(userNameComparator);
                    Platform.runLater(() -> {
                        OpenUsersList openUsersPage = new OpenUsersList(openUserList, OnlineGameContainer.this);
                        showPage(openUsersPage);
                        setCursor(Cursor.DEFAULT);
                    });
                };
                
                // friendsListPage is assigned before it is shown, so showFriendsListNoReload
                // always finds the new page here.
                Platform.runLater(() -> {
                    friendsListPage = new FriendsList(normalUserList, onOpenButtonClicked, OnlineGameContainer.this);
                    showFriendsListNoReload();
                });
            }
        };
        
        Runnable errorCallback = () -> showErrorPage("Spielerliste konnte nicht geladen werden!");
        onlineGame.getFriendList(receiver, errorCallback);
    }
    
    /**
     * Redisplays the cached page without a server call; showFriendsList must have completed once
     * before, or the page is null.
     */
    public void showFriendsListNoReload() {
        showPage(friendsListPage);
    }

    // Spieler einladen
    public void inviteUser(OnlineGameUser user) {

        showWaitPage();
        // triggerNotificationCheck runs before the dashboard is shown after an invitation is sent.
        Runnable onSuccess = () -> {
            onlineGame.triggerNotificationCheck();
            showDashboard();
        };
        Runnable onFailure = () -> showErrorPage("Konnte Einladung nicht versenden!");
        onlineGame.inviteUserForQuiz(user, onSuccess, onFailure);
    }

    // Spieler aus Freundeliste entfernen
    public void removeFriend(OnlineGameUser user) {

        showWaitPage();
        // After a removal the whole list is fetched again, so the removed user no longer appears.
        Runnable onSuccess = () -> showFriendsList();
        Runnable onFailure = () -> showErrorPage("Konnte Spieler nicht von der Freunde-Liste entfernen!");
        onlineGame.removeFriend(user, onSuccess, onFailure);
    }

    // Einladung annehmen
    public void acceptInvitation(OnlineGameQuiz quiz) {
        showWaitPage();
        // The quiz is marked SUBMITTING_DATA before the request is sent; acceptInvitation,
        // rejectInvitation, startQuiz and submitRound all do this.
        quiz.setStatus(OnlineGameQuiz.QuizStatus.SUBMITTING_DATA);

        Runnable onSuccess = () -> {
            onlineGame.triggerNotificationCheck();
            showDashboard();
        };
        Runnable onFailure = () -> showErrorPage("Die Einladung konnte nicht angenommen werden!");
        onlineGame.acceptInvitation(quiz, onSuccess, onFailure);
    }

    // Einladung abweisen
    public void rejectInvitation(OnlineGameQuiz quiz) {
        showWaitPage();
        quiz.setStatus(OnlineGameQuiz.QuizStatus.SUBMITTING_DATA);

        Runnable onSuccess = () -> showDashboard();
        Runnable onFailure = () -> showErrorPage("Die Einladung konnte nicht abgelehnt werden!");
        onlineGame.rejectInvitation(quiz, onSuccess, onFailure);
    }

    // Quiz starten
    public void startQuiz(OnlineGameQuiz quiz) {
        showWaitPage();
        quiz.setStatus(OnlineGameQuiz.QuizStatus.SUBMITTING_DATA);

        Runnable onSuccess = () -> {
            onlineGame.triggerNotificationCheck();
            showDashboard();
        };
        Runnable onFailure = () -> showErrorPage("Das Quiz konnte nicht gestartet werden!");
        
        onlineGame.startQuiz(quiz, onSuccess, onFailure);
    }

    // Thema wählen
    public void selectTopic(OnlineGameQuiz quiz) {
        showWaitPage();
        // The topics arrive through a callback, and the SelectTopic page is built from them on the
        // FX thread.
        OnlineGameQuizCommunicator.TopicsReceiver topicsReceiver = new OnlineGameQuizCommunicator.TopicsReceiver() {
            @Override
            public void run(List<OnlineGameTopic> topics) {
                Platform.runLater(() -> {
                    showPage(new SelectTopic(quiz, topics, OnlineGameContainer.this));
                });

            }
        };

        Runnable errorCallback = () -> showErrorPage("Die Themen konnten nicht geladen werden!");
        onlineGame.loadTopics(quiz, topicsReceiver, errorCallback);
    }

    /**
     * Without a topic the questions are loaded for the quiz as it stands; see the two-argument
     * overload.
     */
    public void playRound(OnlineGameQuiz quiz) {
        playRound(quiz, null);
    }

    // Runde spielen
    public void playRound(OnlineGameQuiz quiz, OnlineGameTopic topic) {
        showWaitPage();
        // The loaded topic and its questions open PlayRound as an external dialog, with a
        // hyperlink listener bound to trainerFrame.
        OnlineGameQuizCommunicator.TopicWithQuestionsReceiver topicWithQuestionsReceiver = loadedTopic -> Platform.runLater(() -> {
            TrainerHyperlinkListener hyperlinkListener = new TrainerHyperlinkListener(trainerFrame);
            showExternalPage(new PlayRound(quiz, loadedTopic, onlineGame, OnlineGameContainer.this, hyperlinkListener));
        });
        Runnable errorCallback = () -> showErrorPage("Keine Verbindung beim Laden der Fragen!");
        // A null topic only loads questions, while a chosen topic is first submitted and its
        // questions loaded in the same call.
        if (topic == null) {
            onlineGame.loadQuestions(quiz, topicWithQuestionsReceiver, errorCallback);
        } else {
            onlineGame.submitTopicLoadQuestions(quiz, topic, topicWithQuestionsReceiver, errorCallback);
        }
    }

    // Rundenergebnis abschicken
    public void submitRound(OnlineGameQuiz quiz, int round, String timeTaken, int correctAnswers, int wrongAnswers, OnlineGameQuestionResult[] questionResults) {
        showWaitPage();
        quiz.setStatus(OnlineGameQuiz.QuizStatus.SUBMITTING_DATA);
        Runnable errorCallback = () -> showErrorPage("Keine Verbindung beim Übermitteln der Antworten!");
        Runnable successCallback = () -> {
            onlineGame.triggerNotificationCheck();
            showQuizResults(quiz);
        };
        
        // Counts are sent as strings by concatenation, e.g. correctAnswers 3 becomes "3" and
        // wrongAnswers 2 becomes "2".
        onlineGame.submitRound(quiz.getId(), round, timeTaken, correctAnswers + "",
                wrongAnswers + "", questionResults, successCallback, errorCallback);
    }

    // Ergebnisse anzeigen
    public void showQuizResults(OnlineGameQuiz quiz) {
        showWaitPage();
        // The page is built only after loadQuizResults reports success, so ResultsOverview reads
        // results already loaded for this quiz.
        Runnable successCallback = () -> Platform.runLater(() -> showPage(new ResultsOverview(quiz, onlineGame, OnlineGameContainer.this)));
        // Dashboard first, then the overlay one queue turn later, behind showDashboard's page
        // change, so the error stays visible on top.
        Runnable errorCallback = () -> {
            showDashboard();
            Platform.runLater(() -> showErrorPage("Keine Verbindung beim Laden der Ergebnisse!"));
        };
        onlineGame.loadQuizResults(quiz, successCallback, errorCallback);
    }

    public void showWaitPage() {
        if (externalPage != null) {
            backFromExternalPage();
        }
        // The wait layer counts as shown only when it is the topmost child; otherwise it is
        // removed and re-added so it moves to the top without being added twice.
        if (getChildren().contains(waitPage) && getChildren().lastIndexOf(waitPage) == getChildren().size() - 1) {
            logger.info("Wait page already shown.");
        } else {
            logger.info("Showing wait page layer.");
            Platform.runLater(() -> {
                getChildren().remove(waitPage);
                getChildren().add(waitPage);
            });
        }
    }

    public void showErrorPage(String message) {
        if (externalPage != null) {
            backFromExternalPage();
        }
        // The overlay replaces the wait layer but leaves the current page underneath, so the user
        // returns to that page once it disappears.
        ErrorPage errorPage = new ErrorPage(message);
        Platform.runLater(() -> {
            getChildren().remove(waitPage);
            getChildren().add(errorPage);
        });
        // Each call schedules its own Timer task, which removes only its own overlay after
        // ERROR_PAGE_DELAY, e.g. 3000 ms after the call, and then ends its Timer's thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> getChildren().remove(errorPage));
                timer.cancel();
            }
        }, ERROR_PAGE_DELAY);
    }

    private void showPage(Pane page) {
        if (externalPage != null) {
            backFromExternalPage();
        }
        // Clearing the children also drops any wait or error layer, so exactly one page remains.
        Platform.runLater(() -> {
            getChildren().remove(waitPage);
            getChildren().clear();
            getChildren().add(page);
        });

    }
    
    private void showExternalPage(Pane page) {
        // Recording the page first lets the next page change find it and call
        // backFromExternalPage.
        externalPage = page;
        FxDialog dialog = new FxDialog("galdalio-Duell", page);
        trainerFrame.showFxDialog(dialog);
    }
    
    /**
     * Clears externalPage before telling trainerFrame to leave the dialog, so the external-page
     * checks stop closing it again.
     */
    public void backFromExternalPage() {
        externalPage = null;
        trainerFrame.backFromFxDialog();
    }

    public Runnable getSignupHelpAction() {
        return signupHelpAction;
    }
    
}
