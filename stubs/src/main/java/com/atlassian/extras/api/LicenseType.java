package com.atlassian.extras.api;

/** Stand-in for the Atlassian licence API (LicenseType): the kind of a product licence. */
public enum LicenseType { COMMERCIAL, ACADEMIC, EVALUATION }
