/*
 * Supplies the base activity's app name from the app_name string resource.
 */
package org.cocos2dx.cpp;

public class AppActivity extends BaseAppActivity
{
    @Override
    public String getAppName()
    {
        return getString(R.string.app_name);
    }
}
