// Stand-in for the DeepSeek API, which no machine here can reach: a small HTTP server on localhost
// (the JDK's com.sun.net.httpserver) for the tests and the README's example. It answers
// POST /chat/completions from the request alone: it echoes the last user message, makes a
// reasoning text for the reasoner model, calls the first tool, answers with a tool's result, and
// streams word by word as server-sent events. It is not the real service.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json

private val completions = AtomicInteger()

/** Starts the stand-in on localhost; port 0 takes a free port (see `address.port`). */
fun startDeepSeekStub(port: Int = 0): HttpServer =
    HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/chat/completions") { exchange -> exchange.use { answer(it) } }
        start()
    }

fun main(args: Array<String>) {
    val server = startDeepSeekStub(args.firstOrNull()?.toInt() ?: 8080)
    println("DeepSeek stand-in listening on http://localhost:${server.address.port}/")
}

private fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun words(text: String?): List<String> = text.orEmpty().split(Regex("\\s+")).filter { it.isNotEmpty() }

private fun answer(exchange: HttpExchange) {
    // Any non-blank Bearer key is accepted here, while the real API also answers 401 for keys it
    // does not know.
    val key = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
    if (key.isBlank()) return exchange.sendError(401, "Authentication Fails (no such user)", "authentication_error")
    val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
    val messages = request["messages"]?.jsonArray.orEmpty().map { it.jsonObject }
    if (messages.isEmpty()) return exchange.sendError(400, "Empty input messages", "invalid_request_error")

    val model = request["model"].text() ?: "deepseek-chat"
    val last = messages.last()
    val userText = messages.lastOrNull { it["role"].text() == "user" }?.get("content").text()
    val tool = request["tools"]?.jsonArray?.firstOrNull()?.jsonObject?.get("function")?.jsonObject
    val calls = tool != null && last["role"].text() == "user" && request["tool_choice"].text() != "none"
    val reasoning = if (model == "deepseek-reasoner") words("The user wrote: $userText") else emptyList()
    var answerWords = words(if (last["role"].text() == "tool") last["content"].text() else userText)
    // Of the sampling fields only max_tokens is read here; stop, temperature, top_p and the
    // penalties are ignored, while the real API applies them.
    val maxTokens = request["max_tokens"]?.jsonPrimitive?.int
    var finishReason = if (calls) "tool_calls" else "stop"
    if (calls) {
        answerWords = emptyList()
    } else if (maxTokens != null && answerWords.size > maxTokens) {
        answerWords = answerWords.take(maxTokens)
        finishReason = "length"
    }
    val toolCall = if (!calls) null else buildJsonObject {
        put("index", 0)
        put("id", "call_${completions.incrementAndGet()}")
        put("type", "function")
        put("function", buildJsonObject {
            put("name", tool!!["name"].text())
            val properties = tool["parameters"]?.jsonObject?.get("properties")?.jsonObject.orEmpty()
            put("arguments", JsonObject(properties.mapValues { JsonPrimitive(userText) }).toString())
        })
    }
    // Tokens are counted as whitespace-separated words here, while the real API counts tokens of
    // its own tokenizer, so the usage numbers and max_tokens cuts differ from it.
    val promptTokens = messages.sumOf { words(it["content"].text()).size }
    val completionTokens = answerWords.size + reasoning.size
    val usage = buildJsonObject {
        put("prompt_tokens", promptTokens)
        put("completion_tokens", completionTokens)
        put("total_tokens", promptTokens + completionTokens)
        if (reasoning.isNotEmpty()) put("completion_tokens_details", buildJsonObject { put("reasoning_tokens", reasoning.size) })
    }
    val id = "chatcmpl-${completions.incrementAndGet()}"
    fun completion(kind: String, choice: JsonObject, usage: JsonElement = JsonNull) = buildJsonObject {
        put("id", id)
        put("object", kind)
        put("created", System.currentTimeMillis() / 1000)
        put("model", model)
        put("choices", JsonArray(listOf(choice)))
        put("usage", usage)
    }

    if (request["stream"]?.jsonPrimitive?.content != "true") {
        val message = buildJsonObject {
            put("role", "assistant")
            put("content", answerWords.joinToString(" "))
            if (reasoning.isNotEmpty()) put("reasoning_content", reasoning.joinToString(" "))
            if (toolCall != null) put("tool_calls", JsonArray(listOf(toolCall)))
        }
        val choice = buildJsonObject { put("index", 0); put("message", message); put("finish_reason", finishReason) }
        return exchange.send(200, "application/json", completion("chat.completion", choice, usage).toString())
    }
    exchange.responseHeaders.set("Content-Type", "text/event-stream")
    exchange.sendResponseHeaders(200, 0)
    fun event(data: String) = exchange.responseBody.run { write("data: $data\n\n".encodeToByteArray()); flush() }
    fun chunk(delta: JsonObject, finish: String? = null, usage: JsonElement = JsonNull) = event(
        completion("chat.completion.chunk", buildJsonObject {
            put("index", 0); put("delta", delta); put("finish_reason", finish)
        }, usage).toString(),
    )
    chunk(buildJsonObject { put("role", "assistant"); put("content", "") })
    reasoning.forEachIndexed { i, word -> chunk(buildJsonObject { put("reasoning_content", if (i == 0) word else " $word") }) }
    answerWords.forEachIndexed { i, word -> chunk(buildJsonObject { put("content", if (i == 0) word else " $word") }) }
    if (toolCall != null) chunk(buildJsonObject { put("tool_calls", JsonArray(listOf(toolCall))) })
    chunk(JsonObject(emptyMap()), finishReason, usage)
    event("[DONE]")
}

private fun HttpExchange.sendError(status: Int, message: String, type: String) = send(
    status,
    "application/json",
    buildJsonObject {
        put("error", buildJsonObject { put("message", message); put("type", type); put("param", null); put("code", type) })
    }.toString(),
)

private fun HttpExchange.send(status: Int, contentType: String, body: String) {
    val bytes = body.encodeToByteArray()
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}
