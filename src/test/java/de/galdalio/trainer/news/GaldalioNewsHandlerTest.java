/*
 * Tests news fetching against a local HTTP feed. The feed is either the NewsFeedServer stub,
 * serving Markdown files from a temporary folder, or a small server with a JSON answer built by
 * hand. The feed URL reaches the handler through the system property trainer.newsFeedUrl; each
 * test sets it once its server is running, and stopFeed clears it afterwards. Every check runs
 * checkForNews with a callback that stores the messages. The tests look at message order and type,
 * image URLs, the news action's enabled state and new-messages flag, and read states kept in the
 * database across a model restart.
 */
package de.galdalio.trainer.news;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import de.galdalio.trainer.FrameTestSupport;
import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.TrainerTestSupport;
import de.galdalio.trainer.dialogs.GaldalioNewsDialog;
import javafx.application.Platform;
import stubs.news.NewsFeedServer;

/**
 * Each test gets sixty seconds, so a network call that hangs fails the test instead of blocking
 * the run.
 */
@Timeout(60)
class GaldalioNewsHandlerTest {

	private static final String FEED_URL_PROPERTY = "trainer.newsFeedUrl";

	/**
	 * Each test gets its own folder, from which NewsFeedServer serves the entries.
	 */
	@TempDir
	Path feedFolder;

	/**
	 * The field is null when no server runs; one test sets it to null itself after stopping the
	 * feed early.
	 */
	private HttpServer server;

	@AfterEach
	void stopFeed() {
		// The property is cleared, so no later test reads a URL that points at a stopped server.
		System.clearProperty(FEED_URL_PROPERTY);
		// The null check covers a test that has already stopped its server and cleared the field.
		if (server != null)
			server.stop(0);
	}

	@Test
	void fetchesNewsShowsThemAndKeepsReadStatesAcrossStarts() throws Exception {
		// The last argument becomes the file's modification time, which later appears as the
		// message's publishedAt.
		writeEntry("neue-fragen", "title: Neue Fragen \uD83D\uDCDA", "Mehr **Fragen** im [Katalog](https://trainer.example/) \uD83C\uDF89", "2026-12-01T10:00:00Z");
		// The eventDate line in the header makes this entry an event.
		writeEntry("infoabend", "title: Infoabend\neventDate: 2027-01-21T19:00+01:00", "- Karteikasten\n- Zeitlimit", "2026-12-05T10:00:00Z");
		startFeed();

		TrainerModel model = TrainerTestSupport.newModel();
		Action newsAction = newsAction();
		GaldalioNewsHandler handler = new GaldalioNewsHandler(model, newsAction);

		GaldalioNewsMessage[] fetched = check(handler);
		assertEquals(2, fetched.length);
		// infoabend, updated on 12-05, comes before neue-fragen, updated on 12-01, so messages are
		// ordered newest first.
		assertEquals("infoabend", fetched[0].id);
		assertTrue(newsAction.isEnabled());
		// Unread messages switch the action on and set its new-messages flag.
		assertEquals(true, newsAction.getValue(GaldalioNewsHandler.NEW_MESSAGES_KEY));

		// the news dialog as TrainerFrame.showGaldalioNewsDialog builds it; closing it marks all read
		Platform.setImplicitExit(false);
		TrainerFrame frame = new TrainerFrame(null, model);
		try {
			// The dialog is built and queried on the event thread; it opens with the first message
			// selected.
			SwingUtilities.invokeAndWait(() -> {
				frame.setSize(1200, 850);
				GaldalioNewsDialog dialog = new GaldalioNewsDialog(fetched, frame);
				JList<?> list = FrameTestSupport.findAll(dialog, JList.class).get(0);
				assertEquals(2, list.getModel().getSize());
				assertEquals(0, list.getSelectedIndex());
				list.setSelectedIndex(1);
			});
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
		// The read marking is called directly, as closing the dialog would call it, and it clears
		// the new-messages flag.
		handler.markAllMessagesRead();
		assertEquals(false, newsAction.getValue(GaldalioNewsHandler.NEW_MESSAGES_KEY));

		// next start: read states come from the database; a changed entry is unread again
		setLastModified("neue-fragen", "2026-12-10T10:00:00Z");
		// restart closes the first model's database and builds a new model on the same directory,
		// so the read states must come from storage.
		TrainerModel restarted = TrainerTestSupport.restart(model);
		try {
			GaldalioNewsHandler restartedHandler = new GaldalioNewsHandler(restarted, newsAction());
			GaldalioNewsMessage[] messages = check(restartedHandler);
			assertEquals("neue-fragen", messages[0].id);
			// Read state is kept per id and publishedAt, so the new time makes neue-fragen unread
			// while infoabend stays read.
			assertFalse(restarted.getGaldalioNewsReadStates().isRead(messages[0].id, messages[0].publishedAt));
			assertTrue(restarted.getGaldalioNewsReadStates().isRead(messages[1].id, messages[1].publishedAt));

			// the feed is gone: the check still ends with the callback, no messages, action off
			server.stop(0);
			server = null;
			Action action = newsAction();
			// check still asserts that the callback ran: a failed fetch hands back an empty array,
			// not null.
			assertEquals(0, check(new GaldalioNewsHandler(restarted, action)).length);
			assertFalse(action.isEnabled());
			assertEquals(false, action.getValue(GaldalioNewsHandler.NEW_MESSAGES_KEY));
		} finally {
			restarted.getStorage().closeDb();
		}
	}

	@Test
	void readsEventsPlainEntriesAndEntriesWithoutHeaderImage() throws Exception {
		writeEntry("nachricht", "title: Nachricht", "Text", "2026-12-03T10:00:00Z");
		// A PNG named after the entry gives it a header image; the other two entries have none.
		Files.write(feedFolder.resolve("nachricht.png"), new byte[] { 1 });
		writeEntry("veranstaltung", "title: Veranstaltung\neventDate: 2027-01-21T19:00+01:00", "Text", "2026-12-02T10:00:00Z");
		// This dotted date does not parse as an ISO date and time.
		writeEntry("falsches-datum", "title: Falsches Datum\neventDate: 21.01.2027", "Text", "2026-12-01T10:00:00Z");
		startFeed();

		TrainerModel model = TrainerTestSupport.newModel();
		try {
			Action newsAction = newsAction();
			GaldalioNewsHandler handler = new GaldalioNewsHandler(model, newsAction);
			GaldalioNewsMessage[] messages = check(handler);
			assertEquals(3, messages.length);

			assertEquals("nachricht", messages[0].id);
			assertFalse(messages[0] instanceof GaldalioNewsEvent);
			// Only the end of the image URL is checked, because the host and port come from the
			// running server.
			assertTrue(messages[0].imageUrl.endsWith("/assets/nachricht.png"), messages[0].imageUrl);
			assertEquals(ZonedDateTime.parse("2026-12-03T10:00:00Z"), messages[0].publishedAt);

			GaldalioNewsEvent event = assertInstanceOf(GaldalioNewsEvent.class, messages[1]);
			// The event date keeps the +01:00 offset given in the header.
			assertEquals(ZonedDateTime.parse("2027-01-21T19:00+01:00"), event.eventDate);
			assertNull(event.imageUrl);

			// an event date that does not parse keeps the entry as a plain message
			assertEquals("falsches-datum", messages[2].id);
			assertFalse(messages[2] instanceof GaldalioNewsEvent);

			// an empty feed: no messages, the action is switched off again
			for (String id : new String[] { "nachricht", "veranstaltung", "falsches-datum" })
				Files.delete(feedFolder.resolve(id + ".md"));
			// Checked again with all files deleted, the same handler finds nothing.
			assertEquals(0, check(handler).length);
			assertFalse(newsAction.isEnabled());
			assertEquals(false, newsAction.getValue(GaldalioNewsHandler.NEW_MESSAGES_KEY));
		} finally {
			model.getStorage().closeDb();
		}
	}

	@Test
	void readsEntriesThatLinkNoHeaderImage() throws Exception {
		// as the feed answers: an entry without an image has no headerImage field, and with no
		// image at all the answer has no includes
		String withImage = "{\"sys\":{\"id\":\"mit-bild\",\"updatedAt\":\"2026-12-01T10:00:00Z\",\"contentType\":{\"sys\":{\"id\":\"nachricht\"}}},"
				+ "\"fields\":{\"title\":\"Mit Bild\",\"description\":\"Text\",\"headerImage\":{\"sys\":{\"id\":\"bild\"}}}}";
		String withoutImage = "{\"sys\":{\"id\":\"ohne-bild\",\"updatedAt\":\"2026-12-05T10:00:00Z\",\"contentType\":{\"sys\":{\"id\":\"nachricht\"}}},"
				+ "\"fields\":{\"title\":\"Ohne Bild\",\"description\":\"Text\"}}";
		// The asset is matched to the entry through its sys id bild and carries a URL that starts
		// with //, without a protocol.
		String asset = "{\"sys\":{\"id\":\"bild\"},\"fields\":{\"file\":{\"url\":\"//feed.example/bild.png\"}}}";
		// An AtomicReference lets the test change the answer between checks while the server
		// thread reads it.
		AtomicReference<String> answer = new AtomicReference<>(
				"{\"items\":[" + withImage + "," + withoutImage + "],\"includes\":{\"Asset\":[" + asset + "]}}");
		// Port 0 lets the system choose a free loopback port, which is read back when the URL is
		// built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty(FEED_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/spaces/trainer/entries");

		TrainerModel model = TrainerTestSupport.newModel();
		try {
			GaldalioNewsHandler handler = new GaldalioNewsHandler(model, newsAction());
			GaldalioNewsMessage[] messages = check(handler);
			assertEquals(2, messages.length);
			assertEquals("ohne-bild", messages[0].id);
			assertNull(messages[0].imageUrl);
			// The image is found through includes, and the URL without a protocol is given https.
			assertEquals("https://feed.example/bild.png", messages[1].imageUrl);

			// An answer with no includes at all must still give the entry without an image.
			answer.set("{\"items\":[" + withoutImage + "]}");
			messages = check(handler);
			assertEquals(1, messages.length);
			assertEquals("ohne-bild", messages[0].id);
		} finally {
			model.getStorage().closeDb();
		}
	}

	/** The news action as TrainerFrame.initActions sets it up. */
	private static Action newsAction() {
		Action action = new AbstractAction("news") {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		};
		// The action starts disabled with the flag false, so the tests see what a check switches
		// on.
		action.setEnabled(false);
		action.putValue(GaldalioNewsHandler.NEW_MESSAGES_KEY, Boolean.FALSE);
		return action;
	}

	/**
	 * The result is read right after checkForNews returns, so the test relies on the callback
	 * running before the call returns; assertNotNull fails if it never ran.
	 */
	private static GaldalioNewsMessage[] check(GaldalioNewsHandler handler) {
		AtomicReference<GaldalioNewsMessage[]> result = new AtomicReference<>();
		handler.checkForNews(result::set);
		assertNotNull(result.get());
		return result.get();
	}

	/**
	 * Port 0 picks a free port, and the URL points at the stub's entries path on that port.
	 */
	private void startFeed() throws IOException {
		server = NewsFeedServer.start(0, feedFolder);
		System.setProperty(FEED_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/spaces/trainer/entries");
	}

	private void writeEntry(String id, String header, String text, String updatedAt) throws IOException {
		// Each entry is a Markdown file with its header between two --- lines and its text after
		// them.
		Files.write(feedFolder.resolve(id + ".md"), ("---\n" + header + "\n---\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
		setLastModified(id, updatedAt);
	}

	private void setLastModified(String id, String updatedAt) throws IOException {
		// Used both when an entry is written and later, to mark an entry as changed.
		Files.setLastModifiedTime(feedFolder.resolve(id + ".md"), FileTime.from(Instant.parse(updatedAt)));
	}
}
