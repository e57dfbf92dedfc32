/*
 * KEEP and ORGANIZE are the values ImportNameChoice.mode can hold.
 */
package com.melravia.app

enum class ImportNameMode { KEEP, ORGANIZE }
