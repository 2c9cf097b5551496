/*
 * Drives the app's launch screen under Robolectric to check its phone-state permission gate. The
 * launcher activity starts AppActivity at once when the permission is already held; otherwise it
 * requests it under code 100 and starts the game only on a grant. A denial shows a dialog whose
 * positive button opens the app's details settings screen. The request repeats on returning to the
 * screen and on the back key. Tests grant permissions through the application shadow, answer
 * requests with answer, and check for the game start with gameStarted, which consumes the starts
 * it reads.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from launch so tests can drive later lifecycle steps, such as pause, stop and restart,
     * on the same activity.
     */
    private ActivityController<? extends Activity> controller;

    /** Starts the app as the launcher does, from the MAIN/LAUNCHER intent that its manifest declares. */
    private Activity launch() throws Exception {
        // Returns null, and the next line then throws, if the manifest declares no launcher
        // activity for this package name.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("org.cocos2dx.javascript");
        // The launcher class comes from the manifest rather than being named here, so the
        // instanceof check in the first test confirms which screen the manifest actually launches.
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume, so any permission check made while starting has
        // already happened by the time this returns.
        controller = Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup();
        return controller.get();
    }

    /** The system's answer to the open permission request. */
    private void answer(Activity activity, int result) {
        // Robolectric records the permission request as a start for result; this call also removes
        // it from its queue, so every answer needs a fresh request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The names and results arrays are parallel: index 0 pairs READ_PHONE_STATE with the given
        // grant or denial.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{PHONE_STATE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private boolean gameStarted(Activity activity) {
        // Polling empties the queue of started activities, so a later call sees only starts made
        // after this one; other intents, such as the settings screen, are discarded on the way.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(AppActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchWithPermissionStartsGameAtOnce() throws Exception {
        shadowOf(app).grantPermissions(PHONE_STATE);
        Activity activity = launch();

        assertTrue(activity instanceof PermissionActivity);
        assertEquals("org.cocos2dx.javascript", activity.getPackageName());
        // With the permission already held, no request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(gameStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithoutPermissionAsksThenGrantedStartsGame() throws Exception {
        Activity activity = launch();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{PHONE_STATE}, request.requestedPermissions);
        assertFalse(gameStarted(activity));

        // Granting beforehand means only the wrong request code 99 can keep the game from starting
        // in the next step.
        shadowOf(app).grantPermissions(PHONE_STATE);
        // An answer under another request code is ignored.
        activity.onRequestPermissionsResult(99, new String[]{PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(gameStarted(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(gameStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedShowsDialogWhoseSettingsButtonOpensAppDetails() throws Exception {
        Activity activity = launch();
        answer(activity, PackageManager.PERMISSION_DENIED);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("设置", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(gameStarted(activity));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's handling may be posted to the main looper; idling runs it before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The expected data is a package URI built from the app's own package name.
        assertEquals(Uri.parse("package:org.cocos2dx.javascript"), settings.getData());
    }

    @Test
    public void asksAgainOnReturnAndOnBackUntilGrantedInSettings() throws Exception {
        Activity activity = launch();
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        answer(activity, PackageManager.PERMISSION_DENIED);

        // Leaving and coming back, as from the settings screen, must trigger a fresh request while
        // the permission is still denied.
        controller.pause().stop().restart();
        PermissionsRequest onReturn = shadowOf(activity).getLastRequestedPermission();
        // assertNotSame proves this is a new request object, not the one recorded at launch.
        assertNotSame(first, onReturn);
        assertArrayEquals(new String[]{PHONE_STATE}, onReturn.requestedPermissions);
        answer(activity, PackageManager.PERMISSION_DENIED);

        // Back must ask again instead of closing the screen, which the isFinishing check below
        // confirms.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PermissionsRequest onBack = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(onReturn, onBack);
        assertArrayEquals(new String[]{PHONE_STATE}, onBack.requestedPermissions);
        assertFalse(gameStarted(activity));
        assertFalse(activity.isFinishing());
        // Answered so that no request is still pending when the permission is granted below.
        answer(activity, PackageManager.PERMISSION_DENIED);

        // Granted in settings: coming back starts the game with no new request.
        shadowOf(app).grantPermissions(PHONE_STATE);
        controller.pause().stop().restart();
        // Equality with the onBack request shows that this return made no new request.
        assertEquals(onBack, shadowOf(activity).getLastRequestedPermission());
        assertTrue(gameStarted(activity));
    }
}
