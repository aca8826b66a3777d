/*
 * Robolectric tests of PaySDK against a local HTTP server, either the PayServer stub or a
 * one-route server built here. Each test points the SDK at its server through a system property
 * and clears the singleton first, so getInstance builds a fresh SDK that reads that address.
 * tearDown stops every server and undoes both changes.
 */
package io.github.pritavio.pay

import com.sun.net.httpserver.HttpServer
import io.github.pritavio.pay.models.LocalModel
import io.github.pritavio.pay.services.ActiveStatus
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import paystub.PayServer

@RunWith(RobolectricTestRunner::class)
class PaySDKTest {
    private val context = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<HttpServer>()

    private fun url(s: HttpServer) = "http://127.0.0.1:${s.address.port}/"

    /**
     * Reflection clears the private singleton so that getInstance creates a new instance.
     */
    private fun reset() = PaySDK::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)

    /**
     * Port 0 lets the system pick a free port; 9.9 is the price the stub reports.
     */
    private fun stub() = PayServer.start(0, 9.9).also { servers += it }

    private fun newSdk(s: HttpServer): PaySDK {
        // The property has to be set before getInstance builds the SDK.
        System.setProperty(PaySDK.BASE_URL_PROPERTY, url(s))
        reset()
        return PaySDK.getInstance(context)
    }

    @After
    fun tearDown() {
        servers.forEach { it.stop(0) }
        System.clearProperty(PaySDK.BASE_URL_PROPERTY)
        reset()
    }

    @Test
    fun priceComesFromServer() {
        val sdk = newSdk(stub())
        assertEquals(9.9, sdk.price.blockingFirst().price, 0.0)
        val end = System.currentTimeMillis() + 5000
        // localPrice is filled in asynchronously, so the test polls every 20 ms for up to 5
        // seconds.
        while (sdk.localPrice != 9.9 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(9.9, sdk.localPrice, 0.0)
    }

    @Test
    fun localPriceStaysZeroWhenServerIsDown() {
        val s = PayServer.start(0, 9.9)
        // Stopping the server at once leaves an address that nothing listens on.
        s.stop(0)
        val sdk = newSdk(s)
        Thread.sleep(500)
        assertEquals(0.0, sdk.localPrice, 0.0)
    }

    @Test
    fun orderIdIsKeptAndPayUrlBuilt() {
        val s = stub()
        val sdk = newSdk(s)
        val first = sdk.payUrlParams.blockingFirst().orderId
        val id = sdk.payUrlParams.blockingFirst().orderId
        // Each request yields a new order id, and the SDK keeps only the last one.
        assertNotEquals(first, id)
        assertEquals(id, sdk.orderId)
        // A new instance reads the same id back from storage.
        assertEquals(id, newSdk(s).orderId)
        val payUrl = sdk.getPayUrl(id)
        assertTrue(payUrl.startsWith(url(s)) && payUrl.contains(context.packageName) && payUrl.contains(id))
    }

    @Test
    fun orderIsNotPaid() {
        assertFalse(newSdk(stub()).queryOrder("abc").blockingFirst().paid)
    }

    @Test
    fun activationIsRefused() {
        val sdk = newSdk(stub())
        assertFalse(sdk.activeApp("x").blockingFirst())
        assertFalse(sdk.isActive)
        assertEquals(ActiveStatus.INACTIVE, sdk.activeStatus.blockingFirst())
    }

    private fun statusFor(code: Int): ActiveStatus {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { servers += it }
        // Only /active_status has a handler, so HttpServer answers other paths with 404.
        s.createContext("/active_status") { ex ->
            val body = "{\"code\":$code}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        // Stored credentials are written before the SDK is created.
        LocalModel().apply { activeCode = "code"; deviceId = "device" }.save(context)
        return newSdk(s).activeStatus.blockingFirst()
    }

    @Test
    fun activeStatusFollowsServerCode() {
        assertEquals(ActiveStatus.ACTIVE, statusFor(0))
        assertEquals(ActiveStatus.INACTIVE, statusFor(5))
        assertEquals(ActiveStatus.OTHER_LOGIN, statusFor(2))
        // After the last check, with code 2, the saved activation code is gone.
        assertNull(LocalModel.load(context).activeCode)
    }
}
