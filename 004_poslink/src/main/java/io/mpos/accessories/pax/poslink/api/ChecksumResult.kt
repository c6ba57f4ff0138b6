/*
 * Checksum request outcome: the checksum, or an error code and message.
 */
package io.mpos.accessories.pax.poslink.api

sealed class ChecksumResult {
    data class Success(val checksum: String) : ChecksumResult()
    data class Failure(val errorCode: String, val errorMessage: String) : ChecksumResult()
}
