/*
 * Holds the resource-bundle keys for one help entry's title and text, plus optional substitution
 * strings. Equality and hashing depend only on the two keys, so items with different substitutes
 * still match.
 */
package de.jalmero.help;

class HelpItem {

    private String titleKey;

    private String textKey;

    private String[] substitutes;

    HelpItem(String titleKey, String textKey) {
        this(titleKey, textKey, null);
    }

    HelpItem(String titleKey, String textKey, String[] substitutes) {
        this.titleKey = titleKey;
        this.textKey = textKey;
        this.substitutes = substitutes;
    }

    String getTitleKey() {
        return titleKey;
    }

    String getTextKey() {
        return textKey;
    }

    public String[] getSubstitutes() {
        return substitutes;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        } else {
            HelpItem hi = (HelpItem) obj;
            return titleKey.equals(hi.titleKey) && textKey.equals(hi.textKey);
        }
    }

    @Override
    public int hashCode() {
        // Joining the keys with "=" gives equal items the same hash, for example keys "a" and "b"
        // hash as "a=b".
        return (titleKey + "=" + textKey).hashCode();
    }
}
