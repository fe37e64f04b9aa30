package de.galdalio.trainer.util.swingx;

import de.galdalio.trainer.util.TrainerTextResources;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PleaseWaitDialog extends JDialog {

	/** width and height of the dialog in pixels */
	private static final int DIALOG_WIDTH = 300;
	private static final int DIALOG_HEIGHT = 200;

	private JLabel m_messageLabel;

	private SwingWorker m_worker;

	private JProgressBar progressBar;

	private static final Logger logger = LoggerFactory.getLogger(PleaseWaitDialog.class);

	/**
	 * Convenience constructor. The 'Please wait' indicator dialog will show a generic message
	 * and will be in indeterminate progress mode.
	 * 
	 * @param owner
	 *            the owner frame of the dialog
	 */
	public PleaseWaitDialog(final JFrame owner) {
		this(owner, null, null, true);
	}

	/**
	 * 
	 * @param owner
	 * @param message
	 * @param worker
	 */
	public PleaseWaitDialog(JFrame owner, String message, final SwingWorker worker) {
		this(owner, message, worker, true);
	}

	/**
	 * 
	 * @param owner
	 * @param message
	 * @param worker
	 * @param indeterminate
	 */
	public PleaseWaitDialog(JFrame owner, String message, final SwingWorker worker, boolean indeterminate) {

		super(owner, false);

		initWindow(owner, message, indeterminate);

		if (worker != null) {
			m_worker = worker;
			initBackgroundWorker();
		}
	}

	/**
	 * Initializes SwingWorker object that will run a time-consuming task in the
	 * background. When the worker is done, it will hide the message dialog and
	 * dispose it. If the worker supports progress reports, the PleaseWaitDialog will
	 * update its progress bar accordingly.
	 */
	private void initBackgroundWorker() {
		m_worker.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue()) {
					PleaseWaitDialog.this.setVisible(false);
					PleaseWaitDialog.this.dispose();

				} else if ("progress".equals(evt.getPropertyName()) && progressBar != null) {
					if (progressBar.isIndeterminate()) {
						progressBar.setIndeterminate(false);
						progressBar.setMaximum(100);
					}
					progressBar.setValue((int) evt.getNewValue());
				}
			}
		});
	}

	/**
	 * Initializes the components that will be shown on the JDialog.
	 * 
	 * @param owner
	 * @param message
	 * @param indeterminate
	 *            specifies whether the dialog will show the progress bar in
	 *            indeterminate mode
	 */
	private void initWindow(final JFrame owner, String message, boolean indeterminate) {
		setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
		setTitle(TrainerTextResources.getString("APPLICATION_TITLE_SHORT"));

		// progressBar code
		progressBar = new JProgressBar();
		progressBar.setIndeterminate(indeterminate);
		if (!indeterminate) {
			progressBar.setMaximum(100);
		}
		progressBar.setSize(getWidth() - 40, 30);
		JPanel progressPanel = new JPanel(new GridBagLayout());
		progressPanel.add(progressBar);

		BorderLayout borderLayout = new BorderLayout();
		JPanel mainPanel = new JPanel(borderLayout);
		mainPanel.add(progressPanel, BorderLayout.CENTER);

		// label code
		String text = (message == null ? TrainerTextResources.getString("PLEASE_WAIT_DIALOG_DEFAULT_TEXT") : message);
		m_messageLabel = new JLabel(text, SwingConstants.CENTER);
		m_messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		mainPanel.add(m_messageLabel, BorderLayout.PAGE_START);

		// cancel button
		AbstractAction cancelAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		};

		JButton cancelBtn = new JButton(cancelAction);
		cancelBtn.setText(TrainerTextResources.getString("PLEASE_WAIT_DIALOG_CANCEL_BUTTON"));

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(cancelBtn);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// set cancel button as default button
		getRootPane().setDefaultButton(cancelBtn);

		// set inset
		mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		
		// add main panel to the view.
		add(mainPanel);
		setLocationRelativeTo(owner);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setUndecorated(true);
		
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {
				CursorToolkit.startWaitCursor(owner.getRootPane());
			}

			@Override
			public void windowClosed(WindowEvent e) {
				CursorToolkit.stopWaitCursor(owner.getRootPane());
			}
		});
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b && m_worker != null) {
			m_worker.execute();
		}
	}

	/**
	 * Cancels the dialog's related threaded task.
	 */
	public void cancel() {
		if (m_worker != null) {
			if (m_worker.getState() != SwingWorker.StateValue.DONE) {
				m_worker.cancel(true);
			}
		}
	}

	/**
	 * Sets the message of the dialog.
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		m_messageLabel.setText(message);
	}
}
