/*
 * Checks three runtime permissions before SplashActivity opens PosSplashActivity or the tutorial.
 * Each destination has its own request code (0 and 1) but the same permission list. A WithCheck
 * method calls the target straight away if all permissions are held. Otherwise it shows the
 * activity's rationale through a PermissionRequest wrapper, or asks the system directly. The
 * system answer comes back through onRequestPermissionsResult, where the request code selects
 * either the destination method or onPermissionDenied.
 */
package com.maven.mavenflip;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {
  /**
   * Only static members are used, so no instance is made.
   */
  private SplashActivityPermissionsDispatcher() {
  }

  /**
   * Must match its case in onRequestPermissionsResult, so that a grant opens PosSplashActivity
   * rather than the tutorial.
   */
  private static final int REQUEST_OPENPOSSPLASH = 0;

  private static final String[] PERMISSION_OPENPOSSPLASH = new String[] {"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

  static void openPosSplashWithCheck(SplashActivity target) {
    // The target method runs only when every permission in the array is already granted.
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_OPENPOSSPLASH)) {
      target.openPosSplash();
    } else {
      // When the platform says a rationale should be shown, the system request is delayed until
      // the user answers the rationale dialog.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENPOSSPLASH)) {
        target.showRationale(new OpenPosSplashPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_OPENPOSSPLASH, REQUEST_OPENPOSSPLASH);
      }
    }
  }

  private static final int REQUEST_OPENTUTORIAL = 1;

  private static final String[] PERMISSION_OPENTUTORIAL = new String[] {"android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

  static void openTutorialWithCheck(SplashActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_OPENTUTORIAL)) {
      target.openTutorial();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENTUTORIAL)) {
        target.showRationale(new OpenTutorialPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_OPENTUTORIAL, REQUEST_OPENTUTORIAL);
      }
    }
  }

  static void onRequestPermissionsResult(SplashActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_OPENPOSSPLASH:
        // Below target SDK 23 the grant array is not trusted. The permissions are checked
        // directly, and any one missing counts as a denial.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_OPENPOSSPLASH)) {
          target.onPermissionDenied();
          return;
        }
        // Opens the destination only when the grant results all report granted; otherwise it goes
        // to the activity's denial handling.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.openPosSplash();
        } else {
          target.onPermissionDenied();
        }
        break;
      case REQUEST_OPENTUTORIAL:
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_OPENTUTORIAL)) {
          target.onPermissionDenied();
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.openTutorial();
        } else {
          target.onPermissionDenied();
        }
        break;
      // Unknown request codes are ignored, so requests made elsewhere in the activity pass through
      // untouched.
      default:
        break;
    }
  }

  private static final class OpenPosSplashPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so that a rationale dialog keeping this request does not keep a destroyed
     * activity alive. If the activity has been collected, proceed and cancel do nothing.
     */
    private final WeakReference<SplashActivity> weakTarget;

    private OpenPosSplashPermissionRequest(SplashActivity target) {
      this.weakTarget = new WeakReference<SplashActivity>(target);
    }

    @Override
    public void proceed() {
      SplashActivity target = weakTarget.get();
      if (target == null) return;
      // Asks again with the same request code, so the answer reaches the REQUEST_OPENPOSSPLASH
      // case.
      ActivityCompat.requestPermissions(target, PERMISSION_OPENPOSSPLASH, REQUEST_OPENPOSSPLASH);
    }

    @Override
    public void cancel() {
      SplashActivity target = weakTarget.get();
      if (target == null) return;
      // Turning down the rationale counts as a denial and so goes through the activity's retry
      // counter.
      target.onPermissionDenied();
    }
  }

  /**
   * Same as OpenPosSplashPermissionRequest, but it asks with REQUEST_OPENTUTORIAL so that a grant
   * opens the tutorial.
   */
  private static final class OpenTutorialPermissionRequest implements PermissionRequest {
    private final WeakReference<SplashActivity> weakTarget;

    private OpenTutorialPermissionRequest(SplashActivity target) {
      this.weakTarget = new WeakReference<SplashActivity>(target);
    }

    @Override
    public void proceed() {
      SplashActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_OPENTUTORIAL, REQUEST_OPENTUTORIAL);
    }

    @Override
    public void cancel() {
      SplashActivity target = weakTarget.get();
      if (target == null) return;
      target.onPermissionDenied();
    }
  }
}
