/*
 * A clickable text span that colors its text, underlines it unless told not to, and passes clicks
 * to an optional listener.
 */
package io.github.pritavio.span

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * 通用的链接文本点击
 *
 * @param clickListener 点击事件
 */
class ContentClickableSpan(var clickListener: View.OnClickListener?, var textColor :Int, var underLine:Boolean = true) : ClickableSpan() {


    override fun updateDrawState(ds: TextPaint) {
        ds.color = textColor
        ds.isUnderlineText  = underLine
    }

    override fun onClick(widget: View) {
        // With a null listener, clicking does nothing.
        clickListener?.onClick(widget)
    }
}
