package org.ixvovo.deepseek.models

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

/**
 * The request's `tool_choice`; see [ChatCompletionToolChoice]. Each value is written with the
 * serializer of its own type, with no type field.
 */
@Serializable(with = ToolChoiceSerializer::class)
public interface ToolChoice

internal object ToolChoiceSerializer : JsonContentPolymorphicSerializer<ToolChoice>(ToolChoice::class) {
    /**
     * Every tool_choice element is decoded as ChatCompletionToolChoice, whatever its content.
     */
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<ToolChoice> =
        ChatCompletionToolChoice.serializer()
}
