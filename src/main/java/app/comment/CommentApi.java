/*
 * Declares Retrofit POST endpoints for comment and commenter actions. Each one sends an Origin
 * header plus a pre-built JSON string as the request body, and yields a Call whose response comes
 * back as an unparsed String. The nested Defaults helpers wrap the same eight endpoints: each
 * rejects a non-null marker, then picks either the caller's origin or one built from YoModel's
 * root domain before calling the matching interface method. Callers build the request JSON and
 * parse the responses themselves.
 */
package app.comment;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import yo.lib.mp.model.YoModel;

/**
 * Retrofit builds the implementation at runtime, and the relative paths below resolve against the
 * base URL of the Retrofit instance that creates it.
 */
public interface CommentApi {
    /**
     * All eight methods have this shape: origin goes into the Origin header as given, and json is
     * sent as the raw body, so a converter able to write a plain String body must be registered
     * with Retrofit.
     */
    @POST("comment/subtreelist")
    Call<String> subTreeCommentList(
            @Header("Origin") String origin,
            @Body String json);

    @POST("commenter/melraRel")
    Call<String> melraRel(
            @Header("Origin") String origin,
            @Body String json);

    @POST("commenter/self")
    Call<String> self(
            @Header("Origin") String origin,
            @Body String json);

    @POST("comment/new")
    Call<String> newComment(
            @Header("Origin") String origin,
            @Body String json);

    @POST("commenter/block")
    Call<String> blockCommenter(
            @Header("Origin") String origin,
            @Body String json);

    @POST("commenter/unblock")
    Call<String> unblockCommenter(
            @Header("Origin") String origin,
            @Body String json);

    @POST("comment/context")
    Call<String> context(
            @Header("Origin") String origin,
            @Body String json);

    @POST("comment/delete")
    Call<String> deleteComment(
            @Header("Origin") String origin,
            @Body String json);

    // Default-argument variants: bit 0 of the mask selects the default Origin header.
    abstract class Defaults {
        /**
         * Any non-null marker throws before a request is built, so only null is accepted there.
         */
        public static Call blockCommenterWithDefaults(CommentApi api, String origin, String json, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: blockCommenter");
            }
            return api.blockCommenter((mask & 1) != 0 ? "http://landscape." + YoModel.getRootDomain() : origin, json);
        }

        /**
         * Same checks and origin choice as blockCommenterWithDefaults; only the endpoint that
         * receives the call differs, and the same holds for the helpers below.
         */
        public static Call melraRelWithDefaults(CommentApi api, String origin, String json, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: melraRel");
            }
            return api.melraRel((mask & 1) != 0 ? "http://landscape." + YoModel.getRootDomain() : origin, json);
        }

        public static Call contextWithDefaults(CommentApi api, String origin, String json, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
            }
            return api.context((mask & 1) != 0 ? "http://landscape." + YoModel.getRootDomain() : origin, json);
        }

        public static Call deleteCommentWithDefaults(CommentApi api, String origin, String json, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
            }
            return api.deleteComment((mask & 1) != 0 ? "http://landscape." + YoModel.getRootDomain() : origin, json);
        }

        public static Call newCommentWithDefaults(CommentApi api, String origin, String json, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
            }
            return api.newComment((mask & 1) != 0 ? "http://landscape." + YoModel.getRootDomain() : origin, json);
        }

        public static Call selfWithDefaults(CommentApi api, String origin, String json, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
            }
            return api.self((mask & 1) != 0 ? "http://landscape." + YoModel.getRootDomain() : origin, json);
        }

        public static Call subTreeCommentListWithDefaults(CommentApi api, String origin, String json, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
            }
            return api.subTreeCommentList((mask & 1) != 0 ? "http://landscape." + YoModel.getRootDomain() : origin, json);
        }

        public static Call unblockCommenterWithDefaults(CommentApi api, String origin, String json, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unblockCommenter");
            }
            return api.unblockCommenter((mask & 1) != 0 ? "http://landscape." + YoModel.getRootDomain() : origin, json);
        }
    }
}
