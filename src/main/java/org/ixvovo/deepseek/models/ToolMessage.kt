package org.ixvovo.deepseek.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A message with the `tool` role: the result of a tool call.
 *
 * @property toolCallId The id of the [ToolCall] this answers
 */
@Serializable
@SerialName("tool")
public data class ToolMessage(
    override val content: String,
    val toolCallId: String,
) : ChatMessage
