package io.mpos.accessories.pax.poslink.api.model

enum class PosLinkEntryMode(private val code: String) {
    UNKNOWN("-1"),
    MANUAL("0"),
    SWIPE("1"),
    CONTACTLESS("2"),
    /**
     * Shares code "-1" with UNKNOWN, so lookup by code alone never returns it; only the
     * transaction path check in lookup produces it.
     */
    CONTACTLESS_MSR("-1"),
    SCANNER("3"),
    CHIP("4"),
    CHIP_FALLBACK("5"),
    FRONT_CAMERA("6"),
    REAR_CAMERA("7");

    companion object {

        /**
         * A "magic" lookup for special cases.
         *
         * For the contactless-msd case, the returned entryMode [CONTACTLESS] has to be replaced by [CONTACTLESS_MSR]
         */
        fun lookup(entryModeCode: String?, contactlessTransactionPathCode: String?): PosLinkEntryMode {

            // Null or unmatched codes give null here, which becomes UNKNOWN below; "-1" matches
            // UNKNOWN first by declaration order.
            var mode = entries.firstOrNull { it.code == entryModeCode }

            // A contactless read is reported as CONTACTLESS_MSR only when the path code marks it
            // as MSD.
            if (CONTACTLESS == mode && PosLinkTransactionPath.isMsd(contactlessTransactionPathCode)) {
                mode = CONTACTLESS_MSR
            }

            return mode ?: UNKNOWN
        }
    }
}
