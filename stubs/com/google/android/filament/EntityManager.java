// Stand-in for Filament (a renderer no registry here serves): no native library, no rendering;
// entities are plain increasing ids (0 stays "no entity").
package com.google.android.filament;

import java.util.concurrent.atomic.AtomicInteger;

public class EntityManager {
    private static final EntityManager INSTANCE = new EntityManager();
    private final AtomicInteger next = new AtomicInteger(1);

    public static EntityManager get() { return INSTANCE; }
    public int create() { return next.getAndIncrement(); }
    public void destroy(int entity) { }
}
