package com.zj.alarm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的 ListView；表头显示最近刷新时间
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	private static final int PULL_DISTANCE = 100;	// 下拉多少像素后松开即刷新

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private TextView mHeaderView;
	private TextView mFooterView;
	private String mRefreshTime = "";
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = true;
	private boolean mEnableAutoLoad = false;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	private float mDownY = -1;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setPadding(0, 10, 0, 10);
		addHeaderView(mHeaderView, null, false);
		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setPadding(0, 10, 0, 10);
		mFooterView.setText("加载更多");
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
		setOnScrollListener(this);
		updateHeader();
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setAutoLoadEnable(boolean enable) {
		mEnableAutoLoad = enable;
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
		updateHeader();
	}

	public void autoRefresh() {
		startRefresh();
	}

	public void stopRefresh() {
		mRefreshing = false;
		updateHeader();
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterView.setText("加载更多");
	}

	private void updateHeader() {
		mHeaderView.setText((mRefreshing ? "正在刷新..." : "下拉刷新") + "\n最近更新：" + mRefreshTime);
	}

	private void startRefresh() {
		if (!mEnablePullRefresh || mRefreshing)
			return;
		mRefreshing = true;
		updateHeader();
		if (mListener != null)
			mListener.onRefresh();
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mLoading)
			return;
		mLoading = true;
		mFooterView.setText("正在加载...");
		if (mListener != null)
			mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDownY >= 0 && getFirstVisiblePosition() == 0 && ev.getRawY() - mDownY > PULL_DISTANCE)
				startRefresh();
			mDownY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	// 停止滚动在最后一行时自动加载更多
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mEnableAutoLoad && scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1)
			startLoadMore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
