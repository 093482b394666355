/*
 * Bridges a cocos2d-x game to Android services through static helpers that share the sActivity
 * reference. onCreate sets that reference and starts IAP only for the task-root instance, and
 * onDestroy tears IAP down for the same instance. Most helpers dereference sActivity directly, so
 * they rely on onCreate having run first. Local notifications are AlarmManager broadcasts to
 * LocalNotificationReceiver, keyed by an integer id that both scheduling and cancelling rebuild
 * through getPendingIntent. Dialogs, window flags and review prompts are posted to the UI thread,
 * while version, device and tablet queries return at once.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.rennoto.plugin.Platform;
import com.rennoto.plugin.iap.IAP;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.jaredrummler.android.device.DeviceName;

import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class BaseAppActivity extends Cocos2dxActivity
{
    /**
     * Set only by a task-root instance in onCreate and null until then; runOnMainThread,
     * setMultiTouchEnabled and showRateMeDialog check for null, the other helpers do not.
     */
    protected static BaseAppActivity sActivity;
    /**
     * Remembers the last requested multi-touch setting so onCreate can apply it to the GL view
     * even when it was requested before any activity existed.
     */
    protected static boolean multiTouchesEnabled;
    protected static final String TAG = BaseAppActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A non-root instance leaves IAP and sActivity untouched, so the root instance keeps
        // ownership of both.
        if(!isTaskRoot()) return;
        
        IAP.init(this);
        
        sActivity = this;
        setMultiTouchEnabled(multiTouchesEnabled);
    }

    /**
     * The id doubles as the request code, and Intent matching ignores extras, so a call with a
     * null message yields the same PendingIntent as the scheduled one; FLAG_UPDATE_CURRENT
     * replaces the stored message when an id is reused.
     */
    private static PendingIntent getPendingIntent(String message, int id)
    {
        Intent notificationIntent = new Intent(sActivity.getApplicationContext(), LocalNotificationReceiver.class);
        notificationIntent.putExtra("notification_id", id);
        notificationIntent.putExtra("message", message);

        return PendingIntent.getBroadcast(sActivity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Clears any pending alarm for notification id 1 whenever the activity returns to the
        // foreground.
        cancelLocalNotification(1);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Mirrors onCreate: only the root instance, which called IAP.init, calls IAP.destroy.
        if(isTaskRoot())
        {
            IAP.destroy();
        }
        super.onDestroy();
    }

    /**
     * Supplies the text for the %APPNAME% placeholder in dialog titles; this class returns an
     * empty string.
     */
    public String getAppName()
    {
        return "";
    }

    /**
     * Schedules a one-shot wake-up alarm, e.g. seconds 3600 fires the broadcast one hour from now;
     * scheduling the same id again replaces the earlier alarm and message because the
     * PendingIntent matches.
     */
    public static void showLocalNotification(String message, int seconds, int id)
    {
        Log.d("notification", "Schedule notification: \"" + message + "\" after " + seconds + " sec.");
        PendingIntent notificationIntent = BaseAppActivity.getPendingIntent(message, id);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, seconds);

        AlarmManager alarmManager = (AlarmManager) sActivity.getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), notificationIntent);
    }

    public static void cancelLocalNotification(int id)
    {
        Log.d("notification", "Cancel pending notification");
        PendingIntent notificationIntent = BaseAppActivity.getPendingIntent(null, id);

        AlarmManager alarmManager = (AlarmManager) sActivity.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(notificationIntent);
    }

    public static void setHardwareAccelerated(final boolean _accelerated)
    {
         // Window flags are changed on the UI thread, so the change takes effect asynchronously
         // after this method returns.
         BaseAppActivity.sActivity.runOnUiThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    final Window window =  BaseAppActivity.sActivity.getWindow();
                    Log.d(BaseAppActivity.TAG, "Set hardware acceleration " + (_accelerated ? "enabled" : "disabled"));
                    if(_accelerated)
                    {
                        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                    }
                    else
                    {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                    }
                }
            }
         );
    }

    public static void openApplication(String packageName, String appStoreUrl)
    {
        Log.d(BaseAppActivity.TAG, "openApplication(" + packageName + ", " + appStoreUrl + ")");

        // A non-null launch intent means the package is installed with a launchable activity;
        // otherwise the store URL is opened with a VIEW intent.
        Intent intent = BaseAppActivity.sActivity.getPackageManager().getLaunchIntentForPackage(packageName);
        if(intent != null)
        {
            BaseAppActivity.sActivity.startActivity(intent);
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
            BaseAppActivity.sActivity.startActivity(intent);
        }
    }
    
    public static String getSystemVersion()
    {
        Log.d(TAG, "getSystemVersion()");
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the version name followed by the version code in parentheses, e.g. "1.4.2(37)"; if
     * the lookup fails the code stays -1, giving "(-1)".
     */
    public static String getCurrentBuildVersion()
    {
        String versionName = "";
        int versionCode = -1;

        try
        {
            PackageInfo pInfo = sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return String.format("%s(%s)", versionName, versionCode);
    }
    
    public static String getDeviceModel()
    {
        return DeviceName.getDeviceName();
    }

    /**
     * Posts to the UI thread once sActivity exists; before that the runnable runs synchronously on
     * the caller's thread.
     */
    public static void runOnMainThread(final Runnable runnable)
    {
        if (sActivity != null)
        {
            sActivity.runOnUiThread(runnable);
        }
        else
        {
            Log.d("IAP", "Runnable executed in current thread.");
            runnable.run();
        }
    }

    /**
     * Estimates the physical diagonal in inches from pixels and dpi: 1080x1920 at 420 dpi on both
     * axes gives 2.57 by 4.57 inches, a diagonal of about 5.24, so not a tablet; the threshold is
     * 6.5 inches, or 5.5 for the one manufacturer named.
     */
    public static boolean isDeviceTablet()
    {
        DisplayMetrics dm = new DisplayMetrics();
        BaseAppActivity.sActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        float x = dm.heightPixels / dm.ydpi;
        float y = dm.widthPixels / dm.xdpi;
        double d = Math.sqrt(x * x + y * y);

        return (d >= (Build.MANUFACTURER.equals("Amazon") ? 5.5 : 6.5));
    }

    public static void showRateMeDialog(String appItunesURL,
                                        String appStoreName,
                                        String title,
                                        String message,
                                        String sendButton,
                                        String cancelButton)
    {
        if (BaseAppActivity.sActivity == null) return;

        // On Lollipop and later, unless IAP reports the excluded target platform, the Play in-app
        // review flow is used and the URL, title, message and button texts go unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !IAP.getTargetPlatform().equals(Platform.AMAZON.toString()))
        {
            BaseAppActivity.sActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final ReviewManager reviewManager = ReviewManagerFactory.create(sActivity);
                    Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                    // The review prompt is launched only after requestReviewFlow succeeds; a
                    // failed request ends with nothing shown.
                    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                        @Override
                        public void onComplete(Task<ReviewInfo> task) {
                            if (task.isSuccessful())
                            {
                                ReviewInfo reviewInfo = task.getResult();
                                Task<Void> flow = reviewManager.launchReviewFlow( sActivity, reviewInfo);
                                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // The flow has finished. The API does not indicate whether the user
                                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                                        // matter the result, we continue our app flow.
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
        else
        {
            // Fallback dialog: %APPNAME% in the title and %STORE% in the message are replaced, the
            // builder is prepared on the calling thread, and only show() is posted to the UI
            // thread.
            final AlertDialog.Builder builder = new AlertDialog.Builder(BaseAppActivity.sActivity);

            builder.setTitle(title.replaceAll("%APPNAME%", BaseAppActivity.sActivity.getAppName()));
            builder.setMessage(message.replaceAll("%STORE%", appStoreName));
            
            final Uri uri = Uri.parse(appItunesURL);

            builder.setNeutralButton(cancelButton, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(sendButton, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // A missing handler for the store URI is swallowed, so the tap just closes the
                    // dialog.
                    try
                    {
                        BaseAppActivity.sActivity.startActivity(goToMarket);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        //Handle the situation that this intent is not supported by this device (unlikely)
                    }
                }
            });

            BaseAppActivity.sActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    builder.show();
                }
            });
        }
    }

    public static void setLandscapeOrientation ()
    {
        sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }


    public static void setPortraitOrientation ()
    {
        sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static void setMultiTouchEnabled(boolean p_enabled)
    {
        // Recorded first so a later onCreate reapplies it; with no activity yet there is no GL
        // view to update.
        multiTouchesEnabled = p_enabled;

        if (sActivity == null)
        {
            return;
        }

        final Cocos2dxGLSurfaceView view = sActivity.getGLSurfaceView();
        view.setMultipleTouchEnabled(p_enabled);
    }
    
    /**
     * Opens the system notification settings for this app, choosing the intent by API level: Oreo
     * and later pass the package in the standard package extra, Lollipop through Nougat use the
     * app_package and app_uid extras, and older versions open the app details screen addressed by
     * a package: URI.
     */
    public static void manageNotifications()
    {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

            intent.putExtra("android.provider.extra.APP_PACKAGE", sActivity.getApplicationContext().getPackageName());
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

            intent.putExtra("app_package", sActivity.getApplicationContext().getPackageName());
            intent.putExtra("app_uid", sActivity.getApplicationContext().getApplicationInfo().uid);
        }
        else
        {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + sActivity.getApplicationContext().getPackageName()));
        }
        sActivity.startActivity(intent);
    }
    
    /**
     * Copies the image file at filename into the shared gallery as a PNG and returns true only
     * when the whole copy succeeded.
     */
    public static boolean saveImageToGallery(String filename)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // On Marshmallow and later a missing storage permission triggers a runtime request
            // with request code 1 and returns false at once, so the caller has to try again after
            // it is granted.
            if (sActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
            {
                Log.v(TAG, "Permission is granted");
            } else
            {
                Log.v(TAG, "Permission is revoked");
                sActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }

        Log.d(TAG, "-------------SAVE IMAGE TO Gallery");

        final String descr, title, image;
        Uri url = null;

        title = "drawing_image";
        image = "image";
        descr = "desc";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, image);
        values.put(MediaStore.Images.Media.DESCRIPTION, descr);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, following the MediaStore column
        // units.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Bitmap bmp = BitmapFactory.decodeFile(filename);
        
        try
        {
            // The gallery row is created before any bytes are written, so each failure path after
            // this deletes it rather than leave an empty entry; a null bitmap means the file could
            // not be read or decoded.
            url = sActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (bmp != null)
            {
                OutputStream os = sActivity.getContentResolver().openOutputStream(url);
                try
                {
                    // PNG is lossless, so the quality argument 50 does not change the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 50, os);
                }
                finally
                {
                    os.close();
                }
            }
            else
            {
                // delete the partial image
                sActivity.getContentResolver().delete(url, null, null);
                return false;
            }
        }
        catch (Exception e)
        {
            if (url != null)
            {
                // delete the partial image
                sActivity.getContentResolver().delete(url, null, null);
            }
            return false;
        }

        return true;
    }
    
    /**
     * Any exception during the host name lookup, such as having no network, yields false; a lookup
     * that returns an address yields true.
     */
    public static  boolean isInternetAvailable()
    {
        Log.d(TAG, "isInternetAvailable()");

        boolean empty;
        try
        {
            InetAddress ipAddr = InetAddress.getByName("google.com");
            empty = ipAddr.equals("");
        }
        catch (Exception e)
        {
            return false;
        }
        return !empty;
    }
    
    /**
     * Builds a single-button alert on the calling thread and posts only show() to the UI thread;
     * the button just dismisses it.
     */
    public static void showAlert(String message, String button)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(BaseAppActivity.sActivity);
        
        builder.setTitle("".replaceAll("%APPNAME%", BaseAppActivity.sActivity.getAppName()));
        builder.setMessage(message);
        
        builder.setPositiveButton(button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        
        BaseAppActivity.sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * True keeps the screen on while the GL view is visible; false lets the normal screen timeout
     * apply again.
     */
    public static void setIdleTimerDisabled(Boolean disable)
    {
        sActivity.getGLSurfaceView().setKeepScreenOn(disable);
    }

    /**
     * The package lookup serves as an existence test: an installed package returns true, an
     * unknown one throws NameNotFoundException and returns false.
     */
    public static boolean canOpenApplication(String packageName)
    {
        PackageManager pm = AppActivity.getContext().getPackageManager();
        try
        {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Unlike getCurrentBuildVersion, returns only the version name, falling back to an empty
     * string when the lookup fails.
     */
    public static String getApplicationVersion()
    {
        PackageManager manager = AppActivity.getContext().getPackageManager();
        String version = "";
        try
        {
            PackageInfo info = manager.getPackageInfo(AppActivity.getContext().getPackageName(), PackageManager.GET_ACTIVITIES);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {}

        return version;
    }
}
