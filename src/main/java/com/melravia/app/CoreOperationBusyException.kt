package com.melravia.app

/** 同一核心已有进行中的操作时抛出。 */
public class CoreOperationBusyException(active: CoreOperationOwner) : IllegalStateException(
    "${active.coreId} 正在${active.kind.label}，请先完成当前操作",
)
