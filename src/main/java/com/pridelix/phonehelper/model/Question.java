/*
 * A frequently asked question and its answer. clone makes a field-by-field copy, so the copy
 * shares the two immutable strings.
 */
package com.pridelix.phonehelper.model;

/**
 * 常见问题:问题与答案
 */
public class Question implements Cloneable {
	private String ask;
	private String answer;

	public String getAsk() {
		return ask;
	}

	public void setAsk(String ask) {
		this.ask = ask;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
