/*
 * Backs a list of three on/off settings, each row showing an icon, a name, a description and a
 * toggle image. Three parallel arrays, indexed by row position, hold each row's icon, preference
 * key and default value. The constructor sets the gravity row's default from whether Util reports
 * an accelerometer. getView reads the stored boolean through Pref each time it binds a row, and a
 * tap on the toggle flips both the image and the stored value. The toggle's tag carries the row
 * position, so the click handler finds its row without holding on to the bound values.
 */
package com.pridelix.phonehelper.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class CtrlSettingAdapter extends BaseAdapter {
    public static final String TAG = CtrlSettingAdapter.class.getName();

    /**
     * Row order here fixes the positions that index icons, prefs and defaults, so all four must
     * keep the same length and order; a row with no matching array entry makes getView fail with
     * an index out of range.
     */
    private List<NameDesc> itemList = new ArrayList<CtrlSettingAdapter.NameDesc>();
    private Context context;
    private int[] icons;
    private String[] prefs;
    private boolean[] defaults;
    private Resources resources;

    public CtrlSettingAdapter(Context context) {
        itemList.add(new NameDesc(R.string.rock_feedback, R.string.rock_feedback_desc));
        itemList.add(new NameDesc(R.string.gravity_sense, R.string.gravity_sense_desc));
        itemList.add(new NameDesc(R.string.landscape_mirror, R.string.landscape_mirror_desc));
        // The gravity and landscape mirror rows share one drawable.
        icons = new int[] {R.drawable.rock_feedback, R.drawable.gravity_sense, R.drawable.gravity_sense};
        // Keys under which Pref stores each toggle. "feedback" and "gravity_sense" are also used
        // by SettingAdapter1, so both adapters show and change the same stored values.
        prefs = new String[] {"feedback", "gravity_sense", "landscape_mirror"};
        defaults = new boolean[] {true ,true,true};
        this.context = context;

        resources = this.context.getResources();
        
        // Only the default changes here, so a value the user already saved still wins. On a device
        // with no accelerometer the gravity row shows closed until something is saved.
        if (Util.isSensorSupport(context,Sensor.TYPE_ACCELEROMETER))
        {
        	defaults[1] = true;
        }else{
        	defaults[1] = false;
        }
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
            // Inflated without a parent, so the layout root's own params are dropped; the
            // AbsListView params that follow give the row full width and the helper_item_height
            // height.
            convertView = LayoutInflater.from(context).inflate(R.layout.ctrl_setting_item, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources
                    .getDimensionPixelSize(R.dimen.helper_item_height)));

            holder = new ViewHolder();
            holder.iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.descTv = (TextView) convertView.findViewById(R.id.desc_tv);
            holder.openCloseIv = (ImageView) convertView.findViewById(R.id.open_close_iv);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field is rebound on each call because a recycled view still shows the contents of
        // the row it last held.
        holder.iconIv.setImageResource(icons[position]);
        holder.nameTv.setText(resources.getString(itemList.get(position).nameId));
        holder.descTv.setText(resources.getString(itemList.get(position).descId));

        boolean open = Pref.getBoolean(prefs[position], context, defaults[position]);
        holder.openCloseIv.setImageResource(open ? R.drawable.open : R.drawable.close);
        // The position rides in the tag so the click handler can tell which row it serves, even
        // after the view is recycled for another row.
        holder.openCloseIv.setTag(position);

        // A new listener is set on every bind and replaces the one left from the view's earlier
        // row.
        holder.openCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = (Integer) v.getTag();
                // The value is read again at click time rather than taken from the bind, so a
                // change saved elsewhere since the row was drawn is respected.
                boolean open = Pref.getBoolean(prefs[type], context, defaults[type]);
                // Only switching gravity sensing on is checked against the hardware, and switching
                // it off always goes through. For example, a stored false on a device with no
                // accelerometer shows the toast and saves nothing.
                if (type ==1)
                {
	                if (!open && !Util.isSensorSupport(context,Sensor.TYPE_ACCELEROMETER) )
	                {
	                	Toast.makeText(context, context.getString(R.string.not_support_gravity), Toast.LENGTH_SHORT).show();
	                }else{
	                	((ImageView) v).setImageResource(open ? R.drawable.close : R.drawable.open);
	                    // The image is changed directly because the list is not refreshed after
	                    // the save.
	                    Pref.saveBoolean(prefs[type], !open, context);
	                }
                }else{
                	((ImageView) v).setImageResource(open ? R.drawable.close : R.drawable.open);
                    Pref.saveBoolean(prefs[type], !open, context);
                }
            }
        });
        return convertView;
    }
    
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {

        }
    };

    /**
     * Caches one inflated row's child views in its tag, so a reused view skips findViewById.
     */
    class ViewHolder {
        public ImageView iconIv;
        public TextView nameTv;
        public TextView descTv;
        public ImageView openCloseIv;
    }

    /**
     * Pairs a row's title string resource id with its description string resource id.
     */
    private class NameDesc {
        public int nameId;
        public int descId;

        public NameDesc(int nameId, int descId) {
            this.nameId = nameId;
            this.descId = descId;
        }
    }
}
