/*
 * Serializable record keeping a single request-time string exactly as passed in.
 */
package com.drameria.ad;

import java.io.Serializable;

class NextAdSuccessItem implements Serializable {
	private static final long serialVersionUID = 1L;
	 String requestTime;
	public NextAdSuccessItem(String requestTime) {
		super();
		this.requestTime = requestTime;
	}
}
