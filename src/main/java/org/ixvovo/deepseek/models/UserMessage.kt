package org.ixvovo.deepseek.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A message with the `user` role.
 */
@Serializable
@SerialName("user")
public data class UserMessage(
    override val content: String,
) : ChatMessage
