/*
 * Envelope shared by server responses: a return code and message, plus content that is encrypted
 * when type is 1.
 */
package com.pridelix.phonehelper.model;

/**
 * 服务器返回的统一格式
 */
public class ReturnMessage {
	/** 1 成功, -100 token错误, -101 时间不一致(content为服务器时间) */
	private int returnCode;
	/**
	 * Text that goes with returnCode.
	 */
	private String returnMsg;
	private String content;
	/** 1 表示content经过AES加密 */
	private int type;

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturnMsg() {
		return returnMsg;
	}

	public void setReturnMsg(String returnMsg) {
		this.returnMsg = returnMsg;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
