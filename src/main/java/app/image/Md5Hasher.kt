/*
 * Returns the MD5 digest of a string's UTF-8 bytes as lowercase hex text.
 */
package app.image

import java.security.MessageDigest

object Md5Hasher {
    fun hash(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        md.update(s.toByteArray(Charsets.UTF_8))
        val bytes = md.digest()
        // Can encode hash code like "c130ed87fa007fe79ea54c48bb15d9ec"
        val result = StringBuilder()
        for (b in bytes) {
            // Masking with 0xFF turns a signed byte such as -1 into 255 before conversion;
            // one-digit values get a leading zero, giving 32 characters in all.
            val hexString = Integer.toHexString(0x00FF and b.toInt())
            result.append(if (hexString.length == 2) hexString else "0$hexString")
        }
        return result.toString()
    }
}
