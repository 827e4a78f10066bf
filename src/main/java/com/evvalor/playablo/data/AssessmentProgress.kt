package com.evvalor.playablo.data

data class AssessmentProgress(
    val CompetencyId: Int,
    val Percentage: Int,
    val SegmentId: Int,
    val Mode: Int,
    val fluency: Int
)
