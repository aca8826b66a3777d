/*
 * Inflates group_item rows and shows the String model as the row's title.
 */
package io.github.pritavio.sendapp.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.github.pritavio.recyclerview.ViewType
import io.github.pritavio.sendapp.R

class GroupViewType : ViewType<String>() {

    override fun onCreateViewHolder(context: Context, parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.group_item, parent, false)
        return createViewHolder(view)
    }

    /**
     * Only the text is set, with no click handling, so each bind just replaces the title.
     */
    override fun onBindViewHolder(context: Context, holder: RecyclerView.ViewHolder, model: String, position: Int) {
        val view = holder.itemView
        val title = view.findViewById<TextView>(R.id.title)
        title.text = model
    }
}
