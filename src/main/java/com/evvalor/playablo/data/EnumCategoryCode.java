/*
 * Maps each content level to its short category code string.
 */
package com.evvalor.playablo.data;

public enum EnumCategoryCode {
	SUBJECT("SUB"), TOPICS("TOP"), SKILL("SKL");
	private String categoryCode;

	private EnumCategoryCode(String categoryCode){
		this.categoryCode=categoryCode;
	}

	public String getCategory(){
		return categoryCode;
	}
}
