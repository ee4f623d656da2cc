/*
 * Exposes two display flags, one for information notices and one for action notifications, which
 * are stored in the default shared preferences. query picks its cursor columns from the uri match
 * code and returns a single 0/1 row for the two notification uris. update writes a flag, blanks
 * the stored content when the flag turns false, and notifies observers through notifyUriChanged.
 * Both paths use the same preference keys, so later queries report what update wrote. Every other
 * provider operation throws.
 */
package com.valneria.mobile_phone.rakurakucommunity.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.preference.PreferenceManager
import com.valneria.mobile_phone.rakurakucommunity.NotificationHelper.NotificationType
import contract.ColumnSet
import contract.UriMatchers
import exception.NotSupportedException
import settings.PreferenceKey

class RakuCommContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // The match code is used directly as an index into ColumnSet.values(), so match codes must
        // follow ColumnSet's declaration order.
        val matchData: ColumnSet = ColumnSet.values()[UriMatchers.matcher.match(uri)]
        val result = MatrixCursor(matchData.columns)
        // The uri is compared exactly as given. Any other uri gets a cursor that has the matched
        // columns but no rows.
        if (uri == NotificationType.INFORMATION.uri) {
            // If the provider has no context, no row is added and the cursor is returned empty.
            context?.apply {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this)
                val infoFlag = preferences.getBoolean(
                    "INFORMATION_SHOWN",
                    PreferenceKey.INFORMATION_SHOWN.defaultValue as Boolean
                )
                // The Boolean flag is reported as an integer: true becomes 1 and false becomes 0.
                result.addRow(arrayOf(if (infoFlag) 1 else 0))
            }
        } else if (uri == NotificationType.ACTION.uri) {
            context?.apply {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this)
                val notificationFlag = preferences.getBoolean(
                    "NOTIFICATION_SHOWN",
                    PreferenceKey.NOTIFICATION_SHOWN.defaultValue as Boolean
                )
                result.addRow(arrayOf(if (notificationFlag) 1 else 0))
            }
        }
        return result
    }

    override fun getType(uri: Uri): String {
        // Only query and update are supported. getType, insert and delete all throw.
        throw NotSupportedException("Not support")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        throw NotSupportedException("Not support")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw NotSupportedException("Not support")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        // Null values fall through and report 0 rows changed. The type is matched without the
        // query, which only carries the notify option.
        val target = uri.buildUpon().clearQuery().build()
        values?.let {
            val actionType = NotificationType.ACTION
            // The ACTION type is checked first. Any other target falls to the INFORMATION check,
            // and a uri that matches neither returns 0.
            if (actionType.uri == target) {
                // 1 is reported whenever the key is present, even if there is no context and
                // nothing was actually written.
                return if (it.containsKey(actionType.key)) {
                    context?.apply {
                        val value = it.getAsBoolean(actionType.key)
                        PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putBoolean("NOTIFICATION_SHOWN", value as Boolean)
                            .apply()
                        // Clear the stored content once the notification is hidden
                        if (!value) {
                            PreferenceManager.getDefaultSharedPreferences(this).edit()
                                .putString("NOTIFICATION_CONTENT", "")
                                .apply()
                        }
                        // The original uri is passed here, query included, so a notify option in
                        // it still takes effect.
                        notifyUriChanged(uri)
                    }
                    1
                } else 0
            } else {
                val informationType = NotificationType.INFORMATION
                return if (informationType.uri == target &&
                    it.containsKey(informationType.key)
                ) {
                    val value = it.getAsBoolean(informationType.key)
                    context?.apply {
                        PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putBoolean("INFORMATION_SHOWN", value as Boolean)
                            .apply()
                        // Clear the stored content once the information is hidden
                        if (!value) {
                            PreferenceManager.getDefaultSharedPreferences(this).edit()
                                .putString("INFORMATION_CONTENT", "")
                                .apply()
                        }
                        notifyUriChanged(uri)
                    }
                    1
                } else 0
            }
        }
        // This is reached only when values is null.
        return 0
    }

    /**
     * Observers are notified only when the uri has no notify parameter or its value is exactly
     * "true". For example, notify=false or notify=TRUE updates the preference but sends no change.
     */
    fun notifyUriChanged(uri: Uri) {
        val notify: String? = uri.getQueryParameter("notify")
        if (notify == null || "true" == notify) {
            // Both calls from update run inside context?.apply, so the context is not null at
            // those call sites.
            context!!.contentResolver.notifyChange(uri, null)
        }
    }
}
