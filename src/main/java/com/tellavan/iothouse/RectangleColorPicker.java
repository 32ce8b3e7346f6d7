/*
 * A horizontal colour-strip picker: a FrameLayout that, after its first global layout, adds a
 * thumb image and a strip image and installs a touch listener. Each down or move slides the thumb
 * along x and samples the strip bitmap under the thumb's centre. The sampled colour goes to the
 * ColorListener, is kept for getColor, and fills a circle that dispatchDraw paints at ballCenter.
 * Lifting or cancelling the touch fires the ColorUpListener. The drawables come from styled
 * attributes read in the constructors, while the child views and the touch listener exist only
 * once onFirstLayout has run.
 */
package com.tellavan.iothouse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class RectangleColorPicker extends FrameLayout{
    private float mCenterX = 0;
    private float mCenterY = 0;
    /**
     * Stays 0 until the first touch sample; getColor returns it.
     */
    private int mLastSelectedColor;
    private boolean loadFlag = true;

    //metric
    private ImageView mImgThumb;
    private ImageView mImgWheel;
    /**
     * Centre of the painted circle in this view's coordinates, moved by each sample and by window
     * focus.
     */
    private Point ballCenter;

    // paint
    private Paint colorPaint;

    // callback
    protected ColorListener mColorListener;
    protected ColorUpListener mColorUpListener;

    //Drawables
    private Drawable mThumbDrawable;
    private Drawable mWheelDrawable;
    /********** 构造函数 ****************/
    public RectangleColorPicker(Context context) {
        super(context);
        // No attributes are read here, so both drawables stay null, the images stay empty and
        // every sample returns 0.
        init();
    }

    public RectangleColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initAttributes(attrs);
    }

    public RectangleColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initAttributes(attrs);
    }

    public RectangleColorPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        initAttributes(attrs);
    }

    private void init() {
        ballCenter = new Point();
        colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Opaque red fill for the circle until the first sample replaces it.
        colorPaint.setColor(0xFFFF0000);
        // Registered here so the children are built only once layout has produced sizes.
        registerMeasure();
    }

    /**
     * 布局调用
     */
    private void initAttributes(AttributeSet attrs) {
        // The hasValue and getDrawable indices below are positions in this styleable array.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RectangleColorPicker);
        try {

            // flag drawable
            if (a.hasValue(1)) {
                mThumbDrawable = a.getDrawable(1);
            }

            if (a.hasValue(2)) {
                mWheelDrawable = a.getDrawable(2);
            }

        } finally {
            // Recycled in finally so the TypedArray is returned even if reading a drawable throws.
            a.recycle();
        }
    }

    /**
     * Add our internal views
     */
    private void initViews() {
        // 滑块
        mImgThumb = new ImageView(getContext());
        // Nothing in this class makes the thumb visible; its measured size still sets the slide
        // range and the circle radius.
        mImgThumb.setVisibility(View.INVISIBLE);
        if (mThumbDrawable != null) {
            mImgThumb.setImageDrawable(mThumbDrawable);
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        addView(mImgThumb, params);
        //调色盘
        mImgWheel = new ImageView(getContext());
        if (mWheelDrawable != null) {
            mImgWheel.setImageDrawable(mWheelDrawable);
        }
        FrameLayout.LayoutParams paramsWheel = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsWheel.leftMargin = mImgThumb.getWidth() / 2;
        paramsWheel.rightMargin = mImgThumb.getWidth() / 2;
        paramsWheel.gravity = Gravity.CENTER;
        addView(mImgWheel, paramsWheel);

    }

    private void loadListeners() {
        // touch listener
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Returning false here leaves the up or cancel event to other handlers
                        // once the up listener has run.
                        RectangleColorPicker.this.fireColorUpListener();
                        mImgThumb.setPressed(false);
                        return false;
                    case MotionEvent.ACTION_DOWN:
                        mImgThumb.setPressed(true);
                        // Returning true on down keeps the later move and up events of this
                        // gesture coming to this listener.
                        return onTouchReceived(e);
                    case MotionEvent.ACTION_MOVE:
                        mImgThumb.setPressed(true);
                        return onTouchReceived(e);
                    default:
                        mImgThumb.setPressed(false);
                        return false;
                }
            }
        });
    }

    public int getColor() {
        return mLastSelectedColor;
    }

    /**
     * Handle touch event
     */
    private boolean onTouchReceived(MotionEvent e) {
        // x is the thumb's left edge, clamped to [0, width - thumbWidth]; e.g. width 500 and thumb
        // 40: a touch at 10 gives -10, so 0, and a touch at 495 gives 475, so 460.
        float x = e.getX() - mImgThumb.getMeasuredWidth()/2;
        if(x < 0) x = 0;
        else if (x>getMeasuredWidth()-mImgThumb.getMeasuredWidth()) x=getMeasuredWidth()-mImgThumb.getMeasuredWidth();
        Log.d("colorpicker", "x:"+e.getX()+"     y:"+e.getY()+"      width:"+getMeasuredWidth());
        Log.d("colorpicker", "top:"+getTop()+"    bottom:"+getBottom()+"    left:"+getLeft()+"    right:"+getRight());

        mImgThumb.setX(x);
        // Centres the thumb vertically within the strip's height.
        mImgThumb.setY((mImgWheel.getMeasuredHeight()-mImgThumb.getMeasuredHeight())/2);
        // Samples at the thumb's centre, so the sampled x runs from thumbWidth/2 to width -
        // thumbWidth/2, on the strip's middle row.
        int nearestColor= getColorFromColorRect(x+mImgThumb.getMeasuredWidth()/2,mImgWheel.getMeasuredHeight()/2);
        // The listener runs before mLastSelectedColor is updated, so getColor called inside the
        // callback returns the previous colour.
        fireColorListener(nearestColor);
        colorPaint.setColor(nearestColor);
        mLastSelectedColor = nearestColor;

        return true;
    }


    private int getColorFromColorRect(float x, float y){
        // Tests the attribute drawable, not the ImageView's current one; with no attribute
        // drawable every touch yields 0.
        if(mWheelDrawable == null)return 0;
        // Moving ballCenter to the sample point and invalidating makes dispatchDraw repaint the
        // circle there.
        ballCenter.x = (int)x;
        ballCenter.y = (int)y;
        Log.d("colorpicker", "rect("+getMeasuredWidth()+","+getMeasuredHeight()+")");
        Log.d("colorpicker", "bg("+getMeasuredWidth()+","+mImgWheel.getMeasuredHeight()+")");
        Log.d("colorpicker", "touch x: "+x+" y: "+y);
        invalidate();
        if(mImgWheel.getDrawable() != null && mImgWheel.getDrawable() instanceof BitmapDrawable) {
            // Outside 0..view width (exclusive) the result is 0, and the caller fires 0 to the
            // listener like any other colour.
            if(x>0 && x<getMeasuredWidth()) {
                // Maps the thumb-centre range onto bitmap columns; e.g. width 500, thumb 40,
                // bitmap 1000 wide: x 260 gives 240*1000/460 ≈ 521.7. y is used unchanged as the
                // pixel row.
                float bitmapX = (x-mImgThumb.getMeasuredWidth()/2)*((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getWidth()/(getMeasuredWidth()-mImgThumb.getMeasuredWidth());
                // The edges are pulled in by 10 pixels: x 20 maps to 0 and becomes 10, while x 480
                // maps to 1000 and becomes 990.
                if(bitmapX == 0){
                    bitmapX = 10;
                }else if(bitmapX >= ((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getWidth()){
                    bitmapX = ((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getWidth()-10;
                }
                return ((BitmapDrawable) mImgWheel.getDrawable()).getBitmap().getPixel((int)bitmapX, (int)y);
            }else{
                return 0;
            }
        }else return 0;
    }

    /**
     * Re-calculate metric as soon, we have focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // On regaining focus the circle resets to the left end, at half the thumb's width and
            // half this view's height.
            ballCenter.x = mImgThumb.getWidth()/2;
            ballCenter.y = getMeasuredHeight()/2;
            // Both are 0 before layout has given sizes; the fallback is half of 26dp by 30dp, e.g.
            // 26 by 30 pixels at density 2.
            if (ballCenter.x == 0 && ballCenter.y == 0) {
                ballCenter.x = (int) (dpToPx(getContext(), 26f) / 2f);
                ballCenter.y = (int) (dpToPx(getContext(), 30f) / 2f);
            }
            invalidate();
        }
    }

    private void onFirstLayout() {
        initViews();

        invalidate();

        loadListeners();

    }

    /**
     * Register a Listener, that calls "onFirstLayout" on the first update After the calculation of all metrics
     */
    private void registerMeasure() {
        // Runs once: the callback removes itself before onFirstLayout, so later layout passes
        // don't add more child views or touch listeners.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //remove, we want only once the result
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                //do our actual calculations
                onFirstLayout();
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the circle sits above the strip; its radius is half the
        // thumb's width.
        canvas.drawCircle(ballCenter.x,ballCenter.y,mImgThumb.getWidth()/2,colorPaint);
    }



    private float getCenterXInParent() {
        return  mCenterX + (mImgWheel.getX());
    }

    private float getCenterYInParent() {
        return  mCenterY + ( mImgWheel.getY());
    }

    public static float pxToDp(final Context context, final float px) {
        // Divides by the display density, e.g. 30px at density 3 gives 10dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(final Context context, final float dp) {
        // Multiplies by the display density, e.g. 10dp at density 3 gives 30px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Fire color listener (if we have one)
     */
    private void fireColorListener(int nearestColor) {
        if (mColorListener != null) {
            mColorListener.onColorSelected(nearestColor);
        }
    }

    /**
     * Set a new color listener
     */
    public void setColorListener(ColorListener colorListener) {
        // Only one listener is held; a new one replaces the old, and null stops notifications.
        this.mColorListener = colorListener;
    }

    /**
     * Set a new color up listener
     */
    public void setColorUpListener(ColorUpListener colorUpListener){
        this.mColorUpListener = colorUpListener;
    }

    private void fireColorUpListener(){
        if(mColorUpListener != null){
            mColorUpListener.onColorUp();
        }
    }


    /**
     * 选择颜色后返回
     */
    public interface ColorListener {

        /**
         * Receives the ARGB pixel from the strip bitmap, or 0 when no sample could be taken.
         */
        void onColorSelected(int color);
    }

    public interface ColorUpListener {

        /**
         * Fired on each up or cancel event, after the last onColorSelected of that gesture.
         */
        void onColorUp();
    }
}
