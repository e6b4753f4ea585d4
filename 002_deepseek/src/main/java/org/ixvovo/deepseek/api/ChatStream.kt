package org.ixvovo.deepseek.api

import io.ktor.client.plugins.sse.SSEClientException
import io.ktor.client.plugins.sse.sse
import io.ktor.client.plugins.timeout
import io.ktor.client.request.accept
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import org.ixvovo.deepseek.client.DeepSeekClientBase
import org.ixvovo.deepseek.client.DeepSeekClientStream
import org.ixvovo.deepseek.errors.DeepSeekException
import org.ixvovo.deepseek.models.ChatCompletionChunk
import org.ixvovo.deepseek.models.ChatCompletionParams
import org.ixvovo.deepseek.models.ChatCompletionRequest
import org.ixvovo.deepseek.models.ChatMessage
import org.ixvovo.deepseek.models.ChatModel
import org.ixvovo.deepseek.models.UserMessage

/**
 * Generate a *streaming* chat completion (i.e. not regular) from an instance of [ChatCompletionRequest]
 */
public suspend fun DeepSeekClientBase.chatCompletionStream(
    request: ChatCompletionRequest
): Flow<ChatCompletionChunk> {
    // The flow is cold. No request is sent until it is collected, and each collection sends a new
    // request.
    return flow {
        try {
            client.sse(
                urlString = "chat/completions",
                request = {
                    method = HttpMethod.Post
                    accept(ContentType.Text.EventStream)
                    headers {
                        append(HttpHeaders.CacheControl, "no-cache")
                        append(HttpHeaders.Connection, "keep-alive")
                    }
                    setBody(request)
                    timeout {
                        // The label is needed because `this` inside the request block is the
                        // request builder, not the client that holds config.
                        requestTimeoutMillis = this@chatCompletionStream.config.chatCompletionTimeout
                    }
                },
                block = {
                    // Forward each server-sent event as a decoded chunk; the stream ends with a "[DONE]" marker
                    incoming.collect { event ->
                        val data = event.data
                        // Events without data and the "[DONE]" sentinel are not JSON chunks.
                        // Passing either to the decoder would throw.
                        if (data != null && data != "[DONE]") {
                            // The default Json instance rejects unknown keys. A chunk field
                            // missing from ChatCompletionChunk makes decoding throw, which ends
                            // the flow.
                            emit(Json.decodeFromString(ChatCompletionChunk.serializer(), data))
                        }
                    }
                }
            )
        } catch (e: SSEClientException) {
            // Only a failure that carries a response becomes a DeepSeekException. When response is
            // null, nothing is rethrown and the flow completes after whatever was already emitted.
            e.response?.let { response ->
                throw DeepSeekException.from(
                    statusCode = response.status.value,
                    headers = response.headers
                )
            }
        }
    }
}

// =========================================
// Chat Completions via Builders
// =========================================

/**
 * Generate a streaming chat completion with a list of [messages]
 * and [params]
 */
public suspend fun DeepSeekClientStream.chat(
    params: ChatCompletionParams,
    messages: List<ChatMessage>
): Flow<ChatCompletionChunk> {
    // Only an explicit false is flipped. Null and true pass through as they are.
    val streamParams = when {
        params.stream == false -> params.copy(stream = true)
        else -> params
    }
    return chatCompletionStream(streamParams.createRequest(messages))
}

/**
 * Generate a streaming chat completion from a list of [messages].
 *
 * Note that the pre-configured [params] is used and must be of type [ChatCompletionParams] to be used as streaming parameters
 * otherwise:
 * - If the pre-configured [params] is not a [ChatCompletionParams], a new [ChatCompletionParams] will be created with default parameters
 * - If no [params] is provided, a [ChatCompletionParams] will be created with default parameters
 */
public suspend fun DeepSeekClientStream.chat(
    messages: List<ChatMessage>
): Flow<ChatCompletionChunk> {
    // The fallback sets stream = true itself. A configured ChatCompletionParams is used as is, and
    // its stream flag is adjusted in chat(params, messages).
    val params = when {
        config.params is ChatCompletionParams -> config.params as ChatCompletionParams
        else -> ChatCompletionParams(model = ChatModel.DEEPSEEK_CHAT, stream = true)
    }
    return chat(params, messages)
}

/**
 * Generate a streaming chat completion from a single [message]
 * and pre-configured parameters
 */
public suspend fun DeepSeekClientStream.chat(
    message: String
): Flow<ChatCompletionChunk> {
    return chat(listOf(UserMessage(message)))
}

/**
 * Generate a streaming chat completion from a list of [messages] specified in a
 * [ChatCompletionRequest.MessageBuilder] block
 * and [params]
 */
public suspend fun DeepSeekClientStream.chat(
    params: ChatCompletionParams,
    blockMessage: ChatCompletionRequest.MessageBuilder.() -> Unit,
): Flow<ChatCompletionChunk> {
    val messageOptions = ChatCompletionRequest.MessageBuilder()
        .apply(blockMessage)

    return chat(
        params = params,
        messages = messageOptions.build()
    )
}

/**
 * Generate a streaming chat completion from a list of [messages] specified in a
 * [ChatCompletionRequest.MessageBuilder] block
 * and pre-configured parameters
 */
public suspend fun DeepSeekClientStream.chat(
    blockMessage: ChatCompletionRequest.MessageBuilder.() -> Unit,
): Flow<ChatCompletionChunk> {
    return chat(
        messages = ChatCompletionRequest.MessageBuilder()
            .apply(blockMessage)
            .build()
    )
}

/**
 * Generate a streaming chat completion from a [ChatCompletionRequest.StreamBuilder] block
 */
public suspend fun DeepSeekClientStream.chatCompletion(
    block: ChatCompletionRequest.StreamBuilder.() -> Unit
): Flow<ChatCompletionChunk> {
    // The built request goes straight to the SSE call. Nothing here adjusts its stream flag.
    return chatCompletionStream(
        request = ChatCompletionRequest.StreamBuilder()
            .apply(block)
            .build()
    )
}
