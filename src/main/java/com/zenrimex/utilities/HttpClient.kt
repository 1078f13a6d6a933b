package com.zenrimex.utilities

import org.json.JSONObject

fun JSONObject.getNullableInt(name: String) = if (has(name) && !isNull(name)) getInt(name) else null
fun JSONObject.getNullableString(name: String) = if (has(name) && !isNull(name)) getString(name) else null
