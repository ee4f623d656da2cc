/*
 * MainActivity variant whose hasLaunchFromAlbumApp always returns false.
 */
package com.valneria.mobile_phone.rakurakucommunity

/** アルバムアプリからの起動用 (singleTask)。自分自身を起動し直さない */
class MainActivitySingleTask : MainActivity() {
    override fun hasLaunchFromAlbumApp(): Boolean = false
}
