/*
 * The role a peer takes in a session. The validator flags two peers with the same role.
 */
package com.melravia.app

enum class LanRole { HOST, CLIENT }
