/*
 * Compile-time string constants, grouping action names under WSActionType.
 */
package com.npaw.p2p.utils

object Constants {

    object WSActionType {
        const val JOIN = "join"
        const val OFFER = "offer"
        const val ANSWER = "answer"
        const val CANDIDATES = "candidates"
    }

}
