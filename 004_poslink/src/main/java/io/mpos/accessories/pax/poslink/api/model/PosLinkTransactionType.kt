/*
 * Ten transaction kinds, with UNKNOWN declared first so its ordinal is 0.
 */
package io.mpos.accessories.pax.poslink.api.model

enum class PosLinkTransactionType {
    UNKNOWN,
    CHARGE,
    REFUND,
    PREAUTHORIZE,
    CREDIT,
    ACTIVATION,
    BALANCE_INQUIRY,
    CASHOUT,
    VERIFICATION,
    INCREMENTAL_AUTHORIZATION
}
