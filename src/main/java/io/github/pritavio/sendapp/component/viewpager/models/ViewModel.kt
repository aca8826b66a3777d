/*
 * Holds two ints, exposed through getters, and a public title, with no logic.
 */
package io.github.pritavio.sendapp.component.viewpager.models

class ViewModel(private val resImage: Int, private val resColor: Int, val title: String) {
    fun getResImage() = resImage

    fun getResColor() = resColor
}
