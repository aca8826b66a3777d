/*
 * A PagerAdapter that inflates one card page per added model and binds the model's colour, title
 * and image to it. It keeps the CardView of each live page indexed by position, so callers can
 * fetch it with getCardViewAt. The first card's elevation becomes a shared base, and each card's
 * maximum elevation is set to a multiple of that base. Destroyed pages leave a null slot instead
 * of shifting the list.
 */
package io.github.pritavio.sendapp.component.viewpager.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter

import io.github.pritavio.sendapp.R
import io.github.pritavio.sendapp.component.viewpager.models.ViewModel

class CardViewAdapter : PagerAdapter() {
    companion object {
        val MAX_ELEVATION_FACTOR = 8
    }

    /**
     * Indexed by pager position; null marks a page that has been destroyed.
     */
    private val mViews: MutableList<CardView?>
    var baseElevation: Float = 0f
        private set

    private val mViewModels: MutableList<ViewModel>

    init {
        mViewModels = ArrayList()
        mViews = ArrayList()
    }

    fun addViewModel(viewModel: ViewModel) {
        mViewModels.add(viewModel)
    }

    override fun getCount(): Int {
        return mViewModels.size
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
                .inflate(R.layout.image_cardview, container, false)

        container.addView(view)
        val cardView = view.findViewById<CardView>(R.id.card_view)
        bindData(view, mViewModels[position])
        // Captured once from the first inflated card. For example, a base of 2 gives every card a
        // max elevation of 16, leaving room for callers to raise elevation up to 8 times.
        if (baseElevation == 0f) {
            baseElevation = cardView.cardElevation
        }
        cardView.maxCardElevation = baseElevation * MAX_ELEVATION_FACTOR
        // A position that is already stored has its slot overwritten; a new position is appended
        // to the end.
        if (position < mViews.size)
            mViews[position] = cardView
        else
            mViews.add(cardView)

        // The root view itself is the page key, which matches the identity check in
        // isViewFromObject.
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
        container.removeView(o as View)
        // Nulled rather than removed, so later positions keep their indices.
        mViews[position] = null
    }

    /**
     * Returns null for a destroyed page and for any position at or past the end of the stored list.
     */
    fun getCardViewAt(position: Int): CardView? {
        if (position < mViews.size) {
            return mViews[position]
        }
        return null
    }

    private fun bindData(view: View, viewModel: ViewModel) {
        val context = view.context
        val color = context.resources.getColor(viewModel.getResColor())
        view.findViewById<View>(R.id.pay_type_container).setBackgroundColor(color)
        view.findViewById<TextView>(R.id.pay_type).text = viewModel.title
        view.findViewById<ImageView>(R.id.image_view).setImageResource(viewModel.getResImage())
    }
}
