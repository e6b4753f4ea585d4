package org.ixvovo.deepseek

import com.sun.net.httpserver.HttpServer
import io.ktor.client.plugins.sse.SSEClientException
import java.net.ServerSocket
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.ixvovo.deepseek.api.chat
import org.ixvovo.deepseek.api.chatCompletion
import org.ixvovo.deepseek.api.configure
import org.ixvovo.deepseek.client.DeepSeekClient
import org.ixvovo.deepseek.client.DeepSeekClientStream
import org.ixvovo.deepseek.errors.DeepSeekException
import org.ixvovo.deepseek.models.AssistantMessage
import org.ixvovo.deepseek.models.ChatCompletionChunk
import org.ixvovo.deepseek.models.ChatCompletionParams
import org.ixvovo.deepseek.models.ChatCompletionToolChoice
import org.ixvovo.deepseek.models.ChatModel
import org.ixvovo.deepseek.models.Tool
import org.ixvovo.deepseek.models.ToolMessage
import org.ixvovo.deepseek.models.Usage
import org.ixvovo.deepseek.models.UserMessage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.startDeepSeekStub

class DeepSeekClientTest {
    companion object {
        private lateinit var stub: HttpServer
        private lateinit var baseUrl: String

        @JvmStatic
        @BeforeAll
        fun startStub() {
            stub = startDeepSeekStub()
            // The trailing "/" meets the clients' rule that a base URL should end with "/", so the
            // relative "chat/completions" resolves under it.
            baseUrl = "http://localhost:${stub.address.port}/"
        }

        @JvmStatic
        @AfterAll
        fun stopStub() = stub.stop(0)
    }

    /**
     * runBlocking finishes the block before `use` closes the client, even when the block throws.
     */
    private fun regular(apiKey: String = "test-key", block: suspend (DeepSeekClient) -> Unit) =
        DeepSeekClient(apiKey, baseUrl).use { runBlocking { block(it) } }

    private fun streaming(apiKey: String = "test-key", block: suspend (DeepSeekClientStream) -> Unit) =
        DeepSeekClientStream(apiKey, baseUrl).use { runBlocking { block(it) } }

    /**
     * Joins the delta parts of every choice of every chunk and treats missing parts as empty; for
     * example, "stream", " these", " words" give "stream these words".
     */
    private fun List<ChatCompletionChunk>.answer(part: (AssistantMessage) -> String? = { it.content }) =
        joinToString("") { chunk -> chunk.choices.joinToString("") { part(it.delta).orEmpty() } }

    @Test
    fun `regular chat returns the message, finish reason and usage`() = regular { client ->
        val completion = client.chat("hello there")
        assertEquals("hello there", completion.choices.single().message.content)
        assertEquals("stop", completion.choices.single().finishReason)
        // "hello there" is 2 words in and 2 words echoed, so the usage is 2 + 2 = 4.
        assertEquals(Usage(completionTokens = 2, promptTokens = 2, totalTokens = 4), completion.usage)

        // The echo takes the last user message, so the system message does not show up in the
        // answer.
        val built = client.chatCompletion { messages { system("be brief"); user("from the builder") } }
        assertEquals("from the builder", built.choices.single().message.content)

        // stream = true is turned off, and max tokens goes out with the request
        val cut = client.chat(ChatCompletionParams(ChatModel.DEEPSEEK_CHAT, maxTokens = 1, stream = true)) { user("one two") }
        // With maxTokens = 1, "one two" is cut to its first word, and the finish reason becomes
        // "length".
        assertEquals("one", cut.choices.single().message.content)
        assertEquals("length", cut.choices.single().finishReason)
    }

    @Test
    fun `streaming chat deltas add up to the answer`() = streaming { client ->
        val chunks = client.chat("stream these words").toList()
        assertEquals("stream these words", chunks.answer())
        assertEquals("stop", chunks.last().choices.single().finishReason)

        assertEquals("from the builder", client.chatCompletion { messages { user("from the builder") } }.toList().answer())
    }

    @Test
    fun `stream client streams even when the params say stream = false`() = streaming { client ->
        val params = ChatCompletionParams(ChatModel.DEEPSEEK_CHAT, stream = false)
        // Passing the messages as a list goes through the same forcing as chat(String).
        assertEquals("still streamed", client.chat(params, listOf(UserMessage("still streamed"))).toList().answer())
    }

    @Test
    fun `configure gives a client that shares the HTTP client and uses the new params`() = regular { client ->
        val configured = client.configure { ChatCompletionParams(ChatModel.DEEPSEEK_CHAT, maxTokens = 2) }
        // The HTTP client is the same object, so closing either client closes both.
        assertSame(client.client, configured.client)
        val completion = configured.chat("one two three")
        assertEquals("one two", completion.choices.single().message.content)
        assertEquals("length", completion.choices.single().finishReason)
        // The original client keeps its own params with no maxTokens, so it still returns all
        // three words.
        assertEquals("one two three", client.chat("one two three").choices.single().message.content)
    }

    @Test
    fun `regular API errors carry status, description and the decoded body`() {
        val unauthorized = assertThrows<DeepSeekException> { regular(apiKey = "") { it.chat("hi") } }
        assertEquals(401, unauthorized.statusCode)
        assertEquals("Unauthorized", unauthorized.description)
        assertEquals("Authentication Fails (no such user)", unauthorized.deepSeekError?.error?.message)

        val empty = assertThrows<DeepSeekException> { regular { it.chat(emptyList()) } }
        assertEquals(400, empty.statusCode)
        assertEquals("Empty input messages", empty.deepSeekError?.error?.message)
    }

    @Test
    fun `streaming fails on an API error and on a failed connection`() {
        // Streaming turns an API error into the same DeepSeekException as a regular call, not an
        // SSE error.
        val unauthorized = assertThrows<DeepSeekException> { streaming(apiKey = "") { it.chat("hi").toList() } }
        assertEquals(401, unauthorized.statusCode)
        assertEquals("Unauthorized", unauthorized.description)

        // ServerSocket(0) takes a free port and `use` releases it at once, so the client below
        // finds nothing listening there.
        val closedPort = ServerSocket(0).use { it.localPort }
        DeepSeekClientStream("test-key", "http://localhost:$closedPort/").use { client ->
            assertThrows<SSEClientException> { runBlocking { client.chat("hi").toList() } }
        }
    }

    @Test
    fun `function calling sends tools and returns tool calls`() = regular { client ->
        val properties = buildJsonObject { put("city", buildJsonObject { put("type", "string") }) }
        val weather = Tool(Tool.Function("get_weather", "The weather in a city", buildJsonObject { put("properties", properties) }))
        val params = ChatCompletionParams(ChatModel.DEEPSEEK_CHAT, tools = listOf(weather), toolChoice = ChatCompletionToolChoice.AUTO)
        val question = UserMessage("Paris")

        val call = client.chat(params, listOf(question)).choices.single()
        assertEquals("tool_calls", call.finishReason)
        val toolCall = call.message.toolCalls!!.single()
        assertEquals("get_weather", toolCall.function.name)
        assertEquals("""{"city":"Paris"}""", toolCall.function.arguments)

        val answer = client.chat(params, listOf(question, call.message, ToolMessage("Sunny", toolCall.id!!)))
        assertEquals("Sunny", answer.choices.single().message.content)

        val none = client.chat(params.copy(toolChoice = ChatCompletionToolChoice.NONE), listOf(question))
        assertNull(none.choices.single().message.toolCalls)
    }

    @Test
    fun `reasoner returns its reasoning and counts its tokens`() {
        val params = ChatCompletionParams(ChatModel.DEEPSEEK_REASONER)
        regular { client ->
            val completion = client.chat(params, listOf(UserMessage("why")))
            // "The user wrote: why" is 4 words, which is where reasoningTokens = 4 comes from.
            assertEquals("The user wrote: why", completion.choices.single().message.reasoningContent)
            assertEquals(4, completion.usage?.completionTokensDetails?.reasoningTokens)
        }
        streaming { client ->
            assertEquals("The user wrote: why", client.chat(params, listOf(UserMessage("why"))).toList().answer { it.reasoningContent })
        }
    }
}
