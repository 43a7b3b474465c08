/*
 * Builds a row of equal-width text tabs inside a given LinearLayout and slides a thin cursor image
 * under the selected one. Callers must call setTabsNum first, because it fixes each tab's width as
 * the screen width divided by the count, and then call addTab for each tab. Selection, whether by
 * click or by setCurrentTab, goes through select, which animates the cursor, recolors the tabs and
 * passes the tab's id to the listener. currentTab and the ViewHolder tag stored on each view are
 * the state that links these steps.
 */
package com.pridelix.phonehelper.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab页工具类
 */
public class TabUtils {
	private LinearLayout tabs;// Tab项父布局
	private ImageView cursor; // 滑动游标
    
	private int currentTab = 0; // 当前选中项
	/**
	 * Next position handed out by addTab, and also the cap that stops additions once tabsNum tabs
	 * exist.
	 */
	private int index = 0; // 用于对Tab项进行编号
	private int tabsNum = 0; // Tab项数目
	private int tabWidth = 0;// Tab的宽度
	private Context context; 
    
    public interface onTabSelectListener{
    	/**
    	 * 单击Tab时候的回调
    	 * @param id 当前Tab的标识
    	 */
        void onTabSelect(String id);
    }
    private onTabSelectListener mListener = null;
    
    public TabUtils(Context context, LinearLayout tabs, ImageView cursor){
    	this.context = context;
    	this.tabs = tabs;
    	this.cursor = cursor;
    }
    
    /**
     * 设置总共有多少个Tab
     * @param tabsNum
     */
    public void setTabsNum(int tabsNum){
    	this.tabsNum = tabsNum;
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Integer division: on a 1080-pixel-wide screen with 3 tabs, each tab and the cursor are
		// 360 pixels wide. A tabsNum of 0 throws ArithmeticException here.
		tabWidth = dm.widthPixels/tabsNum;
		// The cursor is one tab wide and 2 pixels high.
		cursor.setLayoutParams(new LinearLayout.LayoutParams(tabWidth, 2));			
		Matrix matrix = new Matrix(); 
		matrix.postTranslate(0, 0); 
		cursor.setImageMatrix(matrix);
    }
    
    /**
     * 从Contoller传递回调接口到此类
     * @param listener
     */
    public void setOnTabSelectListener(onTabSelectListener listener){
    	this.mListener = listener;
    }
    
    /**
     * 选择某个Tab
     * @param id
     */
    public void setCurrentTab(String id){
    	// Matches by the id stored in each tab's ViewHolder, and every matching child is selected,
    	// so with duplicate ids the last match ends up selected.
    	for(int i=0;i<tabs.getChildCount();i++)
    	{
    		// Each child is cast to TextView, so the layout must hold only views added by addTab
    		// or this throws ClassCastException.
    		TextView tab = (TextView)tabs.getChildAt(i);
    		ViewHolder vh = (ViewHolder)tab.getTag();
    		if(vh != null && vh.id.equals(id)){
    			select(tab);
    		}
    	}
    }
    
    /**
     * 添加一个Tab项
     * @param id
     * @param text
     */
    public void addTab(String id, String text){
    	// Without a tab count tabWidth is unknown, so adding is refused.
    	if(tabsNum == 0){
    		throw new IllegalStateException("forget to call setTabsNum()?");
    	}
    	// Tabs beyond tabsNum are ignored without error.
    	if(index < tabsNum){
    		TextView tv = new TextView(context);
        	tv.setText(text);
        	tv.setTextSize(20);
        	LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(
        			tabWidth,
        			LinearLayout.LayoutParams.WRAP_CONTENT
        			);
        	tv.setLayoutParams(lp);
        	tv.setGravity(Gravity.CENTER);
        	// Stores the position and id that select and setCurrentTab read back.
        	tv.setTag(new ViewHolder(index,id));
        	tv.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				select((TextView)v);
    			}
    		});
        	index++;
    		tabs.addView(tv);		
    	}
    }
    
    /**
     * 恢复所有Tab项的未选中状态
     */
    private void clearSelectState(){
    	for(int i=0;i<tabs.getChildCount();i++){
			TextView tab = (TextView)tabs.getChildAt(i);
			tab.setTextColor(Color.BLACK);
		}
    }
    
    /**
     * 选择当前Tab项
     * @param v
     */
    private void select(TextView v){
    	ViewHolder vh = (ViewHolder)v.getTag();
		//移动动画
		Animation animation = new TranslateAnimation(tabWidth*currentTab, tabWidth*vh.index, 0,0);
		// The cursor's layout never moves, so fillAfter keeps it drawn at the end offset, and the
		// next animation starts from the same offset computed from currentTab.
		animation.setFillAfter(true);		
		animation.setDuration(150);
		cursor.startAnimation(animation);
		
		// Updated only after the animation is built, because the start offset needs the old value.
		currentTab = vh.index;
		clearSelectState();
		v.setTextColor(Color.BLUE);
		
		// The listener is optional; without one, selection only changes the visuals.
		if(mListener != null)
			mListener.onTabSelect(vh.id);
    }
    
    /**
     * 用于保存在TextView中的数据(工具类成员类)
     *
     */
    class ViewHolder{
    	/**
    	 * 编号
    	 */
    	int index;
    	/**
    	 * id
    	 */
    	String id;
    	
    	public ViewHolder(int index, String id){
    		this.index = index;
    		this.id = id;
    	}
    }
}
