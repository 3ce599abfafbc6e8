/*
 * Base for a service's ongoing notification: subclasses supply build(), and this class posts,
 * replaces or removes it under one id, either as the service's foreground notification or as a
 * normal one. iVisible records whether it is posted. Each public method is synchronized on the
 * instance, so calls from different threads don't interleave. A null from build() means there is
 * nothing to show: show then does nothing and update hides.
 */
package com.briravex.utilities;

import android.app.Notification;
import android.app.Service;
import android.support.v4.app.NotificationManagerCompat;

public abstract class ServiceNotification {
    private final Service iService;
    private final int iNotificationId;
    private boolean iForegroundService;
    private boolean iVisible = false;
    
    public ServiceNotification (Service service, int id, boolean foregroundService) {
        iService = service;
        iNotificationId = id;
        iForegroundService = foregroundService;
    }
    
    public synchronized void show () {
        if (iVisible == false) {
            final Notification notification = build();
            if (notification != null) {
                // Clearing auto-cancel keeps a tap on the notification from dismissing it.
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
                if (iForegroundService) iService.startForeground(iNotificationId, notification);
                else NotificationManagerCompat.from(iService).notify(iNotificationId, notification);
                iVisible = true;
            }
        }
    }
    
    public synchronized void hide () {
        if (iVisible == true) {
            // stopForeground(true) ends the foreground state and also removes the notification.
            if (iForegroundService) iService.stopForeground(true);
            else NotificationManagerCompat.from(iService).cancel(iNotificationId);
            iVisible = false;
        }
    }
    
    public synchronized void update () {
        Notification notification = build();
        if (notification != null) {
            notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            // Foreground is started only for the first posting; once visible, notifying again with
            // the same id replaces the content in place, a foreground notification included.
            if ((iVisible == false) && iForegroundService) iService.startForeground(iNotificationId, notification);
            else NotificationManagerCompat.from(iService).notify(iNotificationId, notification);
            iVisible = true;
        } else hide();
    }
    
    public synchronized boolean isVisible () {
        return iVisible;
    }
    
    public synchronized void setForeground (boolean yes) {
        if (iForegroundService != yes) {
            // Switching mode while shown needs a hide in the old mode and a show in the new one so
            // the notification moves between foreground and plain posting.
            boolean visible = iVisible;
            hide();
            iForegroundService = yes;
            if (visible) show();
        }
    }
    
    /**
     * Called on every show and update; returning null makes update remove the notification.
     */
    protected abstract Notification build ();
}
