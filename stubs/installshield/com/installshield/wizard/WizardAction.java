// Stand-in for the installer builder's WizardAction: a wizard bean whose build the builder calls.
package com.installshield.wizard;

public abstract class WizardAction extends WizardBean {

	public void build(WizardBuilderSupport support) {
	}
}
