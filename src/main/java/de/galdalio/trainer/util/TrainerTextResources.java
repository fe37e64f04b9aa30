package de.galdalio.trainer.util;

import de.jalmero.util.TextResources;

public final class TrainerTextResources {

	/** The name of a file containing text resources */
	public static final String BUNDLE_NAME = "de.galdalio.trainer.resources.textresources";

	/**
	 * Private constructor
	 */
	private TrainerTextResources() {}

	/**
	 * @param key
	 * @return
	 */
	public static String getString(String key) {
		return TextResources.getInstance(BUNDLE_NAME).getString(key);
	}

	/**
	 * @param key
	 * @param substitution
	 * @return
	 */
	public static String getStringWithSubstitution(String key, String substitution) {
		return TextResources.getInstance(BUNDLE_NAME).getStringWithSubstitution(key, substitution);
	}

	/**
	 * @param key
	 * @param substitutions
	 * @return
	 */
	public static String getStringWithSubstitution(String key, String[] substitutions) {
		return TextResources.getInstance(BUNDLE_NAME).getStringWithSubstitution(key, substitutions);
	}
}
