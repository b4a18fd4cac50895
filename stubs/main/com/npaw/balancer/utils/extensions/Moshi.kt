/* Stand-in for the CDN balancer's shared Moshi instance. */
package com.npaw.balancer.utils.extensions

import com.squareup.moshi.Moshi

val MOSHI: Moshi = Moshi.Builder().build()
