package org.ixvovo.deepseek.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Polymorphic base type for all chat message roles.
 *
 * Serialized using a `role` discriminator field. Concrete types:
 * - [SystemMessage]
 * - [UserMessage]
 * - [AssistantMessage]
 * - [ToolMessage]
 */
@Serializable
@JsonClassDiscriminator("role")
public sealed interface ChatMessage {

    /**
     * The contents of the message; may be null.
     */
    public val content: String?
}
