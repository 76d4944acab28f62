package results

import android.content.Intent
import bundleutil.BundleReader
import common.Bundle2
import ui.ActivityResult

object ActivityResults {
    /**
     * Hands the intent's uri and extras to the result; without extras the result keeps no values.
     */
    fun attachData(result: ActivityResult, data: Intent?) {
        result.uri = data?.dataString
        val extras = data?.extras ?: return
        result.data = Bundle2(BundleReader.toMap(extras))
    }
}
