/*
 * Carries one report's figures: a quiz total, four completion counts, four overall performance
 * values, and four PerformanceData groups that each split a performance into child, app, city and
 * school values. The constructors fix every value, and the getters only read them back.
 * PerformanceData also lets a caller pick one of its four values with a level string.
 */
package com.evvalor.playablo.data;

public class ReportDetail
{
    private int totalQuiz;
    private int childCompleted;
    private int appCompleted;
    private int cityCompleted;
    private int schoolCompleted;
    private PerformanceData performanceRecall;
    private PerformanceData performanceConcept;
    private PerformanceData performanceAnalysis;
    private PerformanceData performanceSynthesis;
    private int appPerformance;
    private int cityPerformance;
    private int schoolPerformance;
    private int childPerformance;

    /**
     * Takes all thirteen values by position, and most of them are ints, so swapping two adjacent
     * arguments still compiles. The four PerformanceData references are kept as passed, so one
     * group object can be shared by several reports.
     */
    public ReportDetail(int totalQuiz, int childCompleted, int appCompleted, int cityCompleted, int schoolCompleted, PerformanceData performanceRecall, PerformanceData performanceConcept, PerformanceData performanceAnalysis, PerformanceData performanceSynthesis, int appPerformance, int cityPerformance, int schoolPerformance, int childPerformance)
    {
        this.totalQuiz = totalQuiz;
        this.childCompleted = childCompleted;
        this.appCompleted = appCompleted;
        this.cityCompleted = cityCompleted;
        this.schoolCompleted = schoolCompleted;
        this.performanceRecall = performanceRecall;
        this.performanceConcept = performanceConcept;
        this.performanceAnalysis = performanceAnalysis;
        this.performanceSynthesis = performanceSynthesis;
        this.appPerformance = appPerformance;
        this.cityPerformance = cityPerformance;
        this.schoolPerformance = schoolPerformance;
        this.childPerformance = childPerformance;
    }

    public int getTotalQuiz()
    {
        return totalQuiz;
    }

    public int getChildCompleted()
    {
        return childCompleted;
    }

    public int getAppCompleted()
    {
        return appCompleted;
    }

    public int getCityCompleted()
    {
        return cityCompleted;
    }

    public int getSchoolCompleted()
    {
        return schoolCompleted;
    }

    public PerformanceData getPerformanceRecall()
    {
        return performanceRecall;
    }

    public PerformanceData getPerformanceConcept()
    {
        return performanceConcept;
    }

    public PerformanceData getPerformanceAnalysis()
    {
        return performanceAnalysis;
    }

    public PerformanceData getPerformanceSynthesis()
    {
        return performanceSynthesis;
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

    public int getChildPerformance()
    {
        return childPerformance;
    }

    /**
     * Groups the four performance values for one category of the report; like the outer class, it
     * has no setters.
     */
    public static class PerformanceData
    {
        private int childPerformance;
        private int appPerformance;
        private int cityPerformance;
        private int schoolPerformance;

        /**
         * Matches level case-insensitively against "child", "app" and "city" in that order, and
         * any other text, including "" or "School", falls through to the school value. For
         * example, "CITY" returns cityPerformance and "teacher" returns schoolPerformance. A null
         * level throws NullPointerException at the first comparison.
         */
        public int getPerformance(String level)
        {
            int val = 0;
            if(level.equalsIgnoreCase("child"))
                val = childPerformance;
            else if(level.equalsIgnoreCase("app"))
                val = appPerformance;
            else if(level.equalsIgnoreCase("city"))
                val = cityPerformance;
            else
                val = schoolPerformance;
            return val;
        }

        /**
         * The parameters here come in child, app, city, school order. The outer constructor lists
         * its ints as app, city, school, child, so each must be called in its own order.
         */
        public PerformanceData(int childPerformance, int appPerformance, int cityPerformance, int schoolPerformance)
        {
            this.childPerformance = childPerformance;
            this.appPerformance = appPerformance;
            this.cityPerformance = cityPerformance;
            this.schoolPerformance = schoolPerformance;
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
    }
}
