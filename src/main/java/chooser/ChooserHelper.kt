/*
 * Holder for ChooserListener, which only renames IntentChooserReceiver.OnIntentListener.
 */
package chooser

import com.valneria.mobile_phone.rakurakucommunity.receiver.IntentChooserReceiver

class ChooserHelper {
    /** 共有先の選択結果を受け取るリスナ */
    interface ChooserListener : IntentChooserReceiver.OnIntentListener
}
