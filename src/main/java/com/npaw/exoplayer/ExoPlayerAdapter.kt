/*
 * Passes ExoPlayer playback errors to handlePlayerError as message, code and name strings, after
 * the base adapter has handled the error.
 */
package com.npaw.exoplayer

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException

open class ExoPlayerAdapter(context: Context, player: ExoPlayer) : CommonExoPlayerAdapter(context, player) {

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)

        // The message is the class name of the error's cause, or null when there is no cause.
        val message = error.cause?.javaClass?.name
        val code = error.errorCode.toString()
        val errorName = error.errorCodeName
        handlePlayerError(message, code, errorName, error)
    }

}
