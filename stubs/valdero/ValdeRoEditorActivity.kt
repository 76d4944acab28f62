// Stand-in for the landscape editor (its properties, eraser and sky edge pages), which is not part of this program: it names the page and landscape asked for; Back closes it with no result.
package valdero

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class ValdeRoEditorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        text.text = "The landscape editor is not part of this build.\nPage: ${intent.getStringExtra("page")}\nLandscape: ${intent.getStringExtra("landscapeId")}"
        setContentView(text)
    }
}
