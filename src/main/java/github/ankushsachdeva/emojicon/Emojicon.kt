package github.ankushsachdeva.emojicon

/**
 * One emoji, as the text it inserts.
 */
class Emojicon(val emoji: String)
