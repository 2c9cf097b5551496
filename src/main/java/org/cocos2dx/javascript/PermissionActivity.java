/*
 * Gates entry into AppActivity on runtime permissions. On Android M and later, onCreate and
 * onRestart collect each listed permission that is not yet granted and request them together. If
 * none are missing, or on older releases, next starts AppActivity and finishes this activity. The
 * request result is rechecked against the live grant state. A denial shows a dialog that either
 * opens the app's system settings page or exits the process. Coming back from settings triggers
 * onRestart, which repeats the check, so granting there leads straight into the game.
 */
package org.cocos2dx.javascript;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {
    /**
     * Request code 100 tags the permission request so that onRequestPermissionsResult can match
     * its own callback.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 0x64;
    private static Class clazz = AppActivity.class;

    /**
     * Rebuilt on each check, so it holds only the permissions still missing at that moment.
     */
    private List<String> mNeedRequestPMSList = new ArrayList<>();
    /**
     * Every entry here must be granted before next runs, so adding a permission makes it required.
     */
    private String[] permissionList = new String[]{
            "android.permission.READ_PHONE_STATE"
    };

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions();
        } else {
            // Pre-Android-M don't need to (and can't) request permissions
            // at run time.
            next();
        }
    }


    /*
     * 检查所有权限（只要有一个没有授权，就进行权限申请）
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermissions() {
        // Cleared first because the check reruns on restart and on back presses, and stale entries
        // would otherwise be requested again.
        mNeedRequestPMSList.clear();
        for (String permission : permissionList) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                mNeedRequestPMSList.add(permission);
            }
        }

        if (mNeedRequestPMSList.size() == 0) {
            // 直接表示已经成功，或后面添加功能

            Log.e("KKK===QX", "权限都已经有了 跳转游戏");
            next();

        } else {
            // 让用户主动申请
            Log.e("KKK===QX", "有权限需要申请，主动申请");
            // requestPermissions takes an array; with the single listed permission missing, this
            // becomes a one-element array.
            String[] needPMSArray = new String[mNeedRequestPMSList.size()];
            mNeedRequestPMSList.toArray(needPMSArray);
            ActivityCompat.requestPermissions(this, needPMSArray, REQUEST_PERMISSIONS_CODE);
        }
    }

    /*
     * 申请权限的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        Log.e("KKK", "onRequestPermissionsResult:" + requestCode);

        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE: {
                // Checks the current grant state rather than grantResults. An empty permissions
                // array, which Android delivers when the request is interrupted, passes the loop
                // and counts as granted.
                if (hasNecessaryPMSGranted(permissions)) {
                    Log.e("KKK===QX", "应用已经获得SDK运行必须的权限");
                    next();
                } else {
                    Log.e("KKK===QX", " 如果用户没有授权，那么应该说明意图，引导用户去设置里面授权。");

                    final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle("提示");
                    dialog.setMessage("程序缺少必须的权限，请前往‘设置-应用权限’进行授权");
                    dialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's details page in system settings; on return,
                            // onRestart runs the permission check again.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            // finish alone would close only this activity; System.exit ends the
                            // whole process.
                            System.exit(0);
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("KKK===onResume", "onResume");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("KKK===onRestart", "onRestart");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions();
        } else {
            // Pre-Android-M don't need to (and can't) request permissions
            // at run time.
            next();
        }
    }

    /*
     * 检查是否拥有了权限
     */
    private boolean hasNecessaryPMSGranted(String[] pmsArray) {
        for (String aPMSNeedRequest : pmsArray) {
            // Returns on the first denied permission, so only that one is logged.
            if (isPermissionDenied(this, aPMSNeedRequest)) {//为true没有权限 fail
                Log.e("KKK===QXHQ", "fail==" + aPMSNeedRequest);
                return false;
            }
        }
        return true;
    }

    private static boolean isPermissionDenied(Context context, String permission) {
        // Compares against PERMISSION_DENIED, so any result other than that constant counts as
        // granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pressing back asks for the permissions again.
        if (keyCode == KeyEvent.KEYCODE_BACK)//返回按钮
        {
            checkAndRequestPermissions();
        }
        return false;
    }

    public void next() {
        Log.e("zzzzzz", "这里即将跳转SpllActivity");
        // Finishing after the start removes this screen from the back stack, so back from the game
        // does not return here.
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        finish();
    }

}
