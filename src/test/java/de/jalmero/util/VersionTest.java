package de.jalmero.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void comparesPartsNumericallyAndRejectsMalformedStrings() {
		assertTrue(new Version("1.28.10.0").compareTo(new Version("1.28.9.0")) > 0);
		assertTrue(new Version("1.28.0.0").compareTo(new Version("1.28.99.0")) < 0);
		assertThrows(IllegalArgumentException.class, () -> new Version("1.x"));
	}
}
