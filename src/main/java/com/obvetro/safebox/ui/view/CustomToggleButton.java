/*
 * Draws an on/off switch as a rounded track, a white inner layer and a shadowed circular knob, and
 * flips it on click. Geometry comes from XML sizes in dp converted to pixels, and toggle_left, the
 * knob's centre x, moves between min_toggle_left and max_toggle_left. Animated changes run a
 * Scroller that MyHandler polls every 50 ms, copying its x into toggle_left and redrawing; onDraw
 * derives the inner layer's scale from that same position.
 */
package com.obvetro.safebox.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.obvetro.safebox.R;
import com.obvetro.safebox.utils.DeviceUtil;

import java.lang.ref.WeakReference;

public class CustomToggleButton extends View implements View.OnClickListener
{

    /**
     * Full track rectangle; mAnimBgRec is the same shape inset by btnBgMargin on every side.
     */
    private RectF mBgRec;
    private Paint mBgPaint;
    private Paint mBtnPaint;

    /**
     * 总宽度
     */
    private float bgWidth;

    /**
     * 总高度
     */
    private float bgHeight;

    /**
     * Current state; the XML toggleOn attribute sets the start value, which defaults to on.
     */
    private boolean toggle_on = true;
    /**
     * Knob centre x in pixels; the knob is drawn at the vertical centre with radius bgHeight/2 -
     * btnBgMargin.
     */
    private float toggle_left;
    private RectF mAnimBgRec;// 动画矩形层
    private Paint mBgAnimPaint;
    /**
     * Knob centre when on sits half a height from the right edge, so the circle meets the rounded
     * right end; min_toggle_left mirrors it on the left.
     */
    private float max_toggle_left;
    private float min_toggle_left;
    private int bgOnColor;
    private int btnColor;
    private int bgOffColor;

    /**
     * 控件之间的间隙
     */
    private float btnBgMargin;
    private int btnShadeColor;
    private int bgAnimColor;
    private Scroller scroller;
    /**
     * Message code MyHandler reacts to; DURATION is the knob's travel time in milliseconds.
     */
    private static final int SCROLL = 1;
    private static final int DURATION = 250;
    private Context context;
    private MyHandler handler;

    public CustomToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomToggleButton);
        toggle_on = ta.getBoolean(R.styleable.CustomToggleButton_toggleOn, true);
        // Colours are read with getInt, so the attributes must hold integer values; the hex
        // literals are used when an attribute is absent.
        bgOnColor = ta.getInt(R.styleable.CustomToggleButton_bgOnColor, 0xFF45CD89);
        btnColor = ta.getInt(R.styleable.CustomToggleButton_btnColor, 0xFFFFFFFF);
        bgOffColor = ta.getInt(R.styleable.CustomToggleButton_bgOffColor, 0xffEAEAEA);
        // Sizes are plain floats in dp, defaulting to 50 by 28 with a 1 dp margin.
        bgWidth = ta.getFloat(R.styleable.CustomToggleButton_bgWidth, 50f);
        bgHeight = ta.getFloat(R.styleable.CustomToggleButton_bgHeight, 28f);
        btnBgMargin = ta.getFloat(R.styleable.CustomToggleButton_btnBgMargin, 1f);
        btnShadeColor = 0xFFD3D1D1;
        bgAnimColor = 0xfffdfdfd;
        //运行时，转为动态的有效像素
        bgWidth = DeviceUtil.dip2px(context, bgWidth);
        bgHeight = DeviceUtil.dip2px(context, bgHeight);
        btnBgMargin = DeviceUtil.dip2px(context, btnBgMargin);
        ta.recycle();
        initView();
    }

    /**
     * 设置开关状态监听器
     */
    public void setOnButtonCheckChangedListener(OnButtonCheckChangedListener listener)
    {
        this.onButtonCheckChangedListener = listener;
    }

    /**
     * 按钮状态改变的监听器
     *
     */
    public interface OnButtonCheckChangedListener
    {
        /**
         * 按钮的选中状态改变时调用
         */
        void onCheckChanged(boolean currentState);
    }

    private OnButtonCheckChangedListener onButtonCheckChangedListener;

    /**
     * Example with the default 50 by 28 dp: min_toggle_left is 14 dp and max_toggle_left 36 dp, so
     * the knob travels 22 dp between states.
     */
    private void initView(){
        // 开操作,移动到的位置,根据开关方向的不同来相反变化
        this.max_toggle_left = this.bgWidth - bgHeight / 2;
        this.min_toggle_left = bgHeight / 2;
        toggle_left = toggle_on?max_toggle_left:min_toggle_left;

        mBgPaint = new Paint();
        mBgPaint.setColor(toggle_on ? bgOnColor : bgOffColor);
        mBgPaint.setAntiAlias(true);
        mBgAnimPaint = new Paint();
        mBgAnimPaint.setColor(bgAnimColor);
        mBgAnimPaint.setAntiAlias(true);

        mBgRec = new RectF(0, 0, bgWidth, bgHeight);
        mAnimBgRec = new RectF(btnBgMargin, btnBgMargin, bgWidth - btnBgMargin, bgHeight - btnBgMargin);

        mBtnPaint = new Paint();
        mBtnPaint.setStyle(Paint.Style.FILL); // 填充
        mBtnPaint.setColor(btnColor);
        mBtnPaint.setAntiAlias(true);

        // 阴影
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // 硬件加速器不支持阴影  需要关闭硬件加速
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        // Shadow blur and offset both equal the margin, so the shadow shifts down and right;
        // onMeasure adds one margin to each dimension to leave room for it.
        mBtnPaint.setShadowLayer(btnBgMargin, btnBgMargin, btnBgMargin, btnShadeColor);

        setOnClickListener(this);

        scroller = new Scroller(context,new DecelerateInterpolator());
        handler = new MyHandler(this);
    }

    /**
     * Takes sizes in dp, rebuilds both rectangles and end positions, and snaps the knob to the end
     * matching the current state; btnBgMargin keeps its value.
     */
    public void changeSize(int width, int height)
    {
        this.bgWidth = DeviceUtil.dip2px(context, width);
        this.bgHeight = DeviceUtil.dip2px(context, height);

        // 开操作,移动到的位置,根据开关方向的不同来相反变化
        this.max_toggle_left = this.bgWidth - bgHeight / 2;
        this.min_toggle_left = bgHeight / 2;
        toggle_left = toggle_on?max_toggle_left:min_toggle_left;

        mBgRec = new RectF(0, 0, bgWidth, bgHeight);
        mAnimBgRec = new RectF(btnBgMargin, btnBgMargin, bgWidth - btnBgMargin, bgHeight - btnBgMargin);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the measure specs and reports the track size plus one margin, about 51 by 29 dp
        // in pixels with the defaults.
        setMeasuredDimension((int) (bgWidth + btnBgMargin), (int) (bgHeight + btnBgMargin));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // 绘制底层背景
        canvas.drawRoundRect(mBgRec, bgHeight / 2, bgHeight / 2, mBgPaint);

        // sx is 1 with the knob at min (off) and 0 at max (on). Example: min 14, max 36 and knob
        // at 25 give sx 0.5, so the white layer is drawn at half size around the centre and
        // shrinks as the knob moves right.
        float sx = (max_toggle_left - toggle_left) / (max_toggle_left - min_toggle_left);
        // Skipping sx of 0 avoids scaling the canvas to nothing and dividing by zero in 1/sx.
        if(sx != 0) {
            canvas.scale(sx,sx,bgWidth/2,bgHeight/2);
            // 绘制动画白色层
            canvas.drawRoundRect(mAnimBgRec, bgHeight / 2, bgHeight / 2, mBgAnimPaint);
            // Reverses the scale so the knob is drawn at full size.
            canvas.scale( 1/sx, 1/sx,bgWidth/2,bgHeight/2);
        }

        // 绘制按钮
        canvas.drawCircle(toggle_left ,bgHeight/2 , bgHeight/2-btnBgMargin,mBtnPaint);
    }

    /**
     * The listener receives the new state before anything changes, so isOn still returns the old
     * state during the call.
     */
    @Override
    public void onClick(View view)
    {
        if(onButtonCheckChangedListener != null) onButtonCheckChangedListener.onCheckChanged(!toggle_on);
        if (toggle_on){
            toggle_on = false;
            setOn(false,true);
        }else{
            toggle_on = true;
            setOn(true,true);
        }
    }

    public boolean isOn()
    {
        return toggle_on;
    }

    /**
     * With animation, the state and track colour change at once while the knob slides; without it,
     * the knob jumps and the view redraws.
     */
    public void setOn(boolean toggled, boolean withAnim){
        if(withAnim)
        {
            // 使用动画来设置
            this.toggle_on = toggled;
            if(toggle_on)
            {
                mBgPaint.setColor(bgOnColor);
                // End positions are cast to int, so the scroll runs between whole pixels. Each
                // slide starts from the opposite end rather than from toggle_left, so a tap during
                // a running slide restarts it from that end.
                scroller.startScroll((int) min_toggle_left,0, (int) (max_toggle_left-min_toggle_left),0,DURATION);
            }else
            {
                mBgPaint.setColor(bgOffColor);
                scroller.startScroll((int) max_toggle_left,0, (int) (min_toggle_left-max_toggle_left),0,DURATION);
            }
            // First poll comes after 50 ms; with DURATION 250, the knob moves in roughly five
            // steps.
            handler.sendEmptyMessageDelayed(SCROLL,50);
        }else
        {
            this.toggle_on = toggled;
            if(this.toggle_on) {
                toggle_left = max_toggle_left;
                mBgPaint.setColor(bgOnColor);
            } else {
                toggle_left = min_toggle_left;
                mBgPaint.setColor(bgOffColor);
            }
            invalidate();
        }

    }

    public void setBgOnColor(int bgColor){
        this.bgOnColor = bgColor;
        mBgPaint.setColor(bgOnColor);
        invalidate();
    }

    /**
     * handler,处理开关滑动
     *
     */
    private static class MyHandler extends Handler
    {

        /**
         * The button is held weakly, so queued messages do not keep the view reachable.
         */
        private WeakReference<CustomToggleButton> mButton;

        private MyHandler(CustomToggleButton button)
        {
            mButton = new WeakReference<>(button);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            final CustomToggleButton button = mButton.get();
            switch (msg.what)
            {
                case SCROLL:
                    // computeScrollOffset advances the scroller to the current time. While it
                    // runs, each tick copies the current x and queues the next tick in 50 ms; once
                    // it finishes, the final x is applied so the knob lands exactly on the end.
                    if(button.scroller.computeScrollOffset()) {
                        button.toggle_left = button.scroller.getCurrX() ;
                        button.invalidate();
                        button.handler.sendEmptyMessageDelayed(SCROLL,50);
                     } else {
                        button.toggle_left = button.scroller.getFinalX() ;
                        button.invalidate();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
