/*
 * Holds one skill's row in a subject report: the skill's identity and names, a quiz total,
 * performance values for child, app, city and school, the subject it belongs to, and three section
 * indices. Only the three indices have setters, so they can be repositioned after construction
 * while every other value stays as the constructor set it.
 */
package com.evvalor.playablo.data;

public class SubjectReportSkillData
{
    private int skillId;
    private String skillName;
    private String skillFunName;
    private int totalQuiz;
    private int childPerformance;
    private int appPerformance;
    private int cityPerformance;
    private int schoolPerformance;

    private String subjectName;
    private int subjectId;
    private int startSectionIndex;
    private int endSectionIndex;
    private int itemIndexInSection;

    /**
     * Each of the three index setters changes only its stored position. Nothing here checks that
     * startSectionIndex does not exceed endSectionIndex or that any index is non-negative.
     */
    public void setStartSectionIndex(int startSectionIndex)
    {
        this.startSectionIndex = startSectionIndex;
    }

    public void setEndSectionIndex(int endSectionIndex)
    {
        this.endSectionIndex = endSectionIndex;
    }

    public void setItemIndexInSection(int itemIndexInSection)
    {
        this.itemIndexInSection = itemIndexInSection;
    }

    /**
     * Takes thirteen values by position. The four performance ints come in child, app, city,
     * school order, and the last three ints are the start, end and item indices, so mixing up
     * adjacent ints compiles without error.
     */
    public SubjectReportSkillData(int skillId, String skillName, String skillFunName, int totalQuiz, int childPerformance, int appPerformance, int cityPerformance, int schoolPerformance, String subjectName, int subjectId, int startSectionIndex, int endSectionIndex, int itemIndexInSection)
    {
        this.skillId = skillId;
        this.skillName = skillName;
        this.skillFunName = skillFunName;
        this.totalQuiz = totalQuiz;
        this.childPerformance = childPerformance;
        this.appPerformance = appPerformance;
        this.cityPerformance = cityPerformance;
        this.schoolPerformance = schoolPerformance;
        this.subjectName = subjectName;
        this.subjectId = subjectId;
        this.startSectionIndex = startSectionIndex;
        this.endSectionIndex = endSectionIndex;
        this.itemIndexInSection = itemIndexInSection;
    }

    public int getSkillId()
    {
        return skillId;
    }

    public String getSkillName()
    {
        return skillName;
    }

    public String getSkillFunName()
    {
        return skillFunName;
    }

    public int getTotalQuiz()
    {
        return totalQuiz;
    }

    public int getChildPerformance()
    {
        return childPerformance;
    }

    public int getAppPerformance()
    {
        return appPerformance;
    }

    public int getCityPerformance()
    {
        return cityPerformance;
    }

    public int getSchoolPerformance()
    {
        return schoolPerformance;
    }

    public String getSubjectName()
    {
        return subjectName;
    }

    public int getSubjectId()
    {
        return subjectId;
    }

    public int getStartSectionIndex()
    {
        return startSectionIndex;
    }

    public int getEndSectionIndex()
    {
        return endSectionIndex;
    }

    public int getItemIndexInSection()
    {
        return itemIndexInSection;
    }
}
