/*
 * Backs a two-row list of on/off toggles for the "feedback" and "gravity_sense" preferences, the
 * same keys CtrlSettingAdapter uses. Each bind reads the stored value through Pref to choose the
 * open or close image, and a tap flips both the image and the stored value. Switching gravity
 * sensing on first tests the accelerometer by registering sensorEventListener, and the change is
 * refused with a toast if that fails. The listener's callbacks do nothing; it serves only as the
 * handle for that check.
 */
package com.pridelix.phonehelper.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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
import com.pridelix.phonehelper.utils.WS_Log;

import java.util.ArrayList;
import java.util.List;

public class SettingAdapter1 extends BaseAdapter {
    public static final String TAG = SettingAdapter1.class.getName();

    /**
     * Row order here must match icons, prefs and defaults, which are indexed by the same position.
     */
    private List<Integer> itemList = new ArrayList<Integer>();
    private Context context;
    private int[] icons;
    private String[] prefs;
    private boolean[] defaults;
    private Resources resources;

    public SettingAdapter1(Context context) {
        itemList.add(R.string.rock_feedback);
        itemList.add(R.string.gravity_sense);
        icons = new int[] {R.drawable.rock_feedback, R.drawable.gravity_sense};
        prefs = new String[] {"feedback", "gravity_sense"};
        // Both default to on until a value is saved, as BaseSearch and CtrlSettingAdapter read them.
        defaults = new boolean[] {true ,true};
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
            // This row layout has no description view, unlike the one CtrlSettingAdapter binds.
            convertView = LayoutInflater.from(context).inflate(R.layout.setting_item, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources
                    .getDimensionPixelSize(R.dimen.helper_item_height)));

            holder = new ViewHolder();
            holder.iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.openCloseIv = (ImageView) convertView.findViewById(R.id.open_close_iv);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.iconIv.setImageResource(icons[position]);
        // Icon, name and toggle are all rebound because the view may be recycled from the other
        // row.
        holder.nameTv.setText(resources.getString(itemList.get(position)));

        boolean open = Pref.getBoolean(prefs[position], context, defaults[position]);
        holder.openCloseIv.setImageResource(open ? R.drawable.open : R.drawable.close);
        // The tag carries the row position into the shared click handler.
        holder.openCloseIv.setTag(position);

        holder.openCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = (Integer) v.getTag();
                // The stored value is read again at click time instead of being taken from the
                // bind.
                boolean open = Pref.getBoolean(prefs[type], context, defaults[type]);
                // Row 0 toggles without any hardware check.
                if (type == 0) {
                    ((ImageView) v).setImageResource(open ? R.drawable.close : R.drawable.open);
                    Pref.saveBoolean(prefs[type], !open, context);
                }
                else {
                    // Only the off-to-on change runs the check; switching gravity sensing off goes
                    // straight to the save below.
                    if (!open) {
                        // Probe the sensor by registering once; failure means the device lacks it
                        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                        // A false result means the listener could not be registered for that
                        // sensor, which covers a device with no accelerometer.
                        boolean result = sensorManager.registerListener(sensorEventListener, sensor,
                                SensorManager.SENSOR_DELAY_GAME);
                        WS_Log.i(TAG, "sensor gravity:" + sensor + ",register result:" + result);
                        if (!result) {
                            Toast.makeText(context, context.getString(R.string.not_support_gravity),
                                    Toast.LENGTH_SHORT).show();
                            // Returning here leaves both the toggle image and the stored value
                            // unchanged.
                            return;
                        }
                        else {
                            // Unregistered straight away, so the check leaves no sensor running.
                            sensorManager.unregisterListener(sensorEventListener, sensor);
                        }
                    }
                    ((ImageView) v).setImageResource(open ? R.drawable.close : R.drawable.open);
                    // For example, a stored false that passes the check shows the open image and
                    // saves true.
                    Pref.saveBoolean(prefs[type], !open, context);
                }
            }
        });
        return convertView;
    }
    
    /**
     * The same instance must be passed to registerListener and unregisterListener so that the
     * check's registration is the one removed.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {

        }
    };

    /**
     * Caches one row's icon, name and toggle views in its tag.
     */
    class ViewHolder {
        public ImageView iconIv;
        public TextView nameTv;
        public ImageView openCloseIv;
    }
}
