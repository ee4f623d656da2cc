/*
 * On dialog click, signs up with signUpData and, when a non-null result is saved successfully,
 * registers the FCM token.
 */
package app.fragments

class SignUpAction(
  private val fragment: AccountMenuFragment,
  private val signUpData: String
) : CustomDialog.DialogClickListener {
  override fun onClick() {
    val signResult = fragment.httpRequestIxdetorService.signUp(signUpData)
    if (signResult != null) {
      if (fragment.saveLoginResult(signResult, signUpData)) {
        fragment.registerFcmToken()
      }
    }
  }
}
