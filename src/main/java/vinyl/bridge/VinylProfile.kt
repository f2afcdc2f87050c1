package vinyl.bridge

/** Vinyl's profile as the page sends it; a missing or null value stays null. */
data class VinylProfile(val isAuthenticated: Boolean?, val externalUserId: String?)
