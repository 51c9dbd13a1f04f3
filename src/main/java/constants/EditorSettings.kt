package constants

/** Editor values kept across the editor's controls. */
object EditorSettings {
    // Matches the zoom seek bar's starting progress.
    var zoomLevel: Float = 15f
    var opacity: Float = 255f
    var fontName: String = ""
}
