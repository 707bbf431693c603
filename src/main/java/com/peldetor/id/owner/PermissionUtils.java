/*
 * Checks and requests the runtime permissions the app needs for storage, camera and Bluetooth,
 * picking the set by the device's API level. Bluetooth connect and scan are added from API 31, and
 * the storage permissions are dropped from API 33. Below API 23, the isPermission methods return
 * true because permissions are granted at install. Every method here that takes a Context, except
 * checkPermission, casts it to Activity, so callers must pass an Activity or a ClassCastException
 * is thrown.
 */
package com.peldetor.id.owner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

public class PermissionUtils {

    /**
     * Request codes let a result callback tell these requests apart; openPermission uses 1 instead
     * of any of them.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 101;
    private static final int PERMISSION_REQUEST_CAMERA = 102;
    private static final int PERMISSION_REQUEST_BLUETOOTH_CONNECT= 201;

    /**
     * Requested by permissions() below API 31.
     */
    public static String[] storage_permissions= {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    public static String[] storage_permissions_31= {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
    };
    /**
     * From API 33 the request leaves out the storage permissions.
     */
    public static String[] storage_permissions_33= {
            Manifest.permission.CAMERA
            ,Manifest.permission.BLUETOOTH_CONNECT
            ,Manifest.permission.BLUETOOTH_SCAN
    };

    public static boolean isPermissionGranted(Context context) {
        Activity activity = (Activity) context;

        if (areExplicitPermissionsRequired()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return
                        checkPermission(activity, Manifest.permission.CAMERA)
                                && checkPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                                && checkPermission(activity, Manifest.permission.BLUETOOTH_SCAN);

            } else {
                // Because && binds tighter than ||, the last clause reads "below API 31, or both
                // connect and scan granted." On API 30, Bluetooth is not checked; on API 31 or 32,
                // both must be granted.
                return (
                        checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && checkPermission(activity, Manifest.permission.CAMERA)
                        && ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                                || checkPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                            && checkPermission(activity, Manifest.permission.BLUETOOTH_SCAN))
                );
            }
        } else
            return true;

    }

    /**
     * Requests the whole set chosen by permissions() in one dialog, using request code 1.
     */
    public static void openPermission(Context context) {
        Activity activity = (Activity) context;
        ActivityCompat.requestPermissions(
                activity,
                permissions(),
                1
        );
    }

    public static boolean checkPermission(Context context, String permission) {
        return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Only BLUETOOTH_CONNECT is tested, but connect and scan are both requested when it is
     * missing; below API 31 nothing is requested.
     */
    public static void bluetoothScanGranted(Context context) {
        Activity activity = (Activity) context;
        if (areExplicitPermissionsRequired()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!checkPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)) {
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                            PERMISSION_REQUEST_BLUETOOTH_CONNECT
                    );
                }
            }
        }
    }

    public static void openPermissionWriteExternal(Context context) {
        Activity activity = (Activity) context;
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                PERMISSION_REQUEST_STORAGE
        );

    }

    public static boolean isPermissionWriteExternal(Context context) {
        Activity activity = (Activity) context;
        // On API 33 and later this returns true without checking anything, matching permissions(),
        // which does not request WRITE_EXTERNAL_STORAGE there.
        return !areExplicitPermissionsRequired() || (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        );

    }

    public static void openPermissionCamera(Context context) {
        Activity activity = (Activity) context;
        // The dialog is skipped when the camera is already granted, so repeated calls are
        // harmless.
        if (!checkPermission(activity, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CAMERA
            );
        }

    }

    public static boolean isPermissionCamera(Context context) {
        Activity activity = (Activity) context;
        return !areExplicitPermissionsRequired() || checkPermission(activity, Manifest.permission.CAMERA);

    }

    /**
     * API 23 (Android 6.0) is the first level with runtime permission requests.
     */
    public static boolean areExplicitPermissionsRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Picks one of the three shared arrays by API level; for example, API 31 or 32 gets
     * storage_permissions_31. The array itself is returned, so a caller that changes its contents
     * changes them for every later call too.
     */
    public static String[] permissions() {
        String[] permissions =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? storage_permissions :
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                ? storage_permissions_31
                                : storage_permissions_33
                        );
        return permissions;
    }

}
