package com.atlassian.extras.api;

/** Stand-in for the Atlassian licence API (ProductLicense): a product's licence. */
public interface ProductLicense {

	Product getProduct();

	LicenseType getLicenseType();

	int getMaximumNumberOfUsers();
}
