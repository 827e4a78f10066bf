/*
 * Tags home screen items with one of the four display-type codes below.
 */
package com.evvalor.playablo.data;

public interface ChildHomeDataProxy {
	
	public int getChildHomeScreenDisplayType();
	
	int TIME_TRIAL = 0;
	int PRACTICE = 1;
	int LAST_PLAYED = 2;
	int LEADER_BOARD = 3;
}
