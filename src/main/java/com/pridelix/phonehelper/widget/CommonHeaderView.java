/*
 * A title bar with a back icon, a title area holding a loading spinner and an arrow, and two tool
 * icons. Layout and attributes are read once in initViews, which every constructor calls. Each
 * clickable part forwards its click to one listener: the back icon to onIconClick, the title area
 * to onTitleClick, and the tool icons to onToolViewClick with tool number 1 or 2. The public
 * setters then change text, spinner, visibility and tool images, and use the same 1-or-2 tool
 * numbering.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridelix.phonehelper.R;

/**
 * 
 * @Description: 通用标题栏
 */
public class CommonHeaderView extends RelativeLayout{
	/**
	 * 
	 * @ClassName: onHeaderClickListener
	 * @Description: 标题栏点击监听接口
	 */
	public interface onHeaderClickListener{
		/**
		 * 
		 * @Description: 返回按钮点击事件
		 * @param v
		 */
		public void onIconClick(View v);
		/**
		 * 
		 * @Description: 工具图标点击事件
		 * @param v
		 */
		public void onToolViewClick(View v,int tool);
		/**
		 * 
		 * @Description: 标题文字点击事件
		 * @param v
		 */
		public void onTitleClick(View v);
	}
	
	/**
	 * Null until setOnHeaderClickListener is called. Every click handler checks it, so clicks made
	 * before then are dropped.
	 */
	private onHeaderClickListener listener = null;
	
	/**标题*/
	private String title;
	/**工具按钮图片*/
	private Drawable icon;
	/**返回按钮*/
	private ImageView backView;
	/**标题*/
	private TextView titleView;
	/**箭头*/
	private ImageView arrowView;
	/**刷新*/
	private ProgressBar progressBar;
	/**工具按钮1*/
	private ImageView tool1View;
	/**工具按钮2*/
	private ImageView tool2View;
	
	private LinearLayout ll;
	
	public CommonHeaderView(Context context) {
		super(context);
		initViews(context, null);
	}
	
	public CommonHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}
	
	public CommonHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}
	
	private void initViews(Context ctx, AttributeSet attrs){
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root adds the header's children straight into this layout, so
		// the findViewById calls below search it.
		inflater.inflate(R.layout.common_header ,this);
		// The icon is read but never applied to a view here; only the title is shown.
		if (attrs!=null){
			TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CommonHeaderView);
			icon = typedArray.getDrawable(R.styleable.CommonHeaderView_icon);
			title =  typedArray.getString(R.styleable.CommonHeaderView_title);
			typedArray.recycle();
		}
		
		backView = (ImageView) findViewById(R.id.back_iv);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		// The spinner stays hidden until setTitle is called with loading set to true.
		progressBar.setVisibility(View.GONE);
		titleView = (TextView) findViewById(R.id.title_tv);
		// The maximum width is set before the text, so a long title is limited from its first
		// layout.
		setTitleWidth();
		titleView.setText(title);
		arrowView = (ImageView) findViewById(R.id.arrow_iv);
		
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				if (listener != null)
					listener.onIconClick(v);
			}
		});
		
		// Title clicks are taken from the load_ll container, not from the TextView, so the whole
		// title area responds.
		ll = (LinearLayout) findViewById(R.id.load_ll);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				if (listener != null)
					listener.onTitleClick(v);
			}
		});
		
		// Tool 1 and tool 2 differ only in the number passed to onToolViewClick.
		tool1View = (ImageView) findViewById(R.id.tool1_iv);
		tool1View.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				if (listener != null)
					listener.onToolViewClick(v, 1);
			}
		});
		
		tool2View = (ImageView) findViewById(R.id.tool2_iv);
		tool2View.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				if (listener != null)
					listener.onToolViewClick(v, 2);
			}
		});
	}
	
	/**
	 * 
	 * @Description: 设置标题文字最大宽度
	 */
	private void setTitleWidth(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		// The width is multiplied before it is divided, so integer division loses at most one
		// pixel. For example, a 1080 px screen gives 3240 / 5 = 648 px.
		int maxWidth = (screenWidth*3/5);
		titleView.setMaxWidth(maxWidth);
	}
	
	/**
	 * 
	 * @Description: 设置标题内容
	 * @param title 标题内容
	 * @param loading 正在加载
	 */
	public void setTitle(String title,boolean loading){
		// titleView is looked up in initViews. The progress bar is used without a null check, so
		// this method relies on initViews having found it.
		if (titleView != null){
			titleView.setText(title);
		}
		progressBar.setVisibility(loading?View.VISIBLE:View.GONE);
	}
	
	/**
	 * 
	 * @Description: 设置标题内容
	 * @param title 标题内容
	 */
	public void setTitle(String title){
		// The one-argument form always hides the spinner.
		setTitle(title,false);
	}
	
	/**
	 * 
	 * @Description: 设置返回按钮属性
	 * @return void
	 */
	public void setBackVisible(int visibility){
		// visibility takes the View constants VISIBLE, INVISIBLE or GONE and is passed on
		// unchanged.
		if (backView != null){
			backView.setVisibility(visibility);
		}
	}
	
	public void setArrowVisible(int visibility){
		if (arrowView != null){
			arrowView.setVisibility(visibility);
		}
	}
	
	/**
	 * 
	 * @Description: 设置工具按钮属性
	 * @return void
	 */
	public void setToolVisible(int visibility,int tool){
		// Any tool other than 1 or 2 changes nothing.
		if (tool==1 && tool1View != null){
			tool1View.setVisibility(visibility);
		}
		if (tool==2 && tool2View != null){
			tool2View.setVisibility(visibility);
		}
	}
	
	/**
	 * 
	 * @Description: 设置工具按钮图标内容
	 * @return void
	 */
	public void setToolImageDrawable(int resId,int tool){
		// resId is a drawable resource id, and tool numbering is the same as in setToolVisible.
		if (tool==1 && tool1View != null){
			tool1View.setImageResource(resId);
		}
		if (tool==2 && tool2View != null){
			tool2View.setImageResource(resId);
		}
	}
	
	public String getTitle(){
		// This is the title read from the XML attribute during construction; setTitle changes only
		// the TextView and leaves this field as it is.
		return title;
	}

	public void setOnHeaderClickListener(onHeaderClickListener listener) {
		// Replaces any earlier listener; passing null stops all header callbacks.
		this.listener = listener;
	}
	
}
