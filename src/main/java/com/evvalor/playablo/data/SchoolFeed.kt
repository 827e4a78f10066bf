/*
 * Holds one feed post as a mutable data class whose fields can be reassigned after construction.
 */
package com.evvalor.playablo.data

import java.util.ArrayList

data class SchoolFeed(
    var id: Int,
    var heading: String,
    var description: String,
    var personRoleType: String,
    var likedBySelf: Boolean,
    var feedImageUrls: ArrayList<String>,
    var likes: Int,
    var feedPostTime: Long,
    var isHeader: Boolean = false,
    var fullName: String,
    var subjectDisplayName: String
)
