/*
 * Holds one question's text together with its ordered list of possible responses.
 */
package za.co.brireria.vac.data

data class QuestionItem(
    val questionText: String,
    val responses: List<ResponseItem>
)
