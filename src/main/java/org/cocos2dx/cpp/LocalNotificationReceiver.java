/*
 * Points the base receiver's launcher icon, status-bar icon and title at this app's resources.
 */
package org.cocos2dx.cpp;

public class LocalNotificationReceiver extends BaseNotificationReceiver
{
    public LocalNotificationReceiver()
    {
        ic_launcher = R.mipmap.ic_launcher;
        ic_stat_notification = R.drawable.ic_stat_notification;
        app_name = R.string.app_name;
    }
}
