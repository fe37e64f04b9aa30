/*
 * Runs the licence handler's main entry without arguments in a fresh application directory, then
 * checks that no valid licence is held afterwards.
 */
package de.galdalio.trainer.license;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.TrainerTestSupport;

class GaldalioLicenseHandlerTest {

	@Test
	void debugEntryChecksItsDummyKeyAndEnds() throws Exception {
		TrainerTestSupport.freshApplicationDirectory();
		GaldalioLicenseHandler.main(new String[0]);
		assertFalse(GaldalioLicenseHandler.getInstance().hasValidLicence());
	}
}
