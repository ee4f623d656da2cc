/*
 * Routes a tap on an account menu entry to one of four actions, chosen by the actionId fixed when
 * the listener is built. Each branch first sends a click event with its own code. Then it pushes
 * TermsFragment, calls the fragment's phone-number check, opens a registration page in an external
 * app, or pushes SignInFragment. Pushed fragments replace fragmentContainer and go on the back
 * stack, so Back returns to the menu.
 */
package app.fragments

import android.content.Intent
import android.net.Uri
import android.view.View

import com.valneria.mobile_phone.rakurakucommunity.R

import app.util.createRandomString

class AccountMenuClickListener(private val fragment: AccountMenuFragment, private val actionId:Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // Only 0, 1 and 2 have their own branches; every other value, negatives included, falls to
        // the sign-in branch.
        when (actionId) {
            0 -> {
                fragment.analyticsEvent.sendClickEvent("B4a")
                TermsFragment().let { termsFragment ->
                    fragment.parentFragmentManager.beginTransaction().also {
                        it.replace(R.id.fragmentContainer, termsFragment)
                        // A back-stack entry with a null name lets Back pop this transaction and
                        // bring the account menu back.
                        it.addToBackStack(null)
                        it.commit()
                    }
                }
            }
            1 -> {
                fragment.analyticsEvent.sendClickEvent("B4b")
                fragment.checkPhoneNumberAndSignUp()
            }
            2 -> {
                fragment.analyticsEvent.sendClickEvent("B4c")
                val returnUrl = fragment.getReturnUrl()
                // state and nonce come from two separate calls, made again on every click, so they
                // are not shared between attempts.
                val state = createRandomString()
                val nonce = createRandomString()
                val clientId = fragment.clientId
                // fragment.getQuery turns this map into the query string, which is set unencoded
                // on the login URI after the "#/register" path; the resulting URI is opened by
                // whatever activity handles ACTION_VIEW.
                mapOf(
                    "returnUrl" to returnUrl,
                    "state" to state,
                    "scope" to "claim_all",
                    "nonce" to nonce,
                    "client_id" to clientId
                )
                    .let { fragment.getQuery(it) }
                    .let { Uri.parse("https://login.example").buildUpon().appendEncodedPath("#/register").encodedQuery(it).build() }
                    .let { Intent(Intent.ACTION_VIEW, it) }
                    .let { intent -> fragment.requireActivity().startActivity(intent) }
            }
            else -> {
                fragment.analyticsEvent.sendClickEvent("B4d")
                SignInFragment().let { signInFragment ->
                    fragment.parentFragmentManager.beginTransaction().also {
                        it.replace(R.id.fragmentContainer, signInFragment)
                        it.addToBackStack(null)
                        it.commit()
                    }
                }
            }
        }
    }
}
