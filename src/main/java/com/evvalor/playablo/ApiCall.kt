/*
 * Builds the URLs of the server's app API as plain strings; nothing here sends a request. Each
 * function hands a path to url(), which prefixes the base from WebServiceUtils.getServerUrl() and
 * "/app/". The base is read again on every call, so a change to the playablo.server system
 * property affects URLs built after it. @JvmStatic lets Java callers use these functions as static
 * methods.
 */
package com.evvalor.playablo

import android.content.Context
import com.cyterix.playablo.webservice.WebServiceUtils

/** URLs of the token-based API, on the server that WebServiceUtils.getServerUrl() names. */
object ApiCall {
    private fun url(path: String) = WebServiceUtils.getServerUrl() + "/app/" + path

    @JvmStatic fun getTrigger(context: Context?) = url("otp/trigger")
    @JvmStatic fun validateOTP() = url("otp/validate")
    @JvmStatic fun userLogin(context: Context?) = url("user/login")
    @JvmStatic fun getProfile(context: Context?) = url("profile")
    @JvmStatic fun userExist(context: Context?) = url("user/exist")
    @JvmStatic fun registerUser(context: Context?) = url("user/register")
    @JvmStatic fun getCitySchool(context: Context?) = url("city-school")
    @JvmStatic fun updateChildDetail(context: Context?) = url("child/update")
    @JvmStatic fun checkUUIDExists(context: Context?) = url("student/uuid-exists")
    @JvmStatic fun getSubscription(context: Context?) = url("subscription")
    /**
     * Path values are inserted without escaping, and a null value becomes the text "null", as in
     * "school-code/null".
     */
    @JvmStatic fun getSchoolCode(context: Context?, schoolCode: String?) = url("school-code/$schoolCode")
    @JvmStatic fun sendDetails(context: Context?) = url("school-request")
    @JvmStatic fun getTimeTableSection(context: Context?, sectionId: String?) = url("timetable/section/$sectionId")
    @JvmStatic fun getTimeTableChild(context: Context?, uuid: String?) = url("timetable/student/$uuid")
    @JvmStatic fun assessmentProgress(context: Context?) = url("assessment-progress")
    @JvmStatic fun assessmentProgressColor(context: Context?) = url("assessment-progress/colors")
    @JvmStatic fun getFeedLike(feedId: String?) = url("learning/feeds/$feedId/like")
}
