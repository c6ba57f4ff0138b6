/*
 * Four transaction states, whose ordinals follow declaration order, so PENDING is 0.
 */
package io.mpos.accessories.pax.poslink.api.model

enum class PosLinkTransactionStatus {
    PENDING,
    APPROVED,
    DECLINED,
    OTHER
}
