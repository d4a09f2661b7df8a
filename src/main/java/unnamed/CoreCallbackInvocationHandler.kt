/*
 * Answers calls on a reflection proxy. equals, hashCode and toString work by identity, and every
 * other call is logged under the XrayCoreManager tag and answered from ZERO_VALUES by its return
 * type.
 */
package unnamed

import android.util.Log

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * Handles the calls that Xray Core makes on its CoreCallbackHandler proxy by logging them.
 *
 * equals, hashCode and toString answer for the proxy itself; every other method returns the
 * zero value of its primitive return type, else null.
 */
class CoreCallbackInvocationHandler : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        when (method.name) {
            "equals" -> return proxy === args?.getOrNull(0)
            "hashCode" -> return System.identityHashCode(proxy)
            "toString" -> return "CoreCallbackHandler@" + Integer.toHexString(System.identityHashCode(proxy))
        }
        Log.i("XrayCoreManager", "Core callback ${method.name}(${args?.joinToString().orEmpty()})")
        // A primitive return type, such as the callbacks' long, gets its zero, because a proxy
        // returning null there throws NullPointerException; other return types miss the map and
        // get null.
        return ZERO_VALUES[method.returnType]
    }

    private companion object {
        val ZERO_VALUES: Map<Class<*>, Any> = mapOf(
            java.lang.Boolean.TYPE to false,
            java.lang.Character.TYPE to '\u0000',
            java.lang.Byte.TYPE to 0.toByte(),
            java.lang.Short.TYPE to 0.toShort(),
            java.lang.Integer.TYPE to 0,
            java.lang.Long.TYPE to 0L,
            java.lang.Float.TYPE to 0f,
            java.lang.Double.TYPE to 0.0,
        )
    }
}
