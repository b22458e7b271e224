package app.filesystem.state

import expo.modules.filesystem.FileSystemPath

/**
 * State of a path: either a [FileSystemPath] is present or there is none.
 *
 * ## Usage:
 * ```kotlin
 * when (val state = getState()) {
 *     is PathState.WithPath -> {
 *         val path = state.path
 *         doSomethingWithPath(path)
 *     }
 *     is PathState.Empty -> {
 *         // no path present
 *     }
 * }
 * ```
 */
sealed class PathState {
    /**
     * A path is present in this state.
     */
    class WithPath(val path: FileSystemPath) : PathState()

    /**
     * No path in this state.
     */
    object Empty : PathState()
}
