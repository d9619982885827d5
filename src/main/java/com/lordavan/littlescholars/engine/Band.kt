/*
 * Declares Band, a plain enum with three constants, A, B and C, and no behavior.
 */
package com.lordavan.littlescholars.engine

enum class Band { A, B, C }
