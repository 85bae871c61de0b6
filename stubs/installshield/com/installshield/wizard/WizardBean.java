// Stand-in for the installer builder's WizardBean: holds the build categories that the builder sets.
package com.installshield.wizard;

public class WizardBean {

	private String buildCategories = "";

	public String getBuildCategories() {
		return buildCategories;
	}

	public void setBuildCategories(String buildCategories) {
		this.buildCategories = buildCategories;
	}
}
