package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.pridelix.jni.WsJni;
import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.utils.WS_Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeypadEntryWindow {
	private PopupWindow popupWindow;
	private EditText editText;
	Context context;
	/**
	 * Matches a whole string of zero or more characters in that range. It is only applied to
	 * non-empty inserts, so "中文" matches, while "a中" does not and is passed on in full.
	 */
	private String reg = "[\\u4e00-\\u9fa5]*";
	private Pattern pattern;
	private Handler handler = new Handler();
	InputMethodManager imm;
	
	public KeypadEntryWindow(Context context) {
		super();
		this.context = context;
		pattern = Pattern.compile(reg); 
	}
	private void initPopupWindow(Context context) {
	    LayoutInflater mLayoutInflater = LayoutInflater.from(context);
	    View popupView  = mLayoutInflater.inflate(R.layout.popup_keypad_entry, null);
	    imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    editText = (EditText)popupView.findViewById(R.id.entry_et);
	    editText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(editText != null) {
					String editStr = editText.getText().toString();   
					  int index = editText.getSelectionStart();
					  WS_Log.d("cursor", "index:" + index + ",len:" + editStr.length());
					  // Lets the touch reach the field only while the caret sits at the end of the
					  // text. With the caret elsewhere, or with no field, the touch is consumed;
					  // for text "abc" with selection start 1 it returns true.
					  if (index == editStr.length()){
						  return false;
					  }
				}
				return true;
			}
		});
	    editText.addTextChangedListener(new TextWatcher() {
			
	    	// Set while a Chinese insertion is rolled back, so the change caused by the rollback's
	    	// own setText is neither forwarded nor sent as DEL.
	    	private boolean isChinese = false;
	    	private long lastToastTime = 0;
	    	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d("onTextChanged", "s:"+s+",start:"+start+",before:"+before+",count:"+count);
				// Only inserts are handled here, since deletions were already sent as DEL pairs by
				// beforeTextChanged. A replacement produces both: DELs for the old characters,
				// then the new text.
				if(count > 0) {
					String text = s.subSequence(start, start + count).toString();
					Log.d("onTextChanged", "text append:"+text);
					Matcher m = pattern.matcher(text);
					WS_Log.d("xx", "matches:" + m.matches());
					if(m.matches()) {
						isChinese = true;
						// Shows the toast at most once per 5000 ms; the zero check covers the
						// first rejection.
						if(lastToastTime == 0 || System.currentTimeMillis() - lastToastTime > 5000) {
							Toast.makeText(context, "暂不支持输入中文", Toast.LENGTH_SHORT).show();
							lastToastTime = System.currentTimeMillis();
						}
						// Keeps only the text before the insert, which also drops anything after
						// it, and puts the caret back at start. The nested setText callbacks see
						// isChinese set and send nothing.
						if(start > 0) {
							editText.setText(s.subSequence(0, start).toString());
							Selection.setSelection(editText.getText(), start);
						} else {
							editText.setText("");
						}
						isChinese = false;
					} else {
						if(!isChinese) {
							WsJni.PostTextEvent(text);
							WS_Log.d("text", "input:" + text);
						} else {
							isChinese = false;
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.d("beforeTextChanged", "s:" + s + ",start:" + start + ",count:" + count + ",after:" + after);
				// Each removed or replaced character is reported as a DEL key pair, down then up.
				for(int i = 0; i < count && !isChinese; i++) {
					WS_Log.i("beforeTextChanged", "text del:"+KeyEvent.KEYCODE_DEL);
					WsJni.PostSoftKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
					WsJni.PostSoftKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
					
				}
			}
			
			
			@Override
			public void afterTextChanged(Editable s) {
				Log.d("afterTextChanged", "s:" + s);
			}
		});
	    editText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Deleting in an empty field changes no text, so no watcher callback fires and the
				// DEL pair is sent here instead. Returning false lets the field handle the key
				// normally.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if(event.getAction() == KeyEvent.ACTION_DOWN) {
						if(TextUtils.isEmpty(editText.getText())) {
							WS_Log.i("onKey", "text del:"+KeyEvent.KEYCODE_DEL);
							WsJni.PostSoftKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
							WsJni.PostSoftKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
						}
					}
				}
				return false;
			}
		});
	    editText.setFocusable(true);
	    editText.setFocusableInTouchMode(true);
	    ImageView close = (ImageView)popupView.findViewById(R.id.close_btn);
	    close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissPopup();
			}
		});
	    // MATCH_PARENT in both directions covers the parent, and INPUT_METHOD_NEEDED keeps the
	    // popup able to work with the soft keyboard.
	    popupWindow = new PopupWindow(popupView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        //点击popWindow后除非点击自身，否则总是getFous
        popupWindow.setFocusable(true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
	}
	
	public void show(View parent){
		// Must run first, because it creates popupWindow and imm, which the next line and the
		// delayed toggle use. Each call replaces the previous popup object, so an earlier one
		// still showing can no longer be reached through dismissPopup.
		initPopupWindow(context);
	    popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
	  //在这里显示软键盘  
        handler.postDelayed(new Runnable() {
			public void run() {
				imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 200);   
	}
	public void dismissPopup() {
		if(popupWindow != null) {
			popupWindow.dismiss();
		}
	}
	
	public boolean isShow() {
		return popupWindow != null ? popupWindow.isShowing() : false;
	}
}
