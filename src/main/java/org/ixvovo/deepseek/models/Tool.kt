package org.ixvovo.deepseek.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A tool the model may call.
 *
 * @property function The function the tool runs
 * @property type The type of the tool; only "function" is supported
 */
@Serializable
public data class Tool(
    val function: Function,
    val type: String = "function",
) {
    /**
     * @property name The function's name
     * @property description What the function does, so the model knows when to call it
     * @property parameters The function's parameters as a JSON Schema object
     */
    @Serializable
    public data class Function(
        val name: String,
        val description: String? = null,
        val parameters: JsonObject? = null,
    )
}
