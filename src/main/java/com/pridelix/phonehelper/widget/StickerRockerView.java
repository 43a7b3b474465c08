/*
 * Renders an on-screen joystick on a transparent SurfaceView and turns touches into eight-way
 * direction events. A background thread, started in surfaceCreated and stopped in surfaceDestroyed
 * through the shared running flag, redraws the background and the thumb image every 50 ms or so
 * from the thumb position fields. On the UI thread, onTouchEvent sizes the circles from the view's
 * width on first touch, runs calculate to pick a direction sector from the touch angle, then moves
 * the thumb, clamping it to an inner ring. onInnerRocker forwards a direction to the listener only
 * when it differs from the last one reported.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.utils.WS_Log;

public class StickerRockerView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    private final String TAG = StickerRockerView.class.getName();
    private SurfaceHolder sfh;
    private Paint paint;
    private Thread drawThread;
    /**
     * Written by the UI thread in surfaceCreated and surfaceDestroyed and read by the draw
     * thread's loop; volatile makes the change visible to that thread.
     */
    private volatile boolean running;
    /**
     * Holds the canvas locked in draw() between lockCanvas and unlockCanvasAndPost.
     */
    private Canvas canvas;

    private Bitmap background = null;         //背景图片
    private Bitmap rocker = null;            //摇杆图片
    private Bitmap rockerHover = null;      //摇杆选中图片
    /**
     * The thumb radius is the outer radius divided by this value; for example, a 200 px wide view
     * gives an outer radius of 100 and, with the default 1.9, a thumb radius of about 52.6.
     */
    private float ratio = 0;                //摇杆背景图	与	摇杆图片	的比例


    private int adjust = 2;
    private float RockerCircleX = 0;        //摇杆背景X坐标
    private float RockerCircleY = 0;        //摇杆背景Y坐标
    private float RockerCircleR = 0;        //摇杆背景半径
    private float SmallRockerCircleX = 0;    //摇杆X坐标
    private float SmallRockerCircleY = 0;    //摇杆Y坐标
    private float SmallRockerCircleR = 0;    //摇杆半径

    private Rect bgRect = null;
    private float smallRockerX = 0;            //摇杆将要绘制的X坐标
    private float smallRockerY = 0;            //摇杆将要绘制的Y坐标

    private onRockerListener onRockerListener = null;
    private Rocker dirRocker = Rocker.NONE;

    /**
     * Each of these angles starts a direction sector π/4 wide, in the radians returned by getRad,
     * where positive values lie below the center. RIGHT starts at -π/8, so it is centred on 0, and
     * DOWN covers 3π/8 to 5π/8, centred on π/2.
     */
    private double right = -1 * Math.PI / 8;
    private double down_right = right + Math.PI / 4;
    private double down = down_right + Math.PI / 4;
    private double left_down = down + Math.PI / 4;
    private double left = left_down + Math.PI / 4;
    private double right_up = right - Math.PI / 4;
    private double up = right_up - Math.PI / 4;
    private double up_left = up - Math.PI / 4;

    public StickerRockerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getResources().getDisplayMetrics();
        if (attrs != null)
        {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StickerRockerView);
            // The attributes must reference bitmap drawables, because each result is cast to
            // BitmapDrawable.
            BitmapDrawable bg = (BitmapDrawable) ta.getDrawable(R.styleable.StickerRockerView_background);
            BitmapDrawable rocker = (BitmapDrawable) ta.getDrawable(R.styleable.StickerRockerView_rocker);
            BitmapDrawable rocker_hover = (BitmapDrawable) ta.getDrawable(R.styleable.StickerRockerView_rocker_hover);
            ratio = ta.getFloat(R.styleable.StickerRockerView_ratio, 1.9f);
            ta.recycle();

            if (bg != null)
            {
                background = bg.getBitmap();
            }
            if (rocker != null)
            {
                this.rocker = rocker.getBitmap();
            }
            if (rocker_hover != null)
            {
                this.rockerHover = rocker_hover.getBitmap();
            } else
            {
                // Without a hover image, the normal thumb image is also used while the thumb is
                // moved.
                rockerHover = this.rocker;
            }
        }


        // The thumb circle fields are still 0 here, so the thumb position starts at (0,0) until
        // initParams runs on the first touch.
        smallRockerX = SmallRockerCircleX;
        smallRockerY = SmallRockerCircleY;


        Log.d(TAG, "Rocker:(" + RockerCircleX + "," + RockerCircleY + "," + RockerCircleR + "),getWidth:" + getWidth());
        Log.d(TAG, "SmallRocker:(" + SmallRockerCircleX + "," + SmallRockerCircleY + "," + SmallRockerCircleR + ")");
        sfh = this.getHolder();
        sfh.addCallback(this);
        // Placing the surface on top and making it transparent lets the joystick draw over the
        // window, with the undrawn parts showing what lies beneath.
        setZOrderOnTop(true);
        sfh.setFormat(PixelFormat.TRANSPARENT);
        paint = new Paint();
        paint.setAntiAlias(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // A new drawing thread starts on every surface creation. It runs until surfaceDestroyed
        // clears running.
        drawThread = new Thread(this);
        running = true;
        drawThread.start();
    }

    private void initParams()
    {
        WS_Log.d(TAG, "initParams");
        // The outer radius is half the view width, and the height is used only for the center.
        RockerCircleX = getWidth() / 2f;
        RockerCircleY = getHeight() / 2f;
        RockerCircleR = RockerCircleX;
        SmallRockerCircleX = RockerCircleX;
        SmallRockerCircleY = RockerCircleY;
        SmallRockerCircleR = RockerCircleR / ratio;
        smallRockerX = SmallRockerCircleX;
        smallRockerY = SmallRockerCircleY;
    }

    //传入 中心坐标 和 终点坐标 返回 终点 的角度
    public double getRad(float px1, float py1, float px2, float py2)
    {
        // 得到两点X的距离
        float x = px2 - px1;
        // 得到两点Y的距离
        float y = py1 - py2;
        // 算出斜边长
        float xie = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        // 得到这个角度的余弦值（通过三角函数中的定理 ：邻边/斜边=角度余弦值）
        float cosAngle = x / xie;
        // 通过反余弦定理获取到其角度的弧度
        float rad = (float) Math.acos(cosAngle);
        // 注意：当触屏的位置Y坐标<摇杆的Y坐标我们要取反值-0~-180
        if (py2 < py1)
        {
            // acos alone gives only 0 to π; negating for points above the center gives the full
            // circle. Example: a touch straight above the center gives acos(0) = π/2, returned as
            // -π/2, and getXY's sin then moves the thumb upward.
            rad = -rad;
        }
        return rad;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        // A zero thumb radius means the sizes have not been computed yet; by the time a touch
        // arrives, the view has a width and height to compute them from.
        if (SmallRockerCircleR == 0)
        {
            initParams();
        }
        // The direction is computed from the raw touch point before the thumb position is clamped.
        calculate(event);    //判断方位

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // The thumb center may move at most R - r from the center, so the thumb image stays
            // inside the background. Example: R = 100 and r ≈ 52.6 give a limit of 47.4; a touch
            // 80 px straight above the center (100,100) is clamped along -π/2 to radius 47.4 + 1.9
            // = 49.3, so the thumb sits at about (100, 50.7).
            if (Math.sqrt(Math.pow((RockerCircleX - (int) event.getX()), 2) +
                    Math.pow((RockerCircleY - (int) event.getY()), 2)) >= (RockerCircleR - SmallRockerCircleR))
            {//当触屏区域不在活动摇杆区内
                //得到摇杆与触屏点所形成的角度
                double tempRad = getRad(RockerCircleX, RockerCircleY, event.getX(), event.getY());
                //保证内部小圆运动的长度限制
                getXY(RockerCircleX, RockerCircleY, RockerCircleR - SmallRockerCircleR + ratio, tempRad);
            } else
            {//如果小球中心点小于活动区域则随着用户触屏点移动即可
                // Inside the limit, the thumb follows the finger, with its coordinates truncated
                // to whole pixels.
                smallRockerX = (int) event.getX();
                smallRockerY = (int) event.getY();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            //当释放按键时摇杆要恢复摇杆的位置为初始位置
            smallRockerX = SmallRockerCircleX;
            smallRockerY = SmallRockerCircleY;
        }
        // Consuming every event keeps the later MOVE and UP events of the gesture coming to this
        // view.
        return true;
    }

    /*
     设置摇杆摆动后的x，y点
     float centerX 中心坐标x
     float centerY 中心坐标y
     float R 活动区域半径
     double rad 角度
     */
    public void getXY(float centerX, float centerY, float R, double rad)
    {
        // Converts the polar point to view coordinates; because getRad treats positive angles as
        // downward, sin(rad) adds directly to the y coordinate of the downward-growing view axis.
        smallRockerX = (float) (R * Math.cos(rad)) + centerX;
        smallRockerY = (float) (R * Math.sin(rad)) + centerY;
    }

    /**
     * 绘制摇杆图片
     */
    public void draw()
    {
        try
        {
            // Each successful lock must be paired with unlockCanvasAndPost, which the finally
            // block does. If the surface is not ready, lockCanvas can return null, the drawing
            // calls below throw, and that exception is swallowed.
            canvas = sfh.lockCanvas();
            // Adds bitmap filtering and anti-aliasing to every draw call, which smooths the scaled
            // bitmaps.
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            canvas.setDrawFilter(pfd);
            //绘制摇杆背景图片
            canvas.drawBitmap(background, null, new Rect(0, 0, getWidth(), getHeight()), paint);
            // The thumb at its rest position uses the normal image, and anywhere else it uses the
            // hover image.
            boolean isRocker = false;
            if ((smallRockerX - SmallRockerCircleX == 0) && (smallRockerY - SmallRockerCircleY) == 0)
            {
                isRocker = true;
            }
            // Before the first touch, the thumb is centered from the view size alone. Example:
            // width 200 and ratio 1.9 give r ≈ 52.6, so the image spans about 47 to 152
            // horizontally.
            if (SmallRockerCircleR == 0)
            {
                //从最初位置摇杆应该出现在摇杆容器正中间
                float r = getWidth() / ratio / 2;
                float left = getWidth() / 2 - r;
                float top = getHeight() / 2 - r;
                canvas.drawBitmap(rocker, null, new Rect((int) left,
                                (int) top,
                                (int) (left + getWidth() / ratio),
                                (int) (top + getHeight() / ratio)),
                        paint);
            } else
            {
                // The thumb center minus its radius gives the top-left corner; width / ratio
                // equals twice the thumb radius, since that radius is (width / 2) / ratio.
                float left = smallRockerX - SmallRockerCircleR;
                float top = smallRockerY - SmallRockerCircleR;
                Bitmap bmp = isRocker ? rocker : rockerHover;
                //摇杆图片动态生成
                canvas.drawBitmap(bmp, null, new Rect((int) left,
                                (int) top,
                                (int) (left + getWidth() / ratio),
                                (int) (top + getHeight() / ratio)),
                        paint);
            }

        } catch (Exception e)
        {

        } finally
        {
            try
            {
                // Posts the frame only when a canvas was actually locked.
                if (canvas != null)
                    sfh.unlockCanvasAndPost(canvas);
            } catch (Exception e)
            {
            }
        }
    }

    @Override
    public void run()
    {
        while (running)
        {
            draw();
            try
            {
                // Drawing time plus the 50 ms sleep sets the redraw rate at about 20 frames a
                // second at most; an interrupted sleep is ignored and the loop goes on.
                Thread.sleep(50);
            } catch (Exception ex)
            {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.v("Himi", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The draw thread stops at its next loop check, after finishing any draw or sleep in
        // progress; this method does not wait for it.
        running = false;
        Log.v("Himi", "surfaceDestroyed");
    }

    /*
     * 获取摇杆方向
     */
    private void calculate(MotionEvent event)
    {
        //当释放按键时,将返回标记设置为初始值
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            // Releasing, or losing the gesture, reports NONE with (0,0), but only if the direction
            // was not already NONE.
            onInnerRocker(Rocker.NONE, 0, 0);
        } else
        {
            // The distance uses whole-pixel touch coordinates, as in onTouchEvent.
            double r = Math.sqrt(Math.pow((RockerCircleX - (int) event.getX()), 2) +
                    Math.pow((RockerCircleY - (int) event.getY()), 2));
            Log.d("rocker", "r:" + r + "," + (RockerCircleR / 2f));
            // Dead zone of half the outer radius. Entering it reports NONE with (0,0), so leaving it
            // again re-reports the same direction.
            if (r < RockerCircleR / 2f)
            {
                onInnerRocker(Rocker.NONE, 0, 0);
            } else
            {
                float x = event.getX(), y = event.getY();
                double tempRad = getRad(RockerCircleX, RockerCircleY, x, y);
                // Each test takes one open sector, clockwise from upper-left: UP_LEFT
                // (-7π/8,-5π/8), UP, RIGHT_UP, RIGHT (-π/8,π/8), DOWN_RIGHT, DOWN, LEFT_DOWN
                // (5π/8,7π/8). The x and y sent out are -1, 0 or 1, with y positive downward.
                if (tempRad > up_left && tempRad < up_left + Math.PI / 4)
                {
                    onInnerRocker(Rocker.UP_LEFT, -1, -1);
                } else
                    if (tempRad > up && tempRad < up + Math.PI / 4)
                    {
                        onInnerRocker(Rocker.UP, 0, -1);
                    } else
                        if (tempRad > right_up && tempRad < right_up + Math.PI / 4)
                        {
                            onInnerRocker(Rocker.RIGHT_UP, 1, -1);
                        } else
                            if (tempRad > right && tempRad < right + Math.PI / 4)
                            {
                                onInnerRocker(Rocker.RIGHT, 1, 0);
                            } else
                                if (tempRad > down_right && tempRad < down_right + Math.PI / 4)
                                {
                                    onInnerRocker(Rocker.DOWN_RIGHT, 1, 1);
                                } else
                                    if (tempRad > down && tempRad < down + Math.PI / 4)
                                    {
                                        onInnerRocker(Rocker.DOWN, 0, 1);
                                    } else
                                        if (tempRad > left_down && tempRad < left_down + Math.PI / 4)
                                        {
                                            onInnerRocker(Rocker.LEFT_DOWN, -1, 1);
                                        } else
                                        {
                                            // Any angle not strictly inside one of the seven
                                            // sectors above, which is the left side beyond ±7π/8
                                            // and the exact sector boundaries, reports LEFT.
                                            onInnerRocker(Rocker.LEFT, -1, 0);
                                        }
            }
        }

    }

    private void onInnerRocker(Rocker rocker, float x, float y)
    {
        // Repeated events within the same sector do not call the listener again. For example,
        // moving from RIGHT into the dead zone reports (0,0), and moving back out reports (1,0)
        // again.
        if (dirRocker != rocker)
        {
            Log.d(TAG, "rocker (X,Y):(" + x + "," + y + ")");
            dirRocker = rocker;
            if (onRockerListener != null)
            {
                onRockerListener.onRocker(x, y);
            }
        }
    }

    public void setOnRockerListener(StickerRockerView.onRockerListener l)
    {
        this.onRockerListener = l;
    }

    /**
     * Receives direction components of -1, 0 or 1 for each axis, with y positive downward, and
     * (0,0) for no direction; it is called from onTouchEvent.
     */
    public interface onRockerListener
    {
        void onRocker(float x, float y);
    }

    public enum Rocker
    {
        NONE, DOWN,
        DOWN_RIGHT, RIGHT,
        RIGHT_UP, UP,
        UP_LEFT, LEFT,
        LEFT_DOWN
    }
}
