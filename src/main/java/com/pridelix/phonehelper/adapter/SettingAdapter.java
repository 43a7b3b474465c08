/*
 * Backs a two-row text list, question and about, with a divider line under each row. The last row
 * hides its divider and shows the app's version name, prefixed with "v", from MobileOS; every
 * other row clears that text. Rows are built from string resource ids kept in itemList.
 */
package com.pridelix.phonehelper.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.utils.MobileOS;

import java.util.ArrayList;
import java.util.List;

public class SettingAdapter extends BaseAdapter {

    private List<Integer> itemList = new ArrayList<Integer>();
    private Context context;
    private int[] icons;
    private Resources resources;

    public SettingAdapter(Context context) {
        // Row order is display order, and the last entry added is the one that gets the version
        // label.
        itemList.add(R.string.question);
        itemList.add(R.string.about);
        icons = new int[]{R.drawable.question, R.drawable.feedback};
        this.context = context;

        resources = this.context.getResources();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // With no parent given at inflation, the row height comes only from the AbsListView
            // params set next.
            convertView = LayoutInflater.from(context).inflate(R.layout.my_helper_item, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources
                    .getDimensionPixelSize(R.dimen.helper_item_height)));

            holder = new ViewHolder();
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.verTv = (TextView) convertView.findViewById(R.id.ver_tv);
            holder.lineIv = (ImageView) convertView.findViewById(R.id.line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameTv.setText(resources.getString(itemList.get(position)));
        // With two items, position 1 counts as last. Position 0 keeps its divider and gets empty
        // version text, so a recycled view that last held the final row does not keep showing the
        // version.
        if (position == getCount() - 1) {
            holder.lineIv.setVisibility(View.GONE);
            holder.verTv.setText("v"+MobileOS.getCurrentVersionName(context));
        } else {
            holder.lineIv.setVisibility(View.VISIBLE);
            holder.verTv.setText("");
        }
        return convertView;
    }

    /**
     * Caches one row's name, divider and version views in its tag.
     */
    class ViewHolder {
        public TextView nameTv;
        public ImageView lineIv;
        public TextView verTv;
    }
}
