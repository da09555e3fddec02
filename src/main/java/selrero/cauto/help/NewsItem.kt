/*
 * Holds one news list entry: id, text fields, view count and category name.
 */
package selrero.cauto.help

data class NewsItem(
    val id: Long,
    val title: String,
    val slug: String,
    val description: String,
    val image: String,
    val views: Long,
    val createdAt: String,
    val categoryName: String,
)
