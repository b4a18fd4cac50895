/* Stand-in for the analytics SDK's core: the host its services talk to. */
package com.npaw.core

class CoreAnalytics(val host: String)
