/*
 * At wizard build time, passes the file-filter and wsadmin-connector class names to
 * support.putClass. An IOException is only logged, and if the first call fails the second is
 * skipped.
 */
package com.bravedor.installhelper;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class ImportClassesBean extends WizardAction {
	
	public void build(WizardBuilderSupport support){
		
			try {
				support.putClass("com.bravedor.installhelper.BravedorFileFilter");
				support.putClass("com.bravedor.installhelper.WSConnector");
			} catch (IOException e) {
				support.logEvent(this, "err", "error adding class");
			}
			
	}
	
}
