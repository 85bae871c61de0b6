/*
 * Checks the licence file filter used in the file chooser: it accepts a directory and names ending
 * in .ip in either case, rejects other extensions, and gives a fixed description.
 */
package com.bravedor.installhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BravedorFileFilterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void acceptsFoldersAndLicenceFilesInAnyCase() throws Exception {
		BravedorFileFilter filter = new BravedorFileFilter();
		assertTrue(filter.accept(folder.newFolder("licences")));
		// The .ip files are never created, so acceptance here depends on the name alone, not on
		// the file existing.
		assertTrue(filter.accept(new File("licence.ip")));
		assertTrue(filter.accept(new File("LICENCE.IP")));
		assertFalse(filter.accept(new File("licence.txt")));
		assertEquals("braveDor license (*.ip)", filter.getDescription());
	}
}
