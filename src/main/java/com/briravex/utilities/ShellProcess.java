package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.briravex.toggle3g.PreferencesActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

/**
 * A shell process that takes commands one at a time on its standard input. With
 * RootMode.ROOT_REQUIRED it runs "su", and counts as connected only when the shell answers as uid 0.
 */
public class ShellProcess {
	public enum RootMode { ROOT_NOT_REQUIRED, ROOT_REQUIRED }

	private static final String END_MARKER = "--end-of-command--";

	private final Context iContext;
	private final RootMode iRootMode;
	private final ShellProcessExecutor iShellProcessExecutor = new ShellProcessExecutor();
	private Process iProcess = null;
	private Writer iInput = null;
	private BufferedReader iOutput = null, iErrors = null;

	public ShellProcess(Context context, RootMode root_mode) {
		iContext = context;
		iRootMode = root_mode;
	}

	/**
	 * Starts the shell unless it runs already. Returns whether it is connected: a shell that cannot
	 * start, closes at once (su denied) or is not root when root is required is disconnected.
	 */
	public synchronized boolean connect() {
		if (iProcess == null) {
			try {
				iProcess = new ProcessBuilder(iRootMode == RootMode.ROOT_REQUIRED ? "su" : "sh").start();
				iInput = new OutputStreamWriter(iProcess.getOutputStream());
				iOutput = new BufferedReader(new InputStreamReader(iProcess.getInputStream()));
				iErrors = new BufferedReader(new InputStreamReader(iProcess.getErrorStream()));
				StringBuilder user_id = new StringBuilder();
				if ((run("id -u", user_id, new StringBuilder()) != 0) || ((iRootMode == RootMode.ROOT_REQUIRED) && (! "0".equals(user_id.toString().trim())))) {
					LogUtilities.show(this, "The shell is not root");
					disconnect();
				}
			} catch (IOException e) {
				LogUtilities.show(this, e);
				disconnect();
			}
		}
		return isConnected();
	}

	public synchronized boolean isConnected() {
		return (iProcess != null);
	}

	public synchronized void disconnect() {
		if (iProcess != null) {
			try {
				iInput.write("exit\n");
				iInput.flush();
			} catch (IOException e) { LogUtilities.show(this, e); }
			iProcess.destroy();
			iProcess = null;
		}
	}

	public ShellProcessExecutor getShellProcessExecutor() {
		return iShellProcessExecutor;
	}

	/**
	 * Runs one command and returns its exit status. The markers echoed after it, on the same line
	 * so that they see its status, tell where its output and its error output end.
	 */
	private int run(String command, StringBuilder output, StringBuilder errors) throws IOException {
		iInput.write(String.format("%s; echo %s $?; echo %s >&2\n", command, END_MARKER, END_MARKER));
		iInput.flush();
		String status = readUntilMarker(iOutput, output);
		readUntilMarker(iErrors, errors);
		return Integer.parseInt(status.trim());
	}

	/**
	 * Returns what follows the marker on its line. A closed stream means the shell has ended.
	 */
	private static String readUntilMarker(BufferedReader reader, StringBuilder text) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			int marker = line.indexOf(END_MARKER);
			text.append(line.substring(0, marker < 0 ? line.length() : marker));
			if (marker >= 0) return line.substring(marker + END_MARKER.length());
			text.append('\n');
		}
		throw new IOException("The shell has ended");
	}

	public class ShellProcessExecutor {
		private String iErrorOutput = null;

		public Context getContext() {
			return iContext;
		}

		/**
		 * What the last execute wrote to standard error, or null when it wrote nothing.
		 */
		public String getErrorOutput() {
			return iErrorOutput;
		}

		public boolean execute(String command) {
			return execute(Arrays.asList(command));
		}

		/**
		 * Runs the commands in order and stops at the first one that fails. True when every one
		 * ended with status 0.
		 */
		public boolean execute(List<String> commands) {
			synchronized (ShellProcess.this) {
				StringBuilder errors = new StringBuilder();
				boolean success = isConnected();
				try {
					for (int i = 0; success && (i < commands.size()); i++) {
						LogUtilities.show(ShellProcess.this, String.format("Running '%s'", commands.get(i)));
						success = (run(commands.get(i), new StringBuilder(), errors) == 0);
					}
				} catch (IOException e) {
					LogUtilities.show(ShellProcess.this, e);
					disconnect();
					success = false;
				}
				iErrorOutput = (errors.length() == 0 ? null : errors.toString());
				return success;
			}
		}
	}

	/**
	 * Connects the shell in the background, then tells the listener on the main thread whether root
	 * was granted.
	 */
	public static class RootShellProcessConnectorTask extends AsyncTask<Void, Void, Boolean> {
		public interface OnRootPermissionsListener {
			public void onRootPermissionsGranted(ShellProcess shell_process);
			public void onRootPermissionsDenied();
		}

		private final ShellProcess iShellProcess;
		private final OnRootPermissionsListener iListener;

		public RootShellProcessConnectorTask(ShellProcess shell_process, OnRootPermissionsListener listener) {
			iShellProcess = shell_process;
			iListener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return iShellProcess.connect();
		}

		@Override
		protected void onPostExecute(Boolean connected) {
			if (iListener != null) {
				if (connected) iListener.onRootPermissionsGranted(iShellProcess);
				else iListener.onRootPermissionsDenied();
			}
		}

		/**
		 * A PreferencesActivity lends the shell it owns; any other activity gets a new one.
		 */
		public static void start(Activity activity, OnRootPermissionsListener listener) {
			if (activity instanceof PreferencesActivity) ((PreferencesActivity) activity).connect(listener);
			else AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(new ShellProcess(activity, RootMode.ROOT_REQUIRED), listener));
		}
	}
}
