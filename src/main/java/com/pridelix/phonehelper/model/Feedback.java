/*
 * One message in the feedback conversation, either a user entry or a server reply, with a
 * timestamp in seconds that it can format and compare.
 */
package com.pridelix.phonehelper.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 反馈记录
 */
public class Feedback {
	/**
	 * 86400 seconds, the same unit as timestamp.
	 */
	private static final long ONE_DAY = 24 * 60 * 60;

	private long id;
	/** 0 用户反馈, 1 服务器回复 */
	private int role;
	private String content;
	/** 时间戳,单位秒 */
	private long timestamp;
	/** 0 发送成功, 1 发送失败, 2 发送中 */
	private int status;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 与另一条记录的时间相差是否超过一天
	 */
	public boolean isMoreThanOneDay(long otherTimestamp) {
		return timestamp - otherTimestamp > ONE_DAY;
	}

	public String getFormateDate() {
		// Multiplying seconds by 1000 gives the milliseconds Date needs; a new formatter in the
		// default locale is made on each call.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timestamp * 1000));
	}
}
