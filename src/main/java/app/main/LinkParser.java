/*
 * Turns a landscape link into a ParsedLandscapeUrl. The fragment, with "commento-" removed,
 * becomes the comment. The URL rebuilt from scheme, authority and path alone becomes the landscape
 * id. When the last path segment isn't an integer, the id becomes that segment with a fixed dotted
 * prefix instead.
 */
package app.main;

import android.net.Uri;

import app.text.StringUtils;

public abstract class LinkParser {

    public static final ParsedLandscapeUrl parse(String url) {
        return buildLinkInfo(url);
    }

    private static final ParsedLandscapeUrl buildLinkInfo(String inputUrl) {
        Uri uri = Uri.parse(inputUrl);
        ParsedLandscapeUrl result = new ParsedLandscapeUrl();
        String comment = null;
        String fragment = uri.getFragment();
        if(fragment != null) {
            //extract landscape comment
            fragment = StringUtils.replace(fragment, "commento-", "");
            comment = fragment;
        }
        // A URL without a fragment opens the card with no comment.
        if(comment != null) result.setComment(comment);
        Uri.Builder builder = new Uri.Builder();

        uri = builder.scheme(uri.getScheme())
            .encodedAuthority(
            uri.getEncodedAuthority())
            .path(uri.getPath())
            .build();

        result.setLandscapeId(uri.toString());
        String id = uri.getLastPathSegment();
        // A URL with no path segment has no id to use and throws.
        if(id == null) throw new IllegalStateException("Required value was null.".toString());

        try {
            Integer.parseInt(id);
        } catch (NumberFormatException exception) {
            result.setLandscapeId("com.yowindow." + id);
        }

        return result;
    }

}
