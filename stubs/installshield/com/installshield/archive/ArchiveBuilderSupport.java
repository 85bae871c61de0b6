// Stand-in for the installer builder's ArchiveBuilderSupport: logs build events.
package com.installshield.archive;

public interface ArchiveBuilderSupport {

	void logEvent(Object source, String type, String message);
}
