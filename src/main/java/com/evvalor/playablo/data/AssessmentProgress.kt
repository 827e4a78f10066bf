/*
 * Immutable record of one competency's progress: a percentage plus segment, mode and fluency
 * values.
 */
package com.evvalor.playablo.data

data class AssessmentProgress(
    val competencyId: Int,
    val percentage: Int,
    val segmentId: Int,
    val mode: Int,
    val fluency: Int
)
