/*
 * Stand-in for the analytics SDK's FastData configuration: where and how often the analytics
 * are sent, as the FastData service answers under "q".
 */
package com.npaw.core.consumers.nqs.fastdata;

import com.squareup.moshi.Json;

public class FastDataConfig {
    @Json(name = "h") public String host = "";
    @Json(name = "c") public String code = "";
    @Json(name = "pt") public int pingTime = 5;
    @Json(name = "b") public int beatTime = 30;
}
