/*
 * Groups a topic's identity and names with the list of its skill rows and the subject they belong
 * to, for a subject report.
 */
package com.evvalor.playablo.data;

import java.util.ArrayList;

public class SubjectReportTopicData
{
    private int topicId;
    private String topicName;
    private String topicFunName;
    private ArrayList<SubjectReportSkillData> arrSkills;
    private String subjectName;
    private int subjectId;

    /**
     * Keeps the given arrSkills list itself rather than a copy, and getArrSkills returns that same
     * list. Changes made through either reference therefore show up in the other.
     */
    public SubjectReportTopicData(int topicId, String topicName, String topicFunName, ArrayList<SubjectReportSkillData> arrSkills, String subjectName, int subjectId)
    {
        this.topicId = topicId;
        this.topicName = topicName;
        this.topicFunName = topicFunName;
        this.arrSkills = arrSkills;
        this.subjectName = subjectName;
        this.subjectId = subjectId;
    }

    public int getTopicId()
    {
        return topicId;
    }

    public String getTopicName()
    {
        return topicName;
    }

    public String getTopicFunName()
    {
        return topicFunName;
    }

    public ArrayList<SubjectReportSkillData> getArrSkills()
    {
        return arrSkills;
    }

    public String getSubjectName()
    {
        return subjectName;
    }

    public int getSubjectId()
    {
        return subjectId;
    }
}
