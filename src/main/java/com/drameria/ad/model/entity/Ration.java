/*
 * Named weight entry whose natural order uses priority alone, lowest first, ignoring name and
 * weight; the weight arrives as text and is parsed after trimming.
 */
package com.drameria.ad.model.entity;

public class Ration implements Comparable<Ration> {
	public String name = "";
	public int weight = 0;
	public int priority = 0;

	public Ration(String name, String weight, int priority) {
		this.name = name;
		this.priority = priority;
		try {
			// A null or non-numeric weight such as "abc" throws, is logged by the catch, and
			// leaves weight at 0.
			this.weight = Integer.parseInt(weight.trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int compareTo(Ration ration) {
		int theirPriority = ration.priority;
		// ensures that lowest values are first in a sorted list
		return priority < theirPriority ? -1 : priority > theirPriority ? 1 : 0;
	}
}
