package org.ixvovo.deepseek.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A message with the `assistant` role: the model's answer, or a part of it in a stream's delta.
 *
 * @property reasoningContent The reasoning that led to the answer ([ChatModel.DEEPSEEK_REASONER] only)
 * @property toolCalls The tools the model calls
 */
@Serializable
@SerialName("assistant")
public data class AssistantMessage(
    override val content: String? = null,
    val reasoningContent: String? = null,
    val toolCalls: List<ToolCall>? = null,
) : ChatMessage
