/*
 * Reports a re-imported ROM whose hash does not match.
 */
package com.melravia.app

class RomReimportMismatchException(message: String) :
    IllegalArgumentException(message)
