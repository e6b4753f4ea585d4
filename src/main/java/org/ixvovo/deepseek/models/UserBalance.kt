package org.ixvovo.deepseek.models

import kotlinx.serialization.Serializable

/**
 * Represents the user's balance information.
 *
 * @property isAvailable Whether the user's balance is available for use
 * @property balanceInfos List of detailed balance information
 */
@Serializable
public data class UserBalance(
    val isAvailable: Boolean,
    val balanceInfos: List<BalanceInfo>
)
