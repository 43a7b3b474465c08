/*
 * Binds the native "ws" library and reassembles screen captures that arrive as byte chunks through
 * onReceive. A chunk starting with "Start@@" carries a header with width, height and payload size.
 * CheckScreenCap validates that header, then ScreenCapHandle fills a buffer from later chunks
 * until the size is reached and hands a Drawable to the listener set by setScreenCallBackListen.
 * The static fields hold progress across calls, so the chunks of one frame must arrive in order,
 * and ClearEnv resets them after each frame.
 */
package com.pridelix.jni;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class WsJniNative {

	static {
		// Runs once when the class is first used; without the library every native method below
		// throws UnsatisfiedLinkError.
		System.loadLibrary("ws");
	}
	
	private static IScreenCapCallBack callBack;
	private static byte[] dataBuffer;
	/**
	 * Assembly state for the frame in progress: count is the number of payload bytes stored so
	 * far, dataSize is the expected payload (-1 when idle), and DATATYPE is 1 while a screen
	 * capture is being collected.
	 */
	private static int width = 0,height = 0,count = 0,dataSize = -1,DATATYPE=0;
	
	public static native int StartDeviceSearch();

	public static native int StopDeviceSearch();

	public static native String GetWifiIp();

	public static native String GetVersion();

	public static native String GetConnectDevice();

	public static native String GetDevicesList();

	public static native boolean ClearDevicesList();

	public static native boolean SetConnectDevice(String name, String address,
			String mac);

	public static native boolean PostSoftKeyEvent(int action, int keycode);

	public static native boolean PostGsensorEvent(long timestamp, int sensorType,
			int accuracy, float x, float y, float z);

	public static native boolean PostGyroscopeEvent(long timestamp,
			int sensorType, int accuracy, float x, float y, float z);

	public static native boolean PostJoyStickKeycodeEvent(int action, int keycode);

	public static native boolean PostJoyStickRockerEvent(int action, float x,
			float y);

	public static native boolean PostTouchEvent(int action, int num,
			String data);

	public static native boolean PostTextInputStateEvent(int state);

	public static native boolean PostMouseClickEvent(int action, int keycode);
	
	public static native boolean PostJoyStickDeleteEvent();
	
	public static native boolean PostHideMouseEvent();
	
	public static native boolean PostSlideMouseEvent(int x,int y);
	
	public static native boolean PostScreenCapEvent();
	
	public static native boolean PostAppInfoListEvent();
	
	public static native boolean PostTextEvent(String text);
	
	public static void setScreenCallBackListen(IScreenCapCallBack callBack)
	{
		WsJniNative.callBack = callBack;
	}
	
	private static void ClearEnv()
	{
		dataBuffer = null;
		width = 0;
		height = 0;
		count = 0;
		dataSize = -1;
		DATATYPE = 0;
	}
	
	/**
	 * Only a header chunk sets DATATYPE; other chunks keep the previous value, so continuation
	 * chunks reach ScreenCapHandle until ClearEnv sets it back to 0.
	 */
	public static void onReceive(int type, byte[] buffer, int length)
	{
		String buf = new String(buffer);
		if(buf.indexOf("Start@@") == 0)
		{
			if(CheckScreenCap(buf)) DATATYPE = 1;
			else DATATYPE = 0;
		}
		
		switch(DATATYPE)
		{
			case 1:
					ScreenCapHandle(buffer, length);
					break; 
			default:
		}
	}
	
	private static boolean CheckScreenCap(String data)
	{
		try
		{
			boolean res = true;
			String[] result = data.split("@@");
			int width = Integer.parseInt(result[1]);
			int height = Integer.parseInt(result[2]);
			int dataSize = Integer.parseInt(result[3]);
			// Long arithmetic keeps width times height times 3 from wrapping; for example, 100 by
			// 50 gives 15000, so a header claiming 20000 bytes is rejected.
			long capacity = (long) width * height * 3;
			if( width <= 0 || height <= 0 || dataSize <=0
					|| capacity > Integer.MAX_VALUE || dataSize > capacity)
			{
				System.out.println("WS_JNI: ScreenCap data " + data);
				res = false;
			}
			
			return res;
		}catch(Exception e)
		{
			System.out.println("WS_JNI: ScreenCap data " + data);
			System.out.println("WS_JNI: ScreenCap data exception");
			return false;
		}

	}	
	
	@SuppressWarnings("deprecation")
	private static void ScreenCapHandle(byte[] buffer, int length)
	{
		String buf = new String(buffer);
		if(buf.indexOf("Start@@") == 0)
		{
			String[] result = buf.split("@@");
			width = Integer.parseInt(result[1]);
			height = Integer.parseInt(result[2]);
			dataSize = Integer.parseInt(result[3]);
			count = 0;
			System.out.println("WS_JNI: ScreenCap " + width + " " + height + " " +dataSize + " " + count);
			// the header is ASCII, so its length in chars is its length in bytes
			int start = (result[0] + "@@" + result[1] + "@@" + result[2] + "@@" + result[3] + "@@").length();
			dataBuffer = new byte[width * height * 3];
			for(int i = start; i < length && count + i - start < dataBuffer.length; i++)
			{
				dataBuffer[count + i - start] = buffer[i];
			}
			count = count + length - start;		
		}
		else if(count + length >= dataSize)
		{
			// On the final chunk only the bytes still missing are copied, but count then grows by
			// the whole chunk length, so anything past dataSize is the leftover handled below.
			for(int i = 0; i < dataSize - count; i++)
			{
				dataBuffer[count + i] = buffer[i];
			}
			count = count + length;
			System.out.println("WS_JNI: onReceive finish. " + count);
			
			// Builds a half-width, half-height opaque ARGB image from the first (width / 2) *
			// height / 2 RGB triples, read in order; 640 by 480 gives 76800 pixels from 230400
			// bytes.
			int[] colors = new int[width / 2 * height / 2];
			for(int i = 0; i < colors.length; i++)
			{
				int a = 0xff000000;
		    	int r = dataBuffer[i * 3] & 0xff;
		    	int g = dataBuffer[i * 3 + 1] & 0xff;
		    	int b = dataBuffer[i * 3 + 2] & 0xff;
		    	colors[i] = a + (r << 16) + (g << 8) + b;
			}
			
		    Bitmap bitmap = Bitmap.createBitmap(colors,width / 2,height / 2,  Bitmap.Config.ARGB_8888);  
		    Drawable screen = new BitmapDrawable(bitmap); 
		    
			if(callBack != null && screen != null){
				callBack.onReceive(screen);
			}
			
			if(count == dataSize)
			{
				ClearEnv();
				return;
			}
			else
			{
				// The leftover is the tail of this chunk: with dataSize 1000, count 900 and a
				// 150-byte chunk, 100 bytes were used and the last 50 land here. ClearEnv runs
				// before re-entering onReceive, so these bytes start a new capture only if they
				// begin with a valid header.
				byte[] temp = new byte[count - dataSize];
				for(int i = 0; i < temp.length; i++)
				{
					temp[i] = buffer[length - temp.length + i];
				}
				
				ClearEnv();
				onReceive(0, temp, temp.length);
			}
		}
		else
		{
			for(int i = 0; i < length; i++)
			{
				dataBuffer[count + i] = buffer[i];
			}
			count = count + length;	
		}
	}
	private static void AppInfoHandle(byte[] buffer, int length)
	{
		
	}
}
