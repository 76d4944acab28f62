package yo.lib.mp.model.landscape.showcase

import app.storage.Landscape_group
import app.storage.Landscape_showcase
import rs.lib.mp.json.JsonHelper
import time.TimeUtils

/**
 * The landscape showcase as the app keeps it: the server's showcase (groups of landscapes) and
 * the local state of each group. Loaded once the server's showcase was read or downloaded.
 */
class ShowcaseModel {
    var id: Long = 1

    /**
     * When the showcase was downloaded, GMT milliseconds.
     */
    var timestamp: Long = 0

    var versionCheckTimestamp: Long = 0

    var serverJsonString: String? = null
        private set

    var serverModel = ServerShowcaseModel().apply { groups = emptyList() }
        private set

    var groups: List<GroupModel> = emptyList()
        private set

    val groupCount: Long get() = groups.size.toLong()

    val isLoaded: Boolean get() = serverJsonString != null

    /**
     * The server's version is checked again a day after the last check.
     */
    val isVersionCheckTimedOut: Boolean
        get() = TimeUtils.now() > versionCheckTimestamp + VERSION_CHECK_INTERVAL_MS

    /**
     * Takes a downloaded showcase; groups already known keep their local state, new ones are new.
     */
    fun updateWithServerJson(json: String, serverShowcase: ServerShowcaseModel) {
        val oldGroups = groups.associateBy { it.groupId }
        val now = TimeUtils.now()
        groups = serverShowcase.groups.map { serverGroup ->
            val group = GroupModel()
            group.groupId = serverGroup.id
            group.serverModel = serverGroup
            val old = oldGroups[serverGroup.id]
            if (old != null) {
                group.localModel = old.localModel
            } else if (isLoaded) {
                group.localModel = LocalGroupModel().apply {
                    isNew = true
                    isNotified = false
                    timestamp = now
                }
            }
            group
        }
        serverJsonString = json
        serverModel = serverShowcase
        timestamp = now
    }

    /**
     * Reads the stored showcase and its groups.
     */
    fun read(entity: Landscape_showcase, groupEntities: List<Landscape_group>) {
        val json = checkNotNull(entity.server_json)
        val serverShowcase = ServerShowcaseModel.fromJson(JsonHelper.parseElement(json))
        val serverGroups = serverShowcase.groupMap()
        val entities = groupEntities.associateBy { it.group_id }
        groups = serverShowcase.groups.map { serverGroup ->
            val group = GroupModel()
            val groupEntity = entities[serverGroup.id]
            if (groupEntity != null) {
                group.read(checkNotNull(serverGroups[serverGroup.id]), groupEntity)
            } else {
                group.groupId = serverGroup.id
                group.serverModel = serverGroup
            }
            group
        }
        id = entity.id
        timestamp = TimeUtils.parse(entity.timestamp)
        versionCheckTimestamp = entity.version_check_timestamp
        serverJsonString = json
        serverModel = serverShowcase
    }

    companion object {
        private const val VERSION_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L
    }
}
