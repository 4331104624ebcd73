package unnamed

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

// The short names StopwatchCoroutine uses for kotlinx-serialization's JSON encoding and decoding of the laps;
// each hands the real work on to kotlinx.serialization.json.Json.

object ra0 {
    @JvmField
    val d: Json = Json
}

val Json.a: JsonConfiguration get() = configuration

object th {
    @JvmStatic
    fun <T> e0(items: Iterable<T>): List<T> = items.toList()
}

/** The list serializer; [b] is its descriptor. */
class ha<T>(element: KSerializer<T>) : KSerializer<List<T>> by ListSerializer(element) {
    val b: SerialDescriptor get() = descriptor
}

/** The pool of char buffers the JSON writer borrows: [a] holds them, [b] counts their chars. */
class kg {
    @JvmField
    val a = ArrayDeque<CharArray>()

    @JvmField
    var b = 0

    fun release(buffer: CharArray) = synchronized(this) {
        if (b + buffer.size < MAX_CHARS) {
            b += buffer.size
            a.addLast(buffer)
        }
    }

    companion object {
        private const val MAX_CHARS = 16 * 1024

        @JvmField
        val c = kg()
    }
}

/** Writes JSON text into the char buffer [c]; [l] gives the buffer back to the pool. */
class dj(@JvmField val variant: Int) {
    @JvmField
    var c = CharArray(0)

    private var size = 0

    fun write(text: String) {
        if (size + text.length > c.size) c = c.copyOf(maxOf(c.size * 2, size + text.length))
        text.toCharArray(c, size)
        size += text.length
    }

    fun l() = kg.c.release(c)

    override fun toString() = String(c, 0, size)
}

enum class ao1 {
    OBJ;

    object l {
        fun b() = entries.size
    }
}

class vk(@JvmField val writer: dj)

/** The JSON encoder: [e] writes a value through the composer's writer. */
class va1(private val composer: vk, private val json: Json, mode: ao1, modeEncoders: Array<va1?>) {
    fun <T> e(serializer: SerializationStrategy<T>, value: T) = composer.writer.write(json.encodeToString(serializer, value))
}

/**
 * The JSON reader in its two roles: built from a text it is the lexer ([g] the text, [b] the position, [e]
 * the next token, 10 at the end); built from a lexer it is the decoder whose [m] reads a value from it.
 */
class y11 {
    @JvmField
    var g: Any? = null

    @JvmField
    var b = 0

    private var json: Json? = null
    private var lexer: y11? = null

    constructor(text: String, configuration: JsonConfiguration) {
        g = text
    }

    constructor(json: Json, mode: ao1, lexer: y11, descriptor: SerialDescriptor) {
        this.json = json
        this.lexer = lexer
    }

    /** Decodes the whole text; Json rejects anything after the value, so the lexer ends at its end. */
    fun <T> m(deserializer: DeserializationStrategy<T>): T {
        val lexer = lexer!!
        val text = lexer.g as String
        val value = json!!.decodeFromString(deserializer, text)
        lexer.b = text.length
        return value
    }

    fun e(): Int = if (b >= (g as String).length) 10 else 0

    companion object {
        @JvmStatic
        fun q(lexer: y11, message: String, position: Int, mask: Int): Nothing = throw SerializationException(message)
    }
}
