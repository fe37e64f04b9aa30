/*
 * Drives TrainerHyperlinkListener by sending ACTIVATED HyperlinkEvents on the event dispatch
 * thread, with a TrainerFrame as the source. It checks which viewer windows appear: an image or
 * audio viewer for file links, and the error image for a missing file or a failed download. An
 * http PDF link must be fetched without holding up the click. Each test disposes all viewers and
 * the frame and closes the database in finally.
 */
package de.galdalio.trainer.util;

import static de.galdalio.trainer.FrameTestSupport.flushEdt;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.shown;
import static de.galdalio.trainer.FrameTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.TrainerTestSupport;
import de.galdalio.trainer.viewer.AudioViewer;
import de.galdalio.trainer.viewer.ImageViewer;
import de.galdalio.trainer.viewer.ViewerWindow;

class TrainerHyperlinkListenerTest {

	@Test
	void sampleQuestionLinksOpenImageAndSoundAndAMissingFileTheErrorImage() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		TrainerFrame frame = onEdt(() -> new TrainerFrame(null, model));
		onEdt(() -> frame.setSize(TrainerFrame.FRAME_SIZE));
		TrainerHyperlinkListener listener = new TrainerHyperlinkListener(frame);
		try {
			// The frame's listener count is recorded first; after the second click it must be
			// exactly one higher, so the closed viewer gave up its listener and only the new one
			// added one.
			int ownerListeners = onEdt(() -> frame.getPropertyChangeListeners().length);
			// demo: relative file links are read from uploads/ in the working directory
			click(listener, frame, "file:ekg_beispiel.png");
			List<ViewerWindow> image = shown(ViewerWindow.class);
			assertEquals(1, image.size());
			assertEquals(ImageViewer.class, image.get(0).getClass());

			// the same link again closes the first viewer, which no longer listens on the frame
			click(listener, frame, "file:ekg_beispiel.png");
			// Flushing the event queue lets the first viewer finish closing before the windows are
			// counted.
			flushEdt();
			assertEquals(1, shown(ViewerWindow.class).size());
			assertEquals(ownerListeners + 1, (int) onEdt(() -> frame.getPropertyChangeListeners().length));

			click(listener, frame, "file:herztoene.mp3");
			// An mp3 link opens an AudioViewer next to the image viewer.
			assertEquals(1, shown(ViewerWindow.class).stream().filter(v -> v instanceof AudioViewer).count());

			// A missing file opens a second ImageViewer, for the error image, instead of replacing
			// the first one.
			click(listener, frame, "file:fehlt.png");
			List<ViewerWindow> images = shown(ViewerWindow.class).stream().filter(v -> v instanceof ImageViewer).collect(Collectors.toList());
			assertEquals(2, images.size());
		} finally {
			onEdt(() -> {
				shown(ViewerWindow.class).forEach(Window::dispose);
				frame.dispose();
			});
			model.getStorage().closeDb();
		}
	}

	@Test
	void aPdfLinkIsFetchedWhileTheWindowGoesOn() throws Exception {
		// requested signals that the server got the request, and answer holds the response back
		// until the test releases it.
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requested.countDown();
			try {
				// The handler waits up to 30 s for the release and then answers 404.
				answer.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// the file is not there after all
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		TrainerModel model = TrainerTestSupport.newModel();
		TrainerFrame frame = onEdt(() -> new TrainerFrame(null, model));
		TrainerHyperlinkListener listener = new TrainerHyperlinkListener(frame);
		try {
			// the click returns while the server has not answered yet
			CompletableFuture<Void> clicked = CompletableFuture.runAsync(() -> {
				try {
					click(listener, frame, "http://127.0.0.1:" + server.getAddress().getPort() + "/skript.pdf");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			assertTrue(requested.await(10, TimeUnit.SECONDS));
			// The click must return within 5 s while the server is still holding its answer, so
			// the download does not run on the event dispatch thread.
			clicked.get(5, TimeUnit.SECONDS);

			// then the failed download shows the error image
			answer.countDown();
			// Once the 404 is sent, the failed download shows an ImageViewer.
			waitForWindow(ImageViewer.class, v -> true);
		} finally {
			// Releasing again in finally frees the handler if the test failed earlier; counting
			// down a latch already at zero has no effect.
			answer.countDown();
			server.stop(0);
			onEdt(() -> {
				shown(ViewerWindow.class).forEach(Window::dispose);
				frame.dispose();
			});
			model.getStorage().closeDb();
		}
	}

	private static void click(TrainerHyperlinkListener listener, TrainerFrame frame, String link) throws Exception {
		URL url = new URL(link);
		onEdt(() -> listener.hyperlinkUpdate(new HyperlinkEvent(frame, HyperlinkEvent.EventType.ACTIVATED, url)));
	}
}
