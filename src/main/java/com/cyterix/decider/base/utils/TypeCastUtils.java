package com.cyterix.decider.base.utils;

public class TypeCastUtils {

	/**
	 * converts a view tag (Integer, other Number or numeric String) to int;
	 * returns -1 when it is none of these
	 */
	public static int objToInt(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		if (obj instanceof String) {
			try {
				return Integer.parseInt(((String) obj).trim());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
}
