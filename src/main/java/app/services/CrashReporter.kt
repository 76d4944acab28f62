package app.services

/**
 * The crash reporter, CrashlyticsFacade's companion, under the name some callers use.
 */
typealias CrashReporter = CrashlyticsFacade.Companion
