/*
 * Pairs one model object with the ViewType that renders it, which is the unit ViewAdapter holds in
 * its list.
 */
package io.github.pritavio.recyclerview;

import java.util.List;

public class ViewModel<T> {
    private ViewType mViewType;
    private T mModel;

    /**
     * Appends one ViewModel per model, in order, with all of them sharing the same ViewType
     * instance.
     */
    public static <E> void wrapAll(List<ViewModel> viewModels, List<E> models,  ViewType viewType) {
        for (int i = 0; i < models.size(); i++) {
            viewModels.add(new ViewModel(viewType, models.get(i)));
        }
    }

    /**
     * Leaves the ViewType null, so setViewType must be called before the adapter asks for its view
     * type.
     */
    public ViewModel(T model) {
        mModel = model;
        mViewType = null;
    }

    public ViewModel(ViewType viewType, T model) {
        mViewType = viewType;
        mModel = model;
    }

    public ViewType getViewType() {
        return mViewType;
    }

    public void setViewType(ViewType viewType) {
        mViewType = viewType;
    }

    public T getModel() {
        return mModel;
    }

    public void setModel(T model) {
        mModel = model;
    }
}
