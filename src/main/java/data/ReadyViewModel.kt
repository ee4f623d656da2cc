/*
 * Holds a ready flag that starts false. setReady sets it true and must run on the main thread,
 * because it uses setValue.
 */
package data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** 最初の画面の描画準備が整ったかを保持する (MainActivity の描画待ちを解除する) */
class ReadyViewModel : ViewModel() {
    val isReady = MutableLiveData(false)

    fun setReady() {
        isReady.value = true
    }
}
