/*
 * Shows news messages as a list beside a JavaFX web view, and renders whichever entry is selected
 * as HTML. Selecting an entry calls setMessage, which builds HTML from the escaped title, the
 * image URL, an optional event date and the Markdown body. It then swaps emojis for local image
 * files, wraps the result in a page layout and loads it into the web view. Both the web view's
 * creation and every page load are queued with Platform.runLater, so creation always runs before
 * the first load.
 */
package de.galdalio.trainer.dialogs;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.uif_lite.component.Factory;
import com.vdurmont.emoji.EmojiParser;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.news.GaldalioNewsEvent;
import de.galdalio.trainer.news.GaldalioNewsMessage;
import de.galdalio.trainer.util.TrainerHyperlinkListener;
import de.galdalio.trainer.util.TrainerTextResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.codefx.libfx.control.webview.WebViewHyperlinkListener;
import org.codefx.libfx.control.webview.WebViews;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaldalioNewsDialog extends GaldalioDialogPanel
{
	private static final long serialVersionUID = -5947062872204462832L;

	/**
	 * Backs the JList directly, so list indices match array indices.
	 */
	private final GaldalioNewsMessage[] messages;

	/**
	 * Assigned on the JavaFX thread and only read inside runLater tasks, never on the Swing
	 * thread.
	 */
	private WebView webView;
	private JList<GaldalioNewsMessage> list;

	/**
	 * Wraps the trainer's Swing hyperlink handling so that links clicked in the web view reach the
	 * same listener.
	 */
	private WebViewHyperlinkListener hyperlinkListener;

	/**
	 * Used as the h3 font size in points and, plus 4, for the pixel size of emoji images in the title.
	 */
	private static final int HEADER_FONT_SIZE = 16;
	/**
	 * Used as the body font size in points and, plus 4, for the pixel size of emoji images in the
	 * body text.
	 */
	private static final int TEXT_FONT_SIZE = 12;

	private static final Logger logger = LoggerFactory.getLogger(GaldalioNewsDialog.class);

	public GaldalioNewsDialog(GaldalioNewsMessage[] messages, final TrainerFrame frame)
	{
		this.messages = messages;
		
		// Must be assigned before buildMessagePanel queues the task that registers it on the web
		// view.
		hyperlinkListener = WebViewHyperlinkListener.fromHyperlinkListener(
				new TrainerHyperlinkListener(frame), true);
		
		setLayout(new GridBagLayout());
		setOpaque(false);
		setBorder(Borders.DIALOG_BORDER);

		// buildSelectionPanel runs first and assigns list, which the last line of the constructor
		// needs.
		JPanel splitPanel = buildStaticHorizontalSplit(buildSelectionPanel(),
				buildMessagePanel(), 25);
		int width = 900;
		// The height follows the frame but never exceeds 630: a 1000px frame gives min(750, 1000)
		// - 120 = 630, and a 600px frame gives 480.
		int height = Math
				.min(750, frame.getHeight())
				- 120;
		splitPanel.setPreferredSize(new Dimension(width, height));
		// Equal minimum, preferred and maximum sizes keep the layout from stretching or shrinking
		// the split.
		splitPanel.setMinimumSize(splitPanel.getPreferredSize());
		splitPanel.setMaximumSize(splitPanel.getPreferredSize());

		add(splitPanel);

		// Fires the selection listener, so the first message is shown without a click.
		list.setSelectedIndex(0);
	}

	private Component buildSelectionPanel()
	{
		final GaldalioInternalFrame frame = new GaldalioInternalFrame(
				TrainerTextResources.getString("GALDALIO_NEWS_LIST"),
				new BorderLayout());

		final JPanel content = frame.getContent();
		content.setBorder(BorderFactory.createEmptyBorder());

		list = new JList<GaldalioNewsMessage>(messages);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		list.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				setMessage(list.getSelectedValue());
			}
		});

		list.setOpaque(false);

		// List rendering
		final Font font = new Font("Roboto", Font.PLAIN, 12);

		list.setCellRenderer(new DefaultListCellRenderer()
		{

			@Override
			public Component getListCellRendererComponent(JList<?> list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus)
			{
				// Emojis are stripped from titles because a plain Swing cell cannot show the image
				// replacements. Passing false for focus suppresses the focus border.
				if (value instanceof GaldalioNewsMessage)
					super.getListCellRendererComponent(
							list,
							EmojiParser
									.removeAllEmojis(((GaldalioNewsMessage) value).title),
							index, isSelected, false);
				// Only the selected row paints a background, so the transparent list and viewport
				// show through elsewhere.
				setOpaque(isSelected);
				setFont(font);
				return this;
			}

		});

		JScrollPane scrollPane = Factory.createStrippedScrollPane(list);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);

		content.add(scrollPane);

		setFocusJComponent(list);

		return frame;
	}

	private void setMessage(GaldalioNewsMessage message)
	{
		// Header:
		StringBuffer sb = new StringBuffer();

		// The title is escaped before emojis are replaced, so the inserted img tags stay
		// unescaped.
		final String header = replaceEmojisWithImages(escapeHtml(message.title),
				HEADER_FONT_SIZE);
		// Escaping keeps the URL inside the quoted src attribute; a null URL becomes an empty src.
		sb.append("<p><img width=\"100%\" src=\"" + escapeHtml(message.imageUrl) + "\" /></p>");
		
		if(message instanceof GaldalioNewsEvent){
			GaldalioNewsEvent event = (GaldalioNewsEvent) message;
			DateTimeFormatter format1 = DateTimeFormatter
					.ofPattern("dd.MM.yyyy, HH:mm");
			
			// Gives day.month.year, hour:minute followed by " Uhr".
			String formattedEventDate = event.eventDate.format(format1);
			formattedEventDate += " Uhr";
			
			sb.append("<p style=\"color: #555\">Am: " + formattedEventDate + "</p>");
		}
		
		sb.append("<h3 style=\"font-size: " + HEADER_FONT_SIZE + "pt\">"
				+ header + "</h3>");

		// Two trailing spaces make each single newline a hard line break in Markdown instead of
		// being joined into one paragraph.
		String contentString = message.markdownText.replace("\n", "  \n");

		// Create parser with default options
		Parser parser = Parser.builder().build();

		// Create HTML renderer that escapes raw HTML in the markdown
		HtmlRenderer renderer = HtmlRenderer.builder().escapeHtml(true).build();

		Node document = parser.parse(contentString);

		String renderedText = renderer.render(document);

		// Update message text with content:
		sb.append(replaceEmojisWithImages(renderedText, TEXT_FONT_SIZE));

		if(GaldalioGlobals.isDevMode())
			logger.debug(sb.toString());
		final String layoutHtml = createHtmlLayout(sb.toString());
		
		// The HTML is built on the Swing thread, but the WebView may only be touched on the JavaFX
		// thread.
		Platform.runLater(() -> webView.getEngine().loadContent(layoutHtml));
	}

	private static String escapeHtml(String text)
	{
		// A null input yields an empty string, so missing fields render as nothing.
		if (text == null)
			return "";
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private String replaceEmojisWithImages(String text, int fontSize)
	{
		logger.debug("Replacing emojis in this string: " + text);

		// Each emoji's code points become lowercase hex joined by underscores, for example U+1F44D
		// U+1F3FD becomes "1f44d_1f3fd", which is the key used to look up an image file.
		String withImages = EmojiParser.parseFromUnicode(text,
				new EmojiParser.EmojiTransformer()
				{

					public String transform(EmojiParser.UnicodeCandidate candidate)
					{
						String hexCodes = candidate
								.getEmoji()
								.getUnicode()
								.codePoints()
								.mapToObj(c -> Integer.toHexString(c)).collect(
										Collectors.joining("_"));

						return possiblyReplaceEmoji(hexCodes, fontSize);
					}
				});

		logger.debug("withImages: " + withImages);

		// Strips any Other Symbol characters left over, whether or not they are emojis, along with
		// U+FE0F variation selectors.
		return withImages.replaceAll("\\p{So}+", "").replaceAll("\ufe0f", ""); // remove any remaining emojis and \ufe0f bytes
	}

	private String possiblyReplaceEmoji(String hexCodes, int fontSize)
	{
		// Images are slightly larger than the text: 12 gives 16px and 16 gives 20px.
		final int emoji_size = fontSize + 4;

		String subst = "";

		String stripped_hex_codes = hexCodes;

		File emojiFile;

		// Drop trailing code points until a matching emoji image is found
		do
		{

			emojiFile = GaldalioGlobals.getEmojiFile(stripped_hex_codes);

			if (!emojiFile.exists())
			{

				int lastIndex = stripped_hex_codes.lastIndexOf("_");
				if (lastIndex > -1)
					stripped_hex_codes = stripped_hex_codes.substring(0,
							lastIndex);

			}

		}
		while (!emojiFile.exists()
				&& stripped_hex_codes.contains("_"));

		logger.debug("hexCodes: " + hexCodes + "; stripped_hex_codes: "
				+ stripped_hex_codes + "; file exsists: " + emojiFile.exists());

		if (emojiFile.exists())
		{
			try
			{
				// The image goes in as a data: URL: a page loaded with loadContent may not load file:
				// URLs in the JavaFX 21 WebView.
				String url = "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(emojiFile.toPath()));
				subst = "<img height=\"" + emoji_size + "\" width=\""
						+ emoji_size + "\" src=\"" + url + "\" />";
			}
			catch (IOException e)
			{
				// On failure the empty substitute is returned and the emoji simply disappears.
				logger.error("Broken URI!", e);
			}

		}

		return subst;

	}

	private Component buildMessagePanel()
	{
		GaldalioInternalFrame frame = new GaldalioInternalFrame(" ",
				new BorderLayout());

		final JPanel content = frame.getContent();
		content.setBorder(BorderFactory.createEmptyBorder());

		// The JFXPanel is created on the Swing thread, but its scene must be built on the JavaFX
		// thread, hence the runLater.
		final JFXPanel panel = new JFXPanel();
		panel.setOpaque(false);
		content.add(panel);

		Platform.runLater(() -> {
			webView = new WebView();
			// Transparent page and scene fills let the dialog's background show behind the
			// message.
			webView.setPageFill(Color.TRANSPARENT);
			
			WebViews.addHyperlinkListener(webView, hyperlinkListener,
					HyperlinkEvent.EventType.ACTIVATED);
			
			Scene scene = new Scene(webView);
			scene.setFill(Color.TRANSPARENT);
			panel.setScene(scene);
		});

		return frame;
	}

	private String createHtmlLayout(String inner)
	{
		// The UTF-8 declaration makes loadContent decode umlauts and leftover symbols correctly.
		return "<!DOCTYPE html>"
				+ "<html><head><meta charset=\"UTF-8\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"
				+ "<style>a {color: rgb(0,154,205);} "
				+ "body {background-color: transparent; "
				+ "     font-family: Roboto, Sans-serif; font-weight: normal; font-size: " + TEXT_FONT_SIZE + "pt; "
				+ "     color: #222;}" + "</style></head><body><div id=\"mydiv\">"
				+ inner + "</div></body></html>";
	}

}
