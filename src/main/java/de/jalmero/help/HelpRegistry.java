package de.jalmero.help;

import de.jalmero.util.HtmlUtil;
import de.jalmero.util.TextResources;
import de.jalmero.util.config.Config;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class HelpRegistry {

    private static final String HELP_RESOURCE_BUNDLE_NAME = "de.jalmero.help.resources.help";

    public static final int MESSAGE_TEXT_WIDTH = 400;

    private String resourceBundleBaseName;

    private Config settings;

    private HashMap<String, HelpItem> items;

    /**
     * Initializes a new instance of class <code>HelpRegistry</code>
     * @param resourceBundleBaseName the name of the resource bundle to use
     * @param settings the configuration to use
     */
    public HelpRegistry(String resourceBundleBaseName, Config settings) {
        this.resourceBundleBaseName = resourceBundleBaseName;
        this.settings = settings;

        items = new HashMap<String, HelpItem>();
    }

    /**
     * add a help item to the registry
     * @param id the identifier of the help item
     * @param titleKey the key to find a title resource of this help item in the resource bundle
     * @param textKey the key to find the text key for this help item
     */
    public void registerHelpItem(String id, String titleKey, String textKey) {
        registerHelpItem(id, titleKey, textKey, null);
    }

    /**
     * add a help item to the registry
     * @param id the identifier of the help item
     * @param titleKey the key to find a title resource of this help item in the resource bundle
     * @param textKey the key to find the text key for this help item
     * @param substitutes strings to substitute
     */
    public synchronized void registerHelpItem(String id, String titleKey, String textKey, String[] substitutes) {
        items.put(id, new HelpItem(titleKey, textKey, substitutes));
    }

    /**
     * delete a help item from the registry
     * @param titleKey the key to find the title resource of the help item
     * @param textKey the key to find the text key for the help item
     */
    public synchronized void unregisterHelpItem(String titleKey, String textKey) {
        items.values().remove(new HelpItem(titleKey, textKey));
    }

    /**
     * get a set of all the registered help items
     * @return a set view of the keys in this help items registry
     */
    public Set<String> getHelpItemsIds() {
        return items.keySet();
    }

    /**
     * get the title for the help item
     * @param id the id of the help item
     * @return a string containing the title for the help item <code>id</code>
     */
    public String getHelpItemTitle(String id) {
        TextResources tr = TextResources.getInstance(this.resourceBundleBaseName);
        HelpItem hi = items.get(id);
        return tr.getString(hi.getTitleKey());
    }

    /**
     * get the text for the help item
     * @param id the id of the help item
     * @return a string containing the text for the help item <code>id</code>
     */
    public String getHelpItemText(String id) {
        TextResources tr = TextResources.getInstance(this.resourceBundleBaseName);
        HelpItem hi = items.get(id);
        if (hi.getSubstitutes() == null) {
            return tr.getString(hi.getTextKey());
        } else {
            return tr.getStringWithSubstitution(hi.getTextKey(), hi.getSubstitutes());
        }
    }

    /**
     * display the help item as a message
     * @param parent the parent component (dialog or frame)
     * @param id the id of the help item
     */
    public void showHelpMessage(Component parent, String id) {
        showHelpMessage(parent, id, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * display the help item as a message
     * @param parent the parent component (dialog or frame)
     * @param id the id of the help item
     * @param messageType information, error, warning
     */
    public void showHelpMessage(Component parent, String id, int messageType) {
        String title = getHelpItemTitle(id);
        String text = HtmlUtil.wrapInHtml(HtmlUtil.wrapInTable(getHelpItemText(id), "justify", "top", MESSAGE_TEXT_WIDTH), true);
        showExplanationMessage(parent, text, title, messageType, this.settings, id);
    }

    /**
     * Show a info message dialog with a check-box option
     * "Don't show this message anymore".
     * @param parent the parent component (dialog or frame)
     * @param message the message text to show
     * @param title the message title
     * @param messageType information, error, warning
     * @return true if the user's choice was "Don't show this message anymore"
     */
    public static boolean showExplanationMessage(Component parent, String message, String title, int messageType) {

        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setVgap(30);
        JPanel panel = new JPanel(borderLayout);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        panel.add(new JLabel(message), BorderLayout.CENTER);
        JCheckBox checkBox = new JCheckBox(TextResources.getInstance(HELP_RESOURCE_BUNDLE_NAME).getString("EXPLANATION_MESSAGE_CHECKBOX"));
        panel.add(checkBox, BorderLayout.SOUTH);

        JOptionPane.showMessageDialog(parent, panel, title, messageType);

        return checkBox.isSelected();
    }

    /**
     * Show an info message dialog with a check-box option
     * "Don't show this message anymore". When the user checks the
     * check-box and clicks "OK", a configuration item is stored to
     * prevent further ongoing messages of this kind.
     * @param parent the parent component (dialog or frame)
     * @param message the message text to show
     * @param title the message title
     * @param messageType information, error, warning
     * @param settings the configuration to use
     * @param key the name of a configuration user setting
     */
    public static void showExplanationMessage(Component parent, String message, String title, int messageType, Config settings, String key) {
        if (settings.getProperty(key) == null || settings.getProperty(key).equals("true")) {
            boolean checked = showExplanationMessage(parent, message, title, messageType);
            if (checked) {
                settings.setProperty(key, "false");
            }
        }
    }
}
