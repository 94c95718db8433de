/*
 * Serializable value that pairs an ad name with a request time, both kept as strings; the
 * constructor sets them once and getters only read them.
 */
package com.drameria.ad.model.entity;

import java.io.Serializable;

public class NextAdSuccessItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String requestTime;
	private String adName;

	public NextAdSuccessItem(String adName, String requestTime) {
		this.requestTime = requestTime;
		this.adName = adName;
	}

	public String getRequestTime() {
		return requestTime;
	}

	public String getAdName() {
		return adName;
	}
}
