/*
 * Hour range read from two strings; a bound whose text is null or not an integer is printed and
 * left at 0, and with no equals or hashCode each instance is its own map key.
 */
package com.drameria.ad.model.entity;

public class HTime {
	private int startHour;
	private int endHour;
	public HTime(String startHour,String endHour){
		try {
			this.startHour=Integer.parseInt(startHour.trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.endHour=Integer.parseInt(endHour.trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * @return the startHour
	 */
	public int getStartHour() {
		return startHour;
	}
	/**
	 * @return the endHour
	 */
	public int getEndHour() {
		return endHour;
	}
}
