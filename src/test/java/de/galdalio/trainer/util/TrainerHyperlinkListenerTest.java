package de.galdalio.trainer.util;

import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;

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
			// demo: relative file links are read from uploads/ in the working directory
			click(listener, frame, "file:ekg_beispiel.png");
			List<ViewerWindow> image = shown(ViewerWindow.class);
			assertEquals(1, image.size());
			assertEquals(ImageViewer.class, image.get(0).getClass());

			click(listener, frame, "file:herztoene.mp3");
			assertEquals(1, shown(ViewerWindow.class).stream().filter(v -> v instanceof AudioViewer).count());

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

	private static void click(TrainerHyperlinkListener listener, TrainerFrame frame, String link) throws Exception {
		URL url = new URL(link);
		onEdt(() -> listener.hyperlinkUpdate(new HyperlinkEvent(frame, HyperlinkEvent.EventType.ACTIVATED, url)));
	}
}
