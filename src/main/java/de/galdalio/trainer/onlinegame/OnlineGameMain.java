/*
 * Client-side controller for an online quiz game. It turns caller requests (signup, login, status
 * changes, quizzes, friends) into server calls through four communicators that share one
 * OnlineGameModel, and stores server answers back into that model. Each request is queued on a
 * single-thread executor, so requests reach the communicators one at a time in submission order,
 * and results come back through caller-supplied success and failure callbacks. Most quiz and
 * friend requests go through retry, which makes up to three attempts five seconds apart. After
 * login, or after leaving OFFLINE, a timer-driven chain polls the server for notifications,
 * updates the quizzes in the model and marks each notification read; if polling finally fails, the
 * client goes OFFLINE and tries to log in again every five minutes.
 */
package de.galdalio.trainer.onlinegame;

import de.galdalio.trainer.onlinegame.entities.OnlineGameNotification;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuestionResult;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;
import de.galdalio.trainer.onlinegame.entities.OnlineGameResults;
import de.galdalio.trainer.onlinegame.entities.OnlineGameRoundScore;
import de.galdalio.trainer.onlinegame.entities.OnlineGameTopic;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;
import de.galdalio.trainer.onlinegame.net.FriendListReceiver;
import de.galdalio.trainer.onlinegame.net.NotificationsReceiver;
import de.galdalio.trainer.onlinegame.net.OnlineGameCommunicator;
import de.galdalio.trainer.onlinegame.net.OnlineGameNotificationCommunicator;
import de.galdalio.trainer.onlinegame.net.OnlineGameProfileCommunicator;
import de.galdalio.trainer.onlinegame.net.OnlineGameQuizCommunicator;
import de.galdalio.trainer.onlinegame.net.OnlineGameUserListCommunicator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineGameMain {

    /**
     * Delay in ms between the server's answer to one repeating notification check and the start of
     * the next. Because it is counted from the answer, checks within one chain never overlap.
     */
    private static final long NOTIFICATION_CHECK_PERIOD = 7000; // in ms = 7 sec
    public static final String APP_RECORD_ID = "APP_RECORD_ID";
    public static final String APP_NAME = "APP_NAME";
    /**
     * Device type sent with every new user created by signup.
     */
    public static final String DEVICE_TYPE = "PC";

    private final OnlineGameModel model;
    private final OnlineGameProfileCommunicator profileCommunicator;
    private final OnlineGameQuizCommunicator quizCommunicator;
    private final OnlineGameUserListCommunicator userListCommunicator;
    private final OnlineGameNotificationCommunicator notificationCommunicator;

    /**
     * A single java.util.Timer runs the notification checks and the delayed re-login task one
     * after another on its one background thread.
     */
    private Timer notificationsTimer = new Timer();

    /**
     * Copy-on-write list, so notifyStatusChangedListeners iterates a snapshot; adding or removing
     * a listener from another thread or inside a callback does not disturb a notification in
     * progress.
     */
    private List<OnlineStatusChangedListener> statusChangedListeners = new CopyOnWriteArrayList<OnlineStatusChangedListener>();
    /**
     * One worker thread: server requests queued here run one after another in submission order, so
     * a slow request delays all that follow.
     */
    private ScheduledExecutorService networkExecutor = Executors.newSingleThreadScheduledExecutor();
    
    /**
     * Local flag set by a successful login and cleared by a successful logout; it is never queried
     * from the server.
     */
    private boolean loggedIn = false;
    /**
     * Pending re-login scheduled after polling finally failed. It is kept so that a manual login
     * can cancel it, and it is null when none is pending.
     */
    private LoginAfterFailureTask loginAfterFailureTask = null;

    private static final Logger logger = LoggerFactory.getLogger(OnlineGameMain.class);
    
    /**
     * Seconds that retry sleeps before the second and the third attempt.
     */
    private static final int RETRY_DELAY = 5; // delay between two retries in seconds

    /**
     * The model is built from the persistence object and every communicator gets that same model,
     * so all of them read and write one shared state.
     */
    public OnlineGameMain(OnlineGamePersistence persistence) {

        this.model = new OnlineGameModel(persistence);

        profileCommunicator = new OnlineGameProfileCommunicator(model);
        quizCommunicator = new OnlineGameQuizCommunicator(model);
        userListCommunicator = new OnlineGameUserListCommunicator(model);
        notificationCommunicator = new OnlineGameNotificationCommunicator(model);
    }

    public void signup(String email, String userName, String password, Path picture, String mobile,
            Runnable onSuccess, OnlineGameCommunicator.ServerFailureCallback callback) {
        
        // Only email, user name, mobile and DEVICE_TYPE are filled in; the id is left null.
        OnlineGameUser user = new OnlineGameUser(
                null, email, userName, null, mobile, false, DEVICE_TYPE, null, false, false);

        // Prepare Storing of server data in model after success:
        OnlineGameProfileCommunicator.ProfileUserDataReceiver receiver = saveServerProfileData(
                password, onSuccess);

        Runnable signupTask = () -> profileCommunicator.signup(
                user, password, picture,
                receiver, // store profile for later login info
                callback);

        // The request runs on networkExecutor, so signup returns at once and onSuccess or callback
        // fire later through the communicator.
        networkExecutor.execute(signupTask);
    }

    public void resetAllData() {
        model.resetAllData();
    }

    /**
     * Three steps in order: set the status to OFFLINE on the server, then deactivate the user,
     * then wipe local data and call onSuccess. If going offline fails, callback gets a fixed
     * message and nothing is deactivated. If deactivation fails, the failure goes to callback
     * through deactivateUser and local data is not reset.
     */
    public void deleteProfile(Runnable onSuccess, OnlineGameCommunicator.ServerFailureCallback callback) {

        // After going offline: deactivate the user and reset all local data
        Runnable deactivateAndReset = () -> {
            Runnable deactivateRequest = () -> {
                String id = model.getSettings().getProfileUser().getId();

                Runnable resetAndFinish = () -> {
                    // Local data is wiped only after the server has confirmed the deactivation.
                    resetAllData();
                    onSuccess.run();
                };

                profileCommunicator.deactivateUser(id, resetAndFinish, callback);
            };

            // The deactivation is queued again on networkExecutor instead of running inside the
            // status-change success callback, so it waits its turn behind other requests.
            networkExecutor.execute(deactivateRequest);
        };

        Runnable onOfflineFailed = () -> callback.run("Konnte Status nicht auf \"OFFLINE\" setzen. ");

        // Go offline first:
        setStatus(OnlineGameModel.OnlineGameStatus.OFFLINE, deactivateAndReset, onOfflineFailed);
    }

    public void editProfile(String email, String userName, String password, Path picture,
            String mobile,
            Runnable onSuccess, OnlineGameCommunicator.ServerFailureCallback callback) {

        // Change data in model object:
        OnlineGameUser profileUser = model.getSettings().getProfileUser();
        // The model's profile user is changed right away, before the server answers, so these
        // edits stay in the model whatever the outcome. Only login, password and the server's copy
        // of the user wait for success.
        profileUser.setEmail(email);
        profileUser.setUserName(userName);
        profileUser.setMobile(mobile);

        // Prepare save to model + settings after success:
        OnlineGameProfileCommunicator.ProfileUserDataReceiver receiver = saveServerProfileData(
                password, onSuccess);

        // The same profile user object that was just edited is sent, so the server receives the
        // new email, name and mobile together with the password and picture.
        Runnable editTask = () -> {
            // Sent modified (or not modified) data to server:
            profileCommunicator.editProfile(
                    profileUser, password, picture,
                    receiver, callback);
        };

        networkExecutor.execute(editTask);
    }

    /**
     * Builds the success receiver shared by signup and editProfile. It saves the server user's
     * email as the login and the password the caller passed in, because the receiver only gets a
     * user object. It then merges the server's user into settings and calls onSuccess. login later
     * reads exactly these two settings.
     */
    private OnlineGameProfileCommunicator.ProfileUserDataReceiver saveServerProfileData(
            String password, Runnable onSuccess) {
        return new OnlineGameProfileCommunicator.ProfileUserDataReceiver() {
            @Override
            public void run(OnlineGameUser user) {
                // Store login email:
                model.getSettings().setLogin(user.getEmail());

                // Store login password:
                model.getSettings().setPassword(password);

                model.getSettings().updateProfileUser(user);

                onSuccess.run();
            }
        };
    }

    /**
     * This method does a very simple login and does not check if the profile data
     * was already sent to the server (Something like "signup completed").
     */
    public void login(Runnable onSuccess, OnlineGameCommunicator.ServerFailureCallback callback) {
        // Credentials come from settings written by saveServerProfileData, so login depends on an
        // earlier successful signup or profile edit.
        String login = model.getSettings().getLogin();
        String password = model.getSettings().getPassword();
        
        // cancel pending re-login timer:
        if (getLoginAfterFailureTask() != null) {
            try {
                getLoginAfterFailureTask().cancel();
            } catch (Exception e) {
                logger.warn("Could not cancel LoginAfterFailureTask!", e);
            }
            setLoginAfterFailureTask(null);
        }

        OnlineGameProfileCommunicator.ProfileUserDataReceiver receiver =
                new OnlineGameProfileCommunicator.ProfileUserDataReceiver() {
                    @Override
                    public void run(OnlineGameUser profile) {
                        model.getSettings().updateProfileUser(profile);

                        // The status is read before it is changed, so listeners get the real
                        // previous value.
                        OnlineGameModel.OnlineGameStatus status = model.getStatus();

                        // Set ONLINE/BUSY depending on settings:
                        if (profile.isOpen()) {
                            model.setStatus(OnlineGameModel.OnlineGameStatus.ONLINE);
                        } else {
                            model.setStatus(OnlineGameModel.OnlineGameStatus.BUSY);
                        }

                        // The flag, polling and the listener call happen only on success.
                        // Listeners are called even when the status did not change, for example
                        // ONLINE before and after a re-login.
                        loggedIn = true;

                        // Every successful login starts a new polling chain, including the
                        // re-logins made by LoginAfterFailureTask.
                        startNotificationCheck();

                        // Notify listeners about the change:
                        notifyStatusChangedListeners(status, model.getStatus());

                        onSuccess.run();
                    }
                };

        Runnable loginTask = () -> {
            profileCommunicator.login(
                    login, password, 
                    receiver, // returns login data
                    callback);
        };

        networkExecutor.execute(loginTask);
    }
    
    /**
     * Starts a repeating chain. The task runs at once and, after each answered check, schedules a
     * fresh task NOTIFICATION_CHECK_PERIOD later. The chain ends when a task finds the model
     * OFFLINE or its checks fail three times.
     */
    private void startNotificationCheck() {
        logger.info("Scheduling repeating notification check. ");

        notificationsTimer.schedule(createNotificationCheckTask(true), 0 /* first execution immediately */);
    }
    
    /**
     * One-off check 500 ms from now. It does not reschedule itself, and its final failure triggers
     * nothing.
     */
    public void triggerNotificationCheck() {
        logger.info("Scheduling single notification check.");
        
        notificationsTimer.schedule(createNotificationCheckTask(false), 500);
    }

    /**
     * A new task object is needed for each schedule call, because a java.util.TimerTask can be
     * scheduled only once.
     */
    private NotificationTimerTask createNotificationCheckTask(boolean reschedule) {
        return new NotificationTimerTask(notificationsTimer, this, reschedule);
    }

    /**
     * Unlike setStatus, a successful logout sets OFFLINE only in the model and does not notify
     * status listeners. A running polling chain stops at its next run because it sees OFFLINE.
     */
    public void logout(Runnable onSuccess, Runnable onFailure) {

        Runnable logoutDone = new Runnable() {
            @Override
            public void run() {
                model.setStatus(OnlineGameModel.OnlineGameStatus.OFFLINE);
                
                loggedIn = false;
                
                onSuccess.run();
            }
        };
        
        OnlineGameUser profileUser = model.getSettings().getProfileUser();
        if (profileUser == null) {
            // With no profile user, onSuccess runs at once on the caller's thread and nothing is
            // queued.
            onSuccess.run(); // Ignore logout when no user logged in
            return;
        }

        Runnable logoutTask = () -> {
            profileCommunicator.logout(
                    profileUser, 
                    logoutDone,
                    onFailure);
        };

        networkExecutor.execute(logoutTask);
        
    }

    public boolean isLoggedIn() {
        // look at the member, not server answer:
        return this.loggedIn;
    }

    public OnlineGameModel.OnlineGameStatus getStatus() {
        return model.getStatus();
    }

    /**
     * Change status on server and notify listeners after a successful change.
     */
    public void setStatus(
            OnlineGameModel.OnlineGameStatus status, Runnable onSuccess, Runnable onFailure) {
        
        // Only ONLINE is sent as online; BUSY and OFFLINE both send false. For example,
        // setStatus(BUSY) sends online=false, and BUSY is recorded only in the model.
        final boolean online = status == OnlineGameModel.OnlineGameStatus.ONLINE;
        
        final OnlineGameUser profileUser = model.getSettings().getProfileUser();
        
        // Without a profile user there is no id to send, so onFailure runs at once on the caller's
        // thread.
        if (profileUser == null) {
            logger.error("setStatus called, but not signed in?! (profile user is null)");
            onFailure.run();
            return;
        }
        
        OnlineGameProfileCommunicator.ChangeStatusData data = 
                new OnlineGameProfileCommunicator.ChangeStatusData(profileUser.getId(), online);

        Runnable statusChangeSuccess = () -> {

            // The previous status is read when the server answers, not when setStatus was called,
            // so a change made in between counts as the previous one.
            OnlineGameModel.OnlineGameStatus previousStatus = model.getStatus();

            // track previous status, notify on successful change:
            if (previousStatus != status) {
                // Model, listeners and polling change only if the status really differs. Going
                // from OFFLINE to ONLINE or BUSY restarts polling, since a chain ends once it sees
                // OFFLINE.
                model.setStatus(status);

                notifyStatusChangedListeners(previousStatus, status);

                // Start checking for notifications:
                if (OnlineGameModel.OnlineGameStatus.OFFLINE.equals(previousStatus)
                        && !OnlineGameModel.OnlineGameStatus.OFFLINE.equals(status)) {
                    
                    startNotificationCheck();
                }
            }
            
            // onSuccess also runs when the status already was the requested one.
            onSuccess.run();
        };

        Runnable changeStatusTask = () -> {

            profileCommunicator.changeStatus(data, statusChangeSuccess, onFailure);
        };

        networkExecutor.execute(changeStatusTask);
    }

    public OnlineGameModel getModel() {
        return model;
    }

    /**
     * Allows to read in all the user's friend list from server. Does not change the
     * model, just returns the result.
     */
    public void getFriendList(FriendListReceiver onSuccess, Runnable onFailure) {
        logger.info("Retrieving friend list...");

        // userId is read on the caller's thread at call time, so a profile user must exist before
        // calling.
        String userId = getModel().getSettings().getProfileUser().getId();
        
        // Every retried call follows this pattern: execute sends the request with next as its
        // failure callback. Each server failure therefore starts the next attempt through retry,
        // until the attempts run out and onFailure runs.
        RetryCommand retryCommand = new RetryCommand() {
            @Override
            public void execute(Runnable next) {
                userListCommunicator.getFriendList(
                        userId, 
                        onSuccess,
                        next);
            }
        };
        
        // retry starts at attempt 1, which is made right away without sleeping.
        Runnable retryTask = () -> retry(1, retryCommand, onFailure);

        networkExecutor.execute(retryTask);
    }
    
    /**
     * Invites another user for a quiz.
     */
    public void inviteUserForQuiz(OnlineGameUser opponent, Runnable onSuccess, Runnable onFailure) {
        logger.info("Inviting user for quiz...");

        String userId = getModel().getSettings().getProfileUser().getId();
        
        RetryCommand retryCommand = new RetryCommand() {
            @Override
            public void execute(Runnable next) {
                quizCommunicator.inviteUserForQuiz(
                        userId, 
                        opponent.getId(),
                        onSuccess,
                        next);
            }
        };
        
        Runnable retryTask = () -> retry(1, retryCommand, onFailure);

        networkExecutor.execute(retryTask);
    }
    
    public void removeFriend(OnlineGameUser friend, Runnable onSuccess, Runnable onFailure) {
        logger.info("Removing friend...");

        OnlineGameUser profileUser = getModel().getSettings().getProfileUser();
        
        RetryCommand retryCommand = new RetryCommand() {
            @Override
            public void execute(Runnable next) {
                profileCommunicator.removeFriend(profileUser, friend,
                        onSuccess,
                        next);
            }
        };
        
        Runnable retryTask = () -> retry(1, retryCommand, onFailure);

        networkExecutor.execute(retryTask);
    }
    
    public void acceptInvitation(OnlineGameQuiz quiz, Runnable onSuccess, Runnable onFailure) {
        logger.info("Accepting invitation...");
        
        String userId = model.getSettings().getProfileUser().getId();
        // The invitation is answered by its last notification id, which setQuizStatus keeps up to
        // date from incoming notifications.
        String notificationId = quiz.getLastNotificationId();
        
        RetryCommand retryCommand = new RetryCommand() {
            @Override
            public void execute(Runnable next) {
                quizCommunicator.acceptQuizInvitation(userId, notificationId,
                        onSuccess,
                        next);
            }
        };
        
        Runnable retryTask = () -> retry(1, retryCommand, onFailure);

        networkExecutor.execute(retryTask);
    }
    
    public void rejectInvitation(OnlineGameQuiz quiz, Runnable onSuccess, Runnable onFailure) {
        logger.info("Rejecting invitation...");
        
        String userId = model.getSettings().getProfileUser().getId();
        String notificationId = quiz.getLastNotificationId();
        
        // On success the quiz is removed from the model before the caller's onSuccess runs, so
        // callers already see it gone.
        Runnable onSuccessWithWorkaround = () -> {
            // remove the rejected quiz from the model manually
            model.removeQuiz(quiz);
            
            onSuccess.run();
        };
        
        RetryCommand retryCommand = new RetryCommand() {
            @Override
            public void execute(Runnable next) {
                quizCommunicator.rejectQuizInvitation(userId, notificationId,
                        onSuccessWithWorkaround,
                        next);
            }
        };
        
        Runnable retryTask = () -> retry(1, retryCommand, onFailure);

        networkExecutor.execute(retryTask);
    }
    
    public void startQuiz(OnlineGameQuiz quiz, Runnable onSuccess, Runnable onFailure) {
        logger.info("Starting quiz...");
        
        String userId = model.getSettings().getProfileUser().getId();
        
        RetryCommand retryCommand = new RetryCommand() {
            @Override
            public void execute(Runnable next) {
                quizCommunicator.startQuiz(userId, quiz.getId(),
                        onSuccess,
                        next);
            }
        };
        
        Runnable retryTask = () -> retry(1, retryCommand, onFailure);

        networkExecutor.execute(retryTask);
    }
    
    /**
     * Load list of available topics for a quiz.
     */
    public void loadTopics(OnlineGameQuiz quiz, OnlineGameQuizCommunicator.TopicsReceiver onSuccess, Runnable onFailure) {
        logger.info("Retrieving topics...");
        
        String userId = model.getSettings().getProfileUser().getId();
        
        RetryCommand retryCommand = new RetryCommand() {
            @Override
            public void execute(Runnable next) {
                quizCommunicator.getTopics(quiz.getId(), userId,
                        onSuccess,
                        next);
            }
        };
        
        Runnable retryTask = () -> retry(1, retryCommand, onFailure);

        networkExecutor.execute(retryTask);
    }
    
    public void submitTopicLoadQuestions(OnlineGameQuiz quiz, OnlineGameTopic topic,
            OnlineGameQuizCommunicator.TopicWithQuestionsReceiver receiver, Runnable onFailure) {
        logger.info("Submiting topic and retrieving questions...");
        
        String userId = model.getSettings().getProfileUser().getId();

        // Unlike the other quiz calls, this request is made directly on the caller's thread,
        // without networkExecutor and without retry. onFailure is passed straight to the
        // communicator.
        quizCommunicator.submitTopicGetQuestions(userId, quiz.getId(), topic.getTopicId(), receiver,
                onFailure);
    }
    
    /**
     * Load questions for a quiz.
     */
    public void loadQuestions(OnlineGameQuiz quiz, OnlineGameQuizCommunicator.TopicWithQuestionsReceiver onSuccess,
            Runnable onFailure) {
        logger.info("Retrieving questions...");
        
        String userId = model.getSettings().getProfileUser().getId();
        
        RetryCommand retryCommand = new RetryCommand() {
            @Override
            public void execute(Runnable next) {
                quizCommunicator.getQuestions(userId, quiz.getId(),
                        onSuccess,
                        next);
            }
        };        
        Runnable retryTask = () -> retry(1, retryCommand, onFailure);

        networkExecutor.execute(retryTask);
    }
    
    public void submitRound(
            String quizId, int roundNumber, String timeTaken, String rightQuestions, String wrongQuestions,
            OnlineGameQuestionResult[] results, Runnable onSuccess, Runnable onFailure) {
        logger.info("Submiting round...");
        
        String userId = model.getSettings().getProfileUser().getId();
        
        // The round's figures are passed on as given, as strings; only the user id comes from the
        // model.
        OnlineGameRoundScore roundScore = new OnlineGameRoundScore(
                userId, quizId, roundNumber, 
                timeTaken, rightQuestions, wrongQuestions, results);
        
        RetryCommand retryCommand = new RetryCommand() {
            @Override
            public void execute(Runnable next) {
                quizCommunicator.submitRoundScore(roundScore, onSuccess, next);
            }
        };
        
        Runnable retryTask = () -> retry(1, retryCommand, onFailure);

        networkExecutor.execute(retryTask);
    }
    
    public void loadQuizResults(OnlineGameQuiz quiz, Runnable onSuccess, Runnable onFailure) {
        logger.info("Retrieving quiz results...");
        
        String userId = model.getSettings().getProfileUser().getId();
        
        OnlineGameQuizCommunicator.ResultsReceiver receiveResults = new OnlineGameQuizCommunicator.ResultsReceiver() {
            @Override
            public void run(OnlineGameResults results) {
                // The results are attached to the quiz object the caller passed in before
                // onSuccess runs.
                quiz.setResults(results);

                onSuccess.run();
            }
        };
        
        RetryCommand retryCommand = new RetryCommand() {
            @Override
            public void execute(Runnable next) {
                quizCommunicator.getQuizResults(userId, quiz.getId(), receiveResults, next);
            }
        };
        
        Runnable retryTask = () -> retry(1, retryCommand, onFailure);

        networkExecutor.execute(retryTask);
    }

    /**
     * Retries a command up to two times, with a delay of 5 seconds between retries.
     */
    private void retry(int attempt, RetryCommand command, Runnable onFailure) {
        // Attempts count from 1. Attempts 2 and 3 first sleep RETRY_DELAY seconds on whichever
        // thread called next, and attempt 4 only calls onFailure. Trace: attempt 1 fails, retry(2)
        // sleeps 5 s and fails, retry(3) sleeps 5 s and fails, retry(4) calls onFailure, giving
        // about 10 s of waiting plus request times.
        if (attempt > 3) { // 1 initial attempt + 2 retries
            onFailure.run();
            return;
        }
        
        // The command hands nextAttempt to the communicator as its failure callback, so the
        // recursion continues only when a request fails.
        Runnable nextAttempt = () -> retry(attempt + 1, command, onFailure);
        
        if (attempt > 1) { // sleep for RETRY_DELAY seconds on each retry (but not the 1st attempt)
            try {
                TimeUnit.SECONDS.sleep(RETRY_DELAY);
            } catch (InterruptedException e) {
                return;
            }
        }
    
        command.execute(nextAttempt);
    }

    private void checkForNotifications(NotificationsReceiver receiver, Runnable onFailure) {
        logger.debug("Checking for new notifications!");

        // The id is read when the timer task runs. The request itself is queued on
        // networkExecutor, so it waits behind any pending user requests.
        String id = model.getSettings().getProfileUser().getId();

        Runnable checkTask = () -> {
            notificationCommunicator.getNotifications(id, receiver, onFailure);
        };

        networkExecutor.execute(checkTask);
    }
    
    protected void scheduleReloginAfterConnectionFailure() {
        logger.warn("Scheduling login in 5 minutes...");
        
        // Schedules one LoginAfterFailureTask 300000 ms ahead on the notification timer and stores
        // it so that login can cancel it. A failed re-login calls this method again, giving one
        // attempt every five minutes.
        setLoginAfterFailureTask(new LoginAfterFailureTask(this));
        notificationsTimer.schedule(getLoginAfterFailureTask(), 300000); // delay in ms => 300 sec => 5 min
    }
    
    protected LoginAfterFailureTask getLoginAfterFailureTask() {
        return loginAfterFailureTask;
    }

    protected void setLoginAfterFailureTask(LoginAfterFailureTask loginAfterFailureTask) {
        this.loginAfterFailureTask = loginAfterFailureTask;
    }

    /**
     * Adapt model to notifications received from server.
     */
    protected void processNotifications(
            List<OnlineGameNotification> currentNotifications,
            List<OnlineGameNotification> recentNotifications) {

        // Current notifications are handled before recent ones, each list in its own order.
        List<OnlineGameNotification> allNotifications = new ArrayList<OnlineGameNotification>();
        allNotifications.addAll(currentNotifications);
        allNotifications.addAll(recentNotifications);

        for (OnlineGameNotification notification : allNotifications) {
            logger.debug("Processing notification: " + notification.toString());

            // Prevent type from appearing again:

            markNotificationRead(notification);

            // The mark-read request for each notification starts before its type is handled, so it
            // is sent even if handling stops further down.
            OnlineGameNotification.NotificationType type = notification.getType();

            switch (type) {
            // An invitation creates a quiz only if no current quiz has its challenge id, so the
            // same invitation seen in both lists or in two polls yields one quiz.
            case QUIZ_INVITATION:
            case QUIZ_INVITATION_SENT:
                // if quiz already exists for notification: do not create new one:
                if (model.getCurrentQuiz(notification.getQuizChallengeId()) == null) {
                    model.addNewQuiz(notification);
                }
                break;
            // Status-type notifications update an existing quiz, found among current or finished
            // quizzes, through setQuizStatus.
            case QUIZ_ACCEPTED:
            case QUIZ_REJECTED:
            case QUIZ_CHALLENGE_PENDING:
            case SELECT_TOPIC:
            case QUIZ_CHALLENGE_STARTED:
            case QUIZ_CHALLENGE_ROUND_PLAYING:
            case QUIZ_CHALLENGE_ROUND_WAITING:
            case QUIZ_CHALLENGE_WON:
            case QUIZ_CHALLENGE_LOSE:
            case QUIZ_CHALLENGE_DRAW:
            case FINISHED:
                setQuizStatus(notification);
                break;
            case CHALLENGE_INVITATION:
            case CHALLENGE_REJECTED:
            case CHALLENGE_ACCEPTED:
            case CHALLENGE_INVITATION_SENT:
                // Returning here ends the whole loop, so notifications later in the list are
                // neither marked read nor applied in this call.
                logger.error("Type of notification not applicable! (Type: " + type);
                // should be impossible
                return;
            default:
                break;
            }
        }
    }

    /**
     * Each call starts its own thread and pauses 200 ms before marking the notification read, so
     * neither the caller nor networkExecutor waits. The outcome is only logged.
     */
    private void markNotificationRead(final OnlineGameNotification notification) {
        Runnable markReadTask = () -> {
            
            // Short delay before marking as read:
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                logger.error("Thread for marking notification read was unexpectedly interrupted!", e);
            }
            
            // An interrupted pause is only logged; the profile id is read and the request is still
            // sent.
            String id = model.getSettings().getProfileUser().getId();

            Runnable logSuccess = () -> logger.debug("Marked as read: " + notification.toString());
            Runnable logFailure = () -> logger
                    .error("Failure marking as read: " + notification.toString());

            notificationCommunicator.updateQuizNotificationStatus(id, notification.getNotificationId(), logSuccess, logFailure);
        };

        (new Thread(markReadTask)).start();
    }
    
    private void setQuizStatus(OnlineGameNotification notification) {
        // Looks the quiz up first among current quizzes, then among finished ones. If neither has
        // it, a new quiz is created from the notification. Otherwise its status becomes the
        // notification type and its last notification id is updated; accept and reject send that
        // id.
        String quizChallengeId = notification.getQuizChallengeId();

        // check if this quiz challenge is tracked:
        OnlineGameQuiz currentQuiz = model.getCurrentQuiz(quizChallengeId);
        
        if (currentQuiz == null) {
            currentQuiz = model.getFinishedQuiz(quizChallengeId);
        }
        
        if (currentQuiz == null) {
            // should not happen!
            
            logger.warn("Tried to set status for non-existant quiz. "
                    + "Creating a new one! (notification: " + notification + ")");
            
            model.addNewQuiz(notification);
        } else {
            currentQuiz.setStatus(notification.getType());
            currentQuiz.setLastNotificationId(notification.getNotificationId());

            // updateQuiz hands the changed quiz back to the model after its fields are set.
            model.updateQuiz(currentQuiz);
        }
    }

    public List<OnlineGameQuiz> getCurrentQuizzes() {
        return model.getCurrentQuizzes();
    }

    public List<OnlineGameQuiz> getFinishedQuizzes() {
        return model.getFinishedQuizzes();
    }
    
    public void addStatusChangedListener(OnlineStatusChangedListener listener) {
        // The contains check keeps a listener from being registered twice, so each listener gets
        // one callback per change.
        if (!statusChangedListeners.contains(listener)) {
            statusChangedListeners.add(listener);
        }
    }
    
    public void removeStatusChangedListener(OnlineStatusChangedListener listener) {
        statusChangedListeners.remove(listener);
    }
    
    private void notifyStatusChangedListeners(
            OnlineGameModel.OnlineGameStatus previousStatus, OnlineGameModel.OnlineGameStatus newStatus) {
        
        if (statusChangedListeners == null) {
            logger.warn("statusChangedListeners is null!");
            return;
        }
        
        // Listeners run on whichever thread runs the success callback that reported the change.
        for (OnlineStatusChangedListener listener : statusChangedListeners) {
            listener.onStatusChanged(previousStatus, newStatus);
        }
    }
    
    /**
     * Timer task for the five-minute re-login. It clears the pending-task field and then calls
     * login. A failed login schedules another such task, so attempts repeat until one succeeds or
     * a manual login cancels the pending one.
     */
    private class LoginAfterFailureTask extends TimerTask {
        
        private final OnlineGameMain onlineGameMain;

        public LoginAfterFailureTask(OnlineGameMain onlineGameMain) {
            this.onlineGameMain = onlineGameMain;
        }
        
        @Override
        public void run() {
            // Cleared first so that login, which cancels any pending task, finds none to cancel.
            onlineGameMain.setLoginAfterFailureTask(null);
            
            Runnable loginSuccess = () -> logger.info("Successfully logged in after final failure of notification check.");

            OnlineGameCommunicator.ServerFailureCallback failureCallback = new OnlineGameCommunicator.ServerFailureCallback() {
                @Override
                public void run(String message) {
                    logger.error("Failure on logging in. Message: " + message + ")");
                    
                    onlineGameMain.scheduleReloginAfterConnectionFailure();
                }
            };
            
            onlineGameMain.login(loginSuccess, failureCallback);
        }
    }
    
    /**
     * One poll of the server for notifications, run on notificationsTimer. With reschedule true it
     * is a link of the repeating chain and schedules its successor after each answered check; with
     * false it is a single check from triggerNotificationCheck.
     */
    private class NotificationTimerTask extends TimerTask {
        private final Timer timer;
        private final OnlineGameMain onlineGameMain;
        private final boolean reschedule;

        public NotificationTimerTask(Timer timer, OnlineGameMain onlineGameMain, boolean reschedule) {
            this.timer = timer;
            this.onlineGameMain = onlineGameMain;
            this.reschedule = reschedule;
        }
        
        @Override
        public void run() {
            // An OFFLINE model ends the chain here: nothing is requested and no successor is
            // scheduled.
            if (onlineGameMain.getModel().getStatus() == OnlineGameModel.OnlineGameStatus.OFFLINE) {
                logger.debug("Notification check cancelled (game is offline)!");
                
                return;
            }

            NotificationsReceiver receiver = new NotificationsReceiver() {
                @Override
                public void run(
                        List<OnlineGameNotification> currentNotifications,
                        List<OnlineGameNotification> recentNotifications) {

                    // Empty answers skip processing but still reschedule below.
                    if (currentNotifications.size() > 0 || recentNotifications.size() > 0) {
                        String currentText = "";
                        for (OnlineGameNotification notification : currentNotifications) {
                            currentText += " " + notification.getType() + " (" + notification.getMessage() + ")";
                        }
                        
                        String recentText = "";
                        for (OnlineGameNotification notification : recentNotifications) {
                            recentText += " " + notification.getType() + " (" + notification.getMessage() + ")";
                        }

                        logger.debug("Current notifications:" + currentText + "; recent:" + recentText);
                        
                        onlineGameMain.processNotifications(currentNotifications, recentNotifications);
                    }
                    
                    // The successor is scheduled only after an answer arrives. For example, an
                    // answer at t = 2 s leads to the next check at t = 9 s.
                    if (reschedule) {
                        timer.schedule(
                                new NotificationTimerTask(timer, onlineGameMain, true), 
                                NOTIFICATION_CHECK_PERIOD);
                    }
                }
            };

            // Runs after the third failed check. Only a repeating chain reacts: it asks the server
            // to go OFFLINE, forces OFFLINE in the model if that also fails, and schedules the
            // five-minute re-login. A failed single check triggers nothing.
            Runnable onFailure = () -> {
                // stop only currently repeating
                if (reschedule) {
                    Runnable logoutSucceeded = () -> logger.info("Logout after final notification check failure successful.");
                    Runnable forceOffline = () -> {
                        logger.info("Logout after final notification check failure also failed. Forcing offline status...");
                        
                        onlineGameMain.getModel().setStatus(OnlineGameModel.OnlineGameStatus.OFFLINE);
                    };
                    
                    onlineGameMain.setStatus(OnlineGameModel.OnlineGameStatus.OFFLINE, logoutSucceeded, forceOffline);
                    onlineGameMain.scheduleReloginAfterConnectionFailure();
                }
            };

            RetryCommand retryCommand = new RetryCommand() {
                @Override
                public void execute(Runnable next) {
                    checkForNotifications(receiver, next);
                }
            };
            
            // retry is called directly on the timer thread, and its first attempt does not sleep.
            retry(1, retryCommand, onFailure);
        }
    }

    /**
     * Callback for status changes made by login or setStatus. logout and the forced OFFLINE after
     * a polling failure change the model without calling it.
     */
    public interface OnlineStatusChangedListener {
        /**
         * Informs listener after status changed on server.
         */
        public void onStatusChanged(OnlineGameModel.OnlineGameStatus previousStatus, OnlineGameModel.OnlineGameStatus newStatus);
    }
}
