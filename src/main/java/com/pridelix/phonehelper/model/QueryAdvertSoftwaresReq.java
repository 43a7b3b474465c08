/*
 * Request bean carrying one advert site code string through a single getter and setter pair.
 */
package com.pridelix.phonehelper.model;

/**
 * 广告软件实体类
 *
 */
public class QueryAdvertSoftwaresReq {

    /**
     * 广告位编码
     */
    private String advertSiteCode;

    public String getAdvertSiteCode() {
        return this.advertSiteCode;
    }

    public void setAdvertSiteCode(String advertSiteCode) {
        this.advertSiteCode = advertSiteCode;
    }
}
