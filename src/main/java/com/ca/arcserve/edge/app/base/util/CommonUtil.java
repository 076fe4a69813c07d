/*
 * Builds the path of an application's configuration folder from the install folder named by a
 * system property.
 */
package com.ca.arcserve.edge.app.base.util;

import com.ca.arcserve.edge.app.base.webservice.contract.common.EdgeApplicationType;

import java.io.File;
import java.nio.file.Paths;

public class CommonUtil {
	/** Names the install folder; the working directory when it is not set. */
	public static final String INSTALL_FOLDER_PROPERTY = "edge.install.folder";

	/**
	 * Returns "<install folder>/<application>/Configuration/", ending with the separator, so a file
	 * name can be appended directly.
	 */
	public static String getConfigurationFolder(EdgeApplicationType type) {
		// With the property set to "/opt/x" and CentralManagement, this gives
		// "/opt/x/CentralManagement/Configuration/"; when the property is unset, the empty base
		// resolves against the working directory.
		return Paths.get(System.getProperty(INSTALL_FOLDER_PROPERTY, ""), type.name(), "Configuration").toAbsolutePath() + File.separator;
	}
}
