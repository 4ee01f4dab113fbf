package com.atlassian.confluence.license;

import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.ProductLicense;

import java.util.Optional;

/** Stand-in for Confluence's LicenseService, which the host hands in: the product's licence, if there is one. */
public interface LicenseService {

	Optional<ProductLicense> retrieve(Product product);
}
