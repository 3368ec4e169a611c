package com.Velrato.VkTalk.UIBase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for a DynamicalListViewAdapter: shows the loading view while the adapter may have more
 * pages, as a footer, or as a header when older rows sit at the top (scrollUp).
 */
public class DynamicalListView extends ListView {
    private View loadingView;
    private boolean loadingViewShown;
    private boolean scrollUp;
    /**
     * Keeps the loading view in step with what the adapter reports about further pages.
     */
    private final DynamicalListViewAdapter.HasMorePagesListener hasMorePagesListener = new DynamicalListViewAdapter.HasMorePagesListener() {
        @Override
        public void mayHaveMorePages() {
            showLoadingView(true);
        }

        @Override
        public void noMorePages() {
            showLoadingView(false);
        }
    };

    public DynamicalListView(Context context) {
        super(context);
    }

    public DynamicalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    public void setScrollUp(boolean scrollUp) {
        this.scrollUp = scrollUp;
    }

    /**
     * Adds a permanent row on the side opposite the loading view.
     */
    public void addDynamicFooterOrHeader(View view) {
        if (scrollUp) {
            // Opposite the loading view, so the loading view stays at the far end, where older
            // rows come in.
            addFooterView(view, null, false);
        } else {
            addHeaderView(view, null, false);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof DynamicalListViewAdapter) {
            DynamicalListViewAdapter dynamicalAdapter = (DynamicalListViewAdapter) adapter;
            dynamicalAdapter.setHasMorePagesListener(hasMorePagesListener);
            // Shows the adapter's state at the moment it is set; later changes come through the
            // listener.
            showLoadingView(dynamicalAdapter.mayHaveMorePages());
        }
    }

    /**
     * The loading view is added as a non-selectable row, so it is never returned as an item.
     */
    private void showLoadingView(boolean show) {
        // loadingViewShown keeps the view from being added twice. With no loading view set,
        // nothing is shown.
        if (show && loadingView != null && !loadingViewShown) {
            if (scrollUp) {
                addHeaderView(loadingView, null, false);
            } else {
                addFooterView(loadingView, null, false);
            }
            loadingViewShown = true;
        } else if (!show && loadingViewShown) {
            // Removed from the side scrollUp names now, so scrollUp should not change while the
            // view is shown.
            if (scrollUp) {
                removeHeaderView(loadingView);
            } else {
                removeFooterView(loadingView);
            }
            loadingViewShown = false;
        }
    }
}
