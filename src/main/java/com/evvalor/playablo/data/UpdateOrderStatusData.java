/*
 * Wraps a single childList string that the constructor sets once.
 */
package com.evvalor.playablo.data;

public class UpdateOrderStatusData
{
    String childList;

    public UpdateOrderStatusData(String childList)
    {
        this.childList = childList;
    }
}
