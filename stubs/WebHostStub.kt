/*
 * Stand-in for the app's web host (https://app-host.example), which can't be reached here.
 * It answers the app's https requests to that host with the files of a folder, by the request's
 * path: /home/site.json is home/site.json in the folder; a missing file fails as a 404 would
 * (FileNotFoundException). The requests reach it through a URLStreamHandlerFactory that it
 * installs once per JVM; https requests to any other host fail, as there is no network here.
 */
package stubs

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object WebHostStub {
    const val HOST = "app-host.example"
    // System properties, not fields: they are one per JVM, as the installed factory is.
    private const val ROOT = "stubs.webhost.root"

    /** Serves the files of [folder] from now on. */
    fun serve(folder: File) {
        System.setProperty(ROOT, folder.path)
        // A second URL.setURLStreamHandlerFactory call in one JVM throws an Error, so later calls
        // only move the root folder.
        if (System.getProperty("$ROOT.installed") != null) return
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
        System.setProperty("$ROOT.installed", "true")
    }

    private class Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection = object : URLConnection(url) {
            override fun connect() {}

            override fun getInputStream(): InputStream {
                if (url.host != HOST) throw IOException("only $HOST is served here: $url")
                // A missing file fails here, at read time. connect does nothing, unlike a real
                // https connection, which reaches the host when it connects.
                return File(System.getProperty(ROOT), url.path).inputStream()
            }
        }
    }
}
