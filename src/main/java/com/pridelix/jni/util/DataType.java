/*
 * Holds integer message-type codes, grouped into families by the hex hundreds digit: sensor 0x1xx,
 * mouse 0x2xx, soft key and game key 0x3xx, scroll 0x4xx, and so on up to text 0x9xx.
 */
package com.pridelix.jni.util;

/**
 * 该类用于存储不同数据类型
 * */
public class DataType {

	/**
	 * 描述转发传感器模块数据
	 */
	public static final int TYPE_SENSOR = 0x100;
	/**
	 * Within each family the base value marks forwarded data and base plus one the matching
	 * command, as with 0x100 and 0x101 here.
	 */
	public static final int TYPE_SENSOR_COMMAND = 0x101;

	/**
	 * 描述GSENSOR消息指令
	 */
	public static final int TYPE_GSENSOR_ENABLED = 0x102;
	/**
	 * Each disabled code is its enabled code plus one; the four sensor pairs run from 0x102 to
	 * 0x109, with every enabled code even.
	 */
	public static final int TYPE_GSENSOR_DISABLED = 0x103;

	/**
	 * 描述GYROSCOPE消息指令
	 */
	public static final int TYPE_GYROSCOPE_ENABLED = 0x104;
	public static final int TYPE_GYROSCOPE_DISABLED = 0x105;

	/**
	 * 描述Magnetic消息指令
	 */
	public static final int TYPE_MAGNETIC_ENABLED = 0x106;
	public static final int TYPE_MAGNETIC_DISABLED = 0x107;

	/**
	 * 描述Orientation消息指令
	 */
	public static final int TYPE_ORIENTATION_ENABLED = 0x108;
	public static final int TYPE_ORIENTATION_DISABLED = 0x109;

	/**
	 * 描述转发软件按键信息
	 */
	public static final int TYPE_SOFTKEY = 0x300;
	public static final int TYPE_SOFTKEY_COMMAND = 0x301;

	/**
	 * 描述了游戏按键信息
	 */
	public static final int TYPE_GAMEKEY = 0x302;

	/**
	 * 描述转发鼠标信息
	 */
	public static final int TYPE_MOUSE = 0x200;
	public static final int TYPE_MOUSE_COMMAND = 0x201;

	/**
	 * 描述转发滚动条信息
	 */
	public static final int TYPE_SCROLL = 0x400;
	public static final int TYPE_SCROLL_COMMAND = 0x401;

	/**
	 * 描述转发万能遥控器数据
	 */
	public static final int TYPE_WIMO = 0x500;
	public static final int TYPE_WIMO_COMMAND = 0x501;

	/**
	 * 描述转发游戏手柄数据
	 */
	public static final int TYPE_JOYSTICK = 0x800;
	public static final int TYPE_JOYSTICK_COMMAND = 0x801;

	/**
	 * 描述转发设备检查数据
	 */
	public static final int TYPE_DEVICE_CHECK = 0x600;
	/**
	 * Families are not numbered in declaration order: joystick takes 0x800, while device check and
	 * discovery take 0x600 and 0x700.
	 */
	public static final int TYPE_DEVICE_CHECK_COMMAND = 0x601;

	/**
	 * 描述转发搜索设备数据
	 */
	public static final int TYPE_DEVICE_DISCOVERY = 0x700;
	public static final int TYPE_DEVICE_DISCOVERY_COMMAND = 0x701;
	
	/**
	 * 描述转发输入框数据
	 */
	public static final int TYPE_TEXT = 0x900;
	public static final int TYPE_TEXT_COMMAND = 0x901;

}
