package com.fenmeria.messaging;

/**
 * A smiley: its display name, drawable id and the text code it replaces, e.g. ":-)".
 */
public class Emoticon {
	String name;
	int img;
	String val;

	public Emoticon(String aName, int aImg, String aVal) {
		name = aName;
		img = aImg;
		val = aVal;
	}
	public String getName() {
		return name;
	}
	public int getImg() {
		return img;
	}
	public String getVal() {
		return val;
	}
}
