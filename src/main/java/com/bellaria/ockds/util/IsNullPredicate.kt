/*
 * Function object that returns true only when its argument is null.
 */
package com.bellaria.ockds.util

class IsNullPredicate : (Any?) -> Boolean {
    override fun invoke(obj: Any?): Boolean = obj == null
}
