/*
 * Shows a rationale dialog for a PermissionsDispatcher request and passes the user's answer on to
 * that request.
 */
package com.maven.mavenflip.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.maven.mavenflip.R;

import permissions.dispatcher.PermissionRequest;

public class RuntimePermissionUtil {

    /**
     * Explains why the permissions are needed: OK asks for them, cancel gives up.
     */
    public static void showRationaleDialog(Activity activity, int messageResId, final PermissionRequest request) {
        // Not cancelable, so the back key or a tap outside cannot close it; the request always
        // gets exactly one call, either proceed or cancel.
        new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
