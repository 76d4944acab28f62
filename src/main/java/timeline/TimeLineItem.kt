package timeline

/**
 * One mark of the radar timeline: its label, frame time and place along the line (0 to 1).
 */
class TimeLineItem(val label: String, val isLive: Boolean, val time: Long, val percent: Float)
