/*
 * Base class for one kind of RecyclerView item. A static counter gives each instance a distinct
 * view type id, and subclasses create and bind its holders.
 */
package io.github.pritavio.recyclerview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ViewType<T> {
    private static int ID = 0;
    /**
     * Ids follow construction order starting at 0, so two instances of the same subclass still get
     * different ids.
     */
    private int viewType = ID++;

    public int getViewType() {
        return viewType;
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent);
    public abstract void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, T model, int position);

    /**
     * Wraps any item view in a plain holder for subclasses that need no holder class of their own.
     */
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new InternalViewHolder(itemView);
    }

    private class InternalViewHolder extends RecyclerView.ViewHolder {
        public InternalViewHolder(View itemView) {
            super(itemView);
        }
    }

}
