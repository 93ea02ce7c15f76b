package com.brabezo.nscreen.android.util

import kotlin.reflect.KClass

/**
 * Util function that represents java's syntax support class directly
 *
 * Ex: Object.class
 */
fun <T : Any> T.getClass(): KClass<T> = this.javaClass.kotlin
