/*
 * Holds a reply time as a long and a content string; both setters store the value and then log it
 * through WS_Log under the tag time.
 */
package com.pridelix.phonehelper.model;

import com.pridelix.phonehelper.utils.WS_Log;

public class Reply {
    /**
     * Defaults to 0 until setReplyTime is called.
     */
    private long replyTime;
    private String content;

    public long getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(long replyTime) {
        this.replyTime = replyTime;
        WS_Log.i("time", "server time:" + replyTime);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        WS_Log.i("time", "server time content:" + content);
    }
}
