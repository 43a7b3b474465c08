/*
 * String constants for four input device kinds, each value spelled the same as its constant name.
 */
package com.pridelix.phonehelper.model;

public class DeviceType {
    public static final String SOMATOSENSORY = "SOMATOSENSORY";// 体感
    public static final String TELECONTROL = "TELECONTROL";// 遥控
    public static final String HAND = "HAND";// 手柄
    public static final String MICE = "MICE";// 鼠标
}
