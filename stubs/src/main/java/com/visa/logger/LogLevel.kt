// Stand-in (replacement) for the app logging library's level enum, which no registry serves.
// Levels ascend in declaration order: callers compare them with < and >.
package com.visa.logger

enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }
