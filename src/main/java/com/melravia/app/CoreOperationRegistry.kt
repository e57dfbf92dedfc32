/*
 * A single shared coordinator, so all callers contend on one map.
 */
package com.melravia.app

/** 进程级唯一的核心操作协调器。 */
public object CoreOperationRegistry {
    public val coordinator: CoreOperationCoordinator = CoreOperationCoordinator()
}
