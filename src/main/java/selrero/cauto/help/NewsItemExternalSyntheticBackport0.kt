/*
 * Declares an empty class with no members, state or behavior.
 */
package selrero.cauto.help

class `NewsItem$$ExternalSyntheticBackport0`
