/*
 * During build, logs this action's build categories as a debug event. The cast means support must
 * be an ArchiveBuilderSupport or a ClassCastException is thrown.
 */
package com.bravedor.installhelper;

import com.installshield.archive.ArchiveBuilderSupport;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBuilderSupport;

public class LoadResources extends WizardAction {
	
	public void build(WizardBuilderSupport support){
		((ArchiveBuilderSupport)support).logEvent(this, "dbg", "build categor: " + getBuildCategories());
		
		getBuildCategories();
	}

	

}
