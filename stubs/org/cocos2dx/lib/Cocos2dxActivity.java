// Stand-in for the cocos2d-x engine's Cocos2dxActivity: only what the game's activity calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity
{
    private static Context sContext;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    /**
     * Only keeps the context and shows a bare GL view, while the engine's activity also loads its
     * native libraries.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sContext = this;
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView()
    {
        return mGLSurfaceView;
    }

    public static Context getContext()
    {
        return sContext;
    }
}
