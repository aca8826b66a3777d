/*
 * Gates use of the app behind a one-time consent dialog for the user agreement and the privacy
 * policy. checkPrivacyPermission reads a flag from its own preferences file and reports true at
 * once if the flag is set. Otherwise it shows a dialog that can't be cancelled, whose two
 * bracketed titles are tappable links that open PrivacyAndTermsOfUserActivity. The callback
 * receives the user's choice, and only agreeing stores the flag.
 */
package io.github.pritavio.privacy

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.github.pritavio.span.ContentClickableSpan
import io.github.pritavio.updater.R

object PrivacyManager {
    fun checkPrivacyPermission(context: Context, callback: (Boolean) -> Unit) {
        val sharedPreferences = context.getSharedPreferences("PrivacyManager", Context.MODE_PRIVATE)
        val hasPermission = sharedPreferences.getBoolean("KEY_HAS_PERMISSION", false)
        if (hasPermission) {
            callback(true)
        } else {
            val message = SpannableStringBuilder()
            val content = "很高兴遇见你，我们非常重视您的个人信息和隐私保护。在您使用App服务之前，请仔细阅读《用户协议》和《隐私政策》，我们将严格按照经您同意的各项条款使用您的个人信，以便为您提供更好的服务，请您同意此政策和协议。\n\n请点击\"同意\"开始使用我们的产品和服务，我们将尽全力保护您的个人信息安全"

            message.append(content)
            // Each span covers one bracketed title exactly, from its indexOf to indexOf plus its
            // length; the agreement link passes false and the policy link passes true.
            message.setSpan(ContentClickableSpan(
                View.OnClickListener {
                    it.context.startActivity(PrivacyAndTermsOfUserActivity.getIntent(it.context, false))
                }, context.resources.getColor(R.color.colorAccent), true),
                content.indexOf("《用户协议》"), content.indexOf("《用户协议》")+"《用户协议》".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            message.setSpan(ContentClickableSpan(
                View.OnClickListener {
                    it.context.startActivity(PrivacyAndTermsOfUserActivity.getIntent(it.context, true))
                }, context.resources.getColor(R.color.colorAccent), true),
                content.indexOf("《隐私政策》"), content.indexOf("《隐私政策》")+"《隐私政策》".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            val dialog = AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle("用户协议和隐私政策")
                .setCancelable(false)
                .setNegativeButton("不同意并退出") {_, _->
                    callback(false)
                }
                .setPositiveButton("同意") {_, _ ->
                    callback(true)
                    // Only agreement is stored, so declining shows the dialog again on the next
                    // call.
                    sharedPreferences.edit().putBoolean("KEY_HAS_PERMISSION", true).apply()
                }
                .show()

            // This is set after show(), since the message view exists only then; without
            // LinkMovementMethod the spans would not respond to taps.
            dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
