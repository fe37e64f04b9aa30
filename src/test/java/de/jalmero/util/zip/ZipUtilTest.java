package de.jalmero.util.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {

	/** An update as the Updater unpacks it: the trainer jar and a folder of libraries. */
	private static File writeUpdateZip(File dir) throws IOException {
		File zip = new File(dir, "update.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("lib/"));
			out.putNextEntry(new ZipEntry("lib/a.jar"));
			out.write("new lib".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("trainer.jar"));
			out.write("new trainer".getBytes(StandardCharsets.UTF_8));
		}
		return zip;
	}

	@Test
	void unpacksFoldersAndFilesOverTheInstallationAndReportsFailures(@TempDir File dir) throws Exception {
		File zip = writeUpdateZip(dir);
		File installDir = new File(dir, "inst");
		installDir.mkdirs();
		Files.write(new File(installDir, "trainer.jar").toPath(), "old".getBytes(StandardCharsets.UTF_8));

		ZipUtil unzip = new ZipUtil();
		int[] last = { -1, -1 };
		unzip.addProgressListener(e -> {
			last[0] = e.getNewValue();
			last[1] = e.getMaxValue();
		});
		assertTrue(unzip.unZipFile(zip, installDir));
		assertEquals("new trainer", new String(Files.readAllBytes(new File(installDir, "trainer.jar").toPath()), StandardCharsets.UTF_8));
		assertEquals("new lib", new String(Files.readAllBytes(new File(installDir, "lib/a.jar").toPath()), StandardCharsets.UTF_8));
		assertEquals(3, last[0]);
		assertEquals(3, last[1]);

		// a file where the zip has a folder: the entry can't be written
		File blocked = new File(dir, "blocked");
		blocked.mkdirs();
		Files.write(new File(blocked, "lib").toPath(), new byte[0]);
		assertFalse(new ZipUtil().unZipFile(zip, blocked));

		// a broken download can't be read at all
		File broken = new File(dir, "broken.zip");
		Files.write(broken.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
		assertThrows(IOException.class, () -> new ZipUtil().unZipFile(broken, installDir));
	}
}
