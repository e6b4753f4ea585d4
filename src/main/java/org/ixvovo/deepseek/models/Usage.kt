package org.ixvovo.deepseek.models

import kotlinx.serialization.Serializable

/**
 * Token usage statistics for an API request.
 *
 * @property completionTokens Number of tokens in the generated completion
 * @property promptTokens Number of tokens in the prompt
 * @property promptCacheHitTokens Number of tokens in the prompt that hit the context cache
 * @property promptCacheMissTokens Number of tokens in the prompt that missed the context cache
 * @property totalTokens Total number of tokens used (prompt + completion)
 * @property completionTokensDetails Detailed breakdown of completion token usage
 */
@Serializable
public data class Usage(
    val completionTokens: Int,
    val promptTokens: Int,
    val promptCacheHitTokens: Int? = null,
    val promptCacheMissTokens: Int? = null,
    val totalTokens: Int,
    val completionTokensDetails: CompletionTokenDetails? = null
)
