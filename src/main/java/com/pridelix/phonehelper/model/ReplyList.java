/*
 * Wraps the server's list of Reply items, which can only be read through the getter.
 */
package com.pridelix.phonehelper.model;

import java.util.List;

/**
 * 服务器的反馈回复列表
 */
public class ReplyList {
	private List<Reply> replyList;

	public List<Reply> getReplyList() {
		return replyList;
	}
}
