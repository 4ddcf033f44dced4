// Stand-in helper, not outside code itself: the small built-in word table that the translation
// stand-ins (com.cylerex.tengine, com.hiservice.translate, com.zaz.translate.app) share in place of
// their network translation services. It translates word by word between en, fr, es and de.
package standin

import java.util.Locale

internal object WordTable {
    val languages = listOf("en", "fr", "es", "de")

    // One row per word, in the order of [languages].
    private val rows = listOf(
        "hello bonjour hola hallo", "world monde mundo welt", "good bon bueno gut",
        "morning matin mañana morgen", "thanks merci gracias danke", "yes oui sí ja",
        "no non no nein", "the le el der", "and et y und", "is est es ist",
        "i je yo ich", "you tu tú du", "we nous nosotros wir", "cat chat gato katze",
        "dog chien perro hund", "house maison casa haus", "water eau agua wasser",
        "book livre libro buch", "day jour día tag", "night nuit noche nacht",
        "friend ami amigo freund", "love amour amor liebe", "time temps tiempo zeit",
        "city ville ciudad stadt", "car voiture coche auto", "man homme hombre mann",
        "woman femme mujer frau", "child enfant niño kind", "school école escuela schule",
        "work travail trabajo arbeit", "bread pain pan brot", "milk lait leche milch",
        "red rouge rojo rot", "blue bleu azul blau", "green vert verde grün",
        "black noir negro schwarz", "white blanc blanco weiß", "big grand grande groß",
        "small petit pequeño klein", "new nouveau nuevo neu", "old vieux viejo alt",
        "open ouvrir abrir öffnen", "close fermer cerrar schließen", "text texte texto text",
        "screen écran pantalla bildschirm", "language langue idioma sprache",
        "translate traduire traducir übersetzen", "one un uno eins", "two deux dos zwei",
        "three trois tres drei",
    ).map { it.split(" ") }

    private val word = Regex("\\p{L}+")

    private fun column(tag: String?): Int =
        languages.indexOf(tag?.let { Locale.forLanguageTag(it).language } ?: "")

    /** Whether [tag] (a language tag such as "en" or "fr-CA") names a language of the table. */
    fun supports(tag: String?): Boolean = column(tag) >= 0

    /** The language of [languages] in which most words of [text] are found, or null for none. */
    fun detect(text: String): String? {
        val words = word.findAll(text.lowercase(Locale.ROOT)).map { it.value }.toList()
        val hits = languages.indices.map { col -> words.count { w -> rows.any { it[col] == w } } }
        return if (hits.max() > 0) languages[hits.indexOf(hits.max())] else null
    }

    /**
     * Replaces each word found in the table by its row's word in [to], keeping the capitals of the
     * first letter or the whole word; unknown words stay as they are. A [from] outside [languages]
     * (null, "", "auto") looks the word up in every column. An unsupported [to] gives "".
     */
    fun translate(text: String, from: String?, to: String): String {
        val target = column(to)
        if (target < 0) return ""
        val source = column(from)
        return word.replace(text) { m ->
            val lower = m.value.lowercase(Locale.ROOT)
            val row = rows.firstOrNull { if (source >= 0) it[source] == lower else lower in it }
                ?: return@replace m.value
            val out = row[target]
            when {
                m.value.length > 1 && m.value == m.value.uppercase(Locale.ROOT) -> out.uppercase(Locale.ROOT)
                m.value[0].isUpperCase() -> out.replaceFirstChar { it.titlecase(Locale.ROOT) }
                else -> out
            }
        }
    }
}
