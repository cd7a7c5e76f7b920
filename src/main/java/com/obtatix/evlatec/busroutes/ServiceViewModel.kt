package com.obtatix.evlatec.busroutes

import java.io.Serializable

/**
 * Serializable copy of a ServiceModel's description and icon, so it can be put in a Bundle or
 * Intent. The helper maps lists and turns null into an empty list.
 */
class ServiceViewModel(model: ServiceModel) : Serializable {
  var description: String = ""
  var icon: String = ""

  init {
    description = model.description
    icon = model.icon
  }

  companion object {
    fun createListOfViewModel(listOfModels: List<ServiceModel>?): List<ServiceViewModel> =
        listOfModels?.map { ServiceViewModel(model = it) } ?: listOf()
  }
}
