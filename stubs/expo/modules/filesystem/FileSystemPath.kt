// Stand-in for Expo FileSystem's path type, which needs Expo's native module core.
package expo.modules.filesystem

import java.io.File

open class FileSystemPath(var file: File)
