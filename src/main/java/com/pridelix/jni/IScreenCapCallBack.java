package com.pridelix.jni;

import android.graphics.drawable.Drawable;

public interface IScreenCapCallBack {
	/**
	 * 截屏数据回调接口函数
	 * @param d 截屏图片类型
	 */
	public void onReceive(Drawable d);
}
