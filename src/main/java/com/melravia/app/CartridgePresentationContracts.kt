/*
 * Asset path of the production cartridge model, shared as one constant.
 */
package com.melravia.app

internal const val PRODUCTION_CARTRIDGE_MODEL = "models/melravia-gba-cartridge-production.glb"
