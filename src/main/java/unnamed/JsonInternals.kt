package unnamed

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

// kotlinx-serialization's JSON writer and reader, whose own classes are internal, as StopwatchCoroutine spells
// out the laps' encoding and decoding; each hands the real work on to kotlinx.serialization.json.Json.

/** The pool of char buffers the JSON writer borrows: [arrays] holds them, [charsTotal] counts their chars. */
object CharArrayPool {
    private const val MAX_CHARS_IN_POOL = 16 * 1024

    @JvmField
    val arrays = ArrayDeque<CharArray>()

    @JvmField
    var charsTotal = 0

    fun release(array: CharArray) = synchronized(this) {
        if (charsTotal + array.size < MAX_CHARS_IN_POOL) {
            charsTotal += array.size
            arrays.addLast(array)
        }
    }
}

/** Writes JSON text into the char buffer [array]; [release] gives the buffer back to the pool. */
class JsonToStringWriter {
    @JvmField
    var array = CharArray(0)

    private var size = 0

    fun write(text: String) {
        if (size + text.length > array.size) array = array.copyOf(maxOf(array.size * 2, size + text.length))
        text.toCharArray(array, size)
        size += text.length
    }

    fun release() = CharArrayPool.release(array)

    override fun toString() = String(array, 0, size)
}

enum class WriteMode {
    OBJ
}

class JsonComposer(@JvmField val writer: JsonToStringWriter)

class StreamingJsonEncoder(private val composer: JsonComposer, private val json: Json, mode: WriteMode, modeReuseCache: Array<StreamingJsonEncoder?>) {
    fun <T> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T) = composer.writer.write(json.encodeToString(serializer, value))
}

/** The token [StringJsonLexer.consumeNextToken] gives at the end of the text. */
const val TC_EOF = 10

/** Reads a JSON text: [source], the [currentPosition] in it. */
class StringJsonLexer(@JvmField val source: String, configuration: JsonConfiguration) {
    @JvmField
    var currentPosition = 0

    fun consumeNextToken(): Int = if (currentPosition >= source.length) TC_EOF else 0

    companion object {
        /** fail in compiled form: [defaults] leaves the position and the hint at their defaults. */
        @JvmStatic
        fun fail(lexer: StringJsonLexer, message: String, position: Int, defaults: Int): Nothing = throw SerializationException(message)
    }
}

class StreamingJsonDecoder(private val json: Json, mode: WriteMode, private val lexer: StringJsonLexer, descriptor: SerialDescriptor) {
    /** Decodes the whole text; Json rejects anything after the value, so the lexer ends at its end. */
    fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T {
        val value = json.decodeFromString(deserializer, lexer.source)
        lexer.currentPosition = lexer.source.length
        return value
    }
}
