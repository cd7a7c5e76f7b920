/*
 * Holds one service entry, which Gson fills from the Spanish JSON keys or which is copied from a
 * stored ServiceRealm record. The list helper maps stored records and returns an empty list for
 * null.
 */
package com.obtatix.evlatec.busroutes

import com.obtatix.evlatec.realm.ServiceRealm
import com.google.gson.annotations.SerializedName

data class ServiceModel(@SerializedName("descripcion") val description: String,
                        @SerializedName("icono") val icon: String) {

  constructor(realm: ServiceRealm) : this(
      description = realm.description,
      icon = realm.icon)

  companion object {
    fun createListOfModelFromRealm(listOfModels: List<ServiceRealm>?): List<ServiceModel> =
        listOfModels?.map { ServiceModel(realm = it) } ?: listOf()
  }

}
