package org.ixvovo.deepseek.models

/**
 * Currency of a monetary amount.
 */
public enum class CurrencyType {
    CNY,
    USD,
}
