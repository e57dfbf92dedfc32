/*
 * Signals a cancelled core install as an IOException with a fixed message.
 */
package com.melravia.app

import java.io.IOException

class CoreInstallCancelledException : IOException("核心安装已取消")
