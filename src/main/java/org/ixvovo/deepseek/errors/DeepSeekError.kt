package org.ixvovo.deepseek.errors

import kotlinx.serialization.Serializable

/**
 * The body of an API error response: `{"error": {"message", "type", "param", "code"}}`.
 *
 * @property error The details of the error.
 */
@Serializable
public data class DeepSeekError(
    val error: Detail,
) {
    /**
     * @property message What went wrong.
     * @property type The kind of error.
     * @property param The request parameter it concerns, if any.
     * @property code The error code, if any.
     */
    @Serializable
    public data class Detail(
        val message: String,
        val type: String? = null,
        val param: String? = null,
        val code: String? = null,
    )
}
