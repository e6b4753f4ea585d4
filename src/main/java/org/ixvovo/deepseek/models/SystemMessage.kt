package org.ixvovo.deepseek.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A message with the `system` role.
 */
@Serializable
@SerialName("system")
public data class SystemMessage(
    override val content: String,
) : ChatMessage
