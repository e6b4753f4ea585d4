/*
 * Holds a single serializable count of reasoning tokens.
 */
package org.ixvovo.deepseek.models

import kotlinx.serialization.Serializable

@Serializable
public data class CompletionTokenDetails(
    public val reasoningTokens: Int,
) {
    /**
     * Empty companion lets extensions be declared on the type itself.
     */
    public companion object
}
