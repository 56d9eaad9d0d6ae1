package jp.tjkapp.adfurikunsdk.moviereward

/** How much the SDK writes to the log. */
enum class LogLevel { VERBOSE, NONE }
