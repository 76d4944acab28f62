package rs.lib.mp.pixi

class Size(var width: Float, var height: Float)
