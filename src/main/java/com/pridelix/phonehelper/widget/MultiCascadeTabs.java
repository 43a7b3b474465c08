/*
 * Grid of titled tabs that can collapse to one row's height and expand to show every row. Callers
 * add Tab objects with addTab and then call finishAddTab, which refreshes the adapter and reports
 * the first tab's id. A tap moves the highlight through the adapter's selection and reports the
 * tapped tab's id to the optional listener. toggle measures heights from the first rendered cell
 * once, then asks a ViewWrapper on this grid to animate its "height" between them.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class MultiCascadeTabs extends GridView{
	private List<Tab> tabList = new ArrayList<MultiCascadeTabs.Tab>();
	private onTabSelectListener mListener = null;
	private Context context;
	/**
	 * Both stay 0 until the first toggle with a rendered cell, then are kept; tabs added later do
	 * not change them.
	 */
	private int minHeight = 0;
	private int maxHeight = 0;
	private ViewWrapper viewWrapper;
	private TabAdapter tabAdapter;
	
	public MultiCascadeTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MultiCascadeTabs(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MultiCascadeTabs(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		tabAdapter = new TabAdapter();
		setAdapter(tabAdapter);
		viewWrapper = new ViewWrapper(MultiCascadeTabs.this);
		setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With no listener set, taps do not move the highlight either.
				if (mListener != null && tabList != null && tabList.size() > 0) {
					setTab(position);
					Tab tab = tabList.get(position);
					if (tab != null) {
						mListener.onTabSelect(tab.id);
					}
				}
			}
		});
	}
	
	public void setOnTabSelectListener(onTabSelectListener listener) {
		this.mListener = listener;
	}
	
	public void addTab(Tab tab) {
		// Only appends; the grid is not refreshed until finishAddTab.
		tabList.add(tab);
	}
	
	public void finishAddTab() {
		if(tabAdapter != null) {
			tabAdapter.notifyDataSetChanged();
			// Reports tab 0 without changing the highlight, which is already 0 unless a tap moved
			// it.
			if (mListener != null && tabList.size() > 0) {
				Tab tab = tabList.get(0);
				if (tab != null) {
					mListener.onTabSelect(tab.id);
				}
			}
		}
	}
	
	private void setTab(int tab) {
		if(tabAdapter != null) {
			tabAdapter.setSelection(tab);
			tabAdapter.notifyDataSetChanged();
		}
	}
	
	public void toggle() {
		// Calls made while an animation is running are ignored.
		if(!viewWrapper.isAnimating()) {
			// Needs a laid-out first cell; before layout getChildAt(0) is null and toggle does
			// nothing.
			if(minHeight == 0 || maxHeight == 0) {
				View v = getChildAt(0);
				if(v == null) {
					return;
				}
				minHeight = v.getHeight();
				// Rounds up: 7 tabs in 3 columns give 7/3 = 2, plus 1 for the remainder, so 3
				// rows, and 40 px cells give a 120 px maximum.
				int rows = tabList.size() / getNumColumns();
				rows = tabList.size() % getNumColumns() == 0 ? rows : rows + 1;
				maxHeight = v.getHeight() * rows;
			}
			// Any height below the maximum, including a partial one, expands starting from
			// minHeight; at or above it, the grid collapses.
			if(getHeight() < maxHeight) {
				viewWrapper.startLayoutAnimation("height", minHeight, maxHeight, 300);
			} else {
				viewWrapper.startLayoutAnimation("height", maxHeight, minHeight, 300);
			}
		}
	}
	
	class TabAdapter extends BaseAdapter {
		/**
		 * Highlighted position, 0 until setSelection. The item at it gets a visible cursor and a
		 * red title, all others a black title.
		 */
		private int selectPosition = 0;
		@Override
		public int getCount() {
			return tabList.size();
		}

		@Override
		public Object getItem(int position) {
			return tabList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setSelection(int position) {
			selectPosition = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.tab_item, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.tabs_height)));
                holder = new ViewHolder();
                holder.tabTitleTv = (TextView)convertView.findViewById(R.id.title);
                holder.cursorIv = (ImageView)convertView.findViewById(R.id.cursor);
                holder.borderIv = (ImageView)convertView.findViewById(R.id.border);
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder)convertView.getTag();
            }
            holder.tabTitleTv.setText(((Tab)getItem(position)).tabName);
            if(position == selectPosition) {
            	holder.cursorIv.setVisibility(View.VISIBLE);
            	holder.tabTitleTv.setTextColor(Color.RED);
            } else {
            	holder.cursorIv.setVisibility(View.INVISIBLE);
            	holder.tabTitleTv.setTextColor(Color.BLACK);
            }
            // Shows the right-hand divider except on the last column and the last item; with 3
            // columns, positions 2 and 5 and the final tab have none.
            if((position + 1) % getNumColumns() != 0 && position != (getCount() - 1)) {
            	holder.borderIv.setVisibility(View.VISIBLE);
            } else {
            	holder.borderIv.setVisibility(View.GONE);
            }
			return convertView;
		}
		
	}
	
	class ViewHolder {
		TextView tabTitleTv;
		ImageView cursorIv;
		ImageView borderIv;
	}
	
	/**
	 * tab 选中监听
	 *
	 */
    public interface onTabSelectListener {
    	public void onTabSelect(String id);
    }
    
	public static class Tab {
		/**
		 * Passed to onTabSelect; tabName is only shown as the title.
		 */
		String id;
		String tabName;
		
		public Tab() {
		}
		
		public Tab(String id, String title) {
			this.id = id;
			this.tabName = title;
		}
	}
}
