/*
 * Drop-down menu of four mode labels whose positions in modeIds (0 keypad, 1 touch, 2 mouse, 3
 * joystick) double as the Mode values. The constructor builds the popup at once, coloring the
 * label at the given index as selected and the rest white. A tap reports the mapped Mode to the
 * optional listener and then dismisses the popup.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridelix.phonehelper.R;

public class ModePopupWindow {
	private onModeSelectListener listener = null;
	private PopupWindow popupWindow;
	private Handler handler = new Handler();
	/**
	 * Index of the label to highlight; values outside 0 to 3, such as the default -1, highlight
	 * none.
	 */
	private int mode = -1;
	private int[] modeIds = {R.id.keypad,R.id.touch,R.id.mouse, R.id.joystick};
	
	public enum Mode {
		KEYPAD(0),
		TOUCH(1),
		MOUSE(2),
		JOYSTIC(3),
		NONE(4);
		
		private int value = 0;
		Mode(int value) {
			this.value = value;
		}
		/**
		 * Maps 0 to 3 to their constants and returns null for anything else, including 4, the
		 * value of NONE. It overloads, rather than replaces, the built-in valueOf(String).
		 */
		public static Mode valueOf(int value) {
			Mode mode = null;
			switch (value) {
			case 0:
				mode = KEYPAD;
				break;
			case 1:
				mode = TOUCH;
				break;
			case 2:
				mode = MOUSE;
				break;
			case 3:
				mode = JOYSTIC;
				break;

			default:
				break;
			}
			return mode;
	    }
		public int value() {
	        return this.value;
	    }
	}
	
	public ModePopupWindow(Context context, int mode) {
		this.mode = mode;
		Log.d("mode", "mode:" + mode);
		initPopupWindow(context);
	}
	
	private void initPopupWindow(Context context) {
	    LayoutInflater mLayoutInflater = LayoutInflater.from(context);
	    View contetView  = mLayoutInflater.inflate(R.layout.mode_popup, null); 
	    for(int i = 0; i < modeIds.length; i++) {
	    	TextView tv = (TextView)contetView.findViewById(modeIds[i]);
	    	// The tag is the loop index, so the order of modeIds must stay aligned with the Mode
	    	// values.
	    	tv.setTag(i);
	    	if(mode == i) {
	    		tv.setTextColor(context.getResources().getColor(R.color.mode_select));
	    	} else {
	    		tv.setTextColor(Color.WHITE);
	    	}
	    	tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(listener != null) {
						listener.onModeSelect(Mode.valueOf((Integer)v.getTag()));
					}
					// Dismisses even when no listener is set, so every tap closes the menu.
					dismissPopup();
				}
			});
	    }
	    
	    popupWindow = new PopupWindow(contetView,
	    		context.getResources().getDimensionPixelOffset(R.dimen.mode_select_bg_width), 
	    		context.getResources().getDimensionPixelOffset(R.dimen.mode_select_bg_height));
	    //点击空白处时，隐藏掉PopuWindow窗口   
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        //点击popWindow后除非点击自身，否则总是getFous
        popupWindow.setFocusable(true);
	}
	
	public void setOnModeSelectListener(onModeSelectListener listener) {
		this.listener = listener;
	}
	
	public void showPopup(View view) {
		if(popupWindow != null) {
			popupWindow.showAsDropDown(view);
		}
	}
	
	public void dismissPopup() {
		if(popupWindow != null) {
			popupWindow.dismiss();
		}
	}
	
	/**
	 * 选中回调
	 *
	 */
	public interface onModeSelectListener {
		void onModeSelect(Mode mode);
	}
}
