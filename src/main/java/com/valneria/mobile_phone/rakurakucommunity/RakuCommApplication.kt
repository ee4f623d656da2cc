/*
 * Holds the process-wide API clients and analytics objects and exposes them through a static
 * accessor. onCreate stores the instance first and makes sure Firebase is initialized. It then
 * builds the two HTTP services, then the tracker, and last the event helper that wraps the
 * tracker. Every accessor reads a lateinit field, so any call made before onCreate has run throws
 * UninitializedPropertyAccessException.
 */
package com.valneria.mobile_phone.rakurakucommunity

import android.app.Application
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.valneria.mobile_phone.rakurakucommunity.retrofit.ixdetor.HttpRequestIxdetorService
import com.valneria.mobile_phone.rakurakucommunity.retrofit.sinraku.HttpRequestService

/**
 * アプリ全体で共有するオブジェクト (API クライアント、計測) を保持する。
 */
class RakuCommApplication : Application() {
    private lateinit var api: HttpRequestService
    lateinit var httpRequestIxdetorService: HttpRequestIxdetorService
        private set
    private lateinit var events: AnalyticsEvent
    private lateinit var tracker: AnalyticsTracker

    /**
     * getApiRepository, getApiService, getAppData, repository and jwtProvider all return the same
     * HttpRequestService instance.
     */
    fun getApiRepository() = api
    fun getApiService() = api
    fun getAppData() = api
    val repository get() = api
    val jwtProvider get() = api

    val analyticsEvent: AnalyticsEvent
        /**
         * Without the JvmName, this getter and getAnalyticsEvent() below would compile to the same
         * JVM signature and clash; the same applies to instance and getInstance() in the
         * companion.
         */
        @JvmName("analyticsEventValue") get() = events
    fun getAnalyticsEvent() = events
    val buttonLogger get() = events

    fun analyticsTracker() = tracker

    override fun onCreate() {
        super.onCreate()
        app = this
        // FirebaseInitProvider does this before onCreate where content providers start with the app;
        // when it already has, this returns the existing instance.
        FirebaseApp.initializeApp(this)
        api = HttpRequestService(this)
        httpRequestIxdetorService = HttpRequestIxdetorService(this)
        // The tracker is built before events because AnalyticsEvent takes it. FirebaseAnalytics is
        // fetched only after initializeApp above.
        tracker = AnalyticsTracker().apply { firebaseAnalytics = FirebaseAnalytics.getInstance(this@RakuCommApplication) }
        events = AnalyticsEvent(tracker)
    }

    companion object {
        private lateinit var app: RakuCommApplication

        val instance: RakuCommApplication
            @JvmName("instanceValue") get() = app

        @JvmStatic
        fun getInstance(): RakuCommApplication = app

        fun get(): RakuCommApplication = app

        fun component(): RakuCommApplication = app
    }
}
