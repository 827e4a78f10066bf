/*
 * Describes one skill: its identity and names, unlock level, subject, price, remaining days, a
 * video count and a segment. The constructor fixes most values, and segment and tip are the only
 * ones that can change afterwards.
 */
package com.evvalor.playablo.data;

public class SkillData
{
    private int skillId;
    private String skillName;
    private int unlockLevel;
    private String skillFunName;
    private CommonData.SUBJECTDATA subjectData;
    private int skillPrice;
    private int skillRemainingDays;
    private int VideoCount;
    private int segment;


    public SkillData(int skillId, String skillName, int unlockLevel, String skillFunName, CommonData.SUBJECTDATA subjectData, int skillPrice, int skillRemainingDays, int videoCount, int segment)
    {
        this.skillId = skillId;
        this.skillName = skillName;
        this.unlockLevel = unlockLevel;
        this.skillFunName = skillFunName;
        this.subjectData = subjectData;
        this.skillPrice = skillPrice;
        this.skillRemainingDays = skillRemainingDays;
        // The field is spelled with a capital V, so it differs from the parameter and needs no
        // this. prefix; getVideoCount reads it.
        VideoCount = videoCount;
        this.segment=segment;
    }

    public String getSkillFunName()
    {
        return skillFunName;
    }

    public int getSkillId()
    {
        return skillId;
    }

    public String getSkillName()
    {
        return skillName;
    }

    public int getUnlockLevel()
    {
        return unlockLevel;
    }

    public CommonData.SUBJECTDATA getSubjectData()
    {
        return subjectData;
    }

    public int getSkillPrice()
    {
        return skillPrice;
    }

    public int getSkillRemainingDays()
    {
        return skillRemainingDays;
    }

    public int getVideoCount()
    {
        return VideoCount;
    }

    public int getSegment() { return segment;}

    public void setSegment(int segment) { this.segment=segment;}

    /** The skill's tip for its Learning Vault (the server's "tip", "" if none). */
    private String tip = "";

    /**
     * Returns "" until setTip is called, because the field starts as "" rather than null. A call
     * to setTip(null) would make it return null.
     */
    public String getTip() { return tip; }

    public void setTip(String tip) { this.tip = tip; }

}
