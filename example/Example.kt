// The README's example: a regular answer with its usage, a streamed answer as it arrives, and an
// answer of the reasoner model after `configure`. Reads DEEPSEEK_API_KEY and DEEPSEEK_BASE_URL.
package example

import kotlinx.coroutines.runBlocking
import org.ixvovo.deepseek.api.chat
import org.ixvovo.deepseek.api.configure
import org.ixvovo.deepseek.client.DEFAULT_BASE_URL
import org.ixvovo.deepseek.client.DeepSeekClient
import org.ixvovo.deepseek.client.DeepSeekClientStream
import org.ixvovo.deepseek.models.ChatCompletionParams
import org.ixvovo.deepseek.models.ChatModel

/**
 * The API key is required, so a missing DEEPSEEK_API_KEY ends the program at once with an
 * IllegalStateException, while an unset DEEPSEEK_BASE_URL falls back to DEFAULT_BASE_URL.
 */
fun main() = runBlocking {
    val apiKey = System.getenv("DEEPSEEK_API_KEY") ?: error("Set DEEPSEEK_API_KEY")
    val baseUrl = System.getenv("DEEPSEEK_BASE_URL") ?: DEFAULT_BASE_URL

    // `use` closes the HTTP client when the block ends, and the reasoner client from `configure`
    // shares that HTTP client, so it works only inside this block.
    DeepSeekClient(apiKey, baseUrl).use { client ->
        val completion = client.chat("Hello from the Kotlin client")
        // `first()` throws if the answer has no choices.
        println("Regular: ${completion.choices.first().message.content}")
        println("Usage: ${completion.usage}")

        val reasoner = client.configure(ChatCompletionParams(model = ChatModel.DEEPSEEK_REASONER))
        val answer = reasoner.chat("Why is the sky blue?").choices.first().message
        // For the chat model this prints "null", because only the reasoner fills reasoningContent.
        println("Reasoning: ${answer.reasoningContent}")
        println("Reasoner: ${answer.content}")
    }

    DeepSeekClientStream(apiKey, baseUrl).use { client ->
        print("Streamed: ")
        client.chat("This answer arrives word by word").collect { chunk ->
            print(chunk.choices.firstOrNull()?.delta?.content.orEmpty())
        }
        println()
    }
}
