/*
 * Models a response as exactly one of three kinds: plain text, an image URL or a media URL.
 */
package za.co.brireria.vac.data

/**
 * Being sealed, a `when` over a ResponseItem can cover all three subclasses without an else
 * branch.
 */
sealed class ResponseItem {
    data class TextResponse(val text: String) : ResponseItem()
    data class ImageResponse(val imageUrl: String) : ResponseItem()
    data class MediaResponse(val mediaUrl: String) : ResponseItem()
}
