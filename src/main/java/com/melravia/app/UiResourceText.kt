package com.melravia.app

// Both locale maps are built lazily by merging their ten table parts in order.
object UiResourceText {
    /**
     * Default lazy is synchronized, so concurrent first reads build the map once.
     */
    private val locale0: Map<Int, String> by lazy {
        // On a duplicate key, the later part's entry wins, since Map plus keeps the right-hand
        // value.
        locale0part0() + locale0part1() + locale0part2() + locale0part3() + locale0part4() +
            locale0part5() + locale0part6() + locale0part7() + locale0part8() + locale0part9()
    }
    private val locale1: Map<Int, String> by lazy {
        locale1part0() + locale1part1() + locale1part2() + locale1part3() + locale1part4() +
            locale1part5() + locale1part6() + locale1part7() + locale1part8() + locale1part9()
    }
}
