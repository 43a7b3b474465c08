/*
 * Overlay that shows either a loading indicator or a failure panel with an icon, a message and an
 * optional retry, and hides itself entirely once loading succeeds. setLoadingMode chooses the
 * state; taps on the retry text go to the single listener set by setOnRetryListener, if there is
 * one.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridelix.phonehelper.R;

public class LoadingView extends RelativeLayout{
	LinearLayout loading;
	LinearLayout loadingFail;
	ImageView failIv;
	TextView failTv;
	TextView retryTv;
	/**
	 * Stored at the end of initViews and used only to read the failure message strings.
	 */
	Context ctx;
	private onRetryListener onRetryListener = null;
	
	public enum LoadingMode {
		LOADING,
		NO_NETWORK,
		LOAD_FAIL,
		NO_DEVICE,
		LOADING_SUCC
	}
	
	
	public LoadingView(Context context) {
		super(context);
		initViews(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}
	
	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}

	private void initViews(Context ctx, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.my_loading, this);
		loading = (LinearLayout)v.findViewById(R.id.progressBar);
		loadingFail = (LinearLayout)v.findViewById(R.id.load_ll);
		failIv = (ImageView)v.findViewById(R.id.failIv);
		failTv = (TextView)v.findViewById(R.id.loadTip);
		retryTv = (TextView)v.findViewById(R.id.retry);
		retryTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry leaves the panel as it is. Only the listener runs, and nothing happens
				// when none is set.
				if(onRetryListener != null) {
					onRetryListener.onRetry();
				}
			}
		});
		this.ctx = ctx;
	}
	
	public void setLoadingMode(LoadingMode mode) {
		// LOADING_SUCC hides the whole view and leaves the children in their last state; any other
		// mode makes the view visible again before choosing a panel.
		if(mode == LoadingMode.LOADING_SUCC) {
			setVisibility(GONE);
		} else {
			setVisibility(View.VISIBLE);
			if(mode == LoadingMode.LOADING) {
				loading.setVisibility(View.VISIBLE);
				loadingFail.setVisibility(View.GONE);
			} else {
				loading.setVisibility(View.GONE);
				loadingFail.setVisibility(View.VISIBLE);
				// NO_DEVICE hides retry. NO_NETWORK and every other value, LOAD_FAIL included,
				// show it with their own text and icon. Each branch sets retry visibility itself,
				// so going from NO_DEVICE back to a failure brings the button back.
				if(mode == LoadingMode.NO_DEVICE) {
					retryTv.setVisibility(View.GONE);
					failTv.setText(ctx.getString(R.string.loading_no_device));
					failIv.setImageResource(R.drawable.no_connect_device);
				} else if(mode == LoadingMode.NO_NETWORK) {
					failTv.setText(ctx.getString(R.string.loading_no_network));
					retryTv.setVisibility(View.VISIBLE);
					failIv.setImageResource(R.drawable.load_fail);
				} else {
					failTv.setText(ctx.getString(R.string.loading_fail));
					retryTv.setVisibility(View.VISIBLE);
					failIv.setImageResource(R.drawable.get_data_fail);
				}
			}
		}
	}
	
	public void setOnRetryListener(onRetryListener onRetryListener) {
		this.onRetryListener = onRetryListener;
	}
	
	/**
	 * retry回调
	 *
	 */
	public interface onRetryListener {
		void onRetry();
	}
}
