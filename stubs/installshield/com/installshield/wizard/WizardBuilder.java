// Stand-in for the installer builder: writes the classes put into the installer into a jar
// archive and prints the logged events.
package com.installshield.wizard;

import com.installshield.archive.ArchiveBuilderSupport;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class WizardBuilder implements WizardBuilderSupport, ArchiveBuilderSupport, Closeable {

	private final JarOutputStream archive;

	public WizardBuilder(String archivePath) throws IOException {
		archive = new JarOutputStream(new FileOutputStream(archivePath));
	}

	public void putClass(String className) throws IOException {
		String entry = className.replace('.', '/') + ".class";
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(entry)) {
			if (in == null) {
				throw new FileNotFoundException(entry + " is not on the class path");
			}
			archive.putNextEntry(new JarEntry(entry));
			in.transferTo(archive);
			archive.closeEntry();
		}
	}

	public void logEvent(Object source, String type, String message) {
		System.out.println(type + " " + source.getClass().getName() + ": " + message);
	}

	public void close() throws IOException {
		archive.close();
	}
}
