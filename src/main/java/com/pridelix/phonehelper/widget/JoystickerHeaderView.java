/*
 * Header bar that inflates joystick_header into itself and turns taps on its six images into
 * callbacks on one optional listener: back, thumbnail, one tap per mode, and a switch tap that
 * carries the current mode. The host owns the mode. After a mode tap it calls setMode, which
 * repaints the three mode icons, shows the thumbnail only in TOUCH, resets the switch icon and,
 * when leaving MOUSE, posts a hide-mouse event through WsJni. setSwitchImage then swaps the switch
 * icon between its plain and hover forms, choosing the gravity or mouse pair by the current mode.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridelix.jni.WsJni;
import com.pridelix.phonehelper.R;

public class JoystickerHeaderView extends RelativeLayout {
	private ImageView backView;
	private ImageView thumbnailView;
	private ImageView joystickView;
	private ImageView touchView;
	private ImageView mouseView;
	private ImageView switchView;
	/**
	 * Starts as JOYSTICK without running setMode, so no icons are set from it and no hide-mouse
	 * event is sent until setMode is called.
	 */
	private Mode mode = Mode.JOYSTICK;
	/**
	 * May stay null. Every click handler checks it first, so taps before setOnHeaderClickListener
	 * are dropped.
	 */
	private onJoystickHeaderClickListener listener = null;
	
	public enum Mode {
			JOYSTICK,
			TOUCH,
			MOUSE
	}
	public JoystickerHeaderView(Context context) {
		super(context);
		initViews(context, null);
	}
	
	public JoystickerHeaderView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}
	
	public JoystickerHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}
	
	private void initViews(Context ctx, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.joystick_header, this);
		backView = (ImageView)findViewById(R.id.back_iv);
		backView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onBackViewClick(v);
				}
			}
		});
		thumbnailView = (ImageView)findViewById(R.id.thumbnail_iv);
		thumbnailView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onThumbnailClick(v);
				}
			}
		});
		joystickView = (ImageView)findViewById(R.id.joystick_iv);
		// The three mode taps only report the requested mode; the header's own mode and icons
		// change only when the host calls setMode.
		joystickView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onModeClick(v, Mode.JOYSTICK);
				}
			}
		});
		touchView = (ImageView)findViewById(R.id.touch_iv);
		touchView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onModeClick(v, Mode.TOUCH);
				}
			}
		});
		mouseView = (ImageView)findViewById(R.id.mouse_iv);
		mouseView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onModeClick(v, Mode.MOUSE);
				}
			}
		});
		switchView = (ImageView)findViewById(R.id.switch_iv);
		switchView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null) {
					// Passes the mode last given to setMode, so the listener can tell which of the
					// two switch icon pairs is showing.
					listener.onSwitchClick(v, mode);
				}
			}
		});
	}
	
	/**
	 * TOUCH and JOYSTICK share the gravity pair and MOUSE uses the mouse pair, so open=true in
	 * MOUSE shows switch_mouse_hover. If mode were null, neither branch runs and the icon is left
	 * as it is.
	 */
	public void setSwitchImage(boolean open) {
		if(mode == Mode.TOUCH || mode == Mode.JOYSTICK) {
			switchView.setImageResource(open
					? R.drawable.switch_gravity_hover
							: R.drawable.switch_gravity);
		} else if(mode == Mode.MOUSE) {
			switchView.setImageResource(open
					? R.drawable.switch_mouse_hover
							: R.drawable.switch_mouse);
		}
	}
	
	public void setMode(Mode mode) {
		// Fires only on a change away from MOUSE: MOUSE to TOUCH posts the event, MOUSE to MOUSE
		// does not. The check runs before the field is overwritten, so the old mode can still be
		// read.
		if(this.mode != null && this.mode == Mode.MOUSE
				&& this.mode != mode) {
			WsJni.PostHideMouseEvent();
		}
		this.mode = mode;
		// Each branch sets the switch back to its non-hover image, so an open state shown by
		// setSwitchImage is cleared on every mode change and the caller must set it again.
		if(mode == Mode.JOYSTICK) {
			thumbnailView.setVisibility(View.INVISIBLE);
			joystickView.setImageResource(R.drawable.mode_joystick_hover);
			touchView.setImageResource(R.drawable.mode_touch);
			mouseView.setImageResource(R.drawable.mode_mouse);
			switchView.setImageResource(R.drawable.switch_gravity);
		} else if(mode == Mode.TOUCH) {
			thumbnailView.setVisibility(View.VISIBLE);
			joystickView.setImageResource(R.drawable.mode_joystick);
			touchView.setImageResource(R.drawable.mode_touch_hover);
			mouseView.setImageResource(R.drawable.mode_mouse);
			switchView.setImageResource(R.drawable.switch_gravity);
		} else if(mode == Mode.MOUSE) {
			thumbnailView.setVisibility(View.INVISIBLE);
			joystickView.setImageResource(R.drawable.mode_joystick);
			touchView.setImageResource(R.drawable.mode_touch);
			mouseView.setImageResource(R.drawable.mode_mouse_hover);
			switchView.setImageResource(R.drawable.switch_mouse);
		}
	}
	
	public void setOnHeaderClickListener(onJoystickHeaderClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 监听
	 *
	 */
	public interface onJoystickHeaderClickListener {
		void onBackViewClick(View v);
		void onModeClick(View v, Mode mode);
		void onSwitchClick(View v, Mode mode);
		void onThumbnailClick(View v);
	}
}
