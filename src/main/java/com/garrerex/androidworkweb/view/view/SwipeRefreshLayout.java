package com.garrerex.androidworkweb.view.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * 下拉刷新 + 上拉加载更多。
 * <p>
 * 下拉刷新沿用父类的行为（setRefreshing / isRefreshing / setOnRefreshListener）。
 * 上拉加载：内容（其中的 RecyclerView）滚动到最后一项，或者内容已经不能再向下滚动时手指向上拖动，
 * 会调用一次 {@link OnLoadListener#onLoad()}，之后一直处于加载状态，直到调用 setLoading(false)。
 * 加载时在底部显示一个小的转圈进度条，颜色由 {@link #setBottomColor(int...)} 指定。
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    /** 允许的拉动方向 **/
    public enum Mode {
        /** 下拉刷新和上拉加载都可以 **/
        BOTH,
        /** 只能下拉刷新 **/
        PULL_FROM_START,
        /** 只能上拉加载 **/
        PULL_FROM_END,
        /** 都不可以 **/
        DISABLED;

        boolean permitsRefresh() {
            return this == BOTH || this == PULL_FROM_START;
        }

        boolean permitsLoad() {
            return this == BOTH || this == PULL_FROM_END;
        }
    }

    /** 上拉加载监听 **/
    public interface OnLoadListener {
        void onLoad();
    }

    /** 底部进度条的直径 dp **/
    private static final int FOOTER_SIZE_DP = 40;
    /** 底部进度条距离底边 dp **/
    private static final int FOOTER_MARGIN_DP = 12;

    private Mode mode;
    private OnLoadListener onLoadListener;
    private boolean loading;
    private int touchSlop;
    private float downY;
    private boolean trackingDrag;
    /** 加载时显示在底部的进度条 **/
    private ProgressBar footer;
    private CircularProgressDrawable footerDrawable;
    /** 父类在构造时添加的下拉圆圈 **/
    private View circleView;
    /** 内容中的列表 **/
    private RecyclerView recyclerView;
    /** 上一次触发加载时列表的条目数，用于避免没有更多数据时反复自动加载 **/
    private int itemCountAtLastLoad = -1;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView list, int dx, int dy) {
            if (list.canScrollVertically(1)) {
                return;
            }
            if (dy > 0) {
                // 向上滑动到了最后一项
                tryLoad();
            } else if (dy == 0 && list.canScrollVertically(-1)
                    && getItemCount(list) != itemCountAtLastLoad) {
                // 跳转（例如 scrollToPosition）到了最后一项
                tryLoad();
            }
        }
    };

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getChildCount() > 0) {
            circleView = getChildAt(0);
        }
        mode = Mode.BOTH;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        footerDrawable = new CircularProgressDrawable(context);
        footerDrawable.setStyle(CircularProgressDrawable.DEFAULT);
        footerDrawable.setColorSchemeColors(Color.BLACK);

        footer = new ProgressBar(context);
        footer.setIndeterminate(true);
        footer.setIndeterminateDrawable(footerDrawable);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.WHITE);
        ViewCompat.setBackground(footer, background);
        ViewCompat.setElevation(footer, dp(4));
        footer.setVisibility(View.GONE);

        // 列表不是直接的子 View 时，也按列表判断能否继续下拉
        setOnChildScrollUpCallback(new OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(android.support.v4.widget.SwipeRefreshLayout parent, View child) {
                if (recyclerView != null) {
                    return recyclerView.canScrollVertically(-1);
                }
                View content = getContentView();
                return content != null && content.canScrollVertically(-1);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 在 XML 中的子 View 之后再加入进度条，父类把第一个子 View 当作内容
        attachFooter();
        findList();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        findList();
    }

    /**
     * 之后加入的子 View 都放在底部进度条之前，保证内容总在进度条前面。
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (footer != null && child != footer && footer.getParent() == this) {
            int footerIndex = indexOfChild(footer);
            if (index < 0 || index > footerIndex) {
                index = footerIndex;
            }
        }
        super.addView(child, index, params);
    }

    private void attachFooter() {
        if (footer.getParent() == null) {
            int size = dp(FOOTER_SIZE_DP);
            super.addView(footer, -1, new ViewGroup.LayoutParams(size, size));
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (footer.getParent() == this) {
            int size = MeasureSpec.makeMeasureSpec(dp(FOOTER_SIZE_DP), MeasureSpec.EXACTLY);
            footer.measure(size, size);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (footer.getParent() == this) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int footerWidth = footer.getMeasuredWidth();
            int footerHeight = footer.getMeasuredHeight();
            int footerLeft = (width - footerWidth) / 2;
            int footerBottom = height - getPaddingBottom() - dp(FOOTER_MARGIN_DP);
            footer.layout(footerLeft, footerBottom - footerHeight, footerLeft + footerWidth, footerBottom);
        }
        findList();
    }

    // ---------------------------------------------------------------- 模式

    public void setMode(Mode mode) {
        this.mode = mode == null ? Mode.BOTH : mode;
    }

    private Mode getMode() {
        return mode == null ? Mode.BOTH : mode;
    }

    /** 下拉时转圈的颜色（颜色资源 id） **/
    public void setTopColor(int... colorResIds) {
        if (colorResIds == null || colorResIds.length == 0) {
            return;
        }
        setColorSchemeResources(colorResIds);
    }

    /** 加载更多时底部转圈的颜色（颜色资源 id） **/
    public void setBottomColor(int... colorResIds) {
        if (colorResIds == null || colorResIds.length == 0) {
            return;
        }
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        footerDrawable.setColorSchemeColors(colors);
        footer.invalidate();
    }

    // ---------------------------------------------------------------- 下拉刷新只在模式允许时

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!getMode().permitsRefresh()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!getMode().permitsRefresh()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        if (!getMode().permitsRefresh()) {
            return false;
        }
        return super.onStartNestedScroll(child, target, nestedScrollAxes);
    }

    // ---------------------------------------------------------------- 上拉加载

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * 设置加载状态：true 显示底部进度条，false 隐藏。
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            attachFooter();
            footer.setVisibility(View.VISIBLE);
        } else {
            footer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                trackingDrag = true;
                findList();
                break;
            case MotionEvent.ACTION_MOVE:
                // 手指向上拖动，并且内容已经不能再向下滚动（例如所有条目都显示在屏幕内）
                if (trackingDrag && downY - ev.getY() > touchSlop && !canContentScrollDown()) {
                    trackingDrag = false;
                    tryLoad();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackingDrag = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** 满足条件时调用一次 onLoad **/
    private void tryLoad() {
        if (loading || onLoadListener == null || !isEnabled()
                || !getMode().permitsLoad() || isRefreshing()) {
            return;
        }
        itemCountAtLastLoad = recyclerView == null ? -1 : getItemCount(recyclerView);
        setLoading(true);
        onLoadListener.onLoad();
    }

    private boolean canContentScrollDown() {
        RecyclerView list = findList();
        if (list != null) {
            return list.canScrollVertically(1);
        }
        View content = getContentView();
        return content != null && content.canScrollVertically(1);
    }

    private static int getItemCount(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** 第一个不是下拉圆圈、也不是底部进度条的子 View **/
    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != footer && child != circleView) {
                return child;
            }
        }
        return null;
    }

    /** 找到内容中的 RecyclerView，并给它加上滚动监听 **/
    private RecyclerView findList() {
        RecyclerView found = null;
        for (int i = 0; i < getChildCount() && found == null; i++) {
            View child = getChildAt(i);
            if (child == footer || child == circleView) {
                continue;
            }
            found = findList(child);
        }
        if (found != recyclerView) {
            if (recyclerView != null) {
                recyclerView.removeOnScrollListener(scrollListener);
            }
            recyclerView = found;
            if (found != null) {
                found.addOnScrollListener(scrollListener);
            }
        }
        return found;
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
