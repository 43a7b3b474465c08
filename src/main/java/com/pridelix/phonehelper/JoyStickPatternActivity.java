/*
 * Turns the phone into a controller for the box with three panels: a joystick with A/B/X/Y
 * buttons, a touch pad and a mouse pad. Each panel forwards its touch events through WsJni, and
 * only the panel for the current mode is visible. The header's mode buttons call changeMode, which
 * also switches off both motion sensors. Its switch button toggles the accelerometer outside mouse
 * mode and the gyroscope in mouse mode, and each sensor forwards its readings as they arrive. The
 * mouse pad stores its last touch position so a left click can draw its icon where the pointer is.
 * Sensors are released in onPause, and the joystick delete event is posted in onDestroy.
 */
package com.pridelix.phonehelper;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.pridelix.jni.WsJni;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;
import com.pridelix.phonehelper.widget.DragRelativeLayout;
import com.pridelix.phonehelper.widget.JoystickerHeaderView;
import com.pridelix.phonehelper.widget.JoystickerHeaderView.Mode;
import com.pridelix.phonehelper.widget.StickerRockerView;

/**
 * 游戏手柄: 摇杆+ABXY、触屏、鼠标三种模式, 事件都通过WsJni发给盒子。
 * 开关在摇杆/触屏模式下转发重力感应, 在鼠标模式下转发陀螺仪。
 */
public class JoyStickPatternActivity extends BaseActivity {
	private static final String TAG = JoyStickPatternActivity.class.getName();
	private Context mContext;
	private JoystickerHeaderView headerView;
	/** 三种模式的面板 */
	private View joystickRl;
	private View touchRl;
	private View mouseRl;
	private DragRelativeLayout touchDrl;
	private DragRelativeLayout mouseDrl;
	/** 鼠标指针位置(最后一次触摸的位置) */
	private float mouseX = -1, mouseY = -1;
	private BaseSearch baseSearch;
	/**
	 * Parallel to keyCodes: btnIds[i] sends keyCodes[i].
	 */
	private int[] btnIds = new int[] { R.id.a_btn, R.id.b_btn, R.id.x_btn, R.id.y_btn };
	private int[] keyCodes = new int[] { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
			KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y };

	private SensorManager sensorManager;
	/** 非空表示已打开 */
	private Sensor gravitySensor;
	private Sensor gyroscopeSensor;
	/**
	 * Registered only while gravitySensor is non-null; each accelerometer reading is passed on to
	 * WsJni unchanged.
	 */
	private SensorEventListener gravitySensorEventListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			WsJni.PostGsensorEvent(event);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	/**
	 * Registered only while gyroscopeSensor is non-null; each gyroscope reading is passed on to
	 * WsJni unchanged.
	 */
	private SensorEventListener gyroscopeSensorEventListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			WsJni.PostGyroscopeEvent(event);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joystick_pattern);
		mContext = this;
		baseSearch = new BaseSearch(this);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		joystickRl = findViewById(R.id.joystick_rl);
		touchRl = findViewById(R.id.touch_rl);
		mouseRl = findViewById(R.id.mouse_rl);
		initHeaderView();
		initJoystick();
		initTouch();
		initMouse();
		// Starting in joystick mode also sets the header and hides the touch and mouse panels.
		changeMode(Mode.JOYSTICK);
	}

	private void initHeaderView() {
		headerView = (JoystickerHeaderView) findViewById(R.id.header);
		headerView.setOnHeaderClickListener(new JoystickerHeaderView.onJoystickHeaderClickListener() {

			public void onBackViewClick(View v) {
				JoyStickPatternActivity.this.finish();
			}

			public void onModeClick(View v, Mode mode) {
				changeMode(mode);
			}

			// One switch serves both sensors: in mouse mode it toggles the gyroscope, and in the
			// other modes the accelerometer.
			public void onSwitchClick(View v, Mode mode) {
				if (mode == Mode.MOUSE) {
					switchGyroscope();
				} else {
					switchGravity();
				}
			}

			public void onThumbnailClick(View v) {
				// Opening the mirror screen pauses this one, and onPause then releases any active
				// sensor.
				mContext.startActivity(new Intent(mContext, LandscapeMirrorActivity.class));
			}
		});
	}

	/**
	 * 切换模式: 只显示该模式的面板。setMode把开关图标复位为关闭, 所以传感器也一并关闭。
	 */
	private void changeMode(Mode mode) {
		// Both sensors are released before the panels change, so none keeps streaming for a panel
		// that is now hidden.
		unregisterGravity();
		unregisterGyroscope();
		headerView.setMode(mode);
		joystickRl.setVisibility(mode == Mode.JOYSTICK ? View.VISIBLE : View.GONE);
		touchRl.setVisibility(mode == Mode.TOUCH ? View.VISIBLE : View.GONE);
		mouseRl.setVisibility(mode == Mode.MOUSE ? View.VISIBLE : View.GONE);
	}

	private void initJoystick() {
		StickerRockerView rockerView = (StickerRockerView) findViewById(R.id.stickrocker);
		rockerView.setOnRockerListener(new StickerRockerView.onRockerListener() {

			public void onRocker(float x, float y) {
				// (0,0) means the knob was released
				if (x == 0 && y == 0) {
					WsJni.PostJoyStickRockerEvent(MotionEvent.ACTION_UP, x, y);
				} else {
					WsJni.PostJoyStickRockerEvent(MotionEvent.ACTION_MOVE, x, y);
				}
			}
		});

		// The loop index pairs each button with its key code; the final copy lets each listener
		// keep its own button's code.
		for (int i = 0; i < btnIds.length; i++) {
			final int keycode = keyCodes[i];
			View btn = findViewById(btnIds[i]);
			// Clickable, so the button keeps getting events after ACTION_DOWN and shows its pressed state.
			btn.setClickable(true);
			btn.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					// Only press and release go out; the MotionEvent action doubles as the key action.
					if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
						WsJni.PostJoyStickKeycodeEvent(action, keycode);
						WS_Log.i(TAG, "JoyStick key: " + action + "," + keycode);
						if (action == MotionEvent.ACTION_DOWN) {
							// Only the press calls baseSearch.shake(), so one tap shakes once even
							// though the release is also sent.
							baseSearch.shake();
						}
					}
					// The event is not consumed, so the button's own touch handling still runs
					// after this listener.
					return false;
				}
			});
		}
	}

	private void initTouch() {
		touchDrl = (DragRelativeLayout) findViewById(R.id.touch_drl);
		touchDrl.setClickable(true);
		touchDrl.setTouchTip(R.drawable.touch_screen);
		touchDrl.setMultiTouch(true);
		touchDrl.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Width and height are read on every event, so they always match the panel's
				// current size.
				WsJni.PostTouchEvent(event, v.getWidth(), v.getHeight());
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					baseSearch.shake();
				}
				// The layout itself draws the touch tip.
				return false;
			}
		});
	}

	private void initMouse() {
		mouseDrl = (DragRelativeLayout) findViewById(R.id.mouse_drl);
		mouseDrl.setClickable(true);
		mouseDrl.setMouseTip(R.drawable.mouse, R.drawable.mouse_left_click);
		mouseDrl.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				WsJni.PostSlideMouseEvent(event);
				// Every action, including ACTION_UP, updates the stored position, so it holds the
				// last place the finger touched.
				mouseX = event.getX();
				mouseY = event.getY();
				return false;
			}
		});

		findViewById(R.id.left_click).setOnTouchListener(new MouseClickListener(KeyEvent.KEYCODE_DPAD_CENTER));
		findViewById(R.id.right_click).setOnTouchListener(new MouseClickListener(KeyEvent.KEYCODE_BACK));
	}

	/**
	 * 鼠标左键(确定)/右键(返回): 按下和抬起都发给盒子, 左键抬起时在指针处画点击图标
	 */
	private class MouseClickListener implements View.OnTouchListener {
		private int keycode;

		MouseClickListener(int keycode) {
			this.keycode = keycode;
		}

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The press shakes and is sent at once; the release is handled separately below.
				baseSearch.shake();
				WsJni.PostMouseClickEvent(MotionEvent.ACTION_DOWN, keycode);
				break;
			case MotionEvent.ACTION_UP:
				WsJni.PostMouseClickEvent(MotionEvent.ACTION_UP, keycode);
				if (keycode == KeyEvent.KEYCODE_DPAD_CENTER) {
					// No touch yet: the pointer is at the centre of the panel.
					if (mouseX < 0) {
						// For example, a 1080 by 600 panel that has not been touched puts the
						// pointer at (540, 300).
						mouseX = mouseDrl.getWidth() / 2f;
						mouseY = mouseDrl.getHeight() / 2f;
					}
					mouseDrl.clickMouseLeft(mouseX, mouseY);
				}
				break;
			}
			// Consumes the touch so that ACTION_UP arrives.
			return true;
		}
	}

	private void switchGravity() {
		if (gravitySensor != null) {
			unregisterGravity();
			Toast.makeText(this, getString(R.string.gravity_closed), Toast.LENGTH_SHORT).show();
		} else if (!Util.isSensorSupport(this, Sensor.TYPE_ACCELEROMETER)) {
			Toast.makeText(this, getString(R.string.not_support_gravity), Toast.LENGTH_SHORT).show();
		} else {
			// The field is set before registering, so it also marks the switch as on;
			// registerListener's result is only logged.
			gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			boolean register = sensorManager.registerListener(gravitySensorEventListener,
					gravitySensor, SensorManager.SENSOR_DELAY_GAME);
			WS_Log.i(TAG, "register gravity:" + register);
			headerView.setSwitchImage(true);
			Toast.makeText(this, getString(R.string.gravity_opened), Toast.LENGTH_SHORT).show();
		}
	}

	private void switchGyroscope() {
		if (gyroscopeSensor != null) {
			unregisterGyroscope();
			Toast.makeText(this, getString(R.string.gyroscope_closed), Toast.LENGTH_SHORT).show();
		} else if (!Util.isSensorSupport(this, Sensor.TYPE_GYROSCOPE)) {
			Toast.makeText(this, getString(R.string.not_support_gyroscope), Toast.LENGTH_SHORT).show();
		} else {
			// Same as the gravity case: the field marks the switch as on, and the registration
			// result is only logged.
			gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			boolean register = sensorManager.registerListener(gyroscopeSensorEventListener,
					gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
			WS_Log.i(TAG, "register gyroscope:" + register);
			headerView.setSwitchImage(true);
			Toast.makeText(this, getString(R.string.gyroscope_opened), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Safe to call when nothing is registered.
	 */
	private void unregisterGravity() {
		if (gravitySensor != null) {
			sensorManager.unregisterListener(gravitySensorEventListener, gravitySensor);
			gravitySensor = null;
			// The header has one switch image for both sensors, so turning off either one shows it
			// as off.
			headerView.setSwitchImage(false);
		}
	}

	private void unregisterGyroscope() {
		if (gyroscopeSensor != null) {
			sensorManager.unregisterListener(gyroscopeSensorEventListener, gyroscopeSensor);
			gyroscopeSensor = null;
			headerView.setSwitchImage(false);
		}
	}

	@Override
	protected void onPause() {
		// Sensors are released whenever the screen leaves the foreground and are not registered
		// again on resume, so the user must switch them back on.
		unregisterGravity();
		unregisterGyroscope();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// This runs only in onDestroy, so pausing or opening the mirror screen does not post the
		// delete event.
		WsJni.PostJoyStickDeleteEvent();
		super.onDestroy();
	}
}
