/*
 * Each of the four methods calls setReady on the given view model; the names differ only to fit
 * their callers.
 */
package app.common

import data.ReadyViewModel

/** 画面の表示準備ができたことを ReadyViewModel に伝える */
object PostNotificationHelper {
    fun markReady(viewModel: ReadyViewModel) = viewModel.setReady()

    fun notifyReady(viewModel: ReadyViewModel) = markReady(viewModel)

    fun applyReadyState(viewModel: ReadyViewModel) = markReady(viewModel)

    fun observeReadyViewModel(viewModel: ReadyViewModel) = markReady(viewModel)
}
