package org.ixvovo.deepseek.models

import kotlinx.serialization.Serializable

/**
 * A call of a tool by the model; answer it with a [ToolMessage] carrying [id].
 *
 * @property id The call's id; in a stream only the first part of a call carries it
 * @property function The function called and its arguments
 * @property type The type of the tool; only "function" is supported
 * @property index Position of the call, in a stream's delta
 */
@Serializable
public data class ToolCall(
    val id: String? = null,
    val function: Function,
    val type: String = "function",
    val index: Int? = null,
) {
    /**
     * @property name The function's name
     * @property arguments The arguments as JSON text, as the model generated them
     */
    @Serializable
    public data class Function(
        val name: String? = null,
        val arguments: String = "",
    )
}
