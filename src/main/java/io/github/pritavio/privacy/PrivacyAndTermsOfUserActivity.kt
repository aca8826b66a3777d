/*
 * Shows either the privacy policy or the user agreement as HTML text on one screen, with a toolbar
 * whose up arrow goes back. Callers build the launch intent through getIntent in the companion,
 * and its boolean extra picks both the text and the title that onCreate sets.
 */
package io.github.pritavio.privacy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import io.github.pritavio.updater.R

class PrivacyAndTermsOfUserActivity : AppCompatActivity() {
  companion object {
    val KEY_SHOW_PRIVACY = "KEY_SHOW_PRIVACY"
    fun getIntent(context: Context, showPrivacy: Boolean): Intent {
      val intent = Intent(context, PrivacyAndTermsOfUserActivity::class.java)
      intent.putExtra(KEY_SHOW_PRIVACY, showPrivacy)
      return intent
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_privacy_and_terms_of_user)
    // A missing extra defaults to true, so an intent built without getIntent shows the privacy
    // policy.
    val showPrivacy = getIntent().getBooleanExtra(KEY_SHOW_PRIVACY, true)
    val contentStr= Html.fromHtml(resources.getString(if(showPrivacy) R.string.privacy_policy else R.string.user_agreement))
    findViewById<TextView>(R.id.content_view).setText(contentStr)
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

    val actionBar = supportActionBar
    actionBar?.title = if (showPrivacy) "隐私政策" else "用户协议"
    actionBar?.setDisplayHomeAsUpEnabled(true)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    when (item?.itemId) {
      android.R.id.home -> {
        // The toolbar's up arrow acts like the system back button.
        onBackPressed()
        return true
      }
    }
    return super.onOptionsItemSelected(item)
  }
}
