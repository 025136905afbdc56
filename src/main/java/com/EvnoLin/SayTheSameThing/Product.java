package com.EvnoLin.SayTheSameThing;

/**
 * A store product. Google Play products have a SKU and get their price from Play; internal ones
 * cost bananas.
 */
public class Product {

	private int id;
	private String sku;
	private String name;
	private String description;
	private int usdPrice;
	private int iconNumber;
	private boolean v4vc;
	private boolean internal;
	private int bananaPrice;
	private String price;

	public Product(int id, String sku, String name, String description, int usdPrice,
			int iconNumber, boolean v4vc, boolean internal, int bananaPrice) {
		this.id = id;
		this.sku = sku;
		this.name = name;
		this.description = description;
		this.usdPrice = usdPrice;
		this.iconNumber = iconNumber;
		this.v4vc = v4vc;
		this.internal = internal;
		this.bananaPrice = bananaPrice;
	}

	public int getId() {
		return id;
	}

	public String getSKU() {
		return sku;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the drawable store_product_icon_N for the icon number; store_product_icon_0 for an
	 *         unknown one
	 */
	public int getIcon() {
		switch (iconNumber) {
		case 1: return R.drawable.store_product_icon_1;
		case 2: return R.drawable.store_product_icon_2;
		case 3: return R.drawable.store_product_icon_3;
		case 4: return R.drawable.store_product_icon_4;
		case 5: return R.drawable.store_product_icon_5;
		case 100: return R.drawable.store_product_icon_100;
		default: return R.drawable.store_product_icon_0;
		}
	}

	public boolean isV4vc() {
		return v4vc;
	}

	public boolean isInternal() {
		return internal;
	}

	public int getBananaPrice() {
		return bananaPrice;
	}

	/**
	 * @return the localized Play price, or null until set
	 */
	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public String toString() {
		return "Product " + id + " " + name + " sku=" + sku + " usd=" + usdPrice;
	}
}
