/*
 * Drives a WebSphere wsadmin process in Jython mode through its standard input and output. It
 * queries the cell, node, server and virtual hosts, and installs, saves, starts or uninstalls
 * applications. One shared instance from getWSConnector owns the process and its streams, so
 * connect must succeed before any other call, because every command writes to stdOutput and reads
 * bis. Each command ends by printing the end-of-message marker, and readOutput polls until that
 * marker appears or a timeout passes, returning the text before it. Success or failure is judged
 * by searching that text for substrings such as Exception and Error.
 */
package com.bravedor.installhelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WSConnector {

	/**
	 * The bracket class matches one of three characters (single quote, pipe or the letter n), and
	 * the match must be followed by a word and an opening parenthesis; in
	 * 'default_host(cells/a|vh.xml#VH_1)' the captured group is default_host.
	 */
	private final Pattern vh_pattern = Pattern.compile("['|n]([\\w]+)\\(",
			Pattern.CASE_INSENSITIVE | Pattern.UNIX_LINES);

	private final String depDir = "C:\\IBM\\IBM WebSphere Content Discovery Server 8.3\\webapps\\jspapps";

	/**
	 * Printed after every command so readOutput knows where the reply ends.
	 */
	private static final String endOfMessage = "_-_EOM_-_";

	/**
	 * 600000 ms is ten minutes, allowed for wsadmin to start and reach the server before connect
	 * gives up.
	 */
	private static final int CONNECTION_TIMEOUT = 600000; // in milliseconds
	private static final int DEPLOYMENT_TIMEOUT = 80000; // in milliseconds
	private static final int UNDEPLOYMENT_TIMEOUT = 80000; // in milliseconds
	/**
	 * Each timeout bounds one readOutput call; because readOutput sleeps one second between polls,
	 * the real wait can run about a second past it.
	 */
	private static final int GETCELL_TIMEOUT = 40000; // in milliseconds
	private static final int GETNODE_TIMEOUT = 40000; // in milliseconds
	private static final int GETSERVER_TIMEOUT = 40000; // in milliseconds
	private static final int GETVMS_TIMEOUT = 40000; // in milliseconds
	private static final int APPLICATION_TIMEOUT = 40000;
	private static final int SAVECHANGES_TIMEOUT = 40000;
	private static final int STARTAPP_TIMEOUT = 40000;

	BufferedReader stdInput;
	/**
	 * Writer to wsadmin's standard input; each command is one line ending in \r\n and is flushed
	 * at once so the process receives it.
	 */
	BufferedWriter stdOutput;
	Process wsadmin;
	boolean isReady;
	StringBuffer sb;
	/**
	 * Buffered view of wsadmin's standard output, set in connect and polled by readOutput.
	 */
	BufferedInputStream bis;
	int progress;

	/**
	 * Created on the first getWSConnector call and returned by every later one.
	 */
	static WSConnector instance;

	/**
	 * Set true only by a successful connect; nothing in this class sets it back to false.
	 */
	private boolean isConnected = false;

	public static WSConnector getWSConnector() {
		if (instance == null) {
			instance = new WSConnector();
		}

		return instance;
	}

	/**
	 * Private so instances come only from getWSConnector.
	 */
	private WSConnector() {

	}

	// quotes a value for use inside a single-quoted Jython string literal
	private static String jythonLiteral(String value) {
		// Example: O'Neil\dir becomes O\'Neil\\dir, so the value cannot end the surrounding
		// single-quoted literal; all other characters are copied unchanged.
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				out.append("\\\\");
				break;
			case '\'':
				out.append("\\'");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\n':
				out.append("\\n");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	// builds the wsadmin command line as separate arguments
	private static String[] wsadminCommand(String executable,
			String propertiesPath, String host, String port, String user,
			String password) {
		// Handing exec an array keeps each value as one argument even if it contains spaces; with
		// an empty user and password on Windows the result is executable -lang jython -conntype
		// SOAP -host h -port p.
		ArrayList args = new ArrayList();
		args.add(executable);
		addArgument(args, "-p", propertiesPath);
		args.add("-lang");
		args.add("jython");
		args.add("-conntype");
		args.add("SOAP");
		addArgument(args, "-host", host);
		addArgument(args, "-port", port);
		addArgument(args, "-user", user);
		addArgument(args, "-password", password);
		return (String[]) args.toArray(new String[args.size()]);
	}

	/**
	 * A null or empty value adds neither itself nor its flag.
	 */
	private static void addArgument(ArrayList args, String flag, String value) {
		if (value != null && value.length() > 0) {
			args.add(flag);
			args.add(value);
		}
	}

	// reads the wsadmin output until the end-of-message marker appears or the timeout expires
	private synchronized String readOutput(int timeout) throws IOException {
		// This local buffer hides the field of the same name and holds only this call's reply.
		StringBuffer sb = new StringBuffer();
		long currentMS = System.currentTimeMillis();

		// Stays true unless the marker is found, which is what triggers the timeout message below.
		boolean timedout = true;

		System.err.println("Reading output...");
		while ((System.currentTimeMillis() - currentMS) < timeout) {
			// available() does not block, so the loop can keep checking the clock instead of
			// waiting on a read.
			int size = bis.available();
			System.err.println("Reading " + size + " bytes");
			if (size > 0) {
				byte[] bytes = new byte[size];
				bis.read(bytes, 0, size);
				String line = new String(bytes);

				System.err.println(line);
				// The whole reply so far is searched, so a marker split across two reads is found.
				line = sb + line;
				sb.setLength(0);
				// The \r\n before the marker is checked first so that it is dropped too:
				// "cellA\r\n_-_EOM_-_\r\n" yields "cellA".
				if (line.indexOf("\r\n" + endOfMessage) != -1) {
					sb.append(line.substring(0, line.lastIndexOf("\r\n"
							+ endOfMessage)));
					timedout = false;
					break;
				} else {
					// Marker found without a preceding \r\n, for example "node1\n_-_EOM_-_": the
					// text before it, "node1\n", is kept and its trailing \n is removed at the
					// end.
					if (line.indexOf(endOfMessage) != -1) {
						sb.append(line
								.substring(0, line.lastIndexOf(endOfMessage)));
						timedout = false;
						break;
					} else
						sb.append(line);
				}
			}
			// Reached only while the marker has not been seen, so polling happens once per second.
			try {
				Thread.sleep(1000); // wait for 1 sec before next check
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		// On timeout the partial text is still returned, and callers cannot tell this case from
		// the return value.
		if (timedout)
			System.err
					.println("ERROR: Request timed out, output probably will be wrong.");

		String retline = sb.toString();
		// Only one trailing \n is removed, so a reply ending in \r\n keeps its \r.
		if (retline.endsWith("\n"))
			return retline.substring(0, retline.length() - 1);
		else
			return retline;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public boolean connect(String wsadminpath, String host, String port)
			throws IOException {
		// addArgument leaves out the empty user and password with their flags.
		return connect(wsadminpath, host, port, "", "");
	}

	/**
	 * Picks .bat or .sh by operating system, starts wsadmin, sends a marker print and waits up to
	 * CONNECTION_TIMEOUT for the reply; true means the reply passed the check below, false means
	 * the process was destroyed.
	 */
	public boolean connect(String wsadminpath, String host, String port,
			String user, String password) throws IOException {
		System.out.println("Connecting to wsadmin process");

		String ext = ".sh";
		boolean unix_based = false;
		String tempPropertiesPath = "";
		// os.name containing WINDOWS selects the .bat script, and no properties file is written on
		// that path.
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) {
			ext = ".bat";
		} else {
			unix_based = true;
			// create temp properties file for wsadmin
			File tempProperties = File.createTempFile("wsadminfile",
					".properties");
			// The temp properties file is removed when the JVM exits.
			tempProperties.deleteOnExit();
			BufferedWriter out = new BufferedWriter(new FileWriter(
					tempProperties));
			out.write("com.ibm.ws.scripting.validationOutput=/tmp/trace.traceout");
			out.newLine();
			out.write("com.ibm.ws.scripting.traceFile=/tmp/traceFile.out");
			out.flush();
			out.close();
			tempPropertiesPath = tempProperties.getAbsolutePath();
			System.err.println("Temp properties file created at "
					+ tempPropertiesPath);

			// now create jython registry file
			File jythonProperties = new File(
					System.getProperty("user.home") + File.separatorChar
							+ ".jython");
			// An existing ~/.jython file is left as it is; it is only written when absent.
			if (!jythonProperties.exists()) {
				System.err.println("Creating registry file for jython");
				BufferedWriter out1 = new BufferedWriter(new FileWriter(
						jythonProperties));
				out1.write("python.cachedir=/tmp");
				out1.newLine();
				out1.close();
			}
		}

		// initialize process
		if (unix_based) {
			// Logged with the password masked; the user is printed as given, even when empty.
			System.out.println("process string=" + wsadminpath
					+ File.separatorChar + "bin" + File.separatorChar
					+ "wsadmin" + ext + " -p " + tempPropertiesPath
					+ " -lang jython -conntype SOAP" + " -host " + host
					+ " -port " + port + " -user " + user + " -password "
					+ "****");

			wsadmin = Runtime.getRuntime().exec(
					wsadminCommand(wsadminpath + File.separatorChar + "bin"
							+ File.separatorChar + "wsadmin" + ext,
							tempPropertiesPath, host, port, user, password));
		} else {
			System.out.println("process string=\"" + wsadminpath
					+ File.separatorChar + "bin" + File.separatorChar
					+ "wsadmin" + ext + "\" -lang jython"
					+ " -conntype SOAP" + " -host " + host + " -port " + port
					+ " -user " + user + " -password " + "****");

			// The null properties path makes addArgument leave out -p on Windows.
			wsadmin = Runtime.getRuntime().exec(
					wsadminCommand(wsadminpath + File.separatorChar + "bin"
							+ File.separatorChar + "wsadmin" + ext, null,
							host, port, user, password));
		}

		// open output stream to this process
		stdOutput = new BufferedWriter(new OutputStreamWriter(
				wsadmin.getOutputStream()));
		// This first marker print gives readOutput a stop point after wsadmin's startup output.
		stdOutput.write("print '" + endOfMessage + "'\r\n");
		stdOutput.flush();

		System.out.println("Process sucessfully started " + wsadmin);

		// check connection
		System.out.println("Establishing connection to WS Server...");

		// bis must be set before readOutput, which reads from it.
		bis = new BufferedInputStream(wsadmin.getInputStream());
		String line = readOutput(CONNECTION_TIMEOUT);

		// Success requires "print Help.help()" in the reply and no "xception", which catches both
		// Exception and exception.
		if (line.indexOf("print Help.help()") != -1
				&& line.indexOf("xception") == -1) {
			System.out.println("Ready ..");
			isConnected = true;
			return true;
		}

		bis = new BufferedInputStream(wsadmin.getInputStream());
		// On failure the process is destroyed and isConnected keeps its previous value.
		wsadmin.destroy();
		
		return false;
		
	}

	/**
	 * Sends exit without waiting for or reading any reply; the streams stay open and isConnected
	 * is unchanged.
	 */
	public void closeConnection() throws IOException {
		stdOutput.write("exit" + "\r\n");
		stdOutput.flush();

	}

	public String getNodeName() throws IOException {

		stdOutput.write("print AdminControl.getNode(); print '" + endOfMessage
				+ "'\r\n");
		stdOutput.flush();

		return readOutput(GETNODE_TIMEOUT);
	}

	public String getCellName() throws IOException {

		stdOutput.write("print AdminControl.getCell(); print '" + endOfMessage
				+ "'\r\n");
		stdOutput.flush();

		String line = readOutput(GETCELL_TIMEOUT);

		System.out.println("line cell = " + line);
		return line;
	}

	/**
	 * Prints the name attribute of the object name that completeObjectName returns for the
	 * wildcard Server pattern.
	 */
	public String getServerName() throws IOException {
		stdOutput
				.write("server=AdminControl.completeObjectName('WebSphere:type=Server,*');print AdminControl.getAttribute(server,'name'); print '"
						+ endOfMessage + "'\r\n");
		stdOutput.flush();

		return readOutput(GETSERVER_TIMEOUT);

	}

	// get all virtualhost names...
	public String[] getVirtualHosts() throws IOException {
		// The list call is not wrapped in print, so the names are taken from whatever the shell
		// echoes for the expression.
		stdOutput.write("AdminConfig.list('VirtualHost'); print '" + endOfMessage
				+ "'\r\n");
		stdOutput.flush();

		String line = readOutput(GETVMS_TIMEOUT);

		System.out.println(line);

		Matcher match = vh_pattern.matcher(line);

		ArrayList res = new ArrayList();
		// Each find resumes after the previous match; in echoed text
		// 'default_host(...)\nadmin_host(...)' the second name matches through the n of the
		// escaped \n.
		for (boolean nextMatch = match.find(); nextMatch; nextMatch = match
				.find()) {
			String text = match.group(1);
			System.out.println(text);
			res.add(text);
		}

		return (String[]) res.toArray(new String[res.size()]);

	}

	/**
	 * The printed list gives one name per line; StringTokenizer splits on either \r or \n and
	 * skips empty tokens, and each token must equal appName exactly.
	 */
	public boolean isAlreadyDeployed(String appName) throws IOException {
		stdOutput.write("print AdminApp.list(); print '" + endOfMessage
				+ "'\r\n");
		stdOutput.flush();

		String line = readOutput(APPLICATION_TIMEOUT);
		System.out.println(line);
		StringTokenizer st = new StringTokenizer(line, "\r\n");

		while (st.hasMoreElements()) {
			if (appName.equals(st.nextElement()))
				return true;
		}

		return false;
	}

	/**
	 * Runs install, then save, then the optional start, and returns false whenever it returns
	 * normally; a failed install or save resets the configuration and throws IOException.
	 */
	public boolean deployApplication(String displayName,
			String applicationPath, String appName, String warFileName,
			String cell, String node, String server, String destination,
			String vhost, String vpath, boolean startApplication)
			throws IOException {
		
		// This logged preview differs from the command sent: it shows /onestep as the context root
		// and no escaping, while the written line uses vpath and jythonLiteral.
		System.err.println("AdminApp.install('"
						+ applicationPath.replace('\\', '/') + "','[-server "
						+ server +
						" -contextroot /onestep" + " -appname " + appName
						+ " -installed.ear.destination \""
						+ destination.replace('\\', '/')
						+ "\" -MapWebModToVH [[\"" + displayName + "\" "
						+ warFileName + ",WEB-INF/web.xml " + vhost + "]]]');"
						+ " print '" + endOfMessage + "'");
		System.err.println("applicationPath=" + applicationPath + "\n"
				+ "appName=" + appName + "\ncell=" + cell + "\nnode=" + node
				+ "\nserver=" + server + "\ndestination=" + destination
				+ "\nvpath=" + vpath + "\nvhost=" + vhost);
		// The option list is itself a single-quoted Jython string, so every value goes through
		// jythonLiteral; path backslashes become slashes first, so C:\apps\x.ear is sent as
		// C:/apps/x.ear.
		stdOutput.write("AdminApp.install('" + jythonLiteral(applicationPath.replace('\\','/')) + "','[" + "-server "
				+ jythonLiteral(server) +
				" -contextroot " + jythonLiteral(vpath) + " -appname " + jythonLiteral(appName) +
				" -installed.ear.destination \"" + jythonLiteral(destination.replace('\\', '/')) + "\"" +
				" -MapWebModToVH [[\"" + jythonLiteral(displayName) + "\" " + jythonLiteral(warFileName) + ",WEB-INF/web.xml "
				+ jythonLiteral(vhost) + "]]]');" + " print '" + endOfMessage + "'\r\n");

		stdOutput.flush();

		String line = readOutput(DEPLOYMENT_TIMEOUT);
		System.out.println("Deploy line =" + line);
		// Any reply containing Exception or Error, even inside a name, is treated as a failed
		// install.
		if (line.indexOf("Exception") == -1 && line.indexOf("Error") == -1) {
			System.out.println("Reading done, saving ...");

			// need to save now
			stdOutput.write("AdminConfig.save(); print '" + endOfMessage
					+ "'\r\n");
			stdOutput.flush();
			line = readOutput(SAVECHANGES_TIMEOUT);
			if (line.indexOf("Exception") == -1 && line.indexOf("Error") == -1) {
				// saved, now the application can be started

				if (startApplication) {

					// so, now start it
					System.err
							.println("Starting application, appManager = AdminControl.queryNames('cell="
									+ cell
									+ ",node="
									+ node
									+ ",type=ApplicationManager,*')\r\n");
					// Looks up the ApplicationManager for this cell, node and server process,
					// prints it, then invokes startApplication with appName.
					stdOutput.write("appManager = AdminControl.queryNames('cell="
							+ jythonLiteral(cell)
							+ ",node="
							+ jythonLiteral(node)
							+ ",type=ApplicationManager,process="
							+ jythonLiteral(server)
							+ ",*'); print appManager; AdminControl.invoke(appManager, 'startApplication', '"
							+ jythonLiteral(appName) + "'); print '" + endOfMessage + "'\r\n");
					stdOutput.flush();
					line = readOutput(STARTAPP_TIMEOUT);
					// A failed start throws after the configuration was already saved, so the
					// application stays installed.
					if (line.indexOf("Exception") != -1
							|| line.indexOf("Error") != -1)
						throw new IOException("Error while staring");
				}
				return false;

			} else {
				// error during save, reset the configuration
				stdOutput.write("AdminConfig.reset(); print '" + endOfMessage
						+ "'\r\n");
				stdOutput.flush();
				readOutput(SAVECHANGES_TIMEOUT);

				throw new IOException("Error while saving");
			}
		} else {
			// error while deploying!
			stdOutput.write("AdminConfig.reset(); print '" + endOfMessage
					+ "'\r\n");
			stdOutput.flush();
			readOutput(SAVECHANGES_TIMEOUT);

			throw new IOException("Error while deployment");
		}

	}

	/**
	 * Uninstalls and then saves regardless of the uninstall output, which is only logged; it
	 * returns false and never throws because of what wsadmin printed.
	 */
	public boolean undeployApplication(String appName) throws IOException {
		System.out.println("Starting to undeploy application...");
		stdOutput.write("AdminApp.uninstall('" + jythonLiteral(appName) + "'); print '"
				+ endOfMessage + "'\r\n");
		stdOutput.flush();
		String line = readOutput(UNDEPLOYMENT_TIMEOUT);
		System.out.println("undeploy output " + line);
		stdOutput.write("AdminConfig.save(); print '" + endOfMessage + "'\r\n");
		stdOutput.flush();
		line = readOutput(SAVECHANGES_TIMEOUT);
		System.out.println("Saving :" + line);

		return false;

	}
}
