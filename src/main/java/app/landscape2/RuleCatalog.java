package app.landscape2;

import kotlin.ranges.IntRange;

import java.util.ArrayList;
import java.util.Map;

import collections.CollectionUtils;
import collections.MapUtils;

import kotlin.TuplesKt;

import yo.lib.mp.model.location.climate.SeasonMap;

/**
 * Fixed table of scene names mapped to the conditions under which each may run.
 */
public final class RuleCatalog {
    public static final RuleCatalog INSTANCE;
    /**
     * Keyed by scene name, and built once when the class loads.
     */
    private static final Map sceneRules;

    static {
        ArrayList<String> seasons;
        RuleCatalog ruleCatalog = new RuleCatalog();
        INSTANCE = ruleCatalog;
        // "Every season but winter" below means SEASONS minus "winter", so it follows whatever
        // SEASONS holds.
        seasons = SeasonMap.SEASONS;
        // The trailing int is the default-argument mask, and a cleared bit n means argument n+1 is
        // passed. 255 leaves every argument at its default. 254 passes only the seasons list. 190
        // = 255 − 1 − 64 also passes the seventh flag, which every winter-only scene sets to true.
        // 186 adds the third argument, 188 the second, and 246 the fourth. 42 passes arguments 1,
        // 3, 5, 7 and 8. IntRange bounds are inclusive, so (10, 18) covers 10 through 18. An upper
        // bound of Integer.MAX_VALUE makes a range open-ended, so (16, MAX_VALUE) means 16 or
        // more. "naked" is used as a season name for grandpa_artist, alongside summer and spring.
        sceneRules = MapUtils.mapOf(TuplesKt.to("grandpa_apple_tree", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_artist", new YoScriptCondition(CollectionUtils.listOf(new String[]{"summer", "naked", "spring"}), null, null, null, null, false, false, false, 254, null)), TuplesKt.to("grandpa_bench", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_bench_chicken_feed", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_coffee", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_digging", new YoScriptCondition(CollectionUtils.minus(seasons, "winter"), null, null, null, null, false, false, false, 254, null)), TuplesKt.to("grandpa_dog_play", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_fishing", new YoScriptCondition(CollectionUtils.minus(seasons, "winter"), null, null, null, null, false, false, false, 254, null)), TuplesKt.to("grandpa_grab_chicken", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_ice_skating", new YoScriptCondition(CollectionUtils.singletonList("winter"), null, null, null, null, false, true, false, 190, null)), TuplesKt.to("grandpa_mow", new YoScriptCondition(CollectionUtils.listOf(new String[]{"summer", "autumn"}), null, null, null, null, false, false, false, 254, null)), TuplesKt.to("grandpa_mushrooms", new YoScriptCondition(CollectionUtils.listOf(new String[]{"summer", "autumn"}), null, null, null, null, false, false, false, 254, null)), TuplesKt.to("grandpa_pig_sledding", new YoScriptCondition(CollectionUtils.singletonList("winter"), null, null, null, null, false, true, false, 190, null)), TuplesKt.to("grandpa_pig_pursuit", new YoScriptCondition(null, null, null, null, null, false, true, false, 191, null)), TuplesKt.to("grandpa_roaming", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_shaman", new YoScriptCondition(CollectionUtils.minus(seasons, "winter"), CollectionUtils.singletonList("clear"), null, null, null, false, false, false, 188, null)), TuplesKt.to("grandpa_single_action", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_ski", new YoScriptCondition(CollectionUtils.singletonList("winter"), null, null, null, null, false, true, false, 190, null)), TuplesKt.to("grandpa_snowman", new YoScriptCondition(CollectionUtils.singletonList("winter"), null, new IntRange(-10, Integer.MAX_VALUE), null, null, false, true, false, 186, null)), TuplesKt.to("grandpa_sunbathe", new YoScriptCondition(CollectionUtils.listOf(new String[]{"spring", "summer", "autumn"}), null, new IntRange(16, Integer.MAX_VALUE), null, new IntRange(10, 18), false, false, false, 42, null)), TuplesKt.to("grandpa_swimming", new YoScriptCondition(CollectionUtils.minus(seasons, "winter"), null, null, new IntRange(22, Integer.MAX_VALUE), null, false, false, false, 246, null)), TuplesKt.to("grandpa_walk_around_house", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_wander", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_well", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_winter_fishing", new YoScriptCondition(CollectionUtils.singletonList("winter"), null, null, null, null, false, true, false, 190, null)), TuplesKt.to("grandpa_woodcutter", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandpa_workout", new YoScriptCondition(null, null, null, null, null, false, false, false, 191, null)), TuplesKt.to("grandma_bench", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandma_coffee", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandma_milk_cow", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("grandma_wander", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("cat", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("chicken", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("cow", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("dog", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("horse", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)), TuplesKt.to("tractor", new YoScriptCondition(null, null, null, null, null, false, false, false, 255, null)));
    }

    private RuleCatalog() {
    }

    /**
     * Returns the same map instance on every call.
     */
    public final Map getSceneRules() {
        return sceneRules;
    }
}
