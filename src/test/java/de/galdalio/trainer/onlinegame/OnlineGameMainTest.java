/*
 * Runs the online game client end to end against one in-process server shared by every test in the
 * class. Each test builds trainer models, makes signed-up, logged-in players through `player()`,
 * and drives their callback-based calls. `await` turns each pair of success and failure callbacks
 * into a `CompletableFuture` and blocks, so each step ends before the next one starts. State that
 * arrives through notifications is instead polled with `waitUntil` and `waitForQuiz`, usually
 * after `triggerNotificationCheck`. The server address is published in a system property before
 * any test runs, leftover players are logged out after each test, and the server stops after all
 * of them.
 */
package de.galdalio.trainer.onlinegame;

import static de.galdalio.trainer.FrameTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.TrainerTestSupport;
import de.galdalio.trainer.dialogs.onlineGame.Dashboard;
import de.galdalio.trainer.dialogs.onlineGame.ErrorPage;
import de.galdalio.trainer.dialogs.onlineGame.OnlineGameContainer;
import de.galdalio.trainer.onlinegame.OnlineGameModel.OnlineGameStatus;
import de.galdalio.trainer.onlinegame.entities.OnlineGameFriendList;
import de.galdalio.trainer.onlinegame.entities.OnlineGameNotification;
import de.galdalio.trainer.onlinegame.entities.OnlineGameNotification.NotificationType;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuestion;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuestionResult;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz.QuizStatus;
import de.galdalio.trainer.onlinegame.entities.OnlineGameTopic;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;
import de.galdalio.trainer.onlinegame.net.OnlineGameCommunicator;

import stubs.onlinegame.OnlineGameServer;

/**
 * The online game column's jobs through OnlineGameMain as TrainerModel builds it, each player with
 * its own application directory, against the stand-in server started in-process on a free port.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class OnlineGameMainTest {

	/**
	 * Created once for the whole class, so accounts and friendships made by earlier tests stay on
	 * the server for later ones.
	 */
	private static OnlineGameServer server;
	/**
	 * Counts players in creation order (1, 2, 3, ...). The number goes into each sign-up's e-mail
	 * and user name, so no account collides with one from an earlier test on the same server.
	 */
	private static final AtomicInteger playerCount = new AtomicInteger();
	/**
	 * Only `player(TrainerModel)` adds to this list, so models built directly with
	 * `TrainerTestSupport` are not logged out by `logOutPlayers`.
	 */
	private static final List<OnlineGameMain> players = new ArrayList<>();

	@BeforeAll
	static void startServer() throws Exception {
		server = new OnlineGameServer(OnlineGameServer.readTopics(Path.of("stubs/onlinegame/topics.json")));
		// The port that `start` returns is the only way the clients learn where the server
		// listens; it is used in the next line.
		int port = server.start(0);
		// Set before any test builds a `TrainerModel`, so every client created in this class
		// targets this server.
		System.setProperty("trainer.onlineGameServer", "http://127.0.0.1:" + port + "/v1");
	}

	/** Logs out the players a test left logged in, as TrainerMain does on exit. */
	@AfterEach
	void logOutPlayers() throws Exception {
		// Players that a test already logged out are skipped, so each player is logged out at most
		// once here.
		for (OnlineGameMain player : players)
			if (player.isLoggedIn())
				logout(player);
		// Emptied so the next test starts with no players of its own.
		players.clear();
	}

	@AfterAll
	static void stopServer() {
		// Runs after every test, so the sessions made by all players end together with the server.
		server.stop();
		System.clearProperty("trainer.onlineGameServer");
	}

	// --- the jobs ---

	@Test
	void signUpReRegisterAndLogInAutomaticallyOnTheNextStart() throws Exception {
		TrainerModel trainer = TrainerTestSupport.newModel();
		OnlineGameMain game = trainer.getOnlineGame();
		OnlineGameSettings settings = game.getModel().getSettings();

		// Success completes the future with null and failure completes it with the server's
		// message. `await` therefore returns the message, and a wrongly accepted sign-up shows up
		// as a null mismatch.
		String failure = await(f -> game.signup("", "", "pw-0123456789", null, null, () -> f.complete(null), f::complete));
		assertEquals("Bitte geben Sie E-Mail-Adresse und Benutzernamen an.", failure);
		assertNull(settings.getLogin());

		// signed up, the "not activated" page offers "Neu registrieren", which drops the stored login
		int number = playerCount.incrementAndGet();
		// `fail(f)` turns any failure message into an `AssertionError`, which `await` rethrows
		// wrapped in an `ExecutionException`.
		await(f -> game.signup("erst" + number + "@example.org", "Erst" + number, "pw-0123456789", null, null, () -> f.complete(null), fail(f)));
		assertEquals("erst" + number + "@example.org", settings.getLogin());
		assertEquals("pw-0123456789", settings.getPassword());
		// A successful sign-up stores the credentials but does not log in.
		assertFalse(game.isLoggedIn());
		// The stored login and profile are cleared, so the second sign-up below starts from an
		// empty profile.
		game.resetAllData();
		assertNull(settings.getLogin());
		assertNull(settings.getProfileUser());

		await(f -> game.signup("neu" + number + "@example.org", "Neu" + number, "pw-9876543210", null, null, () -> f.complete(null), fail(f)));

		// next start: the stored login signs in by itself
		OnlineGameMain restarted = TrainerTestSupport.restart(trainer).getOnlineGame();
		// The credentials of the second sign-up survived the restart, so `login()` needs no
		// arguments.
		assertEquals("neu" + number + "@example.org", restarted.getModel().getSettings().getLogin());
		await(f -> restarted.login(() -> f.complete(null), fail(f)));
		assertTrue(restarted.isLoggedIn());
		// A fresh login reports BUSY, as asserted, rather than ONLINE.
		assertEquals(OnlineGameStatus.BUSY, restarted.getStatus());
		assertEquals("Neu" + number, name(restarted));
		logout(restarted);
	}

	@Test
	void dashboardFollowsStatusAndPolledNotifications() throws Exception {
		OnlineGameMain anna = player();
		OnlineGameMain bert = player();
		List<OnlineGameStatus> changes = new ArrayList<>();
		// Records only the new status of each change, so the list below shows the order of
		// transitions.
		anna.addStatusChangedListener((previous, now) -> changes.add(now));

		online(anna);
		// `openNames` asks the server through Bert's client, so this checks what other players see
		// of Anna, not only her local status.
		assertTrue(openNames(bert).contains(name(anna)));
		await(f -> anna.setStatus(OnlineGameStatus.BUSY, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("busy"))));
		assertEquals(OnlineGameStatus.BUSY, anna.getStatus());
		assertFalse(openNames(bert).contains(name(anna)));
		online(anna);
		// The three `setStatus` calls produce exactly three recorded changes, in call order.
		assertEquals(List.of(OnlineGameStatus.ONLINE, OnlineGameStatus.BUSY, OnlineGameStatus.ONLINE), changes);

		// no check triggered on Anna's side: the repeating check started at login finds it
		OnlineGameUser openAnna = user(bert, anna);
		await(f -> bert.inviteUserForQuiz(openAnna, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("invite"))));
		// Anna never calls `triggerNotificationCheck` in this test, so only the client's own
		// periodic check can bring the invitation.
		OnlineGameQuiz invitation = waitForQuiz(anna, QuizStatus.INVITATION);
		assertEquals(name(bert), invitation.getOpponent().getUserName());
		// An open invitation counts as a current quiz, not a finished one.
		assertTrue(anna.getFinishedQuizzes().isEmpty());
	}

	@Test
	void editProfileChangesNameMobileAndImage() throws Exception {
		OnlineGameMain anna = player();
		OnlineGameSettings settings = anna.getModel().getSettings();
		OnlineGameUser before = settings.getProfileUser();

		// An empty user name is refused. The failure message comes back through `f::complete`, as
		// in the sign-up test above.
		String failure = await(f -> anna.editProfile(before.getEmail(), "", settings.getPassword(), null,
				before.getMobile(), () -> f.complete(null), f::complete));
		assertEquals("Bitte geben Sie einen Benutzernamen an.", failure);
		// The refused edit leaves the stored profile unchanged.
		assertEquals(before.getUserName(), settings.getProfileUser().getUserName());

		Path image = Files.createTempFile("profile", ".png");
		byte[] imageBytes = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
		// The bytes are only compared below, byte for byte, with what the server serves back.
		Files.write(image, imageBytes);
		String newName = name(anna) + " Maria";
		await(f -> anna.editProfile(before.getEmail(), newName, settings.getPassword(), image, "0170 1234567",
				() -> f.complete(null), fail(f)));

		OnlineGameUser after = settings.getProfileUser();
		assertEquals(newName, after.getUserName());
		assertEquals("0170 1234567", after.getMobile());
		// The profile image URL stored after the edit is fetched directly, proving that the upload
		// reached the server unchanged.
		try (InputStream served = new URL(after.getProfileImage()).openStream()) {
			assertArrayEquals(imageBytes, served.readAllBytes());
		}
		// the password kept in the settings still logs in
		await(f -> anna.login(() -> f.complete(null), fail(f)));
	}

	@Test
	void aRefusedProfileEditShowsItsErrorOverTheDashboard() throws Exception {
		OnlineGameMain anna = player();
		String email = anna.getModel().getSettings().getProfileUser().getEmail();
		try {
			// `Platform.startup` throws `IllegalStateException` when the toolkit already runs in
			// this JVM, so this works whether or not another test started it first.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// the column as it opens with a stored login: it logs in and shows the dashboard
		OnlineGameContainer column = onFx(() -> new OnlineGameContainer(anna, null, null));
		// `topChild` reads the scene graph, so each poll hops onto the JavaFX thread through
		// `onFx`.
		waitUntil(() -> onFx(() -> topChild(column) instanceof Dashboard));

		// the name emptied and "Aktualisieren" pressed; the JavaFX thread is still busy when the refusal arrives
		onFx(() -> {
			// Both calls run inside one JavaFX task, so the network thread's answer can only be
			// handled after this task returns. The ordering described in the comment above is
			// forced this way.
			column.editProfile(email, "");
			awaitNetworkThread(anna);
			return null;
		});
		// The error page must lie over the dashboard, with the dashboard still first among the
		// children, and must not replace it.
		waitUntil(() -> onFx(() -> topChild(column) instanceof ErrorPage && column.getChildren().get(0) instanceof Dashboard));
	}

	@Test
	void friendsAndOpenUsersAreListedAndAFriendIsRemoved() throws Exception {
		OnlineGameMain anna = player();
		OnlineGameMain bert = player();
		online(bert);

		OnlineGameFriendList list = friendList(anna);
		// A new player starts with no friends.
		assertEquals(0, list.getNormal().length);
		// `findFirst().get()` throws if Bert is not listed, which is why Bert was set ONLINE
		// first.
		OnlineGameUser openBert = Arrays.stream(list.getOpen()).filter(u -> u.getUserName().equals(name(bert))).findFirst().get();
		assertTrue(openBert.isOpen());
		assertFalse(openBert.isFriend());

		// an accepted invitation makes friends
		await(f -> anna.inviteUserForQuiz(openBert, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("invite"))));
		// Fetches Bert's notifications at once, so the invitation does not wait for the periodic
		// check.
		bert.triggerNotificationCheck();
		OnlineGameQuiz invitation = waitForQuiz(bert, QuizStatus.INVITATION);
		await(f -> bert.acceptInvitation(invitation, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("accept"))));
		// Accepting the invitation alone made Bert Anna's first and only friend.
		OnlineGameUser friend = friendList(anna).getNormal()[0];
		assertEquals(name(bert), friend.getUserName());
		assertTrue(friend.isFriend());

		await(f -> anna.removeFriend(friend, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("remove"))));
		// Removing the friend is checked on both sides, so the friendship is gone on the server
		// and not only in Anna's list.
		assertEquals(0, friendList(anna).getNormal().length);
		assertEquals(0, friendList(bert).getNormal().length);
	}

	@Test
	void wholeGameFromRejectedAndAcceptedInvitationToTheResult() throws Exception {
		OnlineGameMain anna = player();
		OnlineGameMain bert = player();
		online(bert);

		// once rejected: Bert's client drops it, Anna's ends as REJECTED among the finished games
		invite(anna, bert);
		OnlineGameQuiz rejected = waitForQuiz(bert, QuizStatus.INVITATION);
		// a moment, as a player takes one: the client marks a notification read 200 ms after taking it
		Thread.sleep(500);
		await(f -> bert.rejectInvitation(rejected, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("reject"))));
		// The rejected invitation leaves Bert's current list at once, without a notification
		// check.
		assertTrue(bert.getCurrentQuizzes().isEmpty());
		anna.triggerNotificationCheck();
		// Anna's copy moves from the current to the finished list only after her client reads the
		// rejection.
		waitUntil(() -> anna.getFinishedQuizzes().size() == 1 && anna.getCurrentQuizzes().isEmpty());
		assertEquals(QuizStatus.REJECTED, anna.getFinishedQuizzes().get(0).getStatus());

		invite(anna, bert);
		OnlineGameQuiz bertsQuiz = waitForQuiz(bert, QuizStatus.INVITATION);
		await(f -> bert.acceptInvitation(bertsQuiz, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("accept"))));
		bert.triggerNotificationCheck();
		anna.triggerNotificationCheck();
		waitForQuiz(bert, QuizStatus.ACCEPTED);
		// After Bert accepts, the two clients see different statuses of the same game: ACCEPTED
		// for the invitee, PENDING for the inviter.
		OnlineGameQuiz annasQuiz = waitForQuiz(anna, QuizStatus.PENDING);
		await(f -> bert.startQuiz(bertsQuiz, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("start"))));
		bert.triggerNotificationCheck();
		waitForQuiz(bert, QuizStatus.SELECT_TOPIC);

		// four rounds; the invitee picks the topics of the odd rounds, the inviter those of the even ones
		Map<OnlineGameMain, OnlineGameQuiz> quizzes = Map.of(anna, annasQuiz, bert, bertsQuiz);
		// Bert was invited, so Bert picks the topic of round 1. The two variables swap at the end
		// of each round.
		OnlineGameMain selector = bert;
		OnlineGameMain other = anna;
		for (int round = 1; round <= 4; round++) {
			OnlineGameQuiz selectorsQuiz = waitForQuiz(selector, QuizStatus.SELECT_TOPIC);
			List<OnlineGameTopic> topics = loadTopics(selector, selectorsQuiz);
			assertEquals(3, topics.size());
			// `round % 3` picks topic index 1, 2, 0, 1 for rounds 1 to 4, so the chosen topic is
			// not always the first one offered.
			OnlineGameTopic questions = selectTopic(selector, selectorsQuiz, topics.get(round % 3));
			assertEquals(round, questions.getRoundNo());
			assertEquals(topics.get(round % 3).getName(), questions.getName());
			// Anna answers every question right and Bert every one wrong, whichever of them picks,
			// which fixes the result checked after the loop.
			playRound(selector, selectorsQuiz, questions, selector == anna);

			OnlineGameMain player = other;
			player.triggerNotificationCheck();
			OnlineGameQuiz othersQuiz = waitForQuiz(player, QuizStatus.ROUND_PLAYING);
			// Both clients hold the same server quiz id, even though each has its own
			// `OnlineGameQuiz` object.
			assertEquals(quizzes.get(player).getId(), othersQuiz.getId());
			OnlineGameTopic sameQuestions = await(f -> player.loadQuestions(othersQuiz, f::complete, () -> f.completeExceptionally(new AssertionError("questions"))));
			// The second player loads the questions the selector got, rather than drawing new
			// ones.
			assertEquals(ids(questions), ids(sameQuestions));
			playRound(player, othersQuiz, sameQuestions, player == anna);

			// The selector refreshes after the second player has answered. The one who answered
			// second then picks the next round, so the picker alternates Bert, Anna, Bert, Anna.
			selector.triggerNotificationCheck();
			other = selector;
			selector = player;
		}

		anna.triggerNotificationCheck();
		bert.triggerNotificationCheck();
		// Polls the two quiz objects captured before the loop; a notification check updates these
		// objects in place.
		waitUntil(() -> annasQuiz.getStatus() == QuizStatus.WON && bertsQuiz.getStatus() == QuizStatus.LOST);
		assertTrue(anna.getFinishedQuizzes().contains(annasQuiz) && !anna.getCurrentQuizzes().contains(annasQuiz));
		assertTrue(bert.getFinishedQuizzes().contains(bertsQuiz) && bert.getCurrentQuizzes().isEmpty());

		await(f -> bert.loadQuizResults(bertsQuiz, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("results"))));
		// The results name Anna's profile id as the winner.
		assertEquals(anna.getModel().getSettings().getProfileUser().getId(), bertsQuiz.getResults().getWinnerId());
		assertEquals(4, bertsQuiz.getResults().getRounds().length);
		for (var round : bertsQuiz.getResults().getRounds()) {
			for (var player : round.getPlayers()) {
				boolean isAnna = player.getUserName().equals(name(anna));
				// The right-answer count arrives as a string: "6" for Anna, who answered all six
				// questions of each round right, and "0" for Bert.
				assertEquals(isAnna ? "6" : "0", player.getRightQuestions());
				assertEquals(6, player.getQuestions().length);
			}
		}
	}

	@Test
	void deleteProfileAfterARestartResetsEverythingAndLogoutKeepsTheProfile() throws Exception {
		// chosen before any sign-up: the failure is reported
		OnlineGameMain neverSignedUp = TrainerTestSupport.newModel().getOnlineGame();
		// Success is the wrong outcome here and completes exceptionally. The failure message is
		// returned instead.
		String failure = await(f -> neverSignedUp.deleteProfile(() -> f.completeExceptionally(new AssertionError("deleted")), f::complete));
		assertEquals("Konnte Status nicht auf \"OFFLINE\" setzen. ", failure);

		OnlineGameMain bert = player();
		TrainerModel annasTrainer = TrainerTestSupport.newModel();
		// Anna's trainer model is kept so that it can be restarted after the logout below.
		OnlineGameMain annaBeforeExit = player(annasTrainer);
		online(annaBeforeExit);
		invite(bert, annaBeforeExit);
		waitForQuiz(annaBeforeExit, QuizStatus.INVITATION);
		String annasName = name(annaBeforeExit);
		// Anna leaves with an open invitation stored, which the deletion must then drop.
		logout(annaBeforeExit);

		// the next start, the column not opened: the stored, logged-out session is renewed
		OnlineGameMain anna = TrainerTestSupport.restart(annasTrainer).getOnlineGame();
		// The restarted client was never asked to log in before `deleteProfile`.
		await(f -> anna.deleteProfile(() -> f.complete(null), fail(f)));
		assertEquals(OnlineGameStatus.OFFLINE, anna.getStatus());
		assertNull(anna.getModel().getSettings().getLogin());
		assertNull(anna.getModel().getSettings().getProfileUser());
		assertTrue(anna.getCurrentQuizzes().isEmpty());
		// Once deleted, Anna is no longer offered to other players.
		assertFalse(openNames(bert).contains(annasName));

		// what TrainerMain does on exit
		OnlineGameUser profile = bert.getModel().getSettings().getProfileUser();
		logout(bert);
		assertFalse(bert.isLoggedIn());
		assertEquals(OnlineGameStatus.OFFLINE, bert.getStatus());
		// Logging out keeps the stored profile, with the same id as before, unlike deletion and
		// `resetAllData`.
		assertEquals(profile.getId(), bert.getModel().getSettings().getProfileUser().getId());
	}

	@Test
	void requestsLeaveNoConnectionOpen() throws Exception {
		OnlineGameMain anna = player();
		// Counts the entries in `/proc/self/fd`, the process's open file descriptors, before the
		// requests.
		long before = openFiles();
		// Ten rounds send twenty requests, a friend list and a status change each time.
		for (int i = 0; i < 10; i++) {
			friendList(anna);
			online(anna);
		}
		// Gives connections that are closing time to release their descriptors before the second
		// count.
		Thread.sleep(500);
		long opened = openFiles() - before;
		// Fewer than ten new descriptors are allowed. Keeping just one descriptor per round, ten
		// in all, already fails.
		assertTrue(opened < 10, opened + " files opened");
	}

	// --- the rules the jobs rest on ---

	@Test
	void notificationTypesGiveQuizStatusesAndFinishedQuizzesMoveToTheFinishedList() throws Exception {
		OnlineGameModel model = TrainerTestSupport.newModel().getOnlineGame().getModel();
		// Each row lists a notification type, the quiz status it must produce, and whether the
		// quiz then counts as finished.
		Object[][] expected = {
				{ NotificationType.QUIZ_INVITATION, QuizStatus.INVITATION, false },
				{ NotificationType.QUIZ_INVITATION_SENT, QuizStatus.INVITATION_SENT, false },
				{ NotificationType.QUIZ_ACCEPTED, QuizStatus.ACCEPTED, false },
				{ NotificationType.QUIZ_REJECTED, QuizStatus.REJECTED, true },
				{ NotificationType.QUIZ_CHALLENGE_PENDING, QuizStatus.PENDING, false },
				{ NotificationType.QUIZ_CHALLENGE_STARTED, QuizStatus.STARTED, false },
				{ NotificationType.SELECT_TOPIC, QuizStatus.SELECT_TOPIC, false },
				{ NotificationType.QUIZ_CHALLENGE_ROUND_PLAYING, QuizStatus.ROUND_PLAYING, false },
				{ NotificationType.QUIZ_CHALLENGE_ROUND_WAITING, QuizStatus.ROUND_WAITING, false },
				{ NotificationType.QUIZ_CHALLENGE_WON, QuizStatus.WON, true },
				{ NotificationType.QUIZ_CHALLENGE_LOSE, QuizStatus.LOST, true },
				{ NotificationType.QUIZ_CHALLENGE_DRAW, QuizStatus.DRAW, true },
				{ NotificationType.FINISHED, QuizStatus.FINISHED, true } };
		for (Object[] row : expected) {
			// The id includes the type name, so each row creates a separate quiz.
			String id = "quiz-" + row[0];
			model.addNewQuiz(notification(id, (NotificationType) row[0], "sender", "Xaver"));
			// Finished quizzes are looked up only in the finished list and running ones only in
			// the current list, so a quiz in the wrong list gives null.
			OnlineGameQuiz quiz = (boolean) row[2] ? model.getFinishedQuiz(id) : model.getCurrentQuiz(id);
			assertNotNull(quiz, id);
			assertEquals(row[1], quiz.getStatus());
			assertEquals(row[2], quiz.isFinished());
		}
		// A challenge invitation does not create a quiz; `addNewQuiz` rejects it with
		// `IllegalArgumentException`.
		assertThrows(IllegalArgumentException.class,
				() -> model.addNewQuiz(notification("challenge", NotificationType.CHALLENGE_INVITATION, "sender", "Xaver")));

		// a running game moves over when a later notification ends it, and the dashboard hears of it
		List<OnlineGameQuiz> changed = new ArrayList<>();
		model.addQuizListChangedListener(changed::add);
		OnlineGameQuiz running = model.getCurrentQuiz("quiz-" + NotificationType.QUIZ_CHALLENGE_ROUND_WAITING);
		// This overload takes a `NotificationType` and sets the status that the table above maps
		// it to.
		running.setStatus(NotificationType.QUIZ_CHALLENGE_ROUND_PLAYING);
		assertTrue(model.getCurrentQuizzes().contains(running));
		running.setStatus(NotificationType.QUIZ_CHALLENGE_LOSE);
		assertFalse(model.getCurrentQuizzes().contains(running));
		assertTrue(model.getFinishedQuizzes().contains(running));
		// Across both status changes the listener heard exactly once: the move to the finished
		// list, not the change that kept the quiz running.
		assertEquals(List.of(running), changed);
	}

	@Test
	void anExpiredSessionIsRenewedWhenTheServerAnswers412() throws Exception {
		OnlineGameMain anna = player();
		// offline, so that no notification check renews the session first
		await(f -> anna.setStatus(OnlineGameStatus.OFFLINE, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("offline"))));
		// Kept to show that the session string changes after expiry.
		String session = anna.getModel().getServerSession();

		// Every server session now looks long unused, so the next request is answered with 412.
		expireAllSessions();
		// The friend list still arrives, empty as for any new player, after the client renewed its
		// session.
		assertEquals(0, friendList(anna).getNormal().length);
		String renewed = anna.getModel().getServerSession();
		// A successful answer alone could come from the old session; the changed session string
		// proves that a renewal happened.
		assertNotEquals(session, renewed);

		expireAllSessions();
		online(anna);
		// The renewal also works for a status change, not only for the friend list.
		assertNotEquals(renewed, anna.getModel().getServerSession());
	}

	@Test
	void quizzesAndOpponentsAreKeptAcrossStarts() throws Exception {
		TrainerModel trainer = TrainerTestSupport.newModel();
		OnlineGameModel model = trainer.getOnlineGame().getModel();
		// The first two quizzes share sender `x`. The second carries a newer name for the same
		// opponent.
		model.addNewQuiz(notification("first", NotificationType.QUIZ_INVITATION, "x", "Xaver"));
		model.addNewQuiz(notification("second", NotificationType.QUIZ_CHALLENGE_STARTED, "x", "Xaver Neu"));
		model.addNewQuiz(notification("third", NotificationType.QUIZ_INVITATION_SENT, "y", "Yvonne"));
		OnlineGameQuiz second = model.getCurrentQuiz("second");
		second.setStatus(QuizStatus.WON);
		second.setLastNotificationId("n-won");
		// `updateQuiz` stores the changed status and notification id, so they survive the restart
		// below.
		model.updateQuiz(second);
		// Removing the third quiz means it must not come back after the restart.
		model.removeQuiz(model.getCurrentQuiz("third"));

		TrainerModel restartedTrainer = TrainerTestSupport.restart(trainer);
		OnlineGameModel restarted = restartedTrainer.getOnlineGame().getModel();
		// Only the unchanged invitation is still current; the won quiz was stored as finished.
		assertEquals(List.of("first"), ids(restarted.getCurrentQuizzes()));
		assertEquals(List.of("second"), ids(restarted.getFinishedQuizzes()));
		OnlineGameQuiz won = restarted.getFinishedQuiz("second");
		assertEquals(QuizStatus.WON, won.getStatus());
		assertEquals("n-won", won.getLastNotificationId());
		// A creation timestamp is set even though the test never supplied one.
		assertNotNull(won.getCreatedTimestamp());
		// one row per opponent, updated from the latest notification
		assertEquals("Xaver Neu", won.getOpponent().getUserName());
		assertEquals("Xaver Neu", restarted.getCurrentQuiz("first").getOpponent().getUserName());
		// The opponent is read back as a friend, as asserted, though the test never made anyone a
		// friend.
		assertTrue(won.getOpponent().isFriend());

		restarted.resetAllData();
		assertTrue(restarted.getCurrentQuizzes().isEmpty() && restarted.getFinishedQuizzes().isEmpty());
		// The reset is persisted: a further restart still finds both lists empty.
		OnlineGameModel afterReset = TrainerTestSupport.restart(restartedTrainer).getOnlineGame().getModel();
		assertTrue(afterReset.getCurrentQuizzes().isEmpty() && afterReset.getFinishedQuizzes().isEmpty());
	}

	@Test
	void aQuizArrivingBeforeTheListsWereReadIsListedOnce() throws Exception {
		TrainerModel trainer = TrainerTestSupport.newModel();
		trainer.getOnlineGame().getModel().addNewQuiz(notification("kept", NotificationType.QUIZ_INVITATION, "x", "Xaver"));

		// The restarted model has not yet been asked for its lists when new quizzes arrive.
		OnlineGameModel restarted = TrainerTestSupport.restart(trainer).getOnlineGame().getModel();
		restarted.addNewQuiz(notification("new", NotificationType.QUIZ_CHALLENGE_STARTED, "y", "Yvonne"));
		restarted.addNewQuiz(notification("won", NotificationType.QUIZ_CHALLENGE_WON, "y", "Yvonne"));
		// Sorted because the order within the current list is not asserted. The stored quiz "kept"
		// appears exactly once beside the new one.
		assertEquals(List.of("kept", "new"), ids(restarted.getCurrentQuizzes()).stream().sorted().toList());
		assertEquals(List.of("won"), ids(restarted.getFinishedQuizzes()));
	}

	// --- helpers ---

	/** A signed-up and logged-in player with its own application directory, as the column leaves it. */
	private static OnlineGameMain player() throws Exception {
		// Every call gets a new `TrainerModel`, so players never share stored settings.
		return player(TrainerTestSupport.newModel());
	}

	private static OnlineGameMain player(TrainerModel trainer) throws Exception {
		OnlineGameMain game = trainer.getOnlineGame();
		int number = playerCount.incrementAndGet();
		// E-mail, name and password all derive from the counter, e.g. player 7 gets user name
		// "Spieler7" and password "pw-7".
		await(f -> game.signup("spieler" + number + "@example.org", "Spieler" + number, "pw-" + number,
				null, null, () -> f.complete(null), fail(f)));
		await(f -> game.login(() -> f.complete(null), fail(f)));
		// Registered only after both sign-up and login succeeded, so a player whose setup failed
		// is never logged out in cleanup.
		players.add(game);
		return game;
	}

	private static void online(OnlineGameMain game) throws Exception {
		// Players are not listed as open to others until they are set ONLINE.
		await(f -> game.setStatus(OnlineGameStatus.ONLINE, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("online"))));
	}

	private static void logout(OnlineGameMain game) throws Exception {
		// An `AssertionError` named "logout" is raised if logging out fails, both in tests and in
		// `logOutPlayers`.
		await(f -> game.logout(() -> f.complete(null), () -> f.completeExceptionally(new AssertionError("logout"))));
	}

	private static void invite(OnlineGameMain inviter, OnlineGameMain invitee) throws Exception {
		// The invitee must already be ONLINE, otherwise `user` finds no such open user and throws.
		OnlineGameUser opponent = user(inviter, invitee);
		await(f -> inviter.inviteUserForQuiz(opponent, () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("invite"))));
		// Both sides check at once, so their quiz lists need not wait for the periodic check.
		inviter.triggerNotificationCheck();
		invitee.triggerNotificationCheck();
	}

	private static String name(OnlineGameMain game) {
		// Reads the name from the stored profile, so after a profile edit it returns the new name.
		return game.getModel().getSettings().getProfileUser().getUserName();
	}

	/** The other player as the inviting player's open-users list shows it. */
	private static OnlineGameUser user(OnlineGameMain from, OnlineGameMain other) throws Exception {
		// Matches by user name and takes the first match; `get()` throws `NoSuchElementException`
		// when the other player is not open.
		return Arrays.stream(friendList(from).getOpen()).filter(u -> u.getUserName().equals(name(other))).findFirst().get();
	}

	private static OnlineGameFriendList friendList(OnlineGameMain game) throws Exception {
		// Completes with the server's list, which has separate arrays for friends and open users.
		return await(f -> game.getFriendList(f::complete, () -> f.completeExceptionally(new AssertionError("friends"))));
	}

	private static List<String> openNames(OnlineGameMain game) throws Exception {
		// Names only, so callers can compare across clients whose `OnlineGameUser` objects differ.
		return Arrays.stream(friendList(game).getOpen()).map(OnlineGameUser::getUserName).toList();
	}

	private static List<OnlineGameTopic> loadTopics(OnlineGameMain game, OnlineGameQuiz quiz) throws Exception {
		// The `quiz` tells the server which game's topics to offer; the round test expects three.
		return await(f -> game.loadTopics(quiz, f::complete, () -> f.completeExceptionally(new AssertionError("topics"))));
	}

	/** As SelectTopic's click does it: on the calling thread. */
	private static OnlineGameTopic selectTopic(OnlineGameMain game, OnlineGameQuiz quiz, OnlineGameTopic topic) throws Exception {
		// Sending the chosen topic returns it together with the round number and the questions of
		// that round.
		return await(f -> game.submitTopicLoadQuestions(quiz, topic, f::complete, () -> f.completeExceptionally(new AssertionError("topic"))));
	}

	/** Answers every question right or every one wrong and submits the round as PlayRound does. */
	private static void playRound(OnlineGameMain game, OnlineGameQuiz quiz, OnlineGameTopic topic, boolean right) throws Exception {
		List<OnlineGameQuestionResult> results = new ArrayList<>();
		for (OnlineGameQuestion question : topic.getQuestions()) {
			// Every result gets the same correctness and an empty third argument.
			results.add(new OnlineGameQuestionResult(question.getId(), right, ""));
		}
		// E.g. six questions answered right give "6" right and "0" wrong; answered wrong they give
		// "0" and "6".
		int correct = right ? results.size() : 0;
		// The status is set by hand before submitting, as the round screen does.
		quiz.setStatus(QuizStatus.SUBMITTING_DATA);
		// Counts travel as strings, and the first value is a fixed "45000" for every round.
		await(f -> game.submitRound(quiz.getId(), topic.getRoundNo(), "45000", correct + "", (results.size() - correct) + "",
				results.toArray(new OnlineGameQuestionResult[0]), () -> f.complete(null), () -> f.completeExceptionally(new AssertionError("submit"))));
		// Refreshes at once, so the status after the round is visible to the next `waitForQuiz`.
		game.triggerNotificationCheck();
	}

	private static List<String> ids(OnlineGameTopic topic) {
		// The ids are kept in question order, so the comparison also checks that both players got
		// the same order.
		return Arrays.stream(topic.getQuestions()).map(OnlineGameQuestion::getId).toList();
	}

	private static List<String> ids(List<OnlineGameQuiz> quizzes) {
		// Ids only, since quizzes read back after a restart are new objects.
		return quizzes.stream().map(OnlineGameQuiz::getId).toList();
	}

	private static OnlineGameNotification notification(String quizId, NotificationType type, String senderId, String senderName) {
		OnlineGameNotification notification = new OnlineGameNotification();
		// Every notification gets an id derived from its quiz id, e.g. "n-first", so no two
		// quizzes share one.
		notification.setNotificationId("n-" + quizId);
		notification.setType(type);
		notification.setQuizChallengeId(quizId);
		notification.setSenderId(senderId);
		notification.setUserName(senderName);
		return notification;
	}

	private static OnlineGameQuiz waitForQuiz(OnlineGameMain game, QuizStatus status) throws Exception {
		// A one-element array lets the lambda hand its match back, since local variables captured
		// by a lambda cannot be reassigned.
		OnlineGameQuiz[] found = new OnlineGameQuiz[1];
		waitUntil(() -> {
			// Searches only the current list. A status that moves a quiz to the finished list is
			// never found here and runs into the timeout.
			found[0] = game.getCurrentQuizzes().stream().filter(q -> q.getStatus() == status).findFirst().orElse(null);
			return found[0] != null;
		});
		return found[0];
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// A 15-second deadline, checked every 50 ms, i.e. about 300 tries, well inside the class's
		// 60-second limit per test.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// Checked after the condition, so a condition that is already true passes even past
			// the deadline.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in time");
			Thread.sleep(50);
		}
	}

	/** What 30 idle minutes do to the stand-in's sessions. */
	private static void expireAllSessions() throws Exception {
		// The private `sessions` map is read by reflection, since the server offers no way to
		// expire sessions.
		Field sessionsField = OnlineGameServer.class.getDeclaredField("sessions");
		sessionsField.setAccessible(true);
		// Locks on the server object while writing to the sessions it holds.
		synchronized (server) {
			for (Object session : ((Map<?, ?>) sessionsField.get(server)).values()) {
				Field lastUsed = session.getClass().getDeclaredField("lastUsed");
				lastUsed.setAccessible(true);
				// Zero is the earliest possible last-use time, so every session counts as idle for
				// the full expiry period.
				lastUsed.setLong(session, 0);
			}
		}
	}

	private static long openFiles() throws Exception {
		// `/proc/self/fd` exists only on Linux; elsewhere `Files.list` throws and the test fails.
		try (var files = Files.list(Path.of("/proc/self/fd"))) {
			return files.count();
		}
	}

	private static Node topChild(OnlineGameContainer column) {
		// The last child is drawn on top of the others; an empty container gives null, so the
		// `instanceof` checks are simply false.
		return column.getChildren().isEmpty() ? null : column.getChildren().get(column.getChildren().size() - 1);
	}

	/** Returns once the player's network thread has done what was handed to it so far. */
	private static void awaitNetworkThread(OnlineGameMain game) throws Exception {
		// `networkExecutor` is private to `OnlineGameMain`, so it is read by reflection.
		Field executorField = OnlineGameMain.class.getDeclaredField("networkExecutor");
		executorField.setAccessible(true);
		((ExecutorService) executorField.get(game)).submit(() -> {}).get(30, TimeUnit.SECONDS);
	}

	private static <T> T await(Consumer<CompletableFuture<T>> call) throws Exception {
		// The caller's lambda hands the future to a client call whose callbacks complete it,
		// possibly on another thread.
		CompletableFuture<T> future = new CompletableFuture<>();
		call.accept(future);
		// Waits at most 30 seconds. A `TimeoutException` means no callback ran, and an
		// `ExecutionException` wraps an error that a callback set.
		return future.get(30, TimeUnit.SECONDS);
	}

	private static OnlineGameCommunicator.ServerFailureCallback fail(CompletableFuture<?> future) {
		// The server's message goes into the `AssertionError`, so a failed test shows why the
		// server refused.
		return message -> future.completeExceptionally(new AssertionError("server failure: " + message));
	}
}
