/*
 * Copies the app's APK into the privileged system apps folder through a root shell, or removes it
 * from there, on API level 21 and above, leading the user through confirmation dialogs and a
 * reboot. iOperation is the shared state: the public install and uninstall methods set it from
 * whether the APK file exists and whether the running app carries system flags, then show a
 * dialog. Confirming starts a root shell task whose callback, onRootPermissionsGranted, branches
 * on iOperation to run the copy, removal or reboot commands. After a successful copy or removal
 * the operation moves to a reboot state and the open shell is reused. A flag written at boot
 * records whether the APK existed then, which lets a later install call tell a pending reboot from
 * an install that did not take effect.
 */
package com.briravex.toggle3g;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.ShellProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SystemAppInstaller implements ShellProcess.RootShellProcessConnectorTask.OnRootPermissionsListener {
	
	/**
	 * 21 is the Lollipop API level; below it isInstalled and isUseable report true and both public
	 * methods do nothing.
	 */
	private static final int FIRST_AFFECTED_ANDROID_VERSION = 21;
	
	private static final String PRIVILEGED_APPS_FOLDER_BASE = "/system/priv-app";
	/**
	 * Preference key written by onBootCompleted and cleared after a successful uninstall.
	 */
	private static final String DEVICE_RESTARTED_AFTER_APP_INSTALL_KEY = "device-restarted-after-app-install";
	
	private static final int OPERATION_NONE = 0;
	private static final int OPERATION_INSTALL = 1;
	private static final int OPERATION_UNINSTALL = 2;
	private static final int OPERATION_REBOOT_AFTER_INSTALL = 3;
	private static final int OPERATION_REBOOT_AFTER_UNINSTALL = 4;
	
	private Activity iActivity = null;
	/**
	 * Selects the branch onRootPermissionsGranted runs and the wording and buttons of each dialog,
	 * so it must be set before any dialog or root task starts.
	 */
	private int iOperation = OPERATION_NONE;
	
	private void setActivity(Activity activity) { iActivity = activity; }
	private Activity getActivity() { return iActivity; }

	private ShellProcess.RootShellProcessConnectorTask.OnRootPermissionsListener getRootPermissionsListener() { return this; }
	
	private void onError(int message_resource) {
		ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getActivity().getString(message_resource));
		dialog.setTitle(R.string.error);
		dialog.setCancelable(false);
		// During an install the only button is labelled as an exit, and dismissing the dialog
		// finishes the activity; for other operations it simply closes.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(iOperation == OPERATION_INSTALL ? R.string.exit_button : R.string.accept_button), (DialogInterface.OnClickListener) null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (iOperation == OPERATION_INSTALL) getActivity().finish();
			}
		});
		dialog.show();
	}
	
	private void install() {
		ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getActivity().getString(R.string.needs_become_system_app_advertisement));
		dialog.setTitle(R.string.information);
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.continue_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Continue sets tag to 1, so the dismiss listener below can tell a Continue from
				// an Exit and finishes the activity only on Exit.
				ShellProcess.RootShellProcessConnectorTask.start(getActivity(), getRootPermissionsListener());
				((ShowMessageDialog) dialog).tag = 1;
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.exit_button), (DialogInterface.OnClickListener) null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((ShowMessageDialog) dialog).tag == 0) getActivity().finish();
			}
		});
		dialog.show();
	}
	
	private void uninstall() {
		// This dialog is cancelable and has no dismiss listener, so cancelling leaves the activity
		// open and the system file in place.
		ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getActivity().getString(R.string.uninstall_from_system_confirmation));
		dialog.setTitle(R.string.confirmation);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.continue_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShellProcess.RootShellProcessConnectorTask.start(getActivity(), getRootPermissionsListener());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	private void reboot(final ShellProcess shell_process) {
		ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getActivity().getString(iOperation == OPERATION_REBOOT_AFTER_INSTALL ? R.string.install_completed_reboot_needed : R.string.uninstall_completed_reboot_needed));
		dialog.setTitle(R.string.confirmation);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.continue_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An already open root shell is reused; without one, as when called through
				// reboot(), a new root task is started and its callback reaches the reboot branch.
				if (shell_process != null) onRootPermissionsGranted(shell_process);
				else ShellProcess.RootShellProcessConnectorTask.start(getActivity(), getRootPermissionsListener());
				((ShowMessageDialog) dialog).tag = 1;
			}
		});
		// Only after an install is an exit choice offered; after an uninstall the dialog can only
		// be confirmed or cancelled.
		if (iOperation == OPERATION_REBOOT_AFTER_INSTALL) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.exit_button), (DialogInterface.OnClickListener) null);
		}
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((ShowMessageDialog) dialog).tag == 0) {
					// Declining the reboot closes any shell left open by the install or uninstall
					// step.
					if (shell_process != null) shell_process.disconnect();
					if (iOperation == OPERATION_REBOOT_AFTER_INSTALL) getActivity().finish();
				}
			}
		});
		dialog.show();
	}
	
	private void reboot() {
		reboot(null);
	}
	
	private static String getSystemAppFilePathname(Context context) {
		// For example, the package com.briravex.toggle3g gives
		// /system/priv-app/com.briravex.toggle3g.apk.
		return String.format("%s/%s.apk", PRIVILEGED_APPS_FOLDER_BASE, context.getPackageName());
	}
	
	public static boolean isInstalled(Context context) {
		// Only checks that the copied APK is present, not that the system has loaded it.
		return (Build.VERSION.SDK_INT < FIRST_AFFECTED_ANDROID_VERSION) || (new File(getSystemAppFilePathname(context)).exists());
	}
	
	public static boolean isUseable(Context context) {
		// True when the running package carries the system or updated-system flag, which the
		// copied APK only gains after a reboot.
		return (Build.VERSION.SDK_INT < FIRST_AFFECTED_ANDROID_VERSION) || ((context.getApplicationInfo().flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
	}
	
	private static boolean deviceRestartedAfterAppInstall(Context context) {
		// Reads false when onBootCompleted has never stored a value.
		return ApplicationPreferences.getBoolean(DEVICE_RESTARTED_AFTER_APP_INSTALL_KEY, false);
	}
	
	public static void onBootCompleted(Context context) {
		// Records whether the APK was present at boot, so true means a reboot happened after it
		// was copied.
		ApplicationPreferences.putBoolean(DEVICE_RESTARTED_AFTER_APP_INSTALL_KEY, isInstalled(context));
	}
	
	public synchronized void install(Activity activity) {
		if (Build.VERSION.SDK_INT >= FIRST_AFFECTED_ANDROID_VERSION) {
			setActivity(activity);
			// The order is missing APK, then already usable, then rebooted but still unusable,
			// then a reboot still pending.
			if (!isInstalled(activity)) {
				iOperation = OPERATION_INSTALL;
				install();
			} else if (isUseable(activity)) {
				// App is installed and useable: nothing to do
			} else if (deviceRestartedAfterAppInstall(activity)) {
				// Restart already done after installation but app remains unuseable
				onError(R.string.app_seems_unusable);
			} else { // App is already installed, is not useable and device not restarted after app install
				iOperation = OPERATION_REBOOT_AFTER_INSTALL;
				reboot();
			}
		}
	}
	
	public synchronized void uninstall(Activity activity) {
		if (Build.VERSION.SDK_INT >= FIRST_AFFECTED_ANDROID_VERSION) {
			setActivity(activity);
			// An APK that is gone while the app still has system flags means the removal is done
			// but the device has not been rebooted yet.
			if (isInstalled(activity)) {
				iOperation = OPERATION_UNINSTALL;
				uninstall();
			} else {
				if (isUseable(activity)) {
					iOperation = OPERATION_REBOOT_AFTER_UNINSTALL;
					reboot();
				} else {
					// App is neither installed nor useable: nothing to do
				}
			}
		}
	}
    
    @Override
	public void onRootPermissionsGranted(ShellProcess shell_process) {
		if (iOperation == OPERATION_INSTALL) {
			List<String> commands = new ArrayList<String>();
			commands.add("mount -o rw,remount /system");
			// Copies the APK the app is running from into the system folder; 0644 makes it
			// readable by everyone and writable only by its owner.
			commands.add(String.format("cp %s %s", getActivity().getApplicationInfo().sourceDir, getSystemAppFilePathname(getActivity())));
			commands.add(String.format("chmod 0644 %s", getSystemAppFilePathname(getActivity())));
			commands.add("mount -o ro,remount /system");
			ShellProcess.ShellProcessExecutor shell_process_executor = shell_process.getShellProcessExecutor();
			// Success needs both a clean command run and the APK actually present at its target
			// path.
			if ((shell_process_executor.execute(commands)) && (isInstalled(shell_process_executor.getContext())))  {
				iOperation = OPERATION_REBOOT_AFTER_INSTALL;
				reboot(shell_process);
			} else {
				shell_process.disconnect();
				onError(R.string.cant_complete_install_operation);
			}
		} else if (iOperation == OPERATION_UNINSTALL) {
			List<String> commands = new ArrayList<String>();
			commands.add("mount -o rw,remount /system");
			commands.add(String.format("rm %s", getSystemAppFilePathname(getActivity())));
			commands.add("mount -o ro,remount /system");
			ShellProcess.ShellProcessExecutor shell_process_executor = shell_process.getShellProcessExecutor();
			if (!shell_process_executor.execute(commands)) {
				shell_process.disconnect();
				onError(R.string.cant_complete_uninstall_operation);
			} else {
				// Clearing the flag keeps a later install from being taken as already rebooted.
				ApplicationPreferences.removeKey(DEVICE_RESTARTED_AFTER_APP_INSTALL_KEY);
				iOperation = OPERATION_REBOOT_AFTER_UNINSTALL;
				reboot(shell_process);
			}
		} else if ((iOperation == OPERATION_REBOOT_AFTER_INSTALL) || (iOperation == OPERATION_REBOOT_AFTER_UNINSTALL)) {
			List<String> commands = new ArrayList<String>();
			// sync writes pending file data to storage before the restart command runs.
			commands.add("sync"); //$NON-NLS-1$
			commands.add("restart"); //$NON-NLS-1$
			ShellProcess.ShellProcessExecutor shell_process_executor = shell_process.getShellProcessExecutor();
			// Falls back to "reboot" when "restart" fails or reports errors
			if ((!shell_process_executor.execute(commands)) || (shell_process_executor.getErrorOutput() != null)) shell_process_executor.execute("reboot"); //$NON-NLS-1$
		}
	}
    
    @Override
	public void onRootPermissionsDenied() {
		// During an install this error's dismissal also finishes the activity.
		onError(R.string.cant_got_root_permissions);
	}
}
