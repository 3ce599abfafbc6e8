/*
 * Shows a countdown dialog whose progress bar starts full at the given number of seconds and drops
 * by one each second until the dialog dismisses itself. show registers the dialog with one static
 * handler and queues the first tick. Each tick either dismisses the dialog or decrements the bar
 * and queues the next tick, and dismiss unregisters the dialog. The description can optionally be
 * reformatted with the remaining count on each tick.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briravex.toggle3g.R;
import com.briravex.utilities.EnhancedHandler;

public class DelayerDialog extends AlertDialog {
	/**
	 * Shared by every instance and created lazily by the first constructor; the dialog being shown
	 * is handed to it through setOwner, and each TICK is routed to getOwner().
	 */
	private static DelayerDialogHandler iHandler = null;
	
	private ProgressBar iCountDown;
	private TextView iTextView;
	private int iTextResourceId;
	
	public DelayerDialog(Context context, int text_resource_id, int seconds, boolean update_description, boolean cancelable) {
		super(context);
        if (iHandler == null) iHandler = new DelayerDialogHandler();
        init(text_resource_id, seconds, update_description, cancelable);
	}

	@SuppressLint("InflateParams")
	private void init(int text_resource_id, int seconds, boolean update_description, boolean cancelable) {
		View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.delayer_dialog, null, false);
        // Zero means the description stays fixed; otherwise onTick reformats the same string
        // resource with the remaining seconds as its argument.
        iTextResourceId = (update_description ? text_resource_id : 0);
        iTextView = (TextView) layout.findViewById(R.id.description);
        iTextView.setText(getContext().getString(text_resource_id, Integer.valueOf(seconds)));
        iCountDown = (ProgressBar) layout.findViewById(R.id.countdown);
        iCountDown.setMax(seconds);
        iCountDown.setProgress(seconds);
        setCancelable(cancelable);
        setView(layout);
	}
    
    private void onTick() {
		// With seconds = 3, ticks at about 1, 2 and 3 seconds after show set the bar to 2, 1 and
		// 0, and the fourth tick finds 0 and dismisses.
		if(iCountDown.getProgress() <= 0) dismiss();
		else {
	        int count = iCountDown.getProgress() - 1;
			iCountDown.setProgress(count);
			if (iTextResourceId != 0) iTextView.setText(getContext().getString(iTextResourceId, Integer.valueOf(count)));
			iHandler.sendEmptyMessageDelayed(DelayerDialogHandler.TICK, 1000);
		}
    }
    
	public void show() {
		iHandler.setOwner(this);
		iHandler.sendEmptyMessageDelayed(DelayerDialogHandler.TICK, 1000);
		super.show();
	}
	
	public void dismiss() {
		iHandler.unsetOwner(this);
		super.dismiss();
	}
	
     private static class DelayerDialogHandler extends EnhancedHandler {
		public static final int TICK = 1;
		
		@Override
		protected void onHandleMessage(Message message) {
			switch(message.what){
				case TICK:
					((DelayerDialog) getOwner()).onTick();
					break;
			}
		}
		
	}
     
}
