package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Stand-in for Expo's module runtime. It registers the app's modules, and does what the JS side
 * does: calls a module's function by name with JS values (strings, booleans, maps), and hears the
 * events a module sends.
 */
class AppContext(activity: Activity) {
  val currentActivity: Activity? = activity
  val reactContext: Context? = activity.applicationContext
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val listeners = HashMap<Pair<String, String>, MutableList<(Map<String, Any?>?) -> Unit>>()

  val moduleNames: Set<String> get() = modules.keys

  fun register(module: Module) {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = module to definition
    definition.onCreate()
  }

  fun constants(module: String): Map<String, Any?> = modules.getValue(module).second.constants

  /** A Function's value, or the [JsPromise] of an AsyncFunction. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val definition = modules.getValue(module).second.functions.getValue(function)
    val promise = JsPromise()
    val jsArgs = args.iterator()
    val values = definition.types.map { if (it == Promise::class.java) promise else fromJs(jsArgs.next(), it) }
    if (!definition.async) return definition.body(values)
    try {
      val result = definition.body(values)
      if (Promise::class.java !in definition.types) promise.resolve(result)
    } catch (e: CodedException) {
      promise.reject(e.code, e.message, e)
    } catch (e: Exception) {
      promise.reject("ERR_UNEXPECTED", e.message, e)
    }
    return promise
  }

  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    listeners.getOrPut(module to event) { mutableListOf() }.add(listener)
  }

  fun sendEvent(module: Module, event: String, body: Map<String, Any?>?) {
    val name = modules.entries.first { it.value.first === module }.key
    listeners[name to event]?.forEach { it(body) }
  }

  // A map passed for a Record is read into a new record by its @Field properties.
  private fun fromJs(value: Any?, type: Class<*>): Any? {
    if (value !is Map<*, *> || !Record::class.java.isAssignableFrom(type)) return value
    val record = type.getDeclaredConstructor().newInstance()
    type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) && value.containsKey(it.name) }.forEach {
      it.isAccessible = true
      it.set(record, value[it.name])
    }
    return record
  }
}

/** The JS side's end of a promise: [await] gives its value or throws its rejection. */
class JsPromise : Promise {
  private val result = CompletableFuture<Any?>()

  override fun resolve(value: Any?) {
    result.complete(value)
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    result.completeExceptionally(CodedException(code, message, cause))
  }

  fun await(): Any? = try {
    result.get(10, TimeUnit.SECONDS)
  } catch (e: ExecutionException) {
    throw e.cause!!
  }
}
