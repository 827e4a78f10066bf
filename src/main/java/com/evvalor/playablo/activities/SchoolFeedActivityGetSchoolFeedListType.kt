package com.evvalor.playablo.activities

import com.evvalor.playablo.data.SchoolFeed
import com.google.gson.reflect.TypeToken

/** Gson type of the school feed response: a list of [SchoolFeed]. */
internal class SchoolFeedActivityGetSchoolFeedListType : TypeToken<List<SchoolFeed>>()
