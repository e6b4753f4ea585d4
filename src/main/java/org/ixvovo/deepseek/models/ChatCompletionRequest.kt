/*
 * Defines the JSON body of a chat completion and the builders that produce it. Builder holds each
 * field in a mutable property, and build() passes them through ChatCompletionParams.createRequest,
 * so the body is filled by the same mapping that configured params use. StreamBuilder then sets
 * stream to true on a copy. MessageBuilder collects role-typed messages in call order and returns
 * a snapshot, which Builder.messages appends to the messages it already holds.
 */
package org.ixvovo.deepseek.models

import kotlinx.serialization.Serializable

/**
 * The body of a chat completion request; the fields are those of [ChatCompletionParams].
 *
 * @property messages The conversation so far
 */
@Serializable
public data class ChatCompletionRequest(
    val messages: List<ChatMessage>,
    val model: ChatModel,
    val frequencyPenalty: Double? = null,
    val maxTokens: Int? = null,
    val presencePenalty: Double? = null,
    val stop: List<String>? = null,
    val stream: Boolean? = null,
    val temperature: Double? = null,
    val topP: Double? = null,
    val tools: List<Tool>? = null,
    val toolChoice: ToolChoice? = null,
) {
    /**
     * Builds a [ChatCompletionRequest]; `messages { ... }` adds messages.
     */
    public open class Builder {
        /**
         * A builder given only messages still yields a valid request for DEEPSEEK_CHAT.
         */
        public var model: ChatModel = ChatModel.DEEPSEEK_CHAT
        public var messages: List<ChatMessage> = emptyList()
        public var frequencyPenalty: Double? = null
        public var maxTokens: Int? = null
        public var presencePenalty: Double? = null
        public var stop: List<String>? = null
        public var stream: Boolean? = null
        public var temperature: Double? = null
        public var topP: Double? = null
        public var tools: List<Tool>? = null
        public var toolChoice: ToolChoice? = null

        /** Adds the messages built in [block]. */
        public fun messages(block: MessageBuilder.() -> Unit) {
            // Each call appends a new list, so two `messages { }` blocks keep all their messages
            // in call order.
            messages = messages + MessageBuilder().apply(block).build()
        }

        /**
         * The arguments are positional and must follow ChatCompletionParams' constructor order;
         * swapping frequencyPenalty and presencePenalty, both Double?, would still compile.
         */
        public open fun build(): ChatCompletionRequest =
            ChatCompletionParams(
                model, frequencyPenalty, maxTokens, presencePenalty, stop, stream, temperature, topP, tools, toolChoice,
            ).createRequest(messages)
    }

    /**
     * A [Builder] whose requests always stream.
     */
    public class StreamBuilder : Builder() {
        /**
         * The copy is made after build, so even a `stream = false` set on the builder comes out as
         * true.
         */
        override fun build(): ChatCompletionRequest = super.build().copy(stream = true)
    }

    /**
     * Builds a list of messages, one call a message.
     */
    public class MessageBuilder {
        private val messages = mutableListOf<ChatMessage>()

        public fun system(content: String) {
            messages += SystemMessage(content)
        }

        public fun user(content: String) {
            messages += UserMessage(content)
        }

        public fun assistant(content: String) {
            messages += AssistantMessage(content)
        }

        public fun tool(content: String, toolCallId: String) {
            messages += ToolMessage(content, toolCallId)
        }

        /**
         * toList copies the list, so later calls do not change a list that was already returned.
         */
        public fun build(): List<ChatMessage> = messages.toList()
    }
}
