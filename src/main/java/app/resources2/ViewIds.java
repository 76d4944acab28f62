/*
 * Table of Android view ids kept as static ints: numbered fields hold literal id values, and named
 * fields read R.id entries. The fields are public, static and not final, so any code can reassign
 * them and readers get the current value rather than a compile-time constant.
 */
package app.resources2;

import yo.app.R;

public abstract class ViewIds {
    /**
     * viewId01 to viewId26 are declared in ascending value order. Lookups go by field name, so
     * this order carries no meaning of its own.
     */
    public static int viewId01 = 2131362283;
    public static int viewId02 = 2131362311;
    public static int viewId03 = 2131362343;
    public static int viewId04 = 2131362344;
    public static int viewId05 = 2131362345;
    public static int viewId06 = 2131362347;
    public static int viewId07 = 2131362348;
    public static int viewId08 = 2131362360;
    public static int viewId09 = 2131362368;
    public static int viewId10 = 2131362414;
    public static int viewId11 = 2131362417;
    public static int viewId12 = 2131362423;
    public static int viewId13 = 2131362424;
    public static int viewId14 = 2131362425;
    public static int viewId15 = 2131362426;
    public static int viewId16 = 2131362456;
    public static int viewId17 = 2131362458;
    public static int viewId18 = 2131362470;
    public static int viewId19 = 2131362511;
    public static int viewId20 = 2131362523;
    public static int viewId21 = 2131362550;
    public static int viewId22 = 2131362566;
    public static int viewId23 = 2131362570;
    public static int viewId24 = 2131362586;
    public static int viewId25 = 2131362630;
    public static int viewId26 = 2131362632;
    /**
     * From here the declarations alternate between the series starting at viewId27 and the one
     * starting at viewId53. Each initialiser is a standalone literal that reads no other field, so
     * the interleaving changes no value.
     */
    public static int viewId27 = 2131361861;
    public static int viewId53 = 2131362671;
    public static int viewId28 = 2131361863;
    public static int viewId54 = 2131362708;
    public static int viewId29 = 2131361875;
    public static int viewId55 = 2131362710;
    public static int viewId30 = 2131361878;
    public static int viewId56 = 2131362778;
    public static int viewId31 = 2131361886;
    public static int viewId57 = 2131362782;
    public static int viewId32 = 2131361921;
    public static int viewId58 = 2131362869;
    public static int viewId33 = 2131361953;
    public static int viewId59 = 2131362871;
    public static int viewId34 = 2131361959;
    public static int viewId60 = 2131362897;
    public static int viewId35 = 2131361976;
    public static int viewId61 = 2131362898;
    public static int viewId36 = 2131361980;
    public static int viewId62 = 2131362899;
    public static int viewId37 = 2131361988;
    public static int viewId63 = 2131362900;
    public static int viewId38 = 2131361989;
    public static int viewId64 = 2131362911;
    public static int viewId39 = 2131361993;
    public static int viewId65 = 2131362917;
    public static int viewId40 = 2131361994;
    public static int viewId66 = 2131362925;
    public static int viewId41 = 2131362045;
    public static int viewId67 = 2131362981;
    public static int viewId42 = 2131362143;
    public static int viewId68 = 2131362993;
    public static int viewId43 = 2131362146;
    public static int viewId69 = 2131362994;
    public static int viewId44 = 2131362148;
    public static int viewId70 = 2131362995;
    public static int viewId45 = 2131362149;
    public static int viewId71 = 2131363010;
    /**
     * viewId46 to viewId52 follow the interleaved run and complete the lower-numbered series;
     * viewId53 to viewId71 were all declared inside that run.
     */
    public static int viewId46 = 2131362165;
    public static int viewId47 = 2131362167;
    public static int viewId48 = 2131362168;
    public static int viewId49 = 2131362169;
    public static int viewId50 = 2131362173;
    public static int viewId51 = 2131362207;
    public static int viewId52 = 2131362219;

    /**
     * From here on, every field takes its value from the R class instead of a literal, so a
     * changed resource table is picked up without editing this file.
     */
    public static int failureText = R.id.failure_text;
    public static int progress = R.id.progress;
    public static int retryButton = R.id.retry_button;
    /**
     * These fields keep the R field names in snake_case, unlike the camelCase names used by the
     * other named fields.
     */
    public static int server_info_section = R.id.server_info_section;
    public static int downloads_text = R.id.downloads_text;
    public static int downloads_container = R.id.downloads_container;
    public static int like_check_box = R.id.like_check_box;
    public static int likes_text = R.id.likes_text;
    public static int likes_container = R.id.likes_container;
    public static int likes_progress = R.id.likes_progress;
    public static int likes_section = R.id.likes_section;
    /**
     * These two fields drop the snake_case of their R entries, so searching for
     * landscape_thumbnail_cover or dalte_dex finds only the right-hand side.
     */
    public static int landscapeThumbnailCover = R.id.landscape_thumbnail_cover;
    public static int dalteDex = R.id.dalte_dex;
    /**
     * The remaining fields all read R.id entries prefixed with comment_, while the field names
     * drop that prefix. So sendButton and send are distinct ids: comment_send_button and
     * comment_send.
     */
    public static int sendButton = R.id.comment_send_button;
    public static int progressView = R.id.comment_progress_view;
    public static int commentInput = R.id.comment_input;
    public static int overlay = R.id.comment_overlay;
    public static int inputPanel = R.id.comment_input_panel;
    public static int hintLabel = R.id.comment_hint_label;
    public static int avatar = R.id.comment_avatar;
    public static int send = R.id.comment_send;
    public static int editor = R.id.comment_editor;
}
