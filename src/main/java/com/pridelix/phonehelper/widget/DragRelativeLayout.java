/*
 * A layout that draws a marker image over its children at the touch point. In touch mode it draws
 * one image, or one image per pointer when multi-touch is on. In mouse mode it draws a normal
 * cursor while touched, and a pressed cursor after clickMouseLeft. setTouchTip and setMouseTip
 * choose the mode and the image size; whichever was called last sets the mode and the width and
 * height. onTouchEvent and clickMouseLeft only update position and flags and call invalidate, and
 * onDraw decides what to draw from those flags.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.security.InvalidParameterException;

/**
 * 
 * @Description: 带有触屏拖动图层
 */
public class DragRelativeLayout extends RelativeLayout {
	/**
	 * 
	 * @Description: 两种模式
	 */
	public enum Pattern {
		/**
		 * TOUCH draws the drag image and MOUSHE draws the mouse cursor images.
		 */
		TOUCH, MOUSHE;
	}

	/** 当前模式 */
	private Pattern pattern = Pattern.TOUCH;

	/** 是否多点触控 */
	private boolean multiTouch = false;
	/** 运动事件数据 */
	private MotionEvent motionEvent = null;

	/** 拖动图标 */
	private Bitmap bitmap;
	/** 鼠标图标(普通) */
	private Bitmap mouseBitmap;
	/** 鼠标图标(点击) */
	private Bitmap mouseClickBitmap;
	/** 图片长度 */
	private float width;
	/** 图片高度 */
	private float height;

	/** 图片在页面上绘制坐标 */
	private float left, top;

	/** 是否正在绘制图像 */
	private boolean draw = false;
	Paint paint = new Paint();
	
	private Handler handler = new Handler();
	private boolean clickMouse = false;

	public DragRelativeLayout(Context context) {
		super(context);
		// A ViewGroup skips onDraw by default; clearing that flag lets the marker be drawn.
		setWillNotDraw(false);
	}

	public DragRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public DragRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	/**
	 * 
	 * @Description: 设置拖动图片
	 * @param res
	 */
	public void setTouchTip(int res) {
		// A resource that fails to decode throws InvalidParameterException, and width and height
		// then come from this image.
		bitmap = BitmapFactory.decodeResource(getResources(), res);
		if (bitmap == null) {
			throw new InvalidParameterException();
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		pattern = Pattern.TOUCH;
	}

	/**
	 * 
	 * @Description: 设置是否支持多点触控
	 * @param multi
	 */
	public void setMultiTouch(boolean multi) {
		multiTouch = multi;
	}

	/**
	 * 
	 * @Description: 设置鼠标图片
	 * @param res 普通状态
	 * @param res_click 点击状态
	 */
	public void setMouseTip(int res,int res_click) {
		mouseBitmap = BitmapFactory.decodeResource(getResources(), res);
		mouseClickBitmap = BitmapFactory.decodeResource(getResources(), res_click);
		if (mouseBitmap == null || mouseClickBitmap==null) {
			throw new InvalidParameterException();
		}
		// Both cursor images are placed using the normal image's size, so the pressed image should
		// match it.
		width = mouseBitmap.getWidth();
		height = mouseBitmap.getHeight();
		pattern = Pattern.MOUSHE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 拖拽图层
		Log.d("dragRl", "xxxx action:" + event.getAction());
		// With no tip image set, touches only update nothing and go straight to the superclass.
		if (bitmap != null || mouseBitmap != null) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// up事件
				Log.d("dragRl", "xxxx up");
				// 手指离开屏幕不绘制图片
				draw = false;
			} else {
				// 保存当前点的位置
				left = event.getX();
				top = event.getY();
				Log.d("dragRl", "xxxx left:" + left + ",top:" + top);
				if (multiTouch) {
					// With multi-touch on, each non-up event stores a new copy of the event so
					// that onDraw can read every pointer's position.
					motionEvent = MotionEvent.obtain(event);
				}
				draw = true;
			}

			invalidate();
		}
		// With a tip set, the down is consumed so that the moves and the up follow.
		return super.onTouchEvent(event) || bitmap != null || mouseBitmap != null;
	}

	/**
	 * 
	 * @Description: 单击鼠标左键
	 * @param x x坐标
	 * @param y y坐标
	 */
	public void clickMouseLeft(float x,float y){
		// 手指抬起不需要draw
		draw = false;
		clickMouse = true;
		// Clearing draw makes onDraw take the pressed-cursor branch at the given point.
		left = x;
		top = y;
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d("dragRl", "xxxx draw:" + draw);

		if (draw) {
			// 在图片上绘制图片
			if (pattern == Pattern.MOUSHE) {
				// The image is centred on the point: a 40 x 40 image at touch point (100, 100) is
				// drawn from (80, 80).
				canvas.drawBitmap(mouseBitmap, left - width / 2, top - height
						/ 2, paint);
			} else {
				if (!multiTouch) {
					canvas.drawBitmap(bitmap, left - width / 2, top - height
							/ 2, paint);
				} else {
					// 绘制多点触控图片
					if (motionEvent != null) {
						int pointCounters = motionEvent.getPointerCount();
						// Each active pointer in the saved event gets its own image, centred the
						// same way as a single touch.
						for (int i = 0; i < pointCounters; i++) {
							canvas.drawBitmap(bitmap, motionEvent.getX(i)
									- width / 2, motionEvent.getY(i) - height
									/ 2, paint);
						}
					}
				}
			}
		} else if(clickMouse){
			// 绘制鼠标左键的点击状态
			canvas.drawBitmap(mouseClickBitmap, left - width / 2, top - height
					/ 2, paint);
			// The pressed image stays about 200 ms after the last redraw. Then both flags clear and a
			// redraw removes it.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					draw = false;
					clickMouse = false;
					invalidate();
				}
			},200);
		}
	}
}
