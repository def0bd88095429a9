/*
 * Resolves the launcher activity from the package's launch intent and brings it through create,
 * start and resume with Robolectric. It then lets the main looper run what those steps posted, and
 * prints the visible view tree depth-first with each view's class, resource entry name and text.
 */
package ml.umng.lightning

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The app's start in its host (not part of the test run): opens the launcher activity, prints its screen
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails when the package declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(activity.window.decorView, "")
    }

    private fun show(view: View, indent: String) {
        // A hidden view also skips its whole subtree.
        if (!view.isShown) return
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        val text = if (view is TextView) " \"" + view.text + "\"" else ""
        println(indent + view.javaClass.simpleName + id + text)
        // Each level adds two spaces, so the decor view prints at none, its child at two and its
        // grandchild at four.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
