/*
 * String keys for three sort orders, each value matching its constant name.
 */
package com.pridelix.phonehelper.model;

public class OrderType {
    public static final String STAR = "STAR";
    public static final String UPLOADTIME = "UPLOADTIME";// 上传时间
    public static final String DOWNLOAD = "DOWNLOAD";// 下载个数

}
