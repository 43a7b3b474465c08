package com.pridelix.phonehelper.model;

/**
 * 广告(首页轮播的一项)
 */
public class Advert {
}
