package com.atlassian.extras.api;

/** Stand-in for the Atlassian licence API (Product): the licensed products. */
public enum Product {
	/**
	 * Only Confluence here; the licence API's enum lists more products.
	 */
	CONFLUENCE("Confluence");

	private final String name;

	Product(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
