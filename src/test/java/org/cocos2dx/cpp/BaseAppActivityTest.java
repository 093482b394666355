/*
 * Drives BaseAppActivity's static helpers through an AppActivity started under Robolectric before
 * each test: local notifications scheduled on AlarmManager and posted by
 * LocalNotificationReceiver, rate-me and alert dialogs, opening apps or store pages, device and
 * build info, screen settings, notification settings and saving images to the gallery. The checks
 * read that activity's shadows, and work queued on loopers is run with idle() before dialogs,
 * started activities or notifications are read.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import com.rennoto.plugin.iap.ShadowIAP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BaseAppActivityTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The shadow lists the alarms that the helpers set on the activity's AlarmManager, and can
     * fire one.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private Intent nextStartedActivity() {
        // Work posted to the main looper is run first, so an activity started from it is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when no dialog has been shown, which the Android rate-me test relies on.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() {
        long now = System.currentTimeMillis();
        // The arguments are the text, a delay in seconds and an id: 60 seconds gives a trigger
        // about now + 60000 ms, checked within 2000 ms.
        BaseAppActivity.showLocalNotification("Your lives are full", 60, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 2000);
        // The alarm's pending intent carries an intent aimed at LocalNotificationReceiver, which
        // posts the notification.
        assertEquals(LocalNotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing sends the broadcast; idling the main looper lets the receiver run before the
        // manager is read.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        // The title is the app name, read through the app_name resource id that
        // LocalNotificationReceiver sets.
        assertEquals("Bimi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lives are full", notification.extras.getString(Notification.EXTRA_TEXT));

        BaseAppActivity.showLocalNotification("Again", 1, 8);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // A second id gives a second notification rather than replacing the first, while both
        // share one channel.
        assertEquals(2, shadowOf(manager).size());
        assertEquals(1, manager.getNotificationChannels().size());

        // A bare BaseNotificationReceiver has none of the resource ids set, and the count staying
        // at 2 shows it posts nothing.
        new BaseNotificationReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
        assertEquals("a receiver without ids posts nothing", 2, shadowOf(manager).size());

        // The alarm is set first; lowering SDK_INT to 25 before it fires makes the receiver take
        // its pre-Oreo path, and id 9 must still be posted.
        BaseAppActivity.showLocalNotification("Before Oreo", 1, 9);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Before Oreo", shadowOf(manager).getNotification(9).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void scheduledNotificationIsCanceledByIdAndOnResume() {
        BaseAppActivity.showLocalNotification("Come back", 60, 1);
        BaseAppActivity.cancelLocalNotification(1);
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        BaseAppActivity.showLocalNotification("Come back", 60, 1);
        // Resuming the activity is expected to clear scheduled alarms too.
        controller.pause().resume();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        BaseAppActivity.showLocalNotification("Come back", 60, 1);
        BaseAppActivity.showLocalNotification("Your chest is ready", 120, 2);
        // Only the alarm for id 1 goes; the survivor is identified by its notification_id extra,
        // 2.
        BaseAppActivity.cancelLocalNotification(1);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(2, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("notification_id", 0));
    }

    @Test
    public void rateMeDialogOnAmazonNamesTheAppAndStoreAndOpensTheUrl() {
        // On amazon the helper shows its own dialog instead of the review flow tested below.
        ShadowIAP.targetPlatform = "amazon";
        String url = "amzn://apps/android?p=org.cocos2dx.cpp";
        // The placeholders %APPNAME% and %STORE% are replaced by the app name and the given store
        // name: 'Rate %APPNAME%' becomes 'Rate Bimi'.
        BaseAppActivity.showRateMeDialog(url, "Amazon Appstore", "Rate %APPNAME%", "Like it? Rate it on %STORE%", "Rate", "Later");
        AlertDialog dialog = shownDialog();
        assertEquals("Rate Bimi", shadowOf(dialog).getTitle().toString());
        assertEquals("Like it? Rate it on Amazon Appstore", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent opened = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(url), opened.getData());

        BaseAppActivity.showRateMeDialog(url, "Amazon Appstore", "Rate %APPNAME%", "Rate it", "Rate", "Later");
        dialog = shownDialog();
        // The neutral button, here labelled Later, starts nothing and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNull(nextStartedActivity());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateMeOnAndroidAsksThePlayStoreReviewService() {
        // The default platform is not amazon, so no dialog is expected; the request goes to the
        // Play Store in-app review service instead.
        BaseAppActivity.showRateMeDialog("market://details?id=org.cocos2dx.cpp", "Google Play", "Rate %APPNAME%", "Rate it", "Rate", "Later");

        assertNull(shownDialog());
        // Every looper is idled, not only the main one, so work queued on other loopers has run
        // before the started service is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        Intent review = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The review flow binds a service in the Play Store package, recorded by the application's
        // shadow.
        assertEquals("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE", review.getAction());
        assertEquals("com.android.vending", review.getPackage());
    }

    @Test
    public void alertShowsTheMessageAndButton() {
        BaseAppActivity.showAlert("Saved to your gallery", "OK");

        AlertDialog dialog = shownDialog();
        assertEquals("Saved to your gallery", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void opensAnInstalledAppOrItsStorePage() {
        assertTrue(BaseAppActivity.canOpenApplication("org.cocos2dx.cpp"));
        assertFalse(BaseAppActivity.canOpenApplication("com.example.missing"));

        // An installed package is launched through its launch intent, here AppActivity itself.
        BaseAppActivity.openApplication("org.cocos2dx.cpp", "market://details?id=org.cocos2dx.cpp");
        assertEquals(AppActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // A package that is not installed falls back to the store URL, opened with ACTION_VIEW.
        BaseAppActivity.openApplication("com.example.missing", "market://details?id=com.example.missing");
        Intent store = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.missing", store.getDataString());
    }

    @Test
    public void tellsTheDeviceAndAppInfo() {
        assertEquals(Build.VERSION.RELEASE, BaseAppActivity.getSystemVersion());
        // The build version is the version name with the version code in parentheses, 1.0 and 1
        // giving 1.0(1); the application version is the name alone.
        assertEquals("1.0(1)", BaseAppActivity.getCurrentBuildVersion());
        assertEquals("1.0", BaseAppActivity.getApplicationVersion());
        ShadowBuild.setDevice("herolte");
        ShadowBuild.setModel("SM-G930F");
        assertEquals("Galaxy S7", BaseAppActivity.getDeviceModel());
        assertFalse(BaseAppActivity.isInternetAvailable());

        assertFalse(BaseAppActivity.isDeviceTablet());
        // A screen of 1280 by 800 dp counts as a tablet, where the default qualifiers did not.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
        assertTrue(BaseAppActivity.isDeviceTablet());
    }

    @Test
    public void setsUpTheScreen() {
        BaseAppActivity.setLandscapeOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        BaseAppActivity.setPortraitOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        BaseAppActivity.setMultiTouchEnabled(true);
        assertTrue(activity.getGLSurfaceView().isMultipleTouchEnabled());

        // Disabling the idle timer keeps the screen on through the GL view, and enabling it clears
        // that again.
        BaseAppActivity.setIdleTimerDisabled(true);
        assertTrue(activity.getGLSurfaceView().getKeepScreenOn());
        BaseAppActivity.setIdleTimerDisabled(false);
        assertFalse(activity.getGLSurfaceView().getKeepScreenOn());

        // Masking with the flag checks only that bit of the window's flags, whatever else is set.
        int accelerated = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        BaseAppActivity.setHardwareAccelerated(true);
        assertEquals(accelerated, activity.getWindow().getAttributes().flags & accelerated);
        BaseAppActivity.setHardwareAccelerated(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & accelerated);
    }

    @Test
    public void opensTheAppsNotificationSettings() {
        BaseAppActivity.manageNotifications();

        Intent settings = nextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("org.cocos2dx.cpp", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * Native graphics make Bitmap compress and decode produce and read real PNG bytes, which the
     * last checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savesADecodableImageToTheGalleryWithPermission() throws Exception {
        File image = File.createTempFile("drawing", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Without the storage permission the save fails and the helper asks for
        // WRITE_EXTERNAL_STORAGE.
        assertFalse(BaseAppActivity.saveImageToGallery(image.getPath()));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The test expects the first inserted row to be numbered 1, so bytes written to that row
        // are captured here.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);
        assertTrue(BaseAppActivity.saveImageToGallery(image.getPath()));
        assertEquals("drawing_image", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.TITLE));
        // The captured bytes must decode as a bitmap, showing the image itself was written.
        assertNotNull(BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size()));

        // An empty file decodes to no image, so the save fails, and the row it had inserted, the
        // second, is deleted.
        File notAnImage = File.createTempFile("drawing", ".png");
        assertFalse(BaseAppActivity.saveImageToGallery(notAnImage.getPath()));
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), resolver.getDeletedUris().get(0));
    }
}
