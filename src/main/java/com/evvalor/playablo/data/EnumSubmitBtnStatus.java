/*
 * Submit button states, each tagged with a numeric status.
 */
package com.evvalor.playablo.data;

public enum EnumSubmitBtnStatus {
	SELECT_OPTION(1),SUBMIT(2),TAP_TO_CONTINUE(3),ARRANGE(4),SELECT_MULTIPLE_OPTIONS(5),MATCH_THE_FOLLOWING(6);
	private int status;
	private EnumSubmitBtnStatus(int status){
		this.status=status;
	}
}
