/*
 * Thin wrapper over ContextCompat.checkSelfPermission. check and checkSelfPermission return the
 * raw PERMISSION_GRANTED or PERMISSION_DENIED value, and hasPermission turns it into a Boolean.
 */
package app.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** 実行時権限の確認 (呼び出し元ごとの名前はすべて同じ確認) */
object PermissionChecker {
    fun check(context: Context, permission: String): Int = ContextCompat.checkSelfPermission(context, permission)

    fun checkSelfPermission(context: Context, permission: String): Int = check(context, permission)

    fun hasPermission(context: Context, permission: String): Boolean =
        check(context, permission) == PackageManager.PERMISSION_GRANTED
}
