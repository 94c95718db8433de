/*
 * Wraps a map of AdAppEntity so the whole task snapshot fits in one Serializable Intent extra.
 */
package com.drameria.ad;

import java.io.Serializable;
import java.util.Map;

public class WanghaoAdMyMapEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public Map<String, AdAppEntity> map;

	public WanghaoAdMyMapEntity(Map<String, AdAppEntity> map) {
		this.map = map;
	}
}
