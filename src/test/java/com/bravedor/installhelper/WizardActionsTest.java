/*
 * Tests the two wizard actions against a real WizardBuilder writing a jar and against a support
 * object whose putClass always throws. The first test checks which class entries reach the
 * archive. The other two check the exact events the actions log.
 */
package com.bravedor.installhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.installshield.archive.ArchiveBuilderSupport;
import com.installshield.wizard.WizardBuilder;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WizardActionsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Records the logged events; every putClass fails. */
	private static class FailingSupport implements WizardBuilderSupport, ArchiveBuilderSupport {
		/**
		 * Each event is stored as type, simple class name of the source, and message, joined by
		 * single spaces.
		 */
		final List<String> events = new ArrayList<>();

		public void putClass(String className) throws IOException {
			throw new IOException(className + " not found");
		}

		/**
		 * Uses the simple name, not the full name WizardBuilder prints, so the expected strings
		 * stay short.
		 */
		public void logEvent(Object source, String type, String message) {
			events.add(type + " " + source.getClass().getSimpleName() + " " + message);
		}
	}

	@Test
	public void importClassesBeanPutsBothHelperClassesIntoTheArchive() throws Exception {
		File archive = new File(folder.getRoot(), "installer.jar");
		try (WizardBuilder builder = new WizardBuilder(archive.getPath())) {
			new ImportClassesBean().build(builder);
		}
		try (JarFile jar = new JarFile(archive)) {
			assertNotNull(jar.getEntry("com/bravedor/installhelper/BravedorFileFilter.class"));
			assertNotNull(jar.getEntry("com/bravedor/installhelper/WSConnector.class"));
		}
	}

	@Test
	public void importClassesBeanLogsAFailureAndGoesOn() {
		FailingSupport support = new FailingSupport();
		// build must return normally even though putClass throws.
		new ImportClassesBean().build(support);
		// The list holds exactly one err event, and its message names no class.
		assertEquals(List.of("err ImportClassesBean error adding class"), support.events);
	}

	@Test
	public void loadResourcesLogsTheBuildCategories() {
		FailingSupport support = new FailingSupport();
		LoadResources action = new LoadResources();
		action.setBuildCategories("typical,custom");
		action.build(support);
		// The categories string set before build appears verbatim after the colon. No err event is
		// expected, so this build logged no putClass failure.
		assertEquals(List.of("dbg LoadResources build categor: typical,custom"), support.events);
	}
}
