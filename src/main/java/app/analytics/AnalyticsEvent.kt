/*
 * Forwards analytics IDs to the tracker. Every alias here ends in either trackScreenView or
 * trackButtonClick, and logEvent and sendEvent choose between the two by the ID's first character.
 */
package app.analytics

/**
 * 画面・ボタンの計測イベント。ID が S で始まるものは画面表示、それ以外はボタン操作として送る。
 * 呼び出し元ごとに異なるメソッド名は、すべてこの二つに振り分ける。
 */
class AnalyticsEvent(private val tracker: AnalyticsTracker) {
    fun sendScreenEvent(id: String) = tracker.trackScreenView(id)
    fun logScreen(id: String) = sendScreenEvent(id)
    fun sendButtonEvent(id: String) = tracker.trackButtonClick(id)
    fun sendClickEvent(id: String) = sendButtonEvent(id)
    fun logAction(id: String) = sendButtonEvent(id)
    fun log(id: String) = sendButtonEvent(id)
    /**
     * The prefix test is case-sensitive. "S101" goes to trackScreenView, while "B191a" or a
     * lowercase "s101" goes to trackButtonClick.
     */
    fun logEvent(id: String) = if (id.startsWith("S")) sendScreenEvent(id) else sendButtonEvent(id)
    fun sendEvent(id: String) = logEvent(id)
}
