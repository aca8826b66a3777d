/*
 * A search bar overlay that inflates its own layout. It shows or hides itself with a circular
 * reveal on Lollipop and later, and with an alpha fade on older versions. When the animation ends
 * it raises or dismisses the soft keyboard. The back button hides the bar, the keyboard's search
 * action only dismisses the keyboard, and the clear button empties the text. A private flag, not
 * the real visibility, backs isShown, and it changes when show or hide is called rather than when
 * the animation finishes. Hiding also clears the query and notifies the optional close listener.
 */
package io.github.pritavio.sendapp.component

import android.animation.Animator
import android.os.Build
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.content.Context

import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListener

import io.github.pritavio.sendapp.R

class SearchView : FrameLayout, View.OnClickListener {
    private val mBackButton: ImageView
    private val mClearButton: ImageView
    private val mEditText: EditText
    /**
     * Reported by isShown. It is set at the start of a show or hide and by setShown, so it can
     * disagree with visibility while an animation is still running.
     */
    private var mShown = false

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
            : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.searchview, this)
        mBackButton = findViewById(R.id.image_search_back)
        mBackButton.isClickable = true
        mClearButton = findViewById(R.id.clear_search)
        mClearButton.isClickable = true
        mEditText = findViewById(R.id.edit_text_search)
        mBackButton.setOnClickListener(this)
        mClearButton.setOnClickListener(this)
        // Only the search action is consumed: it dismisses the keyboard and returns true. Every
        // other action returns false, so the EditText's default handling still runs.
        mEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(mEditText.windowToken, 0)
                    return true
                }
                return false
            }
        })
    }

    override fun onClick(view: View) {
        // Compared by identity because one listener serves both buttons. The back button hides
        // with animation, which also clears the text and fires onCloseListener.
        if (view === mBackButton) hideSearchView(true)
        if (view === mClearButton) mEditText.setText("")
    }

    fun dpToPx(dp: Float): Float {
        val r = context.resources
        // Scales by densityDpi over the 160 dpi baseline, e.g. 72 dp at 480 dpi gives 72 * 3 = 216
        // px.
        return dp * (r.displayMetrics.densityDpi / 160f)
    }

    fun showSearchView(animated: Boolean) {
        if (animated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The reveal centre sits 72 dp in from the right edge and 23 dp down. The end
                // radius is the view's diagonal, which reaches every corner from any point inside
                // the view, e.g. 1080 x 168 px gives about 1093.
                val cx = (width - dpToPx(72f)).toInt()
                val cy = dpToPx(23f).toInt()
                // The view is made visible before the reveal starts, since the circle only clips
                // what is drawn.
                visibility = View.VISIBLE
                val animator = ViewAnimationUtils.createCircularReveal(
                        this, cx, cy, 0f, Math.hypot(width.toDouble(), height.toDouble()).toFloat())
                animator.addListener(object : Animator.AnimatorListener{
                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // Focus and the keyboard come only after the reveal ends, so the keyboard
                        // does not open over a half-drawn bar.
                        mEditText.requestFocus()
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {

                    }

                })
                animator.duration = 300
                animator.start()
            } else {
                visibility = View.VISIBLE
                // Starts fully transparent so the fade-in always runs from 0 to 1.
                alpha = 0.0f
                ViewCompat.animate(this)
                        .alpha(1.0f)
                        .setDuration(300)
                        .setListener(object : ViewPropertyAnimatorListener{
                            override fun onAnimationEnd(view: View) {
                                mEditText.requestFocus()
                                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                            }

                            override fun onAnimationCancel(view: View) {
                            }

                            override fun onAnimationStart(view: View) {
                            }
                        })
                        .start()
            }
        } else visibility = View.VISIBLE
        // Set immediately, not in the end callbacks.
        mShown = true
    }

    fun hideSearchView(animated: Boolean) {
        if (animated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val cx = (width - dpToPx(72f)).toInt()
                val cy = dpToPx(23f).toInt()
                // Uses the same centre as the reveal in showSearchView, with the radius running
                // from the diagonal down to zero.
                val animator = ViewAnimationUtils.createCircularReveal(
                        this, cx, cy, Math.hypot(width.toDouble(), height.toDouble()).toFloat(), 0f)
                animator.addListener(object : Animator.AnimatorListener{
                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // INVISIBLE rather than GONE keeps the view laid out, so width and height
                        // stay available for the next reveal.
                        visibility = View.INVISIBLE
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(mEditText.windowToken, 0)
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {

                    }

                })
                animator.duration = 300
                animator.start()
            } else {
                ViewCompat.animate(this)
                        .alpha(0.0f)
                        .setDuration(300)
                        .setListener(object : ViewPropertyAnimatorListener{
                            override fun onAnimationEnd(view: View) {
                                visibility = View.INVISIBLE
                                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(mEditText.windowToken, 0)
                            }

                            override fun onAnimationCancel(view: View) {
                            }

                            override fun onAnimationStart(view: View) {
                            }
                        })
                        .start()
            }
        } else visibility = View.INVISIBLE
        // These run right away even when animated, so the listener is notified and the text is
        // emptied while the bar is still shrinking.
        mShown = false
        mEditText.setText("")
        onCloseListener?.onClose()
    }

    fun hideInput() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(mEditText.windowToken, 0)
    }

    /**
     * Returns the flag alone, without checking actual visibility or ancestors as View.isShown
     * does.
     */
    override fun isShown(): Boolean {
        return mShown
    }

    fun setShown(shown: Boolean) {
        mShown = shown
    }

    interface OnCloseListener {
        fun onClose()
    }

    var onCloseListener: OnCloseListener? = null

    /**
     * Forwards to the inner EditText. The setText("") in hideSearchView and in the clear button
     * also reaches any watcher added here.
     */
    fun addTextChangedListener(textWatcher: TextWatcher) {
        mEditText.addTextChangedListener(textWatcher)
    }
}
