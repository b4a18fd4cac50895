/*
 * Builds identifiers. Random ids are 24 hex characters taken from a UUID. Hashes are the first 32
 * hex characters of a SHA-256 digest. The info hash is keyed on the account code plus the video
 * id, or else the media URL's path.
 */
package com.npaw.p2p.utils

import android.net.Uri
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.UUID

object StringUtil {
    /**
     * A UUID without dashes has 32 hex characters; the first 24 are kept.
     */
    fun randomId() =
        UUID.randomUUID().toString().replace("-", "").substring(0, 24)

    fun generateHash(str: String): String? {
        if (str.isEmpty()) {
            return null
        }
        val shaStr = sha256(str)
        // The 64-character hex digest is cut to 32, which is the first 16 bytes; a failed digest
        // stays null.
        return shaStr?.substring(0, 32)
    }

    fun generateInfoHash(accountCode: String, mediaUrl: String, videoID: String? = null): String? {
        // A non-empty video id takes precedence; for example, account "a" with video "v" hashes
        // "av". With no video id and an empty URL, the result is null.
        return if (!videoID.isNullOrEmpty()) {
            generateHash(accountCode + videoID)
        } else if (mediaUrl.isNotEmpty()) {
            // Only the path is hashed, so the host and query do not change the result.
            generateHash(accountCode + getUrlPath(mediaUrl))
        } else {
            null
        }
    }

    private fun sha256(str: String) : String? {
        return try {
            val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
            val hash: ByteArray = digest.digest(str.toByteArray(Charset.defaultCharset()))
            val hexString = StringBuilder()
            for (i in hash.indices) {
                // Masking to 0..255 stops negative bytes from sign-extending. Single digits get a
                // leading 0, so each byte gives two characters.
                val hex: String = Integer.toHexString(0xff and hash[i].toInt())
                if (hex.length == 1) {
                    hexString.append('0')
                }
                hexString.append(hex)
            }
            hexString.toString()
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * The decoded path, empty for a URL without one.
     */
    fun getUrlPath(url: String): String =
        Uri.parse(url).path.orEmpty()
}
