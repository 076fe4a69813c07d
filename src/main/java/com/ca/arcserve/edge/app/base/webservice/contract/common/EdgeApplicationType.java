/*
 * Each constant's name becomes a folder name under the install folder.
 */
package com.ca.arcserve.edge.app.base.webservice.contract.common;

public enum EdgeApplicationType {
	CentralManagement
}
