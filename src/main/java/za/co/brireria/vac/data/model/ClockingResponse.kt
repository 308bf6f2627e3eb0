/*
 * Carries a clocking outcome as a success flag, modules text and error message.
 */
package za.co.brireria.vac.data.model

data class ClockingResponse(val success: Boolean,
                            val modules: String,
                            val error_msg: String)
