/*
 * Plain bean holding two string settings, a log report URL and a log report cycle; the cycle is
 * kept as a String, not a number.
 */
package com.pridelix.phonehelper.model;

/**
 * 配置信息实体类
 *
 */
public class ConfigInfo {
    /**
     * 日志上传的url
     */
    private String log_report_url;
    /**
     * 日志上传的周期
     */
    private String log_report_cycle;

    public String getLog_report_cycle() {
        return this.log_report_cycle;
    }

    public void setLog_report_cycle(String log_report_cycle) {
        this.log_report_cycle = log_report_cycle;
    }

    public String getLog_report_url() {
        return this.log_report_url;
    }

    public void setLog_report_url(String log_report_url) {
        this.log_report_url = log_report_url;
    }

    /**
     * Prints both fields without quotes, so a null field prints as null; for example url a and
     * cycle 5 give {log_report_url:a,log_report_cycle:5}.
     */
    public String toString() {
        return "{log_report_url:" + this.log_report_url + ",log_report_cycle:" + this.log_report_cycle + "}";
    }
}
