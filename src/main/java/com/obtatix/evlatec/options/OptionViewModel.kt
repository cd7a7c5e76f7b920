/*
 * Wraps an OptionModel for display, replacing a null name with "" and a null id with 0, and adds a
 * selection flag that starts false.
 */
package com.obtatix.evlatec.options

class OptionViewModel(optionModel: OptionModel) {

    var name = ""
    var id = 0

    init {
        id = optionModel.id ?: 0
        name = optionModel.name ?: ""
    }

    var isSelected = false

    companion object {
        /**
         * A null input list yields an empty ArrayList, never null.
         */
        fun createListOfOptions(models: List<OptionModel>?): List<OptionViewModel> {
            val list = ArrayList<OptionViewModel>()

            if (models != null) {
                for (model in models) {
                    list.add(OptionViewModel(model))
                }
            }

            return list
        }
    }
}
