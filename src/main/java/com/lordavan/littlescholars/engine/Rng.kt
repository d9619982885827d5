package com.lordavan.littlescholars.engine

/**
 * Seeded PRNG so the same child + topic + tier + attempt always rebuilds the same
 * lesson, yet the next attempt is different.
 */
object Rng {

    /** 32-bit FNV-1a */
    fun hashSeed(s: String): Int {
        // Kotlin Int is signed, so the 32-bit pattern is taken with toInt().
        var h = 0x811c9dc5.toInt() // bit pattern of 2166136261 (unsigned FNV offset basis)
        for (ch in s) {
            h = h xor ch.code
            // Int multiply wraps modulo 2^32, which matches the unsigned FNV arithmetic.
            h *= 16777619
        }
        return h
    }

    /** Random source returning values in [0,1). */
    interface Instance {
        fun next(): Double

        fun <T> shuffle(list: List<T>): List<T>
    }

    /** mulberry32 PRNG */
    fun of(seed: Int): Instance = object : Instance {
        private var a: Int = seed

        override fun next(): Double {
            a += 0x6D2B79F5
            var t = a
            // ushr is a logical shift, as the unsigned algorithm needs. shr would copy the sign
            // bit.
            t = (t xor (t ushr 15)) * (t or 1)
            t = t xor (t + (t xor (t ushr 7)) * (t or 61))
            // Read as unsigned and divided by 2^32, so the result is always in [0,1).
            return (t xor (t ushr 14)).toUInt().toDouble() / 4294967296.0
        }

        override fun <T> shuffle(list: List<T>): List<T> {
            val arr = list.toMutableList()
            for (i in arr.size - 1 downTo 1) {
                // next()<1, so j is in 0..i (Fisher–Yates).
                val j = (next() * (i + 1)).toInt()
                val tmp = arr[i]; arr[i] = arr[j]; arr[j] = tmp
            }
            return arr
        }
    }

    fun of(seed: String): Instance = of(hashSeed(seed))
}
