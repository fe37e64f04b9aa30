package de.jalmero.util;

import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

/**
 * This class can be used easily to get constant text resources from a
 * <code>ResourceBundle</code>. It implements the <i>singleton pattern</i>.
 *
 */
public final class TextResources {

    /** placeholder for substitution */
    public static final String PLACEHOLDER = "#%#";

    private static HashMap<String, TextResources> instances = new HashMap<String, TextResources>();

    private ResourceBundle bundle = null;

    private TextResources(String resourceBundleBaseName) {
        bundle = ResourceBundle.getBundle(resourceBundleBaseName);
    }

    public static TextResources getInstance(String resourceBundleBaseName) {
        TextResources ret = instances.get(resourceBundleBaseName);
        if (ret == null) {
            ret = new TextResources(resourceBundleBaseName);
            instances.put(resourceBundleBaseName, ret);
        }
        return ret;
    }

    /**
     * Get the text for the given key
     * @param key the key to lookup in the resource bundle
     * @return the text for the key
     */
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * Get the text for the given key with a substitution code replaced
     * @param key the key to lookup in the resource bundle
     * @param substitute substitution text
     * @return the text for the key
     */
    public String getStringWithSubstitution(String key, String substitute) {
        String ret = getString(key);
        ret = ret.replaceFirst(PLACEHOLDER, Matcher.quoteReplacement(substitute));
        return ret;
    }

    /**
     * Get the text for the given key with a substitution code replaced
     * @param key the key to lookup in the resource bundle
     * @param substitutes substitution string array
     * @return the text for the key
     */
    public String getStringWithSubstitution(String key, String[] substitutes) {
        String ret = getString(key);
        for (String substitute : substitutes) {
            ret = ret.replaceFirst(PLACEHOLDER, Matcher.quoteReplacement(substitute));
        }
        return ret;
    }
}
