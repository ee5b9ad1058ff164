/*
 * Stand-in for the phone sign-in service, which can't be had here. It accepts a well-formed
 * mainland mobile number (11 digits starting with 1) and hands back a token made from it (the
 * SHA-256 of the number, in hex); any other input is refused with null.
 */
package signin

import java.security.MessageDigest

object SignInService {

    fun signIn(phone: String): String? {
        if (!Regex("1\\d{10}").matches(phone)) return null
        return MessageDigest.getInstance("SHA-256").digest(phone.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
