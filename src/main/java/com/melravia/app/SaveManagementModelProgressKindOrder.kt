/*
 * Orders entries by whether their kind is AUTO; false sorts before true, so non-AUTO entries come
 * first.
 */
package com.melravia.app

class SaveManagementModelProgressKindOrder<T> :
    Comparator<T>
{
    override fun compare(left: T, right: T): Int =
        compareValues(
            (left as SaveManagementModel.Entry).kind
                == SaveManagementModel.Kind.AUTO,
            (right as SaveManagementModel.Entry).kind
                == SaveManagementModel.Kind.AUTO
        )
}
