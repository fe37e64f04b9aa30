/*
 * Tests Version parsing and ordering, Util.getVersion reading the Implementation-Version of a
 * class's own jar, Util's MD5 hash and integrity check, and TextResources substitution with
 * characters that regex replacement would treat as special.
 */
package de.jalmero.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.galdalio.trainer.util.TrainerTextResources;

class VersionTest {

	@Test
	void comparesPartsNumericallyAndRejectsMalformedStrings() {
		// Parts compare as numbers, so 10 is greater than 9 even though "10" sorts before "9" as
		// text.
		assertTrue(new Version("1.28.10.0").compareTo(new Version("1.28.9.0")) > 0);
		assertTrue(new Version("1.28.0.0").compareTo(new Version("1.28.99.0")) < 0);
		assertThrows(IllegalArgumentException.class, () -> new Version("1.x"));
	}

	@Test
	void eachClassGetsTheVersionOfItsOwnPackage(@TempDir Path dir) throws Exception {
		// Each call loads Version from its own jar through its own class loader, and each copy
		// must report the version in its own jar's manifest.
		assertEquals(new Version("1.28.0.0"), Util.getVersion(versionClassFromJar(dir, "1.28.0.0")));
		assertEquals(new Version("1.29.0.0"), Util.getVersion(versionClassFromJar(dir, "1.29.0.0")));
	}

	/** Loads the Version class from a jar of its own whose manifest names the given version. */
	private static Class<?> versionClassFromJar(Path dir, String implementationVersion) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, implementationVersion);
		File jar = dir.resolve(implementationVersion + ".jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
				InputStream in = Version.class.getResourceAsStream("Version.class")) {
			// The entry path matches the package, so the class loader finds the class in this jar.
			out.putNextEntry(new JarEntry("de/jalmero/util/Version.class"));
			in.transferTo(out);
		}
		// A null parent stops delegation to the test classpath, so the class is defined from this
		// jar and reads this jar's manifest.
		return new URLClassLoader(new URL[] { jar.toURI().toURL() }, null).loadClass(Version.class.getName());
	}

	@Test
	void theMd5OfAFileHasAll32DigitsAndMatchesItsExpectedHash(@TempDir Path dir) throws Exception {
		File file = Files.writeString(dir.resolve("frage.txt"), "Frage 21\n").toFile();
		// The expected hash starts with 0, so the hex text must keep leading zeros to stay 32
		// digits long.
		assertEquals("0204782efaf6a23c65d0058e410388b4", Util.md5FileHash(file));
		// 9 is the byte length of "Frage 21\n": eight characters plus the newline.
		assertTrue(Util.verifyFileIntegrity(file, 9, "0204782efaf6a23c65d0058e410388b4"));
	}

	@Test
	void substitutesWithDollarSignsAndBackslashesAreInsertedAsTheyAre() {
		TextResources texts = TextResources.getInstance(TrainerTextResources.BUNDLE_NAME);
		// A substitute containing backslashes must come out exactly as given.
		assertEquals("<html>Das Online-Duell-Profil konnte nicht gelöscht werden.<br>C:\\Daten\\trainer.db</html>",
				texts.getStringWithSubstitution("DELETE_ONLINE_GAME_PROFILE_FAILURE", "C:\\Daten\\trainer.db"));
		// The seventh substitute, with a "$", must end the text unchanged.
		assertTrue(texts.getStringWithSubstitution("LATEST_VERSION_TEXT",
				new String[] { "2023", "1.28.0.0", "2023", "1.29.0.0", "url", "", "Nur 5 $ im Monat" }).endsWith("Nur 5 $ im Monat"));
	}
}
