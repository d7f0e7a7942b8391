package pl.fenmevan.gateway.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric

/** The phone's SMS inbox: three messages, of which the query's date bound picks. */
class InboxProvider : ContentProvider() {
    private val now = System.currentTimeMillis()
    private val rows = listOf("now" to now, "two days ago" to now - 2 * 86_400_000, "four days ago" to now - 4 * 86_400_000)

    override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
        MatrixCursor(columns).apply {
            rows.filter { it.second >= args!![0].toLong() }.forEach { addRow(arrayOf<Any>("+48500100200", it.first, it.second)) }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0

    companion object {
        fun register() = Robolectric.setupContentProvider(InboxProvider::class.java, "sms")
    }
}
