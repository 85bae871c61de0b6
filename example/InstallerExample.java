// Does the host's part for the helper classes: the installer builder's build step and the
// installer's licence page and deploy step. Run it as README.md says.
import com.bravedor.installhelper.BravedorFileFilter;
import com.bravedor.installhelper.ImportClassesBean;
import com.bravedor.installhelper.LoadResources;
import com.bravedor.installhelper.WSConnector;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBuilder;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.jar.JarFile;

import javax.swing.JFileChooser;

public class InstallerExample {

	public static void main(String[] args) throws Exception {
		// as the installer builder: args[0] is the archive to write, args[1] the build categories
		try (WizardBuilder builder = new WizardBuilder(args[0])) {
			for (WizardAction action : new WizardAction[] { new ImportClassesBean(), new LoadResources() }) {
				action.setBuildCategories(args[1]);
				action.build(builder);
			}
		}
		try (JarFile archive = new JarFile(args[0])) {
			archive.stream().forEach(entry -> System.out.println("in the archive: " + entry.getName()));
		}

		// as the installer's licence page
		if (GraphicsEnvironment.isHeadless()) {
			System.out.println("no display: licence page left out");
		} else {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter(new BravedorFileFilter());
			if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
				System.out.println("licence file: " + chooser.getSelectedFile());
			} else {
				System.out.println("no licence file chosen");
			}
		}

		// the deploy step: args[2] to args[8] are the wsadmin folder, host, port, user, password,
		// application file and application name
		WSConnector connector = WSConnector.getWSConnector();
		if (!connector.connect(args[2], args[3], args[4], args[5], args[6])) {
			System.out.println("could not connect to the server");
			return;
		}
		String cell = connector.getCellName(), node = connector.getNodeName(), server = connector.getServerName();
		String[] virtualHosts = connector.getVirtualHosts();
		System.out.println("cell " + cell + ", node " + node + ", server " + server
				+ ", virtual hosts " + String.join(", ", virtualHosts));
		String file = args[7], application = args[8];
		if (connector.isAlreadyDeployed(application)) {
			connector.undeployApplication(application);
		}
		connector.deployApplication(application, file, application, new File(file).getName(), cell, node, server,
				"", virtualHosts[0], "/" + application, true);
		System.out.println("deployed: " + connector.isAlreadyDeployed(application));
		// as the uninstaller
		connector.undeployApplication(application);
		System.out.println("deployed after undeploying: " + connector.isAlreadyDeployed(application));
		connector.closeConnection();
	}
}
