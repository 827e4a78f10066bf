/*
 * Question types with numeric ids and text names.
 */
package com.evvalor.playablo.data;

public enum EnumQuestionType {
	MCQ(1, "mcq"), MMCQ(2, "mmcq"), ORDER(3, "order"), 
    MATCH(4, "MATCH"), SORT(5, "SORT");
	private String name;
	private int id;
	private EnumQuestionType(int id, String name){
		this.name=name;
		this.id=id;
	}
	public String getName() {
		return name;
	}
	public int getId() {
		return id;
	}
	
	/**
	 * Ignores case, so "match" finds MATCH; an unknown type returns null instead of a default.
	 */
	public static EnumQuestionType getQuestionType(String type){
		for(EnumQuestionType questionType:EnumQuestionType.values()){
			if(questionType.name.equalsIgnoreCase(type))return questionType;
		}
		return null;
	}
	
}
