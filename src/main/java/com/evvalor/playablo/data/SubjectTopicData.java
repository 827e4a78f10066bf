/*
 * Describes one topic of a subject: its identity, name, unlock level, price, remaining days and
 * subject. The constructor fixes every value, and the getters only read them back.
 */
package com.evvalor.playablo.data;

public class SubjectTopicData
{
    private int topicId;
    private String topicName;
    /**
     * Keeps the topic's skills as one string exactly as passed; nothing here splits or parses it,
     * so callers must decode it themselves.
     */
    private String stringArrSkills;
    private int unlockLevel;
    private String funName;
    private int topicPrice;
    private int remainingDays;
    private CommonData.SUBJECTDATA subjectData;

    /**
     * Stores each value without checks, so a null name, skills string or subject is kept as it is.
     */
    public SubjectTopicData(int topicId, String topicName, String stringArrSkills, int unlockLevel, String funName, int topicPrice, int remainingDays, CommonData.SUBJECTDATA subjectData)
    {
        this.topicId = topicId;
        this.topicName = topicName;
        this.stringArrSkills = stringArrSkills;
        this.unlockLevel = unlockLevel;
        this.funName = funName;
        this.topicPrice = topicPrice;
        this.remainingDays = remainingDays;
        this.subjectData = subjectData;
    }

    public String getFunName()
    {
        return funName;
    }

    public int getTopicId()
    {
        return topicId;
    }

    public String getTopicName()
    {
        return topicName;
    }

    public String getStringArrSkills()
    {
        return stringArrSkills;
    }

    public int getUnlockLevel()
    {
        return unlockLevel;
    }

    public CommonData.SUBJECTDATA getSubjectData()
    {
        return subjectData;
    }

    public int getTopicPrice()
    {
        return topicPrice;
    }

    public int getRemainingDays()
    {
        return remainingDays;
    }



}
