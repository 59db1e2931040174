package com.garrerex.androidworkweb.view.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;

/**
 * 下拉刷新 + 上拉加载更多。下拉刷新沿用父类（setRefreshing / isRefreshing / setOnRefreshListener）。
 * 上拉加载：其中的 RecyclerView 滚动到最后一项，或者已经不能再向下滚动时手指向上拖动，调用一次
 * {@link OnLoadListener#onLoad()}，之后处于加载状态（底部显示转圈）直到 setLoading(false)。
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    /** 允许的拉动方向 **/
    public enum Mode {
        BOTH, PULL_FROM_START, PULL_FROM_END
    }

    /** 上拉加载监听 **/
    public interface OnLoadListener {
        void onLoad();
    }

    private Mode mode = Mode.BOTH;
    private OnLoadListener onLoadListener;
    private boolean loading;
    private float downY;
    private RecyclerView list;
    /** 上一次加载时列表的条目数：没有更多数据时，跳到最后一项不再反复加载 **/
    private int countAtLastLoad = -1;
    /** 加载时显示在底部的转圈 **/
    private final ProgressBar footer;
    private final CircularProgressDrawable footerDrawable;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        footerDrawable = new CircularProgressDrawable(context);
        footer = new ProgressBar(context);
        footer.setIndeterminateDrawable(footerDrawable);
        footer.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        list = (RecyclerView) getChildAt(getChildCount() - 1);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollVertically(1) && (dy > 0
                        || dy == 0 && recyclerView.canScrollVertically(-1) && itemcount() != countAtLastLoad)) {
                    tryload();
                }
            }
        });
        addView(footer);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = MeasureSpec.makeMeasureSpec(footersize(), MeasureSpec.EXACTLY);
        footer.measure(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int size = footersize();
        int footerLeft = (getMeasuredWidth() - size) / 2;
        footer.layout(footerLeft, getMeasuredHeight() - size * 3 / 2, footerLeft + size, getMeasuredHeight() - size / 2);
    }

    private int footersize() {
        return (int) (32 * getResources().getDisplayMetrics().density);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** 下拉时转圈的颜色（颜色资源 id） **/
    public void setTopColor(int... colorResIds) {
        setColorSchemeResources(colorResIds);
    }

    /** 加载更多时底部转圈的颜色（颜色资源 id） **/
    public void setBottomColor(int... colorResIds) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        footerDrawable.setColorSchemeColors(colors);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        footer.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /** 只能上拉加载时不下拉刷新 **/
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mode != Mode.PULL_FROM_END && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !list.canScrollVertically(1)
                && downY - ev.getY() > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            // 手指向上拖动，列表已经到底（例如所有条目都在屏幕内）
            tryload();
        }
        return super.dispatchTouchEvent(ev);
    }

    private int itemcount() {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private void tryload() {
        if (loading || onLoadListener == null || mode == Mode.PULL_FROM_START || isRefreshing()) {
            return;
        }
        countAtLastLoad = itemcount();
        setLoading(true);
        onLoadListener.onLoad();
    }
}
