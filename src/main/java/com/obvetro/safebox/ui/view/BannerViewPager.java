/*
 * Shows a list of banner images as a horizontally paged ViewPager2 carousel, with a row of dots
 * marking the current image and an automatic advance every four seconds. setItems adds one dot per
 * item, installs an adapter that reports Integer.MAX_VALUE pages, and jumps to the middle page so
 * the user can swipe far in either direction. Each page maps back to an item by its offset from
 * that middle page, modulo the item count. The page-selected callback moves the dot, stores the
 * position and reposts a delayed handler message that advances one page, which keeps the cycle
 * going until the view is detached. Taps route by the item's linkType to a web page or to one of
 * several screens.
 */
package com.obvetro.safebox.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import b.c.a.j;
import common.core.app.util.ActivityLauncher;
import common.core.app.util.DimenUtils;

import com.obvetro.safebox.R;
import com.obvetro.safebox.activity.AlarmActivity;
import com.obvetro.safebox.activity.AnalogCallSettingActivity;
import com.obvetro.safebox.activity.ChangeIconActivity;
import com.obvetro.safebox.activity.HideWinActivity;
import com.obvetro.safebox.activity.PayActivity;
import com.obvetro.safebox.activity.ShakeSettingActivity;
import com.obvetro.safebox.activity.SimpleWebviewActivity;
import com.obvetro.safebox.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的轮播图控件
 */

public class BannerViewPager extends FrameLayout {
    /**
     * Kept as a field because the adapter also inflates its page layouts with it.
     */
    private final LayoutInflater inflater;
    /**
     * Message code of the auto-advance message; the handler only acts on messages carrying it.
     */
    private final int autoScrollWhat = 0x0101;

    /**
     * Values of BannerItem.linkType that onClick recognises.
     */
    private final String typeWeb = "1";
    private final String typeActivity = "2";

    private ViewPager2 viewPager;
    /**
     * The dot currently marked selected; null until the first page is selected.
     */
    private View selectedPoint;
    private LinearLayout indicatorLayout;
    private Handler handler;
    private View rootView;

    /**
     * 自动轮播时间
     */
    private final int autoScrollDelay = 4000;
    /**
     * 数据列表
     */
    private List<BannerItem> items = new ArrayList<>();

    /**
     * 当前滚动位置
     */
    private int currentPosition = 0;
    /**
     * 条目数量
     */
    private int itemCount = Integer.MAX_VALUE;

    /**
     * Inflating with this as the root attaches the layout to the view. initHandler runs first
     * because the page callback registered in initViewPager posts to the handler.
     */
    public BannerViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView = inflater.inflate(R.layout.view_banner, this);

        initHandler();
        initViewPager();
    }

    /**
     * 设置数据
     *
     * @param items 需要显示的列表的数据
     */
    public void setItems(@NonNull List<BannerItem> items) {
        // An empty list is ignored, so no adapter is set and nothing is shown or scrolled.
        if (items.size() < 1) return;

        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            ImageView point = new ImageView(getContext());
            point.setImageResource(R.drawable.shape_point);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewPager2.LayoutParams.MATCH_PARENT, ViewPager2.LayoutParams.MATCH_PARENT);
            // Each dot is 7dp square, with an 8dp gap before every dot except the first.
            lp.width = DimenUtils.dpToPx(7);
            lp.height = DimenUtils.dpToPx(7);
            if (i != 0) {
                lp.leftMargin = DimenUtils.dpToPx(8);
            }
            // Dot i sits at child index i, which lets onPageSelected find it with getChildAt of
            // the item index.
            indicatorLayout.addView(point, i, lp);
        }

        viewPager.setAdapter(new BannerAdapter());
        // Starts at Integer.MAX_VALUE / 2 = 1073741823, whose offset from the middle is 0, so item
        // 0 shows first. Selecting this page fires onPageSelected, which schedules the first
        // auto-advance.
        viewPager.setCurrentItem(itemCount / 2);
    }

    private void initHandler(){
        // Created from the constructor, so the no-argument Handler binds to the looper of the
        // thread that builds the view.
        handler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == autoScrollWhat){
                    // Moving to the next page fires onPageSelected again, which posts the next
                    // message, so each advance schedules the one after it.
                    viewPager.setCurrentItem(currentPosition + 1);

                }
            }
        };
    }

    private void initViewPager(){
        viewPager = rootView.findViewById(R.id.viewPager);
        // Keeping one page on each side laid out lets the shrunken neighbours stay visible beside
        // the centred page.
        viewPager.setOffscreenPageLimit(1);
        indicatorLayout = rootView.findViewById(R.id.ll_indicator);
        viewPager.setPageTransformer(new ViewPager2.PageTransformer() {
            private final float minScaleX = 0.9f;
            private final float minScaleY = 0.8f;
            @Override
            public void transformPage(@NonNull View page, float position) {

                // position is the page's offset in page widths from the centre; at a full page or
                // more away it stays at the minimum scale.
                if (position >= 1 || position <= -1) {
                    // 左右一页之外的页面，缩到最小
                    page.setScaleX(minScaleX);
                    page.setScaleY(minScaleY);
                    return;
                }
                // 处理左侧展示的图标，变小。
                if (position < 0) {
                    // Grows linearly from the minimum at -1 to full size at 0; for example, at
                    // -0.5 this gives scaleX 0.5*0.1+0.9 = 0.95 and scaleY 0.5*0.2+0.8 = 0.9.
                    float scaleX = (1 + position) * (1 - minScaleX) + minScaleX;
                    float scaleY = (1 + position) * (1 - minScaleY) + minScaleY;
                    page.setScaleX(scaleX);
                    page.setScaleY(scaleY);
                    return;
                }
                // 处理右侧的变小。
                float scaleX = ( 1 - position) * (1 - minScaleX) + minScaleX;
                float scaleY = ( 1 - position) * (1 - minScaleY) + minScaleY;
                page.setScaleX(scaleX);
                page.setScaleY(scaleY);

            }
        });
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The handler reads this field to know which page to advance from.
                currentPosition = position;
                if (selectedPoint != null){
                    selectedPoint.setSelected(false);
                }
                // Java's % keeps the dividend's sign. With 3 items, the page just before the
                // middle gives -1 % 3 = -1, and adding 3 gives dot 2, the last item.
                int index = (position - itemCount / 2) % items.size();
                if (index < 0) {
                    index = index + items.size();
                }
                selectedPoint = indicatorLayout.getChildAt(index);
                selectedPoint.setSelected(true);
                // Clearing before reposting keeps a single pending advance, so a manual swipe
                // restarts the full four-second wait.
                handler.removeMessages(autoScrollWhat);
                handler.sendEmptyMessageDelayed(autoScrollWhat, autoScrollDelay);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A banner off the window pages no more, so the auto-scroll chain ends here.
        handler.removeMessages(autoScrollWhat);
    }

    /**
     * Serves a virtual page count far larger than the real list and binds each page to an item by
     * its offset from the middle page.
     */
    class BannerAdapter extends RecyclerView.Adapter<BannerHolder>{

        @NonNull
        @Override
        public BannerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the holder's view itself.
            return new BannerHolder(inflater.inflate(R.layout.item_home_banner, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BannerHolder holder, int position) {
            if (items.size() == 0) return;
            // Same middle-offset mapping as in onPageSelected, so the shown image and the selected
            // dot agree.
            int realPosition = (position - itemCount / 2) % items.size();
            if (realPosition < 0) realPosition += items.size();
            ((j) b.c.a.b_2.u(getContext())
                    .r(items.get(realPosition).imageUrl)
                    .f(b.c.a.o.o.j.b_4))
                    .p0(holder.imageView);

            // Copied into a final local so the anonymous click listener can capture it.
            int finalRealPosition = realPosition;
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing while the image view has no drawable.
                    if (holder.imageView.getDrawable() == null) return;

                    String linkType = items.get(finalRealPosition).linkType;
                    if (TextUtils.isEmpty(linkType)) return;

                    // A linkType of "1" opens linkTarget as a web page. A linkType of "2" treats
                    // linkTarget as a screen code. Any other type, or no target, does nothing.
                    if (linkType.equals(typeWeb)){
                        // 网页
                        if (!TextUtils.isEmpty(items.get(finalRealPosition).linkTarget)) {
                            // Screens are started from HomeActivity.getInstance(), not from this
                            // view's own context; the third argument is passed as an empty string.
                            SimpleWebviewActivity.start(HomeActivity.getInstance(),
                                    items.get(finalRealPosition).linkTarget,
                                    "");
                        }
                    }else if (linkType.equals(typeActivity) && !TextUtils.isEmpty(items.get(finalRealPosition).linkTarget)){
                        // 跳转activity
                        switch (items.get(finalRealPosition).linkTarget){
                            // Each screen code from "1" to "6" starts its own activity; any other
                            // code matches no case and does nothing.
                            case "1":
                                ActivityLauncher.start(HomeActivity.getInstance(), ShakeSettingActivity.class);
                                break;
                            case "2":
                                ActivityLauncher.start(HomeActivity.getInstance(), ChangeIconActivity.class);
                                break;
                            case "3":
                                ActivityLauncher.start(HomeActivity.getInstance(), AlarmActivity.class);
                                break;
                            case "4":
                                ActivityLauncher.start(HomeActivity.getInstance(), AnalogCallSettingActivity.class);
                                break;
                            case "5":
                                ActivityLauncher.start(HomeActivity.getInstance(), HideWinActivity.class);
                                break;
                            case "6":
                                ActivityLauncher.start(HomeActivity.getInstance(), PayActivity.class);
                                break;
                        }
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            // Reports the virtual page count, not items.size().
            return itemCount;
        }
    }

    /**
     * Holds the page's image view, looked up once when the holder is created.
     */
    class BannerHolder extends RecyclerView.ViewHolder{
        public ImageView imageView;
        public BannerHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv);
        }
    }

    /**
     * Plain data for one banner. The click handler checks linkType and linkTarget with
     * TextUtils.isEmpty before using them, while imageUrl goes to the image loader unchecked.
     */
    public static class BannerItem{
        /**
         * 图片网址
         */
        public String imageUrl;
        /**
         * 链接类型
         */
        public String linkType;
        /**
         * 链接目标
         */
        public String linkTarget;
    }
}
