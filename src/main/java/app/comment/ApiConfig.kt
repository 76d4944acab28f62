package app.comment

import yo.lib.mp.model.YoModel

/**
 * The comment server's requests; the server is the "comments" host under YoModel's root domain.
 */
object ApiConfig {
    private val baseUrl: String get() = "http://comments." + YoModel.rootDomain + "/api"

    fun headers(): Map<String, String> = mapOf("Content-Type" to "application/json", "Accept" to "application/json")

    /**
     * The thread of a landscape, as the comment server names it.
     */
    fun landscapeQuery(shortLandscapeId: String): String = "landscape/$shortLandscapeId"

    fun commentsUrl(): String = "$baseUrl/comments"

    /**
     * A request of [CommentApi], by its path.
     */
    fun apiUrl(path: String): String = "$baseUrl/$path"

    fun commenterUrl(): String = "$baseUrl/commenter"

    fun commentersUrl(): String = "$baseUrl/commenters"

    fun commenterUpdateUrl(): String = "$baseUrl/commenter/update"

    fun updateNameUrl(): String = "$baseUrl/commenter/name"

    fun commenterInfoUrl(): String = "$baseUrl/commenter/info"

    fun commenterTokenUrl(): String = "$baseUrl/commenter/token"

    fun tokenUrl(): String = "$baseUrl/token"

    fun infoUrl(): String = "$baseUrl/info"

    fun callbackUrl(commenterToken: String, idToken: String): String {
        return "$baseUrl/callback/huawei?token=$commenterToken&id_token=$idToken"
    }

    fun googleCallbackUrl(commenterToken: String, accessToken: String): String {
        return "$baseUrl/callback/google?token=$commenterToken&access_token=$accessToken"
    }
}
