/*
 * Holds one showcase group: its id, the local flags parsed from the stored row's JSON, and the
 * server group paired with it on the main thread.
 */
package yo.lib.mp.model.landscape.showcase

import startup.AppInit
import rs.lib.mp.json.JsonHelper
import app.storage.Landscape_group

class GroupModel {
	var groupId: Long = 0L
	var localModel = LocalGroupModel()
	lateinit var serverModel: ServerGroupModel

	fun read(serverModel: ServerGroupModel, entity: Landscape_group) {
		AppInit.assertMainThread()
		localModel = LocalGroupModel.fromJson(JsonHelper.parseElement(entity.local_json))
		groupId = entity.group_id
		this.serverModel = serverModel
	}
}
