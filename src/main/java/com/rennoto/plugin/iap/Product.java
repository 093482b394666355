package com.rennoto.plugin.iap;

/**
 * Value object passed to native code. The price is the store's formatted text, not a number, and
 * the Amazon client passes empty strings for fields it does not have.
 */
public class Product {
	/**
	 *  Constructor
     */
	public Product(final String id, final String price, final String currencyCode) {
		_id = id;
		_price = price;
		_currencyCode = currencyCode;
	}

	/**
	 * Get product id
	 *
	 * @return product id
     */
	public String getId() {
		return _id;
	}

	/**
	 * Retrieve the price of this in-app item.
	 *
	 * @return The price of this in-app item.
     */
	public String getPrice() {
		return _price;
	}

	/**
	 * Get three letter currency code for price, e.g "USD"
	 *
	 * @return Three letter currency code for price
     */
	public String getCurrencyCode() {
		return _currencyCode;
	}

	private String _id;
	private String _price;
	private String _currencyCode;
}
