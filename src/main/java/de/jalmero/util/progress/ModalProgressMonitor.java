package de.jalmero.util.progress;

import de.jalmero.util.TextResources;
import de.jalmero.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Displays a modal dialog while a process that has the
 * {@link ProgressThread} functionality is running.
 * 
 */
public class ModalProgressMonitor implements ProgressListener {

	public final static String PROGRESS_RESOURCE_BUNDLE_NAME = "de.jalmero.util.progress.resources.progress";
	public final static int DEFAULT_PROGRESS_DIALOG_DELAY_TIME = 500;
	public final static float DEFAULT_PROGRESS_DIALOG_THRESHOLD = 0.66F;

	private Component parentComponent;
	private ProgressThread progressThread;
	private JProgressBar progressBar;
	private JLabel label;
	private String title;
	private JDialog progressDialog;
	private Thread reporterThread;
	private boolean isCanceled = false;
	private JDialog blocker;
	private int delay;
	private float threshold;

	
	/**
	 * Same as {@link #ModalProgressMonitor(Component, String, ProgressThread, int, float)}
	 * with default settings.
	 * 
	 * @param parentComponent parent component
	 * @param title dialog title
	 * @param task task that is observed
	 */
	public ModalProgressMonitor(Component parentComponent, String title, ProgressThread task) {
		this(parentComponent, title, task, DEFAULT_PROGRESS_DIALOG_DELAY_TIME, DEFAULT_PROGRESS_DIALOG_THRESHOLD);
	}
	
	/**
	 * Creates a new progress dialog that is shown when, after the indicated delay time
	 * has passed, a progress event reports a progress in percent below the threshold.
	 * 
	 * @param parentComponent parent component
	 * @param title dialog title
	 * @param task task that is observed
	 * @param popupDelay time in milliseconds that must pass from the start of the observed task 
	 * 		in order to display the modal dialog
	 * @param completionThreshold 0.0 <= threshold <= 1.0; if the progress in percent is below this value
	 * 		when a progress event occurs, the monitor dialog will be shown
	 */
	public ModalProgressMonitor(Component parentComponent, String title, ProgressThread task, int popupDelay, float completionThreshold) {
		this.parentComponent = parentComponent;
		progressThread = task;
		this.title = title;
		delay = popupDelay;
		threshold = completionThreshold;
		
		blocker = new JDialog(Util.getOwnerFrame(parentComponent), true);
		blocker.setUndecorated(true);
		blocker.setBounds(0, 0, 0, 0);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (blocker != null) {
					blocker.setVisible(true);
				}
			}
		});

		final ModalProgressMonitor monitor = this;

		reporterThread = new Thread(new Runnable() {

			@Override
			public void run() {

				JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

				label = new JLabel();
				label.setAlignmentX(Component.LEFT_ALIGNMENT);

				progressBar = new JProgressBar(progressThread.getMinValue(), progressThread.getMaxValue());
				
				if (progressThread.getMinValue() == progressThread.getMaxValue()) {
					progressBar.setIndeterminate(true);
				}
				progressBar.setStringPainted(true);
				progressBar.setPreferredSize(new Dimension(300, progressBar.getPreferredSize().height));
				panel.add(label);
				panel.add(progressBar);

				JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, new String[] { TextResources.getInstance(PROGRESS_RESOURCE_BUNDLE_NAME).getString("CANCEL") });

				progressDialog = optionPane.createDialog(monitor.parentComponent, monitor.title);
				progressDialog.addComponentListener(new ComponentAdapter() {
					@Override
					public void componentHidden(@SuppressWarnings("unused") ComponentEvent e) {
						if (progressThread.isAlive() && progressThread.getLock().tryLock()) {
							try {
								isCanceled = true;
								progressThread.interrupt();
								close();
							} finally {
								progressThread.getLock().unlock();
							}
						}
					}
				});

				try {
					progressThread.join(Math.max(delay, 1));
					
				} catch (@SuppressWarnings("unused") InterruptedException e) {
					return;
					
				} finally {
					progressThread.addProgressListener(monitor);
				}
			}

		}, "ModalProgressMonitor - GUI creation thread");
		reporterThread.setPriority(Thread.NORM_PRIORITY + 1);
		reporterThread.start();

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (progressThread.isAlive()) {
						progressThread.join();
					}
				} catch (@SuppressWarnings("unused") InterruptedException e) {
				}
				close();
			}
		}, "ModalProgressDialog - thread for automatic closing").start();
	}

	
	@Override
	public void progressChange(ProgressChangeEvent e) {
		final int progressValue = e.getNewValue();

		//if we should have but haven't shown the dialog (while the task is running),
		//we show the dialog now (using the EDT)
		if (!progressDialog.isVisible() && !isCanceled()) {
			float percent = (float) (progressValue - progressThread.getMinValue()) / (progressThread.getMaxValue() - progressThread.getMinValue()); 
			if (progressThread.isAlive() && percent < threshold && progressThread.isAlive() && progressThread.getLock().tryLock()) {
				try {
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.setVisible(true);
						}
					});
					
				} finally {
					progressThread.getLock().unlock();
				}
			}
		}
		
		//update the progress dialog data (using the EDT)
		if (progressDialog.isVisible()) {
			final ProgressChangeEvent pce = e;
			
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					if (pce.getMinValue() < pce.getMaxValue()) {
						if (progressBar.isIndeterminate()) {
							progressBar.setIndeterminate(false);
						}
					} else {
						progressBar.setIndeterminate(true);		
					}
					progressBar.setMaximum(pce.getMaxValue());
					progressBar.setMinimum(pce.getMinValue());
					progressBar.setValue(progressValue);
					if (pce.getMessage() != null) {
						label.setText(pce.getMessage());
					}				
				}
			});

		}
	}

	/**
	 * Closes the dialog and deregisters the event listeners of the associated
	 * progress thread.
	 */
	public void close() {
		if (progressThread != null) {
			progressThread.removeProgressListener(this);
		}
		if (reporterThread != null) {
			reporterThread.interrupt();
		}
		//hide the dialogs on the EDT, after any show request already queued there
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.setVisible(false);
				}
				if (blocker != null) {
					blocker.setVisible(false);
				}
			}
		});
	}

	/**
	 * Returns whether the user has cancelled the progress dialog.
	 * 
	 * @return <code>true</code> if the user aborts the progress dialog,
	 * 		otherwise <code>false</code> 
	 */
	public boolean isCanceled() {
		return isCanceled;
	}
}
