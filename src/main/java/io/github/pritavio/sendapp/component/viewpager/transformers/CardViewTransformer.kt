/*
 * ViewPager calls transformPage for every visible page while scrolling, with position 0 for the
 * centred page. The adapter's base elevation is read on every call, and scaling can be switched at
 * any time.
 */
package io.github.pritavio.sendapp.component.viewpager.transformers

import android.view.View
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager
import io.github.pritavio.sendapp.R
import io.github.pritavio.sendapp.component.viewpager.adapter.CardViewAdapter

/**
 * Raises the card at the centre of the pager towards the adapter's maximum elevation and, with
 * scaling on, enlarges it a little. Cards moving away go back to the base elevation and scale 1.
 */
class CardViewTransformer(viewPager: ViewPager, private val adapter: CardViewAdapter) : ViewPager.PageTransformer {
    private var scalingEnabled = false

    fun setScalingEnabled(enabled: Boolean) {
        scalingEnabled = enabled
    }

    override fun transformPage(page: View, position: Float) {
        // Every page layout must contain a card_view.
        val cardView = page.findViewById<CardView>(R.id.card_view)
        // 1 at the centre, 0 from one page away on.
        val closeness = 1 - Math.min(Math.abs(position), 1f)
        val base = adapter.baseElevation
        // Position 0.25 gives closeness 0.75, so the elevation is base × (1 + 0.75 ×
        // (MAX_ELEVATION_FACTOR − 1)); at the centre it reaches base × MAX_ELEVATION_FACTOR.
        cardView.cardElevation = base + base * (CardViewAdapter.MAX_ELEVATION_FACTOR - 1) * closeness
        // At position 0.5 the scale is 1.05, and the centred card reaches 1.1.
        val scale = if (scalingEnabled) 1 + 0.1f * closeness else 1f
        cardView.scaleX = scale
        cardView.scaleY = scale
    }
}
