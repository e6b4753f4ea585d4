package org.ixvovo.deepseek.models

import kotlinx.serialization.Serializable

/**
 * The answer to a regular chat completion request.
 *
 * @property id Unique identifier of the completion
 * @property choices The generated answers
 * @property created Unix time (seconds) of creation
 * @property model The model that answered
 * @property usage Token usage of the request
 */
@Serializable
public data class ChatCompletion(
    val id: String,
    val choices: List<Choice>,
    val created: Long,
    val model: String,
    val usage: Usage? = null,
) {
    /**
     * @property index Position of the choice in the list
     * @property message The assistant's message
     * @property finishReason Why generation stopped: "stop", "length", "tool_calls", ...
     */
    @Serializable
    public data class Choice(
        val index: Int,
        val message: AssistantMessage,
        val finishReason: String? = null,
    )
}
