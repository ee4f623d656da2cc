package testing

import stubs.AccountApiStub
import stubs.CommunityApiStub
import java.io.FileReader

/** The stand-in servers, started once and pointed at through the app's settings. */
object Servers {
    val community: CommunityApiStub by lazy {
        CommunityApiStub(FileReader("stubs/servers/community-data.properties", Charsets.UTF_8)).also {
            communityUrl = "http://127.0.0.1:${it.start(0)}/api/"
            System.setProperty("rakucom.api.url", communityUrl)
        }
    }
    lateinit var communityUrl: String

    val account: AccountApiStub by lazy {
        AccountApiStub().also {
            accountUrl = "http://127.0.0.1:${it.start(0)}/"
            System.setProperty("rakucom.ixdetor.url", accountUrl)
        }
    }
    lateinit var accountUrl: String

    /** Runs block with the URL setting named by property pointing at a port that refuses connections. */
    fun <T> unreachable(property: String, block: () -> T): T {
        val saved = System.getProperty(property)
        System.setProperty(property, "http://127.0.0.1:1/")
        try {
            return block()
        } finally {
            System.setProperty(property, saved)
        }
    }
}
