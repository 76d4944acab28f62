package organizer

/**
 * One landscape property row of the card; [index] is the control's place in the properties UI.
 */
class PropertyItem {
    var isChecked = false
    var index = 0
    var label = ""
}
