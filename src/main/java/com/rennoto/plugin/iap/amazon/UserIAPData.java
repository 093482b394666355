/*
 * Holds an Amazon user id and marketplace, fixed at construction; only the user id can be read.
 */
package com.rennoto.plugin.iap.amazon;

public class UserIAPData {
	private final String _amazonUserId;
	private final String _amazonMarketplace;

	public UserIAPData(final String amazonUserId, final String amazonMarketplace) {
		_amazonUserId = amazonUserId;
		_amazonMarketplace = amazonMarketplace;
	}

	public String getAmazonUserId() {
		return _amazonUserId;
	}
}
