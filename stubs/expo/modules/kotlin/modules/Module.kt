/*
 * Collects a module's name, constants, creation hook and functions through a builder DSL, keying
 * each function by name with argument classes taken from its reified types.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

/**
 * Stand-in for Expo's module base and definition DSL, in the shapes the app's modules use. A
 * Promise parameter receives the promise, otherwise the return value resolves it; a later function
 * of the same name replaces the earlier.
 */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.sendEvent(this, name, body)
}

class FunctionDefinition(val async: Boolean, val types: List<Class<*>>, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, Any?>,
  val onCreate: () -> Unit,
  val functions: Map<String, FunctionDefinition>
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val constants = LinkedHashMap<String, Any?>()
  private var onCreate: () -> Unit = {}
  private val functions = HashMap<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(vararg constants: Pair<String, Any?>) {
    this.constants.putAll(constants)
  }

  /**
   * Event names are dropped in this stub, unlike Expo, which records them as the events the module
   * declares.
   */
  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) =
    define(name, false, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) =
    define(name, false, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name, true, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    define(name, true, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  fun define(name: String, async: Boolean, types: List<Class<*>>, body: (List<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(async, types, body)
  }

  fun build() = ModuleDefinitionData(name, constants, onCreate, functions)
}

inline fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
