package app.cat.drink

import town.Man

/**
 * A cafe table, [name]: its chairs, and its order's stage (0 nothing ordered, 1 ordered, 2 and on
 * served: that many drinks are on it).
 */
class DrinkTask(val name: String) {
    private val chairs = ArrayList<CatContext>()
    private var stage = 0

    fun getChairs(): MutableList<CatContext> = chairs

    fun stage(): Int = stage

    /** The guests' order comes: a drink for each chair. */
    fun serve() {
        stage = 1 + chairs.size
    }

    /** [man] takes a drink from the table. */
    fun consume(man: Man) {
        if (stage >= 2) stage--
    }
}
