package org.ixvovo.deepseek.api

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import org.ixvovo.deepseek.client.DeepSeekClient
import org.ixvovo.deepseek.client.DeepSeekClientBase
import org.ixvovo.deepseek.models.ChatCompletion
import org.ixvovo.deepseek.models.ChatCompletionParams
import org.ixvovo.deepseek.models.ChatCompletionRequest
import org.ixvovo.deepseek.models.ChatMessage
import org.ixvovo.deepseek.models.ChatModel
import org.ixvovo.deepseek.models.UserMessage
import org.ixvovo.deepseek.utils.validateResponse

/**
 * Generate a *regular* chat completion (i.e. not streaming) from an instance of [ChatCompletionRequest]
 */
public suspend fun DeepSeekClientBase.chatCompletion(
    request: ChatCompletionRequest,
): ChatCompletion {
    // The relative path resolves against the client's base URL. The per-request timeout replaces
    // the client default for this call only.
    val response = client.post("chat/completions") {
        setBody(request)
        timeout {
            requestTimeoutMillis = config.chatCompletionTimeout
        }
    }

    // Runs before the body is read, so a response it rejects is never decoded as a ChatCompletion.
    validateResponse(response)
    return response.body<ChatCompletion>()
}

// =========================================
// Chat Completions via Builders
// =========================================

/**
 * Generate a regular chat completion from a list of [messages]
 * and [params]
 */
public suspend fun DeepSeekClient.chat(
    params: ChatCompletionParams,
    messages: List<ChatMessage>
): ChatCompletion {
    // Only an explicit true is rewritten, because this path decodes one JSON body and not an event
    // stream. Both null and false pass through unchanged.
    val streamlessParams = when {
        params.stream != true -> params
        else -> params.copy(stream = false)
    }
    return chatCompletion(streamlessParams.createRequest(messages))
}

/**
 * Generate a regular chat completion from a list of [messages].
 *
 * Note that the pre-configured [params] is used and must be of type [ChatCompletionParams]
 * other wise:
 * - If the pre-configured [params] is not a [ChatCompletionParams], a new [ChatCompletionParams] will be created with default parameters
 * - If no [params] is provided, a [ChatCompletionParams] will be created with default parameters
 */
public suspend fun DeepSeekClient.chat(
    messages: List<ChatMessage>
): ChatCompletion {
    // A configured value of any other type, or none at all, is replaced by defaults with
    // DEEPSEEK_CHAT. None of its other settings carry over.
    val params = when {
        config.params is ChatCompletionParams -> config.params
        else -> ChatCompletionParams(model = ChatModel.DEEPSEEK_CHAT)
    }
    return chat(params, messages)
}

/**
 * Generate a regular chat completion from a single [message]
 * and pre-configured parameters
 */
public suspend fun DeepSeekClient.chat(
    message: String
): ChatCompletion {
    return chat(listOf(UserMessage(message)))
}

/**
 * Generate a regular chat completion from a list of [messages] specified in a
 * [ChatCompletionRequest.MessageBuilder] block
 * and [params]
 */
public suspend fun DeepSeekClient.chat(
    params: ChatCompletionParams,
    blockMessage: ChatCompletionRequest.MessageBuilder.() -> Unit,
): ChatCompletion {
    val messageOptions = ChatCompletionRequest.MessageBuilder()
        .apply(blockMessage)

    return chat(
        params = params,
        messages = messageOptions.build()
    )
}

/**
 * Generate a regular chat completion from a list of [messages] specified in a
 * [ChatCompletionRequest.MessageBuilder] block
 * and pre-configured parameters
 */
public suspend fun DeepSeekClient.chat(
    blockMessage: ChatCompletionRequest.MessageBuilder.() -> Unit,
): ChatCompletion {
    return chat(
        messages = ChatCompletionRequest.MessageBuilder()
            .apply(blockMessage)
            .build()
    )
}

/**
 * Generate a regular chat completion from a [ChatCompletionRequest.Builder] block
 */
public suspend fun DeepSeekClient.chatCompletion(
    block: ChatCompletionRequest.Builder.() -> Unit
): ChatCompletion {
    // The built request goes out as is. Unlike chat(params, messages), nothing resets its stream
    // flag here.
    return chatCompletion(
        request = ChatCompletionRequest.Builder()
            .apply(block)
            .build()
    )
}
