package org.ixvovo.deepseek.models

/**
 * Parameters of a chat completion request, apart from its messages.
 *
 * @property model The model that answers
 * @property frequencyPenalty Penalty for tokens by how often they already appear (-2.0 to 2.0)
 * @property maxTokens Maximum number of tokens to generate
 * @property presencePenalty Penalty for tokens that already appear (-2.0 to 2.0)
 * @property stop Sequences at which generation stops
 * @property stream Whether the answer is sent as server-sent events
 * @property temperature Sampling temperature (0 to 2)
 * @property topP Nucleus sampling probability mass
 * @property tools Tools the model may call
 * @property toolChoice How the model selects tools
 */
public data class ChatCompletionParams(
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
) : DeepSeekParams() {
    /**
     * Creates a request with these parameters and the given [messages].
     */
    public fun createRequest(messages: List<ChatMessage>): ChatCompletionRequest =
        ChatCompletionRequest(
            messages = messages,
            model = model,
            frequencyPenalty = frequencyPenalty,
            maxTokens = maxTokens,
            presencePenalty = presencePenalty,
            stop = stop,
            stream = stream,
            temperature = temperature,
            topP = topP,
            tools = tools,
            toolChoice = toolChoice,
        )
}
