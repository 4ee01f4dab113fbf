package com.atlassian.upm.api.license.entity;

import java.util.Optional;

/** Stand-in for the Atlassian plug-in licensing API (PluginLicense): a plug-in's licence and what is wrong with it. */
public interface PluginLicense {

	Optional<LicenseError> getError();

	String getPluginName();

	LicenseType getLicenseType();

	Optional<Integer> getMaximumNumberOfUsers();
}
