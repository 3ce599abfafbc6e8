/*
 * Passes messages to the onHandleMessage hook only while an owner object is attached, and drops
 * them otherwise. unsetOwner clears the owner only when given the current one, compared by
 * identity.
 */
package com.briravex.utilities;

import android.os.Handler;
import android.os.Message;

public class EnhancedHandler extends Handler {
	private Object iOwner = null;
	
	protected void onHandleMessage(Message msg) {}

	protected Object getOwner() { return iOwner; }
	
	public boolean hasOwner() { return (iOwner != null); }
	
	public boolean isOrphan() { return ! hasOwner(); }
	
	/**
	 * Synchronized with setOwner and unsetOwner, so the owner cannot change mid-message.
	 */
	public synchronized void handleMessage(Message msg) { if (iOwner != null) onHandleMessage(msg); }

	protected void onOwnerAssigned() {}
	
	public synchronized void setOwner(Object owner) {
		iOwner = owner;
		onOwnerAssigned();
	}
	
	protected void onOwnerUnassigned() {}
	
	public synchronized void unsetOwner(Object owner) {
		if (iOwner == owner) {
			iOwner = null;
			onOwnerUnassigned();
		}
	}
	
	protected void removeMessages(int[] what) {
		if (what != null) for (Integer i : what) removeMessages(i);
	}
}
