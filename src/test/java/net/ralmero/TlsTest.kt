/*
 * Tests the socket adapters, certificate cleaner and stream helpers against real loopback
 * connections. selfSignedStore builds a fresh self-signed RSA certificate for localhost with
 * Bouncy Castle's ASN.1 classes. It stores that certificate in a PKCS12 store both as the key
 * entry and as a trusted entry, so one store serves server and client. handshake runs a one-shot
 * Bouncy Castle TLS server that offers h2, lets a client of the given provider offer ALPN through
 * the adapter under test, and returns the closed client socket for inspection. AndroidTlsTest runs
 * under Robolectric for the Android classes it uses.
 */
package net.ralmero

import android.net.http.X509TrustManagerExtensions
import app.support.openSink
import app.support.openSource
import java.io.IOException
import java.net.*
import java.security.*
import java.security.cert.*
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.*
import kotlin.concurrent.thread
import org.bouncycastle.asn1.*
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.*
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider
import org.conscrypt.Conscrypt
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * One password for the key entry and for the key manager that reads it back.
 */
private val PASS = "secret".toCharArray()

/** A key store holding a fresh self-signed RSA certificate ("ca") and its key ("key"). */
private fun selfSignedStore(): KeyStore {
    val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val name = X500Name("CN=localhost")
    // The same identifier goes into the TBS part and the outer certificate, which X.509 requires
    // to match.
    val alg = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
    val now = System.currentTimeMillis()
    val tbs = V3TBSCertificateGenerator().apply {
        // Current millis serve as serial number, so certificates made at different times differ.
        setSerialNumber(ASN1Integer(now)); setIssuer(name); setSubject(name); setSignature(alg)
        // Valid from a minute back to an hour ahead, so the certificate is in force as soon as it
        // is made.
        setStartDate(Time(Date(now - 60_000))); setEndDate(Time(Date(now + 3_600_000)))
        setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
    }.generateTBSCertificate()
    // Signs the DER encoding of the TBS certificate with the new private key.
    val sig = Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(tbs.encoded); sign() }
    // An X.509 certificate is the sequence of TBS certificate, signature algorithm and signature
    // as a bit string.
    val der = DERSequence(arrayOf(tbs, alg, DERBitString(sig))).encoded
    val cert = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream())
    return KeyStore.getInstance("PKCS12").apply {
        // load(null) creates an empty store; the certificate is self-signed, so trusting it as ca
        // is enough to verify the key entry's chain.
        load(null); setKeyEntry("key", keys.private, PASS, arrayOf(cert)); setCertificateEntry("ca", cert)
    }
}

private fun bouncyCastle() = BouncyCastleJsseProvider(BouncyCastleProvider())

/**
 * An unconnected socket of Bouncy Castle's type, for checks that look only at the socket and not
 * at a connection.
 */
private fun bcSocket() = SSLContext.getInstance("TLS", bouncyCastle()).apply { init(null, null, null) }.socketFactory.createSocket() as SSLSocket

class TlsTest {
    /** A TLS server offering h2 handshakes once; the client of [provider] offers ALPN through [adapter]. */
    private fun handshake(provider: Provider, adapter: SocketAdapter): SSLSocket {
        val store = selfSignedStore()
        val serverProvider = bouncyCastle()
        val kmf = KeyManagerFactory.getInstance("PKIX", serverProvider).apply { init(store, PASS) }
        val server = SSLContext.getInstance("TLS", serverProvider).apply { init(kmf.keyManagers, null, null) }
            .serverSocketFactory.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1")) as SSLServerSocket
        val serving = thread {
            (server.accept() as SSLSocket).use {
                it.soTimeout = 10_000
                // The server offers h2 and http/1.1, so h2 is the protocol both sides can agree
                // on.
                it.sslParameters = it.sslParameters.apply { applicationProtocols = arrayOf("h2", "http/1.1") }
                it.startHandshake()
                // Blocks until the client closes, keeping the connection open through the
                // handshake.
                it.inputStream.read()
            }
        }
        // The client trusts exactly the store's self-signed certificate.
        val tmf = TrustManagerFactory.getInstance("PKIX", provider).apply { init(store) }
        val client = SSLContext.getInstance("TLS", provider).apply { init(null, tmf.trustManagers, null) }
            .socketFactory.createSocket("127.0.0.1", server.localPort) as SSLSocket
        client.soTimeout = 10_000
        // localhost matches the certificate's CN.
        adapter.configureProtocols(client, "localhost", listOf("", "h2"))
        client.startHandshake()
        client.close()
        // Bounded wait so a stuck server thread cannot hang the test.
        serving.join(10_000)
        server.close()
        // Returned closed; the negotiated protocol is still read from it afterwards.
        return client
    }

    @Test
    fun alpnIsAgreedOnLoopbackThroughConscryptAndBouncyCastle() {
        val created = AtomicInteger()
        // The factory claims only Conscrypt sockets and counts each delegate it creates.
        val delegating = DelegatingSocketAdapter(object : SocketAdapterFactory {
            override fun matches(sslSocket: SSLSocket) = Conscrypt.isConscrypt(sslSocket)
            override fun create(sslSocket: SSLSocket): SocketAdapter = ConscryptSocketAdapter().also { created.incrementAndGet() }
        })
        // A socket the factory does not match makes no delegate
        assertNull(delegating.getSelectedProtocol(bcSocket()))
        assertEquals(0, created.get())
        // Each provider runs a full handshake, Conscrypt through the delegating adapter and Bouncy
        // Castle through its own adapter.
        for ((provider, adapter) in listOf(Conscrypt.newProvider() to delegating, bouncyCastle() to BouncyCastleSocketAdapter())) {
            val client = handshake(provider, adapter)
            assertTrue(adapter.isSocketSupported(client))
            assertEquals(provider.name, "h2", adapter.getSelectedProtocol(client))
        }
        // Configure, support check and protocol lookup on the Conscrypt socket made one delegate,
        // so it is created once and reused.
        assertEquals(1, created.get())
    }

    @Test
    fun socketTimeoutEndsReadsAndWritesThatHang() {
        ServerSocket(0, 2, InetAddress.getByName("127.0.0.1")).use { server ->
            Socket("127.0.0.1", server.localPort).use { socket ->
                server.accept().use { peer ->
                    socket.soTimeout = 300
                    peer.getOutputStream().write(7)
                    val source = socket.openSource()
                    assertEquals(7, source.read())
                    // No second byte is sent, so the read ends with a timeout instead of waiting
                    // forever.
                    assertThrows(SocketTimeoutException::class.java) { source.read() }
                }
            }
            // The peer never reads, so a write blocks once the buffers are full
            Socket("127.0.0.1", server.localPort).use { socket ->
                server.accept().use {
                    socket.soTimeout = 300
                    val sink = socket.openSink()
                    // 256 writes of 1 MiB (256 MiB in all) exceed what the socket buffers hold, so
                    // a write blocks and the sink must fail with a timeout.
                    assertThrows(SocketTimeoutException::class.java) { repeat(256) { sink.write(ByteArray(1 shl 20)) } }
                }
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class AndroidTlsTest {
    @Test
    fun certificateCleanerKeepsTrustedChainsAndRejectsOthers() {
        val store = selfSignedStore()
        val trustManager = TrustManagerFactory.getInstance("PKIX", Conscrypt.newProvider()).apply { init(store) }
            .trustManagers[0] as X509TrustManager
        val cleaner = AndroidCertificateCleaner(trustManager, X509TrustManagerExtensions(trustManager))
        val cert = store.getCertificate("ca")
        // A chain ending in the trusted certificate comes back unchanged.
        assertEquals(listOf(cert), cleaner.cleanChain("localhost", listOf(cert)))
        // A second fresh certificate the trust manager has never seen.
        val stranger = selfSignedStore().getCertificate("ca")
        val e = assertThrows(SSLPeerUnverifiedException::class.java) { cleaner.cleanChain("localhost", listOf(stranger)) }
        // The rejection wraps the trust manager's CertificateException.
        assertTrue(e.cause is CertificateException)
    }

    @Test
    fun platformAdapterRejectsSocketsThePlatformDoesNotOwn() {
        val adapter = PlatformSocketAdapter()
        val socket = bcSocket()
        // The platform path reports unsupported here, and it claims no socket.
        assertFalse(adapter.isSupported())
        assertFalse(adapter.isSocketSupported(socket))
        assertNull(adapter.getSelectedProtocol(socket))
        // Configuring a socket it does not own throws an IOException wrapping an
        // IllegalArgumentException.
        val e = assertThrows(IOException::class.java) { adapter.configureProtocols(socket, null, listOf("h2")) }
        assertTrue(e.cause is IllegalArgumentException)
    }
}
