package com.atlassian.upm.api.license;

/** Stand-in for the Atlassian plug-in licensing API (PluginLicenseManager), which the host hands in. It grants nothing. */
public interface PluginLicenseManager {
}
