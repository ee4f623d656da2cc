/*
 * Maps the notification and information paths under the helper's authority to the ColumnSet
 * ordinals 0 and 1; any other URI gives NO_MATCH.
 */
package contract

import android.content.UriMatcher
import com.valneria.mobile_phone.rakurakucommunity.NotificationHelper

object UriMatchers {
    val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(NotificationHelper.AUTHORITY, "notification", ColumnSet.ACTION.ordinal)
        addURI(NotificationHelper.AUTHORITY, "information", ColumnSet.INFORMATION.ordinal)
    }
}
