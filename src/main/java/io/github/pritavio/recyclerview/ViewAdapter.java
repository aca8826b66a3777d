/*
 * RecyclerView adapter for mixed item types. Each ViewModel pairs a model with a ViewType, and
 * that ViewType supplies the view type id, creates the holder and binds the model. The adapter
 * only relays RecyclerView callbacks to the ViewType of the item concerned.
 */
package io.github.pritavio.recyclerview;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = ViewAdapter.class.getSimpleName();
    private Context mContext;
    private List<ViewModel> mViewModels = new ArrayList<ViewModel>();

    public ViewAdapter(Context context) {
        mContext = context;
    }

    public List<ViewModel> getViewModels() {
        return mViewModels;
    }

    /**
     * Replaces the list reference without notifying RecyclerView, so the caller must send a change
     * notification afterwards.
     */
    public void setViewModels(List<ViewModel> viewModels) {
        mViewModels = viewModels;
    }

    @Override
    public int getItemViewType(int position) {
        // Every ViewModel must have a non-null ViewType, or this throws.
        return mViewModels.get(position).getViewType().getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Finds the first item whose ViewType has this id and uses it as the factory. If no item
        // matches, it logs and returns null, which RecyclerView does not accept.
        for (int i = 0; i < mViewModels.size(); i++) {
            if (mViewModels.get(i).getViewType().getViewType() == viewType) {
                return mViewModels.get(i).getViewType().onCreateViewHolder(mContext, parent);
            }
        }
        Log.e(TAG, "No viewholder for type: " + viewType);
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mViewModels.get(position).getViewType().onBindViewHolder(mContext, holder, mViewModels.get(position).getModel(), position);
    }

    @Override
    public int getItemCount() {
        return mViewModels.size();
    }
}
