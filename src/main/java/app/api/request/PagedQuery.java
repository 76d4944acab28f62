/*
 * Extends the base query's JSON with sort and paging fields. toJson copies the parent's entries
 * into a mutable map, adds sort, page and per_page, and wraps the result in a new JsonObject. The
 * setters only store values, so callers set them before serializing. Unset fields serialize as
 * "newest" for sort and 0 for page and per_page.
 */
package app.api.request;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import kotlin.collections.MapsKt;

import rs.lib.mp.json.JsonHelper;

public final class PagedQuery extends BaseQuery {
    private String sort = "newest";
    private int page;
    private int perPage;

    @Override
    public JsonObject toJson() {
        Map<String, JsonElement> json = MapsKt.toMutableMap(super.toJson());
        JsonHelper.putString(json, "sort", this.sort);
        JsonHelper.putInt(json, "page", this.page);
        JsonHelper.putInt(json, "per_page", this.perPage);
        return new JsonObject(json);
    }

    public final int getPage() {
        return this.page;
    }

    public final int getPerPage() {
        return this.perPage;
    }

    public final String getSort() {
        return this.sort;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public final void setSort(String sort) {
        this.sort = sort;
    }
}
