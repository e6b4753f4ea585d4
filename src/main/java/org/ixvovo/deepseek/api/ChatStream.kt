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
 *  Sends a streaming chat completion request to the DeepSeek API and returns a `Flow` of chat completion chunks.
 *
 *  @param request The chat completion request to be sent.
 *  @return A `Flow` of `ChatCompletionChunk` objects representing the streaming chat completion responses.
 *  @see ChatCompletionChunk
 *  @see ChatCompletionRequest
 *  @see ChatCompletionRequest.StreamBuilder
 */
suspend fun DeepSeekClientBase.chatCompletionStream(
    request: ChatCompletionRequest,
): Flow<ChatCompletionChunk> =
    flow {
        // SSEClientException is caught here so HTTP error responses surface as DeepSeekException.
        // When the exception carries no response, such as a failed connection, it is thrown on.
        try {
            // The request only starts when the returned Flow is collected, because it runs inside
            // the flow builder. Each collection sends a new request.
            client.sse(
                "chat/completions",
                {
                    // The sse helper is given the POST method explicitly, because the chat
                    // endpoint receives the request as a JSON body.
                    method = HttpMethod.Post
                    // The accept header asks the server for a text/event-stream response, so
                    // chunks arrive as server-sent events rather than one JSON body.
                    accept(ContentType.Text.EventStream)
                    headers {
                        append(HttpHeaders.CacheControl, "no-cache")
                        append(HttpHeaders.Connection, "keep-alive")
                    }
                    // The body is serialized as it stands. The stream flag is not forced here, so
                    // callers of this function must set it themselves.
                    setBody(request)
                    timeout {
                        // This timeout is the whole-request limit, so it also bounds how long the
                        // entire stream may last, not just the wait for the first byte.
                        requestTimeoutMillis = config.chatCompletionTimeout
                    }
                },
            ) {
                // Events with null data are skipped. Data is trimmed before the sentinel
                // comparison, so surrounding whitespace does not stop a match.
                incoming.collect { event ->
                    event.data?.trim()?.let {
                        // "[DONE]" marks the end of the stream and is not JSON. Decoding it would
                        // throw, so it is filtered out.
                        if (it != "[DONE]") {
                            // A malformed chunk makes the decode throw, and that error is not
                            // caught here, so it ends the flow for the collector.
                            val chatChunk =
                                config.jsonConfig.decodeFromString<ChatCompletionChunk>(it)
                            emit(chatChunk)
                        }
                    }
                }
            }
        } catch (e: SSEClientException) {
            // Only the status and headers go into the exception. The body is passed as null, so
            // any error payload is not read.
            e.response?.let {
                throw DeepSeekException.from(it.status.value, it.headers, null)
            }
            throw e
        }
    }

/**
 *  Sends a streaming chat completion request to the DeepSeek API and returns a `Flow` of chat completion chunks.
 *  The request is built using the provided `ChatCompletionParams` and list of `ChatMessage` objects.
 *
 *  @param params The chat completion parameters to be used in the request.
 *  @param messages The list of chat messages to be included in the request's history.
 *  @return A `Flow` of `ChatCompletionChunk` objects representing the streaming chat completion responses.
 *  @see ChatCompletionChunk
 *  @see ChatCompletionRequest
 *  @see ChatCompletionParams
 */
suspend fun DeepSeekClientStream.chat(
    params: ChatCompletionParams,
    messages: List<ChatMessage>,
): Flow<ChatCompletionChunk> {
    // Streaming is forced on here. When the flag is already true, the params are reused as they
    // are; otherwise a copy with stream = true is used, so the caller's params are never changed.
    val request = (if (params.stream == true) params else params.copy(stream = true))
        .createRequest(messages)
    return chatCompletionStream(request)
}

/**
 *  Sends a streaming chat completion request to the DeepSeek API and returns a `Flow` of chat completion chunks.
 *  The request is built using the chat completion parameters used for the client and a list of `ChatMessage` objects.
 *
 *  @param messages The list of chat messages to be included in the request's history.
 *  @return A `Flow` of `ChatCompletionChunk` objects representing the streaming chat completion responses.
 *  @see ChatCompletionChunk
 *  @see ChatCompletionRequest
 *  @see ChatCompletionParams
 */
suspend fun DeepSeekClientStream.chat(messages: List<ChatMessage>): Flow<ChatCompletionChunk> =
    chat(
        (config.params as? ChatCompletionParams)
            ?: ChatCompletionParams(model = ChatModel.DEEPSEEK_CHAT, stream = true),
        messages,
    )

/**
 *  Sends a streaming chat completion request to the DeepSeek API and returns a `Flow` of chat completion chunks.
 *  The request is built using the chat completion parameters used for the client and the provided user message.
 *
 *  @param message The user message to be included in the request's history.
 *  @return A `Flow` of `ChatCompletionChunk` objects representing the streaming chat completion responses.
 *  @see ChatCompletionChunk
 *  @see ChatCompletionRequest
 *  @see ChatCompletionParams
 */
suspend fun DeepSeekClientStream.chat(message: String): Flow<ChatCompletionChunk> =
    chat(listOf(UserMessage(message)))

/**
 *  Sends a streaming chat completion request to the DeepSeek API and returns a `Flow` of chat completion chunks.
 *  The request is built using the provided `ChatCompletionParams` and messages defined through the
 *  `ChatCompletionRequest.MessageBuilder`.
 *
 *  @param params The chat completion parameters to be used in the request.
 *  @param blockMessage A lambda function for building chat messages using the `ChatCompletionRequest.MessageBuilder`.
 *  @return A `Flow` of `ChatCompletionChunk` objects representing the streaming chat completion responses.
 *  @see ChatCompletionChunk
 *  @see ChatCompletionRequest
 *  @see ChatCompletionParams
 *  @see ChatCompletionRequest.MessageBuilder
 */
suspend fun DeepSeekClientStream.chat(
    params: ChatCompletionParams,
    blockMessage: ChatCompletionRequest.MessageBuilder.() -> Unit,
): Flow<ChatCompletionChunk> = chat(params, ChatCompletionRequest.MessageBuilder().apply(blockMessage).build())

/**
 * Sends a streaming chat completion request to the DeepSeek API and returns a `Flow` of chat completion chunks.
 * The request is built using the chat completion parameters used for the client and messages are
 * defined through the `ChatCompletionRequest.MessageBuilder`.
 *
 * @param blockMessage A lambda function for building chat messages using the `ChatCompletionRequest.MessageBuilder`.
 * @return A `Flow` of `ChatCompletionChunk` objects representing the streaming chat completion responses.
 * @see ChatCompletionChunk
 * @see ChatCompletionRequest
 * @see ChatCompletionParams
 * @see ChatCompletionRequest.MessageBuilder
 */
suspend fun DeepSeekClientStream.chat(
    blockMessage: ChatCompletionRequest.MessageBuilder.() -> Unit,
): Flow<ChatCompletionChunk> = chat(ChatCompletionRequest.MessageBuilder().apply(blockMessage).build())

/**
 *  Sends a streaming chat completion request to the DeepSeek API and returns a `Flow` of chat completion chunks.
 *  The request is built using the `ChatCompletionRequest.StreamBuilder`.
 *  Attention: this function will override the client's chat completion parameters.
 *
 *  @param block A lambda function for building the chat completion request using the `ChatCompletionRequest.StreamBuilder`.
 *  @return A `Flow` of `ChatCompletionChunk` objects representing the streaming chat completion responses.
 *  @see ChatCompletionChunk
 *  @see ChatCompletionRequest
 *  @see ChatCompletionRequest.StreamBuilder
 */
suspend fun DeepSeekClientStream.chatCompletion(block: ChatCompletionRequest.StreamBuilder.() -> Unit): Flow<ChatCompletionChunk> {
    // Nothing here forces the stream flag, so the request depends on StreamBuilder to set
    // streaming. Client params are not consulted at all.
    val request = ChatCompletionRequest.StreamBuilder().apply(block).build()
    return chatCompletionStream(request)
}
