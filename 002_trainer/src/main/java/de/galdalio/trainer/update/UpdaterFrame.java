package de.galdalio.trainer.update;

import de.galdalio.trainer.GaldalioGlobals;
import de.jalmero.util.Util;
import de.jalmero.util.progress.ProgressChangeEvent;
import de.jalmero.util.progress.ProgressListener;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagLayout;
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

/**
 * A gui for {@link Updater}
 *
 */
public class UpdaterFrame extends JFrame implements ProgressListener {

    private JProgressBar progressBar;
    private JTextArea textArea = new JTextArea(10, 40);
    private Action exitAction;

    private static final Logger logger = LoggerFactory.getLogger(UpdaterFrame.class);

    /**
     * Creates new form UpdaterFrame
     */
    public UpdaterFrame(String title, Action exitAction) {
        textArea.setEditable(false);
        textArea.setMargin(new Insets(5, 5, 5, 5));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);

        this.exitAction = exitAction;
        setTitle(title);
        setIcon();

        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        buildInterface();

        pack();

        Util.locateOnScreen(this);
    }

    /**
     * Create the interface
     */
    private void buildInterface() {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel progressPanel = new JPanel(new BorderLayout());
        JPanel btnPanel = new JPanel(new GridBagLayout());

        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
        btnPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        JButton jButtonClose = new JButton(exitAction);

        JScrollPane textScroller = new JScrollPane(textArea);
        textScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        panel.add(textScroller, BorderLayout.CENTER);
        panel.add(progressPanel, BorderLayout.SOUTH);
        progressPanel.add(progressBar, BorderLayout.CENTER);
        progressPanel.add(btnPanel, BorderLayout.SOUTH);
        btnPanel.add(jButtonClose);

        getContentPane().add(panel);
    }

    /**
     * Create an icon
     */
    private void setIcon() {
        URL iconUrl = GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/trainer_icon.png");
        if (iconUrl != null) {
            ImageIcon icon = new ImageIcon(iconUrl);
            setIconImage(icon.getImage());
        }

    }

    /**
     * Exit the window
     */
    public void exit() {
        Thread setBusy = new Thread(new Runnable() {
            @Override
            public void run() {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                textArea.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                exitAction.actionPerformed(new ActionEvent(this, 0, ""));
            }
        });
        setBusy.start();
    }

    @Override
    public void progressChange(ProgressChangeEvent evt) {
        double prozent1 = progressBar.getValue() * 100.0 / progressBar.getMaximum();
        double prozent2 = evt.getNewValue() * 100.0 / evt.getMaxValue();

        if (prozent1 != prozent2) {
            progressBar.setMinimum(evt.getMinValue());
            progressBar.setMaximum(evt.getMaxValue());
            progressBar.setValue(evt.getNewValue());
        }

        if (evt.getMessage() != null) {
            appendMessage(evt.getMessage());
        }
    }

    /**
     * Append a message to the desc area
     *
     * @param msg
     */
    public void appendMessage(String msg) {
        textArea.append(msg);
        textArea.setCaretPosition(textArea.getText().length());
    }
}
