package org.ixvovo.deepseek.models

import kotlinx.serialization.Serializable

/**
 * One server-sent event of a streaming chat completion.
 *
 * @property id Identifier of the completion, the same in every chunk
 * @property choices The parts of the answers in this chunk
 * @property created Unix time (seconds) of creation
 * @property model The model that answers
 * @property usage Token usage, in the last chunk only
 */
@Serializable
public data class ChatCompletionChunk(
    val id: String,
    val choices: List<Choice>,
    val created: Long,
    val model: String,
    val usage: Usage? = null,
) {
    /**
     * @property index Position of the choice in the list
     * @property delta The part of the assistant's message that this chunk adds
     * @property finishReason Why generation stopped, in the last chunk of the choice
     */
    @Serializable
    public data class Choice(
        val index: Int,
        val delta: AssistantMessage,
        val finishReason: String? = null,
    )
}
