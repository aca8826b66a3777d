/*
 * Converts dp to pixels by the display density; 2dp at density 3.0 gives 6.0.
 */
package io.github.pritavio.utils

import android.content.Context

object Utils {
    fun dp2px(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }
}
