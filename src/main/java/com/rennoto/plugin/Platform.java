/*
 * Names the two store targets; toString gives each one's lowercase text.
 */
package com.rennoto.plugin;

public enum Platform {
	ANDROID ("android"),
	AMAZON ("amazon");
	private final String text;

	private Platform(final String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
