/*
 * Drives WSConnector through a wsadmin folder given relative to the working directory. It covers
 * connecting, the cell, node and server queries, the virtual host list, and deploy and undeploy.
 * Each test starts connected on port 8880 through the before hook and ends with closeConnection in
 * the after hook.
 */
package com.bravedor.installhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs against the wsadmin stand-in under stubs/wsadmin, one process a test. */
public class WSConnectorTest {

	private static final String WSADMIN = "stubs/wsadmin";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final WSConnector connector = WSConnector.getWSConnector();

	@Before
	public void connect() throws IOException {
		// connect reports failure by returning false, not by throwing, so assertTrue turns a
		// refused connection into a failed test.
		assertTrue(connector.connect(WSADMIN, "localhost", "8880"));
	}

	@After
	public void close() throws IOException {
		connector.closeConnection();
	}

	private void deploy(String path, String node) throws IOException {
		// Every deploy targets Cell01 and server1 and installs into apps under the temporary root;
		// only the source path and the node vary between tests.
		connector.deployApplication("shop", path, "shop", "shop.war", "Cell01", node, "server1",
				new File(folder.getRoot(), "apps").getPath(),
				"default_host", "/shop", true);
	}

	@Test
	public void aWrongPortDoesNotConnectAndARetryWithNoPasswordDoes() throws IOException {
		// Drops the connection made by the before hook so that both connect calls below start from
		// no connection.
		connector.closeConnection();
		assertFalse(connector.connect(WSADMIN, "localhost", "8881"));
		// The five-argument overload takes a user and password; an empty password still connects.
		assertTrue(connector.connect(WSADMIN, "localhost", "8880", "admin", ""));
	}

	@Test
	public void readsTheCellNodeAndServerNames() throws IOException {
		assertEquals("Cell01", connector.getCellName());
		assertEquals("Node01", connector.getNodeName());
		assertEquals("server1", connector.getServerName());
	}

	@Test
	public void listsTheVirtualHosts() throws IOException {
		assertArrayEquals(new String[] { "default_host", "admin_host" }, connector.getVirtualHosts());
	}

	@Test
	public void deploysStartsAndUndeploys() throws IOException {
		assertFalse(connector.isAlreadyDeployed("shop"));
		deploy(folder.newFile("shop.war").getPath(), "Node01");
		assertTrue(connector.isAlreadyDeployed("shop"));
		// The deploy copies the war into the install folder passed to deployApplication.
		assertTrue(new File(folder.getRoot(), "apps/shop.war").isFile());
		connector.undeployApplication("shop");
		assertFalse(connector.isAlreadyDeployed("shop"));
	}

	@Test
	public void aFailedDeployThrowsAndLeavesNoReplyBehind() throws IOException {
		String missing = new File(folder.getRoot(), "missing.war").getPath();
		assertThrows(IOException.class, () -> deploy(missing, "Node01"));
		// These queries run after the failed deploy, so a wrong answer here would mean output left
		// by the failed command was read as their reply.
		assertEquals("Node01", connector.getNodeName());
		assertEquals("Cell01", connector.getCellName());
	}

	@Test
	public void aStartOnAnotherNodeThrows() throws IOException {
		File war = folder.newFile("shop.war");
		// The war exists, so the exception comes from the node, since the queries report Node01.
		assertThrows(IOException.class, () -> deploy(war.getPath(), "Node02"));
	}
}
