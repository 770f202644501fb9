package expo.modules.kotlin.records

/** Stand-in for Expo's records: a class whose @Field properties are read from a JS object. */
interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
