// Stand-in for the cocos2d-x engine's GL view: a plain GLSurfaceView that keeps the multi-touch flag.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView
{
    private boolean mMultipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context)
    {
        super(context);
    }

    /**
     * No touch handling reads this flag here.
     */
    public void setMultipleTouchEnabled(boolean enabled)
    {
        mMultipleTouchEnabled = enabled;
    }

    public boolean isMultipleTouchEnabled()
    {
        return mMultipleTouchEnabled;
    }
}
