/*
 * Expo record of sign-in flags and an optional OAuth web client id, filled from a JavaScript
 * object.
 */
package com.elvivan.vendorsignin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class SigninOptions : Record{
  @Field var id_password: Boolean = false
    private set
  @Field var oauth: Boolean = false
    private set
  @Field val oauthWebClientId: String? = null
}
