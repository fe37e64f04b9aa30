/*
 * Shows an update run in a window: a read-only text log above a progress bar, with one button
 * bound to the exit action passed in. As a ProgressListener it moves the bar when an event's
 * percentage differs and appends any event message to the log. The button and the window's close
 * box both lead to the caller's exit action; the close box goes through exit(), which runs that
 * action on a separate thread after showing a wait cursor.
 */
package de.galdalio.trainer.update;

import de.galdalio.trainer.GaldalioGlobals;
import de.jalmero.util.Util;
import de.jalmero.util.progress.ProgressChangeEvent;
import de.jalmero.util.progress.ProgressListener;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterFrame extends JFrame implements ProgressListener {
    private JProgressBar progressBar;
    /**
     * 10 rows by 40 columns sets the log's preferred size, which pack() uses when sizing the
     * frame.
     */
    private JTextArea textArea = new JTextArea(10, 40);
    private Action exitAction;

    private static final Logger logger = LoggerFactory.getLogger(UpdaterFrame.class);

    public UpdaterFrame(String aTitle, Action anExitAction) {
        textArea.setEditable(false);
        textArea.setMargin(new Insets(5, 5, 5, 5));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);

        // Assigned before buildInterface(), which creates the exit button from this action.
        this.exitAction = anExitAction;

        setTitle(aTitle);
        setIcon();
        // Closing the window does not dispose it; windowClosing below routes the close to exit(),
        // so the exit action decides what happens.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            };
        });

        buildInterface();

        pack();
        Util.locateOnScreen(this);
    }

    private void buildInterface() {
        JPanel main = new JPanel(new BorderLayout());
        JPanel progressPanel = new JPanel(new BorderLayout());
        JPanel buttonsPanel = new JPanel(new GridBagLayout());

        main.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        JButton exitButton = new JButton(exitAction);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        main.add(scrollPane, "Center");
        main.add(progressPanel, "South");
        progressPanel.add(progressBar, "Center");
        progressPanel.add(buttonsPanel, "South");
        buttonsPanel.add(exitButton);

        this.getContentPane().add(main);
    }

    private void setIcon() {
        URL iconUrl = GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/trainer_icon.gif");
        // When the image resource is missing, the frame keeps its default icon.
        if (iconUrl != null) {
            Image smallIcon = new ImageIcon(iconUrl).getImage();
            setIconImage(smallIcon);
        }
    }

    public void exit() {
        // The exit action runs on a new thread, so the event thread that calls exit() is not held
        // up by it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                textArea.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                exitAction.actionPerformed(new ActionEvent(this, 0, ""));
            }
        }).start();
    }

    @Override
    public void progressChange(ProgressChangeEvent evt) {
        // Percentages are compared, not raw values, so an event with a different range but the
        // same ratio is ignored: with the bar at 50 of 100, an event of 100 of 200 gives 50% both
        // times and leaves the bar unchanged.
        double currentPercent = progressBar.getValue() * 100.0 / progressBar.getMaximum();
        double newPercent = evt.getNewValue() * 100.0 / evt.getMaxValue();
        if (currentPercent != newPercent) {
            progressBar.setMinimum(evt.getMinValue());
            progressBar.setMaximum(evt.getMaxValue());
            progressBar.setValue(evt.getNewValue());
        }
        // Messages are appended whether or not the bar moved.
        if (evt.getMessage() != null) {
            appendMessage(evt.getMessage());
        }
    }

    public void appendMessage(String message) {
        textArea.append(message);
        // Moving the caret to the end scrolls the log to the newest text.
        textArea.setCaretPosition(textArea.getText().length());
    }
}
