package com.atlassian.upm.api.license.entity;

/** Stand-in for the Atlassian plug-in licensing API (LicenseError): why a plug-in licence is not valid. */
public enum LicenseError { EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH, EDITION_MISMATCH }
