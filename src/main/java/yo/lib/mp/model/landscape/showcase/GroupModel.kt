package yo.lib.mp.model.landscape.showcase

import startup.AppInit
import rs.lib.mp.json.JsonHelper
import app.storage.LandscapeGroup

class GroupModel {
	var groupId: Long = 0L
	var localModel = LocalGroupModel()
	lateinit var serverModel: ServerGroupModel

	/**
	 * Runs on the main thread only. The local JSON is parsed before any field is assigned, so a
	 * parse failure leaves groupId and serverModel unchanged.
	 */
	fun read(serverModel: ServerGroupModel, entity: LandscapeGroup) {
		AppInit.assertMainThread()
		localModel = LocalGroupModel.fromJson(JsonHelper.parseElement(entity.localJson))
		groupId = entity.groupId
		this.serverModel = serverModel
	}
}
