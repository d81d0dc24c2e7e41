/*
 * A TaskService whose long property is always true.
 */
package com.elrolix.app

/**
 * The TaskService variant for long-running tasks.
 */
class LongTaskService : TaskService() {
    override val long get() = true
}
