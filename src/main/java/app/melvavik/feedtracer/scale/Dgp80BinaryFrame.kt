package app.melvavik.feedtracer.scale

/** Parsed DGP80 binary frame: raw tag, raw weight and decoded weight. */
data class Dgp80BinaryFrame(
    val tagRaw: String,
    val weightRaw: String,
    val weight: Double
)
