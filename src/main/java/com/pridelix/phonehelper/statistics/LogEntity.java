/*
 * One stored log row, exposed through plain getters and setters.
 */
package com.pridelix.phonehelper.statistics;

/**
 * 日志实体类,对应数据库表log
 */
public class LogEntity {
	private int _id;
	private String title;
	/** 日志级别,见StatisticsReport.FATAL/ERR/WARN/INFO */
	private String level;
	private String tagCode;
	private String content;
	private String others;
	/** 创建时间戳,单位秒 */
	private String createTime;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getTagCode() {
		return tagCode;
	}

	public void setTagCode(String tagCode) {
		this.tagCode = tagCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getOthers() {
		return others;
	}

	public void setOthers(String others) {
		this.others = others;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	@Override
	public String toString() {
		// Prints every field without quotes, for debugging; the output is not valid JSON.
		return "{_id:" + _id + ",title:" + title + ",level:" + level + ",tagCode:" + tagCode + ",content:"
				+ content + ",others:" + others + ",createTime:" + createTime + "}";
	}
}
