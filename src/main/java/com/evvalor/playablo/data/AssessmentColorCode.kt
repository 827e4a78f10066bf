/*
 * Realm-persisted row that ties a LowerValue–UpperValue range to a color and type for one subject.
 */
package com.evvalor.playablo.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class AssessmentColorCode : RealmObject() {
    @PrimaryKey
    var ID = 0
    var LowerValue = 0
    var UpperValue = 0
    var subjectid = 0


    var Color: String
    var Type: String

    /**
     * Non-null String properties need starting values, so both begin empty.
     */
    init {
        Color = ""
        Type = ""
    }
}
