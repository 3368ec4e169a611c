package com.Velrato.VkTalk.UIBase;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter that loads its rows page by page. Pages are 1-based; the subclass loads page 1 itself,
 * and onNextPageRequested asks for the next one once per notifyMayHaveMorePages, when the last row
 * (the first row when scrollUp is set) is bound.
 */
public abstract class DynamicalListViewAdapter extends BaseAdapter implements SectionIndexer {

    interface HasMorePagesListener {
        void mayHaveMorePages();

        void noMorePages();
    }

    /**
     * Older rows sit at the top, so the next page is requested when position 0 is bound.
     */
    protected boolean scrollUp;
    /**
     * The last page loaded; requests ask for page + 1.
     */
    private int page = 1;
    private boolean pageAdded;
    private boolean mayHaveMorePages;
    /**
     * Set once a request is made, so binding the edge row again asks nothing until the next
     * notifyMayHaveMorePages.
     */
    private boolean pageRequested;
    private HasMorePagesListener hasMorePagesListener;

    public DynamicalListViewAdapter() {
    }

    void setHasMorePagesListener(HasMorePagesListener listener) {
        hasMorePagesListener = listener;
    }

    boolean mayHaveMorePages() {
        return mayHaveMorePages;
    }

    public void notifyMayHaveMorePages() {
        // Without a page appended since the last call, the rows are page 1 again (a reset).
        if (!pageAdded) {
            page = 1;
        }
        pageAdded = false;
        mayHaveMorePages = true;
        pageRequested = false;
        if (hasMorePagesListener != null) {
            hasMorePagesListener.mayHaveMorePages();
        }
    }

    public void notifyNoMorePages() {
        // The last page has come, so a later notifyMayHaveMorePages starts again from page 1.
        pageAdded = false;
        mayHaveMorePages = false;
        if (hasMorePagesListener != null) {
            hasMorePagesListener.noMorePages();
        }
    }

    /**
     * Call after appending a page and before notifyMayHaveMorePages. For example, after page 2
     * arrives, nextPage makes page 2, so the next request asks for 3.
     */
    protected void nextPage() {
        page++;
        pageAdded = true;
    }

    protected abstract void onNextPageRequested(int page, int totalItemsCount);

    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    public abstract void configurePinnedHeader(View header, int position, int alpha);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        // With no rows and scrollUp false the target is -1, so nothing is requested.
        if (mayHaveMorePages && !pageRequested && position == (scrollUp ? 0 : getCount() - 1)) {
            pageRequested = true;
            // The row count is passed too, for example as the offset of the next page.
            onNextPageRequested(page + 1, getCount());
        }
        return view;
    }
}
