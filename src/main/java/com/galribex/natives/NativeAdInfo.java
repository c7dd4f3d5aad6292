package com.galribex.natives;

import com.galribex.util.obj.AdRation2;

/**
 * One native ad as the app receives it in AdViewNativeListener.onAdRecieved. The adapter that
 * fetched it fills the fields; origin is the network object that delivered it (for example the
 * SDK's own NativeAd), ration the network entry it came from.
 */
public class NativeAdInfo {
	/**
	 * This is a plain holder with no checks; every field stays null or 0 until the adapter sets
	 * it.
	 */
	private AdRation2 ration;
	/**
	 * Typed as Object, so readers cast it to the delivering network's own class.
	 */
	private Object origin;
	private String id;
	private String adLogoFlag;
	private String adIconFlag;
	private String title;
	private String description;
	private String imageUrl;
	/**
	 * A size of 0 is also the default when the adapter never sets it.
	 */
	private int imageWidth;
	private int imageHeight;
	private String iconUrl;
	private int iconWidth;
	private int iconHeight;

	public AdRation2 getRation() {
		return ration;
	}

	public void setRation(AdRation2 ration) {
		this.ration = ration;
	}

	public Object getOrigin() {
		return origin;
	}

	public void setOrigin(Object origin) {
		this.origin = origin;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAdLogoFlag() {
		return adLogoFlag;
	}

	public void setAdLogoFlag(String adLogoFlag) {
		this.adLogoFlag = adLogoFlag;
	}

	public String getAdIconFlag() {
		return adIconFlag;
	}

	public void setAdIconFlag(String adIconFlag) {
		this.adIconFlag = adIconFlag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getIconWidth() {
		return iconWidth;
	}

	public void setIconWidth(int iconWidth) {
		this.iconWidth = iconWidth;
	}

	public int getIconHeight() {
		return iconHeight;
	}

	public void setIconHeight(int iconHeight) {
		this.iconHeight = iconHeight;
	}
}
