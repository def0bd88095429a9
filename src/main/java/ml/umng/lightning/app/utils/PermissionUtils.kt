/*
 * Runs a runtime-permission request in two calls that share state. checkPermission keeps the
 * permission list and the rationale text, then either reports success at once or asks the platform
 * for the missing permissions. The activity must pass its own onRequestPermissionsResult on to
 * onRequestPermissionsResult, which re-checks the kept list with the platform and picks the
 * callback. A later checkPermission replaces the kept list, so an answer is always judged against
 * the latest list.
 */
package ml.umng.lightning.app.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Asks for runtime permissions on behalf of an activity, which is also the [PermissionResultCallback]
 * that hears the outcome.
 */
class PermissionUtils(context: Context) {

    /**
     * The context must be an Activity that also implements PermissionResultCallback; otherwise
     * either cast throws ClassCastException during construction.
     */
    private val activity = context as Activity
    private val callback = context as PermissionResultCallback

    private var permissionList = ArrayList<String>()
    private var dialogContent = ""

    fun checkPermission(permissions: ArrayList<String>, dialog_content: String, request_code: Int) {
        permissionList = permissions
        dialogContent = dialog_content

        // An empty list, or one already fully granted, reports PermissionGranted without asking
        // the platform.
        val missing = permissions.filter { !isGranted(it) }
        if (missing.isEmpty()) {
            callback.PermissionGranted(request_code)
        } else {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), request_code)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The split comes from the platform's current state, not from the answer passed in, so a
        // permission held from before counts as granted even when this request was refused.
        val (granted, refused) = permissionList.partition { isGranted(it) }

        when {
            refused.isEmpty() -> callback.PermissionGranted(requestCode)
            // The user refused but may still be told why: explain, then ask again or give up
            refused.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                AlertDialog.Builder(activity)
                        .setMessage(dialogContent)
                        .setPositiveButton("Ask again") { _, _ ->
                            ActivityCompat.requestPermissions(activity, refused.toTypedArray(), requestCode)
                        }
                        .setNegativeButton("Cancel") { _, _ ->
                            if (granted.isEmpty()) callback.PermissionDenied(requestCode)
                            else callback.PartialPermissionGranted(requestCode, ArrayList(granted))
                        }
                        .show()
            // Refused with "don't ask again"
            else -> callback.NeverAskAgain(requestCode)
        }
    }

    private fun isGranted(permission: String) =
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}
