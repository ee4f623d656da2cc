package contract

/** プロバイダが返す列。順序 (ordinal) は UriMatchers のコードと一致させる */
enum class ColumnSet(val columns: Array<String>) {
    ACTION(arrayOf("notification")),
    INFORMATION(arrayOf("information"))
}
