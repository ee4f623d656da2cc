/*
 * Bound service that creates one IxdetorAuthService for this service in onCreate, before any bind,
 * then returns that same object as the binder to every client.
 */
package com.valneria.mobile_phone.rakurakucommunity.external

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.ixdetor.ipc.IxdetorAuthService

class RakuRakuCommunityService : Service() {
    lateinit var mImpl: IxdetorAuthService

    override fun onCreate() {
        super.onCreate()
        mImpl = IxdetorAuthService(this)
    }

    override fun onBind(intent: Intent?): IBinder {
        return mImpl
    }
}
