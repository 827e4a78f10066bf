/*
 * Immutable record of one subject entry on a child's home screen, holding its display text, rank,
 * icon, quiz mode and the subject, topic, skill, level and category it points to. Every value is
 * set once by the constructor and read back through plain getters, since the class has no setters.
 * As a ChildHomeDataProxy, every instance reports the same display type, 2, whatever its fields
 * hold.
 */
package com.evvalor.playablo.adapter;

import com.evvalor.playablo.data.ChildHomeDataProxy;
import com.evvalor.playablo.data.CommonData;

public class ChildHomeSubjectData implements ChildHomeDataProxy {

    private String subjectName;
    private String subTitle;
    private int rank;
    private int subjectIcon;
    private CommonData.QuizModeType mode;
    private String fullDisplayString;
    private int subjectId;
    /**
     * The -1 initializers never survive construction, because the only constructor assigns topicId
     * and skillId from its arguments; these fields are -1 only when a caller passes -1.
     */
    private int topicId = -1;
    private int skillId = -1;
    private int levelNo;
    private int categoryId;
    private String categoryCode;


    private String topicName;
    private String skillName;
    /**
     * Kept apart from levelNo and set independently, so nothing here makes it at least or at most
     * levelNo.
     */
    private int maxUnlockedLevel;

    /**
     * Copies each argument into the field of the same name without any check, so null strings,
     * negative ids and any quiz mode are kept exactly as given.
     */
    public ChildHomeSubjectData(String subjectName,
                                String subTitle,
                                int rank,
                                int subjectIcon,
                                CommonData.QuizModeType mode,
                                String fullDisplayString,
                                int subjectId,
                                int topicId,
                                int skillId,
                                int levelNo,
                                int categoryId,
                                String categoryCode,
                                String topicName,
                                String skillName,
                                int maxUnlockedLevel) {
        this.subjectName = subjectName;
        this.subTitle = subTitle;
        this.rank = rank;
        this.subjectIcon = subjectIcon;
        this.mode = mode;
        this.fullDisplayString = fullDisplayString;
        this.subjectId = subjectId;
        this.topicId = topicId;
        this.skillId = skillId;
        this.levelNo = levelNo;
        this.categoryId = categoryId;
        this.categoryCode = categoryCode;
        this.topicName = topicName;
        this.skillName = skillName;
        this.maxUnlockedLevel = maxUnlockedLevel;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public int getRank() {
        return rank;
    }

    public int getSubjectIcon() {
        return subjectIcon;
    }

    public CommonData.QuizModeType getMode() {
        return mode;
    }

    public String getFullDisplayString() {
        return fullDisplayString;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getSkillId() {
        return skillId;
    }

    public int getLevelNo() {
        return levelNo;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getSkillName() {
        return skillName;
    }

    public int getMaxUnlockedLevel() {
        return maxUnlockedLevel;
    }

    /**
     * Returns the constant 2 and reads no field, so every ChildHomeSubjectData reports the same
     * display type through the ChildHomeDataProxy interface.
     */
    @Override
    public int getChildHomeScreenDisplayType() {
        return 2;
    }
}
