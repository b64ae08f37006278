package com.syrera.habar.base;

import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;

import com.syrera.habar.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen around one list. The layout holds the list views bound below (recycler, swipe refresh,
 * empty view and progress container); the subclass builds the adapter over mDataSet and loads the
 * data in fetchData, which a swipe refresh calls again.
 */
public abstract class BaseListActivity<T> extends BaseActivity implements OnItemClickListener<T> {

    @BindView(R.id.list_recycler_view)
    protected RecyclerView mRecyclerView;
    @BindView(R.id.list_swipe_refresh_layout)
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.list_empty_view)
    protected View mEmptyView;
    @BindView(R.id.list_progress_bar_container)
    protected View mProgressBarContainer;

    protected RecyclerView.Adapter mAdapter;
    protected List<T> mDataSet = new ArrayList<>();
    protected boolean mIsSwipeRefreshing = false;

    protected abstract void attachAdapter(RecyclerView recyclerView);

    protected abstract void fetchData();

    @Override
    protected void initViews() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.ItemDecoration decorator = getDecorator();
        if (decorator != null) {
            mRecyclerView.addItemDecoration(decorator);
        }
        attachAdapter(mRecyclerView);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mIsSwipeRefreshing = true;
            fetchData();
        });
    }

    @Nullable
    protected RecyclerView.ItemDecoration getDecorator() {
        return null;
    }

    /**
     * Replaces the shown items.
     */
    protected void updateList(List<T> items) {
        mDataSet.clear();
        addItems(items);
    }

    /**
     * Appends items and ends any loading state; the empty view shows when nothing is left.
     */
    protected void addItems(List<T> items) {
        mDataSet.addAll(items);
        mAdapter.notifyDataSetChanged();
        mIsSwipeRefreshing = false;
        mSwipeRefreshLayout.setRefreshing(false);
        mProgressBarContainer.setVisibility(View.GONE);
        mEmptyView.setVisibility(mDataSet.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onItemClickListener(View view, T item) {
    }
}
