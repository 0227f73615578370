package com.ralrono.model.anzyz;

/**
 * A text whose topics the topic analysis service is asked for.
 */
public class AnzyzTopicRequest {

	private String text;
	private int count;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
