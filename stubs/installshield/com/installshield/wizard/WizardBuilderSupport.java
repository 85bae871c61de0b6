// Stand-in for the installer builder's WizardBuilderSupport: what the builder hands to build.
package com.installshield.wizard;

import java.io.IOException;

public interface WizardBuilderSupport {

	void putClass(String className) throws IOException;

	void logEvent(Object source, String type, String message);
}
