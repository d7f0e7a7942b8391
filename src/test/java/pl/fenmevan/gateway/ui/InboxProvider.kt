package pl.fenmevan.gateway.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric

/** The phone's SMS inbox: three messages, filtered by the date bound that the query passes. */
class InboxProvider : ContentProvider() {
    private val day = 24 * 60 * 60 * 1000L
    private val now = System.currentTimeMillis()
    private val rows = listOf("now" to now, "two days ago" to now - 2 * day, "four days ago" to now - 4 * day)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            rows.filter { it.second >= args!![0].toLong() }.forEach { addRow(arrayOf("+48500100200", it.first, it.second)) }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        fun register() {
            Robolectric.setupContentProvider(InboxProvider::class.java, "sms")
        }
    }
}
