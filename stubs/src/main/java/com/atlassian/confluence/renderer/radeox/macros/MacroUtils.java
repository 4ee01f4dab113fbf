package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Confluence's MacroUtils: a fresh Velocity context for a macro. */
public class MacroUtils {

	/**
	 * Always empty here; Confluence's fills in its default Velocity objects.
	 */
	public static Map<String, Object> defaultVelocityContext() {
		return new HashMap<String, Object>();
	}
}
