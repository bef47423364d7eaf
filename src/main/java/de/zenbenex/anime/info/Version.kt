/*
 * Holds compile-time build constants that main logs on startup.
 */
package de.zenbenex.anime.info

class Version {
    companion object {
        const val BUILD_VERSION = "2.0.3"
        const val BUILD_DATE = "Sun Jan 13 22:26:07 UTC 2019"
    }
}
