/*
 * Tests ShellProcess by running real shell commands inside a JUnit temporary folder. The first
 * test shows that one connected shell keeps state between execute calls, that a batch stops at the
 * first failing command, and that error output is set after a failure and null after a success. It
 * also checks that execute returns false once the shell is disconnected. The second test covers
 * the ROOT_REQUIRED mode.
 */
package com.briravex.utilities;

import static com.briravex.toggle3g.Host.app;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * ShellProcess through the su stand-in that stubs/ puts first on PATH.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellProcessTest {
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();

	@Test
	public void commandsRunInOrderAndStopAtTheFirstFailure() {
		ShellProcess shell = new ShellProcess(app(), ShellProcess.RootMode.ROOT_NOT_REQUIRED);
		assertTrue(shell.connect());
		ShellProcess.ShellProcessExecutor executor = shell.getShellProcessExecutor();
		File folder = iFolder.getRoot();
		// "ls missing" fails, so "touch second" never runs and the batch returns false, leaving
		// only "first" in the folder.
		assertFalse(executor.execute(Arrays.asList("cd " + folder, "touch first", "ls missing", "touch second")));
		assertTrue(new File(folder, "first").exists());
		assertFalse(new File(folder, "second").exists());
		assertNotNull(executor.getErrorOutput());
		// There is no new cd, so "second" can appear in the folder only because the earlier cd is
		// still in effect. Output with no trailing newline must not break the batch.
		assertTrue(executor.execute(Arrays.asList("printf unended", "touch second")));
		assertTrue(new File(folder, "second").exists());
		assertNull(executor.getErrorOutput());
		shell.disconnect();
		assertFalse(shell.isConnected());
		// A disconnected shell's executor returns false rather than running the command.
		assertFalse(executor.execute("true"));
	}

	@Test
	public void rootShellComesFromSuWhichRefusesToRestartTheMachine() {
		ShellProcess shell = new ShellProcess(app(), ShellProcess.RootMode.ROOT_REQUIRED);
		// The su stand-in cannot raise anyone to root: it answers as root only for root.
		assertEquals("root".equals(System.getProperty("user.name")), shell.connect());
		if (shell.isConnected()) {
			ShellProcess.ShellProcessExecutor executor = shell.getShellProcessExecutor();
			// The batch must fail, and its error output must contain "refused".
			assertFalse(executor.execute(Arrays.asList("sync", "restart")));
			assertTrue(executor.getErrorOutput().contains("refused"));
			assertFalse(executor.execute("reboot"));
			shell.disconnect();
		}
	}
}
