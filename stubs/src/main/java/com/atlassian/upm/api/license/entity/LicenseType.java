package com.atlassian.upm.api.license.entity;

/** Stand-in for the Atlassian plug-in licensing API (LicenseType): the kind of a plug-in licence. */
public enum LicenseType { COMMERCIAL, ACADEMIC, EVALUATION }
