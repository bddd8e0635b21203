package models

/** A storage root as the home screen lists it: its path and its name. */
class RecentFile(val path: String, val name: String)
