package com.elledex.pos

import android.content.Context

/** The POS server address that the settings dialog saved, or http://localhost when none was. */
fun baseUrl(context: Context): String =
    context.getSharedPreferences("asypos_config", Context.MODE_PRIVATE).getString("base_url", null) ?: "http://localhost"

/** Trims surrounding spaces and trailing slashes, so "<server>/login.php" gets one slash. */
fun normalize(url: String): String = url.trim().trimEnd('/')
