/*
 * Lists preference keys together with typed defaults held as Any, so callers must cast, as
 * SplashFragment does with IS_NEED_IXDETOR_USER_INFO.
 */
package settings

/**
 * SharedPreferences のキーと既定値。name がそのまま保存キーになる。
 */
enum class PreferenceKey(val defaultValue: Any) {
    CHECKED_APPLICATION_PRIVACY_POLICY(false),
    IS_OPEN_USER_NOTIFICATION(true),
    IS_OPEN_USER(false),
    IS_GAME_STARTED(false),
    IS_NOT_GAME(false),
    FIRST_SHOW_PERMISSION_CHECK_POST_NOTIFICATION(false),
    FIRST_START_APP(true),
    FIRST_PERMISSION_CHECK_CAMERA(true),
    FIRST_PERMISSION_CHECK_READ_PHONE_NUMBERS(true),
    FIRST_PERMISSION_CHECK_READ_PHONE_STATE(true),
    NEED_OPEN_USER_FCM_TOKEN_UPDATE(false),
    IS_NEED_IXDETOR_USER_INFO(true),
    IXDETOR_USERID(""),
    IXDETOR_PASSWORD(""),
    IXDETOR_TOKEN(""),
    TELNO(""),
    /**
     * This default is a Long. SharedPreferences throws ClassCastException when a key is read with
     * a getter of a different type than the one it was written with.
     */
    DAILY_APP_UPDATE_CHECK_TIME(0L),
    IS_CHECK_TEL_NO_SKIP_FLG(false),
    AGREEMENT_UPDATE_DIALOG_VERSION(0),
    IS_SHOW_UPDATE_DIALOG(false),
    APP_VERSION_CODE(0),
    INFORMATION_SHOWN(false),
    NOTIFICATION_SHOWN(false),
    TEXT_ZOOM(100);

    fun fallback(): Any = defaultValue
}
