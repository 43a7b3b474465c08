/*
 * A reusable category row: it inflates a layout holding an icon, a title and an unread-count
 * badge, then fills the icon and title from XML attributes. The badge starts hidden, and
 * showMsgNum and clearMsgNum switch it on and off.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridelix.phonehelper.R;

/**
 * 
 * @Description: 公共分类栏目View
 */
public class CommonCatergoryView extends RelativeLayout{
	/**图标*/
	private Drawable icon;
	/**标题*/
	private String title;
	/**图标*/
	private ImageView iconIv;
	/**标题*/
	private TextView titleTv;
	/**消息数量*/
	private TextView msgTv;
	
	public CommonCatergoryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}
	
	public CommonCatergoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);	
	}
	
	public CommonCatergoryView(Context context) {
		super(context);
		initViews(context, null);
	}
	
	/**
	 * Inflates category_item into this view and binds the icon, title and unread count. Every
	 * constructor calls it; without attributes the icon and title stay empty.
	 */
	private void initViews(Context ctx, AttributeSet attrs){
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children to this layout, and the returned
		// view is this layout itself.
		View root = inflater.inflate(R.layout.category_item ,this);
		if (attrs!=null){
			// Attributes come from the CommonHeaderView styleable, so in XML this row takes the
			// same icon and title attribute names as the header. The array is recycled once both
			// are read.
			TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CommonHeaderView);
			icon = typedArray.getDrawable(R.styleable.CommonHeaderView_icon);
			title =  typedArray.getString(R.styleable.CommonHeaderView_title);
			typedArray.recycle();
		}
		
		iconIv = (ImageView) root.findViewById(R.id.icon_iv);
		titleTv = (TextView) root.findViewById(R.id.title_tv);
		// With no attributes, icon and title are still null here, which leaves the image and the
		// text empty.
		iconIv.setImageDrawable(icon);
		titleTv.setText(title);
		
		msgTv = (TextView) root.findViewById(R.id.msg_tv);
		// The badge starts hidden and appears only after showMsgNum.
		msgTv.setVisibility(View.GONE);
	}
	
	/**
	 * 
	 * @Description: 展示未读信息
	 */
	public void showMsgNum(int num){
		msgTv.setVisibility(View.VISIBLE);
		// The count is shown as plain decimal text, for example 5 becomes "5". Zero and negative
		// values are shown as they are.
		msgTv.setText(String.valueOf(num));
	}
	
	/**
	 * 
	 * @Description: 清空未读消息
	 */
	public void clearMsgNum(){
		// Only the visibility changes; the last count text stays in the view until the next
		// showMsgNum.
		msgTv.setVisibility(View.GONE);
	}
	
}
