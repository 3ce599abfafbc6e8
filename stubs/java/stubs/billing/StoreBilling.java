package stubs.billing;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which this machine lacks. There is no store here,
 * so nothing is ever bought through it: a product counts as bought only after a test's own call to
 * setPurchased.
 */
public class StoreBilling {
	public static final String ACTION_BUY = "stubs.billing.BUY";
	public static final String EXTRA_PRODUCT = "product";

	private static final Set<String> iPurchased = new HashSet<String>();

	/**
	 * The request for the store's purchase screen. No app on this machine answers it.
	 */
	public static Intent getBuyIntent(Context context, String product) {
		return new Intent(ACTION_BUY).setPackage(context.getPackageName()).putExtra(EXTRA_PRODUCT, product);
	}

	public static synchronized boolean isPurchased(Context context, String product) {
		return iPurchased.contains(product);
	}

	/**
	 * For tests only.
	 */
	public static synchronized void setPurchased(String product, boolean purchased) {
		if (purchased) iPurchased.add(product);
		else iPurchased.remove(product);
	}
}
