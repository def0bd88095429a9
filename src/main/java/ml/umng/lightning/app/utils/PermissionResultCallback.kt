/*
 * Four outcomes a permission request can end in, each with the caller's request code so one
 * listener can tell its requests apart.
 */
package ml.umng.lightning.app.utils

/**
 * Answers of [PermissionUtils] to the screen that asked for permissions.
 */
interface PermissionResultCallback {
    fun PermissionGranted(request_code: Int)

    fun PartialPermissionGranted(request_code: Int, granted_permissions: ArrayList<String>)

    fun PermissionDenied(request_code: Int)

    fun NeverAskAgain(request_code: Int)
}
