/*
 * Phone or tablet layout, as chosen by WindowEnvironment.
 */
package com.melravia.app

enum class WindowFormFactor { PHONE, TABLET }
