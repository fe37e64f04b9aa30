/*
 * Shows tutorial tips as a modal option dialog. Each call reads the next HTML file from the
 * platform's tutorial folder, wraps it with inline CSS, and shows it above a checkbox bound to the
 * showTutorialOnStartup setting. The tip files are listed and sorted once into static state shared
 * by all calls, and a static iterator steps through them in order, wrapping to the first after the
 * last. Choosing the first button queues another showRandomTip, so tips are paged one dialog at a
 * time. Any other way of closing ends the chain.
 */
package de.galdalio.trainer.tutorial;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerMain;
import de.galdalio.trainer.util.OSDetector;
import de.galdalio.trainer.util.TrainerHtmlUtil;
import de.galdalio.trainer.util.TrainerTextResources;
import de.jalmero.util.config.AbstractConfigComponent;
import de.jalmero.util.config.Config;
import de.jalmero.util.config.ConfigComponentHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TutorialHandler {
	
	/**
	 * Preferred size of the whole split pane. The tip pane gets this size minus the icon width and
	 * minus the checkbox panel height.
	 */
	private final static int DIALOG_WIDTH = 900;

	private final static int DIALOG_HEIGHT = 600;
	
	private final static int FONT_SIZE = 14;

	/**
	 * Filled and sorted on the first getNextTip and kept for the life of the class, so tip files
	 * added later are not seen.
	 */
	private static List<File> tipList = null;
	
	/**
	 * Position in tipList, shared by every dialog. It is replaced by a fresh iterator once
	 * exhausted.
	 */
	private static Iterator<File> tipListIterator = null;

	private static final Logger logger = LoggerFactory.getLogger(TutorialHandler.class);

	/**
	 * Zeigt den nächsten Tipp an.
	 */
	public static void showRandomTip(final Config settings, final Component parent) {
		// A new handler per dialog. It holds only this dialog's checkbox and is committed once the
		// dialog closes.
		ConfigComponentHandler configComponentHandler = new ConfigComponentHandler();
		JPanel showTutorialOnStartupPanel = buildShowOnStartupConfigPanel(settings, configComponentHandler);

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
		splitPane.setMinimumSize(splitPane.getPreferredSize());
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		// An empty border and a zero-size divider hide the split. It only stacks the tip above the
		// checkbox.
		splitPane.setDividerSize(0);

		// Uses the default label font family, so the HTML text matches the Swing font.
		String fontfamily = new JLabel().getFont().getFamily();
		String cssStr = ""//
				+ "body {"//
				+ "text-align:left;"//
				+ "font: "+ FONT_SIZE + "pt '" + fontfamily + "';"//
				+ "padding: 15px;"//
				+ "}"//
				+ " .hr {"//
				+ "width: 100%;"//
				+ "height: 0;"//
				+ "border-bottom: 1px solid #aaaaaa;"//
				+ "font-size: 0;"//
				+ "margin: 10px 0 20px 0;"//
				+ "}"//
				+ " h2 {"//
				+ "font-size: "+(FONT_SIZE+2)+"pt; "//
				+ "text-transform: uppercase"//
				+ "}"//
				+ " h6 {"//
				+ "  font-size: "+FONT_SIZE+"pt; "//
				+ "  font-weight: bold;"//
				+ "   text-align: left;"//
				+ "}"//
				+ " table {"//
				+ "width: 100%;"//
				+ " border: 0;"//
				+ "}"//
				+ " table td {"//
				+ "border: 0;"//
				+ "padding: 0;"//
				+ "}"//
				+ " .imgbox {"//
				+ " "
				+ " text-align: right;"
				+ "  width: 400px;"
				+ "} ";
		// getNextTip advances the shared iterator, so every dialog, including the queued
		// follow-ups, shows the next file.
		String html = TrainerHtmlUtil.wrapInHtml(getNextTip(), cssStr);
		if (GaldalioGlobals.isDevMode()) {
			logger.info(html);
		}

		// Its preferred size is set below to 900 minus the icon width, by 600 minus the checkbox
		// panel height. For example, a 64-pixel icon and a 40-pixel panel give 836 by 560.
		JScrollPane htmlMsg = TrainerHtmlUtil.createHTMLMessageScrollPane(html);
		splitPane.setTopComponent(htmlMsg);
		splitPane.setBottomComponent(showTutorialOnStartupPanel);

		String title = TrainerTextResources.getString("TUTORIAL_TITLE");
		ImageIcon icon = new ImageIcon(TrainerMain.class.getResource("/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif"));
		String buttonNext = TrainerTextResources.getString("TUTORIAL_BUTTON_NEXT");
		String buttonClose = TrainerTextResources.getString("TUTORIAL_BUTTON_CLOSE");
		Object[] options = { buttonNext, buttonClose };

		// size the new tutorial msg scroll pane
		htmlMsg.setPreferredSize(new Dimension(DIALOG_WIDTH - icon.getIconWidth(), (int) (DIALOG_HEIGHT - showTutorialOnStartupPanel.getPreferredSize().getHeight())));

		// Blocks until the dialog closes. It returns 0 for the first option (next), 1 for close,
		// and CLOSED_OPTION (-1) when the window is closed.
		int answer = JOptionPane.showOptionDialog(parent, splitPane, title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, icon, options, buttonNext);
		if (answer == 0) {
			// The next dialog is queued rather than called directly, so it is not nested in this
			// call's stack. The checkbox value below is committed whichever button was chosen.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					showRandomTip(settings, parent);
				}
			});
		}

		// store config if a change occurred
		configComponentHandler.commit();

	}

	private static String getNextTip() {
		if (tipList == null) {
			// Lists .html and .htm files non-recursively and sorts them by File's natural order,
			// which compares path names. With no files, next() below throws
			// NoSuchElementException, which the IOException handler does not catch.
			tipList = new ArrayList<File>(FileUtils.listFiles(getBaseDir(), new String[] { "html", "htm" }, false));
			Collections.sort(tipList);
			tipListIterator = tipList.iterator();
		}
		// Wraps around: with files a, b and c, the fourth call shows a again.
		if (!tipListIterator.hasNext()) {
			tipListIterator = tipList.iterator();
		}
		try {
			// Reads the file with the platform default charset, then rewrites relative image paths
			// against the base directory so the images resolve in the dialog.
			return TrainerHtmlUtil.replaceRelativePathOfImages(FileUtils.readFileToString(tipListIterator.next()), getBaseDir());
		} catch (IOException e) {
			logger.error("Fehler beim Einlesen des n\u00e4chsten Tipps!", e);
			// A fixed error page takes the tip's place, and the iterator has still advanced, so
			// the next call moves on to the following file.
			return "<html><body><h3>Fehler beim Einlesen des Tipps!</h3></body></html>";
		}
	}

	private static File getBaseDir() {
		// Resolves to tutorial/mac on macOS and to tutorial/win on every other system.
		return new File(new File(GaldalioGlobals.getResourcesDir(), "tutorial"), ((OSDetector.getOs().isMac() ? "mac" : "win")));
	}

	private static JPanel buildShowOnStartupConfigPanel(final Config config, final ConfigComponentHandler configComponentHandler) {
		// + create showOnAppStartUp checkbox
		AbstractConfigComponent showOnStartupConfigComp = new AbstractConfigComponent<JCheckBox>(new JCheckBox(), config, "showTutorialOnStartup") {

			@Override
			public String getComponentValue() {
				// The setting is stored as the text "true" or "false".
				return getComponent().isSelected() ? "true" : "false";
			}

			// Presets the checkbox from the current showTutorialOnStartup value, read through the
			// base class's config and key fields.
			protected void displayConfigValue() {
				boolean b = super.config.getBool(super.key);
				getComponent().setSelected(b);
			}
		};

		// + add showOnStartupConfigComp to configComponentHandler
		configComponentHandler.addConfigComponent(showOnStartupConfigComp);

		// Columns: a right-aligned label, a 3dlu gap, and the checkbox. Rows are left empty
		// because DefaultFormBuilder adds a row with each append.
		FormLayout layout = new FormLayout("right:pref, 3dlu, pref,", // cols
				""); // rows

		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		builder.setLeftToRight(true);

		// append showconfigcomp
		builder.append(TrainerTextResources.getString("TUTORIAL_SHOW_ON_STARTUP_LABEL"), showOnStartupConfigComp.getComponent());
		builder.nextLine();
		return builder.getPanel();
	}
}
