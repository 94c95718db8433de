/*
 * Parses a start and end hour from strings; a value that fails to parse leaves its hour at 0.
 */
package com.drameria.ad;

class HTime{
	int startHour;
	int endHour;

	public HTime(String start,String end){
		try{
			startHour = Integer.parseInt(start.trim());
		}catch (Exception e){
			e.printStackTrace();
		}
		try{
			endHour = Integer.parseInt(end.trim());
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
