package com.EvnoLin.SayTheSameThing;

import java.io.Serializable;

/**
 * A stamp from the catalog, one put on a guess, or a custom text stamp. Image stamps show an icon;
 * the others show their text in their colour and font.
 */
public class Stamp implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean isImageStamp;
	private int bananaCost;
	private int iconNumber;
	private String iconUrl;
	private String text;
	private String hexColor;
	private String fontName;

	/**
	 * A catalog stamp; it is an image stamp when it has an icon URL.
	 */
	public Stamp(int bananaCost, int displayOrder, int iconNumber, String iconUrl, int id,
			String text, String hexColor, String fontName) {
		this.bananaCost = bananaCost;
		this.iconNumber = iconNumber;
		this.iconUrl = iconUrl;
		this.text = text;
		this.hexColor = hexColor;
		this.fontName = fontName;
		isImageStamp = iconUrl != null;
	}

	/**
	 * A stamp put on a guess; icon number 0 means a text stamp.
	 */
	public Stamp(int position, int iconNumber, String text, String hexColor, String fontName) {
		this.iconNumber = iconNumber;
		this.text = text;
		this.hexColor = hexColor;
		this.fontName = fontName;
		isImageStamp = iconNumber > 0;
	}

	/**
	 * A custom text stamp.
	 */
	public Stamp(String text, int bananaCost) {
		this.text = text;
		this.bananaCost = bananaCost;
	}

	public int getBananaCost() {
		return bananaCost;
	}

	public int getIconNumber() {
		return iconNumber;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getText() {
		return text;
	}

	/**
	 * @return e.g. "#FF0000", or null
	 */
	public String getHexColor() {
		return hexColor;
	}

	/**
	 * @return the font's PostScript name, or null
	 */
	public String getFontName() {
		return fontName;
	}
}
