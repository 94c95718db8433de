/*
 * Pairs a name with a parsed weight and a priority; an unparsable weight stays 0.
 */
package com.drameria.ad;

class Ration implements Comparable<Ration>{
	public String name = "";
	public int weight = 0;
	public int priority = 0;
	public Ration(String name, String weight, int priority) {
		this.name = name;
		this.priority = priority;
		try{
			this.weight = Integer.parseInt(weight.trim());
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Orders by ascending priority only, so ties compare as 0 whatever the names or weights.
	 */
	@Override
	public int compareTo(Ration another) {
		int pri1 = this.priority;
		int pri2 = another.priority;
		if(pri1 < pri2) {
			return -1;
		}else if(pri1 > pri2) {
			return 1;
		}
		return 0;
	}
}
