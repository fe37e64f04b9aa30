/*
 * Shows an undecorated splash frame centred on the first screen device, with a text panel on the
 * bottom layer and a fading logo panel layered above it. Showing the frame starts the supplied
 * SwingWorker, and the frame hides and disposes itself once that worker reports its DONE state. A
 * wait cursor covers the frame from windowOpened until windowClosed, which dispose triggers.
 */
package de.galdalio.trainer.util;

import de.galdalio.trainer.TrainerMain;
import de.galdalio.trainer.util.swingx.CursorToolkit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainerLoadSplash extends JFrame {

	private JLayeredPane lpane = new JLayeredPane();

	private final FadeInPanel panelIcon;
	
	private JPanel panelLabel;

	/**
	 * One size drives the frame's preferred size, the layered pane bounds and the logo placement.
	 */
	private final Dimension SPLASH_SIZE = new Dimension(570, 410);

	private SwingWorker m_worker;

	private static final Logger logger = LoggerFactory.getLogger(TrainerLoadSplash.class);

	/**
	 * @param loadTime
	 * @param year 
	 * @param worker 
	 */
	public TrainerLoadSplash(long loadTime, String year, SwingWorker worker) {
		setUndecorated(true);

		setTitle(TrainerTextResources.getStringWithSubstitution("APPLICATION_TITLE_LONG", year));
		setIcon();
		setPreferredSize(SPLASH_SIZE);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(lpane, BorderLayout.CENTER);
		// A JLayeredPane has no layout manager by default, so every child needs explicit bounds or
		// it stays invisible.
		lpane.setBounds(0, 0, SPLASH_SIZE.width, SPLASH_SIZE.height);

		URL logoUrl = this.getClass().getResource("/de/galdalio/trainer/resources/images/logo_big.png");
		panelLabel = getLabelPanel(year);
		panelLabel.setBounds(0, 0, SPLASH_SIZE.width, SPLASH_SIZE.height);
		panelIcon = new FadeInPanel(logoUrl, loadTime);
		// The logo takes the centred half: with 570x410 it sits at (142, 102) and measures
		// 285x205.
		panelIcon.setBounds(SPLASH_SIZE.width / 4, SPLASH_SIZE.height / 4, SPLASH_SIZE.width / 2, SPLASH_SIZE.height / 2);
        // Layer 1 paints above layer 0, so the logo overlays the label panel.
        lpane.add(panelLabel, new Integer(0), 0);
        lpane.add(panelIcon, new Integer(1), 0);
        
        GraphicsDevice[] gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		Dimension size = new Dimension(gd[0].getDisplayMode().getWidth(), gd[0].getDisplayMode().getHeight());

		Rectangle bounds = gd[0].getDefaultConfiguration().getBounds();

		// Centres on the first device's display mode: a 1920x1080 display gives x = 960-285 = 675
		// and y = 540-205 = 335, plus that device's vertical offset.
		setLocation(size.width / 2 - SPLASH_SIZE.width / 2, size.height / 2 - SPLASH_SIZE.height / 2 + bounds.y);
		pack();
		
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {
				CursorToolkit.startWaitCursor(TrainerLoadSplash.this.getRootPane());
			}

			@Override
			public void windowClosed(WindowEvent e) {
				CursorToolkit.stopWaitCursor(TrainerLoadSplash.this.getRootPane());
			}
		});
		
		// Without a worker nothing closes the splash automatically; it stays until closed
		// elsewhere.
		if (worker != null) {
			m_worker = worker;
			initBackgroundWorker();
		}
	}

	private void initBackgroundWorker() {
		m_worker.addPropertyChangeListener(new PropertyChangeListener() {
						
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Reacts only when the worker reaches DONE, which also follows cancellation or an
				// exception in the task.
				if ("state".equals(event.getPropertyName()) 
						&& SwingWorker.StateValue.DONE == event.getNewValue()) {
					TrainerLoadSplash.this.setVisible(false);
					// dispose fires windowClosed, which restores the default cursor.
					TrainerLoadSplash.this.dispose();					
				}
			}
		});
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		panelIcon.setVisible(b);
		
		// The isDone check keeps a repeated show from calling execute on a worker that has already
		// finished.
		if (b && m_worker != null && !m_worker.isDone()) {
			m_worker.execute();
		}
	}

	private void setIcon() {
		URL imageUrl = TrainerMain.class.getResource("/de/galdalio/trainer/resources/images/trainer_icon.png");
		
		ImageIcon imicon = new ImageIcon(imageUrl);
		setIconImage(imicon.getImage());
	}

	/**
	 * @param year
	 * @return
	 */
	private JPanel getLabelPanel(String year) {

		String html = "<html><body style=\"margin:10px\">" + "<p style=\"font:20px bolder black;margin:0\">galdalio <i>Prüfungstrainer</i><br /><span style=\"font:16px bolder\">Heilpraktiker für Psychotherapie " + year + "</font></p>"
				+ "<p style=\"font:10px normal black;margin:0\">&copy; 2007-" + year + " Kreativität & " + "Wissen Verlag</p>" + "</body></html>";

		JLabel label = new JLabel(html);
		label.setOpaque(false);
		JPanel labelPanel = new JPanel(new BorderLayout());
		labelPanel.add(label, BorderLayout.SOUTH);
		labelPanel.setOpaque(false);

		return labelPanel;
	}
}
