package org.ixvovo.deepseek.models

import kotlinx.serialization.Serializable

/**
 * The balance of one currency.
 *
 * @property currency The currency of the amounts
 * @property totalBalance The total balance, granted and topped-up
 * @property grantedBalance The granted balance
 * @property toppedUpBalance The topped-up balance
 */
@Serializable
public data class BalanceInfo(
    val currency: CurrencyType,
    val totalBalance: String,
    val grantedBalance: String,
    val toppedUpBalance: String,
)
