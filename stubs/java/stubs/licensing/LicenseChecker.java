package stubs.licensing;

import android.content.Context;

/**
 * Stand-in for the maker's licence check of registration keys, which can't be had here. It always
 * refuses: no key is valid.
 */
public class LicenseChecker {
	public static boolean isKeyValid(Context context, String account, String key) {
		return false;
	}
}
