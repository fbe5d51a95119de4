// Stand-in for the UpdateAppUtils library, which no reachable registry serves: the calls this app
// makes, handing the new APK's download to Android's DownloadManager.
package update

import android.app.ActivityThread
import android.app.DownloadManager
import android.content.Context
import android.net.Uri

class UpdateAppUtils private constructor() {
    private var apkUrl = ""
    private var updateTitle = ""
    private var updateContent = ""

    fun apkUrl(url: String) = apply { apkUrl = url }

    fun updateTitle(title: String) = apply { updateTitle = title }

    fun updateContent(content: String) = apply { updateContent = content }

    /** Queues the download with the title and content on its notification, in the running application. */
    fun update() {
        val context: Context = ActivityThread.currentApplication()
        val request = DownloadManager.Request(Uri.parse(apkUrl))
            .setTitle(updateTitle)
            .setDescription(updateContent)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    companion object {
        fun getInstance() = UpdateAppUtils()
    }
}
