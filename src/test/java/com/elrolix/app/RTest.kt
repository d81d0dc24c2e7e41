package com.elrolix.app

import org.junit.Assert.assertEquals
import org.junit.Test

class RTest {
    /** Every id of the hand-written R.java is the one aapt gave the resource (res/values/public.xml). */
    @Test
    fun aaptsIdsAgreeWithRJava() {
        for (type in R::class.java.declaredClasses) {
            val made = Class.forName("com.elrolix.app.aapt.R\$${type.simpleName}")
            for (f in type.declaredFields.filter { it.type == Int::class.javaPrimitiveType })
                assertEquals("${type.simpleName}.${f.name}", made.getField(f.name).getInt(null), f.getInt(null))
        }
    }
}
