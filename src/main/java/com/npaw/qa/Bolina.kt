package com.npaw.qa

import com.npaw.bolina.models.api.Bolina
import com.npaw.bolina.models.api.NativeConfig

/**
 * Builds a config whose endpoint domain is derived from the account code, e.g. "abc" gives
 * "abc.cloud.codavel.com".
 */
fun defaultConfig(accountCode: String) = NativeConfig(
    bolina = Bolina(endpoint = Bolina.Endpoint(domain = "$accountCode.cloud.codavel.com"))
)
