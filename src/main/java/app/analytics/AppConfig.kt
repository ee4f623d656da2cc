package app.analytics

/**
 * ビルド設定。接続先の URL は既定の本番ホストで、Java のシステムプロパティで上書きできる
 * (テストや起動コマンドがこの端末のスタブサーバへ向けるため)。
 */
object AppConfig {
    /** WebView の Basic 認証に応答するか */
    const val BASIC_AUTH = false

    /** サポート外機種の判定を行うか */
    const val IS_DEVICE_CHECK = true

    /** SIM 状態の判定を行うか */
    const val IS_SIM_CHECK = true

    /** コミュニティ API のベース URL (-Drakucom.api.url) */
    val API_URL: String
        get() = System.getProperty("rakucom.api.url") ?: "https://service.example/api/"

    /** アカウント API のベース URL (-Drakucom.ixdetor.url) */
    val IXDETOR_URL: String
        get() = System.getProperty("rakucom.ixdetor.url") ?: "https://accounts.example/"
}
