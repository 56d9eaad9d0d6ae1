package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Random

/**
 * Draws the added entries at random, each with a chance in proportion to its weight, and never
 * the same entry twice. Entries with a weight of zero or less are never drawn.
 */
class RandomWeightSelector {
    class Entity(val key: String, val weight: Int, val userdata: Any?)

    private val entities = ArrayList<Entity>()
    private val random = Random()

    fun add(key: String, weight: Int, userdata: Any?) {
        entities.add(Entity(key, weight, userdata))
    }

    /**
     * Returns null once every entry with a positive weight has been drawn.
     */
    fun nextEntity(): Entity? {
        val total = entities.sumOf { if (it.weight > 0) it.weight.toLong() else 0L }
        if (total <= 0L) {
            return null
        }
        var point = (random.nextDouble() * total).toLong()
        for (entity in entities) {
            if (entity.weight <= 0) continue
            if (point < entity.weight) {
                entities.remove(entity)
                return entity
            }
            point -= entity.weight
        }
        return null
    }
}
